// Stand-in for the system's cache freeing, which the host lacks (Robolectric's
// freeStorageAndNotify does nothing): it reports completion to the observer.
package com.tormerio.boost.shadows;

import android.app.ApplicationPackageManager;
import android.content.pm.IPackageDataObserver;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowCacheFreeingPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    protected void freeStorageAndNotify(String volumeUuid, long freeStorageSize, IPackageDataObserver observer) {
        try {
            // Nothing is freed, and success is reported at once on the calling thread. The
            // platform frees cache first and answers later, from another thread.
            observer.onRemoveCompleted(null, true);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Robolectric's shadow of PackageManager stops this form too; like the platform, it frees on
     * the default volume.
     */
    @Implementation
    protected void freeStorageAndNotify(long freeStorageSize, IPackageDataObserver observer) {
        freeStorageAndNotify(null, freeStorageSize, observer);
    }
}
