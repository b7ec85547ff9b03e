/*
 * Checks Plan.getNextDate, which returns the first moment strictly after a given date that falls
 * on one of the plan's periods at the plan's time of day. The plan helper builds the JSON that
 * Plan.parseJSON reads: "t" for the time, "p" for the period ordinals and "e" for enabled. next
 * parses and formats through SpyApp, so every date is local text.
 */
package com.lanvolor.android.irene.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanvolor.android.irene.core.SpyApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlanTest {
    private static Plan plan(String time, Plan.Period... periods) throws Exception {
        JSONArray array = new JSONArray();
        for (Plan.Period period : periods) {
            array.put(period.ordinal());
        }
        Plan plan = new Plan();
        plan.parseJSON(new JSONObject().put("t", time).put("p", array).put("e", true));
        return plan;
    }

    private static String next(Plan plan, String from) throws Exception {
        return SpyApp.formatDate(plan.getNextDate(SpyApp.parseDate(from)));
    }

    @Test
    public void theNextDateFollowsThePeriodAndTheTimeOfDay() throws Exception {
        // 2026-12-18 is a Friday
        Plan weekdays = plan("07:30:00.000", Plan.Period.Mon2Fri);
        // From Friday 06:00, the 07:30 weekday plan fires the same day. From exactly 07:30 it
        // skips to Monday the 21st, so an equal time does not count as next.
        assertEquals("2026-12-18T07:30:00.000", next(weekdays, "2026-12-18T06:00:00.000"));
        assertEquals("2026-12-21T07:30:00.000", next(weekdays, "2026-12-18T07:30:00.000"));
        // Mon2Sat after Friday's time gives Saturday, and Sat2Sun after Saturday's time gives
        // Sunday.
        assertEquals("2026-12-19T07:30:00.000", next(plan("07:30:00.000", Plan.Period.Mon2Sat), "2026-12-18T08:00:00.000"));
        assertEquals("2026-12-20T07:30:00.000", next(plan("07:30:00.000", Plan.Period.Sat2Sun), "2026-12-19T08:00:00.000"));

        Plan friday = plan("18:00:00.000", Plan.Period.Fri);
        // For a plan on Fridays only, one second before 18:00 gives the same day. One second after
        // gives the next Friday, the 25th.
        assertEquals("2026-12-18T18:00:00.000", next(friday, "2026-12-18T17:59:59.000"));
        assertEquals("2026-12-25T18:00:00.000", next(friday, "2026-12-18T18:00:01.000"));
        // Of Sunday and Wednesday, Sunday the 20th comes first after a Friday. Everyday after
        // 10:00 gives the following day.
        assertEquals("2026-12-20T09:00:00.000", next(plan("09:00:00.000", Plan.Period.Sun, Plan.Period.Wed),
                "2026-12-18T09:00:00.000"));
        assertEquals("2026-12-19T09:00:00.000", next(plan("09:00:00.000", Plan.Period.Everyday), "2026-12-18T10:00:00.000"));

        // A plan with no periods has no next date and returns null.
        assertNull(plan("09:00:00.000").getNextDate(SpyApp.parseDate("2026-12-18T06:00:00.000")));
    }
}
