/*
 * Turns one day's survey answers into a named numeric feature vector, and maps single feature
 * values onto labelled bands for frequency, correlation and streak analysis. extractDayFeature
 * reads the JSON "value" array and keeps only the features the caller's set asks for, keyed by a
 * survey-time prefix plus the question name. getFrequencyValue and getStreakValue each take a
 * feature name, pick a value type and thresholds from it, then pass them to an overload that turns
 * the number into a label. The static mask maps and FEATURE_NAMES are filled once at class load
 * and are shared by every caller.
 */
package com.motorola.omni.mlinsights;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.motorola.omni.mlinsights.InsightConstants.ActivityFeature;
import com.motorola.omni.mlinsights.InsightConstants.DateFeature;
import com.motorola.omni.mlinsights.InsightConstants.InsightValueBinary;
import com.motorola.omni.mlinsights.InsightConstants.InsightValueLevel;
import com.motorola.omni.mlinsights.InsightConstants.InsightValueMood;
import com.motorola.omni.mlinsights.InsightConstants.InsightValueRange;
import com.motorola.omni.mlinsights.InsightConstants.InsightValueType;
import com.motorola.omni.mlinsights.InsightConstants.InsightValueWeather;
import com.motorola.omni.mlinsights.InsightConstants.JSONResponse;
import com.motorola.omni.mlinsights.InsightConstants.Mood;
import com.motorola.omni.mlinsights.InsightConstants.NutritionFeature;
import com.motorola.omni.mlinsights.InsightConstants.SensorFeature;
import com.motorola.omni.mlinsights.InsightConstants.SleepFeature;
import com.motorola.omni.mlinsights.InsightConstants.SurveyTime;
import com.motorola.omni.mlinsights.InsightConstants.WellBeingFeature;

public class MLInsightCore {

    private static final String LOGTAG     = MLInsightCore.class.getSimpleName();

    /**
     * Keys are survey-time-prefixed feature names, such as the string form of SurveyTime.EOD
     * followed by "_STEPS"; every key put in the static block gets the value 4.
     */
    public static final Map<String, Integer> STREAK_MASK = new HashMap<>();
    public static final Map<String, Integer> COMPARISON_MASK = new HashMap<>();
    public static final Map<String, Integer> FREQUENCY_MASK = new HashMap<>();
    /**
     * Maps a feature name to a nested name-to-value map; the static block puts nothing into this
     * map or into COMPARISON_MASK.
     */
    public static final Map<String, Map<String, Integer>> CORRELATION_MASK = new HashMap<>();

    /**
     * Union of the mask key sets, taken once in the static block; keys added to a mask afterwards
     * are not copied here. The HashSet collapses keys that occur in more than one mask, so the
     * static block alone yields three names: the EOD steps, calories and HM keys.
     */
    public static final Set<String> FEATURE_NAMES = new HashSet<>();

    static {
        // Streak masks cover end-of-day steps and calories; the frequency masks below cover HM as
        // well.
        STREAK_MASK.put(SurveyTime.EOD
                + "_" + SensorFeature.STEPS.name(),  4);
        STREAK_MASK.put(SurveyTime.EOD
                + "_" + SensorFeature.CAL.name(),  4);
        FREQUENCY_MASK.put(SurveyTime.EOD
                + "_" + SensorFeature.STEPS.name(), 4);
        FREQUENCY_MASK.put(SurveyTime.EOD
                + "_" + SensorFeature.CAL.name(), 4);
        FREQUENCY_MASK.put(SurveyTime.EOD
                + "_" + SensorFeature.HM.name(), 4);
        // The union has to run after all the puts above, or FEATURE_NAMES would miss those keys.
        FEATURE_NAMES.addAll(STREAK_MASK.keySet());
        FEATURE_NAMES.addAll(COMPARISON_MASK.keySet());
        FEATURE_NAMES.addAll(FREQUENCY_MASK.keySet());
        FEATURE_NAMES.addAll(CORRELATION_MASK.keySet());

    }

