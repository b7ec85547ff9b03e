package com.lanvolor.android.irene.base;

/**
 * Marker for the listeners that a manager keeps; each manager's listener type extends it.
 */
public interface IreneManagerListener {
}
