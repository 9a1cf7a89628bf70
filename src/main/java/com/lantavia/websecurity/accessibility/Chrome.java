/*
 * Chrome parser. It supplies the view ids of Chrome's progress bar, URL bar, refresh and delete
 * buttons and the name of its stop-loading string resource. It also decides from the installed
 * version code whether page loading can be detected.
 */
package com.lantavia.websecurity.accessibility;

import com.lantavia.websecurity.R;

public class Chrome extends Browser {
    static final String PACKAGE_NAME = "com.android.chrome";
    static final String APP_NAME = "Chrome";
    static final int ICON_RESID = R.drawable.chrome_icon;

    /**
     * Version-code threshold used by canDetectLoading.
     */
    private static final int V58_CODE = 302908300;
    private static final String[] PROGRESS_ID = {"com.android.chrome:id/progress" };
    private static final String[] URL_ID = {"com.android.chrome:id/url_bar"};
    private static final String[] sStopButtonID = {"com.android.chrome:id/refresh_button"};
    private static final String[] DELETE_BTN_ID = {"com.android.chrome:id/delete_button"};
    private static final String STOP_CD_ID = "com.android.chrome:string/accessibility_btn_stop_loading";
    private static final String TAG = Chrome.class.getSimpleName();

    /**
     * Filled by Browser.init from the resource named by STOP_CD_ID when it exists, and null
     * otherwise.
     */
    private String stopContentDescription;

    @Override
    protected String[] getProgressBarId() {
        return PROGRESS_ID;
    }

    @Override
    protected String[] getUrlBarId() {
        return URL_ID;
    }

    @Override
    protected String[] getStopButtonId() {
        return sStopButtonID;
    }

    @Override
    protected String[] getDeleteButtonId() {
        return DELETE_BTN_ID;
    }

    @Override
    protected String getTag() {
        return  TAG;
    }

    @Override
    protected String getStopContentDescription() {
        return stopContentDescription;
    }

    @Override
    protected void setStopContentDescription(String contentDescription) {
        stopContentDescription = contentDescription;
    }

    @Override
    protected boolean canDetectLoading() {
        // Below the threshold, collectData reads the URL bar directly. At or above it, collectData
        // first checks for the delete button and reads nothing while that button is shown. A
        // version code of 0, left when the package info could not be read, counts as below the
        // threshold.
        return appVersionCode < V58_CODE;
    }

    @Override
    public String getPackageName() {
        return PACKAGE_NAME;
    }

    @Override
    protected String getStopLoadingId() {
        return STOP_CD_ID;
    }
}
