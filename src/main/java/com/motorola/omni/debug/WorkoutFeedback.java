/*
 * Holds one workout test feedback record in public fields and converts it to and from a fixed JSON
 * layout. toJson writes the scalar fields as top-level keys, but serializes each reference and
 * accuracy group to JSON text and wraps it as {"value": "<text>"}. fromJson undoes this by reading
 * each "value" string and parsing it a second time. Inside the nested groups a missing number
 * falls back to -1, but a missing top-level key or nested string makes fromJson return null. Null
 * strings are written out as empty strings, so a record produced by toJson has every key fromJson
 * requires.
 */
package com.motorola.omni.debug;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Workout test feedback data class
 * which also defines its json format
 */
public class WorkoutFeedback {

    /**
     * Log tag used when fromJson or toJson gives up after a JSONException.
     */
    private static final String TAG = WorkoutFeedback.class.getSimpleName();

    /* Device Table */
    public int deviceType;
    public int testerType;

    /* Workout Info */
    public int workoutType;
    public int testType;
    public long workoutTime;

    /* Versions */
    public String versions;

    /* References */
    public String referenceType;
    public String referenceDeviceApp;
    public double referenceDistance;
    public double referenceAvgPace;
    public double referenceMaxPace;
    public int referenceAvgHr;
    public int referenceMaxHr;
    public int referenceTotalCalories;
    /**
     * Starts at -1 from the constructor and is also -1 when the parsed reference lacks the key,
     * while every other int field defaults to 0.
     */
    public int hasCalibration;

    /* Data Accuracy */
    public int paceAccuracy;
    public String paceComment;

    public int distanceAccuracy;
    public String distanceComment;

    public int calorieAccuracy;
    public String calorieComment;

    public int heartRateAccuracy;
    public String heartRateComment;

    /* Gps Info */
    public int gpsFixSpeed;
    public String gpsFixComment;

    /* Workout Experience */
    public int workoutIntensity;
    public int dataReadability;
    public int pauseResumeExperience;
    public int endWorkoutExperience;
    public int batteryExperience;
    public String batteryStats;
    public String generalComments;

    public WorkoutFeedback() {
        // Sets hasCalibration to -1, the value parseInteger returns for a missing key, so a record
        // built directly agrees with one parsed without that key.
        hasCalibration = -1;
    }

