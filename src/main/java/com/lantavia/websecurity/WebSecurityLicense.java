/*
 * Caches whether license module 103 is valid and keeps that cache current through license change
 * callbacks. The constructor registers the listener first and then reads the status; later
 * callbacks with codes 200, 201, 202 or -204 re-read it, and any other code leaves the cached
 * value unchanged. initialize must run before getInstance, which otherwise throws
 * NotInitializedException.
 */
package com.lantavia.websecurity;

import com.bd.android.shared.LicenseActivator;
import com.bd.android.shared.NotInitializedException;

public class WebSecurityLicense implements LicenseActivator.IOnSDKLicenseStatusChanged {

    private static WebSecurityLicense mInstance;
    private LicenseActivator mLicActivator = null;
    private boolean licenseOK = false;

    private WebSecurityLicense() {
        mLicActivator = LicenseActivator.getInstance();
        // Registering before the first read means a status change after construction refreshes the
        // cache.
        mLicActivator.registerOnSDKLicenseStatusChanged(this);
        updateLicenseStatus();
    }

    public static void initialize() {
        if (mInstance == null) {
            mInstance = new WebSecurityLicense();
        }
    }

    public static void dispose() {
        mInstance.mLicActivator = null;
        mInstance = null;
    }

    public static WebSecurityLicense getInstance() {
        if (mInstance == null) {
            throw new NotInitializedException("WebSecurityLicense has not been initialized");
        }

        return mInstance;
    }

    private void updateLicenseStatus() {
        // After dispose clears the activator, a callback that still arrives leaves licenseOK
        // unchanged.
        if (mLicActivator != null) {
            licenseOK = mLicActivator.moduleOK(103, 32);
        }
    }

    @Override
    public void onSDKLicenseStatusChanged(int licenseStatus) {
        switch (licenseStatus) {
            case 200:
            case 201:
            case 202:
            case -204:
                updateLicenseStatus();
                break;
        }
    }

    /**
     * Returns the cached flag, which starts as false.
     */
    public boolean isLicenseOK() {
        return licenseOK;
    }
}
