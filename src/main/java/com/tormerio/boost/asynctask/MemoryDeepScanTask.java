/*
 * Measures the memory of one app's first process on the background thread. It returns a
 * one-element list holding that app, with its data size set to the result.
 */
package com.tormerio.boost.asynctask;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.boost.HSBoostApp;
import com.tormerio.boost.asynctask.common.BaseAPPAsyncTask;
import com.tormerio.boost.asynctask.common.MBAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class MemoryDeepScanTask extends BaseAPPAsyncTask {

	private HSBoostApp boostApp = null;
    public MemoryDeepScanTask(MBAsyncTask.OnProcessedListener actionListener, HSBoostApp boostApp) {
		super(actionListener);
		this.boostApp = boostApp;
	}

	@Override
	protected List<HSBoostApp> doInBackground(Void... params) {
        List<HSBoostApp> result_apps = new ArrayList<>();
        // The app is added only after measuring, so any exception, such as indexing an empty
        // memory-info array, returns the list still empty.
        try {
            if (isCancelled()) {
                return result_apps;
            }

            long memorySize = getMemoryUsed(boostApp);
            boostApp.setDataSize(memorySize);

            result_apps.add(boostApp);
        }catch (Exception e) {
        }

        return result_apps;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * For example, a total PSS of 51,200 KB returns 51,200 × 1024 = 52,428,800 bytes.
     */
    private long getMemoryUsed(final HSBoostApp hsBoostApp) {
        ActivityManager activityManager = (ActivityManager) HSApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(hsBoostApp.getPidArray());
        // Total PSS of the first process, converted from KB to bytes
        return  memoryInfo[0].getTotalPss() * 1024L;
    }
}
