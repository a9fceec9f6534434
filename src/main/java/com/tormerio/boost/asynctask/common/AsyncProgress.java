/*
 * Plain holder for one progress step: how many items are processed so far, the total, and the item
 * just processed.
 */
package com.tormerio.boost.asynctask.common;

public class AsyncProgress<T> {
    public int processedCount;
    public int total;
    public T processedObject;

    public AsyncProgress (final int processedCount, final int total, final T processedObject) {
        this.processedCount = processedCount;
        this.total = total;
        this.processedObject = processedObject;
    }
}
