/*
 * Empty subclass of IreneManager that only adds a private class-name tag.
 */
package com.lanvolor.android.irene.preferences;

import com.lanvolor.android.irene.base.IreneManager;

public class IrenePreferences extends IreneManager{
    private static String TAG = IrenePreferences.class.getCanonicalName();
}
