/*
 * Static helpers that write error and warning messages to the Android log under one fixed tag.
 */
package com.bd.android.shared;

import android.util.Log;

public class BDLogging {
    private static final String TAG = "BDLogging";

    public static void Log_ERROR(String message) {
        Log.e(TAG, message);
    }

    public static void Log_WARNING(String message) {
        Log.w(TAG, message);
    }
}
