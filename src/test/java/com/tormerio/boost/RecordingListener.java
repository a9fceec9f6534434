/*
 * Implements both the manager's BoostListener and a task's OnProcessedListener, so a test can
 * attach it to a boost job or pass it straight to a task. Task callbacks are mapped onto the boost
 * ones, so the recorded fields fill the same way in both cases. awaitCompletion pumps
 * Robolectric's main looper, because progress and completion are posted there and do not run until
 * the test idles it.
 */
package com.tormerio.boost;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tormerio.boost.asynctask.common.AsyncProgress;
import com.tormerio.boost.asynctask.common.MBAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Records what a boost run, or a task run on its own, reports, and runs the main looper until the
 * run completes.
 */
public class RecordingListener<T> implements HSBoostManager.BoostListener<T>, MBAsyncTask.OnProcessedListener<T> {
    public final List<T> progressed = new ArrayList<>();
    /**
     * Each entry is "current/total", for example "1/2".
     */
    public final List<String> progressCounts = new ArrayList<>();
    public List<T> completed;
    public long completedSize;
    /**
     * Counts completions so tests can check that a run reported exactly once; completed and
     * completedSize keep only the last one.
     */
    public int completions;

    @Override
    public void onProgressed(int currentProgress, int totalProgress, T successItem) {
        progressed.add(successItem);
        progressCounts.add(currentProgress + "/" + totalProgress);
    }

    @Override
    public void onCompleted(List<T> allSuccessItems, long cleanedSize) {
        completions++;
        completed = allSuccessItems;
        completedSize = cleanedSize;
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onProgressUpdated(AsyncProgress<T> asyncProgress) {
        onProgressed(asyncProgress.processedCount, asyncProgress.total, asyncProgress.processedObject);
    }

    /**
     * A task's own completion, which carries no size.
     */
    @Override
    public void onCompleted(List<T> results) {
        // Records the task's completion with a size of 0.
        onCompleted(results, 0);
    }

    public RecordingListener<T> awaitCompletion() {
        idleUntil(() -> completions > 0);
        return this;
    }

    /**
     * Runs the main looper, where background work reports, until done or ten seconds have passed.
     */
    public static void idleUntil(BooleanSupplier done) {
        // Stops after a ten-second deadline without throwing, so a run that never completes fails
        // on the test's later assertions.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives background threads time to post their results between
                // idles.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A final idle runs anything posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
