/*
 * Holds four fields read from JSON under "ver", "url", "md5" and "size" and written back under the
 * same keys; toString gives that JSON text. parseJSON sets the fields one at a time, so a missing
 * or mistyped key throws JSONException after the earlier fields have already changed.
 */
package com.lanvolor.android.irene.remote;

import com.lanvolor.android.irene.utils.report.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OTA server's offer of a recovery image.
 */
public class RecoveryInfo implements RemoteData {
    private static final String TAG = RecoveryInfo.class.getName();

    public static final String version_property = "ver";
    public static final String url_property = "url";
    public static final String md5_property = "md5";
    public static final String size_property = "size";

    private int mVersion;
    private String mUrl;
    private String mMd5;
    /**
     * A long, so sizes beyond the int limit of about 2 GiB fit.
     */
    private long mSize;

    public int getVersion() {
        return mVersion;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getMd5() {
        return mMd5;
    }

    public long getSize() {
        return mSize;
    }

    @Override
    public void parseJSON(JSONObject jsonObject) throws JSONException {
        mVersion = jsonObject.getInt(version_property);
        mUrl = jsonObject.getString(url_property);
        mMd5 = jsonObject.getString(md5_property);
        // org.json getLong also accepts a numeric string or a fractional number, which it
        // truncates.
        mSize = jsonObject.getLong(size_property);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(version_property, mVersion);
            jsonObject.put(url_property, mUrl);
            jsonObject.put(md5_property, mMd5);
            jsonObject.put(size_property, mSize);
        } catch (JSONException e) {
            // A failing put is only logged, and the partial object is returned.
            Log.e(TAG, e.toString());
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        // Logging a RecoveryInfo prints its JSON form.
        return toJSON().toString();
    }
}
