package com.motorola.omni;

import android.content.ContentValues;
import android.content.Context;

import com.motorola.omni.common.CommonUtils;

import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

/** The watch's database as the pedometer leaves it: one counter row at the start of a day. */
public class WatchData {

    /** Drops the database singleton, which outlives a test's application. */
    public static void reset() {
        Database old = ReflectionHelpers.getStaticField(Database.class, "sSelf");
        if (old != null) {
            old.close();
        }
        ReflectionHelpers.setStaticField(Database.class, "sSelf", null);
    }

    /** A fresh-boot row at the start of the day daysAgo days back (no resting calories by then). */
    public static void addDay(Context context, int daysAgo, int steps, int distance, int calories, int healthyMinutes) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysAgo);
        long start = CommonUtils.getStartOfDay(day, day.getTimeInMillis());
        ContentValues row = new ContentValues();
        row.put("timestamp", start);
        row.put("utc_timestamp", CommonUtils.convertToUtcTimestamp(null, start));
        row.put("steps", steps);
        row.put("distance", distance);
        row.put("calories", calories);
        row.put("healthy_minutes", healthyMinutes);
        row.put("fresh_boot", 1);
        row.put("device_id", Utils.getDeviceId());
        Database.getInstance(context).insert("steps", row);
    }
}
