/*
 * Stand-in for the panel vendor's SDK (com.mstar.android.tvapi), which the panel supplies at run
 * time; it exists only so the app compiles and runs off the panel. It keeps no state.
 */
package com.mstar.android.tvapi.common.exception;

public class TvCommonException extends Exception {
}