    /**
     * Any JSONException from a required key or an unparsable nested "value" ends the whole parse
     * with null, never a partly filled record; only the numbers read through parseInteger and
     * parseDouble are optional.
     */
    public static WorkoutFeedback fromJson(JSONObject jsonObject) {
        try {
            WorkoutFeedback feedback = new WorkoutFeedback();

            // Device info
            feedback.deviceType = jsonObject.getInt("deviceType");
            feedback.testerType = jsonObject.getInt("testerType");
            feedback.workoutType = jsonObject.getInt("workoutType");
            feedback.testType = jsonObject.getInt("testType");
            feedback.workoutTime = jsonObject.getLong("workoutTime");
            feedback.versions = jsonObject.getString("apkVers");

            // Reference
            JSONObject jsonReference = new JSONObject(jsonObject.getJSONObject("references").getString("value"));
            feedback.referenceType = jsonReference.getString("type");
            feedback.referenceDeviceApp = jsonReference.getString("name");
            feedback.referenceDistance = parseDouble(jsonReference, "dist");
            feedback.referenceAvgPace = parseDouble(jsonReference, "avgpace");
            feedback.referenceMaxPace = parseDouble(jsonReference, "maxpace");
            feedback.referenceTotalCalories = parseInteger(jsonReference, "totcal");
            feedback.referenceAvgHr = parseInteger(jsonReference, "avghr");
            feedback.referenceMaxHr = parseInteger(jsonReference, "maxhr");
            feedback.hasCalibration = parseInteger(jsonReference, "hasCalibration");

            // Data accuracy
            JSONObject jsonPaceAccuracy = new JSONObject(jsonObject.getJSONObject("pace").getString("value"));
            feedback.paceAccuracy = parseInteger(jsonPaceAccuracy, "accur");
            // Unlike "accur", "comments" is read with getString, so if it is absent the whole
            // feedback fails to parse rather than defaulting.
            feedback.paceComment = jsonPaceAccuracy.getString("comments");

            JSONObject jsonDistanceAccuracy = new JSONObject(jsonObject.getJSONObject("distance").getString("value"));
            feedback.distanceAccuracy = parseInteger(jsonDistanceAccuracy, "accur");
            feedback.distanceComment = jsonDistanceAccuracy.getString("comments");

            JSONObject jsonCalorieAccuracy = new JSONObject(jsonObject.getJSONObject("calories").getString("value"));
            feedback.calorieAccuracy = parseInteger(jsonCalorieAccuracy, "accur");
            feedback.calorieComment = jsonCalorieAccuracy.getString("comments");

            JSONObject jsonHeartRateAccuracy = new JSONObject(jsonObject.getJSONObject("heartRate").getString("value"));
            feedback.heartRateAccuracy = parseInteger(jsonHeartRateAccuracy, "accur");
            feedback.heartRateComment = jsonHeartRateAccuracy.getString("comments");

            //GPS FIX info
            JSONObject gpsFixSpeedObj = new JSONObject(jsonObject.getJSONObject("gpsFix").getString("value"));
            feedback.gpsFixSpeed = parseInteger(gpsFixSpeedObj, "accur");
            feedback.gpsFixComment = gpsFixSpeedObj.getString("comments");

            // Experiences
            feedback.workoutIntensity = jsonObject.getInt("workoutIntensity");
            feedback.dataReadability = jsonObject.getInt("dataReadability");
            feedback.pauseResumeExperience = jsonObject.getInt("pauseResumeExp");
            feedback.endWorkoutExperience = jsonObject.getInt("endWorkoutExp");
            feedback.batteryExperience = jsonObject.getInt("batteryExp");
            feedback.batteryStats = jsonObject.getString("batteryStats");
            // General comments are stored as plain text under "value", not as nested JSON, so no
            // second parse happens here.
            feedback.generalComments = jsonObject.getJSONObject("genComments").getString("value");

            return feedback;
        } catch (JSONException e) {
            Log.e(TAG, "failed to create workout feedback", e);
            return null;
        }
    }

