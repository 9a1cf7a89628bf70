/*
 * Keeps the SDK's on/off flag in a private SharedPreferences file through a lazily created
 * singleton. On first creation it moves any legacy string setting into the new boolean key and
 * then deletes the old entry. Reads and writes of the flag are synchronized on the instance.
 */
package com.lantavia.websecurity;

import android.content.Context;
import android.content.SharedPreferences;

class SettingsManager {

    private static SettingsManager mInstance;
    private SharedPreferences mPrefs = null;
    private Context mContext = null;
    private static final String OLD_BD_FILE_SETINGS = "LANTAVIA_SETTINGS";
    private static final String OLD_PREF_WEB_SECURITY_STATUS = "WEB_SECURITY_STATUS";

    /**
     * Only the first call with a non-null context creates the instance; until then a null context
     * yields null, and later calls ignore the context passed.
     */
    public static synchronized SettingsManager getInstance(Context context) {
        if (mInstance == null) {
            if (context == null)
                return null;
            mInstance = new SettingsManager(context);
        }
        return mInstance;
    }

    private SettingsManager(Context context) {
        mContext = context;
        mPrefs = mContext.getSharedPreferences(
                Constants.GLOBAL_SETTINGS.WEB_SECURITY_SDK_SETTINGS, Context.MODE_PRIVATE);
        saveOldSettings();
    }

    private void saveOldSettings() {
        SharedPreferences oldPrefs = mContext.getSharedPreferences(OLD_BD_FILE_SETINGS, Context.MODE_PRIVATE);
        if (oldPrefs == null)
            return;

        if (oldPrefs.contains(OLD_PREF_WEB_SECURITY_STATUS)) {
            // A legacy value of "OFF" becomes false and any other stored string becomes true; the
            // contains check means a device with no legacy entry is not migrated at all.
            setWebSecurityStatus(oldPrefs.getString(OLD_PREF_WEB_SECURITY_STATUS, "").equals("OFF") ? false : true);
            // Removing the old key makes the migration run only once per install.
            oldPrefs.edit().remove(OLD_PREF_WEB_SECURITY_STATUS).apply();
        }
    }

    synchronized boolean getWebSecurityStatus() {
        // Returns false when the flag has never been written.
        return mPrefs.getBoolean(Constants.GLOBAL_SETTINGS.WEB_SECURITY_STATUS, false);
    }

    synchronized void setWebSecurityStatus(boolean webSecurityStatus) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next get sees the new value.
        mPrefs.edit().putBoolean(Constants.GLOBAL_SETTINGS.WEB_SECURITY_STATUS, webSecurityStatus).apply();
    }
}
