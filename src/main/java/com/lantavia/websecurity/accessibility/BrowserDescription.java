/*
 * Immutable record of one browser returned by AccessibilityUtils.getSupportedBrowsers: package
 * name, display name, icon resource id and the legacy and in-app flags, exposed through getters
 * only. The constructor is package-private, so only code in this package creates instances.
 */
package com.lantavia.websecurity.accessibility;

public class BrowserDescription {
    private String mPackageName;
    private String mAppName;
    private int mIconResId;
    private boolean isLegacy;
    private boolean isInApp;

    BrowserDescription(String packageName, String appName, int iconResId, boolean isLegacy, boolean isInApp) {
        this.mPackageName = packageName;
        this.mAppName = appName;
        this.mIconResId = iconResId;
        this.isLegacy = isLegacy;
        this.isInApp = isInApp;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getAppName() {
        return mAppName;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public boolean isLegacy() {
        return isLegacy;
    }

    public boolean isInApp() {
        return isInApp;
    }
}
