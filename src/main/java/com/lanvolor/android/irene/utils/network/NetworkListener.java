/*
 * Callback that receives one NetworkState per delivered check result.
 */
package com.lanvolor.android.irene.utils.network;

public interface NetworkListener {
    void onResult(NetworkState result);
}
