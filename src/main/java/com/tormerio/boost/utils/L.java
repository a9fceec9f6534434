/*
 * Writes debug logs under one "Boost" tag and offers a start/lap timer. startTime is a single
 * static, so a startTiming call by one job resets the base that another job's lapTiming measures
 * from.
 */
package com.tormerio.boost.utils;

import android.os.SystemClock;
import android.util.Log;

/**
 * Log helpers for the boost module, with a simple timer for how long a job takes.
 */
public class L {
    private static final String TAG = "Boost";
    /**
     * Holds a SystemClock.elapsedRealtime value. It is 0 before any startTiming, so lapTiming
     * would then print the time since boot.
     */
    private static long startTime;

    public static void l(String msg) {
        Log.d(TAG, msg);
    }

    public static void line(String msg) {
        Log.d(TAG, "------------ " + msg + " ------------");
    }

    /**
     * Only logs: callers go on after a failed assertion.
     */
    public static void debugAssert(String msg) {
        Log.e(TAG, "assert: " + msg);
    }

    public static void startTiming(String msg) {
        startTime = SystemClock.elapsedRealtime();
        l("start: " + msg);
    }

    /**
     * Does not reset startTime, so repeated laps all measure from the same start.
     */
    public static void lapTiming(String msg) {
        l(msg + " " + (SystemClock.elapsedRealtime() - startTime) + "ms");
    }
}
