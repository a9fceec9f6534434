/*
 * Adapts AsyncTask to a listener. Subclasses do the work in doInBackground and publish
 * AsyncProgress values. This class forwards onPreExecute, each published progress and the final
 * list to the listener on the main thread.
 */
package com.tormerio.boost.asynctask.common;

import android.os.AsyncTask;

import java.util.List;

/**
 * Background task whose start, progress and result go to an OnProcessedListener. A cancelled task
 * never reports onCompleted.
 */
public abstract class MBAsyncTask<T> extends AsyncTask<Void, AsyncProgress<T>, List<T>> {

    public interface OnProcessedListener<T> {
        void onStarted();
        void onProgressUpdated(AsyncProgress<T> asyncProgress);
        void onCompleted(List<T> results);
    }

    /**
     * Must be non-null, because every callback dereferences it without a check.
     */
    protected OnProcessedListener<T> actionListener;

    public MBAsyncTask (final OnProcessedListener<T> actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    protected void onPreExecute () {
        actionListener.onStarted();
    }

    @Override
    protected void onProgressUpdate (AsyncProgress<T>... values) {
        // One publishProgress call can pass several values; each one is forwarded in order as its
        // own update.
        for (AsyncProgress<T> asyncProgress : values) {
            actionListener.onProgressUpdated(asyncProgress);
        }
    }

    @Override
    protected void onPostExecute (List<T> results) {
        actionListener.onCompleted(results);
    }
}
