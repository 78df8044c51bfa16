/*
 * Holds a bow's weight and length, which both start at zero. isSet reports whether either value is
 * positive, and toJson writes both under "weight" and "length".
 */
package com.velrazo.croberts.mantis.archerytrace;

import org.json.JSONException;
import org.json.JSONObject;

import com.velrazo.croberts.mantis.util.Logger;

public class BowSpec {

    public double weight = 0;
    public double length = 0;

    private String tag = "BowSpec";

    public BowSpec(String specJson) {
    }

    public boolean isSet() {
        return weight > 0 || length > 0;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("weight", weight);
            obj.put("length", length);
        } catch (JSONException e) {
            Logger.logError(tag, "" + e, e);
        }
        return obj;
    }

}
