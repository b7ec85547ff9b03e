/*
 * Adapts the SystemTimer contract to TvManager's system settings, which hold one power-on and one
 * power-off Timer. Each Timer stores a repeat code, a weekday mask, an hour and a minute. The two
 * static maps turn a TimerPeriod into those codes on write, and
 * primaTimerPeriodToRecordexTimerPeriod reverses them on read. The on and off methods mirror each
 * other, and the enable flag is kept apart from the stored Timer.
 */
package com.lanvolor.android.irene.utils.ifp.timer;

import cn.iprima.sdk.TvManager;
import cn.iprima.sdk.beans.Timer;

import com.lanvolor.android.irene.utils.report.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public class PrimaTimer implements SystemTimer {

    public static final String TAG = PrimaTimer.class.getCanonicalName();

    /**
     * Repeat code written for each period. Mon2Sat, Sat2Sun and Sun share code 4, so only the
     * weekday mask in the second map tells them apart.
     */
    private static final HashMap<TimerPeriod, Integer> RecordexTimerPeriodToPrimaTimerRepeat
            = new HashMap<TimerPeriod, Integer>() {{
        put(TimerPeriod.Off, 0);
        put(TimerPeriod.Once, 1);
        put(TimerPeriod.Everyday, 2);
        put(TimerPeriod.Mon2Fri, 3);
        put(TimerPeriod.Mon2Sat, 4);
        put(TimerPeriod.Sat2Sun, 4);
        put(TimerPeriod.Sun, 4);
        put(TimerPeriod.Num, 5);
    }};
    // Weekday bit masks used when the repeat value is 4
    private static final HashMap<TimerPeriod, Integer> RecordexTimerPeriodToPrimaTimerPeriod
            = new HashMap<TimerPeriod, Integer>() {{
        // Each mask is a sum of single-day bits: Sun is 64 and Sat2Sun is 96 = 64 + 32, while
        // Mon2Fri's 31 sets the five lowest bits. Everyday and Mon2Fri are written with codes 2
        // and 3, so their masks matter here only when reading a repeat-4 timer.
        put(TimerPeriod.Everyday, 127);
        put(TimerPeriod.Mon2Fri, 31);
        put(TimerPeriod.Mon2Sat, 63);
        put(TimerPeriod.Sat2Sun, 96);
        put(TimerPeriod.Sun, 64);
    }};

    /**
     * With repeat 4 the mask decides, e.g. (4, 63) gives Mon2Sat; otherwise the repeat code alone
     * decides, e.g. (3, 0) gives Mon2Fri. Outside code 4, the codes 0, 1, 2, 3 and 5 each belong
     * to one period, so the HashMap's unordered iteration never has to choose between duplicates.
     * Unknown pairs such as (4, 5) or (7, 0) throw NoSuchElementException.
     */
    private SystemTimer.TimerPeriod primaTimerPeriodToRecordexTimerPeriod(int repeat, int period) throws NoSuchElementException {
        if (4 == repeat) {
            for (Map.Entry<TimerPeriod, Integer> entry : RecordexTimerPeriodToPrimaTimerPeriod.entrySet()) {
                if (entry.getValue() == period) {
                    return entry.getKey();
                }
            }
        } else {
            for (Map.Entry<TimerPeriod, Integer> entry : RecordexTimerPeriodToPrimaTimerRepeat.entrySet()) {
                if (entry.getValue() == repeat) {
                    return entry.getKey();
                }
            }
        }
        throw new NoSuchElementException();
    }

    @Override
    public boolean isOnTimerEnabled() {
        return TvManager.getInstance().getSystemSetting().isOnTimerEnabled();
    }

    @Override
    public boolean setOnTimerEnabled(boolean enable) {
        Log.d(TAG, "setOnTimerEnable value:" + String.valueOf(enable));
        return TvManager.getInstance().getSystemSetting().enableOnTimer(enable);
    }

    @Override
    public Date getTimerOn() {
        Timer timer = TvManager.getInstance().getSystemSetting().getOnTimer();
        if (timer == null) {
            return null;
        } else {
            // Only hour and minute come from the device: the date is today, and seconds and
            // milliseconds stay those of the current moment because the Calendar starts at now.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, timer.getHour());
            calendar.set(Calendar.MINUTE, timer.getMinute());
            return calendar.getTime();
        }
    }

    @Override
    public TimerPeriod getTimerOnPeriod() {
        Timer timer = TvManager.getInstance().getSystemSetting().getOnTimer();
        if (timer == null) {
            return null;
        } else {
            // Returns null both when no timer is stored and when its codes match no period; the
            // lookup failure is only logged.
            try {
                return primaTimerPeriodToRecordexTimerPeriod(timer.getRepeat(), timer.getPeriod());
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return null;
        }
    }

    @Override
    public boolean setTimerOn(Date date, TimerPeriod period) {
        Log.d(TAG, "setTimerOn date:" + (date == null ? "null" : date.toString()) + ", period:" + (period == null ? "null" : period.toString()));
        // A null date leaves the Calendar at now, so the current hour and minute are written.
        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);
        }
        // period must be non-null, since neither map has a null key and unboxing the missing value
        // would throw. Example: 07:30 with Mon2Sat builds Timer(4, 63, 7, 30), while Mon2Fri
        // builds Timer(3, 0, 7, 30).
        int repeat = RecordexTimerPeriodToPrimaTimerRepeat.get(period);
        int periodValue = 4 == repeat ? RecordexTimerPeriodToPrimaTimerPeriod.get(period) : 0;
        Timer timer = new Timer(repeat, periodValue, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        return TvManager.getInstance().getSystemSetting().setOnTimer(timer);
    }

    @Override
    public boolean resetTimerOn() {
        // Only clears the enable flag; the stored Timer is not overwritten.
        return setOnTimerEnabled(false);
    }

    @Override
    public boolean isOffTimerEnabled() {
        return TvManager.getInstance().getSystemSetting().isOffTimerEnabled();
    }

    @Override
    public boolean setOffTimerEnabled(boolean enable) {
        Log.d(TAG, "setOffTimerEnable value:" + String.valueOf(enable));
        return TvManager.getInstance().getSystemSetting().enableOffTimer(enable);
    }

    @Override
    public Date getTimerOff() {
        Timer timer = TvManager.getInstance().getSystemSetting().getOffTimer();
        if (timer == null) {
            return null;
        } else {
            // Same construction as getTimerOn: today's date with the device's hour and minute.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, timer.getHour());
            calendar.set(Calendar.MINUTE, timer.getMinute());
            return calendar.getTime();
        }
    }

    @Override
    public TimerPeriod getTimerOffPeriod() {
        Timer timer = TvManager.getInstance().getSystemSetting().getOffTimer();
        if (timer == null) {
            return null;
        } else {
            // Null on a missing timer or an unmatched code pair, as in getTimerOnPeriod.
            try {
                return primaTimerPeriodToRecordexTimerPeriod(timer.getRepeat(), timer.getPeriod());
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return null;
        }
    }

    @Override
    public boolean setTimerOff(Date date, TimerPeriod period) {
        Log.d(TAG, "setTimerOff date:" + (date == null ? "null" : date.toString()) + ", period:" + (period == null ? "null" : period.toString()));
        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);
        }
        // Same encoding as setTimerOn, e.g. Sat2Sun at 23:00 builds Timer(4, 96, 23, 0).
        int repeat = RecordexTimerPeriodToPrimaTimerRepeat.get(period);
        int periodValue = 4 == repeat ? RecordexTimerPeriodToPrimaTimerPeriod.get(period) : 0;
        Timer timer = new Timer(repeat, periodValue, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        return TvManager.getInstance().getSystemSetting().setOffTimer(timer);
    }

    @Override
    public boolean resetTimerOff() {
        // Disables the off timer without replacing its stored Timer.
        return setOffTimerEnabled(false);
    }

}
