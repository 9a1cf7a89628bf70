/*
 * Holds the SDK's shared constants: the browser package names mapped to the content provider URIs
 * to read for each browser, the cloud service path used for URL status requests, the action for
 * the internal start-service intent, and the preferences file name and status key. The map is
 * built once at class load and is read-only afterwards; its keys are browser package names and its
 * values are arrays of URIs.
 */
package com.lantavia.websecurity;

import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Class with all constants used in the SDK
 */
class Constants {

    /* Default Browsers package for each type device */
    private static final String PACKAGE_DEFAULT_BROWSER_GOOGLE_DEVICES = "com.google.android.browser";
    private static final String PACKAGE_DEFAULT_BROWSER_NON_GOOGLE_DEVICES = "com.android.browser";
    private static final String PACKAGE_DEFAULT_BROWSER_SAMSUNG_DEVICES = "com.sec.android.app.sbrowser";
    /**
     * Both default browser packages, for Google and for other devices, map to this single
     * bookmarks URI.
     */
    private static final Uri uriDefaultBrowser = Uri.parse("content://browser/bookmarks");
    private static final Uri uriDefaulltSamsungDevicesBrowser = Uri.parse("content://com.sec.android.app.sbrowser.browser/history");


    /* Browser Chrome */
    private static final String PACKAGE_CHROME_BROWSER = "com.android.chrome";
    private static final Uri uriChromeBookmarks = Uri.parse("content://com.android.chrome.browser/bookmarks");
    private static final Uri uriChromeHistory = Uri.parse("content://com.android.chrome.browser/history");

    /* Add Humax Browser */
    private static final String PACKAGE_HUMAX_BROWSER = "com.humaxdigital.ott.browser";
    private static final Uri uriHumaxHistory = Uri.parse("content://com.humaxdigital.ott.browser.browser/history");
    private static final Uri uriHumaxBookmarks = Uri.parse("content://com.humaxdigital.ott.browser.browser/bookmarks");


    /**
     * Service path passed to BdCloudComm.request when a URL is sent to the cloud to be scanned.
     */
    static final String SERVICE_WEBSECURITY = "url/status";

    /* Intents used internally by SDK */
    static final class PRIVATE_INTENT {
        /**
         * Action set on the intent that starts WebSecurityService when accessibility watching is
         * not used.
         */
        static final String START_SERVICE_INTENT = "START_WEB_SECURITY";
    }

    /* Settings */
    static final class GLOBAL_SETTINGS {
        /**
         * Name of the private SharedPreferences file that SettingsManager opens.
         */
        static final String WEB_SECURITY_SDK_SETTINGS = "WEB_SECURITY_SDK_SETTINGS";
        /**
         * Boolean key under which SettingsManager stores whether protection is enabled.
         */
        static final String WEB_SECURITY_STATUS = "WEB_SECURITY_STATUS";
    }

    /**
     * Collections.unmodifiableMap wraps a HashMap filled by an instance initializer, so any put or
     * remove on this map throws UnsupportedOperationException.
     */
    static final Map<String, Uri[]> hashMapBrowsers = Collections.unmodifiableMap(new HashMap<String, Uri[]>() {
        {
            put(PACKAGE_DEFAULT_BROWSER_GOOGLE_DEVICES, new Uri[]{uriDefaultBrowser});
            put(PACKAGE_DEFAULT_BROWSER_NON_GOOGLE_DEVICES, new Uri[]{uriDefaultBrowser});
            put(PACKAGE_DEFAULT_BROWSER_SAMSUNG_DEVICES, new Uri[]{uriDefaulltSamsungDevicesBrowser});
            // Chrome is the only browser listed here with two URIs in the order bookmarks then
            // history; Humax below has its two in the opposite order.
            put(PACKAGE_CHROME_BROWSER, new Uri[]{uriChromeBookmarks, uriChromeHistory});
            put(PACKAGE_HUMAX_BROWSER, new Uri[]{uriHumaxHistory, uriHumaxBookmarks});

        }
    });
}
