/*
 * The constructor writes the default value if the key is missing and starts a FloatingTimer that
 * calls sync every SYNC_SETTING_PERIOD seconds until close. sync sends the key, the local value
 * and the last server hash to the remote manager. On an Ok answer it stores the new hash, stores
 * the value only if it differs, and then notifies the listeners from within the answer's callback.
 * setBooleanValue writes locally first and then syncs at once.
 */
package com.lanvolor.android.irene.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.VolleyError;
import com.lanvolor.android.irene.core.IreneConfig;
import com.lanvolor.android.irene.core.SpyApp;
import com.lanvolor.android.irene.remote.RemoteListener;
import com.lanvolor.android.irene.remote.RemoteManager;
import com.lanvolor.android.irene.remote.ServiceResponse;
import com.lanvolor.android.irene.remote.ServiceResult;
import com.lanvolor.android.irene.utils.FloatingTimer;
import com.lanvolor.android.irene.utils.report.Log;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One setting kept in shared preferences and synced with the server: the value under the key, the
 * server's hash of it under key + ".hash". The server's answer is the setting as it keeps it; a
 * value that differs from the local one is taken and announced.
 */
public class SyncSettingEntity {
    private static final String TAG = SyncSettingEntity.class.getName();

    public static final String status_property = "s";
    public static final String value_property = "v";
    public static final String hash_property = "h";

    private final SharedPreferences mPrefs;
    private final String mKey;
    /**
     * The hash from the last Ok answer is stored under this key; none is stored before the first
     * one.
     */
    private final String mHashKey;
    private final ArrayList<SyncSettingListener> mListeners = new ArrayList<>();
    /**
     * The timer starts in the constructor, so every instance syncs until close is called.
     */
    private final FloatingTimer mTimer = new FloatingTimer();

    public SyncSettingEntity(Context context, String prefsName, String key, String defaultValue) {
        mPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        mKey = key;
        mHashKey = key + ".hash";
        // The default is written only the first time; an existing value, even one taken from the
        // server, is kept.
        if (!mPrefs.contains(mKey)) {
            mPrefs.edit().putString(mKey, defaultValue).apply();
        }
        mTimer.schedule(new Runnable() {
            @Override
            public void run() {
                sync();
            }
        }, IreneConfig.SYNC_SETTING_PERIOD, TimeUnit.SECONDS);
    }

    public String getValue() {
        // Not null after the constructor, since the key is written there.
        return mPrefs.getString(mKey, null);
    }

    public boolean getBooleanValue() {
        // Any text other than "true", ignoring case, reads as false.
        return Boolean.parseBoolean(getValue());
    }

    public void setBooleanValue(boolean value) {
        mPrefs.edit().putString(mKey, String.valueOf(value)).apply();
        // The new local value is sent right away; the server's answer may replace it and notify
        // listeners.
        sync();
    }

    public void addListener(SyncSettingListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(SyncSettingListener listener) {
        mListeners.remove(listener);
    }

    public void sync() {
        // The stored hash goes with the value, and it is null until a first Ok answer.
        SpyApp.getInstance().remoteManager.syncSetting(mKey, getValue(), mPrefs.getString(mHashKey, null),
                new RemoteListener() {
                    @Override
                    public void onResponse(ServiceResponse response) {
                        ServiceResult result = (ServiceResult) response.data;
                        // Any answer without an Ok status leaves the value and hash untouched.
                        if (result == null || result.status != RemoteManager.StatusCode.Ok) {
                            Log.w(TAG, "sync " + mKey + ": " + (result == null ? null : result.status));
                            return;
                        }
                        try {
                            // A result that is not a JSONObject throws ClassCastException, which
                            // is caught below along with the JSON errors.
                            JSONObject setting = (JSONObject) result.result;
                            String value = setting.getString(value_property);
                            SharedPreferences.Editor editor = mPrefs.edit();
                            // The hash is stored on every Ok answer, even when the value is the
                            // same.
                            editor.putString(mHashKey, setting.getString(hash_property));
                            // The comparison runs before apply, so getValue still returns the old
                            // local value.
                            boolean changed = !value.equals(getValue());
                            if (changed) {
                                editor.putString(mKey, value);
                            }
                            // Value and hash go into one edit, so they are written together.
                            editor.apply();
                            // status_property holds the server's SyncSettingStatus as an int, used
                            // here only for the log.
                            Log.d(TAG, "sync " + mKey + ": " + RemoteManager.SyncSettingStatus.fromInt(setting.getInt(status_property)));
                            if (changed) {
                                // A copy is iterated so listeners may remove themselves while
                                // being called.
                                for (SyncSettingListener listener : new ArrayList<>(mListeners)) {
                                    listener.onValueChanged(mKey);
                                }
                            }
                        } catch (JSONException | ClassCastException e) {
                            Log.e(TAG, e.toString());
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Log.e(TAG, "sync " + mKey + ": " + error);
                    }
                });
    }

    public void close() {
        // This stops the periodic sync. A request already sent can still be answered, but with the
        // listeners cleared it then only updates the preferences.
        mTimer.shutdown();
        mListeners.clear();
    }
}
