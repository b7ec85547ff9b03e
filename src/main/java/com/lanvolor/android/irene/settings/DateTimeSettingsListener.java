/*
 * Callback for automatic date-time changes; the empty default makes overriding optional.
 */
package com.lanvolor.android.irene.settings;

import com.lanvolor.android.irene.base.IreneManagerListener;

public interface DateTimeSettingsListener extends IreneManagerListener {
    default void onAutoDateTimeChanged(boolean isAutoOnChecked) {

    }
}
