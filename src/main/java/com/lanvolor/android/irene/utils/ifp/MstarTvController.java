/*
 * Asks the system to power off by starting an activity for the shutdown-request action, with the
 * new-task flag so a Context that is not an Activity can start it; returns true once startActivity
 * returns.
 */
package com.lanvolor.android.irene.utils.ifp;

import android.content.Context;
import android.content.Intent;

public class MstarTvController implements TvController {
    @Override
    public boolean shutdown(Context context) {
        Intent shutdown_intent = new Intent("android.intent.action.ACTION_REQUEST_SHUTDOWN");
        shutdown_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(shutdown_intent);
        return true;
    }
}
