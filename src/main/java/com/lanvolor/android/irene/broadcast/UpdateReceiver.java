/*
 * Turns package-change broadcasts into a PACKAGE_UPDATED start command for IreneService. The
 * package name comes from the app's own context when this app was replaced, and from the intent's
 * data URI for any other package. The package name and the original broadcast action are forwarded
 * together as extras.
 */
package com.lanvolor.android.irene.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanvolor.android.irene.core.IreneService;
import com.lanvolor.android.irene.utils.AndroidUtils;
import com.lanvolor.android.irene.utils.report.Log;

public class UpdateReceiver extends BroadcastReceiver {
    private final static String TAG = UpdateReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive::action:" + intent.getAction());

        String packageName = null;
        String action = intent.getAction();
        // ACTION_MY_PACKAGE_REPLACED carries no data URI, so the name of the replaced package is
        // taken from the context instead.
        if(action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            packageName =  context.getPackageName();
        } else {
            Uri uri = intent.getData();
            // Package broadcasts carry a URI such as "package:com.example.app"; its
            // scheme-specific part gives "com.example.app".
            packageName = uri.getSchemeSpecificPart();
            // These messages are only for other packages; none of them needs extra handling here
            switch(action) {
                case Intent.ACTION_PACKAGE_ADDED:
                case Intent.ACTION_PACKAGE_REMOVED:
                case Intent.ACTION_PACKAGE_FULLY_REMOVED:
                case Intent.ACTION_PACKAGE_REPLACED:
                    break;
            }
        }

        if(packageName != null) {
            Intent intentUpdate = new Intent(IreneService.PACKAGE_UPDATED);
            intentUpdate.setPackage("com.lanvolor.android.irene");
            intentUpdate.putExtra("package", packageName);
            intentUpdate.putExtra("action", action);
            // IreneService.onStartCommand maps this action to RunState.PackageUpdated and reads
            // the "package" and "action" extras back by these same keys.
            AndroidUtils.startService(context, intentUpdate);
        }
    }
}
