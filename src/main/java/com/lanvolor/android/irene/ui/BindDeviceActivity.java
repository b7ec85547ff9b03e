/*
 * Screen for logging in, and for binding, recovering, resetting or unbinding this panel through
 * the app's RemoteManager. While started, it binds to IreneService over a Messenger, registers as
 * a client and asks for device data. The service's device-data and auth-change messages trigger a
 * redraw. Each button calls RemoteManager directly when SpyApp is alive, and createListener turns
 * the answer into a message line plus a redraw.
 */
package com.lanvolor.android.irene.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lanvolor.android.irene.R;
import com.lanvolor.android.irene.core.IreneService;
import com.lanvolor.android.irene.core.SpyApp;
import com.lanvolor.android.irene.remote.Customer;
import com.lanvolor.android.irene.remote.Device;
import com.lanvolor.android.irene.remote.RemoteListener;
import com.lanvolor.android.irene.remote.RemoteManager;
import com.lanvolor.android.irene.remote.ServiceResponse;
import com.lanvolor.android.irene.remote.ServiceResult;
import com.lanvolor.android.irene.utils.report.Log;

/**
 * Where a person logs in and binds this panel: a status line, a login form without authorization
 * and the bind buttons with it. Redraws when IreneService reports a change.
 */
public class BindDeviceActivity extends FragmentActivity {
    private static final String TAG = BindDeviceActivity.class.getName();

