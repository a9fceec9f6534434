/*
 * Returns BoostServiceImpl.getInstance() as the binder for every bind, whatever the intent holds,
 * so BaseBoost's multi-process calls reach that implementation.
 */
package com.tormerio.boost.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tormerio.boost.model.BoostServiceImpl;

/**
 * Bound service, declared in its own process, that runs the boost jobs for BaseBoost's
 * startInMultiProcess calls.
 */
public class BoostService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return BoostServiceImpl.getInstance();
    }
}
