/*
 * Base for tasks over HSBoostFile items that stores a scan path, depth and extension list for
 * subclasses; the listener-only constructor leaves the path and extensions null and the depth
 * zero.
 */
package com.tormerio.boost.asynctask.common;

import com.tormerio.boost.HSBoostFile;

import java.util.List;

public abstract class BaseFileAsyncTask extends MBAsyncTask<HSBoostFile> {

    protected String scanPath;
    protected int scanDepth;
    protected List<String> extensions;

    public BaseFileAsyncTask (final String scanPath, final int scanDepth, List<String> extensions, final OnProcessedListener<HSBoostFile> actionListener) {
        super(actionListener);
        this.scanPath = scanPath;
        this.scanDepth = scanDepth;
        this.extensions = extensions;
    }

    public BaseFileAsyncTask (final OnProcessedListener<HSBoostFile> actionListener) {
        super(actionListener);
    }


}
