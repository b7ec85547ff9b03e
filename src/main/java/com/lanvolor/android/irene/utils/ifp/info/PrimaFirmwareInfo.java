/*
 * Reads firmware details through the vendor SDK. System info entry 0 is the raw version string,
 * and each call slices it again: characters 0 to 9 give the version code and 10 to 13 give the
 * version.
 */
package com.lanvolor.android.irene.utils.ifp.info;

import cn.iprima.sdk.TvManager;

public class PrimaFirmwareInfo implements FirmwareInfo {

    @Override
    public String getVersionInfo() {
        try {
            return TvManager.getInstance().getSystemSetting().getSystemInfo(0);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    @Override
    public String getVersion() {
        String versionInfo = this.getVersionInfo();
        // Null or empty info gives null, and a value shorter than 14 characters makes substring
        // throw.
        if (versionInfo != null && !versionInfo.isEmpty())
            return versionInfo.substring(10, 14);

        return null;
    }

    @Override
    public String getVersionCode() {
        String versionInfo = this.getVersionInfo();
        if (versionInfo != null && !versionInfo.isEmpty())
            return versionInfo.substring(0, 10);

        return null;
    }

    @Override
    public boolean isDigitalSignatureEnabled() {
        return TvManager.getInstance().getSystemSetting().isDigitalSignture();
    }
}
