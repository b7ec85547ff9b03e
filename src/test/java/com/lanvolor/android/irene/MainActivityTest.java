/*
 * Builds MainActivity through its full start and checks the start request it queues for
 * IreneService and the views it shows at once: the time sync switch visible, "--" for both power
 * times, and the expanded section hidden until the expand button is clicked.
 */
package com.lanvolor.android.irene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.lanvolor.android.irene.core.IreneService;
import com.lanvolor.android.irene.core.SpyApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void tearDown() {
        // Runs after every test, failed or not.
        SpyApp.getInstance().finish();
    }

    @Test
    public void showsTheDateTimeSwitchAndThePowerScheduleAndStartsTheService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Robolectric only records the started service, so the test checks the recorded intent's
        // action.
        assertEquals(IreneService.USER_START_SERVICE,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(activity.findViewById(R.id.autoSyncTimeSwitch) instanceof Switch);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.autoSyncTimeSwitch).getVisibility());
        assertEquals("--", ((TextView) activity.findViewById(R.id.powerOn_textView)).getText().toString());
        assertEquals("--", ((TextView) activity.findViewById(R.id.powerOff_textView)).getText().toString());
        // The section starts GONE; one click on the expand button makes it VISIBLE.
        assertEquals(View.GONE, activity.findViewById(R.id.expandedView).getVisibility());
        activity.findViewById(R.id.expand_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.expandedView).getVisibility());
    }
}
