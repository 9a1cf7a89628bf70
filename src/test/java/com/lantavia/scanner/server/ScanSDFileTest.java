/*
 * Checks ScanSDFile.getApkInfo on the compiled AndroidManifest.xml of a small APK kept as Base64
 * text, and on plain text XML. The helper manifest() decodes the archive and returns a stream
 * opened at the manifest entry, which each summary test passes in along with the host string
 * "host-1". The two summary tests differ only in the two trailing boolean arguments. With false
 * then true, name, process, usesPermissionsOther and w are absent and l is 0. With true then
 * false, those keys appear, w is an empty array and l is 1.
 */
package com.lantavia.scanner.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanSDFileTest {
    /**
     * An APK made by aapt from: manifest package com.example.probe, versionCode 7, versionName 1.2;
     * uses-sdk minSdkVersion 3; uses-permission android.permission.CAMERA and com.example.probe.CUSTOM;
     * application name .App, process :main, holding activity .Main (action MAIN), activity-alias
     * .Alias (targetActivity .Main), service com.example.probe.Sync, receiver org.other.Boot,
     * provider Files.
     */
    private static final String APK = "UEsDBBQAAgAIAAAAIQAISLmjjAMAAGAKAAATAAAAQW5kcm9pZE1hbmlmZXN0LnhtbJVVTU9TQRS9r+1rHx+FAgqlFBD5EpRXNcYo" +
            "K8FoNBEkosYYFxSw0EBL0z6IGmOMccXCuPB3GNcujQt+g0t/gitjTPTM7R06DG2srzm8mTP3nnvvzH1DmDxaaSVyKE1vXaKzVHsO" +
            "jHEKuAQ8Bt4DH4HPYvMN+AWccIgmgFfAG+ADcAD8BhIhosvANWAJeARsA++Ar8BPoDtMNAScA2aBReAJ8ALYB74A34EfQCSCfIBb" +
            "wCbwEtgH2miPnlKZKpSnHSrSdfxdB3N8ZZGyVOCVLloDU6ASVrbBLMNjix4esSbqb8JKRyseasfxzmNeXzNiWLpQzdIqxtuYxRCn" +
            "DKs1zCv4EXVQgPUybYAJaA4rAXT2gICec31Z2sV4E15lZvPsq7SyiLPOenm8iaZhFeBXolnK4FeB2iasC7CskG/Z+1J5BnwJVWSw" +
            "opQzx3RJMs/CYwt/N7iyJBhVW0A5zq1A88hU7eJ6g/37H5/aOXqcfxF8jvMLjLP1wTxjyxKfni/7u8qeYboA5iJGUYzOY1wFUQjs" +
            "VdbehaJSnQHUWRJ1GlyJc1JnXTnSM/ZO1rPzUfccLdANuoe3qv3fOSufB+iq+3QXntXTL7FdHt5ZPn3dYz5U1ZrqsSWjahenr3Ys" +
            "z3Yen9rRnnLhu3BoEed3wP0doOYcn0fAFamd0/7VuKljtZve/hFrFWWObuMsVZ/becyAUXVluZujXE9tHuMzKLP1GtfV29T+LUO5" +
            "CEtVuepn5ZuXO0JlscPfmo93wN9GGeN5zHa4rzzR2uPaqj4u3ZS7QeXV11QWOcPjteNxzw2EHCcNlF3HqQDtGIfJcRygCwhhniQ1" +
            "TaBXVI8S/cHTyn2AOfhPBq+ehLqf8YvJV9omb7Xm4XqOCYermrq5Pgp3az3DblA4XMHUI3Y9sh7n763KdQnXwXGZY1/FdVq+Kt8r" +
            "3Km1fE9Kvo6Rb8TIQ8UPS/22n9ZzDb63jp7Lp1TNo8/Qs/20XrQJvaToJQ29aB29Fe7cGt8vemFDT/kNiN6AESMlXEo4pZMWLm3k" +
            "6xn6gw3yHRK/IfEbw7vF8BsWP/1obdPmVAPtEdEeMfbC9qvHDxt8q1WDin9HYmj+tMQPWfFHJf6ocJ5Vr45ha+ka2w1+rEGN46I3" +
            "bujZflovbvATDfQmRW/S0LP99B50GPyZBnswJXpTwrXwf/8qN23EsLU032n1qOYT1t3iWLy+i/4CUEsBAhcDFAACAAgAAAAhAAhI" +
            "uaOMAwAAYAoAABMAAAAAAAAAAAAgALaBAAAAAEFuZHJvaWRNYW5pZmVzdC54bWxQSwUGAAAAAAEAAQBBAAAAvQMAAAAA";

    /**
     * Returns the ZipInputStream itself, positioned at the manifest entry, so reads yield only
     * that entry's uncompressed bytes and stop at its end. The archive must hold the entry,
     * because getNextEntry returns null past the last one and the loop would then throw
     * NullPointerException.
     */
    private static InputStream manifest() throws IOException {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(APK)));
        // All the loop's work is in its condition, which moves the stream forward one entry per
        // check.
        while (!zip.getNextEntry().getName().equals("AndroidManifest.xml")) {
        }
        return zip;
    }

    @Test
    public void summarisesACompiledManifest() throws Exception {
        // Brief call, with the fourth argument false and the fifth true; the checks below cover
        // what is left out as much as what is kept.
        JSONObject info = ScanSDFile.getApkInfo("probe.apk", manifest(), "host-1", false, true);
        JSONObject manifest = info.getJSONObject("m");
        assertEquals(7, manifest.getInt("c"));
        assertEquals("1.2", manifest.getString("n"));
        assertEquals("com.example.probe", manifest.getString("p"));
        JSONObject application = manifest.getJSONObject("a");
        // Only .Main is listed, so the activity-alias named in the class comment does not appear
        // under a. Names in the manifest's own package come back with a leading dot, as .Sync and
        // .Files show, while org.other.Boot stays whole.
        assertEquals("[\".Main\"]", application.getJSONArray("a").toString());
        assertEquals("[\".Sync\"]", application.getJSONArray("s").toString());
        assertEquals("[\"org.other.Boot\"]", application.getJSONArray("r").toString());
        assertEquals("[\".Files\"]", application.getJSONArray("p").toString());
        assertFalse(application.has("name"));
        // Below SDK 4 storage and phone-state access come implicitly.
        assertEquals("[\"CAMERA\",\"WRITE_EXTERNAL_STORAGE\",\"READ_PHONE_STATE\"]", manifest.getJSONArray("u").toString());
        // The custom com.example.probe.CUSTOM permission is held back in this call; the full call
        // below lists it.
        assertFalse(manifest.has("usesPermissionsOther"));
        assertFalse(info.has("w"));
        // The host string passed in comes back under h, key m.
        assertEquals("host-1", info.getJSONObject("h").getString("m"));
        assertEquals(0, info.getInt("l"));
    }

    @Test
    public void fullSummaryAddsApplicationOtherPermissionsAndWarnings() throws Exception {
        // Same input with the two flags reversed; each check targets a key the brief call left
        // out.
        JSONObject info = ScanSDFile.getApkInfo("probe.apk", manifest(), "host-1", true, false);
        JSONObject manifest = info.getJSONObject("m");
        assertEquals(".App", manifest.getJSONObject("a").getString("name"));
        assertEquals("[\":main\"]", manifest.getJSONObject("a").getJSONArray("process").toString());
        assertEquals("[\"com.example.probe.CUSTOM\"]", manifest.getJSONArray("usesPermissionsOther").toString());
        // In this call w exists but is empty for this APK, whereas the brief call omits it.
        assertEquals(0, info.getJSONArray("w").length());
        assertEquals(1, info.getInt("l"));
    }

    @Test
    public void plainTextXmlIsMalformed() {
        try {
            // Plain XML text, unlike the compiled form inside an APK, is expected to be refused;
            // the host argument here is null.
            ScanSDFile.getApkInfo("text.xml", new ByteArrayInputStream("<manifest/>".getBytes(StandardCharsets.UTF_8)), null, false, false);
            // fail() throws AssertionError, which is not an Exception, so the catch below does not
            // swallow it and the test still fails.
            fail("text XML accepted");
        } catch (Exception e) {
            // Checking the message keeps an unrelated exception from counting as a pass.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Malformed file"));
        }
    }
}
