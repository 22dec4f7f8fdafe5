/*
 * Collects, stores and reads back the data behind the survey and insight features, using
 * SharedPreferences files for short-lived state and the Database tables surveys, streaks and
 * frequencies for history. getSensorData and the location-then-weather chain started by
 * getWeatherData fill a per-survey-time preferences file with raw values and a LAST_UPDATED_TIME
 * stamp, and writeDataToDB later drains every such file into one JSON row per day.
 * writeStreaksToDB and writeFrequenciesToDB insert or update rows, and the streak path also keeps
 * a per-variable longest-streak record in its own preferences file. isFirstStreak,
 * getStreaksForADay and getFrequenciesForADay turn those rows back into model objects for a given
 * day, and resetInsights empties both tables and the three insight preference files.
 */
package com.motorola.omni.mlinsights.utils;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.motorola.omni.Database;
import com.motorola.omni.Utils;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.mlinsights.InsightConstants;
import com.motorola.omni.mlinsights.LocationIntentService;
import com.motorola.omni.mlinsights.model.AccuWeatherModel;
import com.motorola.omni.mlinsights.model.Frequency;
import com.motorola.omni.mlinsights.model.Streak;
import com.motorola.omni.mlinsights.model.SurveyResponseModel;
import com.motorola.omni.mlinsights.weather.WeatherFetch;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static helpers; all persistent state lives in the database and preference
 * files, apart from the static fields of LocationResponseReceiver.
 */
public class DataReadWriteUtils {

