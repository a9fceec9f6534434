/*
 * Cleans junk for a given list of apps, either in this process through JunkCleanTask or through
 * the bound service's deepCleanJunk. The local path adds each cleaned app and its size to the
 * inherited appList and dataSize and reports those totals when the task finishes. The app list is
 * held in scannedApps, so the no-argument start and startInMultiProcess reuse the last list they
 * were given.
 */
package com.tormerio.boost.model;

import android.os.RemoteException;

import com.tormerio.boost.HSBoostApp;
import com.tormerio.boost.HSBoostManager;
import com.tormerio.boost.IBoostAppListener;
import com.tormerio.boost.asynctask.JunkCleanTask;
import com.tormerio.boost.asynctask.common.AsyncProgress;
import com.tormerio.boost.asynctask.common.MBAsyncTask;
import com.tormerio.boost.utils.L;

import java.util.List;

public class JunkClean extends BaseBoost<HSBoostApp> {

    /**
     * Last list handed to any start method. It stays null until one of the list-taking methods is
     * called.
     */
    List<HSBoostApp> scannedApps;

    @Override
    public void start() {
        // This reuses scannedApps, which is null if no list has been given yet.
        start(scannedApps);
    }

    public void start(List<HSBoostApp> scannedApps) {
        // The list is stored before the running check, so even a call that is ignored replaces it.
        this.scannedApps = scannedApps;

        if (isRunning()) {
            return;
        }
        L.startTiming("clean Junk");

        boostTask = new JunkCleanTask(scannedApps, new MBAsyncTask.OnProcessedListener<HSBoostApp>() {

            @Override
            public void onStarted() {

            }

            @Override
            public void onProgressUpdated(AsyncProgress<HSBoostApp> asyncProgress) {

                // For example, two apps of 40 and 60 bytes leave dataSize at 100 and two entries
                // in appList.
                dataSize += asyncProgress.processedObject.getSize();
                processedCount = asyncProgress.processedCount;
                appList.add(asyncProgress.processedObject);

                progressedCallBack(asyncProgress.processedCount, asyncProgress.total, asyncProgress.processedObject);

                // Per-app log line, for example "2/5 pkg:... size:100", written only when
                // enableProcessLog is set.
                if (HSBoostManager.enableProcessLog) {
                    L.l(processedCount + "/" + asyncProgress.total + " pkg:" + asyncProgress.processedObject.getPackageName() + " size:" + dataSize);
                }

            }

            @Override
            public void onCompleted(List<HSBoostApp> apps) {

                L.lapTiming("clean Junk onCompleted");
                // Reports the accumulated appList rather than the task's own apps argument.
                completedCallBack(appList, dataSize);

            }
        });
        boostTask.execute();
    }

    @Override
    protected void deepStartMode() {
        start(scannedApps);
    }

    /**
     * This is protected but callable from BoostServiceImpl, which lives in the same package.
     */
    protected void deepStartMode(List<HSBoostApp> scannedApps) {
        this.scannedApps = scannedApps;
        start(scannedApps);
    }

    @Override
    public void startInMultiProcess() {
        startInMultiProcess(scannedApps);
    }

    public void startInMultiProcess(List<HSBoostApp> scannedApps) {
        this.scannedApps = scannedApps;
        // The list is stored before the base-class setup and the service check, so a later start()
        // reuses it even if nothing ran.
        super.startInMultiProcess();
        if (iBoostService == null) {
            return;
        }
        if (isRunning()) {
            return;
        }
        try {
            // Callbacks arrive on a binder thread. Failures of the remote call are logged and end the clean.
            iBoostService.deepCleanJunk(scannedApps, new IBoostAppListener.Stub() {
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
            L.l("err:" + e.getMessage());
            // A failed remote call still produces onCompleted, with whatever appList and dataSize
            // hold.
            completedCallBack(appList, dataSize);
        }
    }

    @Override
    public void cancelMultiProcess() {
        super.cancelMultiProcess();
        if (iBoostService == null) {
            return;
        }
        try {
            // Asks the service to stop its junkClean worker. Failures are only logged.
            iBoostService.cancelDeepCleanJunk();
        } catch (Exception e) {
            L.l("err:" + e.getMessage());
        }

    }
}
