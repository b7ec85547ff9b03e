/*
 * Runs PowerManager against a StandIns.Server whose "power.plans" setting the tests change by
 * command. The outcome is read back from TvManager's on and off timers, the scheduled dates, and
 * the "powerOnReason" and "powerOnDate" preferences. synced brings a service up, binds it and
 * waits for the plans to arrive. bootAt replays a shutdown and a boot with a chosen run date,
 * which drives the boot-time check after a wake-up.
 */
package com.lanvolor.android.irene.power;

import static com.lanvolor.android.irene.StandIns.await;
import static com.lanvolor.android.irene.StandIns.createService;
import static com.lanvolor.android.irene.StandIns.pass;
import static com.lanvolor.android.irene.StandIns.start;
import static com.lanvolor.android.irene.StandIns.syncNow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;

import com.lanvolor.android.irene.StandIns;
import com.lanvolor.android.irene.core.IreneService;
import com.lanvolor.android.irene.core.SpyApp;
import com.lanvolor.android.irene.remote.RemoteManager;

import cn.iprima.sdk.TvManager;
import cn.iprima.sdk.beans.Timer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Power plans from the server's "power.plans" setting to the panel's timers (the Prima stand-in),
 * the intermediate wake-up and the boot after it, and the agent's shutdown.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerManagerTest {
    private StandIns.Server mServer;
    private IreneService mService;

    @After
    public void tearDown() throws Exception {
        StandIns.resetSpyApp();
        mServer.close();
    }

    /**
     * Builds one plan as the setting holds it: "t" is the time, "p" a one-element period array,
     * "e" the enabled flag and "a" the action's ordinal.
     */
    public static String plan(String time, int period, boolean enabled, PowerPlan.Action action) throws Exception {
        return new JSONObject().put("t", time).put("p", new JSONArray().put(period))
                .put("e", enabled).put("a", action.ordinal()).toString();
    }

    /**
     * A bound panel that has synced the server's plans.
     */
    private PowerManager synced(String... plans) throws Exception {
        // The seed holds no tickets, plus a power.plans setting whose value is the given plans
        // joined into a JSON array string.
        mServer = new StandIns.Server(StandIns.seed(new JSONObject().put("tickets", new JSONArray())
                .put("settings", new JSONObject().put("power.plans", "[" + String.join(",", plans) + "]"))));
        mService = createService();
        start(mService, IreneService.USER_START_SERVICE);
        StandIns.bind(mServer);
        PowerManager power = SpyApp.getInstance().powerManager;
        syncNow(power);
        // The count includes disabled plans, so the wait ends only when every plan given has been
        // synced.
        await(() -> power.getPowerPlan().size() == plans.length);
        return power;
    }

    private static TvManager.SystemSetting prima() {
        return TvManager.getInstance().getSystemSetting();
    }

    private static void assertTimer(Timer timer, int hour, int minute) {
        // Hour, minute and repeat are compared as one string, so a failure shows all three at
        // once. A repeat of 1 reads as "once".
        assertEquals(hour + ":" + minute + " once", timer.getHour() + ":" + timer.getMinute()
                + (timer.getRepeat() == 1 ? " once" : " repeat " + timer.getRepeat()));
    }

    @Test
    public void theServersPlansSetTheTimersAndAChangeReachesThemAfterASync() throws Exception {
        PowerManager power = synced(plan("07:30:00.000", Plan.Period.Everyday.ordinal(), true, PowerPlan.Action.On),
                plan("18:45:00.000", Plan.Period.Everyday.ordinal(), true, PowerPlan.Action.Off),
                plan("12:00:00.000", Plan.Period.Everyday.ordinal(), false, PowerPlan.Action.Off));

        // The 07:30 on plan and the 18:45 off plan set the timers, and the disabled 12:00 off plan
        // is not what the off timer shows. The scheduled power-on falls at hour 7 within the next
        // day.
        assertTrue(prima().isOnTimerEnabled());
        assertTimer(prima().getOnTimer(), 7, 30);
        assertTrue(prima().isOffTimerEnabled());
        assertTimer(prima().getOffTimer(), 18, 45);
        Calendar on = Calendar.getInstance();
        on.setTime(power.getScheduledPowerOn());
        assertEquals(7, on.get(Calendar.HOUR_OF_DAY));
        assertTrue(power.getScheduledPowerOn().getTime() - System.currentTimeMillis() <= TimeUnit.DAYS.toMillis(1));

        // The server replaces the plans with a single 06:15 on plan. The test waits for the server
        // to confirm the change before syncing, so the sync cannot read the old value.
        mServer.command("setting power.plans [" + plan("06:15:00.000", Plan.Period.Everyday.ordinal(), true,
                PowerPlan.Action.On) + "]");
        await(() -> mServer.printed("setting power.plans changed"));
        syncNow(power);
        await(() -> power.getPowerPlan().size() == 1);
        assertTimer(prima().getOnTimer(), 6, 15);
        // With no off plan left, the off timer is switched off and no power-off is scheduled.
        assertFalse(prima().isOffTimerEnabled());
        assertNull(power.getScheduledPowerOff());
    }

    private static String planAt(Calendar time, PowerPlan.Action action) throws Exception {
        // The period passed is DAY_OF_WEEK minus SUNDAY, which runs from 0 for Sunday to 6 for
        // Saturday, together with the calendar's hour and minute.
        return plan(String.format("%02d:%02d:00.000", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)),
                time.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY, true, action);
    }

    @Test
    public void anOffMoreThanADayAwayWaitsForALaterRunAndTheSyncSetsTheTimersAgain() throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        PowerManager power = synced(planAt(day, PowerPlan.Action.Off));
        // An off plan three days ahead is scheduled for that day but is not put on the off timer
        // yet.
        assertFalse(prima().isOffTimerEnabled());
        assertEquals(day.get(Calendar.DAY_OF_YEAR), dayOfYear(power.getScheduledPowerOff()));

        // the same weekday plan, now within a day of its time
        Calendar soon = Calendar.getInstance();
        // Twelve hours ahead may fall on the next day. planAt takes the weekday from this same
        // calendar, so the plan still lands on it.
        soon.add(Calendar.HOUR_OF_DAY, 12);
        mServer.command("setting power.plans [" + planAt(soon, PowerPlan.Action.Off) + "]");
        await(() -> mServer.printed("setting power.plans changed"));
        syncNow(power);
        await(prima()::isOffTimerEnabled);
        assertTimer(prima().getOffTimer(), soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));

        // a periodic sync with no change switches the timer on again
        prima().enableOffTimer(false);
        syncNow(power);
        await(prima()::isOffTimerEnabled);
    }

    private static int dayOfYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    private void bootAt(long runTime) throws Exception {
        start(mService, IreneService.SHUTDOWN);
        // mRunDate is a private static field, hence set(null). Setting it to runTime places the
        // boot at a chosen moment relative to the planned wake-up.
        Field runDate = IreneService.class.getDeclaredField("mRunDate");
        runDate.setAccessible(true);
        runDate.set(null, new Date(runTime));
        start(mService, IreneService.BOOT_UP);
    }

    private AlertDialog shutdownDialog() throws InterruptedException {
        // The dialog appears asynchronously, so the helper waits until one exists and is showing.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aPowerOnDaysAwayWakesWithinADayAndTheBootThenAsksToShutDown() throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        // An on plan three days ahead is more than a day away. The resulting state is a timer at
        // 09:00, the reason "Intermediate" and a stored date within the next 24 hours.
        synced(plan("09:00:00.000", day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY, true, PowerPlan.Action.On));

        assertTimer(prima().getOnTimer(), 9, 0);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(PowerManager.class.getName(), 0);
        assertEquals("Intermediate", prefs.getString("powerOnReason", null));
        long wakeUp = SpyApp.parseDate(prefs.getString("powerOnDate", null)).getTime();
        assertTrue(wakeUp > System.currentTimeMillis() && wakeUp - System.currentTimeMillis() <= TimeUnit.DAYS.toMillis(1));

        int shutdowns = TvManager.getInstance().getPowerManager().getShutdownCount();
        // A boot two minutes after that wake-up asks whether to shut down, and confirming adds one
        // shutdown.
        bootAt(wakeUp + TimeUnit.MINUTES.toMillis(2));
        shutdownDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(() -> shutdowns + 1 == TvManager.getInstance().getPowerManager().getShutdownCount());

        // Declining the same question leaves the shutdown count unchanged.
        bootAt(wakeUp + TimeUnit.MINUTES.toMillis(2));
        shutdownDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        pass(200);
        assertEquals(shutdowns + 1, TvManager.getInstance().getPowerManager().getShutdownCount());

        Dialog cancelled = ShadowDialog.getLatestDialog();
        // A boot seven minutes after the wake-up shows no new dialog, so the latest dialog is
        // still the declined one.
        bootAt(wakeUp + TimeUnit.MINUTES.toMillis(7));
        pass(300);
        assertEquals(cancelled, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aBootAfterAPlannedPowerOnStaysOn() throws Exception {
        // An everyday plan is within a day, so the power-on reason is "Plan". A boot one minute
        // after it shows no dialog.
        synced(plan("09:00:00.000", Plan.Period.Everyday.ordinal(), true, PowerPlan.Action.On));
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(PowerManager.class.getName(), 0);
        assertEquals("Plan", prefs.getString("powerOnReason", null));

        bootAt(SpyApp.parseDate(prefs.getString("powerOnDate", null)).getTime() + TimeUnit.MINUTES.toMillis(1));
        pass(300);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void shutdownAndDestroySaveEveryManagersState() throws Exception {
        synced(plan("09:00:00.000", Plan.Period.Everyday.ordinal(), true, PowerPlan.Action.On));
        // The RemoteManager preferences are cleared first, so finding deviceSessionToken after
        // SHUTDOWN shows that the shutdown wrote it back.
        RuntimeEnvironment.getApplication().getSharedPreferences(RemoteManager.TAG, 0).edit().clear().commit();

        // SHUTDOWN takes SpyApp down and leaves the power manager uninitialized. A later user
        // start brings SpyApp up again, and onDestroy takes it down once more.
        start(mService, IreneService.SHUTDOWN);
        assertFalse(SpyApp.isAlive());
        assertFalse(SpyApp.getInstance().powerManager.isInitialized());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(RemoteManager.TAG, 0)
                .contains("deviceSessionToken"));

        start(mService, IreneService.USER_START_SERVICE);
        assertTrue(SpyApp.isAlive());
        mService.onDestroy();
        assertFalse(SpyApp.isAlive());
    }
}
