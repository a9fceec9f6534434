/*
 * Runs the memory clean job and turns its per-app progress into BaseBoost's callbacks. In this
 * process, MemoryCleanTask reports each app it handles. For each one, this class adds the app's
 * size to dataSize, copies processedCount and appends the app to appList, and completedCallBack
 * then delivers those accumulated values. In the multi-process path the service does the
 * accumulating, and its counts and totals are passed straight through. scannedApps is remembered
 * so that the no-argument start, deepStartMode and startInMultiProcess reuse the last list given.
 */
package com.tormerio.boost.model;

import android.os.RemoteException;

import com.tormerio.boost.HSBoostApp;
import com.tormerio.boost.IBoostAppListener;
import com.tormerio.boost.asynctask.MemoryCleanTask;
import com.tormerio.boost.asynctask.common.AsyncProgress;
import com.tormerio.boost.asynctask.common.MBAsyncTask;
import com.tormerio.boost.utils.L;

import java.util.List;

/**
 * Kills the given apps, or all running apps when none are given, in this process through
 * MemoryCleanTask or through the remote IBoostService.
 */
public class MemoryClean extends BaseBoost<HSBoostApp> {

    /**
     * Assigned before the running check, so a call ignored because a job is running still replaces
     * the list that the next no-argument start uses.
     */
    List<HSBoostApp> scannedApps;

    @Override
    public void start() {
        start(scannedApps);
    }

    public void start(List<HSBoostApp> scannedApps) {
        this.scannedApps = scannedApps;

        // A second start while a job is running returns here without creating a task, and
        // listeners get only the first run's results.
        if (isRunning()) {
            return;
        }
        L.startTiming("clean Memory");

        boostTask = new MemoryCleanTask(scannedApps, new MBAsyncTask.OnProcessedListener<HSBoostApp>() {

            @Override
            public void onStarted() {
            }

            @Override
            public void onProgressUpdated(AsyncProgress<HSBoostApp> asyncProgress) {
                // Sizes add up across the run. For example, an app at 1,024,000 bytes and then one
                // at 2,048,000 bytes leave dataSize at 3,072,000.
                dataSize += asyncProgress.processedObject.getSize();
                processedCount = asyncProgress.processedCount;
                appList.add(asyncProgress.processedObject);

                progressedCallBack(asyncProgress.processedCount, asyncProgress.total, asyncProgress.processedObject);
            }

            @Override
            public void onCompleted(List<HSBoostApp> apps) {
                L.lapTiming("clean Memory onCompleted");
                // Reports the appList and dataSize built up in onProgressUpdated, not the task's
                // own results list.
                completedCallBack(appList, dataSize);
            }
        });
        boostTask.execute();
    }

    @Override
    protected void deepStartMode() {
        start(scannedApps);
    }

    protected void deepStartMode(List<HSBoostApp> scannedApps) {
        start(scannedApps);
    }

    @Override
    public void startInMultiProcess() {
        startInMultiProcess(scannedApps);
    }

    public void startInMultiProcess(List<HSBoostApp> scannedApps) {
        this.scannedApps = scannedApps;
        super.startInMultiProcess();
        // If the base call leaves iBoostService null, the method returns without telling listeners
        // anything.
        if (iBoostService == null) {
            return;
        }
        if (isRunning()) {
            return;
        }
        try {
            iBoostService.deepCleanMemory(scannedApps, new IBoostAppListener.Stub() {
                @Override
                public void onProgressed(int processedCount, int total, HSBoostApp hsBoostApp) throws RemoteException {
                    progressedCallBack(processedCount, total, hsBoostApp);
                }

                @Override
                public void onCompleted(List<HSBoostApp> apps, long dataSize) throws RemoteException {
                    completedCallBack(apps, dataSize);
                }
            });
        } catch (Exception e) {
            // Any failure, such as a RemoteException from the service, still produces a completion
            // with the locally held appList and dataSize, so listeners are not left waiting.
            L.l("err:" + e.getMessage());
            completedCallBack(appList, dataSize);
        }
    }

    @Override
    public void cancelMultiProcess() {
        // The base cancel always runs. The service-side clean is cancelled only when a service is
        // present, and a failure there is only logged.
        super.cancelMultiProcess();
        if (iBoostService == null) {
            return;
        }
        try {
            iBoostService.cancelDeepCleanMemory();
        } catch (Exception e) {
            L.l("err:" + e.getMessage());
        }
    }
}
