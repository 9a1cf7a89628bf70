package com.lantavia.scanner;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.LicenseActivator;
import com.bd.android.shared.NotInitializedException;
import com.bd.android.shared.config.IConfigSource;
import com.bd.android.shared.crash.ICrashReporter;
import com.lantavia.antimalware.BDAVRevertScan;
import com.lantavia.antimalware.Nimbus;
import com.lantavia.scanner.katastif.DBKatastifAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTimeUtils;
import org.json.JSONObject;

/**
 * Universal Scanner - Scan interface for LantaVia's scan
 * This class is singleton
 */
public class Scanner {

	/**
	 * Module id passed to the license check in the status getters. The second argument there
	 * differs per feature.
	 */
	private static final int LICENSE_MODULE_ID = 101;
	/**
	 * maximum number of metadata for apps to upload in a batch to the cloud
	 */
	public static final int MAX_APPS_PER_BATCH = 300;

    public static final boolean REVERT_TO_V2_ON_ERROR = true;

    /** The remote scan command name. */
    public static final String SCAN_REMOTE_COMMAND_NAME = "scan";

	/**
	 * In minutes. Used as the legacy revert window only when no config source was given.
	 */
	private static final int DEFAULT_REVERT_INTERVAL = 10;
	private Context mContext;
	private LicenseActivator mLicValidator;
	private SettingsManager mSettings;
	private IConfigSource mConfigSource;
	private ICrashReporter mReporter;

	private ScannerV2 mScanner;
	private boolean mTemporaryUseScanV2 = false;
	/**
	 * Zero means no revert in this instance. It lives only in memory, so a new process starts with
	 * no revert window.
	 */
	private long mTimeLastRevertV2 = 0;
	/**
	 * Static, so it survives dispose() and applies to every later initialize() and refresh until
	 * reset.
	 */
	@VisibleForTesting
	private static boolean forceV2 = false;

	private static Scanner sInstance;

	/**
	 * Throws until initialize() has run, and again after dispose().
	 */
	public static Scanner getInstance() {
		if (sInstance == null) {
			throw new NotInitializedException("ScanSDK was called in a receiver while Scanner hasn't been yet initialized." +
					" This should be fixed in your code. Either the call to Scanner.initialize() is missing," +
					" or it happens too late. It should be called before service is started, generally in your Application onCreate method");
		}
		return sInstance;
	}

	static boolean isInitialized() {
		return sInstance != null;
	}

	/**
	 * Initialize ScanSDK singleton.
	 *
	 * @param context The <b>Application</b> context. This parameter is MANDATORY !! Before passing the context here make sure that is the
	 *                application context. If it isn't you're facing big trouble !!!
	 * */
	public static void initialize(@NonNull final Context context) {
		// Must be set before delegating, because refreshScanner reads it. Otherwise an earlier
		// initializeLegacy() would still force V2.
		forceV2 = false;
		initialize(context, null, null, null);
	}

	/**
	 * Initialize ScanSDK singleton and force the Legacy engine to be used.
	 *
	 * @param context The <b>Application</b> context. This parameter is MANDATORY !! Before passing the context here make sure that is the
	 *                application context. If it isn't you're facing big trouble !!!
	 */
	@VisibleForTesting
	static void initializeLegacy(@NonNull final Context context) {
		forceV2 = true;
		initialize(context, null, null, null);
	}

	/**
	 * Initialize ScanSDK singleton
	 *
	 * @param context    The <b>Application</b> context. This parameter is MANDATORY !! Before passing the context here make sure that is the
	 *                   application context. If it isn't you're facing big trouble !!!
	 * @param configSource Allows overriding the default config
	 * @param reporter   Allows overriding the default API for method {@link #getCrashReporter()}
	 */
	public static synchronized void initialize(@NonNull final Context context, @Nullable JSONObject accountSource, @Nullable final IConfigSource configSource, @Nullable final ICrashReporter reporter) {
		// Only the first call uses accountSource, configSource and reporter. Later calls ignore
		// them and only re-run engine selection.
		if (sInstance == null) {
			// The Katastif DB adapter is created only here, before the instance exists.
			// clearUploadDB() in dispose() relies on it.
			DBKatastifAdapter.create(context);
			sInstance = new Scanner(context, accountSource, configSource, reporter);
		} else {
			sInstance.refreshScanner();
		}
	}

	public static void setServerName(@NonNull final String serverName) {
		Nimbus.setServerName(serverName);
	}

