/*
 * Runs a command repeatedly on one background thread, waiting interval plus a random jitter of up
 * to offset either way before each run. schedule cancels any pending run, drops the current
 * wrapper runnable and stores the new command, interval, offset and unit. reschedule wraps the
 * command in a runnable that runs it and queues the next run. runNow cancels the pending run and
 * runs the wrapper on the caller's thread, which also queues the next one. After shutdown the
 * executor rejects further scheduling.
 */
package com.lanvolor.android.irene.utils;

import com.lanvolor.android.irene.utils.report.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class FloatingTimer {
    private static final String TAG = FloatingTimer.class.getName();

    private final ScheduledExecutorService mExecutorService;
    private Runnable mCommand;
    private volatile Runnable mRunnable;
    private long mOffset;
    private long mInterval;
    private TimeUnit mUnit;
    private ScheduledFuture<?> mScheduledFuture;

    public FloatingTimer() {
        mExecutorService = Executors.newSingleThreadScheduledExecutor();
    }

    private long getRandomOffset() {
        // Maps [0,1) onto [-mOffset, mOffset): with mOffset 100, 0.75 gives 150 - 100 = 50.
        double rand = Math.random(); // random value 0..1
        rand = rand * 2 * mOffset;
        rand -= mOffset;
        return Math.round(rand);
    }

    private void reschedule(long delay) {
        if (mRunnable == null) {
            // The wrapper is created once per schedule call, since schedule clears mRunnable; its
            // identity marks which cycle is current.
            mRunnable = new Runnable() {
                public void run() {
                    if (mCommand != null) {
                        mCommand.run();
                        // A schedule call made meanwhile has started its own cycle.
                        if (mRunnable == this) {
                            reschedule(mInterval + getRandomOffset());
                        }
                    }
                }
            };
        }
        mScheduledFuture = mExecutorService.schedule(mRunnable, delay, mUnit);
    }

    public void schedule(final Runnable command, long delay) {
        // Jitter defaults to 10% of delay, truncated: 1000 gives 100, so runs come 900 to 1100 ms
        // apart, while 5 gives 0 and no jitter.
        int ten_percent = (int) (delay * .1);
        schedule(command, false, delay, ten_percent, TimeUnit.MILLISECONDS);
    }

    public void schedule(final Runnable command, long delay, TimeUnit timeUnit) {
        int ten_percent = (int) (delay * .1);
        schedule(command, false, delay, ten_percent, timeUnit);
    }

    public void schedule(final Runnable command,
                         boolean runImmediate,
                         long interval,
                         long offset,
                         TimeUnit timeUnit) {
        if (mScheduledFuture != null) {
            mScheduledFuture.cancel(true);
        }
        if (mRunnable != null) {
            mRunnable = null;
        }

        mCommand = command;
        mInterval = interval;
        // Capping offset at interval keeps interval plus the jitter at zero or above.
        mOffset = Math.min(offset, interval);
        mUnit = timeUnit;
        // The immediate run happens on the caller's thread, before the first scheduled run.
        if (runImmediate && command != null) {
            command.run();
        }
        reschedule(mInterval + getRandomOffset());
    }

    public void runNow() {
        if (!isShutdown() && !isTerminated()) {
            // Cancelling with interrupt also stops a run in progress; the wrapper then runs
            // synchronously and queues the next run itself, so nothing runs if schedule was never
            // called.
            stop();
            if (mRunnable != null) {
                mRunnable.run();
            }
        }
    }
    public boolean isShutdown() {
         return  mExecutorService == null ? true : mExecutorService.isShutdown();
    }

    public boolean isTerminated() {
        return  mExecutorService == null ? true : mExecutorService.isTerminated();
    }

    private void stop() {
        if (mScheduledFuture != null) {
            mScheduledFuture.cancel(true);
        }
    }

    public void shutdown() {
        Log.i(TAG, "shutdown");
        if (mExecutorService == null) {
            return;
        }
        if (mScheduledFuture != null) {
            mScheduledFuture.cancel(true);
        }
        // Queued runs no longer start; clearing the fields below drops the references to the
        // command.
        mExecutorService.shutdown();

        // Release the references held by the timer
        mRunnable = null;
        mScheduledFuture = null;
        mCommand = null;
    }
}
