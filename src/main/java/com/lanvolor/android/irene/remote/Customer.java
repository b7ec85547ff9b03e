/*
 * Holds a customer's id, name, domain and owner id, and converts them to and from JSON using short
 * keys. parseJSON fills the fields from a JSONObject and toJSON builds one back. serialize and
 * deserialize wrap these two with string conversion, so a string made by serialize and read by
 * deserialize restores the same four values.
 */
package com.lanvolor.android.irene.remote;

import com.lanvolor.android.irene.base.SerializedObject;
import com.lanvolor.android.irene.utils.report.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Customer implements RemoteData, SerializedObject {
    private static final String TAG = Customer.class.getCanonicalName();

    // Name of property in JSON file
    public static final String id_property = "id";
    /**
     * Short wire keys shared by parseJSON and toJSON; changing one breaks reading of objects
     * written with the old key.
     */
    public static final String name_property = "n";
    public static final String domain_property = "d";
    public static final String ownerId_property = "oId";

    // Fields data

    /**
     * This field is an identifier of Customer instance
     */
    private String mId = "";

    /**
     * This field is a name of Customer
     */
    private String mName = "";

    /**
     * This field is a domain of Customer
     */
    private String mDomain = "";

    /**
     * This is an id of owner of the customer
     */
    private String mOwnerId = "";

    // Getters
    public String getId() {
        return mId;
    }
    public String getName() {
        return mName;
    }
    public String getDomain() {
        return mDomain;
    }
    public String getOwnerId() {
        return mOwnerId;
    }

    /**
     * Only keys present in the object overwrite fields, so absent keys leave the current values,
     * which start as empty strings. A JSONException from getString is logged and rethrown, and
     * fields assigned before it keep their new values.
     */
    @Override
    public void parseJSON(JSONObject jsonObject) throws JSONException {
        try {
            if (jsonObject.has(id_property))
                mId = jsonObject.getString(id_property);
            if (jsonObject.has(name_property))
                mName = jsonObject.getString(name_property);
            if (jsonObject.has(domain_property))
                mDomain = jsonObject.getString(domain_property);
            if (jsonObject.has(ownerId_property))
                mOwnerId = jsonObject.getString(ownerId_property);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            throw e;
        }
    }

    /**
     * Every one of the four keys is written, even when its value is still an empty string. A put
     * failure is only logged, so the caller may get a partial object.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject res = new JSONObject();
        try {
            res.put(id_property, mId);
            res.put(name_property, mName);
            res.put(domain_property, mDomain);
            res.put(ownerId_property, mOwnerId);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        return res;
    }

    @Override
    public String serialize() {
        return this.toJSON().toString();
    }

    /**
     * Malformed text is logged and swallowed, so callers cannot tell failure from success. Fields
     * not reached before the error stay unchanged.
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
