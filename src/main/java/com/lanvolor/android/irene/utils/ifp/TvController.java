/*
 * Single-method contract for powering off the device from a Context.
 */
package com.lanvolor.android.irene.utils.ifp;

import android.content.Context;

public interface TvController {
    public boolean shutdown(Context context);
}
