/*
 * Delegates shutdown to the vendor SDK power manager and returns its result.
 */
package com.lanvolor.android.irene.utils.ifp;

import android.content.Context;

import cn.iprima.sdk.TvManager;

public class PrimaTvController implements TvController {
    @Override
    public boolean shutdown(Context context) {
        return TvManager.getInstance().getPowerManager().shutdown();
    }
}
