/*
 * A Plan holds a time of day, a set of Period values and an enabled flag, read from and written to
 * JSON under single-letter keys. getNextDate copies the clock fields of the time onto the start
 * date and steps forward a day at a time. It uses covers to test each weekday against single days,
 * ranges and Everyday. The enabled flag is only stored and returned here, and getNextDate ignores
 * it.
 */
package com.lanvolor.android.irene.power;

import com.lanvolor.android.irene.core.SpyApp;
import com.lanvolor.android.irene.remote.RemoteData;
import com.lanvolor.android.irene.utils.report.Log;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A time of day and the weekdays it applies to.
 */
public class Plan implements RemoteData {
    private static final String TAG = Plan.class.getName();

    public static final String time_property = "t";
    public static final String period_property = "p";
    public static final String enabled_property = "e";

    /**
     * Wire values are the ordinals.
     */
    public enum Period {Sun, Mon, Tue, Wed, Thu, Fri, Sat, Mon2Fri, Mon2Sat, Sat2Sun, Everyday}

    private Date mTime;
    /**
     * The set starts empty, so a fresh Plan has no next date until parseJSON fills it.
     */
    private EnumSet<Period> mPeriod = EnumSet.noneOf(Period.class);
    private boolean mEnabled;

    public Date getTime() {
        return mTime;
    }

    public EnumSet<Period> getPeriod() {
        return mPeriod;
    }

    public boolean getEnabled() {
        return mEnabled;
    }

    /**
     * Whether the period covers a Calendar.DAY_OF_WEEK, by its own day or a range.
     */
    private boolean covers(int dayOfWeek) {
        // The first seven constants of Period are the days from Sun in Calendar order, so
        // dayOfWeek minus SUNDAY indexes them, e.g. Calendar.WEDNESDAY (4) minus 1 gives 3, which
        // is Wed.
        if (mPeriod.contains(Period.Everyday) || mPeriod.contains(Period.values()[dayOfWeek - Calendar.SUNDAY])) {
            return true;
        }
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                return mPeriod.contains(Period.Sat2Sun);
            case Calendar.SATURDAY:
                return mPeriod.contains(Period.Sat2Sun) || mPeriod.contains(Period.Mon2Sat);
            default:
                // Monday through Friday reach this branch and are covered by either weekday range.
                return mPeriod.contains(Period.Mon2Fri) || mPeriod.contains(Period.Mon2Sat);
        }
    }

    /**
     * The first moment after from at this time of day on a covered weekday; null for an empty
     * period or no time.
     */
    public Date getNextDate(Date from) {
        if (mTime == null || mPeriod.isEmpty()) {
            return null;
        }
        Calendar time = Calendar.getInstance();
        time.setTime(mTime);
        Calendar next = Calendar.getInstance();
        next.setTime(from);
        // Only the clock fields of mTime are used; its date part is dropped.
        next.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        next.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        next.set(Calendar.SECOND, time.get(Calendar.SECOND));
        next.set(Calendar.MILLISECOND, time.get(Calendar.MILLISECOND));
        // Eight tries, day 0 through day 7, reach the same weekday one week later, so a covered
        // weekday is still found when its time has passed today. Example: from Monday 10:00 with
        // 08:00 and Mon, day 0 gives Monday 08:00, which is not after the start, and day 7 gives
        // next Monday 08:00.
        for (int day = 0; day <= 7; day++) {
            // The test is strictly after, so a time equal to from is skipped and the result is
            // never from itself.
            if (next.getTime().after(from) && covers(next.get(Calendar.DAY_OF_WEEK))) {
                return next.getTime();
            }
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        return null;
    }

    @Override
    public void parseJSON(JSONObject jsonObject) throws JSONException {
        try {
            // A time that SpyApp.parseTime cannot read is rethrown as JSONException, so callers
            // handle one exception type.
            mTime = SpyApp.parseTime(jsonObject.getString(time_property));
        } catch (ParseException e) {
            throw new JSONException(e.toString());
        }
        // The old set is replaced, not added to, so parsing again drops the earlier periods.
        mPeriod = EnumSet.noneOf(Period.class);
        JSONArray periods = jsonObject.getJSONArray(period_property);
        for (int i = 0; i < periods.length(); i++) {
            // Each element is an ordinal; a number outside 0 to 10 throws
            // ArrayIndexOutOfBoundsException rather than JSONException.
            mPeriod.add(Period.values()[periods.getInt(i)]);
        }
        mEnabled = jsonObject.getBoolean(enabled_property);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(time_property, SpyApp.formatTime(mTime));
            JSONArray periods = new JSONArray();
            // EnumSet iterates in declaration order, so the ordinals come out ascending, the form
            // parseJSON reads back.
            for (Period period : mPeriod) {
                periods.put(period.ordinal());
            }
            jsonObject.put(period_property, periods);
            jsonObject.put(enabled_property, mEnabled);
        } catch (JSONException e) {
            // A failing put is only logged, and the partly filled object is still returned.
            Log.e(TAG, e.toString());
        }
        return jsonObject;
    }
}
