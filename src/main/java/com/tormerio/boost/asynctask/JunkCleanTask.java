/*
 * Calls the hidden PackageManager method freeStorageAndNotify, found by reflection, to free
 * storage across the data partition. It then waits on a latch until the system reports completion.
 * The returned list is always empty, so callers learn only that the run has finished.
 */
package com.tormerio.boost.asynctask;

import android.content.pm.IPackageDataObserver;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;

import com.tormerio.boost.HSBoostApp;
import com.tormerio.boost.asynctask.common.BaseAPPAsyncTask;
import com.tormerio.boost.asynctask.common.MBAsyncTask;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class JunkCleanTask extends BaseAPPAsyncTask {
    protected Method mFreeStorageAndNotifyMethod;

    public JunkCleanTask(List<HSBoostApp> scannedApps, MBAsyncTask.OnProcessedListener<HSBoostApp> actionListener) {
        super(actionListener);
        // The field initializer runs before this constructor body, so a non-null list passed in
        // replaces the null default.
        if (scannedApps != null) {
            this.scannedApps = scannedApps;
        }

        try {
            // If the method is absent, the field stays null and doInBackground returns at once.
            mFreeStorageAndNotifyMethod = packageManager.getClass().getMethod("freeStorageAndNotify", long.class, IPackageDataObserver.class);
            mFreeStorageAndNotifyMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    private List<HSBoostApp> scannedApps = null;

    @Override
    protected List<HSBoostApp> doInBackground(Void... params) {
        final List<HSBoostApp> result_apps = new ArrayList<>();
        // Without the hidden method there is nothing to ask the system for.
        if (mFreeStorageAndNotifyMethod == null) {
            return result_apps;
        }

            final CountDownLatch countDownLatch = new CountDownLatch(1);
            StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());

                try {
                    // Request the whole data partition so the system trims all app caches
                    final long targetSize = (long) stat.getBlockCount() * (long) stat.getBlockSize();
                    mFreeStorageAndNotifyMethod.invoke(packageManager, targetSize, new IPackageDataObserver.Stub() {
                        @Override
                        public void onRemoveCompleted (String packageName, boolean succeeded) throws RemoteException {
                            countDownLatch.countDown();
                        }
                    });
                    // await has no timeout, so the background thread stays blocked until
                    // onRemoveCompleted counts down.
                    countDownLatch.await();
                } catch (InvocationTargetException | InterruptedException | IllegalAccessException e) {
                    e.printStackTrace();
                }

        return result_apps;
    }

}
