// Stand-in for the maker's SDK licence client (com.bd.android.shared.LicenseActivator): it always refuses.
package com.bd.android.shared;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

public class LicenseActivator {

    public interface IOnSDKLicenseStatusChanged {
        void onSDKLicenseStatusChanged(int licenseStatus);
    }

    private static LicenseActivator sInstance;
    private final CopyOnWriteArrayList<IOnSDKLicenseStatusChanged> mListeners = new CopyOnWriteArrayList<>();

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

    public void registerOnSDKLicenseStatusChanged(IOnSDKLicenseStatusChanged listener) {
        mListeners.addIfAbsent(listener);
    }

    /**
     * No key is accepted: the listeners are told the refusal, which is also returned.
     */
    public int activate(Context ctx, String licenseKey) {
        int status = LicenseStatus.LICENSE_STATUS.NO_VALID_LICENSE;
        for (IOnSDKLicenseStatusChanged listener : mListeners) {
            listener.onSDKLicenseStatusChanged(status);
        }
        return status;
    }
}
