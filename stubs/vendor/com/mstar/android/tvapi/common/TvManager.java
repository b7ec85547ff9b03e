/*
 * Stand-in for the panel vendor's SDK (com.mstar.android.tvapi), which the panel supplies at run
 * time; it exists only so the app compiles and runs off the panel. It keeps no state in memory of
 * its own: an environment variable is read from the Java system property "mstar.env.<name>", so a
 * run chooses the firmware strings.
 */
package com.mstar.android.tvapi.common;

import com.mstar.android.tvapi.common.exception.TvCommonException;

public class TvManager {

    private static final TvManager INSTANCE = new TvManager();

    private TvManager() {
    }

    public static TvManager getInstance() {
        return INSTANCE;
    }

    /**
     * "SUPERNOVA_VER" defaults to a version string (code in characters 0-9, version in 10-13);
     * any other unset name gives null.
     */
    public String getEnvironment(String name) throws TvCommonException {
        return System.getProperty("mstar.env." + name, "SUPERNOVA_VER".equals(name) ? "IFP0000001" + "0100" : null);
    }
}
