package com.lanvolor.android.irene.remote;

import com.lanvolor.android.irene.base.IreneManagerListener;

/**
 * Told when RemoteManager's device session, device or customer change.
 */
public interface RemoteManagerListener extends IreneManagerListener {
    default void onDeviceSessionChanged(String token) {
    }

    default void onDeviceChanged() {
    }

    default void onCustomerChanged() {
    }
}
