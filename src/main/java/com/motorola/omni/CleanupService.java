/*
 * Runs a daily background pass that refreshes averages and prunes stored history older than 90
 * days, then re-arms an alarm for the next local midnight so the pass repeats. Passive data is
 * deleted by timestamp alone. Step data is deleted only when no cloud-restore timestamp is
 * recorded, cutting at a fresh-boot record before the cutoff or, failing that, at 120 days.
 */
package com.motorola.omni;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.motorola.omni.common.CommonUtils;

import java.util.Calendar;

public class CleanupService extends IntentService {

    private static final String TAG = CleanupService.class.getSimpleName();

    public CleanupService() {
        super(TAG);
    }

    /**
     * Replaces any pending cleanup alarm: FLAG_CANCEL_CURRENT together with cancel leaves only the
     * alarm set here. RTC does not wake the device, so the service runs at the first wake after
     * midnight.
     */
    public static void scheduleCleanup(Context context) {
        // calculate next 12am
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Always moves to the following day's midnight, even when called just after midnight: at
        // 00:05 the alarm is set for the next day's 00:00.
        calendar.add(Calendar.DATE, 1);

        // start service at next 12am
        Intent intent = new Intent(context, CleanupService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context
                .ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long now = System.currentTimeMillis();
        long newEpoch = getNewEpoch();
        // getNewEpoch gives today's month and day in the year 2000; a clock earlier than that is
        // only logged, and cleanup still proceeds.
        if (now < newEpoch) {
            Log.e(TAG, "time reset detected, now is:" + now);
        }

        // Averages are refreshed before any rows are deleted.
        Utils.updateAverages(this);

        Database db = Database.getInstance(this);

        deletePassiveData(db, now);

        // delete active data only if no steps data has been restored from the cloud
        if (RestoreService.getRestorePrefTime(getApplicationContext(),
                "com.motorola.omni.Pref.RESTORED_STEPS_TIMESTAMP") <= 0) {
            deleteActiveData(db, now);
        }

        // schedule service for next day
        scheduleCleanup(this);
    }

    private void deletePassiveData(Database db, long now) {
        // keep 90 days of history
        long oldestTime = now - 7776000000L;
        // skip when the cutoff falls before the epoch
        if (oldestTime < 0) {
            return;
        }
        long deletedRows = db.delete("passive_data",
                "timestamp" + " < " + oldestTime);
        Log.v(TAG, "deleted rows:" + deletedRows);
    }

    private void deleteActiveData(Database db, long now) {
        // keep 90 days of history
        long oldestTime = now - 7776000000L;
        // skip when the cutoff falls before the epoch
        if (oldestTime < 0) {
            return;
        }
        boolean entryDeleted = false;

        // delete records before the latest fresh boot that took place before the cutoff
        Cursor cursor = db.query("steps",
                new String[]{"_id"},
                "timestamp" + " < " + oldestTime + " AND " + "fresh_boot" + " = "
                        + 1 + " ORDER BY " + "timestamp" + " DESC LIMIT 1");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Rows with a lower _id than this fresh-boot row and older than the cutoff are
                // removed; the fresh-boot row itself stays.
                long freshBootRecord = cursor.getLong(0);
                if (freshBootRecord > 0) {
                    entryDeleted = true;
                    long deletedRows = db.delete("steps",
                            "_id" + " < " + freshBootRecord + " AND " +
                                    "timestamp" + " < " + oldestTime);
                    Log.v(TAG, "deleted rows:" + deletedRows);
                }
            }
            cursor.close();
        }
        if (!entryDeleted) {
            // As a fallback, force deletion of entries older than 120 days
            long dbFirstTimestamp = CommonUtils.getFirstTimestampInDB(db,
                    "steps");
            // Runs only once the oldest step row is at least 120 days old.
            if ((now - dbFirstTimestamp) >= 10368000000L) {
                oldestTime = now - 10368000000L;
                cursor = db.query("steps",
                        new String[]{"_id", "timestamp"},
                        "timestamp" + " < " + oldestTime + " ORDER BY " + "timestamp"
                                + " DESC LIMIT 1");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // Deletes rows that come before the newest row older than 120 days,
                        // keeping that row itself.
                        long id = cursor.getLong(cursor.getColumnIndex("_id"));
                        long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                        long deletedRows = db.delete("steps",
                                "_id" + " < " + Long.toString(id) + " AND " +
                                        "timestamp" + " < " + Long.toString(timestamp));
                        Log.v(TAG, "force deleted rows:" + deletedRows);
                    }
                    cursor.close();
                }
            }
        }
    }

    /**
     * Keeps the current month and day but moves the date to midnight in the year 2000.
     */
    private long getNewEpoch() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 2000);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