    /**
     * Writes the survey response data to database, if present. If not, null value is persisted.
     *
     * @param context the context
     * @param dataDate time in millis for which data needs to be persisted
     */
    public static JSONObject writeDataToDB(final Context context,final long dataDate) {
        // Stays null when context is null, so the caller gets null back and no database write is
        // scheduled.
        JSONObject obj = null;

        if (context != null) {
            obj = new JSONObject();
            try {
                JSONArray jsonArray = new JSONArray();
                // counter is used as the array index and rises once per survey time, so each entry
                // sits at the same position as its SurveyTime in values().
                int counter = 0;
                final InsightConstants.SurveyTime[] surveyTimes = InsightConstants.SurveyTime.values();
                for (InsightConstants.SurveyTime surveyTime: surveyTimes) {
                    String key = surveyTime.name();
                    final SharedPreferences prefs = context.getSharedPreferences("survey_sh_pref_response_" + key,
                            Context.MODE_PRIVATE);
                    // A TreeMap keeps the responses sorted by key, so the model holds them in key
                    // order whatever order getAll returned.
                    final TreeMap<String, String> map = new TreeMap<>();
                    // getAll returns the preferences as untyped values; the double cast lets them
                    // be copied into the string map that the response model takes.
                    map.putAll((Map<? extends String, ? extends String>) (Map) prefs.getAll());
                    // Clearing right after the copy consumes each response set once, so a later
                    // call sees an empty file and writes null for that survey time until new
                    // values arrive.
                    prefs.edit().clear().apply();
                    if (map.isEmpty()) {
                        // If map is empty, put a null value in the response model
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put(key, JSONObject.NULL);
                        jsonArray.put(counter, jsonObj);
                    } else {
                        String lastUpdatedTime = map.get("LAST_UPDATED_TIME");
                        // A missing stamp counts as 0, which makes the age check below treat the
                        // data as stale; a stamp that is not a number throws and is caught below.
                        long lastUpdatedTimeL = (lastUpdatedTime != null) ? Long.parseLong(lastUpdatedTime) : 0L;
                        // The stamp is removed so it is not stored among the responses; it travels
                        // separately through setTimeEntered.
                        map.remove("LAST_UPDATED_TIME");
                        // 86400000 ms is 24 hours: data stamped 25 hours ago is written as null,
                        // data stamped 3 hours ago is kept.
                        if ((System.currentTimeMillis() - lastUpdatedTimeL) > 86400000L) {
                            // If the responses are older than a day, put a null value in the response model
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put(key, JSONObject.NULL);
                            jsonArray.put(counter, jsonObj);
                        } else {
                            SurveyResponseModel responseModel = new SurveyResponseModel();
                            responseModel.setSurveyDescription(key);
                            responseModel.setSurveyResponsesMap(map);
                            responseModel.setTimeEntered(lastUpdatedTimeL);
                            // The model's string form is parsed back into a JSONObject so it nests
                            // as an object inside the array rather than as a quoted string.
                            jsonArray.put(counter, new JSONObject(responseModel.toString()));
                        }
                    }
                    counter++;
                }
                // All survey times go under one key whose name is the JSONResponse.value constant.
                obj.put(InsightConstants.JSONResponse.value.name(), jsonArray);
            } catch (Exception e) {
                // After an exception obj keeps whatever was added before it, and that partial
                // object is still returned and written below.
                Log.e("DataRWUtils", "Exception while writing to DB: " + e.getMessage());
            }
            // The JSON is serialized on the calling thread, so the background task writes a fixed
            // snapshot even if obj is changed later.
            final String response = obj.toString();

            // The database write runs on the thread pool, so this method returns the object before
            // the row is stored.
            final AsyncTask<Void, Void, Void> writeDataTask = new AsyncTask<Void,Void,Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // Only the calendar day of dataDate is kept, so repeated calls for the same
                    // day land on the same row.
                    String date = new SimpleDateFormat(InsightConstants.YYYY_MM_DD).format(new java.sql.Date(dataDate));
                    final Database tableNotification = Database.getInstance(context);
                    Cursor cursor = tableNotification.query("surveys",
                            new String[]{"_id"},
                            "date = \"" + date + "\"");

                    // -1 means no row exists yet for this date and selects insert over update.
                    long recordID = -1;
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            recordID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                            // Only the first matching row is used; any further rows with the same
                            // date are left as they are.
                            break;
                        }
                        cursor.close();
                    }
                    ContentValues values = new ContentValues();
                    values.put("timestamp", System.currentTimeMillis());
                    values.put("date", date);
                    values.put("response", response);
                    if(recordID == -1) {
                        tableNotification.insert("surveys", values);
                    } else {
                        // Updating replaces timestamp and response, so the latest call for a day
                        // wins.
                        tableNotification.update("surveys", values, "_id = "+recordID);
                    }
                    return null;
                }
            };
            writeDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return obj;
    }

    /**
     * Method to reset all the insight values
     *
     * @param context the context
     */
    public static void resetInsights(final Context context) {
        // Delete all streaks and frequencies
        Database db = Database.getInstance(context);
        db.delete("streaks", null);
        db.delete("frequencies", null);

        // Delete longest streak info in shared prefs
        SharedPreferences longestStreakPref = context.getSharedPreferences("longest_streak_prefs",
                Context.MODE_PRIVATE);
        // commit writes synchronously, so the longest-streak records are gone before this method
        // returns, unlike the apply calls used elsewhere.
        longestStreakPref.edit().clear().commit();

        // Delete current streak info in shared prefs
        SharedPreferences streaksSharedPref = context.getSharedPreferences("insight_sh_pref_streak",
                Context.MODE_PRIVATE);
        streaksSharedPref.edit().clear().commit();

        // Delete current frequency info in shared prefs
        SharedPreferences freqSharedPrefs = context.getSharedPreferences("insight_sh_pref_frequency",
                Context.MODE_PRIVATE);
        freqSharedPrefs.edit().clear().commit();
    }

    /**
     * Writes insight frequencies to database
     *
     * @param context the context
     * @param frequencyList list of frequencies
     */
    public static void writeFrequenciesToDB(final Context context,
                                             List<Frequency> frequencyList) {
        // Nothing is opened or written for a null context or an empty or null list.
        if (context == null  || frequencyList == null || frequencyList.isEmpty()) {
            return;
        }
        // A new formatter per call, since SimpleDateFormat instances are not thread-safe.
        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(InsightConstants.YYYY_MM_DD);
        Database db = Database.getInstance(context);
        // iterate this list and write each frequency to DB by combining the values in each object
        for (Frequency f: frequencyList) {
            String start = DATE_FORMAT.format(new java.sql.Date(f.getStartDate()));
            String end = DATE_FORMAT.format(new java.sql.Date(f.getEndDate()));

            // A frequency row is identified by variable, value, start date and end date; a match
            // is updated with the new day counts, so writing the same week again does not add
            // rows.
            Cursor cursor = db.query("frequencies",
                    new String[]{"_id", "value",
                            "observed_days", "checked_in_days"},
                    "variable = \"" + f.getName() + "\" AND " +
                            "value = \"" + f.getInsightValue() + "\" AND " +
                            "start_date = \"" + start + "\" AND " +
                            "end_date = \"" + end + "\"");

            long recordID = -1;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    recordID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    break;
                }
                cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put("variable", f.getName());
            values.put("value", f.getInsightValue());
            values.put("start_date", start);
            values.put("end_date", end);
            values.put("observed_days", f.getNumDaysObserved());
            values.put("checked_in_days", f.getNumDaysCheckedIn());

            if(recordID == -1) {
                db.insert("frequencies", values);
            } else {
                db.update("frequencies", values, "_id = " + recordID);
            }
        }
    }

    /**
     * Writes insight streaks to database
     *
     * @param context the context
     * @param streakList list of streaks
     */
    public static void writeStreaksToDB(final Context context,List<Streak> streakList,
                                        long currentStreakTime) {
        // The database handle is taken before the null checks because the off-from-goal pass after
        // the loop runs even when the list is empty.
        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(InsightConstants.YYYY_MM_DD);
        Database db = Database.getInstance(context);
        if (context != null && streakList != null && !streakList.isEmpty()) {
            // iterate this list and write each streak to DB by combining the values in each object
            for (Streak s : streakList) {
                String start = DATE_FORMAT.format(new java.sql.Date(s.getStartDate()));
                String end = DATE_FORMAT.format(new java.sql.Date(s.getEndDate()));

                // Looks for a stored streak of the same variable and value whose end_date equals
                // the incoming streak's start date, that is a run the incoming streak continues;
                // for example a stored row from day 1 to day 5 with length 5 and an incoming
                // streak starting on day 5 and ending on day 6 turn into one row from day 1 to day
                // 6 with length 6.
                Cursor cursor = db.query("streaks",
                        new String[]{"_id", "length",
                                "start_date"},
                        "variable = \"" + s.getName() + "\" AND " +
                                "value = \"" + s.getInsightValue() + "\" AND " +
                                "end_date = \"" + start + "\"");

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        // Every matching row is extended, each by one day, regardless of the
                        // incoming streak's own length.
                        while (cursor.moveToNext()) {
                            long recordID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                            int streakLength = cursor.getInt(cursor.getColumnIndexOrThrow("length"));
                            String streakStartDate = cursor.getString(cursor.getColumnIndexOrThrow("start_date"));
                            streakLength++;// increase streak length and then update the DB record
                            // The stored start date is passed so the longest-streak record keeps
                            // the start of the whole run rather than the incoming piece.
                            updateLongestStreak(context, s.getName(), streakLength, end, streakStartDate);
                            ContentValues values = new ContentValues();
                            values.put("end_date", end);
                            values.put("length", streakLength);
                            db.update("streaks", values, "_id = " + recordID);
                        }
                    } else {// Add a new DB record
                        // No run to continue: a new row takes the incoming streak's own dates and
                        // length.
                        ContentValues values = new ContentValues();
                        values.put("variable", s.getName());
                        values.put("value", s.getInsightValue());
                        values.put("start_date", start);
                        values.put("end_date", end);
                        values.put("length", s.getStreak());
                        db.insert("streaks", values);
                        updateLongestStreak(context, s.getName(), s.getStreak(), end, start);
                    }
                    cursor.close();
                }
            }
        }
        // query DB to look for all streaks which ended yesterday
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(currentStreakTime);
        yesterday.add(Calendar.DATE, -1);
        Cursor cursor = db.query("streaks",
                new String[]{"_id", "variable"},
                "end_date = \"" + DATE_FORMAT.format(yesterday.getTime()) + "\"");
        // Data should be normalized to goals
        ContentValues stepsData = CommonUtils.getDailyStepsData(context,
                Database.getInstance(context), currentStreakTime);
        // The three goals are read separately; a variable that matches none of the suffixes below
        // uses none of them.
        int stepGoal = Utils.getWellnessGoals(context).getInt("com.motorola.omni.common.Key.Steps");
        int calGoal = Utils.getWellnessGoals(context).getInt("com.motorola.omni.common.Key.Calories");
        int hmGoal = Utils.getWellnessGoals(context).getInt("com.motorola.omni.common.Key.HealthyMinutes");

        // calculate the difference of each sensor data from their respective goals
        Map<Long, Integer> id_off = new HashMap<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndexOrThrow("variable"));
                Integer offFromGoal = null;
                // Without daily data offFromGoal stays null and the row is skipped in the update
                // pass.
                if (stepsData != null) {
                    // The variable's suffix selects the metric, and the result is actual minus
                    // goal: 8500 steps against a 10000 goal gives -1500, 12000 gives 2000.
                    if (name.endsWith(InsightConstants.SensorFeature.STEPS.name())) {
                        offFromGoal = stepsData.getAsInteger("steps") - stepGoal;
                    } else if (name.endsWith(InsightConstants.SensorFeature.CAL.name())) {
                        offFromGoal = stepsData.getAsInteger("calories") - calGoal;
                    } else if (name.endsWith(InsightConstants.SensorFeature.HM.name())) {
                        offFromGoal = stepsData.getAsInteger("healthy_minutes") - hmGoal;
                    }
                }
                // Ids and offsets are gathered first and written only after the cursor is closed,
                // so no update runs while the query is still being read.
                id_off.put(cursor.getLong(cursor.getColumnIndexOrThrow("_id")), offFromGoal);
            }
            cursor.close();
        }

        // update the independent streak DB entries with the calculated values
        Iterator<Long> iterator = id_off.keySet().iterator();
        while (iterator.hasNext()) {
            Long id = iterator.next();
            Integer offFromGoal = id_off.get(id);
            // A null offset leaves the stored off_from_goal unchanged.
            if (offFromGoal != null) {
                ContentValues values = new ContentValues();
                values.put("off_from_goal", offFromGoal);
                db.update("streaks", values, "_id = " + id);
            }
        }
    }

    /**
     * Updates the longest streak information
     * @param context the context
     * @param streakName name of the streak
     * @param streakDuration duration of the streak
     * @param streakDate date of the streak (time of the last day of the streak)
     * @param streakStartDate start date of the streak
     */
    private static void updateLongestStreak(final Context context, final String streakName, final int streakDuration,
                                            final String streakDate, String streakStartDate) {
        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(InsightConstants.YYYY_MM_DD);
        SharedPreferences prefs = context.getSharedPreferences("longest_streak_prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // check if the incoming streak is longer than the longest streak or not
        String keyLongestStreak = "LONGEST_STREAK_" + streakName;

        // check if a longest streak exists, if not create a new one based on the above streaks
        int oldMaxDuration = prefs.getInt(keyLongestStreak, 0);
        // Only a strictly longer streak replaces the record; a tie keeps the older one.
        if (streakDuration > oldMaxDuration) {
            String keyLongestStreakDetails = "LONGEST_STREAK_DETAILS_" + streakName;
            // create an entry in shared prefs
            editor.putInt(keyLongestStreak, streakDuration);
            // The details string has the form end date, then a pipe, then start date.
            String longestStreakDetails = prefs.getString(keyLongestStreakDetails, null);
            if (longestStreakDetails != null) {
                String[] longestStreakStats = longestStreakDetails.split("\\|");
                // Index 1 is the start date of the current record.
                String oldLongestStreakStartDate = longestStreakStats[1];
                // A matching start date means the same streak is growing. In that case the
                // details entry keeps its start date and takes the new end date.
                if (!oldLongestStreakStartDate.equals(streakStartDate)) {
                    longestStreakDetails = streakDate + "|" + streakStartDate;
                    editor.putString(keyLongestStreakDetails, longestStreakDetails);
                } else {
                    longestStreakDetails = streakDate + "|" + oldLongestStreakStartDate;
                    editor.putString(keyLongestStreakDetails, longestStreakDetails);
                }
            } else {
                // create a new entry
                longestStreakDetails = streakDate + "|" + streakStartDate;
                editor.putString(keyLongestStreakDetails, longestStreakDetails);
            }
            // apply runs only when the record changed; each call uses its own editor, so earlier
            // calls in the same loop are not lost.
            editor.apply();
        }
    }

    /**
     * Checks whether a streak of the given type on the given day counts as the first one. It does not
     * if more than one streak has ended by that day, or if the only one ended earlier and was off from goal.
     *
     * @param context the context
     * @param day the day in milliseconds
     * @param type type of streaks
     * @return true if it is the first streak
     */
    public static boolean isFirstStreak(final Context context, final long day, final String type) {
        // A zero day is treated as no day and reports false without querying.
        if (context == null || day == 0) {
            return false;
        }
        Calendar endDateCal = Calendar.getInstance();
        endDateCal.setTimeInMillis(day);
        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(InsightConstants.YYYY_MM_DD);

        String selectedDateStr = DATE_FORMAT.format(endDateCal.getTime());

        Database db = Database.getInstance(context);
        Cursor cursor = null;
        try {
            // LIKE with a leading % matches every variable ending in type, the same suffix
            // convention used when writing off_from_goal; the ORDER BY rides along inside the
            // selection string.
            cursor = db.query("streaks",
                    new String[]{"off_from_goal", "length",
                            "variable", "value",
                            "start_date", "end_date"},
                    "end_date <= \"" + selectedDateStr + "\" AND "
                            + "variable LIKE \"%" + type + "\" ORDER BY end_date DESC");
            if (cursor != null) {
                int count = cursor.getCount();
                // Two or more streaks ending on or before the selected day means this one is not
                // the first.
                if (count > 1) {
                    return false;
                }
                // With no rows the method falls through to true; with one row it is true unless
                // the check below says otherwise.
                if (count == 1 && cursor.moveToNext()) {
                    String streakEndDate = cursor.getString(cursor.getColumnIndexOrThrow("end_date"));
                    Integer offGoal = cursor.getInt(cursor.getColumnIndexOrThrow("off_from_goal"));
                    java.util.Date endDate = DATE_FORMAT.parse(streakEndDate);
                    java.util.Date selectedDate = DATE_FORMAT.parse(selectedDateStr);
                    // the only streak ended before the selected day and was broken
                    if (selectedDate.after(endDate) && offGoal != null && offGoal != 0) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a date that does not parse, falls through to true after the
            // cursor is closed.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return true;
    }

    /**
     * Returns a list of streaks. All streaks that have been ongoing for the last 2 days are added
     *
     * @param context the context
     * @param day the day for which streaks need to fetched in milliseconds
     * @param type type of streaks
     * @return the list of streaks
     */
    public static List<Streak> getStreaksForADay(final Context context,final long day,final String type) {

        List<Streak> streakList = null;

        if (context != null && day != 0) {
            Calendar endDateCal = Calendar.getInstance();
            endDateCal.setTimeInMillis(day);
            SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(InsightConstants.YYYY_MM_DD);

            String lastEndDate = DATE_FORMAT.format(endDateCal.getTime());

            Database db = Database.getInstance(context);
            // Takes every streak of this type that started on or before the selected day, newest
            // end date first.
            Cursor cursor = db.query("streaks",
                    new String[]{"off_from_goal", "length",
                            "variable", "value",
                            "start_date", "end_date"},
                    "start_date <= \"" + lastEndDate + "\" AND "
                            + "variable LIKE \"%" + type + "\" ORDER BY end_date"
                            + " DESC");
            if (cursor != null) {

                streakList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    try {
                        // get last end date
                        String le = cursor.getString(cursor.getColumnIndexOrThrow("end_date"));
                        Integer offGoal = cursor.getInt(cursor.getColumnIndexOrThrow("off_from_goal"));
                        // A nonzero off_from_goal marks a broken streak, and a broken streak is
                        // dropped once it ended more than two days before the selected day; one
                        // that ended three days earlier is skipped, one that ended exactly two
                        // days earlier is kept.
                        if ((offGoal != null && offGoal < 0) ||  offGoal > 0) {
                            long selectedTimeInMillis = Date.valueOf(lastEndDate).getTime();
                            long streakEndTimeInMillis = Date.valueOf(le).getTime();
                            long diff = selectedTimeInMillis - streakEndTimeInMillis;

                            if (diff > 2 * 86400000) {
                                // This streak must be ignored
                                continue;
                            }
                        }
                        String name = cursor.getString(cursor.getColumnIndexOrThrow("variable"));
                        String value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                        String last_start = cursor.getString(cursor.getColumnIndexOrThrow("start_date"));
                        // create a streak object
                        Streak streak;
                        long streakEndTimeInMillis = Date.valueOf(le).getTime();
                        long selectedTimeInMillis = Date.valueOf(lastEndDate).getTime();
                        long diff = streakEndTimeInMillis - selectedTimeInMillis;
                        // A streak ending on or after the selected day is treated as still
                        // running, so its end is set to the day before day rather than its stored
                        // end date.
                        if (diff >= 0) {
                            // This streak was not broken on that day, hence the end day will be yesterday
                            streak = new Streak(name, value, Date.valueOf(last_start).getTime(), day - 86400000L);
                        } else {
                            // The streak was broken on this day. Hence, the end day will be end date.
                            streak = new Streak(name, value, Date.valueOf(last_start).getTime(), Date.valueOf(le).getTime());
                        }
                        // off_from_goal travels with the streak so the caller can tell how far the
                        // breaking day missed its goal.
                        streak.setBrokenBy(offGoal);
                        streakList.add(streak);
                    } catch (Exception e) {
                        // A row whose dates do not parse is skipped and the remaining rows are
                        // still read.
                        Log.e("DataRWUtils", "Exception in parsing JSON records: " + e.getMessage(), e);
                    }
                }
                cursor.close();
            }
        }
        // Null when context is null, day is 0 or the query gives no cursor; otherwise a list that
        // may be empty.
        return streakList;
    }

    /**
     * Returns a list of frequencies
     *
     * @param context the context
     * @param day the day for which frequencies need to fetched in milliseconds
     * @return the list of frequencies
     */
    public static List<Frequency> getFrequenciesForADay(final Context context,final long day) {

        List<Frequency> frequencyList = null;

        if (context != null && day != 0) {
            Calendar endDateCal = Calendar.getInstance();
            endDateCal.setTimeInMillis(day);

            // Walks back to the Monday of day's week: a Thursday moves back three days, and a
            // Monday does not move.
            while (endDateCal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                // move the date back by a day till we get a date for Monday
                endDateCal.add(Calendar.DAY_OF_MONTH, -1);
            }
            // Go back one more day to the Sunday ending the previous week
            endDateCal.add(Calendar.DAY_OF_MONTH, -1);
            SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(InsightConstants.YYYY_MM_DD);

            String endDate = DATE_FORMAT.format(endDateCal.getTime());

            Database db = Database.getInstance(context);
            // end_date must match that Sunday exactly, so only rows for that one week are
            // returned.
            Cursor cursor = db.query("frequencies",
                    new String[]{"observed_days", "checked_in_days",
                            "variable", "value",
                            "start_date", "end_date"},
                    "end_date = \"" + endDate + "\" ORDER BY start_date"
                            + " DESC");
            if (cursor != null) {

                frequencyList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    try {
                        int observedDays = cursor.getInt(cursor.getColumnIndexOrThrow("observed_days"));
                        int checkedInDays = cursor.getInt(cursor.getColumnIndexOrThrow("checked_in_days"));
                        String variable = cursor.getString(cursor.getColumnIndexOrThrow("variable"));
                        String startDateString = cursor.getString(cursor.getColumnIndexOrThrow("start_date"));
                        String endDateString = cursor.getString(cursor.getColumnIndexOrThrow("end_date"));
                        String value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                        // create a frequency object
                        Frequency frequency = new Frequency(variable, value, Date.valueOf(startDateString).getTime(), Date.valueOf(endDateString).getTime());
                        frequency.setNumDaysCheckedIn(checkedInDays);
                        frequency.setNumDaysObserved(observedDays);

                        frequencyList.add(frequency);

                    } catch (Exception e) {
                        Log.e("DataRWUtils", "Exception in parsing JSON records: " + e.getMessage(), e);
                    }
                }
                cursor.close();
            }
        }
        // Null when context is null, day is 0 or there is no cursor; otherwise possibly an empty
        // list.
        return frequencyList;
    }
    /**
     * Method to obtain the sensor data from DB and put them in shared prefs
     *
     * @param context: the context
     * @param surveyTime: survey time
     */
    public static void getSensorData(final Context context, final String surveyTime, final long time) {

        // The values land in the same per-survey-time file that writeDataToDB later drains.
        if (context != null) {
            final SharedPreferences prefs = context.getSharedPreferences("survey_sh_pref_response_" + surveyTime,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            ContentValues dailyStepsValues = CommonUtils.getDailyStepsData(context,
                    Database.getInstance(context), time);
            if (dailyStepsValues != null) {
                // Values are stored as strings because writeDataToDB reads the file back as a
                // string map.
                editor.putString(InsightConstants.RawValueName.STEPS.name(),
                        dailyStepsValues.getAsInteger("steps").toString());
                editor.putString(InsightConstants.RawValueName.CAL.name(),
                        dailyStepsValues.getAsInteger("calories").toString());
                editor.putString(InsightConstants.RawValueName.HM.name(),
                        dailyStepsValues.getAsInteger("healthy_minutes").toString());
            } else {
                // Passing null to putString removes the key, so on a day without data the stale
                // values from an earlier run are cleared.
                editor.putString(InsightConstants.RawValueName.STEPS.name(), null);
                editor.putString(InsightConstants.RawValueName.CAL.name(), null);
                editor.putString(InsightConstants.RawValueName.HM.name(), null);
            }
            // The fresh stamp restarts the 24-hour window that writeDataToDB checks before using
            // these values.
            editor.putString("LAST_UPDATED_TIME",
                    String.valueOf(System.currentTimeMillis()));
            editor.apply();
        }
    }

    /**
     * Method to obtain the Weather data from AccuWeather API and put them in shared prefs
     *
     * @param context: the context
     * @param surveyTime: survey time
     */
    public static void getWeatherData(final Context context, final String surveyTime) {

        if (context != null) {
            // Store survey time in a static variable which will be an identifier to location response
            // receiver in case the location service is alive.
            LocationResponseReceiver.setSurveyTime(surveyTime);
            final AsyncTask<Void, Void, Void> getLocationForWeatherTask = new AsyncTask<Void,Void,Void>() {
                @Override
                protected Void doInBackground(Void... voids) {

                    // Start the location service
                    LocationResponseReceiver locationResponseReceiver = new LocationResponseReceiver();
                    IntentFilter locationIntentFilter = new IntentFilter("com.motorola.omni.mlsurveys.action_location_service_broadcast");
                    // The receiver is registered before the service starts so its broadcast cannot
                    // arrive with no one listening.
                    LocalBroadcastManager.getInstance(context).registerReceiver(locationResponseReceiver, locationIntentFilter);
                    Intent locationServiceIntent = new Intent(context, LocationIntentService.class);
                    context.startService(locationServiceIntent);
                    return null;
                }
            };
            getLocationForWeatherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // Inner class that receives location sent from location service

    private static class LocationResponseReceiver extends BroadcastReceiver {

        /**
         * Static fields are shared by every receiver instance and by the weather task, which reads
         * them on other threads after onReceive returns.
         */
        private static String mSurveyTime = null;
        private static Context mContext = null;
        private static String mLatitude = null;
        private static String mLongitude = null;
        private static AccuWeatherModel mAccuWeatherModel;

        public static void setSurveyTime(final String surveyTime) {
            mSurveyTime = surveyTime;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the filter admits only this one.
            if (intent.getAction().equals("com.motorola.omni.mlsurveys.action_location_service_broadcast")) {
                // Each receiver unregisters itself on its first broadcast, so each call to
                // getWeatherData is answered once.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                mContext = context;
                final boolean didGetLocation = intent.getBooleanExtra("EXTRA_LOCATION_DATA_STATUS", false);
                if (didGetLocation) {
                    mLatitude = intent.getStringExtra("latitude");
                    mLongitude = intent.getStringExtra("longitude");
                } else {
                    // Without a location both coordinates are null and the lookup string below
                    // becomes "null,null".
                    mLatitude = null;
                    mLongitude = null;
                }
                // Start the async task to obtain weather data
                final AsyncTask<Void, Void, Void> getWeatherTask = new AsyncTask<Void,Void,Void>() {
                    @Override
                    protected Void doInBackground(final Void[] params) {
                        final WeatherFetch weatherFetch = new WeatherFetch();
                        final String locationStr = mLatitude + "," + mLongitude;
                        // The coordinates are turned into a city code first; with no code the
                        // model is cleared and onPostExecute writes nothing.
                        String cityCode = weatherFetch.getLocationFromGeocode(locationStr);
                        if (cityCode != null) {
                            mAccuWeatherModel = new AccuWeatherModel();
                            // The model's JSON object is handed to the fetch, and onPostExecute
                            // reads the weather fields from that same object.
                            weatherFetch.getCurrentWeather(cityCode, mAccuWeatherModel.obj());
                        } else {
                            mAccuWeatherModel = null;
                            Log.e("DataRWUtils", "Error fetching cityCode");
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(final Void aVoid) {
                        super.onPostExecute(aVoid);
                        // onPostExecute runs on the main thread and writes into the file named by
                        // the static survey time.
                        final SharedPreferences prefs = mContext.getSharedPreferences("survey_sh_pref_response_" + mSurveyTime,
                                Context.MODE_PRIVATE);
                        final SharedPreferences.Editor editor = prefs.edit();
                        if (mAccuWeatherModel != null) {
                            try {
                                // An empty weather object clears all seven weather keys while
                                // still refreshing the stamp below.
                                if (mAccuWeatherModel.obj() != null && mAccuWeatherModel.obj().length() > 0) {
                                    editor.putString(InsightConstants.RawValueName.TEMP.name(),
                                            String.valueOf(mAccuWeatherModel.obj().getInt(AccuWeatherModel.Key.CURRENT_TEMP.name())));
                                    editor.putString(InsightConstants.RawValueName.FEEL.name(),
                                            String.valueOf(mAccuWeatherModel.obj().getInt(AccuWeatherModel.Key.REALFEEL_TEMP.name())));
                                    editor.putString(InsightConstants.RawValueName.CODE.name(),
                                            String.valueOf(mAccuWeatherModel.obj().getInt(AccuWeatherModel.Key.WEATHER_CODE.name())));
                                    editor.putString(InsightConstants.RawValueName.PREC.name(),
                                            String.valueOf(mAccuWeatherModel.obj().getInt(AccuWeatherModel.Key.PRECIPITATION.name())));
                                    editor.putString(InsightConstants.RawValueName.HU.name(),
                                            String.valueOf(mAccuWeatherModel.obj().getInt(AccuWeatherModel.Key.RELATIVE_HUMIDITY.name())));
                                    editor.putString(InsightConstants.RawValueName.PR.name(),
                                            String.valueOf(mAccuWeatherModel.obj().getInt(AccuWeatherModel.Key.PRESSURE.name())));
                                    editor.putString(InsightConstants.RawValueName.UV.name(),
                                            String.valueOf(mAccuWeatherModel.obj().getInt(AccuWeatherModel.Key.UVINDEX.name())));
                                } else {
                                    editor.putString(InsightConstants.RawValueName.TEMP.name(), null);
                                    editor.putString(InsightConstants.RawValueName.FEEL.name(), null);
                                    editor.putString(InsightConstants.RawValueName.CODE.name(), null);
                                    editor.putString(InsightConstants.RawValueName.PREC.name(), null);
                                    editor.putString(InsightConstants.RawValueName.HU.name(), null);
                                    editor.putString(InsightConstants.RawValueName.PR.name(), null);
                                    editor.putString(InsightConstants.RawValueName.UV.name(), null);
                                }
                                // The stamp is written in both branches so writeDataToDB treats
                                // the weather values, or their absence, as current.
                                editor.putString("LAST_UPDATED_TIME",
                                        String.valueOf(System.currentTimeMillis()));

                                editor.apply();
                            } catch (final JSONException e) {
                                // A missing weather field makes getInt throw before apply, so
                                // nothing from this fetch, including the stamp, is saved.
                                Log.e("DataRWUtils", "Exception while parsing accuweather JSON",e);
                            }
                        }
                    }
                };
                getWeatherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }
}
