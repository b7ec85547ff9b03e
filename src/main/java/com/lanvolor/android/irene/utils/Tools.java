package com.lanvolor.android.irene.utils;

import android.os.Build;

import com.lanvolor.android.irene.utils.ifp.info.FirmwareInfo;
import com.lanvolor.android.irene.utils.ifp.info.MstarFirmwareInfo;
import com.lanvolor.android.irene.utils.ifp.info.PrimaFirmwareInfo;

/**
 * Firmware facts of the panel, read from the platform's vendor SDK.
 */
public class Tools {

    public static String getSystemVersionInfo() {
        return getFirmwareInfo().getVersionInfo();
    }

    public static String getSystemVersion() {
        return getFirmwareInfo().getVersion();
    }

    public static String getSystemVersionCode() {
        return getFirmwareInfo().getVersionCode();
    }

    // Prima panels run Android O and later, Mstar ones earlier releases.
    private static FirmwareInfo getFirmwareInfo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new PrimaFirmwareInfo();
        }
        return new MstarFirmwareInfo();
    }
}
