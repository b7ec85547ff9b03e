/*
 * equip picks the timer implementation by Android version and wraps "power.plans" in a
 * SyncSettingEntity. A changed value parses the plans again, tells the listeners and reschedules,
 * and every sync also posts schedule to the main thread. schedule takes the nearest enabled On and
 * Off dates over all plans, sets them on the SystemTimer, saves the wake-up date and reason, and
 * notifies listeners. syncFromLocale reads that saved wake-up back as the last power-on date and
 * reason, so after a restart getLastPowerOnDate reports the wake-up scheduled before it.
 */
package com.lanvolor.android.irene.power;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.lanvolor.android.irene.base.IreneManager;
import com.lanvolor.android.irene.base.IreneManagerListener;
import com.lanvolor.android.irene.core.SpyApp;
import com.lanvolor.android.irene.settings.SyncSettingEntity;
import com.lanvolor.android.irene.settings.SyncSettingListener;
import com.lanvolor.android.irene.utils.ifp.timer.MstarTimer_v2;
import com.lanvolor.android.irene.utils.ifp.timer.PrimaTimer;
import com.lanvolor.android.irene.utils.ifp.timer.SystemTimer;
import com.lanvolor.android.irene.utils.report.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps the power plans that the server sets ("power.plans") and sets the panel's power-on and
 * power-off timers to the next planned times. A power-on more than a day away is reached through
 * an intermediate wake-up within 24 hours, after which the panel is shut down again. A timer keeps
 * only the time of day, so the off timer is set only for an off within a day, and the timers are
 * set again at each periodic sync of the plans while the panel is on.
 */
public class PowerManager extends IreneManager {
    private static final String TAG = PowerManager.class.getName();

    public static final String powerPlans_property = "power.plans";

    /**
     * schedule assigns only Undefined, Plan and Intermediate; Intermediate marks a daily wake-up
     * on the way to a later planned On.
     */
    public enum Reason {Undefined, Plan, Ticket, Intermediate}

    private SystemTimer mSystemTimer;
    private SyncSettingEntity mSyncSettingEntity;
    /**
     * parsePlans replaces this list as a whole and never edits it in place.
     */
    private ArrayList<PowerPlan> mPowerPlans = new ArrayList<>();
    private Date mLastPowerOnDate;
    private Reason mLastPowerOnReason = Reason.Undefined;
    private Date mScheduledPowerOn;
    private Date mScheduledPowerOff;
    private Date mWakeUpDate;
    private Reason mWakeUpReason = Reason.Undefined;

