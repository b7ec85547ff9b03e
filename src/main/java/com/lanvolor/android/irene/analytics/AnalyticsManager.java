/*
 * A FloatingTimer made in equip runs sendStatisticalData every SEND_STATISTICAL_DATA_PERIOD
 * seconds until release shuts it down, and callers may also call it directly. Each call that finds
 * the remote manager bound builds two string maps and passes both to reportState. The first map
 * holds device and app facts and the second the time of this report and the current addresses. The
 * outcome is only logged, and nothing is retried, so a run while unbound sends nothing.
 */
package com.lanvolor.android.irene.analytics;

import com.android.volley.VolleyError;
import com.lanvolor.android.irene.base.IreneManager;
import com.lanvolor.android.irene.core.IreneConfig;
import com.lanvolor.android.irene.core.SpyApp;
import com.lanvolor.android.irene.core.SystemInfo;
import com.lanvolor.android.irene.remote.RemoteListener;
import com.lanvolor.android.irene.remote.ServiceResponse;
import com.lanvolor.android.irene.remote.ServiceResult;
import com.lanvolor.android.irene.utils.FloatingTimer;
import com.lanvolor.android.irene.utils.StringUtils;
import com.lanvolor.android.irene.utils.report.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Reports the panel's state to the server every SEND_STATISTICAL_DATA_PERIOD seconds while bound,
 * and at once on request: the facts that hold for the run and the signs of life.
 */
public class AnalyticsManager extends IreneManager {
    private static final String TAG = AnalyticsManager.class.getName();

    private FloatingTimer mTimer;

    @Override
    protected void equip() {
        super.equip();
        Log.d(TAG, "equip");
        // A new timer is made on each equip, since release shuts the old one down and drops it;
        // IreneManager.init calls equip only once until finish.
        mTimer = new FloatingTimer();
        mTimer.schedule(new Runnable() {
            @Override
            public void run() {
                sendStatisticalData();
            }
        }, IreneConfig.SEND_STATISTICAL_DATA_PERIOD, TimeUnit.SECONDS);
    }

    @Override
    protected void release() {
        super.release();
        Log.d(TAG, "release");
        // release is reached only through finish after a successful init, so mTimer was set by
        // equip.
        mTimer.shutdown();
        mTimer = null;
    }

    public void sendStatisticalData() {
        // The whole report is skipped when not bound; the next timer tick tries again.
        if (!SpyApp.getInstance().remoteManager.isBound()) {
            return;
        }
        // consts holds the facts about the app and device, while alive holds what changes per
        // report.
        HashMap<String, String> consts = new HashMap<>();
        consts.put("appName", SystemInfo.getAppName(getContext()));
        consts.put("appVersion", SystemInfo.getAppVersionName(getContext()));
        consts.put("model", SystemInfo.getModel());
        consts.put("hardware", SystemInfo.getHardware());
        consts.put("firmwareInfo", SystemInfo.getFirmwareVersionInfo());
        consts.put("firmwareVersion", SystemInfo.getFirmwareVersion());
        consts.put("androidVersion", SystemInfo.getAndroidVersionInfo());
        consts.put("androidId", SystemInfo.getAndroidId(getContext()));
        // The title is looked up in genTitles by the value getGen returns.
        consts.put("gen", SystemInfo.genTitles.get(SystemInfo.getGen(getContext())));
        // getTotalMemory is an instance method, so a SystemInfo is created just for this call.
        consts.put("totalMemory", String.valueOf(new SystemInfo().getTotalMemory(getContext())));
        HashMap<String, String> alive = new HashMap<>();
        alive.put("time", SpyApp.formatDate(Calendar.getInstance().getTime()));
        // All addresses go into one string, e.g. two addresses A and B become "A,B".
        alive.put("ip", StringUtils.join(",", SystemInfo.getIPAddresses()));
        SpyApp.getInstance().remoteManager.reportState(consts, alive, new RemoteListener() {
            @Override
            public void onResponse(ServiceResponse response) {
                // The cast expects the answer to carry a ServiceResult; only its status is logged.
                Log.d(TAG, "reportState: " + ((ServiceResult) response.data).status);
            }

            @Override
            public void onError(VolleyError error) {
                Log.e(TAG, "reportState: " + error);
            }
        });
    }
}
