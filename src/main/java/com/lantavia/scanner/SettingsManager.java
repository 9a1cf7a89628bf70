/*
 * One instance, built from the application context, reads and writes a private SharedPreferences
 * file. The boolean features go through put. The account source and the last query timestamp write
 * a string and a long directly. Every write uses apply, so new values are visible to reads at once
 * and reach disk later.
 */
package com.lantavia.scanner;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The scan SDK's stored settings. Every feature is off until set.
 */
class SettingsManager {
    private static final String PREFS_FILE = "SCANNER_SDK_SETTINGS";
    private static final String ON_INSTALL_SCAN = "ON_INSTALL_SCAN";
    private static final String ON_MOUNT_SCAN = "ON_MOUNT_SCAN";
    private static final String SCAN_AT_BOOT = "SCAN_AT_BOOT";
    private static final String SCAN_STORAGE = "SCAN_STORAGE";
    private static final String UPLOAD = "UPLOAD";
    private static final String ACCOUNT_SOURCE = "ACCOUNT_SOURCE";
    private static final String LAST_QUERY_SCANNER_TO_USE = "LAST_QUERY_SCANNER_TO_USE";

    private static SettingsManager mInstance;
    private final SharedPreferences mPrefs;

    /**
     * Lazy and synchronized, so only one instance exists. The context of the first call fixes
     * which preferences file is used.
     */
    static synchronized SettingsManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SettingsManager(context.getApplicationContext());
        }
        return mInstance;
    }

    private SettingsManager(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    private void put(String key, boolean value) {
        // Opens a new editor for each call, so each setter is a separate, independent write.
        mPrefs.edit().putBoolean(key, value).apply();
    }

    void SetOnInstallScanStatus(boolean enabled) {
        put(ON_INSTALL_SCAN, enabled);
    }

    boolean GetOnInstallScanStatus() {
        return mPrefs.getBoolean(ON_INSTALL_SCAN, false);
    }

    void SetOnMountScanStatus(boolean enabled) {
        put(ON_MOUNT_SCAN, enabled);
    }

    boolean GetOnMountScanStatus() {
        return mPrefs.getBoolean(ON_MOUNT_SCAN, false);
    }

    /**
     * Only a setter for this key is defined here.
     */
    void SetScanAtBootStatus(boolean enabled) {
        put(SCAN_AT_BOOT, enabled);
    }

    void setScanStorageStatus(boolean enabled) {
        put(SCAN_STORAGE, enabled);
    }

    boolean getScanStorageStatus() {
        return mPrefs.getBoolean(SCAN_STORAGE, false);
    }

    void setUploadStatus(boolean enabled) {
        put(UPLOAD, enabled);
    }

    boolean getUploadStatus() {
        return mPrefs.getBoolean(UPLOAD, false);
    }

    /** A null source removes the stored one. */
    void setAccountSource(JSONObject accountSource) {
        // The JSONObject is kept as its string form. Putting a null string removes the key, as
        // SharedPreferences defines.
        mPrefs.edit().putString(ACCOUNT_SOURCE, accountSource == null ? null : accountSource.toString()).apply();
    }

    long getLastQueryScannerToUseTimestamp() {
        // Returns 0 when no timestamp has ever been stored.
        return mPrefs.getLong(LAST_QUERY_SCANNER_TO_USE, 0);
    }

    void setLastQueryScannerToUseTimestamp(long timestamp) {
        mPrefs.edit().putLong(LAST_QUERY_SCANNER_TO_USE, timestamp).apply();
    }
}
