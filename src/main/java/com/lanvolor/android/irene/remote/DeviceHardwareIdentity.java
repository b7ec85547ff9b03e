/*
 * Holds a device's MAC and Android id with a fixed version and type, and supports conversion to
 * JSON only. It writes full key names rather than the short keys Device uses.
 */
package com.lanvolor.android.irene.remote;

import com.lanvolor.android.irene.utils.report.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHardwareIdentity implements RemoteData {
    private static String TAG = DeviceHardwareIdentity.class.getCanonicalName();

    public static final String deviceHardwareIdentity_property = "dhi";

    private String mVersion = "1";
    private Device.Type mType = Device.Type.Ifp;
    private String mMac = "02:00:00:00:00:00";
    private String mAndroidId = "";

    /**
     * Package-private, so only code in this package can build instances; both values are stored as
     * given.
     */
    DeviceHardwareIdentity(String mac, String androidId) {
        mMac = mac;
        mAndroidId = androidId;
    }

    // Getters zone

    public String getMac() {
        return mMac;
    }

    /**
     * Always throws, so this object cannot be read back from JSON.
     */
    @Override
    public void parseJSON(JSONObject jsonObject) throws JSONException {
        throw new RuntimeException("This method isn't implemented");
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("version", mVersion);
            // Written as the Device.Type ordinal, which is 0 for Ifp.
            json.put("type", mType.ordinal());
            json.put("mac", mMac);
            json.put("androidId", mAndroidId);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        return json;
    }
}
