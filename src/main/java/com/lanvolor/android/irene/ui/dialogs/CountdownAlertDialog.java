/*
 * Shows a non-cancelable confirmation whose message counts down in whole seconds on the main
 * thread. ShowInMainThread builds and shows it on the main looper. mTick lowers mSecondsLeft once
 * a second and rewrites the message until it reaches zero. Both buttons and the countdown end in
 * finish, whose mFinished flag lets only the first outcome reach the listener.
 */
package com.lanvolor.android.irene.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.lanvolor.android.irene.utils.report.Log;

/**
 * A confirmation with a countdown: OK, or the countdown reaching zero, calls onOk; Cancel calls
 * onAbort. The listener is called at most once.
 */
public class CountdownAlertDialog {
    private static final String TAG = CountdownAlertDialog.class.getName();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mMessage;
    private final AlertDialogListener mListener;
    private AlertDialog mDialog;
    private int mSecondsLeft;
    /**
     * Set by the first finish, so later taps or ticks do nothing.
     */
    private boolean mFinished;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // Decrements before checking, so a 3 s dialog shows 3, 2, 1 and confirms on the third
            // tick.
            mSecondsLeft--;
            if (mSecondsLeft <= 0) {
                finish(true);
            } else {
                mDialog.setMessage(formatMessage());
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * A zero or negative time rounds to 0 seconds, which show confirms as soon as the dialog
     * appears.
     */
    private CountdownAlertDialog(String message, int millis, AlertDialogListener listener) {
        mMessage = message;
        mListener = listener;
        // Rounds up, so 1500 ms shows 2 s.
        mSecondsLeft = (millis + 999) / 1000;
    }

    public static void ShowInMainThread(final Context context, final String title, final String message,
                                        final int millis, final AlertDialogListener listener) {
        // Posted even when called on the main thread, so the dialog appears on a later turn of the
        // looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new CountdownAlertDialog(message, millis, listener).show(context, title);
            }
        });
    }

    /**
     * A dialog from a context without a window token (a service or the application) must be an
     * overlay window.
     */
    @SuppressWarnings("deprecation")
    static void setOverlayType(Context context, Dialog dialog) {
        if (!(context instanceof Activity)) {
            // Android O and later take TYPE_APPLICATION_OVERLAY, and earlier versions take the
            // system alert type. Both need the overlay permission.
            dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
    }

    private String formatMessage() {
        return mMessage + "\n\n" + mSecondsLeft + " s";
    }

    private void show(Context context, String title) {
        Log.d(TAG, "show: " + title);
        mDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(formatMessage())
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish(false);
                    }
                })
                .create();
        // With setCancelable(false) as well, only a button or the countdown closes the dialog.
        mDialog.setCanceledOnTouchOutside(false);
        setOverlayType(context, mDialog);
        mDialog.show();
        if (mSecondsLeft <= 0) {
            finish(true);
        } else {
            mHandler.postDelayed(mTick, 1000);
        }
    }

    private void finish(boolean ok) {
        if (mFinished) return;
        mFinished = true;
        mHandler.removeCallbacks(mTick);
        // An AlertDialog button dismisses the dialog itself, so after a tap it may already be
        // gone.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // A null listener is allowed. The dialog still closes.
        if (mListener == null) return;
        if (ok) {
            mListener.onOk();
        } else {
            mListener.onAbort();
        }
    }
}