    /**
     * Returns null when questions or mFeatureSet is null. Otherwise the TIMESTAMP entry always
     * goes in first, even if the set does not name it. The LinkedHashMap keeps insertion order:
     * timestamp, then date flags, then answers in JSON order.
     */
    public static LinkedHashMap<String,Double> extractDayFeature (long sensorTimestamp,
                                                                  JSONObject questions,
                                                                  Set <String> mFeatureSet) {
        LinkedHashMap<String,Double> featVector = null;
        if (questions != null && mFeatureSet != null ) {
            featVector = new LinkedHashMap<>();
            featVector.put (DateFeature.TIMESTAMP.name(), (double) sensorTimestamp);
            if (mFeatureSet.contains(DateFeature.DAY_OF_WEEK.name()) ||
                    mFeatureSet.contains(DateFeature.WEEKDAY.name()) ||
                    mFeatureSet.contains(DateFeature.SATURDAY.name()) ||
                    mFeatureSet.contains(DateFeature.SUNDAY.name()) ) {
                // Calendar.getInstance uses the default time zone, so which day a timestamp falls
                // on follows the device's zone at call time.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(sensorTimestamp);
                double dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                double sunday = 0;
                double saturday = 0;
                double weekday = 0;
                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so exactly one flag becomes 1.
                // For a Wednesday, dayOfWeek is 4, giving DAY_OF_WEEK 4.0, WEEKDAY 1.0, SATURDAY
                // 0.0 and SUNDAY 0.0.
                if (1.0 == dayOfWeek)
                    sunday = 1.0;
                else if (7 == dayOfWeek)
                    saturday = 1.0;
                else
                    weekday = 1.0;
                if (mFeatureSet.contains(DateFeature.DAY_OF_WEEK.name())) {
                    featVector.put(DateFeature.DAY_OF_WEEK.name(), dayOfWeek);
                }
                if (mFeatureSet.contains(DateFeature.WEEKDAY.name())) {
                    featVector.put(DateFeature.WEEKDAY.name(), weekday);
                }
                if (mFeatureSet.contains(DateFeature.SATURDAY.name())) {
                    featVector.put(DateFeature.SATURDAY.name(), saturday);
                }
                if (mFeatureSet.contains(DateFeature.SUNDAY.name())) {
                    featVector.put(DateFeature.SUNDAY.name(), sunday);
                }
            }
            JSONArray res ;
            try {
                // Expected shape is {"value":[{"ts":..., "M":[{"STEPS":"4200"}], ...}]}. A missing
                // "value" key throws JSONException, caught below, so only the timestamp and date
                // entries come back.
                res = questions.getJSONArray(JSONResponse.value.name());
                //iterate thru the time blocks. { ts, M, A, EOD }
                for (int i = 0; i < res.length(); i++) {
                    JSONObject jObj = res.getJSONObject(i);
                    Iterator<String> keys = jObj.keys();
                    //loop thru the questions for each time block
                    while (keys.hasNext()) {
                        String key = keys.next();
                        //the 'ts' field holds the timestamp, not a time block
                        if (key.equals(JSONResponse.ts.name())) {
                            jObj.get(JSONResponse.ts.name()).toString();

                        } else if (!jObj.isNull(key)) {
                            // Any other key with a non-null value is taken as a survey time block
                            // whose value is an array of question-to-answer objects.
                            String survey_time = key;
                            String prefix = "";
                            // Answers under S keep the bare question name; other blocks are
                            // prefixed, so "4200" for STEPS under EOD becomes EOD_STEPS = 4200.0.
                            if (!survey_time.equals(SurveyTime.S.name())) {
                                prefix = survey_time + "_";
                            }
                            // getJSONArray throws if the block is not an array, which ends the
                            // whole parse.
                            JSONArray surveyDay = jObj.getJSONArray(key);
                            if (surveyDay != null) {
                                //add responses for question
                                for (int k = 0; k < surveyDay.length(); k++) {
                                    JSONObject ts_ques = surveyDay.getJSONObject(k);
                                    Iterator<String> qs = ts_ques.keys();
                                    while (qs.hasNext()) {
                                        String q = qs.next();
                                        Object r = ts_ques.get(q);
                                        //avoid null features
                                        if (r != JSONObject.NULL) {
                                            if (mFeatureSet.contains(prefix + q))
                                                featVector.put(prefix + q, toDouble((String) r));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // Only JSONException is caught. Parsing stops at the first one, but entries
                // already added stay, so a partial vector is returned.
                e.printStackTrace();
            }
        }
        return featVector;

    }

    // Map value to levels for correlation and frequency analysis
    public static String getFrequencyValue(String featureName, Double value) {
        // Defaults, LEVEL with high 6 and low 2, apply to names no branch matches. Branches are
        // tested in order and the first match wins. Most use contains, so prefixed names match;
        // SLEEP_DUR is matched only by equality, so a prefixed sleep name falls to the defaults.
        InsightValueType featType = InsightValueType.LEVEL;
        int high = 6;
        int low = 2;
        if (featureName.equals(SleepFeature.SLEEP_DUR.name())) {
            high = 6;
            high++;
            low = 4;
        //steps/calories can be anything.
        } else if (featureName.contains(SensorFeature.STEPS.name())) {
            // A low of -1 gives LOWER only for values at or below -1, so counts between 0 and the
            // threshold map to null. "M_STEPS" 3000 is at least 2500 and gives HIGHER; "EOD_STEPS"
            // 3000 is under 10000 and gives null.
            featType = InsightValueType.RANGE;
            if (featureName.startsWith(SurveyTime.M.name() + "_")) {
                high = 2500;
                low = -1;
            } else if (featureName.startsWith(SurveyTime.A.name() + "_")) {
                high = 5000;
                low = -1;
            } else {
                high = 10000;
                low = -1;
            }
        } else if (featureName.contains(SensorFeature.CAL.name())) {
            featType = InsightValueType.RANGE;
            if (featureName.startsWith(SurveyTime.M.name() + "_")) {
                high = 125;
                low = -1;
            } else if (featureName.startsWith(SurveyTime.A.name() + "_")) {
                high = 250;
                low = -1;
            } else {
                high = 500;
                low = -1;
            }
        } else if (featureName.contains(SensorFeature.HM.name())) {
            featType = InsightValueType.RANGE;
            if (featureName.startsWith(SurveyTime.M.name() + "_")) {
                high = 7;
                low = -1;
            } else if (featureName.startsWith(SurveyTime.A.name() + "_")) {
                high = 15;
                low = -1;
            } else {
                high = 30;
                low = -1;
            }
        } else if (featureName.contains(WellBeingFeature.MOOD.name())) {
            // High and low stay at their defaults, but the MOOD case compares against Mood
            // ordinals and ignores them.
            featType = InsightValueType.MOOD;
            //if not zero, its 1
        } else if (featureName.contains(ActivityFeature.WORKOUT.name())) {
            featType = InsightValueType.BINARY;
            high = 1;
            low = 0;
            //if not zero, its 1
        } else if (featureName.contains(NutritionFeature.NUT_CONS.name())) {
            // With high 1 and low -1, a value of 0 lands in neither band and gives null, whereas
            // WORKOUT's low of 0 maps 0 to NO.
            featType = InsightValueType.BINARY;
            high = 1;
            low = -1;
        }
        return getFrequencyValue(featType, value, high, low);
    }

    // Map value to levels for correlation and frequency analysis
    public static String getFrequencyValue(InsightValueType type,
                                            Double feature, int high, int low) {
        String result = null;
        // A null type or value gives null. For BINARY, LEVEL and RANGE, a value strictly between
        // low and high also gives null: with LEVEL 6/2, 7 gives HIGH, 4 gives null and 2 gives
        // LOW.
        if (type != null && feature != null) {
            switch (type) {
                case BINARY:
                    if (feature >= high) {
                        result = InsightValueBinary.YES.name();
                    } else if (feature <= low) {
                        result = InsightValueBinary.NO.name();
                    }
                    break;
                case LEVEL:
                    if (feature >= high) {
                        result = InsightValueLevel.HIGH.name();
                    } else if (feature <= low) {
                        result = InsightValueLevel.LOW.name();
                    }
                    break;
                case RANGE:
                    if (feature >= high) {
                        result = InsightValueRange.HIGHER.name();
                    } else if (feature <= low) {
                        result = InsightValueRange.LOWER.name();
                    }
                    break;
                case MOOD:
                    // The four tests run in this order, so a value meeting several takes the first
                    // label; a value passing none of them gives null.
                    if (feature >= Mood.ANXIOUS.ordinal()) {
                        result = InsightValueMood.NEGATIVE_AROUSAL.name();
                    } else  if (feature >= Mood.SAD.ordinal()) {
                        result = InsightValueMood.NEGATIVE_CALM.name();
                    } else if (feature <= Mood.EXCITED.ordinal()) {
                        result = InsightValueMood.POSITIVE_AROUSAL.name();
                    } else  if (feature <= Mood.CONTENT.ordinal()) {
                        result = InsightValueMood.POSITIVE_CALM.name();
                    }
                    break;
                case WEATHER:
                    // Each band includes its upper bound: 5.0 gives SUNNY, 5.5 gives CLOUDY and
                    // 29.0 gives SNOWY, while anything above 29 gives null.
                    if (feature <= 5.0) {
                        result = InsightValueWeather.SUNNY.name();
                    } else if (feature <= 11.0) {
                        result = InsightValueWeather.CLOUDY.name();
                    } else if (feature <= 18.0) {
                        result = InsightValueWeather.RAINY.name();
                    } else if (feature <= 29.0) {
                        result = InsightValueWeather.SNOWY.name();
                    }
                    break;
                default:
                    // Any other type returns the integer part as text, truncated toward zero: 3.9
                    // gives "3" and -2.7 gives "-2".
                    result = String.valueOf(feature.intValue());
            }
        }
        return result;
    }

    // Map value to levels for streak analysis
    public static String getStreakValue(String featureName, Double value) {
        // Chooses the same type and upper threshold per name as getFrequencyValue but has no lower
        // bound, so a streak label only marks reaching the upper band.
        InsightValueType featType = InsightValueType.LEVEL;
        int high = 6;
        if (featureName.equals(SleepFeature.SLEEP_DUR.name())) {
            high = 6;
            high++;
            //steps/calories can be anything.
        } else if (featureName.contains(SensorFeature.STEPS.name())) {
            featType = InsightValueType.RANGE;
            if (featureName.startsWith(SurveyTime.M.name() + "_")) {
                high = 2500;
            } else if (featureName.startsWith(SurveyTime.A.name() + "_")) {
                high = 5000;
            } else {
                high = 10000;
            }
        } else if (featureName.contains(SensorFeature.CAL.name())) {
            featType = InsightValueType.RANGE;
            if (featureName.startsWith(SurveyTime.M.name() + "_")) {
                high = 125;
            } else if (featureName.startsWith(SurveyTime.A.name() + "_")) {
                high = 250;
            } else {
                high = 500;
            }
        } else if (featureName.contains(SensorFeature.HM.name())) {
            featType = InsightValueType.RANGE;
            if (featureName.startsWith(SurveyTime.M.name() + "_")) {
                high = 7;
            } else if (featureName.startsWith(SurveyTime.A.name() + "_")) {
                high = 15;
            } else {
                high = 30;
            }
        } else if (featureName.contains(WellBeingFeature.MOOD.name())) {
            featType = InsightValueType.MOOD;
            //if not zero, its 1
        } else if (featureName.contains(ActivityFeature.WORKOUT.name())) {
            featType = InsightValueType.BINARY;
            high = 1;
            //if not zero, its 1
        } else if (featureName.contains(NutritionFeature.NUT_CONS.name())) {
            featType = InsightValueType.BINARY;
            high = 1;
        }
        return getStreakValue(featType, value, high);
    }

    // Map value to levels for streak analysis
    public static String getStreakValue(InsightValueType type, Double feature, int high) {
        String result = null;
        // There is no null guard here: a null type throws NullPointerException at the switch, and
        // a null feature throws one when it is unboxed for comparison. "A_CAL" 260 reaches 250 and
        // gives HIGHER; 200 gives null.
        switch (type) {
            case BINARY:
                if (feature >= high) {
                    result = InsightValueBinary.YES.name();
                }
                break;
            case LEVEL:
                if (feature >= high) {
                    result = InsightValueLevel.HIGH.name();
                }
                break;
            case RANGE:
                if (feature >= high) {
                    result = InsightValueRange.HIGHER.name();
                }
                break;
            // The MOOD and WEATHER cases match those in getFrequencyValue, so both analyses label
            // moods and weather alike.
            case MOOD:
                if (feature >= Mood.ANXIOUS.ordinal()) {
                    result = InsightValueMood.NEGATIVE_AROUSAL.name();
                } else  if (feature >= Mood.SAD.ordinal()) {
                    result = InsightValueMood.NEGATIVE_CALM.name();
                } else if (feature <= Mood.EXCITED.ordinal()) {
                    result = InsightValueMood.POSITIVE_AROUSAL.name();
                } else  if (feature <= Mood.CONTENT.ordinal()) {
                    result = InsightValueMood.POSITIVE_CALM.name();
                }
                break;
            case WEATHER:
                if (feature <= 5.0) {
                    result = InsightValueWeather.SUNNY.name();
                } else if (feature <= 11.0) {
                    result = InsightValueWeather.CLOUDY.name();
                } else if (feature <= 18.0) {
                    result = InsightValueWeather.RAINY.name();
                } else if (feature <= 29.0) {
                    result = InsightValueWeather.SNOWY.name();
                }
                break;
            default:
                result = String.valueOf(feature.intValue());
        }
        return result;
    }

    public static Double toDouble (String str) {
        // Returns null for null input or for text Double.valueOf rejects, since every exception is
        // swallowed: "4200" gives 4200.0, "abc" gives null.
        Double ret = null;

        try {
            ret = Double.valueOf(str);
        } catch (Exception e) {
        }
        return ret;
    }
}
