/*
 * Tests the Scanner singleton's lifecycle and engine choice under a plain Application, against a
 * CloudStub whose default answer to the engine query is {}, which holds no decision. setUp points
 * the SDK at the stub and clears the last-query time, so initialize asks the cloud. tearDown
 * disposes any instance, puts Joda's clock back and stops the stub. Time rules are checked by
 * fixing Joda time ahead: the cloud is asked once a day, and the legacy engine chosen after a
 * failure is gone 11 minutes later. Helpers write plain files and install a one-asset APK through
 * Robolectric's package manager.
 */
package com.lantavia.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;

import com.bd.android.shared.NotInitializedException;
import com.lantavia.scanner.katastif.DBKatastifAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.joda.time.DateTimeUtils;
import org.json.JSONObject;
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
public class ScannerTest {
    /**
     * The same content as the agent tests' byte array, kept here as a String.
     */
    static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    private Context ctx;
    private CloudStub cloud;

    @Before
    public void setUp() throws IOException {
        ctx = RuntimeEnvironment.getApplication();
        cloud = new CloudStub();
        cloud.choice = "{}";
        Scanner.setServerName(cloud.url());
        // Zero means the cloud was never asked, so the next initialize sends the 0x1001 query.
        SettingsManager.getInstance(ctx).setLastQueryScannerToUseTimestamp(0);
    }

    @After
    public void tearDown() {
        if (Scanner.isInitialized()) {
            Scanner.getInstance().dispose();
        }
        // Puts Joda's clock back to system time after tests that fixed it.
        DateTimeUtils.setCurrentMillisSystem();
        cloud.stop();
    }

