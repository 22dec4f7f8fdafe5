/*
 * Holds a user's body and stride settings and turns them into a JSON object whose keys differ from
 * the field names.
 */
package com.motorola.omni.debug;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {

    private static final String TAG = UserProfile.class.getSimpleName();
    public String email;

    public int yearOfBirth;
    public int gender;
    public int weight;
    public int height;
    public int metricSystem;
    public int runStrideLength;
    public int walkStrideLength;

    /**
     * Returns null instead of throwing when a put fails, so callers must check the result; the
     * year of birth is written under the age key as it is, without conversion.
     */
    public JSONObject toJson() {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("age", yearOfBirth);
            jsonObject.put("gender", mapGender(gender));
            jsonObject.put("height", height);
            jsonObject.put("weight", weight);
            jsonObject.put("metricSystem", metricSystem);
            jsonObject.put("runStrideLen", runStrideLength);
            jsonObject.put("walkStrideLen", walkStrideLength);
        } catch (JSONException ex) {
            Log.e(TAG, "failed to convert to json", ex);
            jsonObject = null;
        }
        return jsonObject;
    }

    private String mapGender(int gender) {
        // Only 1 maps to "M", and every other value, including 0, maps to "F".
        return gender == 1 ? "M" : "F";
    }
}
