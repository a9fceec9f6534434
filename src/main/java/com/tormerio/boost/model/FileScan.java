/*
 * Searches a directory tree for files with given extensions, to a set depth. It runs either
 * locally through FileScanTask or remotely through the bound service's deepScanFile. Each file the
 * local task reports is added to the inherited appList and dataSize, and onCompleted hands those
 * totals on. The setter overloads store scanPath, scanDepth and extensions first, then call the
 * matching no-argument method. On the service side, BoostServiceImpl calls deepStartMode with the
 * client's arguments.
 */
package com.tormerio.boost.model;

import android.os.RemoteException;
import android.text.TextUtils;

import com.tormerio.boost.HSBoostFile;
import com.tormerio.boost.IBoostFileListener;
import com.tormerio.boost.asynctask.FileScanTask;
import com.tormerio.boost.asynctask.common.AsyncProgress;
import com.tormerio.boost.asynctask.common.MBAsyncTask;
import com.tormerio.boost.utils.L;

import java.util.List;

public class FileScan extends BaseBoost<HSBoostFile> {

    private String scanPath;
    /**
     * This default of 4 matters only when start() is called before any overload has set the depth,
     * because every overload overwrites it.
     */
    private int scanDepth = 4;
    private List<String> extensions;

    /**
     * 设置扫描的文件
     * @param scanPath
     * @param scanDepth
     * @param extensions
     */
    public void start(String scanPath, int scanDepth, List<String> extensions){
        this.scanPath = scanPath;
        this.scanDepth = scanDepth;
        this.extensions = extensions;
        start();
    }
    /**
     * 开始文件扫描
     */
    @Override
    public void start() {

        // An active scan makes this call a no-op. Arguments set by the overload still stay in the
        // fields.
        if (isRunning()) {
            return;
        }
        //参数确认
        if (TextUtils.isEmpty(scanPath)) {
            L.debugAssert("need set scanPath");
        }
        if (extensions == null || extensions.size() == 0) {
            L.debugAssert("need set extensions");
        }

        L.startTiming("scan File" + " - scanPath:" + scanPath + " scanDepth:" + scanDepth + " extensions:" + extensions);

        //开始扫描
        boostTask = new FileScanTask(scanPath, scanDepth, extensions, new MBAsyncTask.OnProcessedListener<HSBoostFile>() {

            @Override
            public void onStarted() {
            }

            @Override
            public void onProgressUpdated(AsyncProgress<HSBoostFile> asyncProgress) {
                // Running totals in the shared fields. For example, files of 100 and 250 bytes
                // give a dataSize of 350 and leave two entries in appList.
                dataSize += asyncProgress.processedObject.getSize();
                // The count is copied from the task rather than incremented here, so it matches
                // the task's own numbering.
                processedCount = asyncProgress.processedCount;
                appList.add(asyncProgress.processedObject);

                progressedCallBack(asyncProgress.processedCount, asyncProgress.total, asyncProgress.processedObject);

            }

            @Override
            public void onCompleted(List<HSBoostFile> apps) {

                L.lapTiming("scan File onCompleted");
                // The accumulated appList is reported; the list the task passes in is not used.
                completedCallBack(appList, dataSize);

            }
        });
        boostTask.execute();
    }

    @Override
    protected void deepStartMode() {
        start();
    }

    /**
     * Entry used in the service process. It stores the arguments and then starts a local scan.
     */
    public void deepStartMode(String scanPath, int scanDepth, List<String> extensions) {
        this.scanPath = scanPath;
        this.scanDepth = scanDepth;
        this.extensions = extensions;
        deepStartMode();
    }

    public void startInMultiProcess(String scanPath, int scanDepth, List<String> extensions){
        this.scanPath = scanPath;
        this.scanDepth = scanDepth;
        this.extensions = extensions;
        startInMultiProcess();
    }

    @Override
    public void startInMultiProcess() {
        if (TextUtils.isEmpty(scanPath)) {
            L.debugAssert("need set scanPath");
        }
        if (extensions == null || extensions.size() == 0) {
            L.debugAssert("need set extensions");
        }

        // With no bound service, the method returns without starting work or calling back.
        super.startInMultiProcess();
        if (iBoostService == null) {
            return;
        }
        if (isRunning()) {
            return;
        }
        try {
            // Callbacks arrive on a binder thread. Exceptions from the remote call are logged and
            // end the scan empty.
            iBoostService.deepScanFile(scanPath, scanDepth, extensions, new IBoostFileListener.Stub() {
                @Override
                public void onProgressed(int processedCount, int total, HSBoostFile hsBoostFile) throws RemoteException {
                    progressedCallBack(processedCount, total, hsBoostFile);
                }

                @Override
                public void onCompleted(List<HSBoostFile> files, long dataSize) throws RemoteException {
                    // The remote list and size replace the local totals in the report. Nothing is
                    // added to appList on this path.
                    completedCallBack(files, dataSize);
                }
            });
        } catch (Exception e) {
            L.l("err:" + e.getMessage());
            completedCallBack(appList, dataSize);
        }
    }

    @Override
    public void cancelMultiProcess() {
        // Local cancel first, then the service is told to cancel. Errors are only logged.
        super.cancelMultiProcess();
        if (iBoostService == null) {
            return;
        }
        try {
            iBoostService.cancelDeepScanFile();
        } catch (Exception e) {
            L.l("err:" + e.getMessage());
        }

    }


}