    @Override
    protected void equip() {
        super.equip();
        Log.d(TAG, "equip");
        // PrimaTimer is used on Android 8.0 (O) and later, MstarTimer_v2 below it.
        mSystemTimer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new PrimaTimer() : new MstarTimer_v2();
        // The setting is kept in this manager's own preferences file, named by TAG, with an empty
        // JSON array as its first value.
        mSyncSettingEntity = new SyncSettingEntity(getContext(), TAG, powerPlans_property, "[]") {
            @Override
            public void sync() {
                // Posting to the main looper runs schedule on the main thread whatever thread sync
                // is called on, and after every sync, whether or not the value changed.
                super.sync();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        schedule();
                    }
                });
            }
        };
        mSyncSettingEntity.addListener(new SyncSettingListener() {
            @Override
            public void onValueChanged(String key) {
                // The plans are parsed first, so listeners and schedule see the new ones.
                parsePlans();
                // A copy is iterated so a listener may add or remove listeners during the call.
                // Every listener is cast to PowerManagerListener, so only those may be added.
                for (IreneManagerListener listener : new ArrayList<>(mListeners)) {
                    ((PowerManagerListener) listener).onPowerPlanChanged(mPowerPlans);
                }
                schedule();
            }
        });
    }

    @Override
    protected void release() {
        super.release();
        Log.d(TAG, "release");
        // close stops the periodic sync of the plans and drops the setting's listeners.
        mSyncSettingEntity.close();
        mSyncSettingEntity = null;
    }

    @Override
    protected void syncFromLocale() {
        super.syncFromLocale();
        SharedPreferences prefs = getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        try {
            // An empty string means no date was saved.
            String date = prefs.getString("powerOnDate", "");
            mLastPowerOnDate = date.isEmpty() ? null : SpyApp.parseDate(date);
        } catch (ParseException e) {
            Log.e(TAG, e.toString());
        }
        // Reason.valueOf throws IllegalArgumentException for a saved name that is not a Reason.
        mLastPowerOnReason = Reason.valueOf(prefs.getString("powerOnReason", Reason.Undefined.name()));
        // This runs after equip, so mSyncSettingEntity exists and holds the saved or default
        // value.
        parsePlans();
        schedule();
    }

    @Override
    protected void syncToLocale() {
        super.syncToLocale();
        // This saves the scheduled wake-up, not the moment of an actual power-on; syncFromLocale
        // later reads it as the last power-on.
        getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE).edit()
                .putString("powerOnDate", SpyApp.formatDate(mWakeUpDate))
                .putString("powerOnReason", mWakeUpReason.name())
                .apply();
    }

    private void parsePlans() {
        // The plans are built into a new list that is assigned at the end. A parse error keeps the
        // plans read before it, e.g. an error at the third of five items keeps the first two.
        ArrayList<PowerPlan> plans = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(mSyncSettingEntity.getValue());
            for (int i = 0; i < array.length(); i++) {
                PowerPlan plan = new PowerPlan();
                plan.parseJSON(array.getJSONObject(i));
                plans.add(plan);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        mPowerPlans = plans;
    }

    /**
     * This returns the earliest next date among enabled plans of the given action, or null when
     * none has one. On equal dates the plan found first wins.
     */
    private Date next(PowerPlan.Action action, Date from) {
        Date result = null;
        for (PowerPlan plan : mPowerPlans) {
            Date date = plan.getEnabled() && plan.getAction() == action ? plan.getNextDate(from) : null;
            if (date != null && (result == null || date.before(result))) {
                result = date;
            }
        }
        return result;
    }

    private void schedule() {
        Date now = Calendar.getInstance().getTime();
        // On and Off are chosen independently from the same now, so the Off may come before the
        // On.
        mScheduledPowerOn = next(PowerPlan.Action.On, now);
        mScheduledPowerOff = next(PowerPlan.Action.Off, now);
        mWakeUpDate = mScheduledPowerOn;
        mWakeUpReason = Reason.Undefined;
        if (mScheduledPowerOn != null) {
            mWakeUpReason = Reason.Plan;
            // Example: at Monday 20:00 with the next On at Wednesday 07:00, 35 hours away, the
            // wake-up becomes Tuesday 07:00 with reason Intermediate.
            if (mScheduledPowerOn.getTime() - now.getTime() > TimeUnit.DAYS.toMillis(1)) {
                // the same time of day within the next 24 hours
                Calendar wakeUp = Calendar.getInstance();
                wakeUp.setTime(mScheduledPowerOn);
                wakeUp.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
                wakeUp.set(Calendar.DAY_OF_YEAR, Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
                // This moves the On time of day onto today, and to tomorrow if that is not after
                // now, e.g. now 20:00 and an On at 07:00 gives tomorrow 07:00.
                if (!wakeUp.getTime().after(now)) {
                    wakeUp.add(Calendar.DAY_OF_MONTH, 1);
                }
                mWakeUpDate = wakeUp.getTime();
                mWakeUpReason = Reason.Intermediate;
            }
            mSystemTimer.setTimerOn(mWakeUpDate, SystemTimer.TimerPeriod.Once);
            mSystemTimer.setOnTimerEnabled(true);
        } else {
            // With no enabled On plan, the on timer is cleared.
            mSystemTimer.resetTimerOn();
        }
        // Exactly 24 hours still counts. A later Off leaves the off timer cleared until a later
        // run of schedule finds it within range.
        if (mScheduledPowerOff != null && mScheduledPowerOff.getTime() - now.getTime() <= TimeUnit.DAYS.toMillis(1)) {
            mSystemTimer.setTimerOff(mScheduledPowerOff, SystemTimer.TimerPeriod.Once);
            mSystemTimer.setOffTimerEnabled(true);
        } else {
            mSystemTimer.resetTimerOff();
        }
        // State is saved on every schedule, not only at finish, so the last wake-up is kept even
        // if finish never runs.
        syncToLocale();
        Log.i(TAG, "scheduled on " + SpyApp.formatDate(mWakeUpDate) + " (" + mWakeUpReason
                + "), off " + SpyApp.formatDate(mScheduledPowerOff));
        // Listeners are told only after the timers are set and the state is saved.
        for (IreneManagerListener listener : new ArrayList<>(mListeners)) {
            ((PowerManagerListener) listener).onScheduled();
        }
    }

    /**
     * This returns the live list, which is replaced, not updated, on the next parse.
     */
    public ArrayList<PowerPlan> getPowerPlan() {
        return mPowerPlans;
    }

    public Date getScheduledPowerOn() {
        return mScheduledPowerOn;
    }

    public Date getScheduledPowerOff() {
        return mScheduledPowerOff;
    }

    public Date getLastPowerOnDate() {
        return mLastPowerOnDate;
    }

    public Reason getLastPowerOnReason() {
        return mLastPowerOnReason;
    }
}
