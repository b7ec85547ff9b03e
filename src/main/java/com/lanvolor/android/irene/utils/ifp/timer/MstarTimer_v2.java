/*
 * Provides the same power-on and power-off timer operations by calling the vendor timer manager
 * and period enum directly, fetching the manager singleton again in every method. Getters and
 * enable toggles return false or null when the manager is null. Each setter enables or disables
 * the timer depending on whether the period is Off, writes the time if one is given, then writes
 * the period, and stops at the first step that reports false.
 */
package com.lanvolor.android.irene.utils.ifp.timer;

import android.text.format.Time;

import com.mstar.android.tv.TvTimerManager;
import com.mstar.android.tvapi.common.vo.EnumTimerPeriod;
import com.lanvolor.android.irene.utils.report.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Implementation of System Timer for Mstar TV
 */

public class MstarTimer_v2 implements SystemTimer {
    public static final String TAG = MstarTimer_v2.class.getName();

    /**
     * Looks up the recordex timer period for an mstar period
     */
    private TimerPeriod mstarTimerPeriodToRecordexTimerPeriod(EnumTimerPeriod value) throws NoSuchElementException {
        // Enum constants are unique, so == matches exactly; for example, EN_Timer_Once gives Once.
        // No match throws NoSuchElementException, which the period getters catch.
        for (Map.Entry<TimerPeriod, EnumTimerPeriod> entry: RecordexTimerPeriodToMstarTimerPeriod.entrySet()) {
            if (entry.getValue() == value)
                return entry.getKey();
        }
        throw new NoSuchElementException();
    }

    /**
     * Map from recordex timer period to mstar period identificator
     */
    private static final HashMap<TimerPeriod, EnumTimerPeriod> RecordexTimerPeriodToMstarTimerPeriod = new HashMap<TimerPeriod, EnumTimerPeriod>() {{
        // Eight entries. The setters look periods up here, so a period absent from the map passes
        // null to the vendor setter.
        put(TimerPeriod.Off, EnumTimerPeriod.EN_Timer_Off);
        put(TimerPeriod.Once, EnumTimerPeriod.EN_Timer_Once);
        put(TimerPeriod.Everyday, EnumTimerPeriod.EN_Timer_Everyday);
        put(TimerPeriod.Mon2Fri, EnumTimerPeriod.EN_Timer_Mon2Fri);
        put(TimerPeriod.Mon2Sat, EnumTimerPeriod.EN_Timer_Mon2Sat);
        put(TimerPeriod.Sat2Sun, EnumTimerPeriod.EN_Timer_Sat2Sun);
        put(TimerPeriod.Sun, EnumTimerPeriod.EN_Timer_Sun);
        put(TimerPeriod.Num, EnumTimerPeriod.EN_Timer_Num);
    }};

    @Override
    public boolean isOnTimerEnabled() {
        final TvTimerManager tvTimerManager = TvTimerManager.getInstance();
        // A null manager reads as disabled instead of throwing.
        return (tvTimerManager == null) ? false : tvTimerManager.isOnTimerEnable();
    }

    @Override
    public boolean setOnTimerEnabled(boolean value) {
        Log.d(TAG, "setOnTimerEnable value:" + String.valueOf(value));
        final TvTimerManager tvTimerManager = TvTimerManager.getInstance();
        return (tvTimerManager == null) ? false : tvTimerManager.setOnTimerEnable(value);
    }

