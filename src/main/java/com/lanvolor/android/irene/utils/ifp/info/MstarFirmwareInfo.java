/*
 * Reads firmware details from the vendor TV environment. Each call to getVersion or getVersionCode
 * fetches the raw version string again and returns a fixed-position slice of it. The signature
 * flag comes from a separate environment key.
 */
package com.lanvolor.android.irene.utils.ifp.info;

import com.mstar.android.tvapi.common.TvManager;
import com.mstar.android.tvapi.common.exception.TvCommonException;
import com.lanvolor.android.irene.utils.report.Log;

public class MstarFirmwareInfo implements FirmwareInfo {

    public static final String TAG = MstarFirmwareInfo.class.getName();

    @Override
    public String getVersionInfo() {
        try {
            return TvManager.getInstance().getEnvironment("SUPERNOVA_VER");
        } catch (Throwable t) {
            // Any Throwable, including a missing vendor class, is printed and becomes null.
            t.printStackTrace();
            return null;
        }
    }

    @Override
    public String getVersion() {
        String versionInfo = this.getVersionInfo();
        // Characters 10 to 13 are returned, and a non-empty value shorter than 14 characters makes
        // substring throw. Null or empty input gives an empty string, while getVersionCode gives
        // null.
        if (versionInfo != null && !versionInfo.isEmpty())
            return versionInfo.substring(10, 14);
        else
            return "";
    }

    @Override
    public String getVersionCode() {
        String versionInfo = this.getVersionInfo();
        if (versionInfo != null && !versionInfo.isEmpty())
            return versionInfo.substring(0, 10);
        else
            return null;
    }

    @Override
    public boolean isDigitalSignatureEnabled() {
        try {
            String result = TvManager.getInstance().getEnvironment("DIGITAL_SIGNATURE");
            // Only the exact value "1" counts as enabled; null or any other value gives false.
            return (result != null && result.equals("1"));
        } catch (TvCommonException e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }
}