    /**
     * Created with the activity, so it runs on the main thread. It only triggers a redraw, and any
     * other message goes to the base handler.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case IreneService.MSG_RESPONSE_DEVICE_DATA:
                case IreneService.MSG_AUTH_STATUS_CHANGED:
                    updateView();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Sent as replyTo with every message, so the service can answer this activity.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    private Messenger mService;
    /**
     * Records whether bindService succeeded. onStop unbinds only in that case.
     */
    private boolean mIsBound;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            mService = new Messenger(service);
            // Registers this client and then asks for device data. An answer tagged
            // MSG_RESPONSE_DEVICE_DATA triggers a redraw.
            sendToService(IreneService.MSG_REGISTER_CLIENT);
            sendToService(IreneService.MSG_REQUEST_DEVICE_DATA);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            // mIsBound stays set, so onStop still unbinds but skips the unregister message.
            mService = null;
        }
    };

    private TextView mStatusText;
    private TextView mMessageText;
    private View mLoginForm;
    private View mBindForm;
    private EditText mLoginEdit;
    private EditText mPasswordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_device);

        mStatusText = (TextView) findViewById(R.id.statusText);
        mMessageText = (TextView) findViewById(R.id.messageText);
        mLoginForm = findViewById(R.id.loginForm);
        mBindForm = findViewById(R.id.bindForm);
        mLoginEdit = (EditText) findViewById(R.id.loginEdit);
        mPasswordEdit = (EditText) findViewById(R.id.passwordEdit);

        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.newButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bind(RemoteManager.BindMode.New);
            }
        });
        findViewById(R.id.recoverButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bind(RemoteManager.BindMode.Recover);
            }
        });
        findViewById(R.id.resetButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bind(RemoteManager.BindMode.Reset);
            }
        });
        findViewById(R.id.unbindButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unbind();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Draws from SpyApp's current state at once, before the service connects.
        updateView();
        // BIND_AUTO_CREATE starts the service if it is not running. The result tells whether the
        // binding was made.
        mIsBound = bindService(new Intent(this, IreneService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        if (mIsBound) {
            if (mService != null) {
                // Unregistering needs a live Messenger, so it is skipped after a disconnect.
                sendToService(IreneService.MSG_UNREGISTER_CLIENT);
            }
            unbindService(mConnection);
            mService = null;
            mIsBound = false;
        }
        super.onStop();
    }

    /**
     * Callers must have mService set. Replies go to mMessenger.
     */
    private void sendToService(int what) {
        Message msg = Message.obtain(null, what);
        msg.replyTo = mMessenger;
        try {
            mService.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
    }

    private void login() {
        String login = mLoginEdit.getText().toString().trim();
        // The login is trimmed and must not be empty. The password is sent exactly as typed.
        if (login.isEmpty()) {
            mMessageText.setText(R.string.enter_login);
            return;
        }
        // With the app not running there is no RemoteManager to call.
        if (!SpyApp.isAlive()) {
            mMessageText.setText(R.string.service_not_running);
            return;
        }
        SpyApp.getInstance().remoteManager.login(login, mPasswordEdit.getText().toString(),
                createListener(R.string.login_done, R.string.login_failed, null));
    }

    private void bind(RemoteManager.BindMode mode) {
        if (!SpyApp.isAlive()) {
            mMessageText.setText(R.string.service_not_running);
            return;
        }
        SpyApp.getInstance().remoteManager.bindDevice(mode,
                createListener(R.string.bind_done, R.string.bind_failed, new Runnable() {
                    @Override
                    public void run() {
                        SpyApp.getInstance().remoteManager.listCustomers(new RemoteListener() {
                            @Override
                            public void onResponse(ServiceResponse response) {
                                updateView();
                            }

                            @Override
                            public void onError(VolleyError error) {
                                showError(error);
                            }
                        });
                    }
                }));
    }

    private void unbind() {
        if (!SpyApp.isAlive()) {
            mMessageText.setText(R.string.service_not_running);
            return;
        }
        SpyApp.getInstance().remoteManager.unbindDevice(
                createListener(R.string.unbind_done, R.string.unbind_failed, null));
    }

    /**
     * On Ok shows doneId, runs onOk (if any) and redraws; else shows failedId with the status.
     */
    private RemoteListener createListener(final int doneId, final int failedId, final Runnable onOk) {
        return new RemoteListener() {
            @Override
            public void onResponse(ServiceResponse response) {
                ServiceResult<?> result = (ServiceResult<?>) response.data;
                if (result.status == RemoteManager.StatusCode.Ok) {
                    mMessageText.setText(doneId);
                    if (onOk != null) {
                        onOk.run();
                    }
                } else {
                    // The failed string takes the status name as its argument.
                    mMessageText.setText(getString(failedId, result.status.toString()));
                }
                // Redraws on both outcomes, because login, bind and unbind can change the auth
                // state and the bound device.
                updateView();
            }

            @Override
            public void onError(VolleyError error) {
                showError(error);
            }
        };
    }

    private void showError(VolleyError error) {
        Log.e(TAG, error.toString());
        String message = error.getMessage();
        // Falls back to the generic server text when Volley supplies no message.
        mMessageText.setText(message != null && !message.isEmpty() ? message : getString(R.string.server_error));
        updateView();
    }

    private void updateView() {
        boolean alive = SpyApp.isAlive();
        RemoteManager remoteManager = alive ? SpyApp.getInstance().remoteManager : null;
        // remoteManager is used only when the app is alive. A dead app therefore shows "not bound"
        // and the login form.
        boolean auth = alive && remoteManager.hasAuth(RemoteManager.AuthMode.Any);

        if (alive && remoteManager.isBound()) {
            Device device = remoteManager.getDevice();
            Customer customer = remoteManager.getCustomer();
            // Each missing part shows as "-", for example the customer of a device bound moments
            // ago.
            mStatusText.setText(getString(R.string.bind_status_bound,
                    orDash(device != null ? device.name : null),
                    orDash(device != null ? device.getId() : null),
                    orDash(customer != null ? customer.getName() : null)));
        } else {
            mStatusText.setText(R.string.bind_status_not_bound);
        }
        mLoginForm.setVisibility(auth ? View.GONE : View.VISIBLE);
        mBindForm.setVisibility(auth ? View.VISIBLE : View.GONE);
    }

    private static String orDash(String value) {
        return (value == null || value.isEmpty()) ? "-" : value;
    }
}
