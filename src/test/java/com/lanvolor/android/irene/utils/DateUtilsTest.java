/*
 * Checks DateUtils' string-to-time conversions against local, GMT and UTC expectations, and checks
 * FloatingTimer's scheduling. mCommand counts every run in mRuns and the runs on the test thread
 * in mOnCaller, which tells a run made on the caller apart from a run on the timer's own thread.
 * tearDown shuts the timer down so that no timer thread keeps running after a test.
 */
package com.lanvolor.android.irene.utils;

import static com.lanvolor.android.irene.StandIns.await;
import static com.lanvolor.android.irene.StandIns.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

// DateUtils' local formats take the default zone at class load, and so does local() here
@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {
    private final FloatingTimer mTimer = new FloatingTimer();
    /**
     * Captured during construction, which JUnit does on the thread that runs the test.
     */
    private final Thread mCaller = Thread.currentThread();
    private final AtomicInteger mRuns = new AtomicInteger();
    private final AtomicInteger mOnCaller = new AtomicInteger();
    private final Runnable mCommand = () -> {
        mRuns.incrementAndGet();
        if (Thread.currentThread() == mCaller) {
            mOnCaller.incrementAndGet();
        }
    };

    @After
    public void tearDown() {
        mTimer.shutdown();
    }

    private static long local(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current seconds and milliseconds that set() would leave. The month is
        // 0-based, so local(2026, 3, 1, 0, 0) is midnight at the start of March 1 in the default
        // zone.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    @Test
    public void conversionsKeepTheirZones() throws Exception {
        assertEquals(local(2026, 3, 1, 0, 0), DateUtils.getYear("2026-03-01"));
        // 20513 days after the epoch at 86 400 000 ms a day gives 1772323200000, which is midnight
        // UTC at the start of the same day.
        assertEquals(1772323200000L, DateUtils.getYearGMT("2026-03-01"));
        // A time-only string lands on the epoch day, so "01:30:00" in GMT is 3 600 000 + 1 800 000
        // = 5 400 000 ms.
        assertEquals(3600000L + 30 * 60000L, DateUtils.getDateTimeGMT("01:30:00"));
        // "07:30" as HH:mm in UTC gives 7 × 3 600 000 + 30 × 60 000 = 27 000 000 ms. "7h30" does
        // not fit that pattern and is expected to give null.
        assertEquals(7 * 3600000L + 30 * 60000L, DateUtils.getIfpPowerOffUTC("07:30").getTime());
        assertEquals(3600000L + 30 * 60000L, DateUtils.getDateTimeUTC("01:30:00"));
        long now = System.currentTimeMillis();
        long inUTC = DateUtils.getDateInUTC("yyyy-MM-dd HH:mm:ss").getTime();
        // Expected to equal now shifted back by the zone offset, with 2 s of slack for the calls
        // in between. In UTC+2 that is about now − 7 200 000.
        assertTrue(Math.abs(now - TimeZone.getDefault().getOffset(now) - inUTC) < 2000);

        String roundtrip = DateUtils.getRoundtripTime(1772323200000L);
        // Z parses the numeric offset that the round-trip string carries, so the instant survives
        // in any default zone.
        assertEquals(1772323200000L, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(roundtrip).getTime());

        // An unparsable date is expected to give 0 and not throw.
        assertEquals(0, DateUtils.getYear("March"));
        assertNull(DateUtils.getIfpPowerOffUTC("7h30"));
    }

    @Test
    public void timerRepeatsRunsNowOnTheCallerAndShutsDown() throws Exception {
        // With true, the command has already run once on this thread when schedule returns. Later
        // runs come from the timer's thread.
        mTimer.schedule(mCommand, true, 20, 5, TimeUnit.MILLISECONDS);
        assertEquals(1, mOnCaller.get());
        await(() -> mRuns.get() >= 3);
        // runNow also runs on the caller, which raises mOnCaller to 2.
        mTimer.runNow();
        assertEquals(2, mOnCaller.get());
        int now = mRuns.get();
        await(() -> mRuns.get() >= now + 2);

        mTimer.shutdown();
        assertTrue(mTimer.isShutdown());
        // Gives a run already in progress time to finish before the baseline is taken.
        pass(100);
        int after = mRuns.get();
        mTimer.runNow();
        pass(200);
        assertEquals(2, mOnCaller.get());
        // After shutdown, neither runNow nor the timer may run the command: both counters stay
        // put.
        assertEquals(after, mRuns.get());
    }

    @Test
    public void aCommandScheduledWhileTheLastOneRunsHasOneCycle() throws Exception {
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        mTimer.schedule(() -> {
            running.countDown();
            while (true) {
                try {
                    release.await();
                    return;
                } catch (InterruptedException e) {
                    // schedule() below interrupts it; it ends when released
                }
            }
        }, false, 10, 0, TimeUnit.MILLISECONDS);
        // Ensures the first command is inside its body before the second one is scheduled.
        running.await();
        // Scheduled while the first command runs. Within 1.5 s it must run exactly once: never, or
        // twice, fails. The first command does not touch mRuns.
        mTimer.schedule(mCommand, false, 1000, 0, TimeUnit.MILLISECONDS);
        release.countDown();

        pass(1500);
        assertEquals(1, mRuns.get());
    }
}
