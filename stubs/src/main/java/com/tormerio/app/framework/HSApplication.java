// Stand-in for the app framework's application class, which can't be had: it keeps the
// application as the module's context and sends the session start and end notifications.
package com.tormerio.app.framework;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.tormerio.commons.notificationcenter.HSGlobalNotificationCenter;

public abstract class HSApplication extends Application {
    private static Context context;
    private int startedActivities = 0;

    public static Context getContext() {
        return context;
    }

    protected abstract String getConfigFileName();

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (startedActivities++ == 0) {
                    HSGlobalNotificationCenter.sendNotification("hs.app.session.SESSION_START");
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--startedActivities == 0) {
                    HSGlobalNotificationCenter.sendNotification("hs.app.session.SESSION_END");
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
