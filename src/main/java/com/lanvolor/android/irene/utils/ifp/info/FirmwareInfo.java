/*
 * Contract for reading a raw firmware version string, its parts and signature setting.
 */
package com.lanvolor.android.irene.utils.ifp.info;

public interface FirmwareInfo {
    public String getVersionInfo();
    public String getVersion();
    public String getVersionCode();
    public boolean isDigitalSignatureEnabled();
}
