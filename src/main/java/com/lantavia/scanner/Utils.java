package com.lantavia.scanner;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashSet;

class Utils {
    private static final String RESULT_FILES_DIR = "scan_results";

    /**
     * Removes the result files a scan of an earlier run left behind.
     */
    static void clearResultFiles(Context context) {
        File[] files = new File(context.getFilesDir(), RESULT_FILES_DIR).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * From API 30 reading all of the storage needs the all-files access; before, the read permission.
     */
    static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The primary external storage, then every readable volume under the storage root (removable
     * cards) except the emulated and self links, which lead to the primary one again.
     */
    static Collection<String> getAllMountedPaths() {
        Collection<String> paths = new LinkedHashSet<>();
        paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        File root = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Environment.getStorageDirectory() : new File("/storage");
        File[] volumes = root.listFiles();
        if (volumes != null) {
            for (File volume : volumes) {
                if (volume.isDirectory() && volume.canRead() && !volume.getName().equals("emulated") && !volume.getName().equals("self")) {
                    paths.add(volume.getAbsolutePath());
                }
            }
        }
        return paths;
    }
}
