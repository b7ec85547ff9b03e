/*
 * Applies a firmware-upgrade ticket by asking an update server for a matching image, downloading
 * it, verifying its signature and handing it to the recovery system. Control runs as a chain of
 * callbacks: run posts a request, the response opens a countdown dialog, confirming it starts a
 * RecoveryLoader, a finished download starts VerifyPackage, and a verified file goes to
 * RecoverySystem.installPackage. Every failure or cancellation on that chain ends in finish, which
 * reports to the listener; a successful install reports nothing. The two task fields hold
 * whichever background job is running so that the progress dialogs' abort buttons can cancel it.
 */
package com.lanvolor.android.irene.tickets.gallery.firmware;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RecoverySystem;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.lanvolor.android.irene.R;
import com.lanvolor.android.irene.core.SystemInfo;
import com.lanvolor.android.irene.remote.RecoveryInfo;
import com.lanvolor.android.irene.remote.RemoteManager;
import com.lanvolor.android.irene.tickets.Ticket;
import com.lanvolor.android.irene.tickets.gallery.TicketAction;
import com.lanvolor.android.irene.tickets.gallery.TicketActionListener;
import com.lanvolor.android.irene.ui.dialogs.AlertDialogListener;
import com.lanvolor.android.irene.ui.dialogs.CountdownAlertDialog;
import com.lanvolor.android.irene.ui.dialogs.ProgressBarDialog;
import com.lanvolor.android.irene.utils.Tools;
import com.lanvolor.android.irene.utils.report.Log;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareUpgradeTicketAction implements TicketAction{
    private final static String TAG = FirmwareUpgradeTicketAction.class.getName();
    private Context mContext;
    private RequestQueue queue;
    protected Ticket mTicket;
    private TicketActionListener mListener;
    /**
     * Set by downloadRecoveryImage; the download dialog's abort button cancels it, and a new
     * download cancels the previous one first.
     */
    private RecoveryLoader mRecoveryLoader = null;
    /**
     * Set by upgrade so the verification dialog's abort button can cancel the running signature
     * check.
     */
    private VerifyPackage mVerifyPackage = null;

    /**
     * Each action builds its own Volley queue, and release stops that same queue.
     */
    public FirmwareUpgradeTicketAction(Ticket ticket, Context context, TicketActionListener listener) {
        this.mTicket = ticket;
        this.mContext = context;
        this.mListener = listener;
        this.queue = Volley.newRequestQueue(context);
    }

    @Override
    public void setListener(TicketActionListener listener) {
        this.mListener = listener;
    }

    @Override
    public Ticket getTicket() {
        return mTicket;
    }

    @Override
    public boolean matched() {
        boolean matched = false;
        try{
            JSONObject data = this.mTicket.getData();
            // True only when the ticket's version equals the running system version, so the ticket
            // counts as already applied. A missing or non-integer "version", or a non-integer
            // system version, leaves it false.
            if (data.has("version") && data.getInt("version") == Integer.parseInt(Tools.getSystemVersion())) {
                matched = true;
            }
        }catch (JSONException ex){
        }catch (NumberFormatException ex){
        }
        return  matched;
    }

    @Override
    public boolean verify() {
        if(mTicket == null){
            return  false;
        }
        try {
            JSONObject data = mTicket.getData();
            if (data == null){
                return false;
            }
            if(!data.has("uri") || data.getString("uri") == null || data.getString("uri").isEmpty()) {
                return false;
            }
            if(!data.has("version") || data.getString("version") == null || data.getString("version").isEmpty()) {
                return false;
            }
        } catch (JSONException ex) {
            return false;
        }
        return true;
    }

    /**
     * Single exit point for every failure or cancellation in the chain. With no listener the
     * outcome is dropped, and the successful install path never calls it.
     */
    private void finish(Status status, String error){
        if(mListener != null){
            mListener.onFinish(mTicket, status, error);
        }
    }

    @Override
    public void release() {
        Log.d(TAG, "release");
        // Called without checking whether any loader was started, because cleanUp is static on
        // RecoveryLoader.
        RecoveryLoader.cleanUp();
        queue.stop();
    }

    @Override
    public void run() {
        this.downloadRecoveryInfo();
    }

    private void downloadRecoveryInfo(){
        Log.d(TAG, "downloadRecoveryInfo");
        // The request body carries a fixed interface id, the device model and the current system
        // version and version code, so the server can pick an image for this device.
        JSONObject params = new JSONObject();
        try{
            params.put("ifid", "TVOSVerUpdate");
            params.put("pla",  SystemInfo.getModel());
            params.put("code", Tools.getSystemVersionCode());
            params.put("ver",  Tools.getSystemVersion());
        } catch (JSONException ex){
            Log.e(TAG, ex.toString());
            finish(Status.Failed, "Construct json object failed");
            return;
        }

        String uri = null;
        try {
            uri = Uri.withAppendedPath(Uri.parse(mTicket.getData().getString("uri")), "upgrade").toString();
        } catch (JSONException ex) {
            finish(Status.Failed, "Read json data failed: uri");
            return;
        }
        //Checking of the current version
        try {
            final int version = mTicket.getData().getInt("version");
            // Refuses a downgrade or re-install: with system version "12", ticket version 12 or 11
            // fails here and 13 continues. If either number cannot be read as an integer, the
            // check is skipped and the upgrade goes ahead.
            if(Integer.parseInt(Tools.getSystemVersion()) >= version){
                finish(Status.Failed, "Current version number is newer or equal than proposed");
                return;
            }
        }catch (JSONException ex){
            Log.w(TAG, "Read json data failed: int version. So, I will try to upgrade.");
        } catch (NumberFormatException ex){
            Log.w(TAG, "Current version number isn't integer number. I can't compare it. So, I will try to upgrade.");
        }
        JsonObjectRequest entity = new JsonObjectRequest(Request.Method.POST,
                uri,
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "run::onResponse response:" + response.toString());
                        try {
                            // A response without "err" throws JSONException and ends as "Parse
                            // json failure". Only err 0 together with a "bd" object yields a
                            // RecoveryInfo. Any other code is reported with its number.
                            int err = response.getInt("err");
                            if(err == 0){
                                if(!response.has("bd")){
                                    finish(Status.Failed, "No suitable upgrades on ota");
                                    return;
                                }
                                final RecoveryInfo recoveryInfo = new RecoveryInfo();
                                recoveryInfo.parseJSON(response.getJSONObject("bd"));
                                askToDownloadRecoveryImage(recoveryInfo);
                            }else{
                                finish(Status.Failed, "No suitable upgrades on ota. Error#" + err);
                            }
                        } catch (JSONException ex) {
                            finish(Status.Failed, "Parse json failure");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        finish(Status.Failed, "Network error");
                    }
                });
        // Uses RemoteManager's tag, turns off response caching so each run asks the server again,
        // and lets the retry policy also retry server errors.
        entity.setTag(RemoteManager.TAG);
        entity.setShouldCache(false);
        entity.setShouldRetryServerErrors(true);
        queue.add(entity);
    }

    private void askToDownloadRecoveryImage(final RecoveryInfo recoveryInfo){
        Log.d(TAG, "askToDownloadRecoveryImage::recoveryInfo:" + recoveryInfo.toString());
        String version = String.valueOf(recoveryInfo.getVersion());
        // The dialog shows the server's offered version in its message and runs a 60 * 1000 =
        // 60000 ms countdown. Confirming starts the download; aborting reports Cancelled, the only
        // place this action reports that status.
        CountdownAlertDialog.ShowInMainThread(mContext,
                mContext.getString(R.string.firmware_update_countdown_dialog_title),
                String.format(mContext.getString(R.string.firmware_update_countdown_dialog_message), version),
                60 * 1000,
                new AlertDialogListener() {
            @Override
            public void onOk() {
                downloadRecoveryImage(recoveryInfo);
            }

            @Override
            public void onAbort() {
                finish(Status.Cancelled, "Download recovery image was cancelled before starting");
            }
        });
    }

    private void downloadRecoveryImage(final RecoveryInfo recoveryInfo){
        // Cancels an earlier loader so that two downloads never run at once.
        if(mRecoveryLoader != null){
            mRecoveryLoader.cancel();
            mRecoveryLoader = null;
        }
        Log.d(TAG, "downloadRecoveryImage::recoveryInfo:" + recoveryInfo.toString());
        final ProgressBarDialog progressBarDialog = new ProgressBarDialog(mContext,
                mContext.getString(R.string.downloading_firmware_title),
                mContext.getString(R.string.downloading_firmware_message),
                new AlertDialogListener() {

                    @Override
                    public void onOk() {
                    }

                    @Override
                    public void onAbort() {
                        Log.d(TAG, "downloadRecoveryImage::ProgressDialog::onAbort");
                        // Aborting the dialog cancels the loader started below.
                        mRecoveryLoader.cancel();
                    }
                });
        progressBarDialog.show();
        mRecoveryLoader = new RecoveryLoader(mContext, new RecoveryLoaderListener() {

            @Override
            public void onProgress(int value) {
                Log.d(TAG, "downloadRecoveryImage::onProgress:" + value);
                progressBarDialog.setProgress(value);
            }

            @Override
            public void onFinished(RecoveryLoaderResult result) {
                Log.d(TAG, "downloadRecoveryImage::onFinished::status:" + result.getStatus());
                // Completed and AlreadyExists both go on to verification with the file path in
                // result.source. A cancelled download is reported as Failed, not Cancelled. Every
                // other status also fails, after the dialog is dismissed.
                switch (result.getStatus()){
                    case NoFreeSpace:
                    case Failed:
                    case Undefined:
                    case MD5Failed:
                        progressBarDialog.dismiss();
                        finish(Status.Failed, "Download recovery image failed:" + result.getStatus());
                        break;
                    case Completed:
                    case AlreadyExists:
                        progressBarDialog.setProgress(100);
                        progressBarDialog.dismiss();
                        upgrade(result.source);
                        break;
                    case Cancelled:
                        progressBarDialog.dismiss();
                        finish(Status.Failed, "Download recovery image was cancelled");
                        break;
                }
            }
        });
        mRecoveryLoader.execute(recoveryInfo);
    }

    private void upgrade(String source){
        Log.d(TAG, "upgrade::source:" + source);
        // A second progress dialog with the same title and a verifying message tracks the
        // signature check.
        final ProgressBarDialog progressBarDialog = new ProgressBarDialog(mContext,
                mContext.getString(R.string.downloading_firmware_title),
                mContext.getString(R.string.verifying_firmware_message),
                new AlertDialogListener() {
                    @Override
                    public void onOk() {
                    }

                    @Override
                    public void onAbort() {
                        Log.d(TAG, "upgrade::ProgressDialog::onAbort");
                        if(mVerifyPackage != null){
                            mVerifyPackage.cancel(true);
                        }
                    }
                });
        progressBarDialog.show();
        try {
            File file = new File(source);
            // Verifies the package signature in the background, then hands it to the recovery system
            mVerifyPackage = new VerifyPackage(new VerifyRecoveryListener(){

                @Override
                public void onProgress(int percents) {
                    progressBarDialog.setProgress(percents);
                }

                @Override
                public void onFinished(VerifyRecoveryResult result) {
                    Log.d(TAG, "onFinished");

                    // The dialog is dismissed before any branch, so it closes whether verification
                    // succeeded, failed or was cancelled.
                    progressBarDialog.dismiss();
                    switch (result.getStatus()) {
                        // No finish call is made on success, because installPackage reboots the
                        // device into recovery. A failure to hand it over is reported.
                        case Completed:
                            Log.d(TAG, "RecoverySystem.installPackage");
                            try {
                                RecoverySystem.installPackage(mContext, result.file);
                            } catch (IOException ex) {
                                Log.e(TAG, ex.toString());
                                finish(Status.Failed, "Install package failed");
                            }
                            break;
                        case Failed:
                        case Undefined:
                            finish(Status.Failed, "Verify package failed");
                            break;
                        case Cancelled:
                            finish(Status.Failed, "Verify package was cancelled");
                            break;
                    }
                }
            });
            mVerifyPackage.execute(file);
        }catch (Exception ex){
            Log.e(TAG, ex.toString());
            finish(Status.Failed, "Verify or install package failed");
            return;
        }
    }
    /**
     * Runs RecoverySystem.verifyPackage off the main thread. Its progress and result come back to
     * the main thread, where the dialogs are updated.
     */
    class VerifyPackage extends AsyncTask<File, Integer, VerifyRecoveryResult> {
        private VerifyRecoveryListener mListener = null;

        public VerifyPackage(VerifyRecoveryListener listener){
            super();
            mListener = listener;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values){
            super.onProgressUpdate(values);
            if(mListener != null){
                mListener.onProgress(values[0]);
            }
        }

        @Override
        protected VerifyRecoveryResult doInBackground(File... files){
            // Only the first file passed to execute is checked; upgrade always passes exactly one.
            final File file = files[0];
            // Bridges the recovery system's progress callback, which runs on this worker thread,
            // to publishProgress so the dialog can be updated on the main thread.
            RecoverySystem.ProgressListener progressListener = new RecoverySystem.ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    Log.d(TAG, "VerifyPackage:RecoverySystem.ProgressListener::onProgress:" + progress);
                    publishProgress(progress);
                }
            };
            VerifyRecoveryResult result = null;
            try {
                // Throws on a bad signature or unreadable file. The null certificate argument
                // makes it check against the device's default trusted keys.
                RecoverySystem.verifyPackage(file, progressListener, null);
            } catch (GeneralSecurityException ex) {
                Log.e(TAG, ex.toString());
                result = new VerifyRecoveryResult(VerifyRecoveryResult.Status.Failed);
            } catch (IOException ex) {
                Log.e(TAG, ex.toString());
                result = new VerifyRecoveryResult(VerifyRecoveryResult.Status.Failed);
            }

            // A null result means verification threw nothing. A cancel request during the check
            // then turns it into Cancelled, otherwise Completed.
            if(result == null) {
                if (isCancelled()) {
                    result = new VerifyRecoveryResult(VerifyRecoveryResult.Status.Cancelled);
                } else {
                    result = new VerifyRecoveryResult(VerifyRecoveryResult.Status.Completed);
                }
            }
            // The checked file is attached to every result returned from here, because the
            // Completed branch installs result.file.
            result.file = file;
            return result;
        }
        @Override
        protected void onPostExecute (VerifyRecoveryResult result){
            super.onPostExecute(result);
            mListener.onFinished(result);
        }

        // A cancelled task skips onPostExecute; the listener still learns of it.
        @Override
        protected void onCancelled(VerifyRecoveryResult result){
            super.onCancelled(result);
            // This result has no file attached, which is fine because the listener's Cancelled
            // branch never reads it.
            mListener.onFinished(new VerifyRecoveryResult(VerifyRecoveryResult.Status.Cancelled));
        }
    }
}
