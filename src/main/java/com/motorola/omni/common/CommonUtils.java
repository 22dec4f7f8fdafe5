/*
 * Turns the fitness database behind CommonDB into summaries and keeps workout rows and their files
 * in order. Step counters are stored as running totals, so getDailyStepsData picks the devices
 * seen on a day and sums each row's rise over the row before. It then adds resting calories taken
 * from the user profile, and the weekly, monthly and yearly history methods call it once per day
 * going backwards. Workout readers collect row ids first, then build each record column set by
 * column set through updateWorkoutRecord. getWorkoutRecord also moves inline plot strings into
 * private workout_ files once and sets update_pending on the row. Two static caches, the daily
 * resting calorie value and the average period, are shared by all callers, and setUserProfile
 * clears the first.
 */
package com.motorola.omni.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.util.Log;

import com.motorola.omni.common.fitness.LapData;
import com.motorola.omni.common.fitness.WorkOutsDBObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static; DAILY_RMR_CALORIES and sAverageDays are mutable static fields, so every
 * caller in the process shares their cached values.
 */
public class CommonUtils {

    private static final String LOGTAG = CommonUtils.class.getSimpleName();
    /**
     * Used only as a ContentValues key beside the plain column keys. It is built from the class
     * name so it stays apart from them, and it tells callers whether a day's sums rest on readable
     * rows.
     */
    public static final String COL_VALID_DATA = CommonUtils.class.getName() + ".Column.ValidData";

    /**
     * One heart rate sample of the watch's passive data.
     */
    public static class HRDataItem {
        /**
         * Value of the heart_rate column and the row's timestamp; both are final, so an item never
         * changes after the query builds it.
         */
        private final int mData;
        private final long mTimestamp;

        public HRDataItem(int data, long timestamp) {
            mData = data;
            mTimestamp = timestamp;
        }

        public int getData() {
            return mData;
        }

        public long getTimestamp() {
            return mTimestamp;
        }
    }

    /**
     * All three helpers log under the simple class name, so their messages share one tag.
     */
    public static void LogD(String message) {
        LogD(message, null);
    }

    public static void LogD(String message, Throwable tr) {
        Log.d(LOGTAG, message, tr);
    }

    public static void LogE(String message) {
        Log.e(LOGTAG, message);
    }

    /**
     * False while the clock still stands before the first day after the new epoch, as it does
     * before the watch has had the time from the phone.
     */
    public static boolean isTimeValid() {
        return System.currentTimeMillis() > getNewEpochTimestamp() + 86400000L;
    }

