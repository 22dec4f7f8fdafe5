package com.motorola.omni.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public abstract class CommonDB extends SQLiteOpenHelper {
    public static final String LOGTAG = CommonDB.class.getSimpleName();

    /**
     * Groups of workouts column names: the first group holds the scalar and text columns, the
     * second the heart rate, pace, calorie and distance plot columns, the third the step plot and
     * GPS points columns. Together the three groups name each of the 25 columns that
     * createWorkoutTables defines exactly once.
     */
    public static final String WORKOUT_COL_SETS[][] = {
            {"_id", "uuid", "type", "goal_type", "goal_value", "lap_length", "inout", "is_favorite",
                    "goal_met", "timestamp", "key_times", "duration", "summary", "laps", "device_id",
                    "is_deleted", "is_visited", "sampling_rate", "update_pending"},
            {"plot_hr", "plot_pace", "plot_cal", "plot_distance"}, {"plot_steps", "gps_points"}};

    /**
     * Column subset of the steps table, leaving out uuid, fresh_boot, device_id and utc_timestamp.
     */
    public static final String[] STEPS_PROJECTION = new String[]{"_id", "timestamp", "steps",
            "calories", "distance", "healthy_minutes"};

    /**
     * Every name here exists in both averages and cumulative_averages, so the projection fits
     * either table; uuid and device_id are left out.
     */
    public static final String[] AVGS_PROJECTION = new String[]{"_id", "last_changed", "steps",
            "calories", "distance", "healthy_minutes", "num_days"};

    /**
     * Uses the application context rather than the one passed in, and installs CursorFactory so
     * every cursor this helper returns is an ObservableCursor. Version 21 is the number onUpgrade
     * works toward from any old version between 1 and 20.
     */
    protected CommonDB(Context context) {
        super(context.getApplicationContext(), "omni.db", new CursorFactory(), 21);
    }

    /**
     * Builds the current schema for a fresh database in one transaction, so a failure in any
     * create step rolls all of them back. The tables created here must match what onUpgrade
     * produces, so a schema change needs both a change here and a new upgrade case.
     */
    public void onCreate(SQLiteDatabase db) {
        db.beginTransaction();

        try {
            createTables(db);
            createAveragesTable(db);
            createWorkoutTables(db);
            createWorkoutBackupTable(db);
            createSurveysTable(db);
            createMLInsightTable(db);
            createCumulativeAverages(db);
            createDeviceIdMappingTable(db);

            // Reached only if every create call returned; without it endTransaction rolls the
            // whole schema back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Each case applies the changes introduced after that version and falls through to the next
     * one. For example, an install at version 9 runs the steps for 9/10, 11/12, 13, 14, 15, 16 to
     * 18, 19 and 20. Because the steps accumulate, a new schema version needs a new case before
     * default rather than edits to earlier cases.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Build the db based on the old version
        // NOTE: Fall through is used here
        switch (oldVersion) {
            case 1:
                db.execSQL("DROP TABLE IF EXISTS steps");
                db.execSQL("DROP TABLE IF EXISTS heart_rate");
                db.execSQL("DROP TABLE IF EXISTS passive_data");
                // createTables uses plain CREATE TABLE without IF NOT EXISTS, so it relies on the
                // DROP statements above having removed steps and passive_data. The heart_rate
                // table is dropped and not recreated.
                createTables(db);
                // fall through

            case 2:
                createAveragesTable(db);
                // fall through

            case 3:
                // Reset the stored step data
                db.execSQL("UPDATE steps SET steps = " + Integer.toString(Integer.MIN_VALUE) +
                        ", calories = " + Integer.toString(Integer.MIN_VALUE) +
                        ", distance = " + Integer.toString(Integer.MIN_VALUE));
                // fall through

            case 4:
                // Removes every averages row while keeping the table.
                db.execSQL("DELETE FROM averages");
                // fall through

            case 5:
            // Versions 5 and 6 share this step: workouts is dropped with all its rows and rebuilt.
            // The case 7 statement uses IF NOT EXISTS, so the workout_bests table that
            // createWorkoutTables makes here does not clash with it.
            case 6:
                // Re-create the workout tables
                db.execSQL("DROP TABLE IF EXISTS workouts");
                // The rebuilt workouts table already has is_deleted, is_visited, device_id,
                // sampling_rate and update_pending, so the later addColumnIfNeeded calls find them
                // and add nothing.
                createWorkoutTables(db);
                // fall through

            case 7:
                // Create workout bests table
                db.execSQL("CREATE TABLE IF NOT EXISTS workout_bests(_id INTEGER PRIMARY KEY " +
                        "ASC AUTOINCREMENT, bests TEXT)");
                // fall through

            case 8:
                // Re-create the survey and ML insight tables
                db.execSQL("DROP TABLE IF EXISTS surveys");
                // surveys is dropped with its data. streaks and frequencies are dropped next so
                // that the IF NOT EXISTS statements in createMLInsightTable create fresh tables.
                createSurveysTable(db);
                db.execSQL("DROP TABLE IF EXISTS streaks");
                db.execSQL("DROP TABLE IF EXISTS frequencies");
                createMLInsightTable(db);
                // fall through

            case 9:
            case 10:
                // Account for deletion
                addWorkoutDeletedColumn(db);
                // Also covers averages, which case 2 created for installs older than version 3.
                addDeviceIdColumn(db);
                // fall through

            case 11:
            case 12:
                addIsVisitedColumn(db);

                // fall through
            case 13:
                createCumulativeAverages(db);
                // fall through

            case 14:
                createDeviceIdMappingTable(db);
                // fall through

            case 15:
                // Both backup tables are created already holding sampling_rate and gps_info, so
                // the later steps for versions 18 and 19 find those columns and skip them.
                createWorkoutBackupTable(db);
                // fall through

            case 16:
            // Versions 16 to 18 all enter at the sampling_rate step.
            case 17:
                // fall-through
            case 18:
                // Also adds the column to workouts_backup, which exists by now either from
                // onCreate or from case 15.
                addSamplingRateColumn(db);
                // fall-through

            case 19:
                updateWorkoutBackupTable(db);
                updateWorkoutTable(db);
                // fall-through

            case 20:
                addUtcTimeColumn(db);
                // fall-through
            default:
                // An old version without a case changes nothing.
                break;
        }
    }

    /**
     * Overrides the base class, whose default onDowngrade throws. Opening a file whose schema is
     * newer than 21 keeps that schema as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //No downgrades
    }

    /**
     * Creates steps and passive_data with every column that later versions add, so on these tables
     * addDeviceIdColumn and addUtcTimeColumn find nothing missing.
     */
    private void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE steps(" +
                "_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, " +
                "uuid TEXT, timestamp INTEGER, steps INTEGER, " +
                "calories INTEGER, distance INTEGER, healthy_minutes INTEGER, " +
                "fresh_boot INTEGER, device_id INTEGER, utc_timestamp INTEGER)");

        db.execSQL("CREATE TABLE passive_data(_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, uuid TEXT" +
                ", timestamp INTEGER, steps INTEGER, calories INTEGER, heart_rate INTEGER, " +
                "heart_rate_confidence INTEGER, healthy_minutes INTEGER, device_id INTEGER," +
                " utc_timestamp INTEGER)");
    }

    /**
     * Also creates workout_bests with plain CREATE TABLE, so callers must not run it when that
     * table already exists.
     */
    private void createWorkoutTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE workouts(_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, uuid TEXT, " +
                "type INTEGER, goal_type INTEGER, goal_value TEXT, lap_length INTEGER, inout " +
                "INTEGER, is_favorite INTEGER, goal_met INTEGER, timestamp INTEGER, key_times " +
                "TEXT, duration INTEGER, summary TEXT, plot_hr TEXT, plot_steps TEXT, plot_cal " +
                "TEXT, plot_distance TEXT, plot_pace TEXT, laps TEXT, gps_points TEXT, device_id " +
                "INTEGER, is_deleted INTEGER DEFAULT 0, is_visited INTEGER DEFAULT 0, " +
                "sampling_rate INTEGER DEFAULT 1000, update_pending INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE workout_bests(_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, bests " +
                "TEXT)");
    }

    private void createWorkoutBackupTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE workouts_backup(_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, " +
                "start_time INTEGER, type INTEGER, goal_type INTEGER, goal_value TEXT, " +
                "lap_length INTEGER, inout INTEGER, duration INTEGER, goal_met INTEGER, summary " +
                "TEXT, laps TEXT, key_times TEXT, sampling_rate INTEGER DEFAULT 1000)");

        db.execSQL("CREATE TABLE workouts_plot_backup(_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, " +
                "start_time INTEGER, timestamp INTEGER, plot_hr TEXT, plot_steps TEXT, plot_cal " +
                "TEXT, plot_distance TEXT, plot_pace TEXT, gps_points TEXT" +
                ", gps_info TEXT )");
    }

    private void addIsVisitedColumn(SQLiteDatabase db) {
        addColumnIfNeeded(db, "workouts", "is_visited", "INTEGER", "0");
    }

    private void addSamplingRateColumn(SQLiteDatabase db) {
        addColumnIfNeeded(db, "workouts", "sampling_rate", "INTEGER", "1000");
        addColumnIfNeeded(db, "workouts_backup", "sampling_rate", "INTEGER", "1000");
    }

    private void addWorkoutDeletedColumn(SQLiteDatabase db) {
        addColumnIfNeeded(db, "workouts", "is_deleted", "INTEGER", "0");
    }

    private void addDeviceIdColumn(SQLiteDatabase db) {
        addColumnIfNeeded(db, "steps", "device_id", "INTEGER", null);
        addColumnIfNeeded(db, "passive_data", "device_id", "INTEGER", null);
        addColumnIfNeeded(db, "averages", "device_id", "INTEGER", null);
        addColumnIfNeeded(db, "workouts", "device_id", "INTEGER", null);
    }

    private void addUtcTimeColumn(SQLiteDatabase db) {
        addColumnIfNeeded(db, "steps", "utc_timestamp", "INTEGER", null);
        addColumnIfNeeded(db, "passive_data", "utc_timestamp", "INTEGER", null);
    }

    private void updateWorkoutBackupTable(SQLiteDatabase db) {
        addColumnIfNeeded(db, "workouts_plot_backup", "gps_info", "TEXT", null);
    }

    private void updateWorkoutTable(SQLiteDatabase db) {
        addColumnIfNeeded(db, "workouts", "update_pending", "INTEGER", "0");
    }

    private void addColumnIfNeeded(SQLiteDatabase db, String table, String cname, String ctype,
                                   String dblDefVal) {
        boolean needColumn = false;
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);

        if (c != null) {
            if (c.moveToFirst()) {
                int nameindex = c.getColumnIndex("name");
                if (nameindex >= 0) {
                    // Assume the column is missing until a matching name turns up; if the result
                    // has no name column, needColumn stays false.
                    needColumn = true;

                    do {
                        if (cname.equals(c.getString(nameindex))) {
                            needColumn = false;
                            break;
                        }
                    } while (c.moveToNext());
                }
            }

            c.close();
        }

        if (needColumn) {
            // Example: ("workouts", "is_visited", "INTEGER", "0") yields ALTER TABLE workouts ADD
            // COLUMN is_visited INTEGER DEFAULT 0. A null default leaves out the DEFAULT clause,
            // so existing rows read NULL in the new column.
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + cname + " " + ctype +
                    ((dblDefVal != null) ? (" DEFAULT " + dblDefVal) : ""));
        }
    }

    private void createAveragesTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS averages(_id INTEGER PRIMARY KEY ASC AUTOINCREMENT"
                + ", uuid TEXT, last_changed INTEGER, num_days INTEGER, steps INTEGER, " +
                "calories INTEGER, distance INTEGER, healthy_minutes INTEGER, device_id INTEGER)");
    }

    private void createSurveysTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS surveys(_id INTEGER PRIMARY KEY ASC AUTOINCREMENT" +
                ", uuid TEXT, timestamp INTEGER, date DATE, response TEXT)");
    }

    private void createMLInsightTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS streaks(_id INTEGER PRIMARY KEY ASC AUTOINCREMENT" +
                ", uuid TEXT, off_from_goal INTEGER, start_date DATE, end_date DATE, length " +
                "INTEGER, variable TEXT, value TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS frequencies(_id INTEGER PRIMARY KEY ASC " +
                "AUTOINCREMENT, uuid TEXT, start_date DATE, end_date DATE, observed_days INTEGER," +
                " checked_in_days INTEGER, variable TEXT, value TEXT)");
    }

    /**
     * Same columns as averages.
     */
    private void createCumulativeAverages(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS cumulative_averages(_id INTEGER PRIMARY KEY ASC " +
                "AUTOINCREMENT, uuid TEXT, last_changed INTEGER, num_days INTEGER, steps INTEGER," +
                " calories INTEGER, distance INTEGER, healthy_minutes INTEGER, device_id INTEGER)");
    }

    /**
     * Unlike the other tables, this one has no _id column.
     */
    private void createDeviceIdMappingTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS device_id_mapping(bt_mac_address INTEGER, " +
                "device_serial_number INTEGER)");
    }

    /**
     * Runs the insert in its own transaction on the writable database and returns the row id from
     * SQLiteDatabase.insert, which is -1 when the row could not be inserted. Observers are
     * notified for the table whether or not a row went in.
     */
    public long insert(String table, ContentValues values) {
        long result;

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try {
            result = db.insert(table, null, values);
            ObservableCursor.notifyObservers(table);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * The selection is raw SQL with no bound arguments. A null selection deletes every row, and
     * the number of removed rows is returned. Observers are notified even when that number is 0.
     */
    public int delete(String table, String selection) {
        int result;

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try {
            result = db.delete(table, selection, null);
            ObservableCursor.notifyObservers(table);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Returns the number of rows changed. As with delete, a null selection applies to every row
     * and observers are notified regardless of the count.
     */
    public int update(String table, ContentValues values, String selection) {
        int result;

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try {
            result = db.update(table, values, selection, null);
            ObservableCursor.notifyObservers(table);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * The cursor comes from CursorFactory, so it is an ObservableCursor. It is returned unread
     * after the transaction ends; SQLiteCursor fetches rows when the caller first moves it, and
     * the caller is responsible for closing it.
     */
    public Cursor query(String table, String[] projection, String selection) {
        Cursor result;

        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();

        try {
            result = db.query(table, projection, selection, null, null, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return result;
    }

    public Cursor query(String table, String[] projection, String selection, String sortOrder) {
        Cursor result;

        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();

        try {
            result = db.query(table, projection, selection, null, null, null, sortOrder);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * limit is passed as text, for example "1" for a single row.
     */
    public Cursor query(String table, String[] projection, String selection, String sortOrder,
                        String limit) {
        Cursor result;

        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();

        try {
            result = db.query(table, projection, selection, null, null, null, sortOrder, limit);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * With distinct true, duplicate result rows across the projected columns are collapsed.
     */
    public Cursor query(boolean distinct, String table, String[] projection, String selection) {
        Cursor result;

        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();

        try {
            result = db.query(distinct, table, projection, selection, null, null, null, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Wraps every SQLiteCursor in an ObservableCursor, so register and unregister calls on any
     * query result reach the shared observer set.
     */
    public static class CursorFactory implements SQLiteDatabase.CursorFactory {
        public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable,
                                SQLiteQuery query) {
            return new ObservableCursor(new SQLiteCursor(masterQuery, editTable, query));
        }
    }

    /**
     * All instances share one static observer set. An observer registered through one cursor
     * therefore stays registered after that cursor is closed, and it hears about writes to every
     * table until it is unregistered through any cursor.
     */
    public static class ObservableCursor extends CursorWrapper {
        /**
         * Being a HashSet, it keeps one entry for an observer that is registered twice.
         */
        private static final Set<ContentObserver> sObservers = new HashSet<>();

        public ObservableCursor(Cursor cursor) {
            super(cursor);
        }

        public static void notifyObservers(String table) {
            Uri.Builder builder = new Uri.Builder();
            builder.authority("com.motorola.omni");
            builder.scheme("content");
            builder.path(table);

            synchronized (sObservers) {
                for (ContentObserver observer : sObservers) {
                    observer.dispatchChange(false, builder.build());
                }
            }
        }

        @Override
        public void registerContentObserver(ContentObserver observer) {
            synchronized (sObservers) {
                sObservers.add(observer);
            }
        }

        @Override
        public void unregisterContentObserver(ContentObserver observer) {
            synchronized (sObservers) {
                sObservers.remove(observer);
            }
        }
    }

    // Applies a delay between successive content change deliveries; changes arriving during
    // the delay are coalesced into a single later dispatch.
    public abstract static class Observer extends ContentObserver {
        /**
         * Length of the window after a delivered change during which further changes only set
         * mRefreshNeeded.
         */
        private static final long REFRESH_DELAY_MS = 2000;

        /**
         * Both this handler and the one passed to the ContentObserver constructor bind to the
         * looper of the thread that constructs the Observer, so that thread must have a Looper.
         */
        private static class RefreshHandler extends Handler {
            private static final int REFRESH_TOKEN = 1001;

            private WeakReference<Observer> mObserverRef = null;

            private RefreshHandler(Observer observer) {
                // Use a weak reference so the handler does not keep the observer alive
                mObserverRef = new WeakReference<Observer>(observer);
            }

            /**
             * When the window ends, clears the lock and, if changes arrived in the meantime,
             * dispatches one change with selfChange true and no URI. That dispatch re-enters
             * onChange, which opens a new window. If the observer has already been garbage
             * collected, the message does nothing.
             */
            @Override
            public void handleMessage(Message msg) {
                Observer observer = mObserverRef.get();
                if (observer != null) {
                    observer.mRefreshLocked = false;
                    if (observer.mRefreshNeeded) {
                        observer.mRefreshNeeded = false;
                        observer.dispatchChange(true, null);
                    }
                }
            }
        }

        private RefreshHandler mRefreshHandler = new RefreshHandler(this);
        private boolean mRefreshLocked = false;
        private boolean mRefreshNeeded = false;

        public Observer() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        /**
         * The first change in a window sets the lock, schedules the unlock message after
         * REFRESH_DELAY_MS and calls onContentChange right away. Later changes in the window only
         * set mRefreshNeeded, and their URIs are dropped. Example: changes at 0, 500 and 1500 ms
         * give one onContentChange at 0 ms with the first URI and another at about 2000 ms with a
         * null URI.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // After stop, mRefreshHandler is null, so every change is logged and ignored.
            if (mRefreshHandler == null) {
                Log.e(LOGTAG, "Ignoring a change on a dead observer");
            } else if (mRefreshLocked == false) {
                mRefreshLocked = true;
                mRefreshHandler.sendEmptyMessageDelayed(RefreshHandler.REFRESH_TOKEN,
                        REFRESH_DELAY_MS);
                onContentChange(selfChange, uri);
            } else {
                mRefreshNeeded = true;
            }
        }

        /**
         * Drops a pending refresh; later changes are ignored.
         */
        public void stop() {
            // Removing the queued message also drops any change that arrived during the current
            // window. Nothing sets mRefreshHandler again, so a stopped observer cannot be
            // restarted.
            if (mRefreshHandler != null) {
                mRefreshHandler.removeMessages(RefreshHandler.REFRESH_TOKEN);
                mRefreshHandler = null;
            }
        }

        /**
         * Called for the first change of each window with that change's URI, and for a coalesced
         * change with a null URI, so implementations must handle null.
         */
        public abstract void onContentChange(boolean selfChange, Uri uri);
    }
}
