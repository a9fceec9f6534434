/*
 * Builds the app lists that the memory and junk jobs start from. getRunningAppForMemory walks the
 * running processes, groups their pids by package and turns each group into an HSBoostApp.
 * getInstalledAppForJunk lists installed packages with no pids. Both pass every package through
 * isSelected, so the own-package, whiteList and blackList rules are the same for both jobs.
 */
package com.tormerio.boost.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.boost.HSBoostApp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the apps a memory or junk job works on. This app's own package and the packages in
 * whiteList are left out; a non-empty blackList takes only its packages. A null list filters
 * nothing.
 */
public class AppUtil {

    /**
     * One app per running package, holding the pids of all that package's processes.
     */
    public static List<HSBoostApp> getRunningAppForMemory(List<String> whiteList, List<String> blackList) {
        ActivityManager activityManager = (ActivityManager) HSApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // A LinkedHashMap keeps packages in the order their first process appears, so the returned
        // list follows the process list order.
        Map<String, List<Integer>> pidMap = new LinkedHashMap<>();
        List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
        // When getRunningAppProcesses returns null, the loop is skipped and an empty list is
        // returned.
        if (processList != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : processList) {
                // A process without a package list is named after its package, as in "pkg:remote".
                String[] packages = processInfo.pkgList != null && processInfo.pkgList.length > 0
                        ? processInfo.pkgList : new String[]{processInfo.processName.split(":")[0]};
                // A process listing several packages adds its pid under each selected package, so
                // one pid can belong to more than one app.
                for (String packageName : packages) {
                    if (!isSelected(packageName, whiteList, blackList)) {
                        continue;
                    }
                    // The first process of a package creates its pid list, and later ones append
                    // to it. For example, "com.example.a" (pid 101) and "com.example.a:remote"
                    // (pid 102, no package list) give one app with pids [101, 102].
                    if (!pidMap.containsKey(packageName)) {
                        pidMap.put(packageName, new ArrayList<Integer>());
                    }
                    pidMap.get(packageName).add(processInfo.pid);
                }
            }
        }

        List<HSBoostApp> appList = new ArrayList<>();
        for (Map.Entry<String, List<Integer>> entry : pidMap.entrySet()) {
            // Unboxes the collected Integer list into the primitive array that HSBoostApp holds.
            int[] pidArray = new int[entry.getValue().size()];
            for (int i = 0; i < pidArray.length; i++) {
                pidArray[i] = entry.getValue().get(i);
            }
            appList.add(new HSBoostApp(entry.getKey(), pidArray));
        }
        return appList;
    }

    public static List<HSBoostApp> getInstalledAppForJunk(List<String> whiteList, List<String> blackList) {
        List<HSBoostApp> appList = new ArrayList<>();
        for (ApplicationInfo applicationInfo : HSApplication.getContext().getPackageManager().getInstalledApplications(0)) {
            if (isSelected(applicationInfo.packageName, whiteList, blackList)) {
                // Installed apps get a null pidArray here.
                appList.add(new HSBoostApp(applicationInfo.packageName, null));
            }
        }
        return appList;
    }

    /**
     * The own package is always dropped, even when blackListed. The whiteList wins over the
     * blackList, so a package in both is left out. For example, whiteList [c] with blackList [a,
     * b, own] selects a and b, and an empty blackList selects every remaining package.
     */
    private static boolean isSelected(String packageName, List<String> whiteList, List<String> blackList) {
        if (packageName.equals(HSApplication.getContext().getPackageName())) {
            return false;
        }
        if (whiteList != null && whiteList.contains(packageName)) {
            return false;
        }
        return blackList == null || blackList.isEmpty() || blackList.contains(packageName);
    }
}
