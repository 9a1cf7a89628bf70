/*
 * Reports whether a package is installed by asking the package manager for its info and treating
 * NameNotFoundException as absent.
 */
package com.bd.android.shared;

import android.content.Context;
import android.content.pm.PackageManager;

public class SharedUtils {
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
