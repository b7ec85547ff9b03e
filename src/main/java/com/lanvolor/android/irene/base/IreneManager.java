/*
 * Subclasses override the four empty hooks. init runs equip before setting the flag and then
 * syncFromLocale, and finish runs syncToLocale before release. The flag makes a repeated init or
 * finish a no-op, so a manager can be initialized again after finish, even with a new context.
 * Listeners are kept without duplicates in mListeners, which subclasses read directly.
 */
package com.lanvolor.android.irene.base;

import android.content.Context;

import java.util.ArrayList;

/**
 * Life cycle of a module: init keeps the context, equips the module and loads its saved state;
 * finish saves the state and releases the module.
 */
public abstract class IreneManager {
    protected ArrayList<IreneManagerListener> mListeners = new ArrayList<>();
    private Context mContext;
    private boolean mInitialized;

    public void addListener(IreneManagerListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(IreneManagerListener listener) {
        mListeners.remove(listener);
    }

    public void init(Context context) {
        if (mInitialized) {
            return;
        }
        mContext = context;
        equip();
        mInitialized = true;
        // Loading runs after the flag is set, so code it calls sees isInitialized as true.
        syncFromLocale();
    }

    public void finish() {
        if (!mInitialized) {
            return;
        }
        syncToLocale();
        release();
        mInitialized = false;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public Context getContext() {
        return mContext;
    }

    public String getResString(int id) {
        return mContext.getString(id);
    }

    protected void equip() {
    }

    protected void release() {
    }

    protected void syncToLocale() {
    }

    protected void syncFromLocale() {
    }
}
