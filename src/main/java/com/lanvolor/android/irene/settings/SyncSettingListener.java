package com.lanvolor.android.irene.settings;

/**
 * Told when a synced setting takes a new value from the server.
 */
public interface SyncSettingListener {
    void onValueChanged(String key);
}
