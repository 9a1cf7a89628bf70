/*
 * Recomputes AuthHeader's seal independently with the JDK's HmacSHA1 and Base64 and compares it
 * with getSeal.
 */
package com.bd.gravityzone.comm.auth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class AuthHeaderTest {
    /**
     * Key and data are UTF-8 encoded, and the MAC is returned as standard Base64.
     */
    static String hmacSha1(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void sealIsHmacSha1KeyedByHwidAndDateOverTheFieldsPresent() throws Exception {
        AuthHeader h = new AuthHeader("Acme X1", "tok-1", 1700000000L, "a1b2_02:00:00:00:00:00", "10.0.0.5", "Android 15");
        // The key is hwid followed by the time. The data joins, with no separator, the device
        // name, hwid, token, time, IP and OS.
        assertEquals(hmacSha1("a1b2_02:00:00:00:00:001700000000", "Acme X1a1b2_02:00:00:00:00:00tok-1170000000010.0.0.5Android 15"), h.getSeal());
        AuthHeader partial = new AuthHeader("Acme X1", null, 1700000000L, "a1b2_02:00:00:00:00:00", null, "Android 15");
        // Null fields are left out of the data altogether: here the token and IP are missing and
        // the time follows the hwid directly.
        assertEquals(hmacSha1("a1b2_02:00:00:00:00:001700000000", "Acme X1a1b2_02:00:00:00:00:001700000000Android 15"), partial.getSeal());
        // The enrolment header seals the same fields: its unique number is not part of the seal.
        assertEquals(h.getSeal(), new EnrollAuthHeader("Acme X1", "tok-1", 1700000000L, "a1b2_02:00:00:00:00:00", "10.0.0.5", "Android 15", "u-1", true).getSeal());
    }
}
