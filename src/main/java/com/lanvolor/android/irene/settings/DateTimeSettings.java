/*
 * Keeps the automatic date-time flag in a SyncSettingEntity, in step with the system AUTO_TIME
 * global setting. equip creates the entity, seeded with the current system value, and listens for
 * its changes; release detaches and closes it. The public getters and setters read the entity
 * without a null check, so they expect to run between equip and release. Each path that changes
 * the flag reports the entity's value to every registered listener through
 * autoDateTimeChangedCommit.
 */
package com.lanvolor.android.irene.settings;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.lanvolor.android.irene.base.IreneManager;
import com.lanvolor.android.irene.base.IreneManagerListener;
import com.lanvolor.android.irene.utils.report.Log;

public class DateTimeSettings extends IreneManager {

    private static final String TAG = DateTimeSettings.class.getName();

    private static final String dateTimeCategory_property = "dateTime";
    public static final String autoSync_property = dateTimeCategory_property + "." + "autoSync";

    private SyncSettingEntity mSyncSettingEntity;
    private SyncSettingListener mSyncSettingListener;

    public DateTimeSettings() {
        Log.d(TAG, "constructed");
    }

    @Override
    protected void equip() {
        super.equip();
        Log.d(TAG, "equip");
        // The system value becomes the entity's default as the string "true" or "false", since
        // String.valueOf is applied to a boolean.
        mSyncSettingEntity = new SyncSettingEntity(
                getContext(),
                TAG,
                autoSync_property,
                String.valueOf(getSystemAutoDateTime()));
        mSyncSettingListener = new SyncSettingListener() {
            @Override
            public void onValueChanged(String key) {
                Log.w(TAG, "SyncSettingListener::onValueChanged::" + key);
                if (setSystemAutoDateTime(mSyncSettingEntity.getBooleanValue())) {
                    autoDateTimeChangedCommit();
                } else {
                    Log.w(TAG, "setSystemAutoDateTime failed");
                    syncAutoDateTimeFromSystem();
                }
            }
        };
        mSyncSettingEntity.addListener(mSyncSettingListener);
    }

    @Override
    protected void release() {
        super.release();
        Log.d(TAG, "release");

        // After the entity is dropped below, getAutoDateTime and both setters fail on the null
        // field until equip runs again.
        if (mSyncSettingEntity != null && mSyncSettingListener != null) {
            mSyncSettingEntity.removeListener(mSyncSettingListener);
        }

        if (mSyncSettingEntity != null) {
            mSyncSettingEntity.close();
            mSyncSettingEntity = null;
        }
    }

    public boolean getAutoDateTime() {
        return mSyncSettingEntity.getBooleanValue();
    }

    public void setAutoDateTime(boolean newValue) {
        Log.d(TAG, "setAutoDateTime new is " + newValue
                + ", old is " + mSyncSettingEntity.getBooleanValue());

        // Equal values return without notifying anyone, which ends the echo when a switch passes
        // back a value it was just given.
        if (newValue == mSyncSettingEntity.getBooleanValue()) {
            return;
        }

        // The system is written first, so the entity is only updated with a value the system
        // accepted. A refused write still tells the listeners, so a switch shows the value kept.
        if (setSystemAutoDateTime(newValue)) {
            mSyncSettingEntity.setBooleanValue(newValue);
        }
        autoDateTimeChangedCommit();
    }

    public void syncAutoDateTimeFromSystem() {
        boolean newValue = getSystemAutoDateTime();
        Log.d(TAG, "syncAutoDateTimeFromSystem invoked: new is " + newValue
                + ", old is " + mSyncSettingEntity.getBooleanValue());

        // Listeners hear only about a real difference. For example, stored true with the system at
        // 0 gives false, which is stored and then announced.
        if (newValue != mSyncSettingEntity.getBooleanValue()) {
            mSyncSettingEntity.setBooleanValue(newValue);
            autoDateTimeChangedCommit();
        }
    }

    public void syncAutoDateTimeFromRemote() {
        Log.d(TAG, "syncAutoDateTimeFromRemote invoked");
        if (mSyncSettingEntity != null) {
            mSyncSettingEntity.sync();
        }
    }

    private void autoDateTimeChangedCommit() {
        // Each listener is cast to DateTimeSettingsListener, so any other IreneManagerListener
        // added here throws ClassCastException on the first change.
        for (IreneManagerListener listener : mListeners) {
            ((DateTimeSettingsListener) listener)
                    .onAutoDateTimeChanged(mSyncSettingEntity.getBooleanValue());
        }
    }

    private boolean getSystemAutoDateTime() {
        try {
            // A value above zero counts as on, and a missing setting reads as off.
            return Settings.Global.getInt(getContext().getContentResolver(), Settings.Global.AUTO_TIME) > 0;
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
    }

    private boolean setSystemAutoDateTime(boolean newValue) {
        Log.d(TAG, "setSystemAutoDateTime new is " + newValue);
        boolean bError = false;
        // Below Android O, the extra global tv_auto_time is written first with the inverted value
        // (on writes 0), and a failure there returns false before AUTO_TIME is touched. From O on,
        // bError stays false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            bError = !Settings.Global.putInt(getContext().getContentResolver(),
                    "tv_auto_time", newValue ? 0 : 1);
        }

        if (bError) {
            Log.w(TAG, "setSystemAutoDateTime to " + newValue + " failed");
            return false;
        } else {
            Intent intent = new Intent("com.mstar.android.intent.action.TV_AUTO_TIME_SYNC");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                intent.putExtra("com.mstar.android.intent.extra.TV_AUTO_TIME", !newValue);
            }
            // The broadcast goes out before AUTO_TIME is written, even if that write then fails.
            // The returned result reflects only the AUTO_TIME write.
            getContext().sendBroadcast(intent);

            boolean result = Settings.Global.putInt(getContext().getContentResolver(),
                    Settings.Global.AUTO_TIME, newValue ? 1 : 0);
            if (!result) {
                Log.w(TAG, "setSystemAutoDateTime to " + newValue + " failed");
            }
            return result;
        }
    }
}
