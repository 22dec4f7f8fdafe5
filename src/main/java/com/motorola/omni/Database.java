/*
 * Keeps one process-wide database helper built on CommonDB and migrates stored data when the
 * schema is upgraded. Each migration runs for every old version at or below its threshold, so an
 * old database goes through all later steps in order: device ids from uuids, workout lap data,
 * local workouts, then UTC timestamps for steps and passive_data.
 */
package com.motorola.omni;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.motorola.omni.common.CommonDB;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.fitness.WorkoutManager;

import java.util.UUID;

/**
 * Provides the database access.
 */

public class Database extends CommonDB {

    private static Database sSelf = null;
    private Context mContext;

    private Database(Context context) {
        super(context);
        // The application context is kept, so the singleton does not hold on to an activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Returns the singleton instance, creating it on first use.
     * @param context The context to use.
     */
    public static synchronized Database getInstance(Context context) {
        // Only the first caller's context is used; later contexts are ignored.
        if (sSelf == null) {
            sSelf = new Database(context);
        }
        return sSelf;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);

        // The thresholds stack: upgrading from version 15 runs the steps for 16, 17 and 20, but
        // not the device id step.
        if (oldVersion <= 10) {
            addDeviceId(db, "steps");
            addDeviceId(db, "passive_data");
            addDeviceId(db, "averages");
            addDeviceId(db, "workouts");
        }
        if (oldVersion <= 16) {
            CommonUtils.updateLapDataForWorkouts(mContext, db);
        }

        if (oldVersion <= 17) {
            appendLocal(db);
        }

        if (oldVersion <= 20) {
            SystemClock.elapsedRealtime();
            CommonUtils.updateUtcTimestamps(db, "steps");
            CommonUtils.updateUtcTimestamps(db, "passive_data");
        }
    }

    private void appendLocal(SQLiteDatabase db) {
        WorkoutManager.getInstance(mContext).appendLocal(db);
    }

    /** Fills the device_id column of every row from the row's uuid. */
    private void addDeviceId(SQLiteDatabase db, String table) {
        Cursor cursor = db.query(table, new String[]{"_id", "uuid"},
                null, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    final long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    final String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                    // UUID.fromString throws on a null or malformed uuid, which ends the upgrade
                    // at that row.
                    UUID uid = UUID.fromString(uuid);
                    long deviceId = 0;
                    if (uid != null) {
                        // The device id is the high 64 bits of the row's uuid.
                        deviceId = uid.getMostSignificantBits();
                    }

                    ContentValues values = new ContentValues();
                    values.put("device_id", deviceId);
                    db.update(table, values, "_id = " + Long.toString(id), null);
                } while (cursor.moveToNext());
            }
            // The cursor is closed only after every row has been updated.
            cursor.close();
        }

    }
}
