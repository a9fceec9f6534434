/*
 * Deletes a list of file paths either in this process through FileCleanTask or, in multi-process
 * mode, by asking the bound service to run the same clean. Both paths report through the inherited
 * progressedCallBack and completedCallBack. The path list is stored in a field by the list-taking
 * overloads, and the no-argument methods then read it. On the service side,
 * BoostServiceImpl.deepCleanFile reaches this class through deepStartMode(List).
 */
package com.tormerio.boost.model;

import android.os.RemoteException;

import com.tormerio.boost.HSBoostFile;
import com.tormerio.boost.IBoostFileListener;
import com.tormerio.boost.asynctask.FileCleanTask;
import com.tormerio.boost.asynctask.common.AsyncProgress;
import com.tormerio.boost.asynctask.common.MBAsyncTask;
import com.tormerio.boost.utils.L;

import java.util.List;

public class FileClean extends BaseBoost<HSBoostFile> {

    /**
     * Package-private and kept between runs, so the no-argument start methods reuse the last list
     * that was given.
     */
    List<String> filePathList;

    /**
     * 设置要清理的文件并开始
     * @param filePathList
     */
    public void start(List<String> filePathList){
        this.filePathList = filePathList;
        start();
    }
    /**
     * 开始文件Clean
     */
    @Override
    public void start() {

        // While a run is active the call does nothing. The list stored by start(List) has still
        // replaced the field.
        if (isRunning()) {
            return;
        }
        //参数确认
        if (filePathList == null || filePathList.size() == 0) {
            L.debugAssert("need set clean File Path list");
        }

        L.startTiming("clean File");

        boostTask = new FileCleanTask(filePathList, new MBAsyncTask.OnProcessedListener<HSBoostFile>() {

            @Override
            public void onStarted() {

            }

            @Override
            public void onProgressUpdated(AsyncProgress<HSBoostFile> asyncProgress) {

                // Progress is only forwarded. onCompleted reports the task's list of deleted files.
                progressedCallBack(asyncProgress.processedCount, asyncProgress.total, asyncProgress.processedObject);

            }

            @Override
            public void onCompleted(List<HSBoostFile> apps) {

                L.lapTiming("clean File onCompleted");
                // This passes the inherited dataSize, which this class never adds to.
                completedCallBack(apps, dataSize);

            }
        });
        boostTask.execute();
    }

    @Override
    protected void deepStartMode() {
        // This is the entry point used in the service process; here it is identical to start().
        start();
    }

    public void deepStartMode(List<String> filePathList) {
        this.filePathList = filePathList;
        deepStartMode();
    }

    public void startInMultiProcess(List<String> filePathList){
        this.filePathList = filePathList;
        startInMultiProcess();
    }

    @Override
    public void startInMultiProcess() {
        if (filePathList == null || filePathList.size() == 0) {
            L.debugAssert("need set clean File Path list");
        }
        super.startInMultiProcess();
        // If no service is bound yet, nothing runs and no callback is made. The service check
        // comes before the running check, the reverse of start().
        if (iBoostService == null) {
            return;
        }
        if (isRunning()) {
            return;
        }
        try {
            // The service runs deepCleanFile, and its callbacks are relayed unchanged to this
            // object's own listeners.
            iBoostService.deepCleanFile(filePathList, new IBoostFileListener.Stub() {
                @Override
                public void onProgressed(int processedCount, int total, HSBoostFile hsBoostFile) throws RemoteException {
                    progressedCallBack(processedCount, total, hsBoostFile);
                }

                @Override
                public void onCompleted(List<HSBoostFile> files, long dataSize) throws RemoteException {
                    completedCallBack(files, dataSize);
                }
            });
        } catch (Exception e) {
            L.l("err:" + e.getMessage());
            // If the remote call throws, listeners still get onCompleted, with the inherited
            // appList and dataSize.
            completedCallBack(appList, dataSize);
        }
    }

    @Override
    public void cancelMultiProcess() {
        // Base-class cancel runs first, then the remote cancel. A failure of the remote cancel is
        // only logged.
        super.cancelMultiProcess();
        if (iBoostService == null) {
            return;
        }
        try {
            iBoostService.cancelDeepCleanFile();
        } catch (Exception e) {
            L.l("err:" + e.getMessage());
        }

    }

}
