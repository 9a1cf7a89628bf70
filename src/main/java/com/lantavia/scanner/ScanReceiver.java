/*
 * Every path goes through the Scanner singleton, and nothing happens until it is initialized.
 * Install, replace and mount broadcasts start a scan with a ResultSender, whose finish callback
 * sends the result list as a local broadcast under ON_INSTALL_SCAN_RESULT or ON_MOUNT_SCAN_RESULT.
 * The connectivity path uses a single static receiver, which registerUploadRetry and
 * unregisterUploadRetry add and remove under the class lock.
 */
package com.lantavia.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

/**
 * Declared in the manifest for package installs and replacements and for storage mounts: scans
 * what came, when the on-install / on-mount scan is allowed, and broadcasts the results locally.
 * Registered at run time for connectivity changes, it retries the upload.
 */
public class ScanReceiver extends BroadcastReceiver {
    static final String ON_INSTALL_SCAN_RESULT = "com.lantavia.scanner.ON_INSTALL_SCAN_RESULT";
    static final String ON_MOUNT_SCAN_RESULT = "com.lantavia.scanner.ON_MOUNT_SCAN_RESULT";
    static final String RESULT_LIST = "RESULT_LIST";

    /**
     * The runtime-registered instance, or null when none is registered. Keeping it lets unregister
     * pass the same object that was registered.
     */
    private static ScanReceiver sUploadRetry;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before the scanner is initialized are dropped, not queued.
        if (!Scanner.isInitialized()) {
            return;
        }
        Scanner scanner = Scanner.getInstance();
        // The scan finishes later on a background thread, so the sender keeps the application
        // context rather than the context passed to onReceive.
        Context appContext = context.getApplicationContext();
        switch (intent.getAction()) {
            case Intent.ACTION_PACKAGE_ADDED:
                // An update also sends PACKAGE_REPLACED, which scans it.
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    break;
                }
            // A fresh install falls through from the ADDED case into this one, so both share the
            // on-install status check.
            case Intent.ACTION_PACKAGE_REPLACED:
                if (scanner.GetOnInstallScanStatus()) {
                    // The data URI of a package broadcast has the form package:name, so the
                    // scheme-specific part is the package name.
                    scanner.ScanInstalledPackage(intent.getData().getSchemeSpecificPart(), new ResultSender(appContext, ON_INSTALL_SCAN_RESULT));
                }
                break;
            case Intent.ACTION_MEDIA_MOUNTED:
                if (scanner.GetOnMountScanStatus()) {
                    scanner.ScanStorage(new ResultSender(appContext, ON_MOUNT_SCAN_RESULT));
                }
                break;
            case ConnectivityManager.CONNECTIVITY_ACTION:
                // A missing EXTRA_NO_CONNECTIVITY is read as false, meaning connected. The upload
                // retry also requires the stored upload flag.
                if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) && scanner.getUploadStatus()) {
                    scanner.startUpload();
                }
                break;
        }
    }

    static synchronized void registerUploadRetry(Context context) {
        // The null check makes a repeat call a no-op, so the connectivity receiver is never
        // registered twice.
        if (sUploadRetry == null) {
            sUploadRetry = new ScanReceiver();
            // A receiver registered at run time must state whether it is exported. Not exported
            // keeps outside apps from delivering to it.
            ContextCompat.registerReceiver(context.getApplicationContext(), sUploadRetry,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    static synchronized void unregisterUploadRetry(Context context) {
        if (sUploadRetry != null) {
            // Unregisters from the same application context used for registering, then clears the
            // field so a later register can add a new receiver.
            context.getApplicationContext().unregisterReceiver(sUploadRetry);
            sUploadRetry = null;
        }
    }

    /**
     * Sends a finished scan's results as the given local broadcast, in the RESULT_LIST extra.
     */
    static class ResultSender implements IResponseScan {
        private final Context mContext;
        private final String mAction;

        ResultSender(Context context, String action) {
            mContext = context;
            mAction = action;
        }

        /**
         * Progress is ignored; only the final list is sent.
         */
        @Override
        public void ResponseScanInProgress(int actionType, String path, int progress) {
        }

        @Override
        public void ResponseScanFinished(ArrayList<ResultInfo> results) {
            Intent intent = new Intent(mAction);
            // The ArrayList of Serializable items goes into the intent as one Serializable extra.
            intent.putExtra(RESULT_LIST, results);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }
}
