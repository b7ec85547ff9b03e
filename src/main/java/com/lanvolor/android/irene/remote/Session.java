package com.lanvolor.android.irene.remote;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A session token given out by the server; a session is valid when its token is not empty.
 */
public class Session implements RemoteData {
    public static final String token_property = "st";

    private String mToken = "";

    public Session() {
    }

    public Session(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    public boolean isValid() {
        return mToken != null && !mToken.isEmpty();
    }

    @Override
    public void parseJSON(JSONObject jsonObject) throws JSONException {
        mToken = jsonObject.getString(token_property);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(token_property, mToken);
        } catch (JSONException e) {
            // a String value never fails
        }
        return jsonObject;
    }
}