    static File write(File file, String content) throws IOException {
        Files.write(file.toPath(), content.getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    /** Installs a package whose APK holds one asset with the given content. */
    static void installApk(Context ctx, String packageName, String content) throws IOException {
        File apk = new File(ctx.getCacheDir(), packageName + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The APK is a zip with one asset holding the content, enough for a scan that reads
            // the package file.
            zip.putNextEntry(new ZipEntry("assets/data.txt"));
            zip.write(content.getBytes(StandardCharsets.US_ASCII));
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        // sourceDir points at that zip, so the installed package's file is the one just written.
        shadowOf(ctx.getPackageManager()).installPackage(info);
    }

    private void awaitCloudDecision() throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 s, until the cloud's answer has recorded the
        // last-query time.
        for (int i = 0; i < 100 && SettingsManager.getInstance(ctx).getLastQueryScannerToUseTimestamp() == 0; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void engineChoiceIsAskedOfTheCloudOnceADay() throws Exception {
        cloud.choice = "{\"f\":0}";
        Scanner.initialize(ctx);
        // The query carries the package name in "p".
        JSONObject query = cloud.next(0x1001, 10000);
        assertNotNull(query);
        assertEquals(ctx.getPackageName(), query.getString("p"));
        awaitCloudDecision();
        // An answer of f=0 stores the legacy scanner.
        assertEquals(ScannerHelper.USE_LEGACY_SCANNER, ScannerHelper.getScannerToUse(ctx));

        // Within the day a refresh asks nothing, and the local decision replaces the cloud's.
        Scanner.initialize(ctx);
        assertNull(cloud.next(0x1001, 500));
        assertEquals(ScannerHelper.USE_FALX_SCANNER, Scanner.getInstance().getScannerType());

        // 25 hours later on Joda's clock, past the one-day limit, initialize asks the cloud again.
        DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(25));
        Scanner.initialize(ctx);
        assertNotNull(cloud.next(0x1001, 10000));
    }

    @Test
    public void incompleteScansAreReportedAtStart() throws Exception {
        // A start with no matching stop counts as one incomplete scan.
        ScannerHelper.persistScanStarted(ctx, "7.1.2");
        Scanner.initialize(ctx);
        // initialize reports the incomplete scan and clears the count to 0.
        assertEquals(0, ScannerHelper.getIncompleteScans(ctx));
        JSONObject report = cloud.next(0x1002, 10000);
        assertNotNull(report);
        assertEquals("7.1.2", report.getString("v"));
        // "av" starts with the package name and an underscore.
        assertTrue(report.getString("av").startsWith(ctx.getPackageName() + "_"));

        // More stops than starts is not reported.
        Scanner.getInstance().dispose();
        // A stop with no start drives the count to -1, and a negative count sends no report.
        ScannerHelper.persistScanStopped(ctx);
        Scanner.initialize(ctx);
        assertNull(cloud.next(0x1002, 1000));
        assertEquals(-1, ScannerHelper.getIncompleteScans(ctx));
    }

    @Test
    public void statusGettersStopAtTheLicence() {
        Scanner.initialize(ctx);
        Scanner scanner = Scanner.getInstance();
        scanner.SetOnInstallScanStatus(true);
        scanner.SetOnMountScanStatus(true);
        scanner.setScanStorageStatus(true);
        scanner.setUploadStatus(true);
        // Under this licence the install, mount and storage settings don't take, while upload
        // does.
        assertFalse(scanner.GetOnInstallScanStatus());
        assertFalse(scanner.GetOnMountScanStatus());
        assertFalse(scanner.getScanStorageStatus());
        assertTrue(scanner.getUploadStatus());
    }

    @Test
    public void legacyEngineOnlyWithinTheRevertWindow() {
        Scanner.initialize(ctx);
        assertEquals(ScannerHelper.USE_FALX_SCANNER, Scanner.getInstance().getScannerType());
        // fallbackToV2 records an engine failure, so the next initialize picks the legacy engine.
        Scanner.getInstance().fallbackToV2(new RuntimeException("engine failed"), "/sdcard/x.apk");
        Scanner.initialize(ctx);
        assertEquals(ScannerHelper.USE_LEGACY_SCANNER, Scanner.getInstance().getScannerType());
        // 11 minutes on, the revert window is over and the FALX engine is back.
        DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(11));
        Scanner.initialize(ctx);
        assertEquals(ScannerHelper.USE_FALX_SCANNER, Scanner.getInstance().getScannerType());
    }

    @Test
    public void forcedLegacyEngineAsksNothingOfTheCloud() throws Exception {
        // initializeLegacy forces the legacy engine without sending the 0x1001 query.
        Scanner.initializeLegacy(ctx);
        assertEquals(ScannerHelper.USE_LEGACY_SCANNER, Scanner.getInstance().getScannerType());
        assertNull(cloud.next(0x1001, 1000));
    }

    @Test
    public void disposeTurnsFeaturesOffClearsUploadsAndReleasesTheInstance() {
        Scanner.initialize(ctx);
        Scanner.getInstance().setUploadStatus(true);
        Scanner.getInstance().SetOnInstallScanStatus(true);
        ContentValues row = new ContentValues();
        row.put("PACKAGE", "com.example.queued");
        // Queues a row straight into PACKAGES, to check that dispose empties the table.
        DBKatastifAdapter.getInstance().getWritableDatabase().insert("PACKAGES", null, row);

        Scanner.getInstance().dispose();
        try {
            // After dispose the instance is gone and getInstance throws NotInitializedException.
            Scanner.getInstance();
            fail("instance kept after dispose");
        } catch (NotInitializedException expected) {
        }
        // The adapter can still be read after dispose, and the table is empty.
        assertEquals(0, DatabaseUtils.queryNumEntries(DBKatastifAdapter.getInstance().getReadableDatabase(), "PACKAGES"));
        Scanner.initialize(ctx);
        // A new instance starts with upload off and the stored on-install setting off, so dispose
        // saved the features as off.
        assertFalse(Scanner.getInstance().getUploadStatus());
        assertFalse(SettingsManager.getInstance(ctx).GetOnInstallScanStatus());
    }
}
