/*
 * Decides what to start based on which process it is running in. It reads the current process
 * name; the scanner process only initializes the cloud-communication library. Every other process
 * creates the notification channel, binds to the EnterpriseAgent service and also starts it, as a
 * foreground service on API 26+. When the bind completes, the connection callback stores the
 * service and may initialize WebSecurity. The bound flag and the service reference are shared
 * between the connection callback and checkWebSecurityStatus.
 */
package com.bd.gravityzone;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.bd.android.shared.NotInitializedException;
import com.bd.android.shared.cloudcom.BdCloudComm;
import com.bd.gravityzone.agent.EnterpriseAgent;
import com.lantavia.websecurity.WebSecurity;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import java.util.List;

@ReportsCrashes(formKey = "", mailTo = "crash-reports@mail.example", mode = ReportingInteractionMode.TOAST, resToastText = R.string.crash_report_title)
public class MainApp extends Application {
    /**
     * Set only once the bind succeeds and null before that, so it is read only after mBound has
     * been checked.
     */
    EnterpriseAgent                    mService;
    boolean                            mBound   = false;
    /**
     * The binder is cast to EnterpriseAgent.LocalBinder, so this connection works only for an
     * in-process binding to that service.
     */
    private ServiceConnection          mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected( ComponentName className, IBinder service ) {
            EnterpriseAgent.LocalBinder binder = ( EnterpriseAgent.LocalBinder ) service;
            mService = binder.getService();
            mBound   = true;
            // Runs after mService and mBound are set, because checkWebSecurityStatus reads both.
            checkWebSecurityStatus();
        }

        @Override
        public void onServiceDisconnected( ComponentName className ) {
            // mService keeps its last value; only the flag marks it as unusable.
            mBound = false;
        }
    };


    //The application class is also created for the "com.bd.gravityzone:scanner" process.
    //That process only needs BdCloudComm, not the EnterpriseAgent service.

    public MainApp() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting is set up before anything else so that failures in the rest of onCreate
        // are reported.
        ACRA.init( this );
        int mypid = android.os.Process.myPid();

        boolean scanner = false;
        ActivityManager am = ( ActivityManager ) getSystemService( ACTIVITY_SERVICE );

        // Looks for the entry whose pid equals ours; if no entry matches, scanner stays false and
        // the full agent path runs.
        List< ActivityManager.RunningAppProcessInfo > procInfos = am.getRunningAppProcesses();

        for ( ActivityManager.RunningAppProcessInfo procInfo: procInfos ) {
            if ( procInfo.pid == mypid ) {
                String processName = procInfo.processName;
                // The isEmpty check guards against a null process name before equals is called.
                if ( !TextUtils.isEmpty( processName ) && processName.equals( "com.bd.gravityzone:scanner" ) ) {
                    scanner = true;
                }
            }
        }

        if ( scanner ) {
            BdCloudComm.initialize( this, "YOUR_CLOUD_APP_ID" );
        } else {
            createNotificationChannel();
            // The same intent, with its "LocalBinder" action, is used for both binding and
            // starting the service.
            Intent intent = new Intent( this, EnterpriseAgent.class );
            intent.setAction( "LocalBinder" );
            // BIND_AUTO_CREATE creates the service if it is not running; starting it afterwards
            // keeps it alive independently of this binding.
            bindService( intent, mConnection, Context.BIND_AUTO_CREATE );
            EnterpriseAgent.getInstance();
            // From API 26 a service started from the background has to be started as a foreground
            // service.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                ContextCompat.startForegroundService( this, intent );
            } else {
                startService( intent );
            }
        }
    }

    /**
     * A NotInitializedException from getInstance serves as the test for "not yet initialized".
     * Initialization happens only when the agent is bound and reports a non-null SDK license;
     * otherwise nothing is done.
     */
    private void checkWebSecurityStatus() {
        //Initialize WebSecurity if it is not yet initialized and the agent already has an SDK license.
        try {
            WebSecurity.getInstance();
        } catch ( NotInitializedException e ) {
            if ( mBound && mService.getSdkLicense() != null ) {
                WebSecurity.initialize( getApplicationContext() );
            }
        }

    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // High importance lets notifications on this channel show as heads-up. IssueManager's
            // notification builder uses the same channel id "com.bd.gravityzone".
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel( "com.bd.gravityzone", "GravityZone", importance );
            channel.setDescription( " " );
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService( NotificationManager.class );
            notificationManager.createNotificationChannel( channel );
        }
    }
}
