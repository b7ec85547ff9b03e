/*
 * Shares one network-state watcher across the app. The first registered listener starts a
 * 30-second poll, and each tick launches a NetworkStatusTask unless the previous one is still
 * running. A result that differs from the stored state replaces it and is pushed to every
 * listener. Removing the last listener cancels the task and stops the timer; pause and resume only
 * stop and restart the timer.
 */
package com.lanvolor.android.irene.utils.network;

import android.os.AsyncTask;

import com.lanvolor.android.irene.utils.FloatingTimer;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class NetworkConnect {

    static final private String TAG = NetworkConnect.class.getSimpleName();

    static final private NetworkConnect mInstance = new NetworkConnect();

    private NetworkStatusTask mTask;
    private FloatingTimer mTimer;
    private NetworkState mLastNetworkState;
    private ArrayList<NetworkListener> mListeners;

    static public NetworkConnect getInstance() { return mInstance; }

    private NetworkConnect() {
        mTask = null;
        mLastNetworkState = NetworkState.Undefined;
        mListeners = new ArrayList<NetworkListener>();
    }

    /**
     * Duplicate listeners are ignored, and only the step from zero to one listener starts
     * watching.
     */
    public void addListener(NetworkListener l) {
        if (mListeners.contains(l)) {
            return;
        }
        boolean empty = mListeners.isEmpty();
        mListeners.add(l);
        if (empty) {
            startWatch();
        }
    }

    public void removeListener(NetworkListener l) {
        if (mListeners.contains(l)) {
            mListeners.remove(l);
        }
        if (mListeners.isEmpty()) {
            stopWatch();
        }
    }

    /**
     * Listeners run in registration order on the thread that delivered the result, which for
     * NetworkStatusTask is the main thread.
     */
    private void networkStateChangedCommit() {
        for (NetworkListener l:mListeners) {
            l.onResult(mLastNetworkState);
        }
    }

    public void startWatch() {
        // A non-null timer means polling is already active, so repeated calls do not start a
        // second poll.
        if (mTimer != null) {
            return;
        }
        mTimer = new FloatingTimer();
        // Poll the network status every 30 seconds, notifying listeners on change
        mTimer.schedule(new Runnable() {
            @Override
            public void run() {
                // Skipping while a task runs keeps checks from piling up when one outlasts the
                // interval.
                if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
                    return;
                }
                mTask = new NetworkStatusTask(new NetworkListener() {
                    @Override
                    public void onResult(NetworkState state) {
                        // mLastNetworkState starts as Undefined, so the first Online or Offline
                        // result always notifies; later identical results are dropped.
                        if (mLastNetworkState != state) {
                            mLastNetworkState = state;
                            networkStateChangedCommit();
                        }
                    }
                });
                mTask.execute();
            }

        }, true, 30, 0, TimeUnit.SECONDS);
    }

    public void stopWatch() {
        if (mTask != null) {
            // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so its result
            // never reaches listeners.
            if (!mTask.isCancelled() && mTask.getStatus() != AsyncTask.Status.FINISHED) {
                mTask.cancel(true);
            }
            mTask = null;
        }
        if (mTimer != null) {
            mTimer.shutdown();
        }
        mTimer = null;
    }

    public NetworkState getNetworkState() {
        return mLastNetworkState;
    }

    /**
     * Unlike stopWatch, keeps listeners and any started task, which can still deliver its result;
     * resume then creates a fresh timer.
     */
    public void pause() {
        if (mTimer != null) {
            mTimer.shutdown();
        }
        mTimer = null;
    }

    public void resume() {
        startWatch();
    }

    public boolean isOnline() { return mLastNetworkState == NetworkState.Online; }
}
