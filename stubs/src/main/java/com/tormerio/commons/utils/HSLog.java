// Stand-in for the app framework's log, which can't be had: debug lines go to android.util.Log.
package com.tormerio.commons.utils;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.tormerio.app.framework.HSApplication;

public class HSLog {
    private static final String TAG = "HSLog";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * True when the app is debuggable.
     */
    public static boolean isDebugging() {
        return (HSApplication.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
