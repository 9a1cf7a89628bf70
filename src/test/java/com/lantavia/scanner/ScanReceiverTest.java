/*
 * Checks that ScanReceiver's handling of package install, package replace and media mount sends no
 * scan-result broadcasts. This holds both before the Scanner is initialized and after the
 * on-install and on-mount features are switched on. A LocalBroadcastManager receiver records each
 * ON_INSTALL or ON_MOUNT result. awaitBroadcasts waits up to a limit, pumping the main looper, and
 * returns as soon as one arrives. A test file and an APK with the test content are written first,
 * so a scan, had one run, would find something.
 */
package com.lantavia.scanner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Plain Application: the SDK runs without the app's own start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScanReceiverTest {
    private static final String ON_INSTALL = "com.lantavia.scanner.ON_INSTALL_SCAN_RESULT";
    private static final String ON_MOUNT = "com.lantavia.scanner.ON_MOUNT_SCAN_RESULT";

    private Context ctx;
    /**
     * Filled by the receiver, which runs on the main looper.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(ON_INSTALL);
        filter.addAction(ON_MOUNT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (Scanner.isInitialized()) {
            // Guarded because a test may fail before initializing; disposing the singleton lets
            // the next test start fresh.
            Scanner.getInstance().dispose();
        }
    }

    private void awaitBroadcasts(long millis) throws InterruptedException {
        // Local broadcasts are delivered on the main looper, which Robolectric runs only when
        // idle() is called, so the loop pumps it every 50 ms.
        for (long end = System.currentTimeMillis() + millis; received.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void installAndMountScansStopAtTheLicence() throws Exception {
        ScannerTest.write(new File(Environment.getExternalStorageDirectory(), "eicar.com"), ScannerTest.EICAR);
        ScannerTest.installApk(ctx, "com.example.eicar", ScannerTest.EICAR);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.eicar"));
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.eicar"));
        // The mount intent points at external storage, where the test file was written.
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory()));
        ScanReceiver receiver = new ScanReceiver();
        // Before the SDK starts the receiver does nothing.
        receiver.onReceive(ctx, added);

        Scanner.initialize(ctx);
        // ScannerTest shows that under this licence the on-install and on-mount getters still read
        // false after these setters.
        Scanner.getInstance().SetOnInstallScanStatus(true);
        Scanner.getInstance().SetOnMountScanStatus(true);
        receiver.onReceive(ctx, added);
        receiver.onReceive(ctx, replaced);
        receiver.onReceive(ctx, mounted);
        awaitBroadcasts(1500);
        // An empty list after 1.5 s of pumping means no scan result was broadcast.
        assertTrue(received.isEmpty());
    }
}
