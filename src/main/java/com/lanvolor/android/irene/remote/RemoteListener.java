package com.lanvolor.android.irene.remote;

import com.android.volley.VolleyError;

/**
 * Receives the parsed answer of one server call, or its error.
 */
public interface RemoteListener {
    void onResponse(ServiceResponse response);
    void onError(VolleyError error);
}