    /**
     * Truncates to the local hour start in the default zone; for example 10:47:12.345 becomes
     * 10:00:00.000, and in a half-hour offset zone that is still the local hour, not a multiple of
     * 3,600,000 ms.
     */
    public static long getHourStartTimeStamp(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Steps, calories, distance and healthy minutes counted from the start of the hour up to the
     * timestamp. The steps rows hold running totals, so each row adds its rise over the row
     * before (the last row before the hour is the baseline, a fresh boot starts again from 0).
     */
    public static ContentValues getHourlyStepsData(CommonDB db, long timestamp) {
        // Index i names both the output key and the cursor column, because the query lists these
        // four first; cursor columns 4 and 5 are fresh_boot and timestamp.
        final String[] columns = {"steps", "calories", "distance", "healthy_minutes"};
        long hourStart = getHourStartTimeStamp(timestamp);
        long[] previous = new long[columns.length];
        long[] sums = new long[columns.length];
        // The lower bound is the newest row strictly before the hour, which becomes the baseline
        // for the first row inside the hour. With no such row IFNULL yields 0, so every row up to
        // the timestamp is read, but only rows inside the hour add to the sums.
        Cursor c = db.getReadableDatabase().query("steps",
                new String[] {"steps", "calories", "distance", "healthy_minutes", "fresh_boot", "timestamp"},
                "timestamp <= ? AND timestamp >= (SELECT IFNULL(MAX(timestamp), 0) FROM steps WHERE timestamp < ?)",
                new String[] {Long.toString(timestamp), Long.toString(hourStart)},
                null, null, "timestamp ASC");
        if (c != null) {
            while (c.moveToNext()) {
                for (int i = 0; i < columns.length; i++) {
                    long value = c.getLong(i);
                    // Integer.MIN_VALUE is read as 0 here and nothing is marked invalid, unlike
                    // getDailyStepsData, which also clears the day's COL_VALID_DATA.
                    if (-2147483648L == value) {
                        value = 0;
                    }
                    // The fresh-boot reset happens before the difference, so a row after a reboot
                    // counts its whole value. Example with a baseline of 1000 steps: rows of 1200,
                    // then 100 with fresh_boot, then 300 add 200 + 100 + 200 = 500.
                    if (1 == c.getInt(4)) {
                        previous[i] = 0;
                    }
                    // Rows before the hour only move the baseline. A drop without fresh_boot adds
                    // nothing but still becomes the new baseline, so the next rise is measured
                    // from the lower value.
                    if (c.getLong(5) >= hourStart && value > previous[i]) {
                        sums[i] += value - previous[i];
                    }
                    previous[i] = value;
                }
            }
            c.close();
        }
        ContentValues values = new ContentValues();
        for (int i = 0; i < columns.length; i++) {
            // Each sum is narrowed to int when stored, so the keys hold Integer values even though
            // the sums were kept as long.
            values.put(columns[i], (int) sums[i]);
        }
        return values;
    }

    /**
     * The day's passive heart rate samples up to the given time, oldest first; empty if none.
     */
    public static HRDataItem[] getDailyHeartRateData(CommonDB db, long time) {
        List<HRDataItem> items = new ArrayList<HRDataItem>();
        // getStartOfDay with a null calendar uses a fresh default-zone Calendar, so the range is
        // local midnight of that day up to time, both bounds inclusive.
        Cursor c = db.getReadableDatabase().query("passive_data",
                new String[] {"heart_rate", "timestamp"}, "timestamp >= ? AND timestamp <= ?",
                new String[] {Long.toString(getStartOfDay(null, time)), Long.toString(time)},
                null, null, "timestamp ASC");
        if (c != null) {
            while (c.moveToNext()) {
                items.add(new HRDataItem(c.getInt(0), c.getLong(1)));
            }
            c.close();
        }
        return items.toArray(new HRDataItem[items.size()]);
    }

    /**
     * Healthy minutes of each day of this week up to the given day, keyed by Calendar.DAY_OF_WEEK.
     */
    public static SparseIntArray getWeeklyHealthStats(Context context, CommonDB db, long time) {
        // Keys are Calendar.DAY_OF_WEEK values, with Sunday 1 and Monday 2. Called on a Wednesday
        // it fills keys 4, 3 and 2; later days are absent, so SparseIntArray.get returns its
        // default 0 for them.
        SparseIntArray stats = new SparseIntArray();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // index 0 is the given day, each later one a day earlier
        for (ContentValues day : getDailyStepsHistorySinceLastMonday(context, db, time)) {
            // getDailyStepsData puts healthy_minutes in every result, first as a long 0 and later
            // as the sum, and getAsInteger narrows that Long to an Integer.
            stats.put(calendar.get(Calendar.DAY_OF_WEEK), day.getAsInteger("healthy_minutes"));
            calendar.add(Calendar.DATE, -1);
        }
        return stats;
    }

    public static boolean isDebugBuild() {
        // userdebug and eng are the platform's debug build types; any other Build.TYPE, such as
        // user, counts as a release build here.
        return Build.TYPE.equals("userdebug") || Build.TYPE.equals("eng");
    }

    public static List<WorkOutsDBObject> getAllWorkOuts(Context aContext, CommonDB aCommonDB,
            long aTimeStampFrom, boolean aSortDirection) {
        // Two passes: the first cursor only gathers ids and is closed before getWorkoutRecord runs
        // its own per-workout queries, so this method never holds two workouts cursors at once.
        List<WorkOutsDBObject> allWorkouts = new ArrayList<WorkOutsDBObject>();
        // The lower bound is exclusive, so a workout stamped exactly at aTimeStampFrom is left
        // out; aSortDirection true gives oldest first.
        Cursor c = aCommonDB.query("workouts", new String[] { "_id", "device_id" },
                "(timestamp > " + Long.toString(aTimeStampFrom) + " AND is_deleted= 0)",
                "timestamp " + (aSortDirection ? "ASC" : "DESC"));

        // We'll make a list of _id to fill in all data at the end.
        List<Long> idsToFill = new LinkedList<Long>();

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    // Skip entries with device id -1.
                    if (!c.getString(1).equals(Long.toString(-1L))) {
                        // device_id is compared as text with "-1"; such rows, which isRestoredData
                        // counts as restored ones, are left out of this list.
                        idsToFill.add(c.getLong(0));
                    }
                } while (c.moveToNext());
            }
            c.close();
        }

        // Actually load data.
        for (Long id : idsToFill) {
            // A workout whose column sets cannot all be read comes back null and is dropped, so
            // the result can be shorter than the id list.
            WorkOutsDBObject obj = getWorkoutRecord(aContext, aCommonDB, id);
            if (obj != null) {
                allWorkouts.add(obj);
            }
        }
        return allWorkouts;
    }

    /**
     * Get list of complete workout records for the given ids.
     *
     * @param aContext
     * @param aCommonDB
     * @param ids       String[] list of workout _id
     * @return List of WorkoutDBObject, or null if no ids are given.
     */
    public static List<WorkOutsDBObject> getAllWorkOuts(Context aContext, CommonDB aCommonDB,
            String[] ids) {
        List<WorkOutsDBObject> allWorkouts = new ArrayList<WorkOutsDBObject>();
        // Unlike the other list readers, this overload returns null rather than an empty list when
        // no ids are given, so callers must check for null.
        if (ids == null || ids.length == 0) {
            allWorkouts = null;
        } else {
            StringBuffer idCondition = new StringBuffer();
            for (int i = 0; i < ids.length; i++) {
                // Each id is quoted by sqlEscapeString; ids {"3", "7"} give the clause _id='3' OR
                // _id='7'.
                idCondition.append("_id=" + DatabaseUtils.sqlEscapeString(ids[i]));
                if (i < (ids.length - 1)) {
                    idCondition.append(" OR ");
                }
            }

            // Soft-deleted rows are left out even when their id was asked for. Results follow
            // timestamp order, not the order of ids, and device -1 rows are kept here.
            Cursor c = aCommonDB.query("workouts",
                    new String[] { "_id" },
                    "((" + idCondition + ") AND is_deleted= 0)",
                    "timestamp ASC");

            // We'll make a list of _id to fill in all data at the end.
            List<Long> idsToFill = new LinkedList<Long>();

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        idsToFill.add(c.getLong(0));
                    } while (c.moveToNext());
                }
                c.close();
            }

            // Actually load data.
            for (Long id : idsToFill) {
                WorkOutsDBObject obj = getWorkoutRecord(aContext, aCommonDB, id);
                if (obj != null) {
                    allWorkouts.add(obj);
                }
            }
        }

        return allWorkouts;
    }

    public static List<WorkOutsDBObject> getWorkOutsSummary(Context aContext, CommonDB aCommonDB,
            long aTimeStampFrom, boolean aSortDirection, boolean onlyLocal) {
        // Same time filter as the range overload of getAllWorkOuts: the lower bound is exclusive
        // and rows with a non-zero is_deleted are left out.
        return getWorkOutsSummary(aContext, aCommonDB,
                "(timestamp > " + Long.toString(aTimeStampFrom) + " AND is_deleted= 0)",
                aSortDirection, onlyLocal);
    }

    /**
     * Get a list of WorkoutDBObject with only the summary fields loaded.
     */
    public static List<WorkOutsDBObject> getWorkOutsSummary(Context aContext,
            CommonDB aCommonDB, String aSelection, boolean aSortDirection, boolean onlyLocal) {
        ArrayList<WorkOutsDBObject> allworkouts = new ArrayList<WorkOutsDBObject>();
        // Only summary columns are read, so plot fields, laps, type and goals are not set here;
        // device_id is read only for the onlyLocal filter and is not copied into the object.
        Cursor c = aCommonDB.query(
                "workouts",
                new String[] {
                        "_id", "timestamp", "uuid",
                        "summary", "duration",
                        "key_times", "inout",
                        "sampling_rate", "device_id"
                }, aSelection,
                "timestamp " + (aSortDirection ? "ASC" : "DESC"));
        if (c != null) {
            // moveToFirst plus a loop driven by getCount visits each row once; on an empty cursor
            // the count is 0 and the body never runs.
            c.moveToFirst();
            int count = c.getCount();
            for (int loop = 0; loop < count; loop++) {
                // With onlyLocal false every row is kept; with true, rows whose device_id text is
                // -1 are skipped while the cursor still advances.
                if (!onlyLocal || !c.getString(
                        c.getColumnIndex("device_id")).equals(Long.toString(-1L))) {
                    WorkOutsDBObject workout = new WorkOutsDBObject();
                    workout.id = c.getInt(c.getColumnIndex("_id"));
                    workout.timeStamp = c.getLong(c.getColumnIndex("timestamp"));
                    workout.uuid = c.getString(c.getColumnIndex("uuid"));
                    workout.summary = c.getString(c.getColumnIndex("summary"));
                    workout.duration = c.getLong(c.getColumnIndex("duration"));
                    workout.keyTimes = c.getString(c.getColumnIndex("key_times"));
                    workout.inout = c.getInt(c.getColumnIndex("inout"));
                    workout.samplingRate = c.getInt(c.getColumnIndex("sampling_rate"));
                    allworkouts.add(workout);
                }
                c.moveToNext();
            }
            c.close();
        }
        return allworkouts;
    }

    public static List<WorkOutsDBObject> getAllWorkOuts(Context aContext, CommonDB aCommonDB) {
        return getAllWorkOuts(aContext, aCommonDB.getReadableDatabase());
    }

    public static List<WorkOutsDBObject> getAllWorkOuts(Context aContext,
            SQLiteDatabase aCommonDB) {
        ArrayList<WorkOutsDBObject> allworkouts = new ArrayList<WorkOutsDBObject>();
        // Passing timestamp as groupBy folds rows that share a timestamp into one result row, and
        // SQLite picks which row's values stand for the group. No device filter is applied, and
        // is_visited, device_id and plot columns are not loaded.
        Cursor c = aCommonDB.query(
                "workouts",
                new String[] {
                        "_id",
                        "type",
                        "goal_type",
                        "goal_value",
                        "timestamp",
                        "lap_length",
                        "inout",
                        "goal_met",
                        "is_favorite",
                        "key_times",
                        "duration",
                        "summary",
                        "uuid",
                        "sampling_rate"
                }
                , "is_deleted= 0", null,
                "timestamp", null,
                "timestamp DESC");

        if (c != null) {
            c.moveToFirst();
            int count = c.getCount();
            for (int loop = 0; loop < count; loop++) {
                WorkOutsDBObject workout = new WorkOutsDBObject();
                workout.id = c.getInt(c.getColumnIndex("_id"));
                workout.uuid = c.getString(c
                        .getColumnIndex("uuid"));
                workout.type = c.getInt(c
                        .getColumnIndex("type"));
                workout.goalType = c.getInt(c
                        .getColumnIndex("goal_type"));
                workout.goalValue = c.getString(c
                        .getColumnIndex("goal_value"));
                workout.duration = c.getLong(c
                        .getColumnIndex("duration"));
                workout.timeStamp = c.getLong(c
                        .getColumnIndex("timestamp"));
                workout.lapLength = c.getInt(c
                        .getColumnIndex("lap_length"));
                workout.isFvrt = c.getInt(c
                        .getColumnIndex("is_favorite"));
                workout.keyTimes = c.getString(c
                        .getColumnIndex("key_times"));
                workout.inout = c.getInt(c
                        .getColumnIndex("inout"));
                workout.summary = c.getString(c
                        .getColumnIndex("summary"));
                workout.goalMet = c.getInt(c
                        .getColumnIndex("goal_met"));
                workout.samplingRate = c.getInt(c
                        .getColumnIndex("sampling_rate"));
                allworkouts.add(workout);

                c.moveToNext();
            }
            c.close();
        }
        return allworkouts;
    }

    public static List<WorkOutsDBObject> getAllWorkOutsForSelectedDay(Context aContext,
            CommonDB aCommonDB, long aTimestamp) {
        ArrayList<WorkOutsDBObject> allworkouts = new ArrayList<WorkOutsDBObject>();

        // Hour, minute and second are set but not MILLISECOND, so both bounds keep the input's
        // milliseconds. An input ending in .250 gives 00:00:00.250 to 23:59:59.250 local time,
        // both inclusive.
        Calendar dayCal = Calendar.getInstance();
        dayCal.setTimeInMillis(aTimestamp);
        dayCal.set(Calendar.HOUR_OF_DAY, 0);
        dayCal.set(Calendar.MINUTE, 0);
        dayCal.set(Calendar.SECOND, 0);
        long startTime = dayCal.getTimeInMillis();
        dayCal.set(Calendar.HOUR_OF_DAY, 23);
        dayCal.set(Calendar.MINUTE, 59);
        dayCal.set(Calendar.SECOND, 59);
        long endTime = dayCal.getTimeInMillis();

        SQLiteDatabase db = aCommonDB.getReadableDatabase();
        // Also groups by timestamp; this is the only list reader here that loads is_visited.
        Cursor c = db.query(
                "workouts",
                new String[] {
                        "_id",
                        "type",
                        "goal_type",
                        "goal_value",
                        "timestamp",
                        "lap_length",
                        "inout",
                        "goal_met",
                        "is_favorite",
                        "key_times",
                        "duration",
                        "summary",
                        "uuid",
                        "is_visited",
                        "sampling_rate"
                },
                "is_deleted= 0 AND " +
                        "timestamp>= " + startTime +
                        " AND " +
                        "timestamp<= " + endTime, null,
                "timestamp", null,
                "timestamp DESC");
        if (c != null) {
            c.moveToFirst();
            int count = c.getCount();
            for (int loop = 0; loop < count; loop++) {
                WorkOutsDBObject workout = new WorkOutsDBObject();
                workout.id = c.getInt(c.getColumnIndex("_id"));
                workout.uuid = c.getString(c
                        .getColumnIndex("uuid"));
                workout.type = c.getInt(c
                        .getColumnIndex("type"));
                workout.goalType = c.getInt(c
                        .getColumnIndex("goal_type"));
                workout.goalValue = c.getString(c
                        .getColumnIndex("goal_value"));
                workout.duration = c.getLong(c
                        .getColumnIndex("duration"));
                workout.timeStamp = c.getLong(c
                        .getColumnIndex("timestamp"));
                workout.lapLength = c.getInt(c
                        .getColumnIndex("lap_length"));
                workout.isFvrt = c.getInt(c
                        .getColumnIndex("is_favorite"));
                workout.keyTimes = c.getString(c
                        .getColumnIndex("key_times"));
                workout.inout = c.getInt(c
                        .getColumnIndex("inout"));
                workout.summary = c.getString(c
                        .getColumnIndex("summary"));
                workout.goalMet = c.getInt(c
                        .getColumnIndex("goal_met"));
                // Any positive is_visited counts as visited; updatedVisited writes 1.
                workout.isVisited = c
                        .getInt(c.getColumnIndex("is_visited")) > 0 ? true
                        : false;
                workout.samplingRate = c
                        .getInt(c.getColumnIndex("sampling_rate"));
                allworkouts.add(workout);

                c.moveToNext();
            }
            c.close();
        }

        return allworkouts;
    }

    /**
     * Returns true when at least one row has the id. is_deleted is not checked, so a soft-deleted
     * workout can be marked too.
     */
    public static boolean updatedVisited(CommonDB db, int aID) {
        boolean returnValue = false;
        ContentValues newValues = new ContentValues();
        newValues.put("is_visited", 1);
        returnValue = db.update("workouts", newValues,
                "_id == " + aID) > 0L;
        return returnValue;
    }

    public static WorkOutsDBObject getWorkOut(Context aContext, CommonDB aCommonDB,
            long aWorkoutId) {
        // Never returns null: a failed read gives a new empty object, so callers can only tell a
        // missing workout from a real one by its fields.
        WorkOutsDBObject obj = getWorkoutRecord(aContext, aCommonDB, aWorkoutId);
        if (obj == null) {
            obj = new WorkOutsDBObject();
        }
        return obj;
    }

    /**
     * Get a single workout.
     *
     * @param aContext    A context is needed to access file system
     * @param db          Database to read the workout from
     * @param aWorkoutId  Unique id of the workout
     * @return the workout, or null if it could not be read
     */
    public static WorkOutsDBObject getWorkoutRecord(Context aContext, SQLiteDatabase db,
            long aWorkoutId) {
        WorkOutsDBObject w = null;

        try {
            w = new WorkOutsDBObject();
            // Each set in CommonDB.WORKOUT_COL_SETS is a separate query on the same row filling
            // the same object; the first set that finds no row ends the read with IOException.
            for (String[] cols : CommonDB.WORKOUT_COL_SETS) {
                updateWorkoutRecord(aContext, db, cols, aWorkoutId, w);
            }

            // Plot migration runs only while update_pending is 0. updatePlots writes 1 in both of
            // its branches, so later reads of the same workout skip it.
            if (w.isUpdatePending == 0) {
                updatePlots(aContext, db, w);
            }
        } catch (IOException e) {
            // An IOException from any column set, including a missing or soft-deleted id, becomes
            // null after logging; other exceptions propagate to the caller.
            Log.e(LOGTAG, "failed to read workout: " + aWorkoutId, e);
            w = null;
        }
        return w;
    }

    public static WorkOutsDBObject getWorkoutRecord(Context aContext, CommonDB aCommonDB,
            long aWorkoutId) {
        // Opens the writable database because updatePlots may update the row and write plot files
        // during what is otherwise a read.
        return getWorkoutRecord(aContext, aCommonDB.getWritableDatabase(),
                aWorkoutId);
    }

    /**
     * Update a set of workout data from db. A convenience method to get
     * parts of workout.
     *
     * @param aContext
     * @param db
     * @param aColSet
     * @param aWorkoutId
     * @param aWorkout   Workout to fill with the given set of columns.
     * @throws IOException if the cursor is null or no row matches
     */
    public static void updateWorkoutRecord(Context aContext, SQLiteDatabase db,
            String[] aColSet, long aWorkoutId, WorkOutsDBObject aWorkout) throws IOException {
        // The projection is the caller's column set, and the row must also have is_deleted = 0, so
        // a soft-deleted workout reads as missing.
        Cursor c = db.query("workouts", aColSet,
                "_id = " + aWorkoutId + " AND "
                        + "is_deleted = 0", null, null, null, null);

        try {
            if (c == null) {
                throw new IOException("null cursor");
            }

            if (!c.moveToFirst()) {
                throw new IOException("no row match");
            }
            // Fields are filled by the names the cursor actually returns, so a column set may hold
            // any subset of these. Names without a case are ignored, and fields outside the set
            // keep whatever value the object already had.
            String[] colNames = c.getColumnNames();
            for (String col : colNames) {
                switch (col) {
                    case "_id":
                        aWorkout.id = c.getInt(c
                                .getColumnIndex("_id"));
                        break;
                    case "type":
                        aWorkout.type = c.getInt(c
                                .getColumnIndex("type"));
                        break;
                    case "goal_type":
                        aWorkout.goalType = c.getInt(c
                                .getColumnIndex("goal_type"));
                        break;
                    case "goal_value":
                        aWorkout.goalValue = c.getString(c
                                .getColumnIndex("goal_value"));
                        break;
                    case "duration":
                        aWorkout.duration = c.getLong(c
                                .getColumnIndex("duration"));
                        break;
                    case "timestamp":
                        aWorkout.timeStamp = c.getLong(c
                                .getColumnIndex("timestamp"));
                        break;
                    case "lap_length":
                        aWorkout.lapLength = c.getInt(c
                                .getColumnIndex("lap_length"));
                        break;
                    case "is_favorite":
                        aWorkout.isFvrt = c.getInt(c
                                .getColumnIndex("is_favorite"));
                        break;
                    case "key_times":
                        aWorkout.keyTimes = c.getString(c
                                .getColumnIndex("key_times"));
                        break;
                    case "inout":
                        aWorkout.inout = c.getInt(c
                                .getColumnIndex("inout"));
                        break;
                    case "sampling_rate":
                        aWorkout.samplingRate = c.getInt(c
                                .getColumnIndex("sampling_rate"));
                        break;
                    case "summary":
                        aWorkout.summary = c.getString(c
                                .getColumnIndex("summary"));
                        break;
                    case "goal_met":
                        aWorkout.goalMet = c.getInt(c
                                .getColumnIndex("goal_met"));
                        break;
                    case "plot_cal":
                        aWorkout.plotCals = c.getString(c
                                .getColumnIndex("plot_cal"));
                        break;
                    case "plot_distance":
                        aWorkout.plotDistance = c.getString(c
                                .getColumnIndex("plot_distance"));
                        break;
                    case "plot_hr":
                        aWorkout.plotHR = c.getString(c
                                .getColumnIndex("plot_hr"));
                        break;
                    case "plot_pace":
                        aWorkout.plotPace = c.getString(c
                                .getColumnIndex("plot_pace"));
                        break;
                    case "plot_steps":
                        aWorkout.plotSteps = c.getString(c
                                .getColumnIndex("plot_steps"));
                        break;
                    case "laps":
                        aWorkout.laps = c.getString(c
                                .getColumnIndex("laps"));
                        break;
                    case "uuid":
                        aWorkout.uuid = c.getString(c
                                .getColumnIndex("uuid"));
                        break;
                    case "device_id":
                        // Read as a number here, while the list readers compare device_id as text
                        // with -1.
                        aWorkout.deviceId = c.getLong(c.getColumnIndex("device_id"));
                        break;
                    case "update_pending":
                        aWorkout.isUpdatePending = c.getInt(c.getColumnIndex("update_pending"));
                        break;
                    case "gps_points":
                        aWorkout.gpsPoints = c.getString(c
                                .getColumnIndex("gps_points"));
                        break;
                    default:
                        break;
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return;
    }

    /**
     * workout_bests is used as a single-row table; only the first row's bests text is returned, or
     * null when the table is empty or the cursor is null.
     */
    public static String getBestStats(CommonDB aCommonDB) {
        String bests = null;
        Cursor c = aCommonDB.query("workout_bests", null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                bests = c.getString(c
                        .getColumnIndex("bests"));
            }
        }
        if (c != null) {
            c.close();
        }
        return bests;
    }

    public static String getBestStats(SQLiteDatabase aDB) {
        String bests = null;
        Cursor c = aDB.query("workout_bests", null, null, null,
                null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                bests = c.getString(c
                        .getColumnIndex("bests"));
            }
        }
        if (c != null) {
            c.close();
        }
        return bests;
    }

    /**
     * Updates every row and inserts nothing, so on an empty table the value is lost; the CommonDB
     * overload below inserts in that case.
     */
    public static void updateBestsTable(SQLiteDatabase database,
            String aBestStatJson) {
        ContentValues newValues = new ContentValues();
        newValues.put("bests", aBestStatJson);
        database.update("workout_bests", newValues, null, null);
    }

    /**
     * Works as an upsert of the single bests row: update when any row exists, otherwise insert
     * one.
     */
    public static void updateBestsTable(CommonDB database, String aBest) {
        ContentValues newValues = new ContentValues();
        newValues.put("bests", aBest);
        Cursor c = database.query("workout_bests", null, null);
        if (c != null && c.moveToFirst()) {
            // We have valid data. Update
            database
                    .update("workout_bests", newValues, null);
        } else {
            // Add first data
            database.insert("workout_bests", newValues);
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * Removes all rows of workout_bests and returns how many were deleted.
     */
    public static long deleteBests(CommonDB database) {
        long count = database
                .delete("workout_bests", null);
        return count;
    }

    public static int deleteWorkout(Context context, CommonDB database, long aTimestamp) {

        // Try to delete plots first.

        int count = 0;
        // Matches on the exact timestamp, whatever the is_deleted state. File names are read from
        // the first matching row only, while the final delete removes every matching row.
        String selection = "timestamp == " + aTimestamp;
        String[] projection =  {
                "_id",
                "plot_cal",
                "plot_distance",
                "plot_hr",
                "plot_pace",
                "plot_steps",
                "gps_points"
        };
        Cursor c = database.query("workouts", projection, selection, null);

        WorkOutsDBObject workout = null;
        if (c != null && c.moveToFirst()) {
            workout = new WorkOutsDBObject();
            workout.id = c.getInt(c.getColumnIndex("_id"));
            workout.plotCals = c.getString(c
                    .getColumnIndex("plot_cal"));
            workout.plotHR = c.getString(c
                    .getColumnIndex("plot_hr"));
            workout.plotSteps = c.getString(c
                    .getColumnIndex("plot_steps"));
            workout.plotDistance = c.getString(c
                    .getColumnIndex("plot_distance"));
            workout.plotPace = c.getString(c
                    .getColumnIndex("plot_pace"));
            workout.gpsPoints = c.getString(c
                    .getColumnIndex("gps_points"));
        }
        if (c != null) {
            c.close();
        }
        // Files go before the row because the row is the only place their names are kept.
        if (workout != null) {
            // Delete plots in local storage.
            deletePlots(context, workout);
        }

        count = database.delete("workouts", selection);

        return count;
    }

    /**
     * Each of the six file columns is handled on its own. A column that still holds an inline plot
     * string rather than a file name is passed over by deleteFileIfExists.
     */
    private static void deletePlots(Context context, WorkOutsDBObject workout) {
        deleteFileIfExists(context, workout.plotCals);
        deleteFileIfExists(context, workout.plotDistance);
        deleteFileIfExists(context, workout.plotPace);
        deleteFileIfExists(context, workout.plotSteps);
        deleteFileIfExists(context, workout.plotHR);
        deleteFileIfExists(context, workout.gpsPoints);
    }

    private static void deleteFileIfExists(Context c, String plotFile) {
        // Only names starting with workout_, the prefix of every name from getPlotFileName, are
        // taken as files; a null or empty value, or a name with no file behind it, does nothing.
        if(!TextUtils.isEmpty(plotFile) && plotFile.startsWith("workout_")
                && c.getFileStreamPath(plotFile).exists()) {
            c.deleteFile(plotFile);
        }
    }

    /**
     * Soft delete: sets is_deleted to 1 on every row with the timestamp, which the readers above
     * then skip. Returns true when any row changed.
     */
    public static boolean updateIsDeletedForPhone(CommonDB aCommonDB,
            long aTimeStamp) {

        boolean returnValue = false;
        ContentValues newValues = new ContentValues();
        newValues.put("is_deleted", 1);

        returnValue = aCommonDB.update("workouts", newValues,
                "timestamp == " + aTimeStamp) > 0L;

        return returnValue;
    }

    /**
     * Moves rows from is_deleted 1 to 5 only. If no row with the timestamp was in state 1,
     * deleteWorkout removes the rows and their files outright, so the count may come from either
     * path.
     */
    public static int updateIsDeletedForCloud(Context aContext, CommonDB aCommonDB,
                                                long aTimeStamp) {
        int count = 0;
        ContentValues newValues = new ContentValues();
        newValues.put("is_deleted", 5);

        count = aCommonDB.update(
                "workouts",
                newValues,
                "(timestamp == " + Long.toString(aTimeStamp) + " AND "
                        + "is_deleted == 1)");

        if (count == 0) {
            // nothing updated, delete the entry
            count = deleteWorkout(aContext, aCommonDB, aTimeStamp);
        }
        return count;
    }

    /**
     * Same flow as updateIsDeletedForCloud except that rows in state 1 become 3.
     */
    public static int updateIsDeletedForWatch(Context aContext, CommonDB aCommonDB,
                                               long aTimeStamp) {
        int count = 0;
        ContentValues newValues = new ContentValues();
        newValues.put("is_deleted", 3);

        count = aCommonDB.update(
                "workouts",
                newValues,
                "(timestamp == " + Long.toString(aTimeStamp) + " AND "
                        + "is_deleted == 1)");

        if (count == 0) {
            // nothing updated, delete the entry
            count = deleteWorkout(aContext, aCommonDB, aTimeStamp);
        }
        return count;
    }

    /**
     * Get steps for a given date.  Incudes steps from all devices.
     * Input timestamp is entered as localtime.
     * Search is performed on UTC timestamp.
     * @param context
     * @param aCommonDB
     * @param aTimeStamp localtime
     * @return
     */
    public static ContentValues getDailyStepsData(Context context, CommonDB aCommonDB, long aTimeStamp) {
        // isUpload false keeps restored device -1 rows in the sum.
        return getDailyStepsData(context, aCommonDB, aTimeStamp, false);
    }

    /**
     * Get steps for a given date, summed up over the devices found for that date.
     * Input timestamp is entered as localtime.
     * Search is performed on UTC timestamp.
     * @param context
     * @param db
     * @param startOfDayLocal1
     * @param isUpload if true, entries of device id -1 are skipped
     * @return content values
     */
    public static ContentValues getDailyStepsData(Context context, CommonDB db, long startOfDayLocal1, boolean isUpload) {
        // getStartOfDay accepts any instant of the day and returns local midnight, so callers need
        // not pass midnight; startOfDayUtc holds that local value until it is converted below. The
        // one calendar is reused and reset by each helper.
        Calendar calendar = Calendar.getInstance();
        long startOfDayUtc = CommonUtils.getStartOfDay(calendar, startOfDayLocal1);
        long subsequentStartOfDayUtc = CommonUtils.nextStartOfDay(calendar, startOfDayUtc);
        boolean isValidData = true;

        ContentValues contentValues = new ContentValues();
        // These defaults are what callers get when no device has rows that day: all sums 0,
        // timestamp the raw input and COL_VALID_DATA false.
        contentValues.put("steps", 0L);
        contentValues.put("calories", 0L);
        contentValues.put("rmr_calories", 0L);
        contentValues.put("distance", 0L);
        contentValues.put("healthy_minutes", 0L);
        contentValues.put("timestamp", startOfDayLocal1);
        contentValues.put(COL_VALID_DATA, false);

        // The bounds are still local here; with utc true, getUniqueDeviceIdsFromTable converts
        // them itself. The list never contains device 0.
        List<Long> uniqueDeviceIds = getUniqueDeviceIdsFromTable(
                db, "steps", startOfDayUtc, subsequentStartOfDayUtc, true);

        // When restored rows of device -1 exist for the day they replace all other devices, so
        // restored and local counts are not added together.
        if (uniqueDeviceIds.contains(-1L)) {
            // use only the entries of device id -1
            uniqueDeviceIds = new ArrayList<Long>();
            uniqueDeviceIds.add(-1L);
        }

        // go through each entry and calculate the daily sum
        long stepsSum = 0;
        long caloriesSum = 0;
        int rmrCalories = 0;
        long distanceSum = 0;
        long healthyMinutesSum = 0;
        long startOfDayUtcTimestamp = 0;
        long dayStartOfDayEntry = 0;
        long steps;
        long cal;
        long distance;
        long hm;

        if (uniqueDeviceIds != null && !uniqueDeviceIds.isEmpty()) {
            // NOTE: The value query must be executed in UTC time.
            startOfDayUtc = convertToUtcTimestamp(calendar, startOfDayUtc);
            // Both bounds are converted once here; the row queries and the resting-calorie span
            // below use the converted values.
            subsequentStartOfDayUtc = convertToUtcTimestamp(calendar, subsequentStartOfDayUtc);

            for (Long id : uniqueDeviceIds) {
                // If this is for upload, skip entries of device id -1
                if (isUpload && id.longValue() == -1L) {
                    // With isUpload true and -1 as the only device, no query runs. The sums stay
                    // 0, dayStartOfDayEntry stays 0 so the resting-calorie span is negative and
                    // gives 0, and the defaults keep COL_VALID_DATA false.
                    continue;
                }
                // query a sorted set of all entries for the given date and device ID
                StringBuilder whereString = new StringBuilder();
                whereString.append("(")
                        .append("utc_timestamp")
                        .append(" >= ")
                        .append(Long.toString(startOfDayUtc))
                        .append(") AND (")
                        .append("utc_timestamp")
                        .append(" < ")
                        .append(Long.toString(subsequentStartOfDayUtc))
                        .append(")");

                // The device list never holds 0, so in this method the device filter is always
                // added.
                if (id.longValue() != 0L) {
                    // device id 0 does NOT restrict the search to a particular device id
                    whereString = whereString.append(" AND ").append("device_id")
                            .append(" = ").append(Long.toString(id));
                }

                Cursor c = db.query(
                        "steps",
                        new String[] {"_id", "steps",
                                "calories", "distance",
                                "healthy_minutes", "utc_timestamp",
                                "fresh_boot", "device_id"
                        },
                        whereString.toString(), "utc_timestamp ASC");
                if (c != null) {
                    if (c.moveToFirst()) {
                        // Once any device has rows, the timestamp is zeroed and the day marked
                        // valid; both are replaced after the loop from the last row read.
                        // device_id ends as the last device that had rows.
                        contentValues.put("timestamp", 0);
                        contentValues.put(COL_VALID_DATA, true);
                        contentValues.put("device_id",
                                c.getInt(c.getColumnIndex("device_id")));

                        ContentValues previousValues = new ContentValues();
                        // previousValues must hold all four keys before the first difference.
                        // getPreviousStepsData fills them when the first row is not a fresh boot;
                        // otherwise the fresh-boot branch inside the loop fills them on that same
                        // row.
                        if (c.getInt(c.getColumnIndex("fresh_boot")) == 0) {
                            // There are prior states to the first entry on this day. Fetch the last value
                            previousValues =
                                    getPreviousStepsData(db, id, c.getLong(c.getColumnIndex("utc_timestamp")));
                        }

                        do {
                            // Sanitize the query results
                            steps = c.getLong(c.getColumnIndex("steps"));
                            cal = c.getLong(c.getColumnIndex("calories"));
                            distance = c.getLong(c.getColumnIndex("distance"));
                            hm = c.getLong(c.getColumnIndex("healthy_minutes"));

                            // Handle the invalid value case
                            if (-2147483648L == steps) {
                                // Any one of the three counters holding Integer.MIN_VALUE is
                                // enough to mark the whole day invalid. healthy_minutes gets no
                                // such check and is used as read.
                                isValidData = false;  // If data itself is invalid, then 'daily' data will be invalid
                                steps = 0;
                            }
                            if (-2147483648L == cal) {
                                isValidData = false;  // If data itself is invalid, then 'daily' data will be invalid
                                cal = 0;
                            }
                            if (-2147483648L == distance) {
                                isValidData = false;  // If data itself is invalid, then 'daily' data will be invalid
                                distance = 0;
                            }

                            // Finally, copy the timestamp in
                            startOfDayUtcTimestamp = c.getLong(c.getColumnIndex("utc_timestamp"));
                            if (1 == c.getInt(c.getColumnIndex("fresh_boot"))) {
                                // This is a fresh-boot case and hence the the previous values should be considered as 0
                                previousValues.put("steps", 0L);
                                previousValues.put("calories", 0L);
                                previousValues.put("distance", 0L);
                                previousValues.put("healthy_minutes", 0L);
                            }

                            // Start the summation
                            long stepsDiff = steps - previousValues.getAsLong("steps");
                            // Example for one device: yesterday's last row 5,000 steps; today's
                            // rows 5,400, 6,000, then 200 with fresh_boot. The differences 400 +
                            // 600 + 200 give 1,200. A drop without fresh_boot is logged and
                            // skipped, and the lower value still becomes the next baseline.
                            if (stepsDiff < 0) {
                                Log.e(LOGTAG, "Steps diff is < 0 for timestamp:" + startOfDayUtcTimestamp);
                            } else {
                                stepsSum += stepsDiff;
                            }
                            long caloriesDiff = cal - previousValues.getAsLong("calories");
                            if (caloriesDiff < 0) {
                                Log.e(LOGTAG, "calories diff is < 0 for timestamp:" + startOfDayUtcTimestamp);
                            } else {
                                caloriesSum += caloriesDiff;
                            }
                            long distanceDiff = distance - previousValues.getAsLong("distance");
                            if (distanceDiff < 0) {
                                Log.e(LOGTAG, "distance diff is < 0 for timestamp:" + startOfDayUtcTimestamp);
                            } else {
                                distanceSum += distanceDiff;
                            }
                            long hmDiff = hm - previousValues.getAsLong("healthy_minutes");
                            if (hmDiff < 0) {
                                Log.e(LOGTAG, "hm diff is < 0 for timestamp:" + startOfDayUtcTimestamp);
                            } else {
                                healthyMinutesSum += hmDiff;
                            }

                            // keep this record's values as 'previous' for the next record
                            previousValues.put("steps", steps);
                            previousValues.put("calories", cal);
                            previousValues.put("distance", distance);
                            previousValues.put("healthy_minutes", hm);

                        } while (c.moveToNext());

                        // Track the latest entry timestamp of the day.
                        if (dayStartOfDayEntry < startOfDayUtcTimestamp) {
                            // dayStartOfDayEntry keeps the latest final-row utc_timestamp over all
                            // devices, while startOfDayUtcTimestamp keeps only the last device's.
                            dayStartOfDayEntry = startOfDayUtcTimestamp;
                            }
                        }
                    c.close();
                    }
            }  // close this block for loop

            // get RMR calories during the day
            long currentOrSubsequentStartOfDayUtc = subsequentStartOfDayUtc;
            // Resting calories cover midnight up to the latest entry, capped at the next midnight.
            // With the default profile's 1,852.5 kcal a day and a latest entry at 06:00, a quarter
            // day gives about 463, and the 1.3 factor makes rmr_calories 602.
            if (dayStartOfDayEntry < currentOrSubsequentStartOfDayUtc) {
                currentOrSubsequentStartOfDayUtc = dayStartOfDayEntry;
            }
            float rmrOffset = CommonUtils.getRmrCalories(context,
                    currentOrSubsequentStartOfDayUtc - startOfDayUtc);
            rmrCalories = (int) (rmrOffset * 1.3f);

            // Finalize all data
            contentValues.put("steps", stepsSum);
            contentValues.put("calories", caloriesSum);
            contentValues.put("rmr_calories", rmrCalories);
            contentValues.put("distance", distanceSum);
            contentValues.put("healthy_minutes", healthyMinutesSum);
            // The timestamp returned is the last row's time converted back to local time, not
            // midnight. isValidData replaces the default only when some row was read.
            if (startOfDayUtcTimestamp != 0) {
                contentValues.put("timestamp",
                        convertToLocalTime(calendar, startOfDayUtcTimestamp));
                contentValues.put(COL_VALID_DATA, isValidData);
            }

            // Clamps any negative sum of the four counters to 0 and logs it; rmr_calories and the
            // other keys are not checked.
            for (String key : contentValues.keySet()) {
                switch (key) {
                    case "steps":
                    case "calories":
                    case "distance":
                    case "healthy_minutes":
                        long value = contentValues.getAsLong(key);
                        if (value < 0L) {
                            Log.e("MotoBody", "Negative value of " + value + " detected for key " + key);
                            value = 0L;
                            contentValues.put(key, value);
                        }
                }
            }
        }

        return contentValues;
    }

    public static List<Long> getUniqueDeviceIdsFromTable(CommonDB db, String table,
            long subsequentStartOfDayUtc, long nextStartOfDayUtc, boolean utc) {
        String where = null;

        // Despite their names, the first time parameter is the lower bound and the second the
        // upper one. averages and cumulative_averages are filtered on last_changed; other tables
        // use utc_timestamp or timestamp as utc chooses.
        String s = utc ? "utc_timestamp" : "timestamp";
        if ("averages".equals(table) || "cumulative_averages".equals(table)) {
            s = "last_changed";
        }
        if (utc) {
            Calendar calendar = Calendar.getInstance();
            // With utc true the bounds are taken as local times and shifted by
            // convertToUtcTimestamp. A bound of 0 or less is left out, an upper bound is only used
            // together with a lower one, and with both 0 every row is scanned.
            if (subsequentStartOfDayUtc > 0) {
                subsequentStartOfDayUtc = convertToUtcTimestamp(calendar, subsequentStartOfDayUtc);
            }
            if (nextStartOfDayUtc > 0) {
                nextStartOfDayUtc = convertToUtcTimestamp(calendar, nextStartOfDayUtc);
            }
        }
        if (subsequentStartOfDayUtc > 0) {
            where = "(" + s + " >= " + Long.toString(subsequentStartOfDayUtc) + ")";
            if (nextStartOfDayUtc > 0) {
                where = where.concat(" AND (" + s + " < " + Long.toString(nextStartOfDayUtc) + ")");
            }
        }
        Cursor c = db.query(true, table, new String[] {"device_id"}, where);

        //get all device ids except 0.
        List<Long> uniqueDeviceIds = new ArrayList<Long>();
        if (c != null) {
            if (c.moveToFirst()) {
                long id;
                do {
                    id = c.getLong(c.getColumnIndex("device_id"));
                    // Device 0 is dropped, so a table holding only device 0 rows gives an empty
                    // list, which getDailyStepsData treats as a day without data.
                    if (id != 0L) {
                        uniqueDeviceIds.add(id);
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
        return uniqueDeviceIds;
    }

    /**
     * Fetch the last known value of the steps for the id before the given timestamp
     * @param db The database to query the values from
     * @param id The deviceID for which to query
     * @param beforeTimestamp get the latest values only before this timestamp
     * @return ContentValues all the entries with zero values if the database is empty
     */
    private static ContentValues getPreviousStepsData(CommonDB db, long id, long beforeTimestamp) {
        ContentValues values = new ContentValues();
        values.put("steps", 0L);
        values.put("calories", 0L);
        values.put("distance", 0L);
        values.put("healthy_minutes", 0L);

        // Get the latest value before this date
        StringBuilder whereString = new StringBuilder();
        whereString.append("utc_timestamp")
                .append(" < ")
                .append(Long.toString(beforeTimestamp));

        if (id != 0L) {
            whereString = whereString.append(" AND ").append("device_id")
                    .append(" = ").append(Long.toString(id));
        }

        // Takes one row, the newest strictly before the timestamp; with id 0 no device filter is
        // added. With no earlier row, all four values stay 0 and the day's first row counts in
        // full.
        Cursor c = db.query(
                "steps",
                new String[] {"_id", "steps",
                        "calories", "distance",
                        "healthy_minutes",
                },
                whereString.toString(),
                "utc_timestamp DESC", "1");
        if (c != null) {
            if (c.moveToFirst()) {
                long steps, cal, distance, hm;

                // Sanitize the query results
                steps = c.getLong(c.getColumnIndex("steps"));
                cal = c.getLong(c.getColumnIndex("calories"));
                distance = c.getLong(c.getColumnIndex("distance"));
                if (-2147483648L == steps) {
                    steps = 0;
                }
                if (-2147483648L == cal) {
                    cal = 0;
                }
                if (-2147483648L == distance) {
                    distance = 0;
                }
                // healthy_minutes is copied without the Integer.MIN_VALUE check applied to the
                // other three counters.
                hm = c.getLong(c.getColumnIndex("healthy_minutes"));

                values.put("steps", steps);
                values.put("calories", cal);
                values.put("distance", distance);
                values.put("healthy_minutes", hm);
            }
            c.close();
        }
        return values;
    }

    public static ContentValues[] getDailyStepsHistory(Context context, CommonDB aCommonDB,
                                                    long aStartTime, int aDays) {
        // Index 0 is the day of aStartTime and each later index one calendar day earlier. An aDays
        // of 0 gives an empty array and a negative one throws NegativeArraySizeException.
        // calendar.add keeps the time of day, which getDailyStepsData normalises.
        ContentValues[] summary = new ContentValues[aDays];

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(aStartTime);

        for (int i = 0; i < aDays; i++) {
            summary[i] = getDailyStepsData(context, aCommonDB, calendar.getTimeInMillis());
            calendar.add(Calendar.DATE, -1);
        }

        return summary;
    }

    public static ContentValues[] getDailyStepsHistorySinceLastMonday(Context context,
                                                          CommonDB aCommonDB, long aStartTime) {
        Calendar calendar = Calendar.getInstance();
        // set(DAY_OF_WEEK, MONDAY) below stays within the calendar's current week, whose first day
        // depends on the locale; where weeks start on Sunday, a Sunday maps to the next day's
        // Monday.
        calendar.setTimeInMillis(aStartTime);

        // find the last Monday
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long lastMonday = calendar.getTimeInMillis();

        // get the day difference since last monday;
        long mondayDiff = aStartTime - lastMonday;
        int daysSinceLastMonday = 7;
        // Example: Wednesday 15:00 lies 2 days 15 hours after Monday midnight, giving 2 + 1 = 3
        // days (Wednesday, Tuesday, Monday). A negative difference, the Sunday case above, falls
        // back to 7 days.
        if (mondayDiff >= 0) {
            daysSinceLastMonday = (int) (mondayDiff/ (1000*60*60*24)) + 1;
        }

        return getDailyStepsHistory(context, aCommonDB, aStartTime, daysSinceLastMonday);
    }

    /**
     * Get daily steps data grouped by month, from the month of the given
     * timestamp back to the first month found in the DB.
     */
    public static ContentValues[][] getStepsMonthlyHistory(Context context,
                                                                CommonDB aCommonDB, long chartTimeStamp) {
        long timeInDB;
        // totalMonths counts from the first steps entry up to the current month, not up to
        // chartTimeStamp. Slot 0 is the chart's month and later slots earlier months.
        int totalMonths = getHistoryLengthInMonths(aCommonDB);

        ContentValues[][] byMonthly = new ContentValues[totalMonths][];

        Calendar cal = Calendar.getInstance();
        if (chartTimeStamp != 0) {
            cal.setTimeInMillis(chartTimeStamp);
        }
        // With no entry after the new epoch, timeInDB is the chart time itself, so only that time,
        // earlier times of its day and later days pass the test below.
        long newEpoch = getFirstTimestampInDB(aCommonDB, "steps");
        if (newEpoch > 0) {
            timeInDB = newEpoch;
        } else {
            timeInDB = cal.getTimeInMillis();
        }       // just use current month for this case

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInDB);
        int firstYear = calendar.get(Calendar.YEAR);
        int firstDay = calendar.get(Calendar.DAY_OF_YEAR);

        // pull month by month starting with the current month (and year)
        for (int i = 0; i < totalMonths; i++) {
            int currentMonth = cal.get(Calendar.MONTH);
            ArrayList<ContentValues> values = new ArrayList<ContentValues>();
            // The second clause admits the first entry's own day even when cal's time of day is
            // earlier than that entry. Days go in newest first. Once cal has passed the first
            // entry, later iterations add nothing and their slots hold empty arrays.
            while (currentMonth == cal.get(Calendar.MONTH) &&
                    (cal.getTimeInMillis() >= timeInDB ||
                            ((firstYear == cal.get(Calendar.YEAR)) &&
                                    (firstDay == cal.get(Calendar.DAY_OF_YEAR))))) {
                values.add(getDailyStepsData(context, aCommonDB, cal.getTimeInMillis()));
                cal.add(Calendar.DATE, -1);
            }
            // if we have a partial month for the first sync period, fill in with 0's for first days of month
            // (if needed)
            if ((i == totalMonths - 1) && (currentMonth == cal.get(Calendar.MONTH))) {
                // we have data for the first month; see if our calendar day is within this month
                if (values.size() > 0) {
                    // Example: with the first entry on the 10th of the oldest month, the loop
                    // stops on the 9th, still in that month, and days 9 down to 1 are appended as
                    // zero rows with COL_VALID_DATA false, so that month is complete.
                    while (cal.get(Calendar.MONTH) == currentMonth) {
                        ContentValues cv = new ContentValues();
                        cv.put("steps", 0);
                        cv.put("calories", 0);
                        cv.put("rmr_calories", 0);
                        cv.put("distance", 0);
                        cv.put("healthy_minutes", 0);
                        cv.put("timestamp", cal.getTimeInMillis());
                        cv.put(COL_VALID_DATA, false);
                        values.add(cv);
                        cal.add(Calendar.DATE, -1);
                    }
                }
            }
            byMonthly[i] = values.toArray(new ContentValues[values.size()]);
        }
        return byMonthly;
    }

    /**
     * Get monthly sums grouped by year, from the year of the given
     * timestamp back to the first year found in the DB.
     *
     * @param context
     * @param db
     * @param chartTimeStamp
     * @return
     */
    public static ContentValues[][] getStepsYearlyHistory(Context context,
                                                          CommonDB db, long chartTimeStamp) {

        long timeInDB;
        // Slot 0 is the chart's year and each later slot one year earlier. Inside a slot, months
        // run oldest first because each is inserted at index 0.
        int totalYears = getHistoryLengthInYears(db);
        ContentValues[][] byYearly = new ContentValues[totalYears][];

        Calendar calendar = Calendar.getInstance();
        if (chartTimeStamp != 0) {
            calendar.setTimeInMillis(chartTimeStamp);
        }

        long newEpoch = getFirstTimestampInDB(db, "steps");
        if (newEpoch > 0) {
            timeInDB = newEpoch;
        } else {
            timeInDB = calendar.getTimeInMillis();
        }       // just use current month for this case

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInDB);
        int firstYear = cal.get(Calendar.YEAR);
        int firstDay = cal.get(Calendar.DAY_OF_YEAR);

        // Every counted day adds a full day of resting calories with the same 1.3 factor
        // getDailyStepsData uses, not that method's partial-day rmr_calories.
        int rmrCals = (int)(1.3f * getDailyRmrCalories(context));

        // pull lastYear first on loop so calendar is on the correct year.
        long lastYear = calendar.get(Calendar.YEAR);

        for (int i = 0; i < totalYears; i++) {
            ArrayList<ContentValues> yearly = new ArrayList<ContentValues>();
            int currentMonth = calendar.get(Calendar.MONTH);
            // Calendar.MONTH is never negative, so this loop ends through the year change below or
            // through the first-entry test; currentMonth only tells the inner do-while which month
            // to walk.
            while (currentMonth >= 0 &&
                    (calendar.getTimeInMillis() >= timeInDB ||
                            ((firstYear == calendar.get(Calendar.YEAR)) &&
                                    (firstDay == calendar.get(Calendar.DAY_OF_YEAR))))) {
                ContentValues cv = new ContentValues();

                // Initially set to 0, we will calculate and update values later
                cv.put("monthlySteps", 0);
                cv.put("monthlyCalories", 0);
                cv.put("monthlyDistance", 0);
                cv.put("monthlyHealthyMinutes", 0);

                //These may not be used, but but put them at 0 anyway.
                cv.put("chartTimestamp", 0);

                int totalSteps = 0;
                int totalCalories = 0;
                int totalDistance = 0;
                int totalHM = 0;
                int totalMonthlyRmrCals = 0;
                long firstEntryTimestamp = 0;

                do {
                    ContentValues ret = getDailyStepsData(context, db, calendar.getTimeInMillis());
                    // When a day has no rows, getDailyStepsData returns the query time as
                    // timestamp. So empty days after the new epoch still pass, add zero counts and
                    // still add rmrCals; the int totals wrap past Integer.MAX_VALUE.
                    long entryTimestamp = ret.getAsLong("timestamp");
                    if (entryTimestamp >= newEpoch) {
                        totalSteps = (int) (totalSteps + ret.getAsLong("steps"));
                        totalCalories = (int) (totalCalories + ret.getAsLong("calories"));
                        totalDistance = (int) (totalDistance + ret.getAsLong("distance"));
                        totalHM = (int) (totalHM + ret.getAsLong("healthy_minutes"));
                        totalMonthlyRmrCals += rmrCals;
                        // Days are walked backwards, so firstEntryTimestamp ends as the earliest
                        // counted day of the month and becomes that month's chartTimestamp.
                        firstEntryTimestamp = entryTimestamp;
                    }
                    if (firstEntryTimestamp == 0L) {
                        // if we have no values, return the query timestamp if nothing else found.
                        firstEntryTimestamp = calendar.getTimeInMillis();
                    }

                    calendar.add(Calendar.DATE, -1);
                } while (calendar.get(Calendar.MONTH) == currentMonth &&
                        (calendar.getTimeInMillis() >= timeInDB ||
                                ((firstYear == calendar.get(Calendar.YEAR)) &&
                                        (firstDay == calendar.get(Calendar.DAY_OF_YEAR)))));

                // update columns that were summed up
                cv.put("monthlySteps", totalSteps);
                cv.put("monthlyCalories", totalCalories);
                cv.put("monthlyHealthyMinutes", totalHM);
                cv.put("monthlyDistance", totalDistance);
                cv.put("monthlyRMR", totalMonthlyRmrCals);
                cv.put("chartTimestamp", firstEntryTimestamp);
                // Inserting at index 0 while walking backwards leaves the slot ordered from its
                // earliest month to its latest.
                yearly.add(0, cv);

                // after we update the month, see what the next month is and if there is a higher year
                currentMonth = calendar.get(Calendar.MONTH);
                // Stepping back from the 1st of January lands in December of the year before; that
                // year change ends this slot, and the next outer iteration starts from that
                // December.
                long nextYear = calendar.get(Calendar.YEAR);
                if (nextYear != lastYear) {
                    lastYear = nextYear;
                    break;
                }
            }
            // if we have a partial year for the first sync period, fill in with 0's for first months of year
            // (if needed)
            if ((i == totalYears - 1) && (yearly.size() > 0) ) {
                // we have data for the first year; see if our calendar month is within this year
                ContentValues cv = (ContentValues) yearly.get(0);
                // Example: if the oldest month holds April, the calendar steps back from its
                // chartTimestamp to March, February and January, adding a zero row for each, so
                // the first year starts at January.
                long cols = cv.getAsLong("chartTimestamp");
                if (cols > 0) {
                    cal.setTimeInMillis(cols);
                    while (cal.get(Calendar.MONTH) != 0) {
                        cal.add(Calendar.MONTH, -1);
                        cv = new ContentValues();
                        cv.put("monthlySteps", 0);
                        cv.put("monthlyCalories", 0);
                        cv.put("monthlyDistance", 0);
                        cv.put("monthlyHealthyMinutes", 0);
                        cv.put("monthlyRMR", 0);
                        cv.put("chartTimestamp", cal.getTimeInMillis());
                        yearly.add(0, cv);
                    }
                }
            }
            byYearly[i] = yearly.toArray(new ContentValues[yearly.size()]);
        }
        return byYearly;
    }

    /**
     * @param aContext
     * @param aCommonDB
     * @param chartTimestamp
     * @return weekly steps date
     */
    public static ContentValues[][] getStepsForWeeklyGraphs(Context aContext, CommonDB aCommonDB,
            long chartTimestamp) {

        // The array has one more slot than totalWeeks, and the loop fills only the first
        // totalWeeks, so the last slot stays null. Slot 0 is the chart's week and later slots
        // earlier weeks.
        int totalWeeks = getHistoryLengthInWeeks(aCommonDB);
        ContentValues[][] byWeek = new ContentValues[totalWeeks + 1][];

        Calendar cal = Calendar.getInstance();

        // pull week by week
        for (int i = 0; i < totalWeeks; i++) {
            ContentValues[] week = getDailyStepsHistorySinceLastMonday(aContext, aCommonDB,
                    chartTimestamp);
            List<ContentValues> reverseWeek = Arrays.asList(week);
            // Arrays.asList is backed by week, so reversing the list reverses week in place; the
            // array then runs from Monday to the chart day.
            Collections.reverse(reverseWeek);
            week = reverseWeek.toArray(new ContentValues[week.length]);

            week = (ContentValues[]) week;
            cal.setTimeInMillis(chartTimestamp);
            // Walks back from the chart day so each entry's date is known; an entry whose
            // timestamp is 0 gets its slot's date at the chart's time of day.
            for (int j = week.length - 1; j >= 0; j--) {
                ContentValues cv = week[j];
                if (cv.getAsLong("timestamp") == 0) {
                    cv.put("timestamp", cal.getTimeInMillis());
                }
                cal.add(Calendar.DAY_OF_MONTH, -1);
            }
            // Move to the day before this week's Monday.
            cal.setTimeInMillis(chartTimestamp);
            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            // On a Sunday where weeks start on Sunday, set(MONDAY) jumps forward, so a week is
            // taken off. One more day back then lands on the Sunday before this week's Monday,
            // where the next iteration starts.
            if (cal.getTimeInMillis() > chartTimestamp) {
                cal.add(Calendar.DAY_OF_MONTH, -7);
            }
            cal.add(Calendar.DAY_OF_MONTH, -1);
            chartTimestamp = cal.getTimeInMillis();

            byWeek[i] = week;
        }

        return byWeek;
    }

    /**
     * Gets the first timestamp in the given DB/table
     *
     * @param aCommonDB database to query
     * @param tableName table to query within the DB
     * @return first timestamp entry, or -1 if none
     */
    public static long getFirstTimestampInDB(CommonDB aCommonDB, String tableName) {
        long returnValue = -1;

        // Rows at or before the new epoch, or later than now, are ignored. ORDER BY and LIMIT are
        // appended to the selection text, so at most the earliest row comes back.
        long newEpoch = getNewEpochTimestamp();
        // get the sync timestamp with reference to the first entry in the DB
        Cursor c = aCommonDB
                .query(tableName, new String[]{"timestamp"},
                        "timestamp > " + newEpoch + " AND " +
                                "timestamp <= " + System.currentTimeMillis() + " " +
                                "ORDER BY timestamp ASC LIMIT 1");
        if (c != null) {
            if (c.moveToFirst()) {
                returnValue = c.getLong(c.getColumnIndex("timestamp"));
            }
            c.close();
        }
        return returnValue;
    }

    /**
     * Get timestamp for first day of 2014.
     *
     * @return timestamp
     */
    public static long getNewEpochTimestamp() {
        Calendar calendar = Calendar.getInstance();
        // With HOUR 0 and AM_PM set to AM the time resolves to local midnight, and DAY_OF_YEAR 1
        // fixes the date, so the result depends on the default time zone.
        calendar.set(Calendar.YEAR, 2014);
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.AM_PM, Calendar.AM);
        long newEpoch = calendar.getTimeInMillis();
        return newEpoch;
    }

    public static int getHistoryLengthInMonths(CommonDB aCommonDB) {
        int numMonths = 1;    // current month
        long dbStart = getFirstTimestampInDB(aCommonDB, "steps");
        if (-1 != dbStart) {
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(dbStart);
            Calendar endCal = Calendar.getInstance();
            // Example: a first entry in November of last year, now February: (1 × 12) + 1 − 10 =
            // 3, plus the current month gives 4 (November, December, January, February).
            numMonths += ((endCal.get(Calendar.YEAR) - startCal.get(Calendar.YEAR)) * 12) +
                    endCal.get(Calendar.MONTH) - startCal.get(Calendar.MONTH);
        }
        return numMonths;
    }

    public static int getHistoryLengthInYears(CommonDB aCommonDB) {
        int numYears = 1;    // current year
        long dbStart = getFirstTimestampInDB(aCommonDB, "steps");

        if (-1 != dbStart) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            int currentYear = calendar.get(Calendar.YEAR);
            calendar.setTimeInMillis(dbStart);
            int startYear = calendar.get(Calendar.YEAR);
            // Only calendar years count, so a first entry on the last day of last year already
            // gives 2; the time fields set above do not change the year.
            numYears += (currentYear - startYear);
        }
        return numYears;
    }

    public static int getHistoryLengthInWeeks(CommonDB aCommonDB) {
        long numWeeks = 1;
        long dbStart = getFirstTimestampInDB(aCommonDB, "steps");
        // Both ends are moved back to Monday at midnight, so the span is whole weeks give or take
        // a daylight saving hour, and it is rounded to the nearest week. A first
        // Monday three weeks before this week's Monday gives 3 + 1 = 4. 604,800,000 ms per week
        // still fits in an int.
        if (-1 != dbStart) {
            Calendar calendar = Calendar.getInstance();
            // get last monday
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            // Steps back one day at a time until Monday, at most six steps, whatever the locale's
            // first day of week, unlike set(DAY_OF_WEEK) used elsewhere.
            while (Calendar.MONDAY != day) {
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                day = calendar.get(Calendar.DAY_OF_WEEK);
            }
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long end = calendar.getTimeInMillis();
            // get first monday in DB
            calendar.setTimeInMillis(dbStart);
            day = calendar.get(Calendar.DAY_OF_WEEK);
            while(Calendar.MONDAY != day) {
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                day = calendar.get(Calendar.DAY_OF_WEEK);
            }
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            dbStart = calendar.getTimeInMillis();
            // If the first entry's Monday is not before this Monday, the history lies within the
            // current week and numWeeks stays 1.
            if (end > dbStart) {
                long millisInWeek = 7 * 24 * 60 * 60 * 1000;
                numWeeks = ((end - dbStart + millisInWeek / 2) / millisInWeek);
                numWeeks++;    // current week
            }
        }
        return (int)numWeeks;
    }

    public static float getDailyRmrCalories(int age, int weight, int height, int gender) {
        final float AGE_FACTOR = -5f;
        final float WEIGHT_FACTOR = 10f;
        final float HEIGHT_FACTOR = 6.25f;
        final float CONSTANT = -161f;
        final float GENDER_TYPE = 1f;                    // Male
        final float GENDER_MALE_FACTOR = 166f;        // Male
        final float GENDER_FEMALE_FACTOR  = 0f;       // Female

        // Example with the defaults from getUserProfileFloat (age 35, 91 kg, 178 cm, gender 1):
        // −161 + 910 + 1,112.5 − 175 + 166 = 1,852.5. Any gender other than 1 adds nothing.
        float dailyRmr = CONSTANT
                + (WEIGHT_FACTOR * weight)
                + (HEIGHT_FACTOR * height)
                + (AGE_FACTOR * age)
                + (GENDER_TYPE == gender ? GENDER_MALE_FACTOR : GENDER_FEMALE_FACTOR);

        return dailyRmr;
    }

    /**
     * Cached daily value, where −1 means not yet computed. setUserProfile resets it, so the next
     * read uses new profile values; preference changes made any other way are not seen until then.
     */
    private static float DAILY_RMR_CALORIES = -1f;

    public static float getDailyRmrCalories(Context context) {
        if (DAILY_RMR_CALORIES < 0f) {
            int age = getUserProfile(context, "age");
            int weight = getUserProfile(context, "weight");
            int height = getUserProfile(context, "height");
            int gender = getUserProfile(context, "gender");

            DAILY_RMR_CALORIES = getDailyRmrCalories(age, weight, height, gender);
        }
        return DAILY_RMR_CALORIES;
    }

    public static float getRmrCalories(Context context, long deltaMs) {
        if (0 >= deltaMs) {
            return 0;
        } else {
            // Scales the daily value linearly: 6 hours (21,600,000 ms) of the default 1,852.5 kcal
            // gives about 463.1. A zero or negative span gives 0.
            long msInDay = 24 * 60 * 60 * 1000;
            float rmrOffset = (float) (getDailyRmrCalories(context) * (double)deltaMs / msInDay);
            return rmrOffset;
        }
    }

    public static void setUserProfile(Context context, int yearOfBirth, int monthOfBirth,
                                      int gender, int heightInCm, int weightInKg) {
        setUserProfile(context, (float) yearOfBirth, (float) monthOfBirth,
            (float) gender, (float)heightInCm, (float) weightInKg);
    }

    public static void setUserProfile(Context context, float yearOfBirth, float monthOfBirth,
                                      float gender, float heightInCm, float weightInKg) {
        // The day of month is passed as −1, which the next overload takes as leave unchanged.
        setUserProfile(context, yearOfBirth, monthOfBirth, -1f,
                gender, heightInCm, weightInKg);
    }

    public static void setUserProfile(Context context, float yearOfBirth, float monthOfBirth,
                                      float dateOfMonth, float gender,
                                      float heightInCm, float weightInKg) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Each value is stored, as a float, only when it is 0 or more, so a negative argument
        // keeps the stored value.
        if (0 <= yearOfBirth) {
            editor.putFloat("year_of_birth", yearOfBirth);
        }
        if (0 <= monthOfBirth) {
            editor.putFloat("month_of_birth", monthOfBirth);
        }
        if (0 <= dateOfMonth) {
            editor.putFloat("date_of_birth", dateOfMonth);
        }
        if (0 <= gender) {
            editor.putFloat("gender", gender);
        }
        if (0 <= heightInCm) {
            editor.putFloat("height", heightInCm);
        }
        if (0 <= weightInKg) {
            editor.putFloat("weight", weightInKg);
        }
        // commit writes synchronously before the cache reset, so a following getDailyRmrCalories
        // reads the new values.
        editor.commit();

        DAILY_RMR_CALORIES = -1f;

        return;
    }

    public static int getUserProfile(Context context, String userProfile) {
        float val = getUserProfileFloat(context, userProfile);
        // height and weight are rounded to the nearest whole number and the other keys truncated:
        // 177.6 cm gives 178, while 1.9 for another key gives 1.
        return (("height".equals(userProfile) || "weight".equals(userProfile)) ?
                Math.round(val) : (int) val);
    }

    public static float getUserProfileFloat(Context context, String userProfile) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        float profile = 0f;
        if ("age".equals(userProfile)) {
            Calendar cal = Calendar.getInstance();
            // Age is the current year minus the stored year of birth, with the month ignored; with
            // nothing stored, the default birth year makes it 35. The age key itself is never read
            // from preferences.
            profile = cal.get(Calendar.YEAR) - getUserProfileFloat(context, "year_of_birth");
        } else {
            if ("year_of_birth".equals(userProfile)) {
                profile = Calendar.getInstance().get(Calendar.YEAR) - 35f;
            } else if ("month_of_birth".equals(userProfile)) {
                profile = 0f;
            } else if ("date_of_birth".equals(userProfile)) {
                profile = 1f;
            } else if ("gender".equals(userProfile)) {
                profile = 1f;
            } else if ("height".equals(userProfile)) {
                profile = 178f;
            } else if ("weight".equals(userProfile)) {
                profile = 91f;
            }

            // If the key was stored as an int, getFloat throws ClassCastException, and the int is
            // then read and widened. Keys with no case above default to 0.
            try {
                profile = prefs.getFloat(userProfile, profile);
            } catch (ClassCastException e) {
                profile = prefs.getInt(userProfile, (int) profile);
            }
        }
        return profile;
    }

    public static int calculateMinutesWalkForGoal(int distRemaining) {
        // Example: 1,000 gives 12.43, truncated to 12, then rounded up to the next multiple of 5,
        // which is 15. A result of 0, as for a distance of 0, becomes 5.
        double result = distRemaining / 80.4672;

        int resultInt = (int) result;
        int remainder = resultInt / 5;
        if ((resultInt % 5) > 0) {
            remainder += 1;
        }

        int resultInFive = remainder * 5;
        if (resultInFive == 0) {
            resultInFive = 5;
        }

        return resultInFive;
    }

    public static Bitmap cropToCircle(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Example: a 200 × 100 input gives a 200 × 200 output. The circle of radius 100 is drawn
        // first, then SRC_IN keeps the bitmap's pixels only inside it, with the bitmap drawn 50 px
        // down to centre it. Circle pixels outside the bitmap's rectangle keep the default black
        // paint.
        int maxSize = Math.max(width, height);
        Bitmap targetBitmap = Bitmap.createBitmap(maxSize, maxSize, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Canvas canvas = new Canvas(targetBitmap);
        canvas.drawCircle(maxSize / 2f, maxSize / 2f, maxSize / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        float left = (maxSize - width) / 2f;
        float top = (maxSize - height) / 2f;
        canvas.drawBitmap(bitmap, left, top, paint);
        return targetBitmap;
    }

    /**
     * Cached once non-zero. On debug builds a stored debug_average_days of 0, or none, leaves it
     * 0, so the preference is read again on the next call; release builds always get 14.
     */
    private static int sAverageDays = 0;

    public static int getAveragePeriodDays(Context context) {
        // no user option to alter average days on user builds
        final int prodDefaultDays = 14;

        if (isDebugBuild() && (0 == sAverageDays)) {
            sAverageDays = PreferenceManager.getDefaultSharedPreferences(context)
                    .getInt("debug_average_days", 0);
        }

        return (0 == sAverageDays) ? prodDefaultDays : sAverageDays;
    }

    /**
     * Get pace for given meters distance
     * <p>
     * pace is in milliseconds per meter (ms/m)
     *
     * @param durationInMilliSec
     * @param distanceInMeters
     * @return
     */
    public static long getPacePerMeter(long durationInMilliSec, int distanceInMeters) {
        long pace;
        if (distanceInMeters <= 0) {
            pace = 0;
        } else {
            // The division is done on longs before the float conversion, so the pace is whole ms
            // per meter: 300,000 ms over 1,000 m gives 300, and 10,000 over 3 gives 3,333.
            float paceInMs = durationInMilliSec / distanceInMeters;
            pace = (long) (paceInMs);
        }
        return pace;
    }

    /**
     * Get local timestamp of next start of day
     * @param calendar
     * @param aTimestamp The provided timestamp in this calendar
     * @return
     */
    public static long nextStartOfDay(Calendar calendar, long aTimestamp) {
        // calendar must not be null here, unlike in getStartOfDay, and it is left set to the
        // result. Adding a calendar day rather than 86,400,000 ms still lands on the next local
        // midnight after a 23- or 25-hour DST day.
        calendar.setTimeInMillis(aTimestamp);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        return getStartOfDay(calendar, calendar.getTimeInMillis());
    }

    /**
     * Get local timestamp of start of day
     * @param calendar
     * @param aTimestamp The provided timestamp in this calendar
     * @return
     */
    public static long getStartOfDay(Calendar calendar, long aTimestamp) {
        // Uses the calendar's zone; a passed calendar is reused and left set to the returned
        // value.
        calendar = calendar != null ? calendar : Calendar.getInstance();
        calendar.setTimeInMillis(aTimestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Get Time zone's GMT offset in milliseconds at given
     * local time in this Calendar.
     * @param calendar
     * @param localTime
     * @return
     */
    public static long getAbsoluteUtcOffset(Calendar calendar, long localTime) {
        calendar = calendar != null ? calendar : Calendar.getInstance();
        // DST and raw offsets will change with country.
        TimeZone tz = calendar.getTimeZone();
        // The offset is looked up at rawOffset + localTime + DST savings rather than at localTime.
        // Example for a zone at +1 hour without DST: input 1,000,000 looks up at 4,600,000, finds
        // 3,600,000 and returns it.
        long utc = tz.getRawOffset() + localTime + tz.getDSTSavings();
        long offset = tz.getOffset(utc);
        return offset;
    }

    public static long convertToUtcTimestamp(Calendar calendar, long timestamp) {
        // Adds the offset found by getAbsoluteUtcOffset; in that +1 hour zone, 1,000,000 becomes
        // 4,600,000.
        return timestamp + getAbsoluteUtcOffset(calendar, timestamp);
    }

    /**
     * Convert UTC timestamp to local.
     * Note the local time in the calendar object.
     * Local time should be current time or input argument only.
     * @param calendar
     * @param timestamp
     * @return
     */
    public static long convertToLocalTime(Calendar calendar, long timestamp) {
        // calculate absolute utc offset from given timestamp and its timezone.
        TimeZone tz = calendar.getTimeZone();
        // Subtracts the offset in force at the given instant. This reverses convertToUtcTimestamp
        // when both lookups see the same offset; near a DST change the two can differ by the DST
        // amount.
        long offset = tz.getOffset(timestamp);
        long localTime = timestamp - offset;
        return localTime;
    }

    public static void updateUtcTimestamps(SQLiteDatabase db, String table) {
        Calendar calendar = Calendar.getInstance();
        // Fills in only rows whose utc_timestamp is NULL, so a second run leaves filled rows
        // alone. Each value is the row's local timestamp plus the same offset
        // convertToUtcTimestamp adds; cv and whereArgs are reused for every row.
        Cursor cursor = db.query(table, new String[] {"_id", "timestamp"},
                "utc_timestamp is null", null, null, null, null);
        if (cursor != null) {
            try {
                ContentValues cv = new ContentValues();
                String[] whereArgs = new String[1];
                while (cursor.moveToNext()) {
                    long rowId = cursor.getLong(0);
                    long localTime = cursor.getLong(1);
                    cv.clear();
                    long offset = getAbsoluteUtcOffset(calendar, localTime);
                    cv.put("utc_timestamp", localTime + offset);
                    whereArgs[0] = Long.toString(rowId);
                    db.update(table, cv,
                            "_id = ?", whereArgs);
                }
            } finally {
                closeQuietly(cursor);
            }
        }
        return;
    }

    static public void updateLapDataForWorkouts(Context context, SQLiteDatabase db) {

        // The list supplies ids; each workout is read again in full because laps and plot_distance
        // are not among that list's columns. The full read can run plot migration first, so
        // plotDistance names a file when laps are built, and a failed read arrives as null, which
        // updateLapData skips.
        List<WorkOutsDBObject> dataList = CommonUtils.getAllWorkOuts(context, db);
        WorkOutsDBObject workoutDetail;

        for (WorkOutsDBObject workout : dataList) {
            workoutDetail = CommonUtils.getWorkoutRecord(context, db, workout.id);
            updateLapData(context, db, workoutDetail);
        }
    }

    static public void updateLapData(Context context, SQLiteDatabase db, WorkOutsDBObject workout) {

        // if there is already a lap data, no need to fill in
        boolean addImperialLaps = false;

        if (workout != null) {
            String laps = workout.laps;
            if (!TextUtils.isEmpty(laps)) {
                // laps holds the imperial and metric lists joined by ;. Two or more parts means
                // both exist and nothing is done; a single part is kept as the imperial list and
                // only metric laps are added.
                String[] lapArray = laps.split(";");   // get both imperial and metric List
                if (lapArray.length > 1) {
                    return;                             // already updated, return
                }
            } else {
                addImperialLaps = true;                // no laps are there, add imperial first
            }

            String plotDistanceFile = workout.plotDistance;
            // Reads the distance plot file line by line; a missing file gives an empty array, and
            // both lap lists then come out empty.
            String[] plotArray = CommonUtils.getPlotValues(context, plotDistanceFile);

            ArrayList<LapData> lapImperialList = null;
            long duration = workout.duration;
            if (addImperialLaps) {
                // 1609 m laps go into the imperial list and 1000 m laps into the metric one.
                lapImperialList = getLapList(plotArray, 1609, duration, workout.samplingRate);
            }
            ArrayList<LapData> lapMetricList = getLapList(plotArray, 1000, duration, workout.samplingRate);

            // create laps string now
            ContentValues values = new ContentValues();

            StringBuilder lapString = new StringBuilder();
            if (addImperialLaps) {
                lapString.append(getLapString(lapImperialList));
            } else if (!TextUtils.isEmpty(laps)) {
                lapString.append(laps);    // only for 1609 laps
            }
            lapString.append(";");
            lapString.append(getLapString(lapMetricList));

            // lapString always holds at least the ; separator, so this check always passes and
            // laps is always written.
            if (!TextUtils.isEmpty(lapString)) {
                values.put("laps", lapString.toString());
            }
            String whereClause = "_id = " + workout.id;
            db.update("workouts", values, whereClause, null);
        }
    }

    private static StringBuilder getLapString(ArrayList<LapData> lapList) {

        StringBuilder lapString = new StringBuilder();
        boolean firstLap = true;
        // Example: laps (1, 360000, 1000, 360) and (2, 120000, 400, 300) give
        // 1,360000,1000,360,|2,120000,400,300, — each lap ends in a comma. An empty list gives an
        // empty string.
        for (LapData lapData : lapList) {
            if (!firstLap) {
                lapString.append("|");
            } else {
                firstLap = false;
            }
            lapString.append(lapData.getLapId()).append(",");
            lapString.append(lapData.getLapTime()).append(",");
            lapString.append(lapData.getLapDistance()).append(",");
            lapString.append(lapData.getLapPace()).append(",");
        }
        return lapString;
    }

    private static ArrayList<LapData> getLapList(String[] plotArray, int lapLength,
                                                 long totalDuration, int samplingRate) {
        long lapDuration = 0;
        int lapId = 1;

        long totalLapDuration = 0;    //total of all laps so far

        ArrayList<LapData> lapList = new ArrayList<LapData>();

        for (int i = 0; i < plotArray.length; i++) {
            String plotString = plotArray[i];
            // Each line must be x|distance with a numeric, cumulative second field. A line without
            // | or with non-numeric text throws and ends the whole lap update.
            long distance = Long.parseLong(plotString.split("\\|")[1]);

            // all laps are in order here.
            distance = distance - (lapList.size() * lapLength);    //reduce by previous lap(s) distance

            // Example with lapLength 1000, samplingRate 1000 and distances 400, 900, 1100, 1500:
            // the 1100 sample closes lap 1 with 2000 ms and distance 1100. The last sample closes
            // lap 2 with distance 500 and totalDuration − 2000 ms.
            if (distance >= lapLength || i == (plotArray.length - 1)) {

                LapData currentLapData = new LapData();
                currentLapData.setLapId(String.valueOf(lapId));
                currentLapData.setLapTime(lapDuration);
                currentLapData.setLapDistance(distance);

                // The final sample always closes a lap, whatever its distance, and takes the time
                // left over, so the lap times add up to totalDuration.
                if (i == (plotArray.length - 1)) {
                    lapDuration = totalDuration - totalLapDuration;
                }
                // we have reached the end of the lap, calculate pace
                currentLapData.setLapTime(lapDuration);
                currentLapData.setLapPace(CommonUtils.getPacePerMeter(lapDuration, (int) distance));
                // Inserting at index 0 leaves the latest lap first in the list.
                lapList.add(0, currentLapData);
                totalLapDuration += lapDuration;    //add to total
                lapDuration = 0;
                lapId++;
            }
            lapDuration = lapDuration + samplingRate;
        }
        return lapList;
    }

    /**
     * Checks if given workout is a restored one.
     *
     * @param db Database
     * @param timestamp timestamp of workout
     * @return True if properly restored
     */
    public static boolean isRestoredWorkout(CommonDB db, long timestamp) {
        return isRestoredData(db, "workouts",
                "timestamp = " + timestamp);
    }

    /**
     * Checks if given DB table has all restored data. First data (if any) in
     * the specified table should have device_id of -1.
     *
     * @param db
     * @param table
     * @param selection
     * @return True if properly restored, false if table is empty or has local data.
     */
    private static boolean isRestoredData(CommonDB db, String table, String selection) {
        Cursor cursor = db.query(table, new String[] {
                "device_id"
        }, selection);
        if (cursor != null) {
            try {
                // Only the first row returned is checked, in no set order; a device other than −1
                // there, or no row at all, gives false.
                if (cursor.moveToNext()) {
                    return cursor.getLong(0) == -1;
                }
            } finally {
                cursor.close();
            }
        }

        // Not fully restored.
        return false;
    }

    public static String[] getPlotValues(Context context, String fileName) {
        ArrayList<String> plotArrayList = new ArrayList<String>();
        String[] plotArray = new String[0];

        // A null or empty name, a missing file or a read error all return the lines read so far,
        // possibly none; the result is never null.
        if (!TextUtils.isEmpty(fileName) && context.getFileStreamPath(fileName).exists()) {
            BufferedReader reader = null;
            try {
                FileInputStream fis = context.openFileInput(fileName);
                InputStreamReader inputStreamRdr = new InputStreamReader(fis);
                reader = new BufferedReader(inputStreamRdr);
                String line;
                while ((line = reader.readLine()) != null) {
                    plotArrayList.add(line);
                }
            } catch (IOException ioe) {
                Log.e(LOGTAG, "getPlotValues IOException reading file " + fileName);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ioe) {
                        Log.e(LOGTAG, "getPlotValues IOException ");
                    }
                }
            }
        }
        return plotArrayList.toArray(plotArray);
    }

    public static void updatePlots(Context context, SQLiteDatabase db, WorkOutsDBObject workoutDetail) {
        // Migration runs when plotCals is empty or holds an inline string rather than a
        // workout_plotCal_ name. The first and last characters of keyTimes are dropped, and the
        // text before the first comma names every file of this workout.
        if (workoutDetail != null && plotUpdateNeeded(workoutDetail.plotCals)) {
            String[] timestampArray =
                    workoutDetail.keyTimes.substring(1, workoutDetail.keyTimes.length() - 1).split(",");

            String plotCalFile = getPlotFileName(timestampArray[0], 2);
            String plotHRFile = getPlotFileName(timestampArray[0], 1);
            String plotDistFile = getPlotFileName(timestampArray[0], 4);
            String plotStepsFile = getPlotFileName(timestampArray[0], 3);
            String plotPaceFile = getPlotFileName(timestampArray[0], 5);
            String GPSPointsFile = null;
            // A GPS file name is made only when gpsPoints has text; an empty but non-null value
            // still writes the column, as null.
            if(workoutDetail.gpsPoints != null && !TextUtils.isEmpty(workoutDetail.gpsPoints)) {
                GPSPointsFile = getPlotFileName(timestampArray[0], 6);
            }

            // convertToNewPlot returns an empty string for a plot with no ;, and writeToPlotFile
            // then writes no file, though the column still gets the file name.
            CommonUtils.writeToPlotFile(context, plotCalFile,
                    convertToNewPlot(workoutDetail.plotCals), false);
            CommonUtils.writeToPlotFile(context, plotHRFile,
                    convertToNewPlot(workoutDetail.plotHR), false);
            CommonUtils.writeToPlotFile(context, plotDistFile,
                    convertToNewPlot(workoutDetail.plotDistance), false);
            CommonUtils.writeToPlotFile(context, plotStepsFile,
                    convertToNewPlot(workoutDetail.plotSteps), false);
            CommonUtils.writeToPlotFile(context, plotPaceFile,
                    convertToNewPlot(workoutDetail.plotPace), false);
            ContentValues values = new ContentValues();
            // update_pending 1 in both branches is what stops getWorkoutRecord from running this
            // again for the same workout.
            values.put("update_pending", 1);
            values.put("plot_cal", plotCalFile);
            values.put("plot_hr", plotHRFile);
            values.put("plot_distance", plotDistFile);
            values.put("plot_steps", plotStepsFile);
            values.put("plot_pace", plotPaceFile);
            if(workoutDetail.gpsPoints!=null) {
                CommonUtils.writeToPlotFile(context, GPSPointsFile,
                        convertToNewGPSPoints(workoutDetail.gpsPoints), false);
                values.put("gps_points", GPSPointsFile);
            }

            // The object in memory is switched to the file names too, so the caller sees what the
            // row now holds.
            workoutDetail.plotCals = plotCalFile;
            workoutDetail.plotHR = plotHRFile;
            workoutDetail.plotDistance = plotDistFile;
            workoutDetail.plotSteps = plotStepsFile;
            workoutDetail.plotPace = plotPaceFile;
            workoutDetail.gpsPoints = GPSPointsFile;

            String whereClause = "_id = " + workoutDetail.id;
            db.update("workouts", values, whereClause, null);
        } else if(workoutDetail != null) {
            ContentValues values = new ContentValues();
            values.put("update_pending", 1);
            String whereClause = "_id = " + workoutDetail.id;
            db.update("workouts", values, whereClause, null);
        }

    }

    private static boolean plotUpdateNeeded(String plotValues) {
        // Example: null or empty gives true, 0|12;1|15 gives true, and any value starting with
        // workout_plotCal_ gives false.
        boolean value = true;
        if (!TextUtils.isEmpty(plotValues)) {
            if (!plotValues.startsWith("workout_plotCal_")){
                value = true;
            } else {
                value = false;
            }
        }
        return value;
    }

    private static String convertToNewPlot(String oldPlotString) {
        StringBuilder newPlotString =  new StringBuilder();
        if (!TextUtils.isEmpty(oldPlotString) && oldPlotString.contains(";")) {
            String[] oldPlot = oldPlotString.split(";");

            for(int i = 0; i < oldPlot.length; i++) {
                newPlotString.append(oldPlot[i]);
                newPlotString.append("\n");
            }
        }
        return newPlotString.toString();
    }

    private static String convertToNewGPSPoints(String oldGpsPointsString) {
        StringBuilder newGpsPointsString =  new StringBuilder();

        try {
            // Output is one line per location as timestamp|lat|long, then the five summary fields
            // as one JSON object on a last line with no newline. A missing key throws
            // JSONException, which is logged, and the lines built so far are returned.
            JSONObject oldGpsPointsJasonObject = new JSONObject(oldGpsPointsString);
            JSONArray gpsPointsJsonArray = oldGpsPointsJasonObject.getJSONArray("LocationArray");
            JSONObject locationJsonObject;
            long timestamp;
            double lat;
            double longi;
            for(int i = 0; i < gpsPointsJsonArray.length(); i++) {
                locationJsonObject = gpsPointsJsonArray.getJSONObject(i);
                timestamp = locationJsonObject.getLong("timeStamp");
                lat = locationJsonObject.getDouble("lat");
                longi = locationJsonObject.getDouble("long");
                newGpsPointsString.append(timestamp).append("|");
                newGpsPointsString.append(lat).append("|");
                newGpsPointsString.append(longi).append("\n");
            }

            JSONObject summaryObject = new JSONObject();
            summaryObject.put("latchTime",
                    oldGpsPointsJasonObject.getString("latchTime"));
            summaryObject.put("gpsOnlyDist",
                    oldGpsPointsJasonObject.getString("gpsOnlyDist"));
            summaryObject.put("gpsOnlyDistTime",
                    oldGpsPointsJasonObject.getString("gpsOnlyDistTime"));
            summaryObject.put("sensorOnlyDist",
                    oldGpsPointsJasonObject.getString("sensorOnlyDist"));
            summaryObject.put("sensorOnlyDistTime",
                    oldGpsPointsJasonObject.getString("sensorOnlyDistTime"));
            newGpsPointsString.append(summaryObject.toString());
        } catch (JSONException e) {
            Log.e(LOGTAG, "JSON exception in getFormattedGpsPoints");
        }
        return newGpsPointsString.toString();
    }

    /**
     * Utility function to write the plotString into a plotFile
     *
     * @param context
     * @param plotFileName
     * @param plotString
     * @param append if false, an existing file is replaced
     */
    public static void writeToPlotFile(Context context, String plotFileName,
                                       String plotString, boolean append) {

        // Nothing happens for an empty string or name. To replace, the FileStore opened on the
        // existing file is closed before deleteFile and a new one is opened. To append, a newline
        // goes first so the old and new text stay on separate lines.
        if (!TextUtils.isEmpty(plotString) && !TextUtils.isEmpty(plotFileName)) {
            boolean fileExists = context.getFileStreamPath(plotFileName).exists();
            FileStore fileStore = new FileStore(context, plotFileName);
            if (fileExists) {
                if (!append) {
                    fileStore.close();
                    context.deleteFile(plotFileName);
                    fileStore = new FileStore(context, plotFileName);
                } else {
                    fileStore.append("\n");
                }
            }
            fileStore.append(plotString);
            fileStore.close();
        }
    }

    /**
     * This returns the name of Plot File stored in Workouts DB
     * given the epoch time stamp
     *
     * @param epochTime      The epoch time in milli secs of the workout
     * @param typeOfPlotFile Type of plot file (HR, Calorie etc)
     * @return Name of the plot file associated with the epoch time and the type of plot
     */
    public static String getPlotFileName(String epochTime, int typeOfPlotFile) {
        String plotFileName = null;
        // Example: epoch text 123 with type 2 gives workout_plotCal_123, and any type outside 1 to
        // 6 gives null. Every name starts with workout_, which deleteFileIfExists requires, and
        // workout_plotCal_ is the prefix plotUpdateNeeded looks for.
        switch (typeOfPlotFile) {
            case 1:
                plotFileName = "workout_plotHR_".concat(epochTime);
                break;
            case 2:
                plotFileName = "workout_plotCal_".concat(epochTime);
                break;
            case 3:
                plotFileName = "workout_plotSteps_".concat(epochTime);
                break;
            case 4:
                plotFileName = "workout_plotDist_".concat(epochTime);
                break;
            case 5:
                plotFileName = "workout_plotPace_".concat(epochTime);
                break;
            case 6:
                plotFileName = "workout_plotGPS_".concat(epochTime);
                break;
        }// end switch
        return plotFileName;
    }

    /**
     * Cursor.close declares no checked exception, so only the null check is needed; the stream
     * overloads also swallow IOException on close.
     */
    public static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    public static void closeQuietly(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void closeQuietly(OutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ignored) {
            }
        }
    }
}
