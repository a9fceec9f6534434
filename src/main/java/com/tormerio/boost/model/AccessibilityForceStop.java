/*
 * Runs force-stopping of apps in the remote BoostService: the package list is stored, the base
 * binds the service if needed, and once connected and idle the service is asked to stop the
 * packages, relaying its remote progress, failure and completion to this object's listener
 * callbacks. Cancelling stops the local run, then the remote one.
 */
package com.tormerio.boost.model;

import android.annotation.TargetApi;
import android.os.RemoteException;

import com.tormerio.boost.IAccessibilityListener;
import com.tormerio.boost.service.acc.forcestop.ForceStopAction;
import com.tormerio.boost.utils.L;

import java.util.List;

@SuppressWarnings("unused")
@TargetApi(18)
public class AccessibilityForceStop extends BaseAccessibilityAction {

    public AccessibilityForceStop () {
        super(new ForceStopAction());
    }

    @Override
    public void startInMultiProcess () {
        // Re-run by the base after binding completes, reusing the stored list.
        startInMultiProcess(pkgList);
    }

    @Override
    public void startInMultiProcess (final List<String> pkgList) {
        this.pkgList = pkgList;
        super.startInMultiProcess();
        if (iBoostService == null) {
            return;
        }
        // isRunning() starts the run when idle, so calls made during a run stop here.
        if (isRunning()) {
            return;
        }
        try {
            L.line("startInMultiProcess:" + pkgList.size() + " " + pkgList.toString());
            iBoostService.launchForceStopApps(pkgList, new IAccessibilityListener.Stub() {
                @Override
                public void onFailed (final String failedMsg) throws RemoteException {
                    failedCallBack(failedMsg);
                }

                @Override
                public void onProgressed (final int processedCount, final int total, final String pkgName) throws RemoteException {
                    progressedCallBack(processedCount, total, pkgName);
                }

                @Override
                public void onCompleted () throws RemoteException {
                    L.l("onCompleted");
                    completedCallBack();
                }
            });
        } catch (RemoteException e) {
            // Only RemoteException is caught here; other exceptions reach the caller.
            L.l("err:" + e.getMessage());
            failedCallBack(e.getMessage());
            e.printStackTrace();
        }


    }

    @Override
    public void cancelMultiProcess () {
        // Through the base this stops the local run and binds the service if unbound, rerunning
        // this method once it connects.
        super.cancelMultiProcess();
        if (iBoostService == null) {
            return;
        }
        try {
            iBoostService.cancelForceStopApps();

        } catch (Exception e) {
            L.l("err:" + e.getMessage());
        }
    }
}
