/*
 * Stand-in for the panel vendor's SDK (cn.iprima.sdk), which the panel supplies at run time; it
 * exists only so the app compiles and runs off the panel. A timer as PrimaTimer builds and reads
 * it: repeat code, weekday mask, hour and minute.
 */
package cn.iprima.sdk.beans;

public class Timer {

    private final int mRepeat;
    private final int mPeriod;
    private final int mHour;
    private final int mMinute;

    public Timer(int repeat, int period, int hour, int minute) {
        mRepeat = repeat;
        mPeriod = period;
        mHour = hour;
        mMinute = minute;
    }

    public int getRepeat() {
        return mRepeat;
    }

    public int getPeriod() {
        return mPeriod;
    }

    public int getHour() {
        return mHour;
    }

    public int getMinute() {
        return mMinute;
    }
}
