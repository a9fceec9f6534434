/*
 * Application entry point that creates the shared background thread, tracks whether an app session
 * is in the foreground, and picks the config file by debug mode. Static helpers let any code post
 * work to the main thread or to the work thread. The work-thread helper relies on onCreate having
 * run first.
 */
package com.tormerio.boost.application;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.boost.utils.MBThread;
import com.tormerio.commons.notificationcenter.HSGlobalNotificationCenter;
import com.tormerio.commons.notificationcenter.INotificationObserver;
import com.tormerio.commons.utils.HSBundle;
import com.tormerio.commons.utils.HSLog;

public class BoostApplication extends HSApplication {

    public static MBThread workThread;

    /**
     * Runs the action at once when already on the main thread, otherwise posts it to the main
     * looper, so main-thread callers get synchronous execution.
     */
    public static final void runOnUiThread(Runnable action) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            action.run();
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }

    /**
     * workThread is null until onCreate assigns it, so calls made before then fail.
     */
    public static final void runOnWorkThread(Runnable action) {
        workThread.run(action);
    }

    private static boolean bRunningForeground = false;

    /**
     * Scans the running processes for this pid and returns an empty string when none matches.
     */
    public static String getProcessName() {
        String processName = "";
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) HSApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                processName = processInfo.processName;
                break;
            }
        }
        return processName;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        workThread = new MBThread("app_work_thread");
        HSLog.d("------------------ Application onCreate -------------------" + getProcessName() + ":" + android.os.Process.myPid());

        // The session start and end notifications are the only writers of bRunningForeground.
        HSGlobalNotificationCenter.addObserver("hs.app.session.SESSION_START", new INotificationObserver() {

            @Override
            public void onReceive(String notificationName, HSBundle bundle) {
                bRunningForeground = true;
            }
        });

        HSGlobalNotificationCenter.addObserver("hs.app.session.SESSION_END", new INotificationObserver() {

            @Override
            public void onReceive(String notificationName, HSBundle bundle) {
                bRunningForeground = false;
            }
        });

        if (getProcessName().equalsIgnoreCase(getPackageName())) {
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    protected String getConfigFileName() {
        // Builds that HSLog.isDebugging reports as debugging load config_d.ya; all others load
        // config.ya.
        String configName = HSLog.isDebugging() ? "config_d.ya" : "config.ya";
        HSLog.d(configName);
        return configName;
    }


    public static boolean isRunningForeground() {
        return bRunningForeground;
    }
}