    @Override
    public Date getTimerOn() {
        final TvTimerManager tvTimerManager = TvTimerManager.getInstance();
        if (tvTimerManager == null)
            return null;

        // Unlike the period getters, nothing here is caught, so an exception from the vendor call
        // or a null Time reaches the caller. toMillis(true) lets Time work out daylight saving
        // itself.
        Time time = tvTimerManager.getTvOnTimer();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time.toMillis(true));
        return calendar.getTime();
    }

    @Override
    public TimerPeriod getTimerOnPeriod() {
        final TvTimerManager tvTimerManager = TvTimerManager.getInstance();
        if (tvTimerManager == null)
            return null;

        try {
            return mstarTimerPeriodToRecordexTimerPeriod(tvTimerManager.getOnTimerPreiod());
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
        return null;
    }

    @Override
    public boolean setTimerOn(Date date, TimerPeriod period) {
        Log.d(TAG, "setTimerOn date:" + ((date != null) ? date.toString() : "null") + ", period:" + ((period != null) ? period.toString() : "null"));
        final TvTimerManager tvTimerManager = TvTimerManager.getInstance();
        // The timer is enabled exactly when the period is not Off, so a null period enables it
        // too. This call returns false when its own getInstance yields null, which stops the
        // method before the manager below is used.
        if (!setOnTimerEnabled((TimerPeriod.Off != period)))
            return false;

        if (date != null) {
            // Starting from the TV's current time keeps the fields not copied below, such as the
            // time zone. Months count from 0 in both Calendar and Time.
            Time time = tvTimerManager.getCurrentTvTime();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            time.year = calendar.get(Calendar.YEAR);
            time.month = calendar.get(Calendar.MONTH);
            time.monthDay = calendar.get(Calendar.DAY_OF_MONTH);
            time.hour = calendar.get(Calendar.HOUR_OF_DAY);
            time.minute = calendar.get(Calendar.MINUTE);
            time.second = calendar.get(Calendar.SECOND);

            // Each failed step returns at once and leaves earlier steps applied; for example, the
            // enable flag stays set if the time write fails.
            if (!tvTimerManager.setTvOnTimer(time))
                return false;
        }

        // The period is written last, even with no date, so a null date changes only the flag and
        // the period.
        if (!tvTimerManager.setOnTimerPreiod(RecordexTimerPeriodToMstarTimerPeriod.get(period)))
            return false;

        return true;
    }

    @Override
    public boolean resetTimerOn() {
        final TvTimerManager tvTimerManager = TvTimerManager.getInstance();
        // The result of disabling is ignored. The return value reports only whether the period was
        // set to Off, and is false when there is no manager.
        setOnTimerEnabled(false);
        return tvTimerManager != null && tvTimerManager.setOnTimerPreiod(RecordexTimerPeriodToMstarTimerPeriod.get(TimerPeriod.Off));
    }

    @Override
    public boolean isOffTimerEnabled() {
        final TvTimerManager tvTimerManager = TvTimerManager.getInstance();
        return (tvTimerManager == null) ? false : tvTimerManager.isOffTimerEnable();
    }

    @Override
    public boolean setOffTimerEnabled(boolean value) {
        Log.d(TAG, "setOffTimerEnable value:" + String.valueOf(value));
        final TvTimerManager tvTimerManager = TvTimerManager.getInstance();
        return (tvTimerManager == null) ? false : tvTimerManager.setOffTimerEnable(value);
    }

    @Override
    public Date getTimerOff() {
        final TvTimerManager tvTimerManager = TvTimerManager.getInstance();
        if (tvTimerManager == null)
            return null;

        Time time = tvTimerManager.getTvOffTimer();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time.toMillis(true));
        return calendar.getTime();
    }

    @Override
    public TimerPeriod getTimerOffPeriod() {
        final TvTimerManager tvTimerManager = TvTimerManager.getInstance();
        if (tvTimerManager == null)
            return null;

        try {
            return mstarTimerPeriodToRecordexTimerPeriod(tvTimerManager.getOffTimerPreiod());
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
        return null;
    }

    @Override
    public boolean setTimerOff(Date date, TimerPeriod period) {
        Log.d(TAG, "setTimerOff date:" + ((date != null) ? date.toString() : "null") + ", period:" + ((period != null) ? period.toString() : "null"));
        final TvTimerManager tvTimerManager = TvTimerManager.getInstance();
        // Same order and stopping rules as setTimerOn, applied to the off timer.
        if (!setOffTimerEnabled((TimerPeriod.Off != period)))
            return false;

        if (date != null) {
            Time time = tvTimerManager.getCurrentTvTime();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            time.year = calendar.get(Calendar.YEAR);
            time.month = calendar.get(Calendar.MONTH);
            time.monthDay = calendar.get(Calendar.DAY_OF_MONTH);
            time.hour = calendar.get(Calendar.HOUR_OF_DAY);
            time.minute = calendar.get(Calendar.MINUTE);
            time.second = calendar.get(Calendar.SECOND);

            if (!tvTimerManager.setTvOffTimer(time))
                return false;
        }

        if (!tvTimerManager.setOffTimerPreiod(RecordexTimerPeriodToMstarTimerPeriod.get(period)))
            return false;

        return true;
    }

    @Override
    public boolean resetTimerOff() {
        final TvTimerManager tvTimerManager = TvTimerManager.getInstance();
        // As in resetTimerOn, only the period write decides the result.
        setOffTimerEnabled(false);
        return tvTimerManager != null && tvTimerManager.setOffTimerPreiod(RecordexTimerPeriodToMstarTimerPeriod.get(TimerPeriod.Off));
    }
}
