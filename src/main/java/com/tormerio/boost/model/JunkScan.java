/*
 * Finds junk per installed app. A background thread lists installed apps filtered by the inherited
 * white and black lists, then starts one JunkScanTask per app. Each finished task adds its app to
 * appList and dataSize and reports progress. The last one to finish sorts appList by size, largest
 * first, and reports completion. In multi-process mode both lists are sent to the bound service
 * before its deepScanJunk runs, and its callbacks are relayed unchanged.
 */
package com.tormerio.boost.model;

import android.os.RemoteException;

import com.tormerio.boost.HSBoostApp;
import com.tormerio.boost.HSBoostManager;
import com.tormerio.boost.IBoostAppListener;
import com.tormerio.boost.asynctask.JunkScanTask;
import com.tormerio.boost.asynctask.common.AsyncProgress;
import com.tormerio.boost.asynctask.common.MBAsyncTask;
import com.tormerio.boost.utils.AppUtil;
import com.tormerio.boost.utils.L;
import com.tormerio.boost.utils.MBThread;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class JunkScan extends BaseWhiteBlackListBoost<HSBoostApp> {


    @Override
    public void start() {
        // Both entry points run the same threaded scan.
        deepStartMode();
    }

    @Override
    protected void deepStartMode() {
        if (isRunning()) {
            return;
        }
        L.startTiming("deep Scan Junk");
        // The worker thread is created on first use and reused by later scans.
        if(boostWorkThread == null){
            boostWorkThread = new MBThread("junkScanThread");
        }
        boostWorkThread.run(junkScanRunnable);
    }

    /**
     * 为每个已安装应用启动一个垃圾扫描任务，全部完成后按大小排序并回调
     */
    private Runnable junkScanRunnable = new Runnable() {
        @Override
        public void run() {

            // This runs on boostWorkThread. The filter uses the whiteList and blackList fields as
            // they stand now.
            final List<HSBoostApp> boostAppList = AppUtil.getInstalledAppForJunk(whiteList, blackList);
            final int totalAppCount = boostAppList.size();
            // With no app to scan no task runs, so the scan completes here, empty.
            if (totalAppCount == 0) {
                completedCallBack(appList, dataSize);
            }

            try {
                for (final HSBoostApp boostApp : boostAppList) {
                    // The isRunning field is read before each task is queued. Once it is cleared,
                    // the remaining apps get no task.
                    if (!isRunning) {
                        return;
                    }

                    final JunkScanTask junkDeepScanTask = new JunkScanTask(new MBAsyncTask.OnProcessedListener<HSBoostApp>() {
                        @Override
                        public void onStarted() {
                        }

                        @Override
                        public void onProgressUpdated(AsyncProgress taskProcess) {

                        }

                        @Override
                        public void onCompleted(final List<HSBoostApp> apps) {
                            // The size comes from boostApp, the object handed to this task, and
                            // the apps argument is not read. Each completion adds exactly one to
                            // processedCount.
                            dataSize += boostApp.getSize();
                            processedCount++;
                            appList.add(boostApp);

                            progressedCallBack(processedCount, totalAppCount, boostApp);
                            if (HSBoostManager.enableProcessLog) {
                                L.l(processedCount + "/" + totalAppCount + " pkg:" + boostApp.getPackageName() + " size:" + dataSize);
                            }

                            // Completion fires only once every app has reported.
                            if (processedCount == totalAppCount) {

                                // Descending by size. For example, sizes 10, 30 and 20 end up
                                // ordered 30, 20, 10.
                                Collections.sort(appList, new Comparator<HSBoostApp>() {
                                    @Override
                                    public int compare(HSBoostApp lhs, HSBoostApp rhs) {
                                        //按数据大小排序
                                        return Long.compare(rhs.getSize(), lhs.getSize());
                                    }
                                });

                                L.lapTiming("deep Scan Junk onCompleted");
                                completedCallBack(appList, dataSize);
                            }

                        }
                    }, boostApp);
                    junkDeepScanTask.execute();
                    // Each task is recorded in deepBoostTaskList after it has been started.
                    deepBoostTaskList.add(junkDeepScanTask);
                }
            } catch (Exception e) {
                // An exception while queuing tasks is printed and ends the loop; this catch makes
                // no callback.
                e.printStackTrace();
            }
        }
    };

    @Override
    public void startInMultiProcess() {
        super.startInMultiProcess();
        if (iBoostService == null) {
            return;
        }
        if (isRunning()) {
            return;
        }
        try {
            // The lists are set on the service first, so its scan filters installed apps with the
            // same lists.
            iBoostService.setJunkWhiteList(whiteList);
            iBoostService.setJunkBlackList(blackList);
            iBoostService.deepScanJunk(new IBoostAppListener.Stub() {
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
            // If any remote call fails, the scan still ends with onCompleted, using the local
            // appList and dataSize.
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
            // Stops the service-side scan after the local cancel. Errors are only logged.
            iBoostService.cancelDeepScanJunk();
        } catch (Exception e) {
            L.l("err:" + e.getMessage());
        }

    }


}
