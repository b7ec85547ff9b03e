/*
 * Stand-in for the panel vendor's SDK (com.mstar.android.tv), which the panel supplies at run time;
 * it exists only so the app compiles and runs off the panel. State is kept in memory: the on and
 * off timers, their periods and enable switches as last set (at first: now, EN_Timer_Off,
 * disabled). Every change is printed to System.out. MstarTimer_v2 calls it directly and
 * MstarTimer_v1 through reflection, so the names (the vendor's "Preiod" included), the parameter
 * types and the public static getInstance must stay as they are.
 */
package com.mstar.android.tv;

import android.text.format.Time;

import com.mstar.android.tvapi.common.vo.EnumTimerPeriod;

import java.util.Locale;

public class TvTimerManager {

    private static TvTimerManager sInstance;

    private final Time mOnTimer;
    private final Time mOffTimer;
    private EnumTimerPeriod mOnTimerPeriod = EnumTimerPeriod.EN_Timer_Off;
    private EnumTimerPeriod mOffTimerPeriod = EnumTimerPeriod.EN_Timer_Off;
    private boolean mOnTimerEnabled;
    private boolean mOffTimerEnabled;

    private TvTimerManager() {
        mOnTimer = getCurrentTvTime();
        mOffTimer = getCurrentTvTime();
    }

    public static synchronized TvTimerManager getInstance() {
        if (sInstance == null) {
            sInstance = new TvTimerManager();
        }
        return sInstance;
    }

    // set(currentTimeMillis) rather than setToNow, which under Robolectric follows its fake clock.
    public Time getCurrentTvTime() {
        Time time = new Time();
        time.set(System.currentTimeMillis());
        return time;
    }

    public synchronized boolean isOnTimerEnable() {
        return mOnTimerEnabled;
    }

    public synchronized boolean setOnTimerEnable(boolean enable) {
        mOnTimerEnabled = enable;
        System.out.println("mstar: on timer enabled=" + enable);
        return true;
    }

    public synchronized Time getTvOnTimer() {
        return new Time(mOnTimer);
    }

    public synchronized boolean setTvOnTimer(Time time) {
        mOnTimer.set(time);
        System.out.println("mstar: on timer set " + describe(mOnTimer));
        return true;
    }

    public synchronized EnumTimerPeriod getOnTimerPreiod() {
        return mOnTimerPeriod;
    }

    public synchronized boolean setOnTimerPreiod(EnumTimerPeriod period) {
        mOnTimerPeriod = period;
        System.out.println("mstar: on timer period " + period);
        return true;
    }

    public synchronized boolean isOffTimerEnable() {
        return mOffTimerEnabled;
    }

    public synchronized boolean setOffTimerEnable(boolean enable) {
        mOffTimerEnabled = enable;
        System.out.println("mstar: off timer enabled=" + enable);
        return true;
    }

    public synchronized Time getTvOffTimer() {
        return new Time(mOffTimer);
    }

    public synchronized boolean setTvOffTimer(Time time) {
        mOffTimer.set(time);
        System.out.println("mstar: off timer set " + describe(mOffTimer));
        return true;
    }

    public synchronized EnumTimerPeriod getOffTimerPreiod() {
        return mOffTimerPeriod;
    }

    public synchronized boolean setOffTimerPreiod(EnumTimerPeriod period) {
        mOffTimerPeriod = period;
        System.out.println("mstar: off timer period " + period);
        return true;
    }

    // Formatted from the fields, as Time.format needs the platform's resources.
    private static String describe(Time time) {
        return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
                time.year, time.month + 1, time.monthDay, time.hour, time.minute, time.second);
    }
}
