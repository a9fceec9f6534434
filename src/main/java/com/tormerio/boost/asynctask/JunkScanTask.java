/*
 * Measures the cache size of one app by calling the hidden PackageManager method
 * getPackageSizeInfo through reflection and waiting for its asynchronous callback. The result is a
 * one-element list holding the app, with its data size set to the measured value.
 */
package com.tormerio.boost.asynctask;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;
import android.os.RemoteException;

import com.tormerio.boost.HSBoostApp;
import com.tormerio.boost.asynctask.common.BaseAPPAsyncTask;
import com.tormerio.boost.asynctask.common.MBAsyncTask;
import com.tormerio.commons.utils.HSLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class JunkScanTask extends BaseAPPAsyncTask {

	private HSBoostApp boostApp = null;

	protected Method mGetPackageSizeInfoMethod;
	public JunkScanTask(MBAsyncTask.OnProcessedListener actionListener, HSBoostApp boostApp) {
		super(actionListener);
		this.boostApp = boostApp;

		try {
			// A failed lookup is only logged. Invoking the null method later throws inside
			// getJunkSize's try, which then returns mDataSize unchanged.
			mGetPackageSizeInfoMethod = packageManager.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
			mGetPackageSizeInfoMethod.setAccessible(true);
		}catch (Exception e) {
	    	HSLog.d(e.getMessage());
        }

	}

	@Override
	protected List<HSBoostApp> doInBackground(Void... params) {
        List<HSBoostApp> result_apps = new ArrayList<>();
        if (isCancelled()) {
            return result_apps;
        }

            long size = getJunkSize(boostApp);
            boostApp.setDataSize(size);

            result_apps.add(boostApp);

        return result_apps;
    }

    /**
     * The observer fires on another thread, so the latch makes this method wait for the stats
     * before it reads mDataSize.
     */
    private long getJunkSize(final HSBoostApp boostApp) {

			try {
               final CountDownLatch countDownLatch = new CountDownLatch(1);
                mGetPackageSizeInfoMethod.invoke(packageManager, boostApp.getPackageName(), new IPackageStatsObserver.Stub() {
                        @Override
                        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
                            if(succeeded) {
                                // A failed report or a zero cache size leaves mDataSize as it was.
                                if (pStats.cacheSize>0) {
                                    mDataSize = pStats.cacheSize;
                                }
                            }

                            synchronized (countDownLatch) {
                                countDownLatch.countDown();
                            }
                        }
                    });

                countDownLatch.await();
			} catch (Exception e) {
            }
		return mDataSize;
	}

}
