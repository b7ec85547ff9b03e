/*
 * PowerPlan adds an On or Off action, stored as its ordinal under "a"; PowerManager picks plans by
 * this action.
 */
package com.lanvolor.android.irene.power;

import com.lanvolor.android.irene.utils.report.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plan that powers the panel on or off.
 */
public class PowerPlan extends Plan {
    private static final String TAG = PowerPlan.class.getName();

    public static final String action_property = "a";

    /**
     * Wire values are the ordinals.
     */
    public enum Action {On, Off}

    /**
     * The action is On until parseJSON reads one.
     */
    private Action mAction = Action.On;

    public Action getAction() {
        return mAction;
    }

    @Override
    public void parseJSON(JSONObject jsonObject) throws JSONException {
        super.parseJSON(jsonObject);
        // The action is read after the base fields; an ordinal other than 0 or 1 throws
        // ArrayIndexOutOfBoundsException.
        mAction = Action.values()[jsonObject.getInt(action_property)];
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = super.toJSON();
        try {
            jsonObject.put(action_property, mAction.ordinal());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        return jsonObject;
    }
}
