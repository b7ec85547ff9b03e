/*
 * Polls the server for tickets on a timer between equip and release, starts an action for each
 * open ticket that is not already running, and reports outcomes as TicketProbes. requestTickets
 * skips the call while the panel is unbound. Running actions are keyed by ticket id in
 * mRunningActions. start fills the map and the listener's onFinish empties it, so a ticket listed
 * again on the next poll is not started twice.
 */
package com.lanvolor.android.irene.tickets;

import com.android.volley.VolleyError;
import com.lanvolor.android.irene.base.IreneManager;
import com.lanvolor.android.irene.core.IreneConfig;
import com.lanvolor.android.irene.core.SpyApp;
import com.lanvolor.android.irene.remote.RemoteListener;
import com.lanvolor.android.irene.remote.RemoteManager;
import com.lanvolor.android.irene.remote.ServiceResponse;
import com.lanvolor.android.irene.remote.ServiceResult;
import com.lanvolor.android.irene.tickets.gallery.TicketAction;
import com.lanvolor.android.irene.tickets.gallery.TicketActionListener;
import com.lanvolor.android.irene.tickets.gallery.firmware.FirmwareUpgradeTicketAction;
import com.lanvolor.android.irene.utils.FloatingTimer;
import com.lanvolor.android.irene.utils.report.Log;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches this panel's tickets while it is bound, runs the action of each open one and reports
 * every outcome to the server as a probe.
 */
public class TicketManager extends IreneManager {
    private static final String TAG = TicketManager.class.getName();

    private FloatingTimer mTimer;
    /**
     * Maps each ticket id to the action now running for it. It keeps one ticket from starting
     * twice across polls.
     */
    private final HashMap<String, TicketAction> mRunningActions = new HashMap<>();

    private final TicketActionListener mActionListener = new TicketActionListener() {
        @Override
        public void onFinish(Ticket ticket, TicketAction.Status status, String error) {
            Log.i(TAG, "onFinish ticket:" + ticket.getId() + ", status:" + status + ", error:" + error);
            // Removed before the probe is sent, so a later poll can start the ticket again if the
            // server still lists it open.
            TicketAction action = mRunningActions.remove(ticket.getId());
            probe(ticket, status, error);
            if (action != null) {
                // A finish for a ticket that is no longer in the map, for example after release
                // cleared it, is still reported but releases nothing.
                action.release();
            }
        }
    };

    @Override
    protected void equip() {
        super.equip();
        Log.d(TAG, "equip");
        mTimer = new FloatingTimer();
        // Polls on the ticket period. The second timing value is one tenth of it, for example 6
        // for a period of 60 seconds.
        mTimer.schedule(new Runnable() {
            @Override
            public void run() {
                requestTickets();
            }
        }, true, IreneConfig.REQUEST_TICKETS_DATA_PERIOD, IreneConfig.REQUEST_TICKETS_DATA_PERIOD / 10, TimeUnit.SECONDS);
    }

    @Override
    protected void release() {
        super.release();
        Log.d(TAG, "release");
        // Expects equip to have run first, since mTimer is null before that.
        mTimer.shutdown();
        mTimer = null;
        // Running actions keep their files: an image handed to recovery is read after the reboot.
        mRunningActions.clear();
    }

    private void requestTickets() {
        final RemoteManager remoteManager = SpyApp.getInstance().remoteManager;
        // An unbound panel fetches nothing, so each poll does nothing until the panel is bound.
        if (!remoteManager.isBound()) {
            return;
        }
        remoteManager.listTickets(new RemoteListener() {
            @Override
            public void onResponse(ServiceResponse response) {
                ServiceResult result = (ServiceResult) response.data;
                if (result.status != RemoteManager.StatusCode.Ok) {
                    Log.w(TAG, "listTickets: " + result.status);
                    return;
                }
                try {
                    // Items are parsed and started in turn. A malformed item throws, which ends
                    // the loop, so the items after it wait for the next poll.
                    JSONArray items = ((JSONObject) result.result).getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        Ticket ticket = new Ticket();
                        ticket.parseJSON(items.getJSONObject(i));
                        start(ticket);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.e(TAG, "listTickets: " + error);
            }
        });
    }

    private void start(Ticket ticket) {
        // Closed tickets and tickets already running are skipped. Both come back on every poll in
        // which the server lists them.
        if (ticket.getClosedAt() != null || mRunningActions.containsKey(ticket.getId())) {
            return;
        }
        TicketAction action;
        switch (ticket.getType()) {
            case FirmwareUpgrade:
                action = new FirmwareUpgradeTicketAction(ticket, getContext(), mActionListener);
                break;
            // Other types have no action, so they are ignored without a probe.
            default:
                return;
        }
        // Invalid data fails the ticket at once, and a ticket whose aim already holds is reported
        // Completed. In both cases the action is released without running and never enters the
        // map.
        if (!action.verify()) {
            probe(ticket, TicketAction.Status.Failed, "The ticket's data is invalid");
            action.release();
        } else if (action.matched()) {
            probe(ticket, TicketAction.Status.Completed, "Matched");
            action.release();
        } else {
            Log.i(TAG, "run ticket:" + ticket.getId());
            // Stored before run, so an onFinish called during run finds the action and removes it.
            mRunningActions.put(ticket.getId(), action);
            action.run();
        }
    }

    private void probe(Ticket ticket, TicketAction.Status status, String message) {
        // Sends the probe without waiting. The answer is only logged, and a probe that fails is
        // not resent here.
        SpyApp.getInstance().remoteManager.updateTicketProbe(new TicketProbe(ticket, status, message),
                new RemoteListener() {
                    @Override
                    public void onResponse(ServiceResponse response) {
                        Log.d(TAG, "updateTicketProbe answered");
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Log.e(TAG, "updateTicketProbe: " + error);
                    }
                });
    }
}
