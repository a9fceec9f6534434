/*
 * Runs in the service process as the binder behind IBoostService, and hands each remote request to
 * one of eight worker objects that do the scanning, cleaning and accessibility work. A start
 * method first registers a proxy listener on its worker, then calls that worker's deepStartMode
 * with the request's arguments. Each proxy adapts a remote listener to the HSBoostManager listener
 * type and forwards every callback to it. A proxy drops a null listener and catches exceptions
 * from the remote call, so a client that has gone away does not break the worker. Cancel methods
 * only call cancel on the matching worker.
 */
package com.tormerio.boost.model;

import android.os.IBinder;
import android.os.RemoteException;

import com.tormerio.boost.HSBoostApp;
import com.tormerio.boost.HSBoostFile;
import com.tormerio.boost.HSBoostManager;
import com.tormerio.boost.IAccessibilityListener;
import com.tormerio.boost.IBoostAppListener;
import com.tormerio.boost.IBoostFileListener;
import com.tormerio.boost.IBoostService;
import com.tormerio.boost.utils.L;
import com.tormerio.boost.utils.MBThread;
import com.tormerio.commons.utils.HSLog;

import java.util.List;

/**
 * BoostServiceImpl
 * Boost操作的实现
 */
public class BoostServiceImpl extends IBoostService.Stub {

    //单例模式
    private static BoostServiceImpl instance;

    /**
     * Client binder passed in through setBinder. It is written only inside the runnable posted to
     * the UI thread, so it stays null until that runnable has run.
     */
    private IBinder mClient = null;

    static {
        // Built once when the class loads, so getInstance always returns this same object and
        // every caller shares the worker fields below.
        instance = new BoostServiceImpl();
    }

    public static BoostServiceImpl getInstance() {
        return instance;
    }

    //Memory
    private MemoryScan memoryScan = new MemoryScan();
    /**
     * Each worker is created with the instance and reused for every request. State left on a
     * worker, such as lists passed to setMemoryWhiteList or setJunkWhiteList, is still there for
     * its next scan.
     */
    private MemoryClean memoryClean = new MemoryClean();

    //Junk
    private JunkClean junkClean = new JunkClean();
    private JunkScan junkScan = new JunkScan();

    //File
    private FileScan fileScan = new FileScan();
    private FileClean fileClean = new FileClean();

    //Accessibility
    private AccessibilityForceStop accessibilityForceStop = new AccessibilityForceStop();
    private AccessibilityClearCache accessibilityClearCache = new AccessibilityClearCache();

    @Override
    public void deepScanFile(String scanPath, int scanDepth, List<String> extensions, IBoostFileListener boostListener) {
        // The listener is added before the scan starts so that progress from this run reaches it;
        // the second argument is passed as null.
        fileScan.addListener(getBoostFileListenerProxy(boostListener), null);
        fileScan.deepStartMode(scanPath, scanDepth, extensions);
    }

    @Override
    public void cancelDeepScanFile() {
        fileScan.cancel();

    }

    @Override
    public void deepCleanFile(List<String> filePathList, IBoostFileListener boostListener) {
        fileClean.addListener(getBoostFileListenerProxy(boostListener), null);
        fileClean.deepStartMode(filePathList);
    }

    @Override
    public void cancelDeepCleanFile() {
        fileClean.cancel();
    }

    @Override
    public void setMemoryWhiteList(List<String> packageList) {
        // This only stores the list on memoryScan; it takes effect on the next deepScanMemory,
        // which uses the same worker.
        memoryScan.setWhiteList(packageList);
    }

    @Override
    public void setMemoryBlackList(List<String> packageList) {
        memoryScan.setBlackList(packageList);
    }

    @Override
    public void deepScanMemory(IBoostAppListener boostListener) {
        memoryScan.addListener(getBoostAppListenerProxy(boostListener), null);
        memoryScan.deepStartMode();
    }

    @Override
    public void cancelDeepScanMemory() {
        memoryScan.cancel();
    }

    @Override
    public void deepCleanMemory(List<HSBoostApp> apps, IBoostAppListener boostListener) {
        memoryClean.addListener(getBoostAppListenerProxy(boostListener), null);
        memoryClean.deepStartMode(apps);
    }

    @Override
    public void cancelDeepCleanMemory() {
        memoryClean.cancel();
    }

    @Override
    public void setJunkWhiteList(List<String> packageList) {
        // JunkScan.startInMultiProcess sends both junk lists through here right before
        // deepScanJunk, so the service-side scan filters installed apps with them.
        junkScan.setWhiteList(packageList);
    }

    @Override
    public void setJunkBlackList(List<String> packageList) {
        junkScan.setBlackList(packageList);
    }

    @Override
    public void deepScanJunk(IBoostAppListener boostListener) {
        junkScan.addListener(getBoostAppListenerProxy(boostListener), null);
        junkScan.deepStartMode();
    }

    @Override
    public void cancelDeepScanJunk() {
        junkScan.cancel();
    }

