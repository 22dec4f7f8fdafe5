/*
 * Collects one survey's description, question-to-answer map and entry timestamp through setters,
 * then serializes them as a single JSON record in toString. The record holds one array under the
 * description key and the timestamp under the ts key, for example
 * {"Sleep":[{"q1":"yes"},{"q2":null}],"ts":1500}.
 */
package com.motorola.omni.mlinsights.model;

import android.util.Log;

import com.motorola.omni.mlinsights.InsightConstants;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyResponseModel {
    private static final String LOGTAG = SurveyResponseModel.class.getSimpleName();

    private String surveyDescription;
    /**
     * A TreeMap, so questions are written in sorted key order.
     */
    private TreeMap<String, String> surveyResponsesMap;
    private long timeEntered;

    public SurveyResponseModel() {

    }

    public void setSurveyDescription(String description) {
        this.surveyDescription = description;
    }

    public void setSurveyResponsesMap(TreeMap<String, String> qnaMap) {
        this.surveyResponsesMap = qnaMap;
    }

    public void setTimeEntered(long timeStamp) {
        this.timeEntered = timeStamp;
    }

    @Override
    public String toString() {
        // All three parts must be set and the timestamp positive; otherwise, or when serialization
        // fails, the result is null.
        if(surveyDescription == null || surveyResponsesMap == null || timeEntered <= 0) {
            return null;
        }

        JSONObject oneSurveyRecord = new JSONObject();
        try {
            JSONArray qsAnsJsonArray = getQsAnswers();
            oneSurveyRecord.put(surveyDescription, qsAnsJsonArray);
            oneSurveyRecord.put(InsightConstants.JSONResponse.ts.name(), timeEntered);
            return oneSurveyRecord.toString();
        } catch (JSONException e) {
            Log.e(LOGTAG, "Exception in serializing qna Map " + e.getMessage(), e);
        }

        return null;
    }

    /**
     * Turns each map entry into its own one-key object, keeping the map's sorted order in the
     * array.
     */
    private JSONArray getQsAnswers() {
        JSONArray jsonArray = null;
        if (surveyResponsesMap != null) {
            jsonArray = new JSONArray();
            Iterator<Map.Entry<String, String>> itr = surveyResponsesMap.entrySet().iterator();
            int index = 0;
            while (itr.hasNext()) {
                Map.Entry<String, String> qsAnswer = itr.next();
                String question = qsAnswer.getKey();
                String answer = qsAnswer.getValue();
                JSONObject jsonObject = new JSONObject();
                try {
                    if (answer != null) {
                        jsonObject.put(question, answer);
                    } else {
                        // JSON null keeps the question key present, since org.json drops a key
                        // whose value is Java null.
                        jsonObject.put(question, JSONObject.NULL);
                    }
                    // index advances only when the entry was added, so a skipped entry leaves no
                    // gap in the array.
                    jsonArray.put(index++, jsonObject);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }
        return jsonArray;
    }
}
