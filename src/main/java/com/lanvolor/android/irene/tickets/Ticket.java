/*
 * Holds one server ticket, read from its compact JSON form and written back under the same keys.
 * parseJSON sets every field again, so a reused instance keeps nothing of an earlier ticket.
 * toJSON mirrors it, sending the type as its ordinal and the close time only when one is set.
 */
package com.lanvolor.android.irene.tickets;

import com.lanvolor.android.irene.core.SpyApp;
import com.lanvolor.android.irene.remote.RemoteData;
import com.lanvolor.android.irene.utils.report.Log;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A task that the server sets for this panel; closed once the panel reports its outcome.
 */
public class Ticket implements RemoteData {
    private static final String TAG = Ticket.class.getName();

    public static final String id_property = "id";
    public static final String type_property = "t";
    public static final String data_property = "d";
    public static final String closedAt_property = "ca";

    /**
     * Gathers the four wire keys above into one set.
     */
    public static final HashSet<String> properties = new HashSet<>(
            Arrays.asList(id_property, type_property, data_property, closedAt_property));

    /**
     * The wire value is the ordinal.
     */
    public enum Type {
        FirmwareUpgrade;

        /**
         * Maps a wire number to a type. Only 0 is known, and any other value throws a
         * RuntimeException, not a JSONException.
         */
        public static Type fromInt(int x) {
            switch (x) {
                case 0:
                    return FirmwareUpgrade;
            }
            throw new RuntimeException("Unknown value:" + x);
        }
    }

    private String mId;
    private Type mType;
    /**
     * Starts as an empty object, but parseJSON replaces it with optJSONObject's result, which is
     * null when the key is missing or does not hold an object.
     */
    private JSONObject mData = new JSONObject();
    private Date mClosedAt;

    public String getId() {
        return mId;
    }

    public Type getType() {
        return mType;
    }

    public JSONObject getData() {
        return mData;
    }

    /**
     * Null while the ticket is open.
     */
    public Date getClosedAt() {
        return mClosedAt;
    }

    @Override
    public void parseJSON(JSONObject jsonObject) throws JSONException {
        mId = jsonObject.getString(id_property);
        mType = Type.fromInt(jsonObject.getInt(type_property));
        mData = jsonObject.optJSONObject(data_property);
        // Cleared first, so a missing or JSON-null close time leaves the ticket open.
        mClosedAt = null;
        if (jsonObject.has(closedAt_property) && !jsonObject.isNull(closedAt_property)) {
            try {
                mClosedAt = SpyApp.parseDate(jsonObject.getString(closedAt_property));
            } catch (ParseException e) {
                // Wrapped so that callers see a single exception type for any bad field.
                throw new JSONException(e.toString());
            }
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(id_property, mId);
            // fromInt maps this ordinal back, so FirmwareUpgrade goes out as 0.
            jsonObject.put(type_property, mType.ordinal());
            jsonObject.put(data_property, mData);
            if (mClosedAt != null) {
                jsonObject.put(closedAt_property, SpyApp.formatDate(mClosedAt));
            }
        } catch (JSONException e) {
            // A failed put is only logged, so the caller still gets the object with whatever keys
            // were set before it.
            Log.e(TAG, e.toString());
        }
        return jsonObject;
    }
}
