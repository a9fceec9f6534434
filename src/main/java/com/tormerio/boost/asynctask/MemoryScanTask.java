/*
 * Measures memory use of running apps in the background: it gets running apps from AppUtil under
 * the given white and black lists, reads each one's total PSS through the activity manager, stores
 * it in bytes on the app and publishes one progress step per app. The apps gathered so far are the
 * result, so a cancel or an exception yields a partial list.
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

import java.util.ArrayList;
import java.util.List;

public class MemoryScanTask extends BaseAPPAsyncTask {

    List<String> whiteList;
    List<String> blackList;

    public MemoryScanTask(final List<String> whiteList, final List<String> blackList, final MBAsyncTask.OnProcessedListener actionListener) {
        super(actionListener);
        this.whiteList = whiteList;
        this.blackList = blackList;
    }

    @Override
    protected List<HSBoostApp> doInBackground(final Void... params) {
        final List<HSBoostApp> result_apps = new ArrayList<HSBoostApp>();

        try {
            // 获取正在运行的应用
            List<HSBoostApp> scannedApps = AppUtil.getRunningAppForMemory(whiteList, blackList);

            HSLog.d("ScanTask: getRunningAppForMemory," + scannedApps.size());

            int count = 0;
            for (HSBoostApp hsBoostApp : scannedApps) {

                // Checked once per app, so a cancel returns only the apps already measured.
                if (isCancelled()) {
                    return result_apps;
                }
                long memorySize = getMemoryUsed(hsBoostApp);
                hsBoostApp.setDataSize(memorySize);
                result_apps.add(hsBoostApp);
                count++;
                final AsyncProgress<HSBoostApp> asyncProgress = new AsyncProgress<HSBoostApp>(count, scannedApps.size(), hsBoostApp);
                publishProgress(asyncProgress);
            }


        } catch (final Exception e) {
        }
        return result_apps;
    }

    private long getMemoryUsed(HSBoostApp hsBoostApp) {
        // 获取应用进程的内存信息
        ActivityManager activityManager = (ActivityManager) HSApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first pid's entry is read; an empty pid array throws and ends the scan through
        // doInBackground's catch.
        Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(hsBoostApp.getPidArray());
        // 内存使用量单位是KB，换算成byte
        return memoryInfo[0].getTotalPss() * 1024L;
    }

}
