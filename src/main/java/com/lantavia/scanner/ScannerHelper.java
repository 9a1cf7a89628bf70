package com.lantavia.scanner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.crash.ICrashReporter;
import com.lantavia.antimalware.BDAVException;
import com.lantavia.antimalware.Nimbus;
import com.lantavia.antimalware.NimbusBinaryResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.joda.time.DateTimeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Falx scanner logic (set/save scanner, report fallback)
 */
@SuppressWarnings("PointlessBooleanExpression")
public class ScannerHelper {
    public static final String SCANNER_PREF_FILE = "scanner_to_use.xml";
    public static final String KEY_SCANNER_TYPE = "key_scanner";
    public static final String KEY_BDCORE_VERISON = "key_bdcore_version";
    /**
     * Returned when no type has been saved, and whenever the ignore-rollout resource is set.
     */
    public static final int DEFAULT_SCANNER = ScannerHelper.USE_FALX_SCANNER;

    // no decision received from the cloud
    public static final int USE_SCANNER_UNDECIDED = -1;

    public static final int USE_FALX_SCANNER = 1;
    public static final int USE_LEGACY_SCANNER = 0;

    /**
     * Always false, whatever BDUtils.DEBUG is.
     */
    private static final boolean DEBUG = BDUtils.DEBUG && false;

    public static final String KEY_SCAN_COUNTER = "key_scan_counter";

    private static final String TAG = "ScannerHelper";

    /**
     * Cached only once a version was read. "error" is not cached, so the next call tries again.
     */
    private static String mFalxVersion;

    /**
     * Guards the read-modify-write of the scan counter against concurrent start and stop calls in
     * this process.
     */
    private static final Object scanCounterMutex = new Object();

