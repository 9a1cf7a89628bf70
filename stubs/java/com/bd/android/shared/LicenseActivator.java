// Stand-in for the maker's SDK licence client (com.bd.android.shared.LicenseActivator): it always refuses.
package com.bd.android.shared;

import android.content.Context;

public class LicenseActivator {

    public interface IOnSDKLicenseStatusChanged {
        void onSDKLicenseStatusChanged(int licenseStatus);
    }

    private static LicenseActivator sInstance;

    public static synchronized LicenseActivator getInstance() {
        if (sInstance == null) {
            sInstance = new LicenseActivator();
        }
        return sInstance;
    }

    public boolean moduleOK(int module, int flag) {
        return false;
    }

    public int CanStartSDK(int module) {
        return LicenseStatus.LICENSE_STATUS.NO_VALID_LICENSE;
    }

    /** The status never changes, so the listener is never called. */
    public void registerOnSDKLicenseStatusChanged(IOnSDKLicenseStatusChanged listener) {
    }

    /** No key is accepted. */
    public int activate(Context ctx, String licenseKey) {
        return LicenseStatus.LICENSE_STATUS.NO_VALID_LICENSE;
    }
}
