/*
 * A FloatingTimer made in equip calls sendDeviceData every SEND_DEVICE_DATA_PERIOD seconds until
 * release shuts it down and clears the field. Each run checks that the remote manager is bound,
 * then calls updateDevice with null as its first argument. The answer's status and any error are
 * only logged. A run while unbound is skipped and nothing is retried, so the next tick is the next
 * attempt.
 */
package com.lanvolor.android.irene.system;

import com.android.volley.VolleyError;
import com.lanvolor.android.irene.base.IreneManager;
import com.lanvolor.android.irene.core.IreneConfig;
import com.lanvolor.android.irene.core.SpyApp;
import com.lanvolor.android.irene.remote.RemoteListener;
import com.lanvolor.android.irene.remote.ServiceResponse;
import com.lanvolor.android.irene.remote.ServiceResult;
import com.lanvolor.android.irene.utils.FloatingTimer;
import com.lanvolor.android.irene.utils.report.Log;

import java.util.concurrent.TimeUnit;

/**
 * Sends the device data to the server every SEND_DEVICE_DATA_PERIOD seconds while bound.
 */
public class DeviceManager extends IreneManager {
    private static final String TAG = DeviceManager.class.getName();

    private FloatingTimer mTimer;

    @Override
    protected void equip() {
        super.equip();
        Log.d(TAG, "equip");
        mTimer = new FloatingTimer();
        mTimer.schedule(new Runnable() {
            @Override
            public void run() {
                sendDeviceData();
            }
        }, IreneConfig.SEND_DEVICE_DATA_PERIOD, TimeUnit.SECONDS);
    }

    @Override
    protected void release() {
        super.release();
        Log.d(TAG, "release");
        mTimer.shutdown();
        mTimer = null;
    }

    private void sendDeviceData() {
        // The check runs on every tick, so a manager that becomes bound later starts sending at
        // the next period.
        if (!SpyApp.getInstance().remoteManager.isBound()) {
            return;
        }
        SpyApp.getInstance().remoteManager.updateDevice(null, new RemoteListener() {
            @Override
            public void onResponse(ServiceResponse response) {
                // The answer's data is cast to ServiceResult, and only its status is logged.
                Log.d(TAG, "updateDevice: " + ((ServiceResult) response.data).status);
            }

            @Override
            public void onError(VolleyError error) {
                Log.e(TAG, "updateDevice: " + error);
            }
        });
    }
}
