/*
 * Performs one connectivity check through NetworkUtils.isOnline in doInBackground and turns the
 * boolean into Online or Offline in onPostExecute, which AsyncTask runs on the main thread.
 */
package com.lanvolor.android.irene.utils.network;

import android.os.AsyncTask;

import com.lanvolor.android.irene.utils.NetworkUtils;

public class NetworkStatusTask extends AsyncTask<Void, Void, Boolean> {

    private NetworkListener mListener;

    public NetworkStatusTask(NetworkListener l) {
        mListener = l;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return NetworkUtils.isOnline();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // A null listener simply drops the result.
        if (mListener != null) {
            mListener.onResult(result ? NetworkState.Online : NetworkState.Offline);
        }
    }

}
