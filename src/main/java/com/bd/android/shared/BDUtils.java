/*
 * Static device and app helpers: a hashed device identifier, the app's version code, a
 * connectivity check, debug-only logging and null-tolerant forwarding to a crash reporter. Each
 * method stands alone and shares no state beyond the compile-time DEBUG switch.
 */
package com.bd.android.shared;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import com.bd.android.shared.crash.ICrashReporter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BDUtils {
    /**
     * Debug logging switch; off in this build.
     */
    public static final boolean DEBUG = false;

    /**
     * DEBUG is a compile-time false constant, so this body never runs in this build;
     * String.valueOf turns a null message into "null" so Log.e is never handed null.
     */
    public static void logDebugError(String tag, String message) {
        if (DEBUG) {
            Log.e(tag, String.valueOf(message));
        }
    }

    /**
     * MD5 of the device's ANDROID_ID as 32 hex digits.
     */
    public static String getDeviceIDmd5(Context context) {
        // ANDROID_ID can come back null; String.valueOf then hashes the text "null" instead of
        // throwing.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(id).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros, so each of the 16 digest bytes yields exactly two hex
                // digits; a byte 0x0a becomes "0a", not "a".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this path is not expected; it is
            // rethrown unchecked rather than declared.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Version code of the running app, 0 when it cannot be read.
     */
    public static int getRunningAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isInternetOn(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void logToFirebase(ICrashReporter reporter, String message) {
        if (reporter != null) {
            reporter.log(message);
        }
    }

    public static void reportToFirebase(ICrashReporter reporter, Throwable throwable) {
        if (reporter != null) {
            reporter.report(throwable);
        }
    }
}
