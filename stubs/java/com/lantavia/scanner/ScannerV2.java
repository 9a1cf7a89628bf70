// Stand-in for the maker's legacy native antivirus engine (not to be had): a plain engine that
// flags what holds the EICAR test string.
package com.lantavia.scanner;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ScannerV2 {
    private static final byte[] EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*".getBytes(StandardCharsets.US_ASCII);
    private static final String THREAT_NAME = "EICAR-Test-File";
    private static final String ENGINE_VERSION = "eicar-stand-in-1";

    private final Context mContext;
    /** Bumped by StopScan; a scan ends when it changed since the scan began. */
    private final AtomicInteger mStops = new AtomicInteger();
    private volatile IResponseScan mStopCallback;

    public ScannerV2(Context context) {
        mContext = context.getApplicationContext();
    }

    public void ScanPackages(ArrayList<String> list, IResponseScan cb) {
        scan(list, false, false, cb);
    }

    public void ScanStorage(IResponseScan cb) {
        scan(null, false, true, cb);
    }

    public void ScanExternalStoragePackage(String packageName, IResponseScan cb) {
        scan(Collections.singletonList(packageName), false, false, cb);
    }

    public void ScanInstalledPackage(String appPackage, IResponseScan cb) {
        scan(Collections.singletonList(appPackage), false, false, cb);
    }

    public void ScanAll(IResponseScan cb) {
        scan(null, true, true, cb);
    }

    public void ScanAllPackages(IResponseScan cb) {
        scan(null, true, false, cb);
    }

    /**
     * Ends the running scans; cb (when given) gets what they scanned until then.
     */
    public void StopScan(IResponseScan cb) {
        mStopCallback = cb;
        mStops.incrementAndGet();
    }

    /** The stand-in has no uploader. */
    public void startUpload() {
    }

    /**
     * Runs on its own thread: builds the list of items (name to file), checks each one, reports.
     */
    private void scan(final List<String> packages, final boolean allPackages, final boolean storage, final IResponseScan cb) {
        final int stops = mStops.get();
        new Thread(() -> {
            ArrayList<ResultInfo> results = new ArrayList<>();
            ScannerHelper.persistScanStarted(mContext, ENGINE_VERSION);
            try {
                cb.ResponseScanInProgress(1, null, 0);
                Map<String, String> items = new LinkedHashMap<>();
                PackageManager pm = mContext.getPackageManager();
                if (allPackages) {
                    for (PackageInfo info : pm.getInstalledPackages(0)) {
                        addApk(items, info.packageName, info.applicationInfo);
                    }
                } else if (packages != null) {
                    for (String name : packages) {
                        try {
                            addApk(items, name, pm.getApplicationInfo(name, 0));
                        } catch (PackageManager.NameNotFoundException e) {
                            // not installed: nothing to scan
                        }
                    }
                }
                if (storage) {
                    for (String path : Utils.getAllMountedPaths()) {
                        addFiles(items, new File(path));
                    }
                }
                int done = 0;
                for (Map.Entry<String, String> item : items.entrySet()) {
                    if (mStops.get() != stops) {
                        break;
                    }
                    cb.ResponseScanInProgress(2, item.getKey(), done++ * 100 / items.size());
                    ResultInfo result = new ResultInfo();
                    result.sPackage = item.getKey();
                    if (holdsEicar(item.getValue())) {
                        result.result = 1;
                        result.sThreatName = THREAT_NAME;
                    }
                    results.add(result);
                }
            } finally {
                ScannerHelper.persistScanStopped(mContext);
            }
            IResponseScan report = mStops.get() != stops ? mStopCallback : cb;
            if (report != null) {
                report.ResponseScanInProgress(3, null, 100);
                report.ResponseScanInProgress(3, null, -1024);
                report.ResponseScanFinished(results);
            }
        }).start();
    }

    private static void addApk(Map<String, String> items, String name, ApplicationInfo app) {
        if (app != null && app.sourceDir != null) {
            items.put(name, app.sourceDir);
        }
    }

    private static void addFiles(Map<String, String> items, File file) {
        if (Files.isSymbolicLink(file.toPath())) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                addFiles(items, child);
            }
        } else if (file.isFile()) {
            items.put(file.getAbsolutePath(), file.getAbsolutePath());
        }
    }

    /**
     * The file's own bytes, then, for a zip such as an APK, each entry's content.
     */
    private static boolean holdsEicar(String path) {
        try (InputStream in = new FileInputStream(path)) {
            if (holdsEicar(in)) {
                return true;
            }
        } catch (IOException e) {
            return false;
        }
        try (ZipFile zip = new ZipFile(path)) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                try (InputStream in = zip.getInputStream(entries.nextElement())) {
                    if (holdsEicar(in)) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            // not a zip
        }
        return false;
    }

    private static boolean holdsEicar(InputStream in) throws IOException {
        byte[] buf = new byte[65536];
        int kept = 0;
        for (int n; (n = in.read(buf, kept, buf.length - kept)) > 0; ) {
            int end = kept + n;
            for (int i = 0; i + EICAR.length <= end; i++) {
                int j = 0;
                while (j < EICAR.length && buf[i + j] == EICAR[j]) {
                    j++;
                }
                if (j == EICAR.length) {
                    return true;
                }
            }
            // Keeps the tail, so a string split between two reads is still found.
            kept = Math.min(end, EICAR.length - 1);
            System.arraycopy(buf, end - kept, buf, 0, kept);
        }
        return false;
    }
}
