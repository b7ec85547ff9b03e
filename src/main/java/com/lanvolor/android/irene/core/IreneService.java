/*
 * Runs as a foreground service that turns the action of each start intent into a RunState and
 * hands it to a matching handler. The first command with a non-empty action initializes the SpyApp
 * singleton and caches the last power-on date and reason, which onBootUp later reads. Bound
 * clients register Messengers through IncomingHandler and are told about login or logout by
 * MSG_AUTH_STATUS_CHANGED. USB key login reads a JSON file from external storage, checks its
 * validity dates, and asks the remote manager for session info before logging in. Only one
 * session-info request is kept pending at a time.
 */
package com.lanvolor.android.irene.core;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lanvolor.android.irene.R;
import com.lanvolor.android.irene.power.PowerManager;
import com.lanvolor.android.irene.remote.RemoteListener;
import com.lanvolor.android.irene.remote.RemoteManager;
import com.lanvolor.android.irene.remote.ServiceResponse;
import com.lanvolor.android.irene.remote.ServiceResult;
import com.lanvolor.android.irene.ui.BindDeviceActivity;
import com.lanvolor.android.irene.utils.AndroidUtils;
import com.lanvolor.android.irene.utils.IoUtils;
import com.lanvolor.android.irene.utils.report.Log;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class IreneService extends Service {
    /**
     * Command to the service to register a client, receiving callbacks
     * from the service.  The Message's replyTo field must be a Messenger of
     * the client where callbacks should be sent.
     */
    public static final int MSG_REGISTER_CLIENT = 1;

    /**
     * Command to the service to unregister a client, or stop receiving callbacks
     * from the service.  The Message's replyTo field must be a Messenger of
     * the client as previously given with MSG_REGISTER_CLIENT.
     */
    public static final int MSG_UNREGISTER_CLIENT = 2;

    /**
     * Message to a client to notify that authorization status has changed.
     */
    public static final int MSG_AUTH_STATUS_CHANGED = 3;

    /**
     * A request to the service to send device data response back to client.
     */
    public static final int MSG_REQUEST_DEVICE_DATA = 4;

    /**
     * A reply to a client for MSG_REQUEST_DEVICE_DATA.
     */
    public static final int MSG_RESPONSE_DEVICE_DATA = 5;

    /**
     * parseRunState maps each action constant to one of these values. An unknown action maps to
     * Undefined, which the dispatch switch in onStartCommand ignores.
     */
    public enum RunState {
        Undefined,
        IFPSettingsChange,
        TimeCorrection,
        Alarm,
        UserStartService,
        BootUp,
        Shutdown,
        Login,
        MountedExternalStorage,
        UnmountedExternalStorage,
        ReadUSBKey,
        PackageUpdated
    }

    /**
     * The binder returned by onBind; messages from bound clients arrive at IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // ArrayList allows duplicates, so registering the same Messenger twice adds it
                    // twice, and one unregister removes only the first copy.
                    mClients.add(msg.replyTo);
                    Log.d(TAG, "MSG_REGISTER_CLIENT");
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    Log.d(TAG, "MSG_UNREGISTER_CLIENT");
                    break;
                case MSG_REQUEST_DEVICE_DATA:
                    try {
                        // The reply goes straight to the sender with both args set to 0; the
                        // sender does not need to be registered in mClients.
                        msg.replyTo.send(Message.obtain(null, MSG_RESPONSE_DEVICE_DATA, 0, 0));
                    } catch (RemoteException e) {
                        Log.e(TAG, e.toString());
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private ArrayList<Messenger> mClients = new ArrayList<>();
    private static final String TAG = IreneService.class.getName();

    public static final String ALARM = "com.lanvolor.android.irene.ALARM";
    public static final String USER_START_SERVICE = "com.lanvolor.android.irene.USER_START_SERVICE";
    public static final String IFP_SETTINGS_CHANGE = "com.lanvolor.android.irene.IFP_SETTINGS_CHANGE";
    public static final String TIME_CORRECTION = "com.lanvolor.android.irene.TIME_CORRECTION";
    public static final String BOOT_UP = "com.lanvolor.android.irene.BOOT_UP";
    public static final String SHUTDOWN = "com.lanvolor.android.irene.SHUTDOWN";
    public static final String LOGIN = "com.lanvolor.android.irene.LOGIN";
    public static final String MOUNTED_EXTERNAL_STORAGE = "com.lanvolor.android.irene.MOUNTED_EXTERNAL_STORAGE";
    public static final String UNMOUNTED_EXTERNAL_STORAGE = "com.lanvolor.android.irene.UNMOUNTED_EXTERNAL_STORAGE";
    public static final String READ_USB_KEY = "com.lanvolor.android.irene.READ_USB_KEY";
    public static final String PACKAGE_UPDATED = "com.lanvolor.android.irene.PACKAGE_UPDATED";
    private String mUsbUriWaiting;
    private String mUsbSessionTokenWaiting;

    private JsonObjectRequest mSessionInfoRequest;

    /**
     * These fields are static, so they outlive a recreated service instance within the same
     * process. mRunDate is set only once per process.
     */
    private static Date mRunDate;
    private static Date mLastPowerOnDate;
    private static PowerManager.Reason mLastPowerOnReason = PowerManager.Reason.Undefined;

    private void authStatusChangedCommit() {
        // Walking backwards means that removing index i never shifts an entry that has not been
        // visited yet.
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                mClients.get(i).send(Message.obtain(null, MSG_AUTH_STATUS_CHANGED, 0, 0));
            } catch (RemoteException e) {
                // A RemoteException means the client's binder is gone, so it is dropped and gets
                // no further callbacks.
                mClients.remove(i);
            }
        }
    }

    /**
     * Reports no authorization until SpyApp has been initialized, whatever the auth mode.
     */
    public boolean hasAuth(RemoteManager.AuthMode authMode) {
        if(SpyApp.getInstance().isInitialized()) {
            return SpyApp.getInstance().remoteManager.hasAuth(authMode);
        } else {
            return false;
        }
    }

    private RunState parseRunState(String action) {
        switch (action) {
            case ALARM:
                return RunState.Alarm;
            case USER_START_SERVICE:
                return RunState.UserStartService;
            case IFP_SETTINGS_CHANGE:
                return RunState.IFPSettingsChange;
            case TIME_CORRECTION:
                return RunState.TimeCorrection;
            case BOOT_UP:
                return RunState.BootUp;
            case SHUTDOWN:
                return RunState.Shutdown;
            case LOGIN:
                return RunState.Login;
            case MOUNTED_EXTERNAL_STORAGE:
                return RunState.MountedExternalStorage;
            case UNMOUNTED_EXTERNAL_STORAGE:
                return RunState.UnmountedExternalStorage;
            case READ_USB_KEY:
                return RunState.ReadUSBKey;
            case PACKAGE_UPDATED:
                return RunState.PackageUpdated;
            default:
                return RunState.Undefined;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand: " + flags + ", startId: " + startId);

        // The system can pass a null intent when it restarts the service; in that case nothing is
        // initialized or dispatched.
        if (intent == null) {
            Log.d(TAG, "onStartCommand: intent is null");
            return super.onStartCommand(intent, flags, startId);
        }

        // The first start time is recorded here; onBootUp compares it with the scheduled power-on
        // time.
        if(mRunDate == null) {
            mRunDate = Calendar.getInstance().getTime();
        }

        String action = intent.getAction();
        Log.d(TAG, "onStartCommand: action:" + action);

        // A null or empty action skips both SpyApp initialization and dispatch.
        if(action != null && action.length() != 0) {
            RunState runState = parseRunState(action);

            // Initialization happens once, with the USB key read from the default storage. The
            // power-on date and reason are captured at this point, before any handler runs.
            if(!SpyApp.getInstance().isInitialized()) {
                SpyApp.getInstance().run(getApplicationContext(), getUSBKey(null));
                mLastPowerOnDate = SpyApp.getInstance().powerManager.getLastPowerOnDate();
                mLastPowerOnReason = SpyApp.getInstance().powerManager.getLastPowerOnReason();
            }
            switch (runState) {
                case BootUp: onBootUp(); break;
                case Shutdown: onShutdown(); break;
                case Alarm: onAlarm(); break;
                // No handling is done for a settings change; Undefined is not listed, so it falls
                // through and nothing happens.
                case IFPSettingsChange: break;
                case TimeCorrection: onTimeCorrection(); break;
                case PackageUpdated:
                    onPackageUpdated(
                            intent.getStringExtra("package"),
                            intent.getStringExtra("action")
                    );
                    break;
                case UserStartService: onUserStart(); break;
                case Login: onLogin(); break;
                case MountedExternalStorage:
                    onMountedExternalStorage(intent.getStringExtra("storagePath"));
                    break;
                case UnmountedExternalStorage: onUnmountedExternalStorage(); break;
                case ReadUSBKey: onReadUSBKey(); break;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void onBootUp() {
        Log.i(TAG, "onBootUp");

        if(!SpyApp.isAlive()) {
            Log.e(TAG, "onBootUp::SpyApp isn't alive yet");
            return;
        }

        // Only Ticket and Intermediate power-on reasons count as scheduled wake-ups; any other
        // reason, or no date, leaves the shutdown flag untouched.
        if(mLastPowerOnDate == null
                || (mLastPowerOnReason != PowerManager.Reason.Ticket
                    && mLastPowerOnReason != PowerManager.Reason.Intermediate))
        {
            Log.i(TAG, "onBootUp::Scheduled wakeUp date is Null");
        } else {
            // toMinutes truncates its result. For example, a difference of 359,000 ms becomes 5
            // minutes and still triggers the flag, while 360,000 ms becomes 6 and does not. A
            // start earlier than the scheduled time gives a negative value, which is ignored.
            long mls = SpyApp.timeOfDayInMillis(mRunDate) - SpyApp.timeOfDayInMillis(mLastPowerOnDate);
            long min = TimeUnit.MILLISECONDS.toMinutes(mls);
            // Started within 5 minutes of the scheduled wake-up: the device should be shut down again
            if(min >= 0 && min <= 5) {
                SpyApp.getInstance().setShutdownDeviceRequired(true);
            }
        }

        SpyApp.getInstance().onBootUp();
    }

    private void onShutdown() {
        Log.d(TAG, "onShutdown");

        if(!SpyApp.isAlive()) return;

        // The static flag is raised before SpyApp.onShutdown runs, so it is already set while that
        // method executes.
        SpyApp.isWaitingForShutdown = true;

        SpyApp.getInstance().onShutdown();
    }

    private void onAlarm() {
        Log.d(TAG, "onAlarm");
    }

    private void onPackageUpdated(String packageName, String action) {
        Log.i(TAG, "onPackageUpdated packageName:" + packageName + ", action:" + action);

        if(!SpyApp.isAlive()) return;

        SpyApp.getInstance().onPackageUpdated(packageName, action);
    }

    private void onUserStart() {
        Log.d(TAG, "onUserStart");

    }

    private void onLogin() {
        Log.d(TAG, "onLogin");

        // A service has no activity task, so FLAG_ACTIVITY_NEW_TASK is required to start an
        // activity from it.
        Intent intent = new Intent(this, BindDeviceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void onMountedExternalStorage(String storagePath) {
        Log.d(TAG, "onMountExternalStorage storagePath:" + storagePath);

        if(!SpyApp.isAlive()) return;

        loginViaUSBKey(storagePath);
    }

    private void onUnmountedExternalStorage() {
        Log.d(TAG, "onMountExternalStorage");

        if(!SpyApp.isAlive()) return;

        // After an unmount the default storage is checked again. The user is logged out only if no
        // key is found there and the current login was made by USB key; clients are then notified
        // and a toast is shown.
        JSONObject jsonUsbKey = getUSBKey(null);
        if(jsonUsbKey == null
                && hasAuth(RemoteManager.AuthMode.USBKey))
        {
            SpyApp.getInstance().remoteManager.logout();
            authStatusChangedCommit();
            Toast.makeText(
                    getApplicationContext(),
                    getString(R.string.usb_key_unmounted),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private void onTimeCorrection() {
        Log.d(TAG, "onTimeCorrection");
        if(SpyApp.isAlive()) {
            SpyApp.invalidateDateFormats();
        }
    }

    private void onReadUSBKey() {
        Log.d(TAG, "onReadUSBKey");
        if(!SpyApp.isAlive()) return;

        loginViaUSBKey(null);
    }

    private void loginViaUSBKey(String storagePath) {
        // Pending values and any in-flight request from an earlier attempt are cleared first.
        // Volley does not deliver responses for cancelled requests, so only this attempt's
        // callback can act.
        mUsbSessionTokenWaiting = null;
        mUsbUriWaiting = null;

        if(mSessionInfoRequest != null
                && !mSessionInfoRequest.isCanceled())
        {
            mSessionInfoRequest.cancel();
            mSessionInfoRequest = null;
        }

        JSONObject jsonUsbKey = getUSBKey(storagePath);
        if(jsonUsbKey != null) {
            Date validFrom;
            Date validTo;
            try {

                // If either date is missing, the token and URI stay null. The request below is
                // still sent, and onResponse then takes its failure branch because of the null
                // checks.
                if(jsonUsbKey.has("validFrom") && jsonUsbKey.has("validTo")) {
                    validFrom = SpyApp.parseDate(jsonUsbKey.getString("validFrom"));
                    validTo = SpyApp.parseDate(jsonUsbKey.getString("validTo"));

                    Date now = Calendar.getInstance().getTime();
                    // before and after are strict comparisons, so a key whose validFrom or validTo
                    // equals the current time is still accepted.
                    if(now.before(validFrom)) {
                        Toast.makeText(
                                getApplicationContext(),
                                "The usb key isn't accessible yet(valid from " + SpyApp.formatDate(validFrom) + ")",
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    if(now.after(validTo)) {
                        Toast.makeText(
                                getApplicationContext(),
                                "The usb key is out date",
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    // getUSBKey has already checked that both keys exist, so these lookups find a
                    // value when the dates are present.
                    mUsbSessionTokenWaiting = jsonUsbKey.getString("sessionToken");
                    mUsbUriWaiting = jsonUsbKey.getString("uri");
                }

            } catch (ParseException e) {
                Log.e(TAG, e.toString());
                return;
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                return;
            }

            mSessionInfoRequest = SpyApp.getInstance().remoteManager.getSessionInfo(
                    mUsbSessionTokenWaiting,
                    mUsbUriWaiting,
                    new RemoteListener() {
                        @Override
                        public void onResponse(ServiceResponse serviceResponse) {
                            ServiceResult result = (ServiceResult)serviceResponse.data;
                            // Login needs an Ok status and both pending values still set; any
                            // other combination shows the invalid-token toast.
                            if(result.status == RemoteManager.StatusCode.Ok
                                    && mUsbSessionTokenWaiting != null
                                    && mUsbUriWaiting != null)
                            {
                                SpyApp.getInstance().remoteManager.login(mUsbSessionTokenWaiting, mUsbUriWaiting);

                                Intent intent = new Intent(IreneService.this, BindDeviceActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                                Toast.makeText(
                                        getApplicationContext(),
                                        getString(R.string.usb_key_mounted),
                                        Toast.LENGTH_LONG
                                ).show();

                            } else {
                                Toast.makeText(
                                        getApplicationContext(),
                                        "The session token isn't a valid",
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                            // Both outcomes clear the request and the pending values, so the next
                            // attempt finds nothing to cancel.
                            mSessionInfoRequest = null;
                            mUsbSessionTokenWaiting = null;
                            mUsbUriWaiting = null;
                        }

                        @Override
                        public void onError(VolleyError error) {
                            Log.e(TAG, error.toString());
                            Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.oops_server_error),
                                    Toast.LENGTH_LONG
                            ).show();

                            mSessionInfoRequest = null;
                            mUsbSessionTokenWaiting = null;
                            mUsbUriWaiting = null;
                        }
                    }
            );
        } else {
            Toast.makeText(
                    getApplicationContext(),
                    getString(R.string.usb_key_not_detected),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * With no path given, the first IFP external storage is searched, or the primary external
     * storage directory when there is none. The file is named by the config_file_name resource. It
     * is returned only if it holds both "sessionToken" and "uri"; a missing file, any load or
     * parse exception, or a missing key gives null.
     */
    private JSONObject getUSBKey(String storagePath) {
        Log.d(TAG, "checkUSBKey storagePath:" + storagePath);

        if(storagePath == null || storagePath.isEmpty()) {
            // find IFP usb storage
            File[] externalStorages = AndroidUtils.getIFPExternalStorages();
            if(externalStorages.length > 0) {
                storagePath = externalStorages[0].getAbsolutePath();
            } else {
                storagePath = Environment.getExternalStorageDirectory().toString();
            }
        }

        File sessionFile = new File(storagePath, getString(R.string.config_file_name));
        if(sessionFile.isFile()) {
            try {
                JSONObject jsonObject = IoUtils.loadJSONFromFile(sessionFile.getAbsolutePath());
                if(jsonObject.has("sessionToken") && jsonObject.has("uri")) {
                    return jsonObject;
                }

            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        // The report flags are set before the first Log.d call, so they already apply to this call
        // and to every later log call.
        if(SpyApp.isLogEnabled(getApplicationContext())) {
            Log.reportMessageTypeEnabled = true;
            Log.reportLocationEnabled = true;
            Log.reportToFileEnabled = true;
        }

        Log.d(TAG, "onCreate");

        super.onCreate();

        // Android O and later require a notification channel before a notification can be posted.
        // startForeground needs a non-zero id, here 1, on both branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AndroidUtils.createNotificationChannel(this, getString(R.string.channel_id),
                    getString(R.string.channel_name), getString(R.string.channel_description));
            startForeground(1,
                    new Notification.Builder(this, getString(R.string.channel_id))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.irene_service_title))
                            .setAutoCancel(true).build());
        }

        else {
            startForeground(1,
                    new NotificationCompat.Builder(this)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.irene_service_title))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setAutoCancel(true)
                            .build());
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        // SpyApp is finished before the superclass teardown runs.
        SpyApp.getInstance().finish();

        super.onDestroy();
    }
}