    /**
     * Returns -1 when the key is absent or its value cannot be read as an int; the exception is
     * printed and swallowed so parsing of the remaining fields continues. For example, {"accur":
     * 4} yields 4, {} yields -1.
     */
    private static int parseInteger(JSONObject jsonReference, String key) {
        int value = -1;

        try {
            value = jsonReference.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Same fallback as parseInteger, returning -1.0 when the key is absent or the value is not
     * numeric, so a stored -1.0 cannot be told apart from a missing value.
     */
    private static double parseDouble(JSONObject jsonReference, String key) {
        double value = -1.0;

        try {
            value = jsonReference.getDouble(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Turns null into "" because putting a null value into a JSONObject drops the key, and
     * fromJson reads these keys with getString, which would then fail.
     */
    private static String getSafeJsonValue(String value) {
        return value != null ? value : "";
    }

    /**
     * Builds the layout fromJson reads and returns null if any put fails; for instance a NaN or
     * infinite reference distance or pace makes the double put throw, so the whole result is null.
     */
    public JSONObject toJson() {
        JSONObject jsonWorkout = null;

        try {
            jsonWorkout = new JSONObject();

            // Device info
            jsonWorkout.put("deviceType", deviceType);
            jsonWorkout.put("testerType", testerType);
            jsonWorkout.put("workoutType", workoutType);
            jsonWorkout.put("testType", testType);
            jsonWorkout.put("workoutTime", workoutTime);
            jsonWorkout.put("apkVers", getSafeJsonValue(versions));
            // Each group below goes in as an object whose "value" is a JSON string, matching the
            // double parse in fromJson.
            jsonWorkout.put("references", getReferenceValues());
            jsonWorkout.put("pace", getPaceAccuracy());
            jsonWorkout.put("distance", getDistanceAccuracy());
            jsonWorkout.put("calories", getCaloriesAccuracy());
            jsonWorkout.put("heartRate", getHrAccuracy());
            jsonWorkout.put("gpsFix", getGpsAccuracy());
            jsonWorkout.put("workoutIntensity", workoutIntensity);
            jsonWorkout.put("dataReadability", dataReadability);
            jsonWorkout.put("pauseResumeExp", pauseResumeExperience);
            jsonWorkout.put("endWorkoutExp", endWorkoutExperience);
            jsonWorkout.put("batteryExp", batteryExperience);
            jsonWorkout.put("batteryStats", getSafeJsonValue(batteryStats));
            // Wrapped in an object even though the content is a single string, because fromJson
            // reads genComments with getJSONObject.
            jsonWorkout.put("genComments", getGeneralComments());
        } catch (JSONException e) {
            Log.e(TAG, "could not convert to json", e);
            jsonWorkout = null;
        }

        return jsonWorkout;

    }

    /**
     * Produces {"value": "<comments>"}, with null comments written as "".
     */
    private JSONObject getGeneralComments() throws JSONException {
        JSONObject jobj = new JSONObject();
        jobj.put("value", getSafeJsonValue(generalComments));
        return jobj;
    }

    /**
     * Produces {"value": "{\"accur\":n,\"comments\":\"...\"}"}: the inner object is turned into
     * text with toString before being stored.
     */
    private JSONObject getDistanceAccuracy() throws JSONException {
        JSONObject jobj = new JSONObject();
        JSONObject jObjPace = new JSONObject();
        jObjPace.put("accur", distanceAccuracy);
        jObjPace.put("comments", getSafeJsonValue(distanceComment));
        jobj.put("value", jObjPace.toString());
        return jobj;

    }

    /**
     * Same accur/comments wrapping as the distance group, filled from the calorie fields.
     */
    private JSONObject getCaloriesAccuracy() throws JSONException {
        JSONObject jobj = new JSONObject();
        JSONObject jObjPace = new JSONObject();
        jObjPace.put("accur", calorieAccuracy);
        jObjPace.put("comments", getSafeJsonValue(calorieComment));
        jobj.put("value", jObjPace.toString());
        return jobj;
    }

    /**
     * Same wrapping, filled from the heart rate fields.
     */
    private JSONObject getHrAccuracy() throws JSONException {
        JSONObject jobj = new JSONObject();
        JSONObject jObjPace = new JSONObject();
        jObjPace.put("accur", heartRateAccuracy);
        jObjPace.put("comments", getSafeJsonValue(heartRateComment));
        jobj.put("value", jObjPace.toString());
        return jobj;
    }

    /**
     * Writes gpsFixSpeed under "accur", which is the key fromJson reads back into gpsFixSpeed.
     */
    private JSONObject getGpsAccuracy() throws JSONException {
        JSONObject jobj = new JSONObject();
        JSONObject jObjGps = new JSONObject();
        jObjGps.put("accur", gpsFixSpeed);
        jObjGps.put("comments", getSafeJsonValue(gpsFixComment));
        jobj.put("value", jObjGps.toString());
        return jobj;
    }

    /**
     * Same wrapping, filled from the pace fields.
     */
    private JSONObject getPaceAccuracy() throws JSONException {
        JSONObject jobj = new JSONObject();
        JSONObject jObjPace = new JSONObject();
        jObjPace.put("accur", paceAccuracy);
        jObjPace.put("comments", getSafeJsonValue(paceComment));
        jobj.put("value", jObjPace.toString());
        return jobj;
    }

    /**
     * Reference values are nested like the accuracy groups; missing numbers read earlier as -1 or
     * -1.0 are written back unchanged, so a round trip keeps them as -1.
     */
    private JSONObject getReferenceValues() throws JSONException {
        JSONObject jObjRef = new JSONObject();
        jObjRef.put("type", getSafeJsonValue(referenceType));
        jObjRef.put("name", getSafeJsonValue(referenceDeviceApp));
        jObjRef.put("dist", referenceDistance);
        jObjRef.put("avgpace", referenceAvgPace);
        jObjRef.put("maxpace", referenceMaxPace);
        jObjRef.put("avghr", referenceAvgHr);
        jObjRef.put("maxhr", referenceMaxHr);
        jObjRef.put("totcal", referenceTotalCalories);
        jObjRef.put("hasCalibration", hasCalibration);
        JSONObject jobj = new JSONObject();
        // Stored as text, so the receiver must parse "value" again, as fromJson does.
        jobj.put("value", jObjRef.toString());
        return jobj;
    }
}
