/*
 * Checks static helpers of Utils: turning a JSON verdict into a list of integer codes, reading a
 * categories array, taking the domain from a URL, and checking and normalising URL text.
 */
package com.lantavia.websecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Lets each case below be written as raw JSON text.
     */
    private static List<Integer> status(String json) throws Exception {
        return Utils.getStatusUrl(new JSONObject(json));
    }

    @Test
    public void cloudVerdictsMapToStatusCodesInCheckOrder() throws Exception {
        // status_code 0 alone gives [1]. Codes come out in a fixed check order, not in the order
        // the words appear: adding fraud puts 6 ahead of 4 and 5. A status of 2, a non-integer or
        // missing status, or status 1 with no message gives an empty list rather than an error.
        assertEquals(List.of(1), status("{\"status_code\":0}"));
        assertEquals(List.of(4, 5), status("{\"status_code\":1,\"status_message\":\"malware,phishing\"}"));
        assertEquals(List.of(6, 4, 5), status("{\"status_code\":1,\"status_message\":\"phishing malware fraud\"}"));
        assertEquals(List.of(3, 7, 9, 8), status("{\"status_code\":1,\"status_message\":\"miner pua spam untrusted\"}"));
        assertEquals(List.of(), status("{\"status_code\":1}"));
        assertEquals(List.of(), status("{\"status_code\":2,\"status_message\":\"malware\"}"));
        assertEquals(List.of(), status("{\"status_code\":\"x\"}"));
        assertEquals(List.of(), status("{}"));
    }

    @Test
    public void categoriesAreReadInOrder() throws Exception {
        // categories must be a JSON array; a plain string or a missing key gives an empty list.
        assertEquals(List.of("news", "sports"), Utils.getCategoriesForUrl(new JSONObject("{\"categories\":[\"news\",\"sports\"]}")));
        assertEquals(List.of(), Utils.getCategoriesForUrl(new JSONObject("{\"categories\":\"news\"}")));
        assertEquals(List.of(), Utils.getCategoriesForUrl(new JSONObject("{}")));
    }

    @Test
    public void domainIsTheHostWithoutWww() {
        assertEquals("example.com", Utils.getDomainFromUrl("http://www.example.com/a/b"));
        assertEquals("sub.example.org", Utils.getDomainFromUrl("https://sub.example.org"));
        assertEquals("example.net", Utils.getDomainFromUrl("https://www.example.net"));
        assertEquals("", Utils.getDomainFromUrl("example.com/a"));
    }

    @Test
    public void urlSchemesAndDecoding() {
        assertTrue(Utils.isValidUrl("https://a.com"));
        // The percent-encoded form is expected to pass, so the scheme check sees decoded text; ftp
        // and scheme-less text fail.
        assertTrue(Utils.isValidUrl("http%3A%2F%2Fa.com"));
        assertFalse(Utils.isValidUrl("ftp://a.com"));
        assertFalse(Utils.isValidUrl("a.com"));
        // Worked example: the scheme and host are lowercased, the invisible U+200E mark is
        // dropped, the space becomes + and the apostrophe becomes %27.
        assertEquals("http://ex.com/path+a%27b", Utils.decodeString("HTTP://Ex.com/\u200Epath a'b"));
    }
}
