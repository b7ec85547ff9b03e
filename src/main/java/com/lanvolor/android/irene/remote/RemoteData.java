package com.lanvolor.android.irene.remote;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object exchanged with the server as JSON.
 */
public interface RemoteData {
    void parseJSON(JSONObject jsonObject) throws JSONException;
    JSONObject toJSON();
}
