/*
 * Checks SpyApp.parseDate and formatDate against fixed instants. Text without an offset is read
 * and written in the default zone, while text with an offset or Z keeps that offset.
 */
package com.lanvolor.android.irene.core;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.TimeZone;

// The server's and the USB key's dates, in a +05:30 default zone so local and zoned ones differ
@RunWith(RobolectricTestRunner.class)
public class SpyAppDatesTest {
    // 2026-03-01T10:00:00Z
    private static final long TEN_UTC = 1772359200000L;
    private static final long HOUR = 3600000L;
    /**
     * Holds the default zone found before each test, restored afterwards because
     * TimeZone.setDefault is JVM-wide.
     */
    private TimeZone mZone;

    @Before
    public void setUp() {
        mZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // Cached formats would still carry the previous zone, so they are invalidated after every
        // zone change, both here and in tearDown.
        SpyApp.invalidateDateFormats();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
        SpyApp.invalidateDateFormats();
    }

    @Test
    public void localDatesAreReadAndWrittenInTheDefaultZone() throws Exception {
        Date date = SpyApp.parseDate("2026-03-01T10:00:00.000");
        // In +05:30, 10:00 local is 04:30 UTC, which is TEN_UTC minus five and a half hours.
        // Formatting gives back the same local text, and a null date formats as an empty string.
        assertEquals(TEN_UTC - 5 * HOUR - HOUR / 2, date.getTime());
        assertEquals("2026-03-01T10:00:00.000", SpyApp.formatDate(date));
        assertEquals("", SpyApp.formatDate(null));
        // a USB key's validity
        assertEquals(1767205800000L, SpyApp.parseDate("2026-01-01T00:00:00.000").getTime());
    }

    @Test
    public void zonedDatesKeepTheirOffset() throws Exception {
        // Each offset is applied as written: 10:00+01:00 is 09:00Z (TEN_UTC - HOUR), 10:00-05:00
        // is 15:00Z, and Z is TEN_UTC itself. The colon inside the offset is optional.
        assertEquals(TEN_UTC - HOUR, SpyApp.parseDate("2026-03-01T10:00:00.000+01:00").getTime());
        assertEquals(TEN_UTC - HOUR, SpyApp.parseDate("2026-03-01T10:00:00.000+0100").getTime());
        assertEquals(TEN_UTC + 5 * HOUR, SpyApp.parseDate("2026-03-01T10:00:00.000-05:00").getTime());
        assertEquals(TEN_UTC, SpyApp.parseDate("2026-03-01T10:00:00.000Z").getTime());
        // A seven-digit fraction is accepted and adds 123 ms, the value of its first three digits.
        assertEquals(TEN_UTC - HOUR + 123, SpyApp.parseDate("2026-03-01T10:00:00.1234567+01:00").getTime());
    }
}
