/*
 * Static helpers for the agent: debug logging with an optional toast, a seconds clock, removing
 * Wi-Fi profiles by SSID, decrypting Base64 password strings, matching web addresses to domains by
 * host, resetting agent state back to enrollment, and probing whether the server answers. The log
 * tag is the only state the methods share. simAppReinstall is the one method that touches the
 * agent singleton, its issue and event stores, the trust-store file and every file in the
 * preferences directory.
 */
package com.bd.gravityzone.utils;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.bd.android.shared.BDUtils;
import com.bd.gravityzone.agent.EnterpriseAgent;
import com.bd.gravityzone.agent.IssueManager;
import com.bd.gravityzone.comm.RestClient;
import com.bd.gravityzone.ui.InputCodeActivity;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BDMobileUtils {

    private static final String TAG = "BDMobile";

    /**
     * Delegates with a null Throwable, which Log.d accepts.
     */
    public static void outputDebugString(Context context, String msg) {
        outputDebugString(context, msg, null);
    }

    public static void outputDebugString(Context context, String msg, Throwable e) {
        Log.d(TAG, msg, e);
        // The message is always logged, but the toast appears only when a context is given. Toast
        // needs a thread that has a Looper.
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

    public static int getUnixTime() {
        // Divides milliseconds down to whole seconds, then narrows the result to int.
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static void deleteNetwork(WifiManager wifi, List<WifiConfiguration> configs, String ssid) {
        if (configs == null) {
            return;
        }
        for (WifiConfiguration c : configs) {
            // Android stores a text SSID wrapped in double quotes, so both Net and "Net" match.
            // Every matching entry is removed, not just the first.
            if (ssid.equals(c.SSID) || ("\"" + ssid + "\"").equals(c.SSID)) {
                wifi.removeNetwork(c.networkId);
            }
        }
    }

    /** AES/CBC/PKCS5, key = SHA-256("console-shared-secret")[0..16), wire = Base64(IV || ciphertext). */
    public static String getDecriptedLockPassword(String encrypted) {
        // Any failure turns into null, so callers must check for it. That includes bad Base64,
        // input shorter than the 16 IV bytes, and a padding error after decryption.
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("console-shared-secret".getBytes("UTF-8")), 16);
            byte[] data = Base64.decode(encrypted, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
            // The ciphertext starts after the 16-byte IV, so a 48-byte decoded input gives 32
            // bytes to decrypt.
            return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static String decryptWifiPassword(String encrypted) {
        // Uses the same key and wire format as the lock password, and also returns null on
        // failure.
        return getDecriptedLockPassword(encrypted);
    }

    private static String host(String address) {
        return address.trim().toLowerCase().replaceFirst("^[a-z][a-z0-9+.-]*://", "")
                .replaceFirst("[/:?#].*$", "").replaceFirst("^www\\.", "");
    }

    /** True when the address's host is the domain or one below it. */
    public static boolean isWebAddressInDomain(String address, String domain) {
        if (address == null || domain == null) {
            return false;
        }
        String h = host(address);
        String d = host(domain);
        return !d.isEmpty() && (h.equals(d) || h.endsWith("." + d));
    }

    /** Brings the agent back to a fresh install and shows the enrollment screen. */
    public static void simAppReinstall(Context ctx) {
        EnterpriseAgent agent = EnterpriseAgent.getInstance();
        IssueManager im = agent.getIssueManager();
        // Both issue lists are emptied first, so refreshIssues runs on empty lists.
        im.getIssues().clear();
        im.getAppControlIssues().clear();
        im.refreshIssues();
        // Holds the event manager's lock while deleting every row of the events table and closing
        // the database. Other code that synchronizes on the same object waits until this finishes.
        synchronized (agent.getEventManager()) {
            SQLiteDatabase db = agent.getEventManager().getWritableDatabase();
            db.delete("events", null, null);
            db.close();
        }
        new File(ctx.getFilesDir(), RestClient.TRUST_STORE).delete();
        // list() returns null when the directory is missing, and the loop condition then skips it.
        // Each name loses its .xml suffix to become a preferences name, and commit writes each
        // cleared file before moving on.
        String[] prefs = new File(ctx.getApplicationInfo().dataDir, "shared_prefs").list();
        for (int i = 0; prefs != null && i < prefs.length; i++) {
            ctx.getSharedPreferences(prefs[i].replaceFirst("\\.xml$", ""), Context.MODE_PRIVATE).edit().clear().commit();
        }
        // Runs only after the preferences are cleared, so the agent reloads from the emptied
        // values.
        agent.loadState();
        Intent i = new Intent(ctx, InputCodeActivity.class);
        // NEW_TASK lets a non-activity context start the screen. CLEAR_TASK removes the activities
        // already in that task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(i);
    }

    /** A connected network, then a real request to the server: true when it answered. */
    public static boolean hasActiveInternetConnection(Context ctx, String srvAddr) {
        // With no connected network, no request is made.
        if (!BDUtils.isInternetOn(ctx)) {
            return false;
        }
        RestClient client = new RestClient(srvAddr);
        try {
            // Any exception from the request counts as no connection.
            client.Execute(RestClient.RequestMethod.GET);
        } catch (Exception e) {
            return false;
        }
        // After a request that did not throw, the result is false only when the response code is
        // -999.
        return client.getResponseCode() != -999;
    }
}
