/*
 * Reads package-manager data about installed apps and packs it into Event.AppInfo records. It can
 * look up one app by package name, list the apps that are neither system nor updated-system apps,
 * or test whether a package is a system app. Each query goes straight to the PackageManager of the
 * given context, and nothing is cached between calls.
 */
package com.bd.gravityzone.shared;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bd.gravityzone.policymodel.Event;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfo {
    public static Event.AppInfo getPackageInfo(Context ctx, String packageName) {
        final PackageManager manager = ctx.getPackageManager();
        Event.AppInfo infoApp = null;
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(packageName, 0);
            infoApp = new Event.AppInfo();
            infoApp.name = manager.getApplicationLabel(info.applicationInfo).toString();
            infoApp.appVersion = info.versionName;
            infoApp.appId = info.packageName;
            infoApp.installSource = manager.getInstallerPackageName(packageName);

        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name ends up here, so the method returns null instead of a
            // record.
            e.printStackTrace();
        }
        return infoApp;
    }


    public static ArrayList<Event.AppInfo> getInstalledApplications(Context ctx) {
        ArrayList<Event.AppInfo> result = null;
        Event.AppInfo current;
        result = new ArrayList<>();
        final PackageManager pm = ctx.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            // Keeps only apps that have neither the FLAG_SYSTEM bit nor the
            // FLAG_UPDATED_SYSTEM_APP bit. A preinstalled app that received an update carries the
            // second bit, so it is skipped too.
            if (((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) && ((packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)) {
                current = new Event.AppInfo();
                current.name = pm.getApplicationLabel(packageInfo).toString();
                // If the package cannot be found at this second lookup, appVersion stays unset and
                // the app is still added.
                try { current.appVersion = pm.getPackageInfo(packageInfo.packageName, 0).versionName; } catch (PackageManager.NameNotFoundException e) { }
                current.appId = packageInfo.packageName;
                current.installSource = pm.getInstallerPackageName(packageInfo.packageName);
                result.add(current);
            }
        }
        // Callers get null, not an empty list, when no app passes the filter.
        if (result.isEmpty())
            return null;
        return result;

    }

    public static boolean isSystemApp(Context ctx, String packageName) {
        final PackageManager pm = ctx.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if ((((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) || ((packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 1)) && packageInfo.packageName.equals(packageName))
                    return true;

        }
        // Reached when no installed package both matches the name and passes the flag test.
        return false;
    }

}
