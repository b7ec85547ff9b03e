/*
 * Acts as the application singleton: it owns seven manager modules, starts them in list order on
 * equip and finishes them in the same order on release. It also keeps lazily built shared date
 * formats, one set for local timestamps and one for timestamps carrying a zone offset, and chooses
 * between them by the string's ending. A shutdown prompt can be scheduled, and a persisted flag
 * lets onBootUp prompt again after a restart. run handles a USB key payload: it checks the key's
 * validity window, then asks the remote manager for session info and logs in only if that
 * succeeds.
 */
package com.lanvolor.android.irene.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lanvolor.android.irene.R;
import com.lanvolor.android.irene.analytics.AnalyticsManager;
import com.lanvolor.android.irene.base.IreneApp;
import com.lanvolor.android.irene.base.IreneManager;
import com.lanvolor.android.irene.power.PowerManager;
import com.lanvolor.android.irene.remote.IcefieldClient;
import com.lanvolor.android.irene.remote.RemoteListener;
import com.lanvolor.android.irene.remote.RemoteManager;
import com.lanvolor.android.irene.remote.ServiceResponse;
import com.lanvolor.android.irene.remote.ServiceResult;
import com.lanvolor.android.irene.settings.DateTimeSettings;
import com.lanvolor.android.irene.system.DeviceManager;
import com.lanvolor.android.irene.tickets.TicketManager;
import com.lanvolor.android.irene.ui.dialogs.AlertDialogListener;
import com.lanvolor.android.irene.ui.dialogs.CountdownAlertDialog;
import com.lanvolor.android.irene.utils.ifp.MstarTvController;
import com.lanvolor.android.irene.utils.ifp.PrimaTvController;
import com.lanvolor.android.irene.utils.report.Log;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SpyApp extends IreneApp {
    /**
     * Used as the log tag and also as the name of the SharedPreferences file holding the shutdown
     * flag.
     */
    public static String TAG = SpyApp.class.getName();
    /**
     * Set only by getInstance; isAlive reads it without ever creating one.
     */
    private static SpyApp instance;
    public static boolean isWaitingForShutdown;

    public final RemoteManager remoteManager = new RemoteManager();
    public final IcefieldClient icefieldClient = new IcefieldClient();
    public final TicketManager ticketManager = new TicketManager();
    public final AnalyticsManager analyticsManager = new AnalyticsManager();
    public final PowerManager powerManager = new PowerManager();
    public final DeviceManager deviceManager = new DeviceManager();
    public final DateTimeSettings dateTimeSettings = new DateTimeSettings();
    /**
     * List order is the init order in equip and also the finish order in release, so remoteManager
     * is both started and finished first.
     */
    private ArrayList<IreneManager> mModules = new ArrayList<IreneManager>(){{
        add(remoteManager);
        add(icefieldClient);
        add(ticketManager);
        add(analyticsManager);
        add(powerManager);
        add(deviceManager);
        add(dateTimeSettings);
    }};

    /**
     * Creates the object on first call; being created does not make it initialized, which isAlive
     * checks separately through the base class.
     */
    public static SpyApp getInstance() {
        if (instance == null) {
            instance = new SpyApp();
        }
        return instance;
    }
    public static boolean isAlive() {
        return (instance != null) && instance.isInitialized();
    }

    /**
     * Each cached format stays null until its accessor first runs; invalidateDateFormats resets
     * all seven to that state.
     */
    private static SimpleDateFormat mFriendlyDateFormat;
    private static SimpleDateFormat mFriendlyTimeFormat;
    private static SimpleDateFormat mLocalDateFormat;
    private static SimpleDateFormat mLocalTimeFormat;
    private static SimpleDateFormat mLocalTime12Format;
    private static SimpleDateFormat mGlobalDateFormat;
    private static SimpleDateFormat mGlobalTimeFormat;

    /**
     * A SimpleDateFormat built from a pattern takes the default locale and time zone when
     * constructed, so clearing the cache makes the next accessor pick up changed settings.
     */
    public static void invalidateDateFormats() {
        mFriendlyDateFormat = null;
        mFriendlyTimeFormat = null;
        mLocalDateFormat = null;
        mLocalTimeFormat = null;
        mLocalTime12Format = null;
        mGlobalDateFormat = null;
        mGlobalTimeFormat = null;
    }
    /**
     * Twelve-hour form with weekday, day, abbreviated month, year and an am/pm marker.
     */
    public static SimpleDateFormat friendlyDateFormat() {
        if (mFriendlyDateFormat == null) {
            mFriendlyDateFormat = new SimpleDateFormat("EEE, d MMM yyyy hh:mm aa");
        }
        return mFriendlyDateFormat;
    }
    public static SimpleDateFormat friendlyTimeFormat() {
        if (mFriendlyTimeFormat == null) {
            mFriendlyTimeFormat = new SimpleDateFormat("hh:mm aa");
        }
        return mFriendlyTimeFormat;
    }

    /**
     * No zone field, so text is written and read in the default time zone; formatDate and
     * parseDate use it to round-trip local strings.
     */
    static SimpleDateFormat localDateFormat() {
        if (mLocalDateFormat == null) {
            mLocalDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        }
        return mLocalDateFormat;
    }
    static SimpleDateFormat localTimeFormat() {
        if (mLocalTimeFormat == null) {
            mLocalTimeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        }
        return mLocalTimeFormat;
    }
    static SimpleDateFormat localTime12Format() {
        if (mLocalTime12Format == null) {
            mLocalTime12Format = new SimpleDateFormat("hh:mm aa");
        }
        return mLocalTime12Format;
    }
    static SimpleDateFormat globalDateFormat() {
        if (mGlobalDateFormat == null) {
            // Pattern Z writes offsets such as +0100; inserting a colon two characters from the
            // end turns that into +01:00.
            mGlobalDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ") {
                @Override
                public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
                    StringBuffer buffer = super.format(date, toAppendTo, pos);
                    return buffer.insert(buffer.length() - 2, ":");
                }
                @Override
                public Date parse(String s, ParsePosition pos) {
                    // Normalizes input for pattern Z: digits after the third fraction digit are
                    // dropped, the colon inside a trailing offset is removed, and a trailing Z
                    // becomes +0000. Example: 12:00:00.123456+01:00 becomes 12:00:00.123+0100, and
                    // 12:00:00.123Z becomes 12:00:00.123+0000.
                    String fixedString = s.replaceAll("((?<=\\.\\d{3})\\d+)|(:(?=\\d+$))", "")
                        .replaceAll("(Z$)", "+0000");
                    return super.parse(fixedString, pos);
                }
            };
        }
        return mGlobalDateFormat;
    }
    static SimpleDateFormat globalTimeFormat() {
        if (mGlobalTimeFormat == null) {
            // Same colon insertion as globalDateFormat, applied to time-only text.
            mGlobalTimeFormat = new SimpleDateFormat("HH:mm:ss.SSSZ") {
                @Override
                public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
                    StringBuffer buffer = super.format(date, toAppendTo, pos);
                    return buffer.insert(buffer.length() - 2, ":");
                }
                @Override
                public Date parse(String s, ParsePosition pos) {
                    String fixedString = s.replaceAll("((?<=\\.\\d{3})\\d+)|(:(?=\\d+$))", "")
                        .replaceAll("(Z$)", "+0000");
                    return super.parse(fixedString, pos);
                }
            };
        }
        return mGlobalTimeFormat;
    }
    public static Date parseDate(String dateStr) throws ParseException {
        // The whole string must end in Z, ±hh:mm or ±hhmm to use the zoned format. Example:
        // 12:00:00.000+01:00 is zoned, while 12:00:00.000 has no sign and goes to the local
        // format.
        boolean isGlobalFormat = dateStr.matches("(((.+)?(([+-]\\d\\d\\:?\\d\\d)|([Z]))))$");
        return (isGlobalFormat ? globalDateFormat() : localDateFormat()).parse(dateStr);
    }
    public static Date parseTime(String timeStr) throws ParseException {
        boolean isGlobalFormat = timeStr.matches("(((.+)?(([+-]\\d\\d\\:?\\d\\d)|([Z]))))$");
        return (isGlobalFormat ? globalTimeFormat() : localTimeFormat()).parse(timeStr);
    }
    public static String formatDate(Date dateTime) {
        // Null gives an empty string; the output is always local with no offset.
        return dateTime == null ? "" : localDateFormat().format(dateTime);
    }
    public static String formatTime(Date dateTime) {
        // Unlike formatDate, this has no null check.
        return localTimeFormat().format(dateTime);
    }
    public static String formatTime12(Date dateTime) {
        return localTime12Format().format(dateTime);
    }
    /**
     * Returns milliseconds since local midnight of the same day, or -1 for null. Example:
     * 13:30:15.250 gives 13·3600000 + 30·60000 + 15·1000 + 250 = 48615250.
     */
    public static long timeOfDayInMillis(Date dateTime) {
        if (dateTime == null) {
            return -1;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateTime);
        long dateInMillis = calendar.getTimeInMillis();

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long dayInMillis = calendar.getTimeInMillis();

        return dateInMillis - dayInMillis;
    }

    /**
     * Only logs; the managers already exist from the field initializers but stay uninitialized
     * until equip.
     */
    public SpyApp() {
        Log.d(TAG, "constructed");
    }
    @Override
    protected void equip() {
        super.equip();
        Log.d(TAG, "equip");
        for (IreneManager module :
                mModules) {
            module.init(getContext());
        }
    }
    @Override
    protected void release() {
        super.release();
        Log.d(TAG, "release");
        for (IreneManager module :
                mModules) {
            module.finish();
        }
    }

    /**
     * Keeps the pending prompt so a later askToShutdown can replace it.
     */
    private ScheduledFuture mShutdownScheduledFuture;
    /**
     * A single scheduler thread runs the prompt task, which is why the dialog is shown through
     * ShowInMainThread.
     */
    private final ScheduledExecutorService mShutdownExecutor = Executors.newScheduledThreadPool(1);
    /**
     * Persisting the flag lets it survive a reboot, where onBootUp reads it; apply writes to disk
     * asynchronously.
     */
    public void setShutdownDeviceRequired(boolean shutdown) {
        SharedPreferences.Editor editor = getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
        editor.putBoolean("shutdownDeviceRequired", shutdown);
        editor.apply();
    }
    /**
     * A missing key reads as false, as does a stored false.
     */
    public boolean isShutdownDeviceRequired() {
        SharedPreferences prefs = getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (prefs.contains("shutdownDeviceRequired")) {
            return prefs.getBoolean("shutdownDeviceRequired", false);
        }
        return false;
    }
    /**
     * The flag is cleared first, so a prompt that has already been scheduled does not fire again
     * on the next boot. Any earlier prompt is cancelled with interruption, and a new one is
     * scheduled millis milliseconds later with a 60000 ms countdown. On OK, API level 26 (O) and
     * above shut down through PrimaTvController, and older levels through MstarTvController; abort
     * does nothing, and the flag stays false.
     */
    public void askToShutdown(int millis) {
        Log.d(TAG, "askToShutdown");
        setShutdownDeviceRequired(false);

        // The old task is cancelled unless it is both done and cancelled; cancelling a task that
        // has already completed has no effect.
        if ((mShutdownScheduledFuture != null) && !(mShutdownScheduledFuture.isDone()
            && mShutdownScheduledFuture.isCancelled())) {
            mShutdownScheduledFuture.cancel(true);
        }
        mShutdownScheduledFuture = mShutdownExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                CountdownAlertDialog.ShowInMainThread(getContext(), getContext().getString(R.string.title_shutting_down),
                    getContext().getString(R.string.msg_shutdown_device),
                    60000,
                    new AlertDialogListener() {
                        @Override
                        public void onOk() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                new PrimaTvController().shutdown(getContext());
                            } else {
                                new MstarTvController().shutdown(getContext());
                            }
                        }

                        @Override
                        public void onAbort() {}
                });
            }
        }, millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Debuggable builds report their log to a file.
     */
    public static boolean isLogEnabled(Context context) {
        // Tests the FLAG_DEBUGGABLE bit of the application's manifest flags.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * A boot that was only a wake-up shuts the panel down again; the dialog's own countdown leaves
     * time to abort.
     */
    public void onBootUp() {
        Log.d(TAG, "onBootUp");
        if (isShutdownDeviceRequired()) {
            // A delay of 0 shows the prompt right away, and askToShutdown clears the flag, so the
            // prompt does not repeat on the following boot.
            askToShutdown(0);
        }
    }

    /**
     * Every manager saves its state before power goes.
     */
    public void onShutdown() {
        Log.d(TAG, "onShutdown");
        finish();
    }

    /**
     * The server sees the changed state (app version) without waiting for the period.
     */
    public void onPackageUpdated(String packageName, String action) {
        Log.d(TAG, "onPackageUpdated " + packageName + " " + action);
        analyticsManager.sendStatisticalData();
    }

    /**
     * The pending session request and the token and URI waiting for its answer; all three are
     * cleared when the answer or an error arrives, and whenever a new key is handled.
     */
    private JsonObjectRequest mSessionInfoRequest;
    private String mUsbSessionTokenWaiting, mUsbUriWaiting;
    public void run(Context context, JSONObject extraData) {
        Log.d(TAG, "run");
        // Initialization runs on every call; when extraData is null, nothing else happens.
        init(context);

        // A new key drops the state of any earlier key and cancels its request, so only the latest
        // key can lead to a login.
        if (extraData != null) {// A USB has been connected
            mUsbSessionTokenWaiting = null;
            mUsbUriWaiting = null;
            if (mSessionInfoRequest != null && !mSessionInfoRequest.isCanceled()) {
                mSessionInfoRequest.cancel();
                mSessionInfoRequest = null;
            }
            try {
                try {
                    // The window is checked only when both bounds are present. The comparisons are
                    // strict, so a current time equal to validFrom or validTo is accepted.
                    if (extraData.has("validFrom") && extraData.has("validTo")) {
                        Date validFrom = parseDate(extraData.getString("validFrom"));
                        Date validTo = parseDate(extraData.getString("validTo"));
                        Date now = Calendar.getInstance().getTime();
                        if (now.before(validFrom)) {
                            Log.e(TAG, "The usb key isn't accessible yet(valid from "
                                    + formatDate(validFrom) + ")");
                            return;
                        }
                        if (now.after(validTo)) {
                            Log.e(TAG, "The usb key is out date");
                            return;
                        }
                    }
                } catch (ParseException e) {
                    Log.e(TAG, e.toString());
                    return;
                }
                // If sessionToken or uri is missing, getString throws a JSONException, which is
                // caught below, and no request is sent.
                mUsbSessionTokenWaiting = extraData.getString("sessionToken");
                mUsbUriWaiting = extraData.getString("uri");
                mSessionInfoRequest = SpyApp.getInstance().remoteManager.getSessionInfo(
                        mUsbSessionTokenWaiting, mUsbUriWaiting,
                        new RemoteListener() {
                            @Override
                            public void onResponse(ServiceResponse serviceResponse) {
                                // Login happens only if the service reports Ok and the waiting
                                // token and URI have not been cleared in the meantime; tags are
                                // then requested with no filter.
                                if (((ServiceResult) serviceResponse.data).status == RemoteManager.StatusCode.Ok
                                    && mUsbSessionTokenWaiting != null && mUsbUriWaiting != null) {
                                    SpyApp.getInstance().remoteManager.login(mUsbSessionTokenWaiting, mUsbUriWaiting);
                                    remoteManager.listTags(null);
                                } else {
                                    Log.e(TAG, "The session token isn't a valid");
                                }
                                // Clearing in both branches leaves no pending state for the next
                                // run.
                                mSessionInfoRequest = null;
                                mUsbSessionTokenWaiting = null;
                                mUsbUriWaiting = null;
                            }

                            @Override
                            public void onError(VolleyError e) {
                                Log.e(TAG, e.toString());
                                mSessionInfoRequest = null;
                                mUsbSessionTokenWaiting = null;
                                mUsbUriWaiting = null;
                            }
                        }
                );
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
    }
}
