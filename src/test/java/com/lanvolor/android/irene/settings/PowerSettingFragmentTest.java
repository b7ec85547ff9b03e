package com.lanvolor.android.irene.settings;

import static com.lanvolor.android.irene.StandIns.await;
import static com.lanvolor.android.irene.StandIns.createService;
import static com.lanvolor.android.irene.StandIns.start;
import static com.lanvolor.android.irene.StandIns.syncNow;
import static com.lanvolor.android.irene.power.PowerManagerTest.plan;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import com.lanvolor.android.irene.MainActivity;
import com.lanvolor.android.irene.R;
import com.lanvolor.android.irene.StandIns;
import com.lanvolor.android.irene.core.IreneService;
import com.lanvolor.android.irene.core.SpyApp;
import com.lanvolor.android.irene.power.Plan;
import com.lanvolor.android.irene.power.PowerManager;
import com.lanvolor.android.irene.power.PowerPlan;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowerSettingFragmentTest {
    private StandIns.Server mServer;

    @After
    public void tearDown() throws Exception {
        StandIns.resetSpyApp();
        mServer.close();
    }

    /**
     * Builds text such as "07:30 AM -xxxxx- on": the time, then one mark per day from Sunday to
     * Saturday ('x' when checked), then the power action.
     */
    private static String row(View row) {
        StringBuilder text = new StringBuilder(((TextView) row.findViewById(R.id.timeTextView)).getText()).append(' ');
        for (int id : new int[]{R.id.sundayButton, R.id.mondayButton, R.id.tuesdayButton, R.id.wednesdayButton,
                R.id.thursdayButton, R.id.fridayButton, R.id.saturdayButton}) {
            text.append(((Checkable) row.findViewById(id)).isChecked() ? 'x' : '-');
        }
        return text.append(((Checkable) row.findViewById(R.id.powerButton)).isChecked() ? " on" : " off").toString();
    }

    @Test
    public void theScreenShowsTheNextTimesAndTheEnabledPlansAndFollowsAChange() throws Exception {
        // The empty tickets array keeps tickets out of the run, so only settings sync.
        mServer = new StandIns.Server(StandIns.seed(new JSONObject().put("tickets", new JSONArray())));
        start(createService(), IreneService.USER_START_SERVICE);
        StandIns.bind(mServer);
        PowerManager power = SpyApp.getInstance().powerManager;
        syncNow(power);
        // The seed holds three plans, so a size of 3 shows that the sync has completed.
        await(() -> power.getPowerPlan().size() == 3);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.schedulerItemsView);

        // The header shows the manager's next scheduled on and off times in the app's friendly
        // date format.
        assertEquals(SpyApp.friendlyDateFormat().format(power.getScheduledPowerOn()),
                ((TextView) activity.findViewById(R.id.powerOn_textView)).getText().toString());
        assertEquals(SpyApp.friendlyDateFormat().format(power.getScheduledPowerOff()),
                ((TextView) activity.findViewById(R.id.powerOff_textView)).getText().toString());
        activity.findViewById(R.id.expand_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.expandedView).getVisibility());
        // Only two rows appear, because the seed's third plan (Saturday 13:00 Off) is disabled.
        await(() -> list.getChildCount() == 2);
        // the seed: On 07:30 and Off 18:00 Mon2Fri; Off 13:00 on Saturdays is disabled
        assertEquals("07:30 AM -xxxxx- on", row(list.getChildAt(0)));
        assertEquals("06:00 PM -xxxxx- off", row(list.getChildAt(1)));

        // Replaces all plans with a single enabled On at 08:15 for Sat2Sun, which shows as
        // "x-----x" from Sunday to Saturday.
        mServer.command("setting power.plans [" + plan("08:15:00.000", Plan.Period.Sat2Sun.ordinal(), true,
                PowerPlan.Action.On) + "]");
        await(() -> mServer.printed("setting power.plans changed"));
        syncNow(power);
        await(() -> list.getChildCount() == 1 && row(list.getChildAt(0)).equals("08:15 AM x-----x on"));
        // With no Off plan left there is no next power-off, and the view shows "--".
        assertEquals("--", ((TextView) activity.findViewById(R.id.powerOff_textView)).getText().toString());
        // A second click collapses the panel again.
        activity.findViewById(R.id.expand_button).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.expandedView).getVisibility());
    }
}
