/*
 * Maps browser package names to Browser parsers and lists the browsers offered as supported. It
 * also decides from the API level whether accessibility-based URL monitoring is on. A single
 * instance, set by initialize and read through getInstance, holds the config source that
 * useAccessibility and shouldAnnounceChanges consult. getBrowser and eventMatchesAnyType are
 * static and need no instance.
 */
package com.lantavia.websecurity.accessibility;

import android.os.Build;

import com.bd.android.shared.config.IConfigSource;

import java.util.Arrays;
import java.util.List;

public class AccessibilityUtils {
    /**
     * This is the minimum API level used when there is no config source, and also the bound below
     * which shouldAnnounceChanges can return true.
     */
    private static final int DEFAULT_API_LEVEL = 23;

    /**
     * Each initialize call replaces this instance, and getInstance returns null until initialize
     * has run at least once, so initialize must come first.
     */
    private static AccessibilityUtils mInstance;

    public static void initialize(IConfigSource configSource) {
        mInstance = new AccessibilityUtils(configSource);
    }

    public static AccessibilityUtils getInstance() {
        return mInstance;
    }

    private IConfigSource mConfigSource;

    private AccessibilityUtils(IConfigSource configSource) {
        this.mConfigSource = configSource;
    }

    /**
     * Each call builds a new parser, so per-browser state such as the last URL is never shared
     * between events. A null, empty or unlisted package name yields null, and BrowserMonitor then
     * drops the event.
     */
    static Browser getBrowser(String packageName) {
        Browser browser = null;
        if(packageName == null || packageName.isEmpty()) {
            return null;
        }

        // A switch on a String compares with equals, so package matching is exact and
        // case-sensitive.
        switch (packageName) {
            case Chrome.PACKAGE_NAME:
                browser = new Chrome();
                break;
            case "com.opera.browser":
                browser = new Opera();
                break;
            case "com.opera.mini.native":
                browser = new OperaMini();
                break;
            case "org.mozilla.firefox":
                browser = new Firefox();
                break;
            case "mobi.mgeek.TunnyBrowser":
                browser = new Dolphin();
                break;
            case "com.sec.android.app.sbrowser":
                browser = new Samsung();
                break;
            case "com.microsoft.emmx":
                browser = new Edge();
                break;
            case "com.android.browser":
                browser = new Legacy();
                break;
            case "com.htc.sense.browser":
                browser = new Htc();
                break;
        }

        return browser;
    }

    @Deprecated
    static final private List<String> APPS_WITH_MINI_BROWSER = Arrays.asList("com.facebook.katana", "com.facebook.orca");

    @Deprecated
    /*
    * Returns true if packageName is a known application with an embedded browser, otherwise false.
    */
    static boolean isKnownAppWithBrowser(String packageName) {
        // List.contains uses equals, so only these exact package names match, and a null name
        // gives false.
        return APPS_WITH_MINI_BROWSER.contains(packageName);
    }

    public List<BrowserDescription> getSupportedBrowsers() {
        // With monitoring on, nine browsers are listed; otherwise only Samsung Internet, Internet,
        // Htc and Chrome are. In both lists the isLegacy flag is true only for
        // "com.android.browser" and "com.htc.sense.browser", and isInApp is false for every entry.
        if (useAccessibility()) {
            return Arrays.asList(
                    new BrowserDescription("com.microsoft.emmx",
                            "Edge",
                            Edge.ICON_RESID,
                            false, false),
                    new BrowserDescription("com.sec.android.app.sbrowser",
                            "Samsung Internet",
                            Samsung.ICON_RESID,
                            false, false),
                    new BrowserDescription("com.opera.mini.native",
                            "Opera Mini",
                            OperaMini.ICON_RESID ,
                            false, false),
                    new BrowserDescription("com.opera.browser",
                            "Opera",
                            Opera.ICON_RESID,
                            false, false),
                    new BrowserDescription("com.android.browser",
                            "Internet",
                            Legacy.ICON_RESID,
                            true, false),
                    new BrowserDescription("com.htc.sense.browser",
                            "Htc",
                            Htc.ICON_RESID,
                            true, false),
                    new BrowserDescription("org.mozilla.firefox",
                            "Firefox",
                            Firefox.ICON_RESID,
                            false, false),
                    new BrowserDescription("mobi.mgeek.TunnyBrowser",
                            "Dolphin",
                            Dolphin.ICON_RESID,
                            false, false),
                    new BrowserDescription(Chrome.PACKAGE_NAME,
                            Chrome.APP_NAME,
                            Chrome.ICON_RESID,
                            false, false)
            );
        } else {
            return Arrays.asList(
                    new BrowserDescription("com.sec.android.app.sbrowser",
                            "Samsung Internet",
                            Samsung.ICON_RESID,
                            false, false),
                    new BrowserDescription("com.android.browser",
                            "Internet",
                            Legacy.ICON_RESID,
                            true, false),
                    new BrowserDescription("com.htc.sense.browser",
                            "Htc",
                            Htc.ICON_RESID,
                            true, false),
                    new BrowserDescription(Chrome.PACKAGE_NAME,
                            Chrome.APP_NAME,
                            Chrome.ICON_RESID,
                            false, false)

            );
        }
    }

    public boolean useAccessibility() {
        long osVersionThreshold;
        if (mConfigSource != null) {
            // A configured value fully replaces the default. For example, a threshold of 21 turns
            // monitoring on for an API 22 device that the default of 23 would exclude.
            osVersionThreshold = mConfigSource.getLong("ws_accessibility_os_version_threshold");
        } else {
            osVersionThreshold = DEFAULT_API_LEVEL;
        }

        // Example: with no config source on API 22, 22 >= 23 is false, so monitoring is off.
        return Build.VERSION.SDK_INT >= osVersionThreshold;
    }

    public boolean shouldAnnounceChanges() {
        // This is true only when a configured threshold has enabled monitoring below API 23, for
        // example threshold 21 on API 22. With no config source it is always false, because
        // useAccessibility then already requires API 23 or higher.
        return useAccessibility() && Build.VERSION.SDK_INT < DEFAULT_API_LEVEL;
    }

    static boolean eventMatchesAnyType(int eventTypes, int interestingEvents) {
        // Returns true when the two masks share any bit. For example, 0x820 against 0x800 gives
        // 0x800, so true; against 0x1 it gives 0, so false.
        return (eventTypes & interestingEvents) != 0;
    }
}
