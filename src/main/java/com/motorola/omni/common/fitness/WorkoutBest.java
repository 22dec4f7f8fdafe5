/*
 * Holds one personal best: a stat name, its value, the workout uid it came from, and a time.
 * create fills it from a JSONObject; toJson writes all four fields back, and toCloudJson writes
 * all but the uid.
 */
package com.motorola.omni.common.fitness;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutBest {

    private long workoutTime;
    private String statName;
    private long statValue;
    private String workoutUid;

    /**
     * Reads the keys in order, and the first missing required key stops the reading. Later fields
     * keep their defaults, yet the object is still returned. For JSON with statName and statValue
     * but no workoutUid, statName is set while the uid stays null and statValue 0, because
     * statValue is read after the uid.
     */
    public static WorkoutBest create(JSONObject jsonObject) {

        WorkoutBest best = new WorkoutBest();
        try {
            best.setStatName(jsonObject.getString("statName"));
            best.setWorkoutId(jsonObject.getString("workoutUid"));
            best.setStatValue(jsonObject.getLong("statValue"));
            // workoutTime is optional and stays 0 when absent.
            if (jsonObject.has("workoutTime")) best.setWorkoutTime(jsonObject.getLong("workoutTime"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return best;
    }

    public long getWorkoutTime() {
        return workoutTime;
    }

    public void setWorkoutTime(long workoutTime) {
        this.workoutTime = workoutTime;
    }

    public String getStatName() {
        return statName;
    }

    public void setStatName(String statName) {
        this.statName = statName;
    }

    public long getStatValue() {
        return statValue;
    }

    public void setStatValue(long statValue) {
        this.statValue = statValue;
    }

    public String getWorkoutId() {
        return workoutUid;
    }

    public void setWorkoutId(String workoutId) {
        this.workoutUid = workoutId;
    }

    /**
     * Gives the shape create() reads. org.json drops a key whose value is null, so a null statName
     * or uid leaves that key out, and create() then stops there.
     */
    public JSONObject toJson() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("statName", statName);
            jsonObject.put("statValue", statValue);
            jsonObject.put("workoutUid", workoutUid);
            jsonObject.put("workoutTime", workoutTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Same as toJson but without workoutUid.
     */
    public JSONObject toCloudJson() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("statName", statName);
            jsonObject.put("statValue", statValue);
            jsonObject.put("workoutTime", workoutTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
    @Override
    public String toString() {
        return  "statName=" + statName+
                " statValue=" + statValue +
                " uid=" + workoutUid +
                " workoutTime=" + workoutTime;
    }
}
