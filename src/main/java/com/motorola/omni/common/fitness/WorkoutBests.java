/*
 * Keeps two lists of WorkoutBest: local ones and restored ones, stored under "local" and "remote"
 * in JSON. create parses both lists, and getAllBests writes them back in the same shape.
 * getWorkoutBest looks up a stat by name in both lists and returns the better entry. Each list
 * stays null until parsing, setAllLocalBests or an add creates it, and every lookup handles null
 * lists.
 */
package com.motorola.omni.common.fitness;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutBests {

    private ArrayList<WorkoutBest> allLocalBests;
    private ArrayList<WorkoutBest> allRestoreBests;

    /**
     * A parse error ends parsing at that point but keeps what was already read. If "local" parses
     * and "remote" is not an array, the local entries stay and the restored list is left empty,
     * since it is created before getJSONArray throws.
     */
    public static WorkoutBests create(String bestsJson) {
        WorkoutBests allBests = new WorkoutBests();
        try {
            JSONObject jsonObj = new JSONObject(bestsJson);

            if (jsonObj.has("local")) {
                // Created before reading, so "local": [] yields an empty list, not null.
                allBests.allLocalBests = new ArrayList<>();
                JSONArray jsonLocal = jsonObj.getJSONArray("local");
                for (int i = 0; i < jsonLocal.length(); i++) {
                    JSONObject obj = jsonLocal.getJSONObject(i);
                    // WorkoutBest.create never returns null, so entries with missing keys are
                    // still added, partly filled.
                    allBests.addBestLocal(WorkoutBest.create(obj));
                }
            }

            if (jsonObj.has("remote")) {
                allBests.allRestoreBests = new ArrayList<>();
                JSONArray jsonRestore = jsonObj.getJSONArray("remote");
                for (int i = 0; i < jsonRestore.length(); i++) {
                    JSONObject obj = jsonRestore.getJSONObject(i);
                    allBests.addBestRestore(WorkoutBest.create(obj));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return allBests;
    }
    public ArrayList<WorkoutBest> getAllRestoreBests() {
        return allRestoreBests;
    }

    public ArrayList<WorkoutBest> getAllLocalBests() {
        return allLocalBests;
    }

    public void setAllLocalBests(ArrayList<WorkoutBest> allLocalBests) {
        this.allLocalBests = allLocalBests;
    }

    /**
     * The list is created even when best is null; the null itself is not added.
     */
    public void addBestLocal(WorkoutBest best) {
        if (allLocalBests == null) {
            allLocalBests = new ArrayList<>();
        }
        if (best != null) {
            allLocalBests.add(best);
        }
    }

    public void addBestRestore(WorkoutBest best) {
        if (allRestoreBests == null) {
            allRestoreBests = new ArrayList<>();
        }
        if (best != null) {
            allRestoreBests.add(best);
        }
    }

    /**
     * Takes the first match by name from each list; later duplicates are ignored. statName must
     * not be null, since equals is called on it. For "bestPace", a local 300 against a remote 280
     * returns the remote entry; for any other name, 5000 against 5000 returns the local one.
     */
    public WorkoutBest getWorkoutBest(String statName){
        WorkoutBest best = null;
        WorkoutBest restoreBest = null;
        if (allLocalBests != null) {
            for (int i = 0; i < allLocalBests.size(); i++) {
                if (statName.equals(allLocalBests.get(i).getStatName())) {
                    best = allLocalBests.get(i);
                    break;
                }
            }
        }

        if (allRestoreBests != null) {
            for (int i = 0; i < allRestoreBests.size(); i++) {
                if (statName.equals(allRestoreBests.get(i).getStatName())) {
                    restoreBest = allRestoreBests.get(i);
                    break;
                }
            }
        }

        if (restoreBest != null && best != null){
            // For pace a lower value is better, for other stats a higher one; ties keep the local best
            boolean isBetter = false;
            if ((restoreBest.getStatName()).equals("bestPace")){
                if(restoreBest.getStatValue() < best.getStatValue()){
                    isBetter = true;
                }else{
                    isBetter = false;
                }
            }else{
                if(restoreBest.getStatValue() > best.getStatValue()){
                    isBetter = true;
                }else{
                    isBetter = false;
                }
            }

            if (isBetter){
                return restoreBest;
            }else{
                return best;
            }
        }else if(best != null){
            return best;
        }else{
            return restoreBest;
        }
    }

    /**
     * Returns the first local entry with that name, with no comparison against the restored list.
     */
    public WorkoutBest getLocalBest(String statName){
        if (allLocalBests != null) {
            for (int i = 0; i < allLocalBests.size(); i++) {
                if (statName.equals(allLocalBests.get(i).getStatName())) {
                    return allLocalBests.get(i);
                }
            }
        }
        return null;
    }

    public WorkoutBest getRemoteBest(String statName){
        if (allRestoreBests != null) {
            for (int i = 0; i < allRestoreBests.size(); i++) {
                if (statName.equals(allRestoreBests.get(i).getStatName())) {
                    return allRestoreBests.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Always writes a "remote" key, as an empty array when there is nothing to write, unlike
     * getAllBests.
     */
    public JSONObject getAllRemoteJson(){
        JSONObject remoteBests = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            if (allRestoreBests != null) {
                for (int i = 0; i < allRestoreBests.size(); i++) {
                    jsonArray.put(allRestoreBests.get(i).toJson());
                }
            }
            remoteBests.put("remote", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return remoteBests;
    }

    /**
     * Leaves out a key whose list is null or empty, so with both empty the result is {}. Feeding
     * {} to create() leaves both lists null.
     */
    public JSONObject getAllBests() {
        JSONObject mainJson = new JSONObject();
        JSONArray remoteBests = new JSONArray();
        JSONArray localBests = new JSONArray();
        try {

            if (allLocalBests != null && allLocalBests.size() > 0) {
                for (int i = 0; i < allLocalBests.size(); i++) {
                    localBests.put(allLocalBests.get(i).toJson());
                }
                mainJson.put("local", localBests);
            }

            if (allRestoreBests != null && allRestoreBests.size() > 0) {
                for (int i = 0; i < allRestoreBests.size(); i++) {
                    remoteBests.put(allRestoreBests.get(i).toJson());
                }
                mainJson.put("remote", remoteBests);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainJson;
    }
}
