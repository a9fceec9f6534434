/*
 * Base for a Settings-driven action: process opens an app's details screen and arms a 10 s
 * failure, and processEvent then handles each accessibility event by running the subclass's node
 * processors in order until one succeeds. A single main-thread Handler holds every pending
 * timeout, so cancel and both report methods clear them all at once with
 * removeCallbacksAndMessages. A null listener marks the action as finished or cancelled, after
 * which events are ignored.
 */
package com.tormerio.boost.service.acc.base;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.boost.IAccessibilityListener;
import com.tormerio.boost.utils.L;

import java.util.List;

public abstract class AccAction {

    public static final String ACC_FAILED_MSG_SETTING_IS_LOCKED = "can't open setting,is locked?";
    /**
     * Milliseconds; after each Settings event the action fails unless some processor succeeds
     * within 1 s.
     */
    protected static final int AUTO_CLOSE_TIMEOUT = 1000;

    /**
     * Bound to the main looper, so timeout runnables run on the main thread whatever thread calls
     * process.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected String currentPackageName;
    protected IAccessibilityListener accessibilityListener;

    public void process(String packageName, IAccessibilityListener listener) {
        accessibilityListener = listener;
        currentPackageName = packageName;

        Intent launchIntent = getLaunchIntent(packageName);
        HSApplication.getContext().startActivity(launchIntent);
        L.l("launch:" + packageName + " " + Thread.currentThread().getName());

        // Overall deadline of 10 000 ms, removed when the first Settings event arrives.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                L.l("callCancelListener");
                callFailedListener("Time out");
            }
        }, 10000);
    }

    public void cancel() {
        accessibilityListener = null;
        handler.removeCallbacksAndMessages(null);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void processEvent(AccessibilityEvent event) {
        if (isCanceled()) {
            return;
        }

        // Below API 14 the action fails at once instead of waiting.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            callFailedListener("top is not settings");
            return;
        }

        if (event.getSource() == null) {
            return;
        }

        if (TextUtils.isEmpty(event.getPackageName())) {
            return;
        }

        // Each event from another package posts a further 5 s failure without removing earlier
        // ones, so three such events leave three pending; a later Settings event clears them all.
        if (!event.getPackageName().equals("com.android.settings")) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    L.l(ACC_FAILED_MSG_SETTING_IS_LOCKED);
                    callFailedListener(ACC_FAILED_MSG_SETTING_IS_LOCKED);
                }
            }, 5000);
            return;
        }

        // Clears the 10 s deadline and any pending 5 s failures before the 1 s timeout is armed.
        handler.removeCallbacksAndMessages(null);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callFailedListener("time out");
            }
        }, AUTO_CLOSE_TIMEOUT);

        List<AccNodeProcessor> nodeProcessorList = getAccessibilityNodeProcessor();
        // The first processor returning TRUE completes the action; null and FALSE both fall
        // through to the next one, so FALSE alone never fails it.
        for (int i = 0; i < nodeProcessorList.size(); i++) {
            AccNodeProcessor nodeProcessor = nodeProcessorList.get(i);
            Boolean isSuccess = nodeProcessor.process(event);
            if (isSuccess != null) {
                if (isSuccess == true) {
                    callCompletedListener();
                    return;
                }
            }
        }
    }

    /**
     * Uri.fromParts builds the package URI; NO_HISTORY and EXCLUDE_FROM_RECENTS keep the details
     * screen out of the back stack and the recents list.
     */
    protected Intent getLaunchIntent(String packageName) {
        Intent appIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri packageURI = Uri.fromParts("package", packageName, null);
        appIntent.setData(packageURI);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return appIntent;
    }

    private boolean isCanceled() {
        return accessibilityListener == null;
    }

    /**
     * Reports at most once: cancel clears the listener and removes every pending timeout, so later
     * timeouts and events find it null; exceptions from the listener are printed and swallowed.
     */
    protected void callFailedListener(String msg) {
        if (accessibilityListener != null) {
            try {
                L.l("callCancelListener process Failed:" + msg);
                accessibilityListener.onFailed(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cancel();
    }

    protected void callCompletedListener() {
        if (accessibilityListener != null) {
            try {
                accessibilityListener.onCompleted();
            } catch (Exception e) {
                e.printStackTrace();
            }
            accessibilityListener = null;
        }
        cancel();
    }

    /**
     * Ordered; processEvent fetches this list again on every Settings event.
     */
    public abstract List<AccNodeProcessor> getAccessibilityNodeProcessor();

}
