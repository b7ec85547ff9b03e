/*
 * Converts between date strings, epoch milliseconds and Date objects using shared static
 * SimpleDateFormat instances, each fixed to one pattern and zone. The parse helpers log failures
 * and return 0 or null instead of throwing, so a 0 may mean a failed parse. The time-only parsers
 * give milliseconds from midnight of 1970-01-01 in their zone, which addDate and minusDate can add
 * to or subtract from a full Date.
 */
package com.lanvolor.android.irene.utils;

import com.lanvolor.android.irene.utils.report.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    private static final String TAG = DateUtils.class.getName();

    private static final SimpleDateFormat intervalTimeFormatGMT =
            new SimpleDateFormat("HH:mm:ss");
    private static final SimpleDateFormat intervalTimeFormatUTC =
            new SimpleDateFormat("HH:mm:ss");
    private static final SimpleDateFormat ifpPowerOffFormatUTC =
            new SimpleDateFormat("HH:mm");
    private static final SimpleDateFormat logTimeFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static final SimpleDateFormat logYearFormatGMT =
            new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat logYearFormat =
            new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat RoundtripFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    static {
        // These four formats use GMT or UTC, as named. The others use the default time zone
        // captured at class load.
        intervalTimeFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
        logYearFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
        intervalTimeFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        ifpPowerOffFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static String getRoundtripTime(long date) {
         // Uses the default zone with a numeric offset; e.g. 0 with a UTC default zone gives
         // 1970-01-01T00:00:00+0000.
         return RoundtripFormat.format(new Date(date));
    }

    public static String getLogTime() {
         return logTimeFormat.format(new Date());
    }

    public static long getYear(String year) {
        try {
            // Gives midnight of that day in the default zone, so the value depends on the device
            // zone; 0 on failure.
            return logYearFormat.parse(year).getTime();
        } catch (Exception ex) {
            Log.e(ex.toString());
        }
        return 0;
    }

    public static long getYearGMT(String year) {
        try {
            // Gives midnight in GMT, e.g. "1970-01-02" gives 86400000.
            return logYearFormatGMT.parse(year).getTime();
        } catch (Exception ex) {
            Log.e(ex.toString());
        }
        return 0;
    }

    public static long getDateTimeGMT(String time) {
        try {
            // Only time fields are parsed, so the result is milliseconds since midnight:
            // "01:00:00" gives 3600000, and a failure returns 0, the same as "00:00:00".
            return intervalTimeFormatGMT.parse(time).getTime();
        } catch (Exception ex) {
            Log.e(ex.toString());
        }
        return 0;
    }

    public static long getDateTimeUTC(String time) {
        try {
            // Works like getDateTimeGMT, with UTC as the zone.
            return intervalTimeFormatUTC.parse(time).getTime();
        } catch (Exception ex) {
            Log.e(ex.toString());
        }
        return 0;
    }

    /**
     * Returns null on parse failure. The date part is 1970-01-01 in UTC.
     */
    public static Date getIfpPowerOffUTC(String time) {
        try {
            // e.g. "02:30" gives a Date at 9000000 ms.
            return ifpPowerOffFormatUTC.parse(time);
        } catch (Exception ex) {
            Log.e(ex.toString());
        }
        return null;
    }

    /**
     * Now as the wall clock reads in UTC, taken as a time in the default zone; null on a parse
     * failure.
     */
    public static Date getDateInUTC(String dateFormatString) {
        try {
            SimpleDateFormat formatUTC = new SimpleDateFormat(dateFormatString);
            formatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            return new SimpleDateFormat(dateFormatString).parse(formatUTC.format(new Date()));
        } catch (Exception ex) {
            Log.e(ex.toString());
        }
        return null;
    }

    public static Date addDate(Date date1, Date date2) {
        // Adds raw milliseconds, so the second value acts as a duration: a date plus
        // getDateTimeGMT("01:00:00") is one hour later.
        return new Date(date1.getTime() + date2.getTime());
    }

    public static Date minusDate(Date date1, Date date2) {
        return new Date(date1.getTime() - date2.getTime());
    }

    public static int compareTo(Date date1, Date date2) {
        return  date1.compareTo(date2);
    }

    public static Date getCurrentDate() {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTime();
    }

    public static Date getCurrentDateUTC() {
        Calendar calendar = Calendar.getInstance();
        // A Date is an instant with no zone, so this returns the same instant as getCurrentDate;
        // the zone only changes the calendar's fields.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        return calendar.getTime();
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
