/*
 * Declares an on timer and an off timer, each with an enable flag, a time of day and a repeat
 * period; the setters return a boolean result.
 */
package com.lanvolor.android.irene.utils.ifp.timer;

import java.util.Date;

public interface SystemTimer {

    /**
     * Repeat patterns for a timer; PrimaTimer maps each one to device codes.
     */
    enum TimerPeriod {
        Off,
        Once,
        Everyday,
        Mon2Fri,
        Mon2Sat,
        Sat2Sun,
        Sun,
        Num
    }

    boolean isOnTimerEnabled();
    boolean setOnTimerEnabled(boolean enable);
    Date getTimerOn();
    TimerPeriod getTimerOnPeriod();
    boolean setTimerOn(Date date, TimerPeriod period);
    boolean resetTimerOn();
    boolean isOffTimerEnabled();
    boolean setOffTimerEnabled(boolean enable);
    Date getTimerOff();
    TimerPeriod getTimerOffPeriod();
    boolean setTimerOff(Date date, TimerPeriod period);
    boolean resetTimerOff();

}
