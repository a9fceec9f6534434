/*
 * Drives an accessibility action over a package list one package at a time in this process.
 * deepStartMode marks the run started, installs the action on the accessibility service and calls
 * launchNextApp, which hands the head of the list to the action; when that package completes, or
 * fails for any reason but locked settings, processNext reports progress, removes the head on the
 * main thread and schedules the next launch. Once the list is emptied the run completes, a
 * locked-settings failure ends it, and each listener hears through its own Handler. The caller's
 * list shrinks in place.
 */
package com.tormerio.boost.model;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.tormerio.boost.HSBoostApp;
import com.tormerio.boost.HSBoostManager;
import com.tormerio.boost.IAccessibilityListener;
import com.tormerio.boost.service.acc.BoostAccessibilityService;
import com.tormerio.boost.service.acc.base.AccAction;
import com.tormerio.boost.utils.AsyncTimer;
import com.tormerio.boost.utils.L;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

@TargetApi(18)
public abstract class BaseAccessibilityAction extends BaseBoost<HSBoostApp> {
    /**
     * Hides BaseBoost's map of the same name because listeners here have another type; every
     * callback in this class reads only this map.
     */
    protected final ConcurrentHashMap<HSBoostManager.AccessibilityProcessListener,Handler> callbackListenerMap = new ConcurrentHashMap<>();
    /**
     * Fixed at the list's starting size while the list itself shrinks, so progress reads against
     * the original count.
     */
    protected int total;
    protected List<String> pkgList;


    protected AccAction accAction;

    public BaseAccessibilityAction (AccAction accAction) {
        this.accAction = accAction;
    }

    @Override
    public void start () {
        start(pkgList);
    }

    public void start (List<String> pkgList) {
        this.pkgList = pkgList;
        deepStartMode(pkgList);
    }

    @Override
    void deepStartMode () {
        deepStartMode(pkgList);
    }

    void deepStartMode (final List<String> pkgList) {
        this.pkgList = pkgList;
        // isRunning() marks the run started when idle; the empty check must come after it, since
        // failedCallBack ignores calls while not running and would otherwise notify nobody.
        if (isRunning()) {
            return;
        }
        if (pkgList == null || pkgList.size() == 0) {
            failedCallBack("pkgList is empty");
            return;
        }
        L.l("deepStartMode");
        total = pkgList.size();
        processedCount = 0;
        BoostAccessibilityService.setAccAction(accAction);
        launchNextApp();
    }

    protected void launchNextApp () {
        // A cancel clears isRunning, so a launch already scheduled stops here.
        if (!isRunning) {
            return;
        }
        if (pkgList == null || pkgList.size() == 0) {
            completedCallBack();
        } else {
            final String pkgName = pkgList.get(0);
            // processedCount is 1-based at report time: the third package of five reports 3 of 5.
            processedCount++;
            L.l("pkgName:-----------------" + pkgName);
            accAction.process(pkgName, new IAccessibilityListener.Stub() {
                @Override
                public void onFailed (final String failedMsg) throws RemoteException {
                    // Only the locked-settings failure aborts the run; any other failure skips to
                    // the next package.
                    if (TextUtils.equals(AccAction.ACC_FAILED_MSG_SETTING_IS_LOCKED, failedMsg)) {
                        failedCallBack(failedMsg);
                    } else {
                        processNext(pkgName);
                    }

                }

                // Per-package progress from the action is ignored; processNext reports one step
                // per package.
                @Override
                public void onProgressed (final int processedCount, final int total, final String pkgName) throws RemoteException {

                }

                @Override
                public void onCompleted () throws RemoteException {
                    processNext(pkgName);
                }
            });
        }
    }

