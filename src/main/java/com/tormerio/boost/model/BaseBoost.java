/*
 * Shared base for boost operations: run state and result fields, a map from each listener to the
 * Handler that delivers its callbacks, and a static binding to BoostService for the multi-process
 * variants. isRunning() both tests and starts a run: when idle it resets the counters and app list
 * and marks the run active. Completion delivers to each listener once, removes it and ends the
 * run.
 */
package com.tormerio.boost.model;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.boost.HSBoostManager;
import com.tormerio.boost.IBoostService;
import com.tormerio.boost.asynctask.common.MBAsyncTask;
import com.tormerio.boost.service.BoostService;
import com.tormerio.boost.utils.L;
import com.tormerio.boost.utils.MBThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseBoost<T> {

    /**
     * Keyed by listener, valued by the Handler whose looper receives that listener's callbacks.
     */
    protected final ConcurrentHashMap<HSBoostManager.BoostListener,Handler> callbackListenerMap = new ConcurrentHashMap<>();

    protected List<T> appList = new ArrayList<>();
    /**
     * Every task here is cancelled and the list cleared by cancel().
     */
    protected volatile List<MBAsyncTask> deepBoostTaskList = new CopyOnWriteArrayList<>();
    protected volatile boolean isRunning = false;
    protected volatile long dataSize = 0;
    protected volatile int processedCount = 0;

    protected MBAsyncTask<T> boostTask;

    public abstract void start ();

    /**
     * Static, so one connection is shared by all instances; null means not yet bound or
     * disconnected.
     */
    protected static IBoostService iBoostService = null;
    private static IBinder mBinder = new Binder();
    /**
     * Only one follow-up is kept; a second connectService before connection replaces the first,
     * and it is run once then cleared.
     */
    private Runnable runAfterServiceConnected = null;
    protected MBThread boostWorkThread;

    abstract void deepStartMode ();

    // 服务未连接时先绑定服务，连接后再次执行
    public void startInMultiProcess () {
        // When already connected the base does nothing; overriding subclasses do the remote work
        // after calling this.
        if (iBoostService == null) {
            connectService(new Runnable() {
                @Override
                public void run () {
                    // Virtual call, so a subclass override runs again now that the service is
                    // bound.
                    startInMultiProcess();
                }
            });
        }
    }

    protected void connectService (Runnable runAfterServiceConnected) {
        this.runAfterServiceConnected = runAfterServiceConnected;
        Intent intent = new Intent(HSApplication.getContext(), BoostService.class);
        // BIND_AUTO_CREATE creates the service if it is not running.
        HSApplication.getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected (final ComponentName name) {
            iBoostService = null;
            // Rebinds with no follow-up, which also drops any pending one.
            connectService(null);
        }

        @Override
        public void onServiceConnected (final ComponentName name, final IBinder service) {
            iBoostService = IBoostService.Stub.asInterface(service);
            L.line("iBoostService Connected:" + iBoostService);
            try {
                iBoostService.setBinder(mBinder);
                // The death recipient only logs; reconnection is left to onServiceDisconnected.
                service.linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied () {
                        L.l("died?");
                    }
                }, 0);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (runAfterServiceConnected != null) {
                L.l("runAfterServiceConnected");
                // Run on the connection callback, then cleared so it runs once.
                runAfterServiceConnected.run();
                runAfterServiceConnected = null;
            }
        }
    };

    public void addListener(final HSBoostManager.BoostListener<T> boostListener, final Handler handler) {
        synchronized (callbackListenerMap) {
            // A null handler means delivery on the main looper; re-adding a listener replaces its
            // handler.
            callbackListenerMap.put(boostListener,
                    handler == null ? new Handler(Looper.getMainLooper()) : handler);
        }
    }

    public void addListener(final HSBoostManager.BoostListener<T> boostListener) {
        addListener(boostListener, null);
    }

    public void removeListener(final HSBoostManager.BoostListener<T> boostListener) {
        synchronized (callbackListenerMap) {
            callbackListenerMap.remove(boostListener);
            // Removing the last listener cancels the run.
            if (callbackListenerMap.size() == 0) {
                cancel();
            }
        }
    }

    protected boolean isRunning () {
        // Has a side effect: when idle it resets dataSize, processedCount and appList and sets
        // isRunning, returning false, so a first call starts a run and a second returns true.
        if (isRunning) {

            return true;
        } else {
            dataSize = 0;
            processedCount = 0;
            appList.clear();
            isRunning = true;
            return false;
        }
    }

    protected void progressedCallBack (final int processedCount, final int total, final T processedApp) {
        if (!isRunning) {
            return;
        }
        synchronized (callbackListenerMap) {
            for (final HSBoostManager.BoostListener<T> listener : callbackListenerMap.keySet()) {
                Handler handler = callbackListenerMap.get(listener);
                // Same looper as the caller means a direct call; otherwise the call is posted.
                if (handler.getLooper() == Looper.myLooper()) {
                    listener.onProgressed(processedCount, total, processedApp);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run () {
                            listener.onProgressed(processedCount, total, processedApp);
                        }
                    });
                }
            }
        }
    }

    /**
     * The same apps list object goes to every listener, each of which is removed after its one
     * completion call.
     */
    protected void completedCallBack(final List<T> apps, final long dataSize) {
        L.l("completedCallBack:" + isRunning);
        if (!isRunning) {
            return;
        }
        synchronized (callbackListenerMap) {
            L.l("callbackListenerMap:" + callbackListenerMap.size());
            for (final HSBoostManager.BoostListener<T> listener : callbackListenerMap.keySet()) {
                Handler handler = callbackListenerMap.get(listener);
                L.l("looper:" + Looper.myLooper() + " handler:" + handler.getLooper());
                if (handler.getLooper() == Looper.myLooper()) {
                    callbackListenerMap.remove(listener);
                    listener.onCompleted(apps, dataSize);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run () {
                            callbackListenerMap.remove(listener);
                            listener.onCompleted(apps, dataSize);
                        }
                    });
                }
            }
        }
        // Cleared after dispatch, so later callbacks of this run are ignored.
        isRunning = false;
    }

    public void cancel () {
        // The flag is cleared first so callbacks arriving during cancellation are dropped;
        // exceptions from cancelling a task are ignored.
        isRunning = false;
        if (boostTask != null) {
            boostTask.cancel(true);
        }

        for (final MBAsyncTask task : deepBoostTaskList) {
            try {
                if (task != null) {
                    task.cancel(true);
                }
            } catch (Exception e) {

            }
        }
        deepBoostTaskList.clear();
        synchronized (callbackListenerMap) {
            callbackListenerMap.clear();
        }


    }

    public void cancelMultiProcess () {
        // Cancels locally first; if unbound, it binds and reruns this method, so the subclass can
        // also cancel remotely.
        cancel();
        if (iBoostService == null) {
            connectService(new Runnable() {
                @Override
                public void run () {
                    cancelMultiProcess();
                }
            });
        }
    }

    public String getProcessName () {
        // Falls back to the package name when no running process matches this pid.
        String currentProcName = HSApplication.getContext().getPackageName();
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) HSApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (mActivityManager != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    currentProcName = appProcess.processName;
                    break;
                }
            }
        }
        return currentProcName;
    }

}
