/*
 * Carries a ticket's outcome to the server as an id, a status ordinal and a message, and reads
 * them back from the same keys. TicketManager builds one from a Ticket and sends it through
 * updateTicketProbe.
 */
package com.lanvolor.android.irene.tickets;

import com.lanvolor.android.irene.remote.RemoteData;
import com.lanvolor.android.irene.tickets.gallery.TicketAction;
import com.lanvolor.android.irene.utils.report.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outcome of a ticket's action, as reported to the server.
 */
public class TicketProbe implements RemoteData {
    private static final String TAG = TicketProbe.class.getName();

    public static final String ticketId_property = "tId";
    public static final String status_property = "s";
    public static final String message_property = "m";

    private String mTicketId;
    private TicketAction.Status mStatus;
    private String mMessage;

    public TicketProbe(Ticket ticket, TicketAction.Status status, String message) {
        mTicketId = ticket.getId();
        mStatus = status;
        mMessage = message;
    }

    @Override
    public void parseJSON(JSONObject jsonObject) throws JSONException {
        mTicketId = jsonObject.getString(ticketId_property);
        // The status arrives as an ordinal. A number outside 0 to 2 (Completed, Failed, Cancelled)
        // throws ArrayIndexOutOfBoundsException rather than JSONException.
        mStatus = TicketAction.Status.values()[jsonObject.getInt(status_property)];
        // A missing message reads back as null.
        mMessage = jsonObject.optString(message_property, null);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ticketId_property, mTicketId);
            jsonObject.put(status_property, mStatus.ordinal());
            // In org.json, putting a null value removes the key, so a null message is simply
            // absent from the output.
            jsonObject.put(message_property, mMessage);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        return jsonObject;
    }
}
