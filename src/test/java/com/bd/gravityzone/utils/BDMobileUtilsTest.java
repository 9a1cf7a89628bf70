package com.bd.gravityzone.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class BDMobileUtilsTest {

    /** The console's side of the scheme: Base64(IV || AES-CBC(plain)), key from SHA-256 of the secret. */
    static String consoleEncrypt(String plain) throws Exception {
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("console-shared-secret".getBytes("UTF-8")), 16);
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] ct = c.doFinal(plain.getBytes("UTF-8"));
        byte[] out = Arrays.copyOf(iv, 16 + ct.length);
        System.arraycopy(ct, 0, out, 16, ct.length);
        return Base64.getEncoder().encodeToString(out);
    }

    @Test
    public void decryptsConsoleSecretsAndRejectsBadInput() throws Exception {
        assertEquals("1234abcd", BDMobileUtils.getDecriptedLockPassword(consoleEncrypt("1234abcd")));
        assertEquals("wifi pässword", BDMobileUtils.decryptWifiPassword(consoleEncrypt("wifi pässword")));
        assertNull(BDMobileUtils.getDecriptedLockPassword("not base64 !!"));
        assertNull(BDMobileUtils.decryptWifiPassword(Base64.getEncoder().encodeToString(new byte[20])));
        assertNull(BDMobileUtils.decryptWifiPassword(null));
    }

    @Test
    public void webAddressInDomain() {
        assertTrue(BDMobileUtils.isWebAddressInDomain("example.com", "example.com"));
        assertTrue(BDMobileUtils.isWebAddressInDomain("https://www.example.com/path?q=1", "example.com"));
        assertTrue(BDMobileUtils.isWebAddressInDomain("http://mail.Example.com:8080/", "www.example.com"));
        assertTrue(BDMobileUtils.isWebAddressInDomain("a.b.example.com", "http://example.com/"));
        assertFalse(BDMobileUtils.isWebAddressInDomain("notexample.com", "example.com"));
        assertFalse(BDMobileUtils.isWebAddressInDomain("example.com.evil.net/x", "example.com"));
        assertFalse(BDMobileUtils.isWebAddressInDomain("example.com", "mail.example.com"));
        assertFalse(BDMobileUtils.isWebAddressInDomain(null, "example.com"));
    }
}
