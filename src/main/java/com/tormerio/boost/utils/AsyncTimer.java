/*
 * Wraps a main-looper Handler and one reusable tick Runnable. schedule posts the first tick, and
 * when a period is set each tick re-posts itself before running the action. Every post uses the
 * same tick object, so cancel's removeCallbacks drops whichever tick is pending.
 */
package com.tormerio.boost.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main looper once after a delay, or repeatedly, until cancelled.
 */
public class AsyncTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private final int periodMillis;

    private AsyncTimer(final Runnable action, int periodMillis) {
        this.action = action;
        this.periodMillis = periodMillis;
    }

    /**
     * Uses a period of 0, so the action runs once after delayMillis.
     */
    public static AsyncTimer runAsync(Runnable action, int delayMillis) {
        return schedule(0, action, delayMillis);
    }

    /**
     * Runs after delayMillis, then every periodMillis; a period of 0 runs once.
     */
    public static AsyncTimer schedule(int periodMillis, Runnable action, int delayMillis) {
        AsyncTimer timer = new AsyncTimer(action, periodMillis);
        timer.handler.postDelayed(timer.tick, delayMillis);
        return timer;
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The next tick is posted before the action runs, so the period counts from the start
            // of each tick, and an action that calls cancel removes that freshly posted tick.
            if (periodMillis > 0) {
                handler.postDelayed(this, periodMillis);
            }
            action.run();
        }
    };

    /**
     * After a one-shot timer has fired, nothing is pending, so cancel has no effect.
     */
    public void cancel() {
        handler.removeCallbacks(tick);
    }
}