    @Override
    public void deepCleanJunk(List<HSBoostApp> apps, IBoostAppListener boostListener) {
        junkClean.addListener(getBoostAppListenerProxy(boostListener), null);
        junkClean.deepStartMode(apps);
    }

    @Override
    public void cancelDeepCleanJunk() {
        junkClean.cancel();
    }

    @Override
    public void launchForceStopApps(List<String> pkgList, IAccessibilityListener iAccessibilityListener) {
        accessibilityForceStop.addListener(getAccessibilityListenerProxy(iAccessibilityListener));
        // pkgList is dereferenced here, so a null list throws before the worker is started.
        L.l("launchForceStopApps:" + pkgList.size());
        accessibilityForceStop.deepStartMode(pkgList);
    }

    @Override
    public void cancelForceStopApps() {
        accessibilityForceStop.cancel();
    }

    @Override
    public void launchClearCache(List<String> pkgList, IAccessibilityListener iAccessibilityListener) {
        accessibilityClearCache.addListener(getAccessibilityListenerProxy(iAccessibilityListener));
        L.l("launchClearCache" + pkgList.size());
        accessibilityClearCache.deepStartMode(pkgList);
    }

    @Override
    public void cancelClearCache() {
        accessibilityClearCache.cancel();
    }

    /**
     * Adapts an IAccessibilityListener, which may be null, to the local listener type. Every
     * callback is skipped when there is no listener. An exception from the remote call, such as
     * RemoteException from a dead client, is logged and dropped, so the worker keeps running.
     */
    private HSBoostManager.AccessibilityProcessListener getAccessibilityListenerProxy(final IAccessibilityListener iAccessibilityListener) {
        return new HSBoostManager.AccessibilityProcessListener() {
            @Override
            public void onFailed(String failedMsg) {
                L.l("onFailed");
                if (iAccessibilityListener != null) {
                    try {
                        iAccessibilityListener.onFailed(failedMsg);
                    } catch (Exception e) {
                        L.l("err:" + e.getMessage());
                    }
                }
            }

            @Override
            public void onProgressed(int processedCount, int total, String pkgName) {
                if (iAccessibilityListener != null) {
                    try {
                        iAccessibilityListener.onProgressed(processedCount, total, pkgName);
                    } catch (Exception e) {
                        L.l("err:" + e.getMessage());
                    }
                }
            }

            @Override
            public void onCompleted() {
                L.l("onCompleted");
                if (iAccessibilityListener != null) {
                    try {
                        iAccessibilityListener.onCompleted();
                    } catch (Exception e) {
                        L.l("err:" + e.getMessage());
                    }
                }
            }
        };
    }

    /**
     * Same adapter for file results. It returns the raw BoostListener type so that fileScan and
     * fileClean can both take it. Exceptions from the remote listener are printed and then
     * ignored.
     */
    private HSBoostManager.BoostListener getBoostFileListenerProxy(final IBoostFileListener iBoostFileListener) {
        return new HSBoostManager.BoostListener<HSBoostFile>() {
            @Override
            public void onProgressed(int processedCount, int total, HSBoostFile processedApp) {
                if (iBoostFileListener != null) {
                    try {
                        iBoostFileListener.onProgressed(processedCount, total, processedApp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCompleted(List<HSBoostFile> apps, long dataSize) {
                if (iBoostFileListener != null) {
                    try {
                        iBoostFileListener.onCompleted(apps, dataSize);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * App-result adapter used by the memory and junk workers. Its onCompleted also logs the result
     * count, total size and the listener.
     */
    private HSBoostManager.BoostListener getBoostAppListenerProxy(final IBoostAppListener iBoostAppListener) {
        return new HSBoostManager.BoostListener<HSBoostApp>() {
            @Override
            public void onProgressed(int processedCount, int total, HSBoostApp processedApp) {
                if (iBoostAppListener != null) {
                    try {
                        iBoostAppListener.onProgressed(processedCount, total, processedApp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCompleted(List<HSBoostApp> apps, long dataSize) {
                L.l("onCompleted:" + apps.size()+" dataSize:"+dataSize+" listener:"+iBoostAppListener);
                if (iBoostAppListener != null) {
                    try {
                        iBoostAppListener.onCompleted(apps, dataSize);
                    } catch (Exception e) {
                        L.l("err:" + e.getMessage());
                    }
                }
            }
        };
    }

    @Override
    public void setBinder(final IBinder client) throws RemoteException {
        // The assignment and the death registration are posted to the UI thread, so setBinder
        // returns before either of them has happened.
        MBThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mClient = client;
                try {
                    // Flags 0. The recipient only logs the death. linkToDeath throws
                    // RemoteException if the client is already dead, and that exception is
                    // printed.
                    mClient.linkToDeath(new IBinder.DeathRecipient() {
                        @Override
                        public void binderDied() {
                            HSLog.d("---------binderDied----------");
                        }
                    }, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