	private Scanner(@NonNull final Context context, @Nullable JSONObject accountSource, @Nullable final IConfigSource configSource, @Nullable final ICrashReporter reporter) {
		mContext = context.getApplicationContext();
		mConfigSource = configSource;
		mReporter = reporter;
		mLicValidator = LicenseActivator.getInstance();
		mSettings = SettingsManager.getInstance(context);
		// The account source is stored before refreshScanner runs.
		mSettings.setAccountSource(accountSource);
		refreshScanner();
		ScanReceiver.registerUploadRetry(context);
		Utils.clearResultFiles(context);
		createNotificationChannel();
	}

	private void refreshScanner() {
		// A forced V2 skips incomplete-scan reporting, the cloud query and the saved preference.
		// It always builds a new ScannerV2, even if one is already active.
		if (forceV2) {
			BDUtils.logDebugError("INS", "V2 scanner forced at initialization");
			BDUtils.logToFirebase(mReporter, "V2 scanner forced at initialization");
			mScanner = new ScannerV2(mContext);
			return;
		}

		// The counter goes up at scan start and down at scan stop. A positive value means a scan
		// started in an earlier run never stopped. A negative value is not reported.
		int countIncompleteScans = ScannerHelper.getIncompleteScans(mContext);
		if (countIncompleteScans > 0) {
			BDUtils.logDebugError("INS", "countIncompleteScans = " + countIncompleteScans + " app got killed during scan ! ");

			BDUtils.logToFirebase(mReporter, "app got killed during scan");
			BDUtils.logToFirebase(mReporter, "countIncompleteScans=" + countIncompleteScans);
			BDUtils.logToFirebase(mReporter, BDUtils.getDeviceIDmd5(mContext).toLowerCase(Locale.ENGLISH));

			//reset variable here so that we won't report again
			ScannerHelper.resetIncompleteScans(mContext);

			// Runs on its own thread. A null version, exception and file make the report fall back
			// to the last stored bdcore version.
			ScannerHelper.reportFallbackAsync(mContext, mReporter);
		} else {
			BDUtils.logDebugError("INS", "countIncompleteScans = " + countIncompleteScans);
		}

		// check if falx should be used this time
		long revertToV2ExpirePeriod = mConfigSource != null
				? TimeUnit.MINUTES.toMillis(mConfigSource.getLong("delta_time_scan_v2"))
				: TimeUnit.MINUTES.toMillis(DEFAULT_REVERT_INTERVAL);
		// Legacy is used only if fallbackToV2 ran within the window. Math.abs also counts a clock
		// that went backwards. Example: a 10 minute window is 600000 ms, so a revert 4 minutes ago
		// selects legacy. With mTimeLastRevertV2 still 0, the gap is the whole epoch time, so falx
		// is selected.
		mTemporaryUseScanV2 = Math.abs(DateTimeUtils.currentTimeMillis() - mTimeLastRevertV2) <= revertToV2ExpirePeriod;
		// Runs in the background and is not awaited. Its result is written to the same preference
		// key that the next lines overwrite.
		queryScannerToUse(mContext.getApplicationContext());

		// The local revert decision replaces any stored or cloud decision on every refresh.
		if (!mTemporaryUseScanV2) {
			BDUtils.logToFirebase(mReporter, "set FALX scanner");
			ScannerHelper.saveScannerToUse(mContext, ScannerHelper.USE_FALX_SCANNER);
		} else {
			BDUtils.logToFirebase(mReporter, "reverting to legacy scanner");
			ScannerHelper.saveScannerToUse(mContext, ScannerHelper.USE_LEGACY_SCANNER);
		}

		// Reads back the value just saved. It may differ if the background query wrote in between,
		// or if the falx_ignore_rollout_and_fallback_on_load resource forces the default.
		final int scanner = ScannerHelper.getScannerToUse(mContext);

		if (scanner == ScannerHelper.USE_LEGACY_SCANNER) {
			// The engine is replaced only when the type changes, so a repeated refresh keeps the
			// running instance.
			if (mScanner == null || mScanner instanceof ScannerFalx) {
				BDUtils.logDebugError("INS", "using legacy scanner");
				// The exception is only reported to the crash reporter, never thrown.
				BDUtils.reportToFirebase(mReporter, new RuntimeException("forcing scanner to use:legacy"));
				mScanner =  new ScannerV2(mContext);
			} else {
				BDUtils.logDebugError("INS", "already legacy scanner");
			}
		} else {
			// A null mScanner is not a ScannerFalx, so the first refresh always builds one here.
			if (! (mScanner instanceof ScannerFalx )) {
				BDUtils.logDebugError("INS", "using falx based scanner");
				BDUtils.reportToFirebase(mReporter, new RuntimeException("forcing scanner to use:falx"));
				mScanner = new ScannerFalx(mContext);
			} else {
				BDUtils.logDebugError("INS", "already using falx based scanner");
			}
		}
	}

