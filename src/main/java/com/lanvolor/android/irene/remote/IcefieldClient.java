/*
 * An IreneManager subclass that adds nothing to the base life cycle.
 */
package com.lanvolor.android.irene.remote;

import com.lanvolor.android.irene.base.IreneManager;

public class IcefieldClient extends IreneManager {
    private static final String TAG = IcefieldClient.class.getName();
}