    private void processNext (String pkgName) {
        progressedCallBack(processedCount, total, pkgName);
        L.l("processNext pkgName:---------" + pkgName);
        // The head is removed on the main looper, and only then is launchNextApp scheduled through
        // AsyncTimer, passing 500.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run () {
                pkgList.remove(0);
                AsyncTimer.runAsync(new Runnable() {
                    @Override
                    public void run () {
                        launchNextApp();
                    }
                }, 500);
            }
        });
    }

    public abstract void startInMultiProcess (List<String> pkgList);

    public void addListener(final HSBoostManager.AccessibilityProcessListener accessibilityProcessListener, final Handler handler) {
        synchronized (callbackListenerMap) {
            // A null handler means callbacks are posted to the main looper; adding an existing
            // listener replaces its handler.
            callbackListenerMap.put(accessibilityProcessListener,
                    handler == null ? new Handler(Looper.getMainLooper()) : handler);
        }
    }

    public void addListener(final HSBoostManager.AccessibilityProcessListener accessibilityProcessListener) {
        addListener(accessibilityProcessListener, null);
    }

    public void removeListener(final HSBoostManager.AccessibilityProcessListener accessibilityProcessListener) {
        synchronized (callbackListenerMap) {
            callbackListenerMap.remove(accessibilityProcessListener);
            // Removing the last listener cancels the run.
            if (callbackListenerMap.size() == 0) {
                cancel();
            }
        }
    }

    protected void progressedCallBack (final int processedCount, final int total, final String pkgName) {
        if (!isRunning) {
            return;
        }
        synchronized (callbackListenerMap) {
            for (final HSBoostManager.AccessibilityProcessListener listener : callbackListenerMap.keySet()) {
                Handler handler = callbackListenerMap.get(listener);
                // A listener on the calling thread's looper is called at once; others get the call
                // posted to their handler.
                if (handler.getLooper() == Looper.myLooper()) {
                    L.l("processedCount:" + processedCount + " total:" + total + " pkg:" + pkgName);
                    listener.onProgressed(processedCount, total, pkgName);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run () {
                            listener.onProgressed(processedCount, total, pkgName);
                        }
                    });
                }
            }
        }
    }

    protected void failedCallBack (final String failedMsg) {
        if (!isRunning) {
            return;
        }
        synchronized (callbackListenerMap) {
            for (final HSBoostManager.AccessibilityProcessListener listener : callbackListenerMap.keySet()) {
                Handler handler = callbackListenerMap.get(listener);
                if (handler.getLooper() == Looper.myLooper()) {
                    // Final callbacks drop the listener; removing during keySet iteration is
                    // allowed for ConcurrentHashMap.
                    callbackListenerMap.remove(listener);
                    listener.onFailed(failedMsg);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run () {
                            callbackListenerMap.remove(listener);
                            listener.onFailed(failedMsg);
                        }
                    });
                }
            }
        }
        // Cleared after notifying so later progress or completion from a pending step is dropped.
        isRunning = false;
    }

    protected void completedCallBack () {
        L.l("completedCallBack isRunning:---------" + isRunning + " callbackListenerMap:"
                + callbackListenerMap.size() + " process:" + getProcessName());
        // A run already ended by failure or cancel reports nothing.
        if (!isRunning) {
            return;
        }
        synchronized (callbackListenerMap) {
            for (final HSBoostManager.AccessibilityProcessListener listener : callbackListenerMap.keySet()) {
                Handler handler = callbackListenerMap.get(listener);
                if (handler.getLooper() == Looper.myLooper()) {
                    callbackListenerMap.remove(listener);
                    listener.onCompleted();
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run () {
                            callbackListenerMap.remove(listener);
                            listener.onCompleted();
                        }
                    });
                }
            }
        }
        isRunning = false;
    }

    @Override
    public void cancel () {
        try {
            // The flag is cleared before the action is cancelled, so the run stops even if that
            // throws; unlike BaseBoost.cancel, listeners are kept.
            isRunning = false;
            accAction.cancel();
        } catch (Exception e) {
            L.l("err:" + e.getMessage());
        }
    }

}
