/*
 * Models a remote device record and maps it to and from a JSONObject keyed by short property
 * codes. parseJSON updates only the fields whose keys are present, turning date strings into Date
 * values through SpyApp.parseDate, the tag list into a set and the address lists into arrays.
 * toJSON passes every supported key through toJSONObject, which writes one key at a time and skips
 * unset optional values. serialize and deserialize add string conversion on top, and isValid
 * reports whether a non-empty id has been read.
 */
package com.lanvolor.android.irene.remote;

import com.lanvolor.android.irene.base.SerializedObject;
import com.lanvolor.android.irene.core.SpyApp;
import com.lanvolor.android.irene.utils.report.Log;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device implements RemoteData, SerializedObject {
    private static String TAG = Device.class.getCanonicalName();

    public static final String id_property = "id";
    public static final String registrationTime_property = "rt";
    public static final String unregisteredAt_property = "u";
    public static final String name_property = "n";
    public static final String tagsIds_property = "tgId";
    public static final String type_property = "t";
    public static final String model_property = "m";
    public static final String firmware_property = "fw";
    public static final String ipAddresses_property = "ip";
    public static final String macAddresses_property = "mac";
    public static final String description_property = "d";
    public static final String lastOnline_property = "lo";
    public static final String customerId_property = "cId";
    // Isn't implemented yet
    public static final String isOnline_property = "io";

    public static final String device_property = "d";

    /**
     * Holds the thirteen keys listed here; unregisteredAt_property and device_property are not
     * among them.
     */
    public static final HashSet<String> properties = new HashSet<>(
            Arrays.asList(
                id_property, registrationTime_property, name_property,
                tagsIds_property, type_property, model_property,
                firmware_property, ipAddresses_property, macAddresses_property,
                description_property, lastOnline_property, isOnline_property,
                customerId_property
                ));

    /**
     * Public fields that callers may set directly. tagsIds starts empty and is replaced as a whole
     * when parseJSON sees a tag key, while the others stay null until they are parsed or assigned.
     */
    public HashSet<String> tagsIds = new HashSet<String>();
    public String model = null;
    public String firmware = null;
    public String name = null;
    public String[] ipAddresses = null;
    public String[] macAddresses = null;
    public String description = null;

    private String mId = null;
    public String getId() {
        return mId;
    }
    private Date mRegistrationTime = null;
    private Date mUnregisteredAt = null;
    /**
     * Defaults to Ifp, the only Type constant, so a device parsed without a type key still
     * serializes as 0.
     */
    private Type mType = Type.Ifp;
    private Date mLastOnline = null;
    private String mCustomerId = null;

    public Type getType() {
        return mType;
    }

    public Date getUnregisteredAt() {
        return mUnregisteredAt;
    }

    /**
     * A null or zero-length string clears the date. A string that SpyApp.parseDate rejects is
     * logged and the earlier value is kept, so a bad date does not abort parseJSON.
     */
    private void setUnregisteredAt(String date) {
        try {
            if (date == null || date.isEmpty()) mUnregisteredAt = null;
            else mUnregisteredAt = SpyApp.parseDate(date);
        } catch (ParseException e) {
            Log.e(TAG, e.toString());
        }
    }

    public Date getRegistrationTime() {
        return mRegistrationTime;
    }

    /**
     * Same rule as setUnregisteredAt: blank clears the date, and an unparsable value keeps the
     * previous one after logging.
     */
    private void setRegistrationTime(String date) {
        try {
            if (date == null || date.isEmpty()) mRegistrationTime = null;
            else  mRegistrationTime = SpyApp.parseDate(date);
        } catch (ParseException e) {
            Log.e(TAG, e.toString());
        }
    }

    public Date getLastOnline() {
        return mLastOnline;
    }

    /**
     * Same blank-clears, failure-keeps rule as the other date setters.
     */
    private void setLastOnline(String date) {
        try {
            if (date == null || date.isEmpty()) mLastOnline = null;
            else mLastOnline = SpyApp.parseDate(date);
        } catch (ParseException e) {
            Log.e(TAG, e.toString());
        }
    }

    public String getCustomerId() {
        return mCustomerId;
    }

    public enum Type {
        Ifp;
        /**
         * Maps the integer wire value back to a constant. 0, the ordinal toJSON writes for Ifp,
         * gives Ifp, and any other number throws a RuntimeException.
         */
        public static Type fromInt(int x) {
            switch(x) {
                case 0:
                    return Ifp;
            }
            throw new RuntimeException("Unknown value:" + x);
        }
    }

    /**
     * True only when an id has been set and is not zero-length; the default null id gives false.
     */
    public boolean isValid() {
        return this.mId != null && !this.mId.isEmpty();
    }

    /**
     * Absent keys leave fields untouched, so calling this on a partial object patches an existing
     * Device. Type.fromInt throws a RuntimeException for any number but 0; the JSONException
     * handler does not catch it, so it passes up unlogged. A JSONException is logged and rethrown,
     * and fields assigned before it are already changed.
     */
    @Override
    public void parseJSON(JSONObject jsonObject) throws JSONException {
        try {
            if (jsonObject.has(id_property))
                mId = jsonObject.getString(id_property);
            if (jsonObject.has(registrationTime_property))
                setRegistrationTime(jsonObject.getString(registrationTime_property));
            if (jsonObject.has(unregisteredAt_property))
                setUnregisteredAt(jsonObject.getString(unregisteredAt_property));
            if (jsonObject.has(name_property))
                name = jsonObject.getString(name_property);
            if(jsonObject.has(tagsIds_property)) {
                JSONArray array = jsonObject.getJSONArray(tagsIds_property);
                // Clearing first makes the received list replace earlier tags instead of merging
                // with them; repeated ids in the array collapse into one set entry.
                tagsIds.clear();
                for (int i = 0; i < array.length(); ++i) {
                    tagsIds.add(array.getString(i));
                }
            }
            if (jsonObject.has(type_property))
                mType = Type.fromInt(jsonObject.getInt(type_property));
            if (jsonObject.has(model_property))
                model = jsonObject.getString(model_property);
            if (jsonObject.has(firmware_property))
                firmware = jsonObject.getString(firmware_property);
            // TODO: make it generic
            if(jsonObject.has(ipAddresses_property)) {
                JSONArray array = jsonObject.getJSONArray(ipAddresses_property);
                // A fresh array sized to the JSON array replaces any earlier one. An empty JSON
                // array yields a zero-length array, not null.
                ipAddresses = new String[array.length()];
                for (int i = 0; i < array.length(); ++i) {
                    ipAddresses[i] = array.getString(i);
                }
            }
            // TODO: make it generic
            if(jsonObject.has(macAddresses_property)) {
                JSONArray array = jsonObject.getJSONArray(macAddresses_property);
                // Same replacement rule as for ipAddresses.
                macAddresses = new String[array.length()];
                for (int i = 0; i < array.length(); ++i) {
                    macAddresses[i] = array.getString(i);
                }
            }

            if (jsonObject.has(description_property))
                description = jsonObject.getString(description_property);
            if (jsonObject.has(lastOnline_property))
                this.setLastOnline(jsonObject.getString(lastOnline_property));
            if (jsonObject.has(customerId_property))
                this.mCustomerId = jsonObject.getString(customerId_property);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            throw e;
        }
    }

    /**
     * Writes the keys in a fixed order through toJSONObject. Each key's failure is logged there,
     * so one bad value does not stop the remaining keys from being written.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        toJSONObject(id_property, jsonObject);
        toJSONObject(registrationTime_property, jsonObject);
        toJSONObject(unregisteredAt_property, jsonObject);
        toJSONObject(name_property, jsonObject);
        toJSONObject(tagsIds_property, jsonObject);
        toJSONObject(type_property, jsonObject);
        toJSONObject(model_property, jsonObject);
        toJSONObject(firmware_property, jsonObject);
        toJSONObject(ipAddresses_property, jsonObject);
        toJSONObject(macAddresses_property, jsonObject);
        toJSONObject(description_property, jsonObject);
        toJSONObject(lastOnline_property, jsonObject);
        toJSONObject(isOnline_property, jsonObject);
        toJSONObject(customerId_property, jsonObject);
        return jsonObject;
    }

    /**
     * Copies the single named field into the given object; a key that matches no case writes
     * nothing. Optional strings are skipped when null or empty and dates when null, while id,
     * type, customer id and a non-null tag set are put without that check. Example: with name set
     * to "" and model set to "X1", only "m" of those two keys appears.
     */
    public void toJSONObject(String property, JSONObject jsonObject){
        try {
            switch (property) {
                case id_property:
                    jsonObject.put(id_property, mId);
                    break;
                case registrationTime_property:
                    if (this.mRegistrationTime != null)
                        jsonObject.put(registrationTime_property, SpyApp.formatDate(this.mRegistrationTime));
                    break;
                case unregisteredAt_property:
                    if (this.mUnregisteredAt != null)
                        jsonObject.put(unregisteredAt_property, SpyApp.formatDate(this.mUnregisteredAt));
                    break;
                case tagsIds_property:
                    if (tagsIds != null)
                        jsonObject.put(tagsIds_property, new JSONArray(tagsIds));
                    break;
                case name_property:
                    if (this.name != null && !this.name.isEmpty()) jsonObject.put(name_property, this.name);
                    break;
                case type_property:
                    // Ifp's ordinal is 0, the only value Type.fromInt accepts back.
                    jsonObject.put(type_property, this.mType.ordinal());
                    break;
                case model_property:
                    if (this.model != null && !this.model.isEmpty()) jsonObject.put(model_property, this.model);
                    break;
                case firmware_property:
                    if (this.firmware != null && !this.firmware.isEmpty())
                        jsonObject.put(firmware_property, this.firmware);
                    break;
                case ipAddresses_property:
                    if (this.ipAddresses != null) {
                        // Elements are copied one by one into a new JSONArray, keeping their
                        // order.
                        JSONArray jsonArray = new JSONArray();
                        for (int i = 0; i < ipAddresses.length; ++i)
                            jsonArray.put(ipAddresses[i]);
                        jsonObject.put(ipAddresses_property, jsonArray);
                    }
                    break;
                case macAddresses_property:
                    if (this.macAddresses != null) {
                        JSONArray jsonArray = new JSONArray();
                        for (int i = 0; i < macAddresses.length; ++i)
                            jsonArray.put(macAddresses[i]);
                        jsonObject.put(macAddresses_property, jsonArray);
                    }
                    break;
                case description_property:
                    if (this.description != null && !this.description.isEmpty())
                        jsonObject.put(description_property, this.description);
                    break;
                case lastOnline_property:
                    if (mLastOnline != null)
                        jsonObject.put(lastOnline_property, SpyApp.formatDate(this.mLastOnline));
                    break;
                // Always writes true, whatever the device state.
                case isOnline_property:
                    // TODO: make real condition
                    jsonObject.put(isOnline_property, true);
                    break;
                case customerId_property:
                    jsonObject.put(customerId_property, mCustomerId);
                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public String serialize() {
        return this.toJSON().toString();
    }

    /**
     * A JSONException, including one caused by malformed text, is logged and swallowed. A
     * RuntimeException from Type.fromInt still propagates.
     */
    @Override
    public void deserialize(String data) {
        try {
            this.parseJSON(new JSONObject(data));
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }
}
