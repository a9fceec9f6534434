/*
 * The constructor starts a dedicated HandlerThread and keeps a Handler on its looper, so actions
 * passed to run execute one at a time, in posting order, on that thread. runOnUiThread always
 * posts to the main looper, even when the caller is already on the main thread.
 */
package com.tormerio.boost.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * A started HandlerThread; run posts an action to it.
 */
public class MBThread {
    private final Handler handler;

    public MBThread(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void run(Runnable action) {
        handler.post(action);
    }

    public static void runOnUiThread(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
