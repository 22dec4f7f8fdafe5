/*
 * Checks the nightly insight run over synthetic step rows that beat every daily goal. Each test
 * writes rows to the steps table, marks the days to process through the waiting-list preference or
 * the last-update time, and drives either the service or its static entry point. It then counts
 * rows in the surveys, streaks and frequencies tables and reads the longest-streak preferences.
 * setUp clears the database singletons, sets the default zone to UTC, gives wear storage a new
 * temporary directory and runs async tasks inline; tearDown restores the zone and clears the
 * properties. A last test checks how a stale last-known location is reported.
 */
package com.motorola.omni.mlinsights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.motorola.omni.Database;
import com.motorola.omni.PairedDevices;
import com.motorola.omni.common.sync.SyncContract;
import com.motorola.omni.common.sync.SyncDb;
import com.motorola.omni.common.sync.SyncStatus;
import com.motorola.omni.mlinsights.utils.CheckInAlarmUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.Executor;

/** The nightly insight run turns the synced days' steps into surveys, streaks and frequencies. */
@RunWith(RobolectricTestRunner.class)
public class InsightGenerationIntentServiceTest {
    /**
     * One day in ms, 24 × 60 × 60 × 1000; stepping midnights by it lands on midnights in UTC,
     * which has no 23- or 25-hour days.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private Database db;
    private TimeZone mZone;

    @Before
    public void setUp() throws Exception {
        // the databases outlive a test's app
        ReflectionHelpers.setStaticField(Database.class, "sSelf", null);
        ReflectionHelpers.setStaticField(SyncDb.class, "sInstance", null);
        db = Database.getInstance(app);
        mZone = TimeZone.getDefault();
        // In UTC, Calendar midnights, DAY steps and yyyy-MM-dd strings all line up.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // A new directory per test under omni.wear.dir, cleared in tearDown, so nothing written
        // there carries over to the next test.
        System.setProperty("omni.wear.dir", Files.createTempDirectory("wear").toString());
        // Async tasks run on the calling thread, so a run's writes are done when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
        System.clearProperty("omni.wear.dir");
        System.clearProperty("omni.wear.node");
        System.clearProperty("omni.wear.capabilities");
    }

    /**
     * Counts matching rows through a one-column query; a null where counts them all, and the
     * cursor is closed even if counting throws.
     */
    private int count(String table, String where) {
        Cursor c = db.query(table, new String[] {"_id"}, where);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /** The watch's count for the day starting at the given midnight: over every daily goal. */
    private void addDay(long midnight) {
        ContentValues row = new ContentValues();
        row.put("uuid", "s" + midnight);
        // Noon of that day: midnight plus half of DAY, which still falls on the same date on a
        // 23-hour day.
        row.put("timestamp", midnight + DAY / 2);
        row.put("utc_timestamp", midnight + DAY / 2);
        // 12000 steps and 600 calories beat the 10000-step and 250-calorie goals named below; the
        // same row is written for every day.
        row.put("steps", 12000);
        row.put("calories", 600);
        row.put("distance", 9000);
        row.put("healthy_minutes", 40);
        row.put("fresh_boot", 1);
        row.put("device_id", 1);
        db.insert("steps", row);
    }

    /**
     * Calls onHandleIntent directly on this thread, so with inline async tasks the run has
     * finished on return.
     */
    private void run(Intent intent) {
        Robolectric.buildService(InsightGenerationIntentService.class, intent).create().get()
                .onHandleIntent(intent);
    }

    @Test
    public void nightlyRunWaitsForTheWatchThenWritesTheInsights() {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long today = midnight.getTimeInMillis();
        // the watch counted more than the goals (10000 steps, 250 cal) on each of the last 8 days
        for (int d = 1; d <= 8; d++) {
            addDay(today - d * DAY);
        }
        // Set to the earliest of the eight added days.
        app.getSharedPreferences("insight_sh_pref", 0).edit()
                .putLong("LAST_WAITING_LIST_UPDATED_TIME", today - 8 * DAY).commit();

        CheckInAlarmUtils.postCheckInAlarms(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The saved intent of the first scheduled alarm drives the service, so the test runs what
        // the alarm would deliver.
        Intent daily = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();

        // the watch has not synced: the days wait
        run(daily);
        assertEquals(0, count("surveys", null));

        // the watch is connected and the phone holds all the steps it published (mark 5)
        PairedDevices.be(app, "watch");
        // While this device acts as the watch, a steps update at mark 5 is put into the data layer
        // on the path that ends in phone.
        SyncContract.SyncDataUpdate update = new SyncContract.SyncDataUpdate();
        update.setId("steps");
        update.setSyncMark("5");
        PutDataMapRequest item = PutDataMapRequest.create(
                "/com.motorola.omni.common.Data/SyncDataUpdated/steps/phone");
        item.getDataMap().putDataMap("com.motorola.omni.common.Key.SyncData",
                DataMap.fromBundle(update.getAsBundle()));
        GoogleApiClient client = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        client.blockingConnect();
        Wearable.DataApi.putDataItem(client, item.asPutDataRequest()).await();
        // Back as the phone, the stored sync status records that the watch's steps reached mark 5,
        // the same mark as the published item; only after this does a run write surveys.
        PairedDevices.be(app, "phone");
        SyncStatus status = new SyncStatus();
        status.setSource("watch");
        status.setDataType("steps");
        status.setDataMark("5");
        SyncDb.getInstance(app).storeSyncStatus(status);
        run(daily);

        // One survey per waiting day: eight days, eight rows.
        assertEquals(8, count("surveys", null));
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
        String yesterday = date.format(today - DAY);
        String firstDay = date.format(today - 8 * DAY);
        assertEquals(1, count("streaks", "variable = 'EOD_STEPS' AND value = 'HIGHER' AND length = 8"
                + " AND start_date = '" + firstDay + "' AND end_date = '" + yesterday + "'"));
        assertEquals(1, count("streaks", "variable = 'EOD_CAL' AND value = 'HIGHER' AND length = 8"));
        // the week up to the Sunday among them: goals met on every day checked in
        Cursor c = db.query("frequencies", new String[] {"end_date", "observed_days", "checked_in_days"},
                "variable = 'EOD_STEPS' AND value = 'HIGHER'");
        assertTrue(c.moveToFirst());
        // Steps back from yesterday to the nearest Sunday at or before it; eight consecutive days
        // always hold one, e.g. if yesterday was a Wednesday it moves back three days.
        Calendar sunday = Calendar.getInstance();
        sunday.setTimeInMillis(today - DAY);
        while (sunday.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            sunday.add(Calendar.DATE, -1);
        }
        assertEquals(date.format(sunday.getTime()), c.getString(0));
        // Observed days equal checked-in days: the step goal was met on each day counted that
        // week.
        assertEquals(c.getInt(2), c.getInt(1));
        c.close();
        assertNull(app.getSharedPreferences("insight_sh_pref", 0).getStringSet("waiting_list", null));
    }

    @Test
    public void aMissedDayBreaksTheStreakAndSundayClosesTheWeek() throws Exception {
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
        Set<String> days = new TreeSet<>();
        // Monday 4 March 2024 to Monday 11 March; on Wednesday the 6th the goals were missed
        for (int d = 4; d <= 11; d++) {
            String day = String.format("2024-03-%02d", d);
            days.add(day);
            // The missed day stays in the waiting list but has no step row, so its week counts
            // seven days checked in and six observed.
            if (d != 6) {
                addDay(date.parse(day).getTime());
            }
        }
        app.getSharedPreferences("insight_sh_pref", 0).edit().putStringSet("waiting_list", days).commit();
        // Static entry point called directly with true; the waiting list set above decides which
        // days are processed.
        InsightGenerationIntentService.insightGeneration(app, true);

        // The missing day splits the eight into a two-day streak before it and a five-day streak
        // after it.
        assertEquals(2, count("streaks", "variable = 'EOD_STEPS'"));
        assertEquals(1, count("streaks", "variable = 'EOD_STEPS' AND length = 2"
                + " AND start_date = '2024-03-04' AND end_date = '2024-03-05'"));
        assertEquals(1, count("streaks", "variable = 'EOD_STEPS' AND length = 5"
                + " AND start_date = '2024-03-07' AND end_date = '2024-03-11'"));
        assertEquals(5, app.getSharedPreferences("longest_streak_prefs", 0).getInt("LONGEST_STREAK_EOD_STEPS", 0));
        // The details string holds the end date, then the start date, of the five-day streak,
        // joined by '|'.
        assertEquals("2024-03-11|2024-03-07", app.getSharedPreferences("longest_streak_prefs", 0)
                .getString("LONGEST_STREAK_DETAILS_EOD_STEPS", null));
        // the week is written once, when its Sunday is processed; Monday the 11th starts the next one
        assertEquals(1, count("frequencies", "variable = 'EOD_HM' AND value = 'HIGHER' AND observed_days = 6"
                + " AND checked_in_days = 7 AND start_date = '2024-03-04' AND end_date = '2024-03-10'"));
        assertEquals(3, count("frequencies", null));
    }

    @Test
    public void aStreakRunsOnAcrossTheSpringForward() throws Exception {
        // clocks go forward on Sunday 10 March 2024, so that day has 23 hours; the streak starts on it
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        // Created after the zone change, so it parses each date as local midnight in Chicago.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
        Set<String> days = new TreeSet<>();
        // Day boundaries come from parsed dates rather than DAY steps, since the first midnight is
        // only 23 hours before the next; all four days must still form one streak.
        for (int d = 10; d <= 13; d++) {
            String day = String.format("2024-03-%02d", d);
            days.add(day);
            addDay(date.parse(day).getTime());
        }
        app.getSharedPreferences("insight_sh_pref", 0).edit().putStringSet("waiting_list", days).commit();
        InsightGenerationIntentService.insightGeneration(app, true);

        assertEquals(1, count("streaks", "variable = 'EOD_STEPS'"));
        assertEquals(1, count("streaks", "variable = 'EOD_STEPS' AND length = 4"
                + " AND start_date = '2024-03-10' AND end_date = '2024-03-13'"));
    }

    @Test
    public void aCachedFixHoursOldIsSentAsNoLocation() {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(41.88);
        fix.setLongitude(-87.63);
        fix.setTime(System.currentTimeMillis() - 3 * 3600000L);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        final List<Intent> sent = new ArrayList<>();
        // Records each local broadcast on the location action so its extras can be read after the
        // service runs.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("com.motorola.omni.mlsurveys.action_location_service_broadcast"));

        Robolectric.buildService(LocationIntentService.class).create().get().onHandleIntent(new Intent());
        // LocalBroadcastManager delivers on the main looper, so idling hands any pending broadcast
        // to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // The coordinates are still sent, as strings, but the status extra is false for the
        // three-hour-old fix.
        assertEquals("41.88", sent.get(0).getStringExtra("latitude"));
        assertFalse(sent.get(0).getBooleanExtra("EXTRA_LOCATION_DATA_STATUS", true));
    }
}
