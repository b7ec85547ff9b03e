/*
 * Wraps an AlertDialog with a 0..100 progress bar so that any thread can show, update and dismiss
 * it. Every public call goes through runOnMainThread, which runs the work at once on the main
 * thread or posts it there otherwise. Calls from one thread therefore apply in order. The dialog
 * is built on the first show, and progress set before that is kept in mProgress and applied when
 * the bar is created.
 */
package com.lanvolor.android.irene.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lanvolor.android.irene.utils.report.Log;

/**
 * A dialog with a horizontal progress bar (0..100) and a Cancel button that calls onAbort. Its
 * methods may be called from any thread; the dialog itself lives on the main thread.
 */
public class ProgressBarDialog {
    private static final String TAG = ProgressBarDialog.class.getName();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private final String mTitle;
    private final String mMessage;
    private final AlertDialogListener mListener;
    private AlertDialog mDialog;
    private ProgressBar mProgressBar;
    /**
     * Holds the last value set, so a bar created later starts from it.
     */
    private int mProgress;

    public ProgressBarDialog(Context context, String title, String message, AlertDialogListener listener) {
        mContext = context;
        mTitle = title;
        mMessage = message;
        mListener = listener;
    }

    public void show() {
        Log.d(TAG, "show: " + mTitle);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mDialog == null) {
                    create();
                }
                // Showing again reuses the same dialog and keeps its progress.
                mDialog.show();
            }
        });
    }

    public void setProgress(final int value) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mProgress = value;
                if (mProgressBar != null) {
                    // There is no bar before the first show. create then picks up mProgress.
                    mProgressBar.setProgress(mProgress);
                }
            }
        });
    }

    public void dismiss() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing before show or when the dialog is already hidden. The dialog is
                // kept for a later show.
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        });
    }

    private void create() {
        mProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setIndeterminate(false);
        mProgressBar.setMax(100);
        mProgressBar.setProgress(mProgress);
        FrameLayout frame = new FrameLayout(mContext);
        // Converts 24 dp to pixels, for example 72 px at density 3, with half of that above and
        // below the bar.
        int padding = (int) (24 * mContext.getResources().getDisplayMetrics().density);
        frame.setPadding(padding, padding / 2, padding, padding / 2);
        frame.addView(mProgressBar);

        mDialog = new AlertDialog.Builder(mContext)
                .setTitle(mTitle)
                .setMessage(mMessage)
                .setView(frame)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button dismisses the dialog by itself. The listener is only told
                        // about the abort.
                        if (mListener != null) {
                            mListener.onAbort();
                        }
                    }
                })
                .create();
        mDialog.setCanceledOnTouchOutside(false);
        // Follows the same overlay rule as the countdown dialog when the context is not an
        // Activity.
        CountdownAlertDialog.setOverlayType(mContext, mDialog);
    }

    private void runOnMainThread(Runnable runnable) {
        // Compares loopers to tell whether the caller is already on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }
}