	private void queryScannerToUse(final Context appContext) {
		long twentyFourHoursInMillis = TimeUnit.DAYS.toMillis(1);

		// Throttled to once per 24 hours by a persisted timestamp. That timestamp is updated only
		// when the cloud returns a decision, so failed queries are retried on every refresh.
		if (DateTimeUtils.currentTimeMillis() - mSettings.getLastQueryScannerToUseTimestamp() < twentyFourHoursInMillis) {
			return;
		}

		//if here that will trigger a call to cloud
		BDUtils.logToFirebase(mReporter, "scheduling scanner use query");
		// The query blocks on the network, so it runs on a separate thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				BDUtils.logToFirebase(mReporter, "querying for scanner type");
				ScannerHelper.queryScannerToUseSync(appContext, mReporter);
			}
		}).start();
	}

	/**
	 * Revert to legacy implementation for a predefined amount of time.
	 *
	 * @param e         the exception that cause the fallback
	 * @param lastFile  what file was being scanned at the moment
	 */
	void fallbackToV2(Throwable e, String lastFile) {
		// The active engine is not swapped here. The switch to legacy happens only if
		// refreshScanner runs again inside the revert window.
		mTemporaryUseScanV2 = true;
		mTimeLastRevertV2 = DateTimeUtils.currentTimeMillis();

		EventBus.getDefault().post(new BDAVRevertScan(e, lastFile));

		BDUtils.logToFirebase(mReporter, "reverting to legacy engine");
		BDUtils.logToFirebase(mReporter, BDUtils.getDeviceIDmd5(mContext).toLowerCase(Locale.ENGLISH));
		BDUtils.logToFirebase(mReporter, "last file:" + lastFile);

		// An exception with no message is reported as an incomplete scan.
		if (e.getMessage() == null) {
			BDUtils.reportToFirebase(mReporter, new RuntimeException("reverting to legacy scanner because of an incomplete scan"));
		} else {
			BDUtils.reportToFirebase(mReporter, e);
		}

		// This preference is overwritten by the next refreshScanner, which decides from
		// mTimeLastRevertV2 instead.
		ScannerHelper.saveScannerToUse(mContext,ScannerHelper.USE_LEGACY_SCANNER );
	}

	private void createNotificationChannel() {
		// Notification channels exist only from API 26.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			List<NotificationChannel> channelList = new ArrayList<>();

			NotificationChannel fgndChannel = new NotificationChannel(mContext.getString(R.string.FGND_SERVICES_ID),
					mContext.getString(com.bd.android.shared.R.string.notif_cat_foreground_services),
					NotificationManager.IMPORTANCE_LOW);

			// Fills the {app_name_long} placeholder in the description with the app's long name.
			fgndChannel.setDescription(mContext.getString(com.bd.android.shared.R.string.notif_cat_foreground_services_desc)
					.replace("{app_name_long}", mContext.getString(com.bd.android.shared.R.string.app_name_long)));
			channelList.add(fgndChannel);

			NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// getSystemService may return null. In that case no channel is created.
			if (notificationManager != null) {
				notificationManager.createNotificationChannels(channelList);
			}
		}
	}

	/**
	 * ScanPackages scans the apps in the receiving list.
	 *
	 * @param list      - list of apps to scan
	 * @param cb        - call back
	 */
	public void ScanPackages(ArrayList<String> list, final IResponseScan cb) {
		// All scan calls go to whichever engine the last refresh selected.
		mScanner.ScanPackages(list, cb);
	}

	public void ScanStorage(final IResponseScan cb) {
		mScanner.ScanStorage(cb);
	}

	public void ScanExternalStoragePackage(String packageName, IResponseScan cb) {
		mScanner.ScanExternalStoragePackage(packageName, cb);
	}

	public void ScanInstalledPackage(String appPackage, IResponseScan cb) {
		mScanner.ScanInstalledPackage(appPackage, cb);
	}

	public void StopScan(IResponseScan cb) {
		mScanner.StopScan(cb);
	}

	/**
	 * ScanAll performs a full scan of all malware on device<br/>
	 * <br/><br/>
	 *
	 * @param scancb - call back
	 * <br/><br/>
	 */
	public void ScanAll(IResponseScan scancb) {
		mScanner.ScanAll(scancb);
	}

	public void ScanAllPackages(IResponseScan scancb){
		mScanner.ScanAllPackages(scancb);
	}
	/**
	 * Unregisters the upload retry, disables all scan and upload settings, clears the upload DB
	 * and releases the singleton instance.<br/>
	 *
	 */
	public void dispose() {
		// Every feature is turned off and the upload DB is cleared before the singleton is
		// dropped. mContext stays set, so the setters still store values.
		ScanReceiver.unregisterUploadRetry(mContext);
		SetOnInstallScanStatus(false);
		SetOnMountScanStatus(false);
		SetScanAtBootStatus(false);
		setScanStorageStatus(false);
		setUploadStatus(false);
		clearUploadDB();

		sInstance = null;
	}

	/**
	 * Clears the DB lists used by Katastif
	 */
	private void clearUploadDB() {
		DBKatastifAdapter.getInstance().deletePackages();
	}

	/**
	 * Sets the onInstallScan status.<br/>
	 *
	 * @param enabled - true of false
	 */
	public void SetOnInstallScanStatus(boolean enabled) {
		if (mContext == null)
			return;

		mSettings.SetOnInstallScanStatus(enabled);

	}

	/**
	 * Gets the onInstallScan status.<br/>
	 *
	 * @return - true or false
	 */
	public boolean GetOnInstallScanStatus() {
		// Reports on only when both the license check and the stored setting pass. The setter does
		// not check the license.
		return mLicValidator.moduleOK(LICENSE_MODULE_ID, 8) &&
				mSettings.GetOnInstallScanStatus();
	}

	/**
	 * Sets the ScanAtBoot status.<br/>
	 *
	 * @param enabled - true of false
	 */
	public void SetScanAtBootStatus(boolean enabled) {
		if (mContext == null)
			return;

		mSettings.SetScanAtBootStatus(enabled);

	}

	/**
	 * Sets the onMountScan status.<br/>
	 *
	 * @param enabled - true of false
	 * <br/><br/>
	 */
	public void SetOnMountScanStatus(boolean enabled) {
		if (mContext == null)
			return;
		mSettings.SetOnMountScanStatus(enabled);

	}

	/**
	 * Gets the onMountScan status.<br/>
	 *
	 * @return - true or false
	 */
	public boolean GetOnMountScanStatus() {
		return mLicValidator.moduleOK(LICENSE_MODULE_ID, 4) &&
				mSettings.GetOnMountScanStatus();
	}

	/**
	 * Get the default scan status
	 *
	 * @return - true or false
	 */
	public boolean getScanStorageStatus() {
		return mLicValidator.moduleOK(LICENSE_MODULE_ID, 16) &&
				mSettings.getScanStorageStatus();
	}

	/**
	 * Set the default scan status
	 *
	 * @param enabled - true or false
	 */
	public void setScanStorageStatus(boolean enabled) {
		if (mContext == null) {
			return;
		}
		mSettings.setScanStorageStatus(enabled);
	}

	/**
	 * Set the upload status
	 *
	 * @param enabled - true or false
	 */
	public void setUploadStatus(boolean enabled) {
		if (mContext == null) {
			return;
		}
		mSettings.setUploadStatus(enabled);
	}

	/**
	 * Get the upload status
	 *
	 * @return - true or false
	 */
	public boolean getUploadStatus() {
		if (mContext == null) {
			return false;
		}
		// Logs only in debug builds.
		if (BDUtils.DEBUG) {
			Log.e("KATASTIF", "SETTING UPLOAD STATUS: " + mSettings.getUploadStatus());
		}
		return mSettings.getUploadStatus();
	}

	/**
	 * Return the status of the storage permission
	 *
	 * @return - true or false
	 */
	public boolean hasStoragePermission() {
		return Utils.hasStoragePermission(mContext);
	}

	/**
	 * Return the crash reporter given at initialization, may be null.
	 */
	public ICrashReporter getCrashReporter() {
		return mReporter;
	}

	void startUpload() {
		mScanner.startUpload();
	}

	/**
	 * @return USE_FALX_SCANNER or USE_LEGACY_SCANNER depending on which engine is currently used for scanning.
	 */
	public int getScannerType() {
		// Anything that is not a ScannerFalx, including null, is reported as legacy.
		if( mScanner instanceof ScannerFalx) {
			return ScannerHelper.USE_FALX_SCANNER;
		}
		else {
			return ScannerHelper.USE_LEGACY_SCANNER;
		}
	}

	/**
	 * Utilty method to get more insight about the DISK Partitions.
	 *
	 * @return A collection of the all mount points of the device, INCLUDING the paths to removable storage units.
	 */
	public static Collection<String> getAllMountedPaths() {
		return Utils.getAllMountedPaths();
	}

}
