/*
 * Stops running apps to free memory. It works through the given list, or through AppUtil's
 * running-app list when none is given. For each app it records the first process's memory use,
 * stops the package through two reflected ActivityManager methods, kills each known pid and
 * publishes progress. It checks for cancellation before each app and returns the apps it handled.
 */
package com.tormerio.boost.asynctask;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.boost.HSBoostApp;
import com.tormerio.boost.asynctask.common.AsyncProgress;
import com.tormerio.boost.asynctask.common.BaseAPPAsyncTask;
import com.tormerio.boost.asynctask.common.MBAsyncTask;
import com.tormerio.boost.utils.AppUtil;
import com.tormerio.commons.utils.HSLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MemoryCleanTask extends BaseAPPAsyncTask {

    public MemoryCleanTask(List<HSBoostApp> scannedApps, MBAsyncTask.OnProcessedListener actionListener) {
        super(actionListener);
        // The field initializer to null runs before this body, so a non-null list passed in is
        // kept.
        if (scannedApps != null) {
            this.scannedApps = scannedApps;
        }
        activityManager = (ActivityManager)HSApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
    }

    private ActivityManager activityManager;
    private List<HSBoostApp> scannedApps = null;

    @Override
    protected List<HSBoostApp> doInBackground(Void... params) {
        List<HSBoostApp> result_apps = new ArrayList<>();
        try {
            // A null or empty list is replaced by the running-app list, so the progress total
            // below is that list's size.
            if(scannedApps == null || scannedApps.size() == 0) {
                scannedApps = AppUtil.getRunningAppForMemory(null, null);
                HSLog.d("doInBackground getRunningAppForMemory:" + scannedApps.size());
            }
            HSLog.d("doInBackground:" + scannedApps.size());
            int count = 0;
            for (HSBoostApp hsBoostApp : scannedApps) {
                if (isCancelled()) {
                    return result_apps;
                }

                long memorySize = getMemoryUsed(hsBoostApp);
                hsBoostApp.setDataSize(memorySize);

                HSLog.d("package: " + hsBoostApp.getPackageName() + " memory:" + hsBoostApp.getSize());

                String packageName = hsBoostApp.getPackageName();
                Method method;
                // Both reflected methods are looked up again for each app; a failed lookup yields
                // null, and launchKillMethod then does nothing.
                method = getKillBackgroundProcessesMethod();
                launchKillMethod(method, packageName);

                method = getRestartPackageMethod();
                launchKillMethod(method, packageName);
                // Apps with a null pid array are stopped only through the package-level calls
                // above.
                if (hsBoostApp.getPidArray() != null) {
                    for (int pid : hsBoostApp.getPidArray() )
                        android.os.Process.killProcess(pid);
                }
                result_apps.add(hsBoostApp);

                // For example, with 4 apps the second handled app reports (2, 4).
                AsyncProgress<HSBoostApp> asyncProgress = new AsyncProgress<HSBoostApp>(++count, scannedApps.size(), hsBoostApp);
                publishProgress(asyncProgress);
            }
        }catch (Exception e) {
        }

         // An exception from any app ends the loop, but the apps handled before it are still
         // returned.
         return result_apps;
    }

    /**
     * getProcessMemoryInfo returns one entry per pid in the same order, and only the first entry
     * is used. An app without pids has no memory to read and counts as 0.
     */
    private long getMemoryUsed(final HSBoostApp hsBoostApp) {
        if (hsBoostApp.getPidArray() == null || hsBoostApp.getPidArray().length == 0) {
            return 0;
        }
        ActivityManager activityManager = (ActivityManager) HSApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(hsBoostApp.getPidArray());
        // Total PSS of the first process, converted from KB to bytes
        return memoryInfo[0].getTotalPss() * 1024L;
    }

    /**
     * Exceptions from the invoked method are swallowed, so one failing call does not stop the
     * other stop steps.
     */
    private void launchKillMethod(Method method, String packageName) {
        if (method != null) {
            try {
                method.setAccessible(true);
                method.invoke(activityManager, packageName);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns null when the method cannot be found; getRestartPackageMethod follows the same rule.
     */
    private Method getKillBackgroundProcessesMethod() {
        Method method = null;
        try {
            method = activityManager.getClass().getMethod("killBackgroundProcesses", String.class);
        } catch (Exception e) {
        }
        return method;
    }

    private Method getRestartPackageMethod() {
        Method method = null;
        try {
            method = activityManager.getClass().getMethod("restartPackage", String.class);
        } catch (Exception e) {
        }
        return method;
    }

}
