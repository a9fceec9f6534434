/*
 * Base for tasks over HSBoostApp items; it fixes the item type, adds data-size and app-count
 * fields starting at zero for subclasses, and fetches the package manager when constructed.
 */
package com.tormerio.boost.asynctask.common;

import android.content.pm.PackageManager;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.boost.HSBoostApp;

public abstract class BaseAPPAsyncTask extends MBAsyncTask<HSBoostApp> {

    protected long mDataSize = 0;
    protected int mAppCount = 0;
    protected PackageManager packageManager;

    public BaseAPPAsyncTask (final OnProcessedListener<HSBoostApp> actionListener) {
        super(actionListener);
        packageManager = HSApplication.getContext().getPackageManager();
    }

}
