/*
 * Puts the three SystemTimer implementations through one shared routine: set both timers with each
 * period, read the periods back, enable both, read the times, and reset. at() builds a time on the
 * next day, and hourMinute prints it without zero padding. The firmware test reads Tools' default
 * version and code, then builds MstarFirmwareInfo from a system property that it clears
 * afterwards.
 */
package com.lanvolor.android.irene.utils.ifp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvolor.android.irene.utils.Tools;
import com.lanvolor.android.irene.utils.ifp.info.MstarFirmwareInfo;
import com.lanvolor.android.irene.utils.ifp.timer.MstarTimer_v1;
import com.lanvolor.android.irene.utils.ifp.timer.MstarTimer_v2;
import com.lanvolor.android.irene.utils.ifp.timer.PrimaTimer;
import com.lanvolor.android.irene.utils.ifp.timer.SystemTimer;
import com.lanvolor.android.irene.utils.ifp.timer.SystemTimer.TimerPeriod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

/**
 * The SystemTimer classes against the vendor stand-ins, and the firmware version they report.
 */
@RunWith(RobolectricTestRunner.class)
public class TimersTest {
    private static Date at(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // The next day, so the time is later than now whatever the current hour. Seconds and
        // milliseconds keep their current values.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTime();
    }

    private static String hourMinute(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // No padding: 19:05 prints as "19:5", and 6:45 as "6:45".
        return calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
    }

    private static void setReadAndReset(SystemTimer timer) {
        // Each period overwrites the one before, so after the loop both timers hold Sun with the
        // times from the last call.
        for (TimerPeriod period : new TimerPeriod[]{TimerPeriod.Once, TimerPeriod.Everyday, TimerPeriod.Mon2Fri,
                TimerPeriod.Mon2Sat, TimerPeriod.Sat2Sun, TimerPeriod.Sun}) {
            assertTrue(timer.setTimerOn(at(6, 45), period));
            assertEquals(period, timer.getTimerOnPeriod());
            assertTrue(timer.setTimerOff(at(19, 5), period));
            assertEquals(period, timer.getTimerOffPeriod());
        }
        // as PowerManager does: Prima's timers keep their switch as last set
        timer.setOnTimerEnabled(true);
        timer.setOffTimerEnabled(true);
        assertTrue(timer.isOnTimerEnabled());
        assertEquals("6:45", hourMinute(timer.getTimerOn()));
        assertTrue(timer.isOffTimerEnabled());
        assertEquals("19:5", hourMinute(timer.getTimerOff()));

        timer.resetTimerOn();
        timer.resetTimerOff();
        // Resetting is expected to switch both timers off.
        assertFalse(timer.isOnTimerEnabled());
        assertFalse(timer.isOffTimerEnabled());
    }

    @Test
    public void eachTimerSetsReadsAndResetsBothTimersWithTheirPeriods() {
        setReadAndReset(new PrimaTimer());
        setReadAndReset(new MstarTimer_v1());
        // MstarTimer_v1 is expected to reject a null period by returning false.
        assertFalse(new MstarTimer_v1().setTimerOn(at(6, 45), null));
        setReadAndReset(new MstarTimer_v2());
        // A new MstarTimer_v2 is expected to report Off before anything is set.
        assertEquals(TimerPeriod.Off, new MstarTimer_v2().getTimerOnPeriod());
    }

    @Test
    public void theFirmwareVersionComesFromThePlatformsInfo() {
        // The values expected when no vendor property is set.
        assertEquals("0100", Tools.getSystemVersion());
        assertEquals("IFP0000001", Tools.getSystemVersionCode());
        System.setProperty("mstar.env.SUPERNOVA_VER", "MST00000420207");
        try {
            // From "MST00000420207" the test expects its last four characters as the version and
            // the first ten as the code.
            assertEquals("0207", new MstarFirmwareInfo().getVersion());
            assertEquals("MST0000042", new MstarFirmwareInfo().getVersionCode());
        } finally {
            // Cleared in finally so that a failed assertion does not leave the property for later
            // tests in the same JVM.
            System.clearProperty("mstar.env.SUPERNOVA_VER");
        }
    }
}
