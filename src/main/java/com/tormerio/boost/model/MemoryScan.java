/*
 * Runs the memory scan job over running apps selected by the inherited whiteList and blackList.
 * start goes straight to deepStartMode, where MemoryScanTask reports each measured app. This class
 * adds each app's size to dataSize and collects the app in appList, and the completion hands those
 * totals to listeners. startInMultiProcess sends the same two lists to IBoostService and forwards
 * the service's progress and totals unchanged.
 */
package com.tormerio.boost.model;

import android.os.RemoteException;

import com.tormerio.boost.HSBoostApp;
import com.tormerio.boost.IBoostAppListener;
import com.tormerio.boost.asynctask.MemoryScanTask;
import com.tormerio.boost.asynctask.common.AsyncProgress;
import com.tormerio.boost.asynctask.common.MBAsyncTask;
import com.tormerio.boost.utils.L;

import java.util.List;

/**
 * Memory scan over running apps filtered by whiteList and blackList, in this process through
 * MemoryScanTask or through the remote IBoostService.
 */
public class MemoryScan extends BaseWhiteBlackListBoost<HSBoostApp> {

    @Override
    public void start() {
        // The no-argument start always takes the in-process path.
        deepStartMode();
    }

    @Override
    protected void deepStartMode() {
        // A start while a job is running is ignored, and listeners get the first run's results.
        if (isRunning()) {
            return;
        }
        L.startTiming("scan Memory");

        boostTask = new MemoryScanTask(whiteList, blackList, new MBAsyncTask.OnProcessedListener<HSBoostApp>() {

            @Override
            public void onStarted() {
            }

            @Override
            public void onProgressUpdated(AsyncProgress<HSBoostApp> asyncProgress) {
                // Each measured app's bytes add to the running total. For example, 1,024,000 plus
                // 2,048,000 gives a completion size of 3,072,000.
                dataSize += asyncProgress.processedObject.getSize();
                processedCount = asyncProgress.processedCount;
                appList.add(asyncProgress.processedObject);

                progressedCallBack(asyncProgress.processedCount, asyncProgress.total, asyncProgress.processedObject);
            }

            @Override
            public void onCompleted(List<HSBoostApp> apps) {
                L.lapTiming("scan Memory onCompleted");
                // Completion carries the appList and dataSize gathered above, not the task's own
                // list.
                completedCallBack(appList, dataSize);
            }
        });
        boostTask.execute();
    }

    @Override
    public void startInMultiProcess() {
        super.startInMultiProcess();
        if (iBoostService == null) {
            return;
        }
        if (isRunning()) {
            // Unlike the in-process path, the lists are sent to the service only after the running
            // check passes.
            return;
        }
        try {
            // Both lists are sent before deepScanMemory so the service-side scan filters with this
            // client's lists.
            iBoostService.setMemoryWhiteList(whiteList);
            iBoostService.setMemoryBlackList(blackList);
            iBoostService.deepScanMemory(new IBoostAppListener.Stub() {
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
            // On any failure, listeners still receive one completion with the local appList and
            // dataSize.
            completedCallBack(appList, dataSize);
        }
    }

    @Override
    public void cancelMultiProcess() {
        // The base cancel runs first. The service-side scan is cancelled only when a service is
        // present, and errors are only logged.
        super.cancelMultiProcess();
        if (iBoostService == null) {
            return;
        }
        try {
            iBoostService.cancelDeepScanMemory();
        } catch (Exception e) {
            L.l("err:" + e.getMessage());
        }
    }
}
