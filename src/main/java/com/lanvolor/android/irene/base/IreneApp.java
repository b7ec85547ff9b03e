package com.lanvolor.android.irene.base;

/**
 * Base of the application holder, which initializes and finishes the managers.
 */
public abstract class IreneApp extends IreneManager {
}