    @IntDef({USE_FALX_SCANNER, USE_LEGACY_SCANNER, USE_SCANNER_UNDECIDED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ScannerToUse {
    }

    /**
     * Synchronously query cloud to get the scanner to use
     *
     * @param crashReporter the crash reporter to send firebase/crashlytics reports
     * @param appContext    the application context
     */
    @SuppressLint("CommitPrefEdits")
    public static void queryScannerToUseSync(@NonNull Context appContext, @Nullable ICrashReporter crashReporter) {
        JSONObject request = new JSONObject();
        try {
            request.put("d", BDUtils.getDeviceIDmd5(appContext).toLowerCase(Locale.ENGLISH));
            request.put("a", getCPUABI());
            request.put("v", BDUtils.getRunningAppVersionCode(appContext));
            request.put("p", appContext.getPackageName());
            request.put("fv", getFalxVersion(appContext));
            request.put("dm", Build.MODEL);
        } catch (JSONException e) {
            BDUtils.reportToFirebase(crashReporter, e);
            return;
        }

        // Blocks on the network. Only one request is sent, so responses[0] holds its reply.
        NimbusBinaryResponse response = Nimbus.queryCloud(appContext, new byte[][]{Nimbus.createCTRLRequest((short) 0x1001, request.toString().getBytes())},
                                                          Nimbus.getNimbusService().getBytes(), Nimbus.getNimbusHost(appContext));
        JSONObject responseDecoded = null;
        if (response.statusCode == 200 /*ok*/) {
            responseDecoded = Nimbus.decodeCRTLResponse(response.responses[0]);
        } else {
            // report the error, no decision is taken
            BDUtils.reportToFirebase(crashReporter, new RuntimeException("error on cloud query, not taking any decision, error=" + response.statusCode));
        }

        // A null decode result or a non-200 status leaves both the preference and the timestamp
        // untouched.
        if (responseDecoded != null) {
            // save result if one is received otherwise no action
            int resultValue = responseDecoded.optInt("f", ScannerHelper.USE_SCANNER_UNDECIDED);

            // A missing "f" counts as undecided. Any other integer is stored without checking it
            // against the known scanner types.
            if (resultValue != ScannerHelper.USE_SCANNER_UNDECIDED) {
                SharedPreferences sharedPreferences = appContext.getSharedPreferences(ScannerHelper.SCANNER_PREF_FILE, Context.MODE_PRIVATE);
                sharedPreferences.edit().putInt(ScannerHelper.KEY_SCANNER_TYPE, resultValue).apply();

                // update last scanner query
                SettingsManager.getInstance(appContext).setLastQueryScannerToUseTimestamp(DateTimeUtils.currentTimeMillis());
            }
        }
    }

    /**
     * Report fallback from FALX to legacy scanner
     *
     * @param context          used to fetch falx version
     * @param crashReporter    used to report to firebase/crashlytics
     * @param problematicSha1  last scanned file, maybe the cause
     * @param e                the exception, cause for the fallback
     */
    public static void reportFallback(@NonNull final Context context, final Throwable e,
                                      @Nullable final String problematicSha1, @Nullable final ICrashReporter crashReporter) {
        // A null bdcore version makes the report use the one stored by persistScanStarted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                reportFallbackSync(context, null, e, problematicSha1, crashReporter);
            }
        }).start();
    }

    public static void reportFallbackAsync(@NonNull final Context context, @Nullable final ICrashReporter crashReporter) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                reportFallbackSync(context, null, null, null, crashReporter);
            }
        }).start();
    }

    /**
     * Recurses down the cause chain, nesting each cause under "c". Returns null for null, so the
     * chain ends there.
     */
    private static JSONObject jsonifyException(Throwable e) throws JSONException {
        if (e == null) {
            return null;
        }
        JSONObject exception = new JSONObject();
        exception.put("n", e.getClass().getName());
        exception.put("m", e.getMessage());
        // stack trace
        StackTraceElement[] traceElements = e.getStackTrace();
        if (traceElements != null) {
            JSONArray stackTrace = new JSONArray();
            for (StackTraceElement s : traceElements) {
                stackTrace.put(s.toString());
            }
            exception.put("s", stackTrace);
        }
        //jsonify previous exception
        JSONObject causedBy = jsonifyException(e.getCause());
        if (causedBy != null) {
            exception.put("c", causedBy);
        }
        return exception;
    }

    private static JSONArray getCPUABI() {
        JSONArray cpuabis = new JSONArray();
        // Before API 21 only the two legacy ABI fields exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (String abi : Build.SUPPORTED_ABIS) {
                cpuabis.put(abi);
            }
        } else {
            cpuabis.put(Build.CPU_ABI);
            cpuabis.put(Build.CPU_ABI2);
        }
        return cpuabis;
    }

    @NonNull
    private static String getFalxVersion(@NonNull Context context) {
        if (mFalxVersion != null) {
            return mFalxVersion;
        }

        InputStream bdcoreSignature;
        try {
            bdcoreSignature = getAVDBFile(context);
        } catch (BDAVException e) {
            return "error";
        }

        // Entry names come from the packaged zip, but version.txt is read from the copy under
        // files/avdb. The version is found only after the database has been extracted there.
        String bdavDir = context.getFilesDir().getPath() + "/avdb";
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(bdcoreSignature));
        ZipEntry ze;

        try {
            while ((ze = zis.getNextEntry()) != null) {
                String filename = bdavDir + "/" + ze.getName();
                File file = new File(filename);

                // Entries with no extracted file on disk are skipped.
                if (ze.isDirectory() || !file.exists()) {
                    continue;
                }

                if (ze.getName().equals("version.txt")) {
                    try (java.util.Scanner versionScanner = new java.util.Scanner(file)) {
                        // Only the first line of version.txt is taken.
                        mFalxVersion = versionScanner.nextLine();
                    } catch (FileNotFoundException | NoSuchElementException | IllegalStateException e) {
                        // unlikely exception which should not occur
                        // do nothing
                    }
                }
            }
        } catch (IOException ignored) {
            // error should not occur
        } finally {
            try {
                zis.close();
            } catch (IOException ignored) {
                //this should never happen
            }
        }

        // No version.txt was found on disk or it could not be read. "error" is returned but not
        // cached.
        if (mFalxVersion == null) {
            return "error";
        }

        return mFalxVersion;
    }

    /**
     * Get avdb input stream. The avdb resources are named avdb_&lt;architecture&gt;
     *
     * @param context context
     * @return InputStream the signature database
     */
    public static InputStream getAVDBFile(@NonNull Context context) throws BDAVException {
        String[] abis = new String[2];
        abis[0] = Build.CPU_ABI;
        abis[1] = Build.CPU_ABI2;
        // On API 21+ SUPPORTED_ABIS replaces the two legacy fields, in the device's preference
        // order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abis = Build.SUPPORTED_ABIS;
        }

        for (int i = 0; i < abis.length; i++) {
            abis[i] = abis[i].toLowerCase(Locale.US);
            try {
                // Example: "arm64-v8a" becomes "raw/avdb_arm64_v8a".
                String res = "raw/avdb_" + abis[i].replace("-", "_");
                int resid = context.getResources().getIdentifier(res, "raw", context.getPackageName());
                // getIdentifier returns 0 when the resource is missing. openRawResource(0) then
                // throws NotFoundException, and the loop moves on to the next ABI.
                return context.getResources().openRawResource(resid);
            } catch (Resources.NotFoundException ignored) {
                // no signature resource for this architecture, try the next one
            }
        }

        // Reached only when no listed ABI has an avdb resource.
        throw new BDAVException(1073741827, "Can't find signature database for this platform.");
    }

    /**
     * Synchronously send fallback to cloud
     *
     * @param context          context
     * @param problematicSha1  problematicSha1
     * @param e                e
     * @param crashReporter    crashReporter
     * @param bdCoreVersion the bdcore version used up until this point
     */
    public static void reportFallbackSync(@NonNull Context context, @Nullable String bdCoreVersion, @Nullable final Throwable e, @Nullable String problematicSha1, @Nullable final ICrashReporter crashReporter) {

        //report to cloud
        JSONObject request = new JSONObject();

        try {
            // A null or empty version falls back to the last one stored at scan start, then to a
            // fixed text.
            if (bdCoreVersion == null || bdCoreVersion.isEmpty()) {
                bdCoreVersion = getLastBDCoreVersionUsed(context);

                if (bdCoreVersion == null) {
                    bdCoreVersion = "unknown bdcore version";
                }
            }

            // create basic json object
            JSONObject problematicException = jsonifyException(e);

            // request format for request type 0x1002
            request.put("av", context.getApplicationContext().getPackageName() + "_" + BDUtils.getRunningAppVersionCode(context));
            // putOpt leaves the key out when the value is null.
            request.putOpt("m", problematicSha1); // might be null or non-null value
            request.put("t", System.currentTimeMillis());
            request.put("v", bdCoreVersion);
            request.put("d", BDUtils.getDeviceIDmd5(context).toLowerCase(Locale.ENGLISH));
            request.put("a", getCPUABI());
            request.put("fv", getFalxVersion(context));
            request.put("dm", Build.MODEL);
            request.put("os", Build.VERSION.SDK_INT);

            if (problematicException != null) {
                request.put("ex", problematicException);
            }
        } catch (JSONException e1) {
            BDUtils.reportToFirebase(crashReporter, e1);
            return;
        }

        //send info to cloud
        NimbusBinaryResponse response = Nimbus.queryCloud(context, new byte[][]{Nimbus.createCTRLRequest((short) 0x1002, request.toString().getBytes())},
                Nimbus.getNimbusService().getBytes(), Nimbus.getNimbusHost(context));
        // Only a non-200 status is reported. A successful reply is decoded but not used.
        if (response.statusCode == 200 /*ok*/) {
            //no reason to decode this, as it is not used for anything
            Nimbus.decodeCRTLResponse(response.responses[0]);
        } else {
            // report error, but don't crash or anything
            BDUtils.reportToFirebase(crashReporter, new RuntimeException("reportFallbackSync cloud said ERROR(" + response.statusCode + "): " + response.error));
        }
    }

    /**
     * Get from the preferences the type of the scanner to use<br>
     * If the preference is not found the default value is returned ({@link #DEFAULT_SCANNER}<br>
     * If the resources set the scanner to ignore the rollout the default scanner is returned<br>
     *
     * @param context the context - must not be null
     * @return must be either {@link #USE_FALX_SCANNER} or {@link #USE_LEGACY_SCANNER}
     */
    @ScannerToUse
    public static int getScannerToUse(@NonNull final Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SCANNER_PREF_FILE, Context.MODE_PRIVATE);
        int value = sharedPreferences.getInt(KEY_SCANNER_TYPE, DEFAULT_SCANNER);
        // The resource flag overrides both the saved value and any cloud decision.
        return context.getResources().getBoolean(R.bool.falx_ignore_rollout_and_fallback_on_load) ? ScannerHelper.DEFAULT_SCANNER : value;
    }

    /**
     * Save to the preferences the type of scanner to be used
     *
     * @param context the context - must not be null
     * @param scanner the type of scanner to use {@link #USE_FALX_SCANNER} or {@link #USE_LEGACY_SCANNER}
     */
    public static void saveScannerToUse(@NonNull final Context context, final int scanner) {
        // The value is not checked. apply() writes asynchronously, but getScannerToUse in this
        // process sees it at once.
        context.getSharedPreferences(SCANNER_PREF_FILE, Context.MODE_PRIVATE).edit().putInt(ScannerHelper.KEY_SCANNER_TYPE, scanner).apply();
    }

    /**
     * Increase the scan counter value
     * Must be called when a scan is started
     */
    public static void persistScanStarted(@NonNull Context context, @Nullable final String bdCoreVersion) {
        // Must pair with persistScanStopped. If the process dies between the two, the count stays
        // positive and refreshScanner reports it on the next initialization.
        SharedPreferences sp = context.getSharedPreferences(ScannerHelper.SCANNER_PREF_FILE, Context.MODE_PRIVATE);

        synchronized (scanCounterMutex) {
            int counter = sp.getInt(KEY_SCAN_COUNTER, 0);
            counter++;

            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(KEY_SCAN_COUNTER, counter);

            // An empty or null version keeps the previously stored one.
            if (bdCoreVersion != null && !bdCoreVersion.isEmpty()) {
                // remembered for later fallback reports
                editor.putString(KEY_BDCORE_VERISON, bdCoreVersion);
            }

            editor.apply();
        }
    }

    public static void persistScanStopped(@NonNull Context context) {
        SharedPreferences sp = context.getSharedPreferences(ScannerHelper.SCANNER_PREF_FILE, Context.MODE_PRIVATE);

        synchronized (scanCounterMutex) {
            int counter = sp.getInt(KEY_SCAN_COUNTER, 0);
            // Not clamped at zero. A stop without a start leaves a negative count, which
            // refreshScanner does not report.
            counter--;

            sp.edit().putInt(KEY_SCAN_COUNTER, counter).apply();
        }

    }

    public static int getIncompleteScans(@NonNull Context context) {
        SharedPreferences sp = context.getSharedPreferences(ScannerHelper.SCANNER_PREF_FILE, Context.MODE_PRIVATE);

        synchronized (scanCounterMutex) {
            return sp.getInt(KEY_SCAN_COUNTER, 0);
        }
    }

    /**
     * Called after reporting so the same incomplete scans are not reported again on the next
     * initialization.
     */
    public static void resetIncompleteScans(@NonNull Context context) {
        SharedPreferences sp = context.getSharedPreferences(ScannerHelper.SCANNER_PREF_FILE, Context.MODE_PRIVATE);

        synchronized (scanCounterMutex) {
            sp.edit().putInt(ScannerHelper.KEY_SCAN_COUNTER, 0).apply();
        }
    }

    /**
     * Get the last BD core version used
     */
    private static String getLastBDCoreVersionUsed(@NonNull Context context) {
        SharedPreferences sp = context.getSharedPreferences(ScannerHelper.SCANNER_PREF_FILE, Context.MODE_PRIVATE);

        synchronized (scanCounterMutex) {
            return sp.getString(KEY_BDCORE_VERISON, null);
        }
    }
}
