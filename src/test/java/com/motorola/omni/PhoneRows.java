/*
 * Writes step and workout rows into the app's Database as a watch sync would leave them, and gives
 * the tests shared setup: local midnight, a singleton reset and an onboarded start of
 * MainActivity. Each step row carries a local and a UTC timestamp derived from the same time. A
 * workout row names six plot files, and those files are written through CommonUtils before the row
 * is inserted. reset must run before each test, because Database and the manager singletons sit in
 * static fields and would otherwise keep the previous test's application and data.
 */
package com.motorola.omni;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.omni.analytics.CheckinManager;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.fitness.WorkoutManager;

import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.UUID;

/** Rows as the phone stores them after a sync from the watch, and the start of an onboarded phone. */
class PhoneRows {

    static long startOfToday() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Clearing hour, minute, second and millisecond gives local midnight in the default time
        // zone; every day offset in the tests starts here.
        return today.getTimeInMillis();
    }

    /** A watch's running totals of a day (fresh_boot: counted from 0 that day). */
    static void insertSteps(Context context, long time, int steps, int calories, int healthyMinutes) {
        ContentValues row = new ContentValues();
        row.put("timestamp", time);
        row.put("utc_timestamp", CommonUtils.convertToUtcTimestamp(Calendar.getInstance(), time));
        row.put("steps", steps);
        row.put("calories", calories);
        // Distance is three quarters of the steps in integer arithmetic, e.g. 4321 steps give
        // 12963 / 4 = 3240.
        row.put("distance", steps * 3 / 4);
        row.put("healthy_minutes", healthyMinutes);
        row.put("fresh_boot", 1);
        // device_id 1 marks a watch row; the restored row in PhoneDashboardTest uses -1 instead.
        row.put("device_id", 1);
        Database.getInstance(context).insert("steps", row);
    }

    /**
     * An outdoor run of 20 minutes and 3,300 m from start, sampled each minute, its route each 10 s,
     * with their files; returns its row id.
     */
    static int insertWorkout(Context context, long start) {
        // Twenty minutes, 1,200,000 ms, also used below as the row's timestamp and duration.
        long end = start + 20 * 60000;
        StringBuilder hr = new StringBuilder(), cal = new StringBuilder(), dist = new StringBuilder(),
                pace = new StringBuilder(), steps = new StringBuilder(), gps = new StringBuilder();
        // 21 samples, minute 0 through 20 inclusive, so the last ones reach the summary's figures:
        // heart rate 140, 240 calories, 3300 m (20 times 165) and 3200 steps.
        for (int i = 0; i <= 20; i++) {
            long t = start + i * 60000L;
            hr.append(t).append('|').append(120 + i).append('\n');
            cal.append(t).append('|').append(i * 12).append('\n');
            dist.append(t).append('|').append(i * 165).append('\n');
            pace.append(t).append('|').append(364).append('\n');
            steps.append(t).append('|').append(i * 160).append('\n');
        }
        // 121 fixes cover 1200 s, with latitude rising 0.0001 per fix.
        for (int i = 0; i <= 120; i++) { // a fix each 10 s
            gps.append(start + i * 10000L).append('|').append(41.88 + i * 0.0001).append("|-87.63\n");
        }
        gps.append("{\"latchTime\":\"0\"}\n");
        String key = Long.toString(start);
        // Files and plots pair up by index: the kind numbers passed to getPlotFileName follow the
        // order heart rate, calories, distance, pace, steps, route, and the plot_ columns below
        // take the files in that same order.
        String[] files = {CommonUtils.getPlotFileName(key, 1), CommonUtils.getPlotFileName(key, 2),
                CommonUtils.getPlotFileName(key, 4), CommonUtils.getPlotFileName(key, 5),
                CommonUtils.getPlotFileName(key, 3), CommonUtils.getPlotFileName(key, 6)};
        String[] plots = {hr.toString(), cal.toString(), dist.toString(), pace.toString(), steps.toString(),
                gps.toString()};
        for (int i = 0; i < files.length; i++) {
            CommonUtils.writeToPlotFile(context, files[i], plots[i], false);
        }
        ContentValues row = new ContentValues();
        // Built from start alone, the uuid repeats for the same start time, so two workouts with
        // one start share it.
        row.put("uuid", new UUID(1, start).toString());
        row.put("type", 0);
        row.put("goal_type", 0);
        row.put("goal_value", "0");
        row.put("lap_length", 1609);
        row.put("inout", 1);
        row.put("is_favorite", 0);
        row.put("goal_met", 0);
        row.put("timestamp", end);
        row.put("key_times", "[" + start + "," + end + "]");
        row.put("duration", end - start);
        row.put("summary", "{\"totalCalorie\":240,\"calibratedDistance\":0,\"gpsDistance\":3300,"
                + "\"sensorDistance\":3100,\"avgHR\":130,\"avgPace\":364,\"maxHR\":140,\"maxPace\":330,"
                + "\"HRZData\":[{\"zoneId\":1,\"duration\":300000,\"avgHR\":122},"
                + "{\"zoneId\":2,\"duration\":900000,\"avgHR\":134}]}");
        row.put("plot_hr", files[0]);
        row.put("plot_cal", files[1]);
        row.put("plot_distance", files[2]);
        row.put("plot_pace", files[3]);
        row.put("plot_steps", files[4]);
        row.put("gps_points", files[5]);
        row.put("laps", "1,585000,1609,364|2,585000,1609,364;1,364000,1000,364|2,364000,1000,364"
                + "|3,364000,1000,364");
        row.put("device_id", 1);
        row.put("sampling_rate", 60000);
        row.put("update_pending", 1);
        // The insert's long row id is narrowed to int.
        int id = (int) Database.getInstance(context).insert("workouts", row);
        WorkoutManager.getInstance(context).updateBestsStatsOnInsert(); // as a workout sync does
        // The bests update runs on the manager's background looper; idling that looper here
        // finishes it before the caller reads any stats.
        shadowOf(WorkoutManager.getInstance(context).getBackgroundHandler().getLooper()).idle();
        return id;
    }

    /** Drops the singletons that outlive a test's application. */
    static void reset() {
        // Reads the private static instance by reflection and closes it first, so the open
        // connection is released before the reference is dropped.
        Database db = ReflectionHelpers.getStaticField(Database.class, "sSelf");
        if (db != null) {
            db.close();
        }
        for (Class<?> type : new Class<?>[] {WorkoutManager.class, MotoAccountManager.class,
                UserProfileLoader.class, CheckinManager.class}) {
            // Each of these classes holds its instance in a static field named sInstance; clearing
            // it makes the next getInstance build a new one for the current application.
            ReflectionHelpers.setStaticField(type, "sInstance", null);
        }
        ReflectionHelpers.setStaticField(Database.class, "sSelf", null);
    }

    /** Starts the phone program after onboarding, as its launcher does; returns MainActivity. */
    static MainActivity startPhone(Context context) {
        // Without this flag MainActivity hands over to OnBoardingActivity; committing it first
        // lets the launch below end on the dashboard.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("com.motorola.omni.MainActivity.Pref.OnBoardingComplete", true).commit();
        // ProgramStart.start returns the top activity after following launches, so the cast
        // assumes MainActivity started no other screen.
        return (MainActivity) ProgramStart.start(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, MainActivity.class));
    }
}
