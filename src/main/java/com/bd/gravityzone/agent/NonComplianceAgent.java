/*
 * Static helpers that perform device-admin actions: locking the device with a new password, wiping
 * data, and deleting saved Wi-Fi networks by SSID. Each takes system objects the caller already
 * holds; apart from a null Wi-Fi manager, no inputs are checked.
 */
package com.bd.gravityzone.agent;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.bd.gravityzone.utils.BDMobileUtils;

import java.util.List;

public class NonComplianceAgent {

    /**
     * Sets minimum length and history to 0 before resetting the password, sets a 3-second lock
     * timeout, then locks. If resetPassword fails, the failure is logged and the device is still
     * locked; passSet records whether the reset succeeded.
     */
    public static void doLock( DevicePolicyManager dpm, ComponentName cn, String pass ) throws Throwable{
        boolean passSet = false;
        dpm.setPasswordMinimumLength( cn, 0 );
        dpm.setPasswordQuality( cn, DevicePolicyManager.PASSWORD_QUALITY_COMPLEX );
        dpm.setPasswordHistoryLength( cn, 0 );
        dpm.setMaximumTimeToLock( cn, 3000 );
        try {
            passSet = dpm.resetPassword( pass, 0 );
        }
        catch ( Exception e ) {
            Log.d( "Tag", "doLock: " + e.getStackTrace() + e.getCause() + e.getLocalizedMessage() );
        }
        dpm.setMaximumTimeToLock( cn, 3000 );
        dpm.lockNow();
        BDMobileUtils.outputDebugString( null, "DEVICE LOCKED REMOTELY: " + passSet );
    }

    @SuppressWarnings( "deprecation" )
    public static void doWipe( DevicePolicyManager dpm ) {
        // DONUT is API 4. From there the wipe passes WIPE_EXTERNAL_STORAGE; below it, flag 0 is
        // passed.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT ) {
            dpm.wipeData( DevicePolicyManager.WIPE_EXTERNAL_STORAGE );
        } else {
            dpm.wipeData( 0 );
        }
    }

    public static void doRemoveWifis( WifiManager wifi, List< String > ssids ) {
        if ( wifi != null ) {
            // The configured networks are read once and passed to each deletion.
            List< WifiConfiguration > netConfList = wifi.getConfiguredNetworks();
            for ( String ssid: ssids ) {
                BDMobileUtils.deleteNetwork( wifi, netConfList, ssid );
            }
        }
    }

}
