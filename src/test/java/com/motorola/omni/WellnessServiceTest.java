/*
 * Robolectric tests of the watch's all-day tracking, where WellnessService and MotoSensorListener
 * turn pedometer and heart-rate sensor events into rows of the steps and passive_data tables.
 * Events go either through the shadow sensor manager to every registered listener or straight to a
 * MotoSensorListener. Each event is followed by WatchDevice.settle before rows are read back with
 * lastRow and count. A start request runs UpgradeService before WellnessService, and alarms are
 * found through ShadowAlarmManager by the action of their intent. WatchDevice.setUp prepares the
 * device and returns a time zone that tearDown sets back as the default.
 */
package com.motorola.omni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.sync.SyncContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/** Passive all-day tracking on the watch. */
@RunWith(RobolectricTestRunner.class)
public class WellnessServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These fields are built for each test instance, so each test reads the sensor manager of its
     * own application.
     */
    private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final ShadowSensorManager sensors = shadowOf(sensorManager);
    private TimeZone zone;

    @Before
    public void setUp() {
        zone = WatchDevice.setUp(app);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void sensorEventsBecomeStepAndPassiveRows() throws Exception {
        // the launcher starts the service
        WellnessService.start(app, WellnessService.ACTION_START_FROM_UI);
        // The start request only queues services; they run here, the upgrade first.
        runStartRequest();

        // Totals are cumulative: 1250 − 1000 = 250 steps, 900 − 700 = 200 distance, 52 − 40 = 12
        // calories and 7 − 5 = 2 healthy minutes, the values the steps row must hold.
        pedometer(1000, 700, 40, 5);
        pedometer(1250, 900, 52, 7);
        long hrTime = System.currentTimeMillis();
        // The event's timestamp is in nanoseconds (hrTime × 1,000,000), and the row must store it
        // back as hrTime in milliseconds along with a heart rate of 72.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensorManager.getDefaultSensor(65538))
                .setValues(new float[] {10, 2, 72, 3, 1}).setTimestamp(hrTime * 1000000L).build());
        WatchDevice.settle();
        // Advances the main looper's clock by six seconds so that delayed main-thread work posted
        // after the events runs before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        // the sensor's totals count from the first reading
        ContentValues row = lastRow("steps");
        assertEquals(250, (int) row.getAsInteger("steps"));
        assertEquals(200, (int) row.getAsInteger("distance"));
        assertEquals(12, (int) row.getAsInteger("calories"));
        assertEquals(2, (int) row.getAsInteger("healthy_minutes"));
        row = lastRow("passive_data");
        assertEquals(72, (int) row.getAsInteger("heart_rate"));
        assertEquals(hrTime, (long) row.getAsLong("timestamp"));
        // the phone is told that both tables changed
        Set<String> requests = new HashSet<>();
        // Every queued service start is consumed; only status requests are kept, by id, in a set
        // so that their order and any repeats do not count.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if ("com.motorola.omni.PhoneSyncService.Action.DataSyncStatusRequest".equals(i.getAction())) {
                Bundle request = i.getBundleExtra("com.motorola.omni.PhoneSyncService.Extra.SyncStatusRequests");
                requests.add(SyncContract.SyncStatusRequest.fromBundle(request).getId());
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("steps", "passive_hr")), requests);
    }

    @Test
    public void bootStartsTrackingOnlyWithTheBodySensorsPermission() throws Exception {
        // Without the permission, a boot must not start UpgradeService and must set an alarm to
        // check again.
        shadowOf(app).denyPermissions(Manifest.permission.BODY_SENSORS);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        WatchDevice.settle();
        assertNull(WatchDevice.nextStartedService(app, UpgradeService.class));
        // the permission is checked again in an hour
        assertTrue(alarmAt("com.motorola.omni.TRACK_SENSOR_PERMISSION") - System.currentTimeMillis() > 59 * 60000L);

        // A second boot, now with the permission granted, goes through the normal start.
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        WatchDevice.settle();
        runStartRequest();
        assertFalse(sensors.getListeners().isEmpty());
        // and the nightly clean-up is set for midnight
        Calendar midnight = Calendar.getInstance();
        // The clean-up alarm's intent has no action, so alarmAt(null) finds it, and its time must
        // be the start of tomorrow.
        midnight.add(Calendar.DATE, 1);
        assertEquals(CommonUtils.getStartOfDay(midnight, midnight.getTimeInMillis()), alarmAt(null));
    }

    @Test
    public void offScreenPedometerWaitsForTheHourlyAlarm() throws Exception {
        // Started directly with flags 0 and start id 1, without UpgradeService and before any
        // on-screen broadcast.
        Robolectric.buildService(WellnessService.class).create().startCommand(0, 1);
        // The service's listener, which must be registered for the pedometer.
        SensorEventListener listener = sensors.getListeners().get(0);
        Sensor pedometer = sensorManager.getDefaultSensor(65537);
        assertTrue(sensors.hasListener(listener, pedometer));

        // off screen, one reading is taken and the pedometer is switched off till the alarm
        pedometer(500, 300, 10, 1);
        assertFalse(sensors.hasListener(listener, pedometer));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The steps-update alarm must be at least 59 minutes away; its intent is broadcast now
        // instead of waiting, and that must register the pedometer again.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (WellnessService.ACTION_UPDATE_STEPS.equals(intent.getAction())) {
                assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() > 59 * 60000L);
                app.sendBroadcast(intent);
            }
        }
        WatchDevice.settle();
        assertTrue(sensors.hasListener(listener, pedometer));

        // while the app is on screen it keeps counting
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Utils.ACTION_APP_ON_SCREEN));
        pedometer(520, 310, 11, 1);
        assertTrue(sensors.hasListener(listener, pedometer));
    }

    @Test
    public void sensorResetsAndNewHoursKeepTheDayTotal() throws Exception {
        // a woman of 30, 165 cm and 60 kg burns 1320.25 kcal a day at rest
        CommonUtils.setUserProfile(app, Calendar.getInstance().get(Calendar.YEAR) - 30, 1, 0, 165, 60);
        // The listener is called directly, without the service, so each reading below is handled
        // in the order given.
        MotoSensorListener listener = new MotoSensorListener(app);
        Database db = Database.getInstance(app);
        listener.onSensorChanged(pedometerEvent(1000, 700, 40, 5));
        // a falling calorie total without a step reset keeps the last value
        listener.onSensorChanged(pedometerEvent(1300, 900, 30, 8));
        WatchDevice.settle();
        // 1300 − 1000 = 300 steps go into the same row; the calorie total fell from 40 to 30 with
        // no step reset, so the row keeps its 0 calories.
        assertEquals(1, count("steps"));
        assertEquals(0, (int) lastRow("steps").getAsInteger("calories"));
        assertEquals(300, (int) lastRow("steps").getAsInteger("steps"));

        // the sensor restarted: a fresh row counts from its new totals
        listener.onSensorChanged(pedometerEvent(100, 50, 5, 0));
        listener.onSensorChanged(pedometerEvent(400, 250, 25, 2));
        // Totals below the last reading start a new row marked fresh_boot, counting 400 − 100 =
        // 300 steps from the new baseline.
        WatchDevice.settle();
        assertEquals(2, count("steps"));
        assertEquals(1, (int) lastRow("steps").getAsInteger("fresh_boot"));
        assertEquals(300, (int) lastRow("steps").getAsInteger("steps"));

        // an hour later readings go to a new row
        db.getWritableDatabase().execSQL("UPDATE steps SET timestamp = timestamp - 3600000, utc_timestamp = utc_timestamp - 3600000");
        // 600 − 400 = 200 steps go to a third row, which is not marked fresh_boot.
        listener.onSensorChanged(pedometerEvent(600, 400, 35, 4));
        WatchDevice.settle();
        assertEquals(3, count("steps"));
        assertEquals(0, (int) lastRow("steps").getAsInteger("fresh_boot"));

        // more than 10 steps a second is a sensor reset, not walking
        SystemClock.sleep(1000);
        listener.onSensorChanged(pedometerEvent(5600, 400, 35, 4));
        WatchDevice.settle();
        assertEquals(4, count("steps"));

        // Day totals add the rows: steps 300 + 300 + 200 + 0 = 800, distance 200 + 200 + 150 =
        // 550, calories 0 + 20 + 10 = 30 and healthy minutes 3 + 2 + 2 = 7; the reset row adds
        // nothing.
        ContentValues day = CommonUtils.getDailyStepsData(app, db, System.currentTimeMillis());
        assertEquals(800, (long) day.getAsLong("steps"));
        assertEquals(550, (long) day.getAsLong("distance"));
        assertEquals(30, (long) day.getAsLong("calories"));
        assertEquals(7, (long) day.getAsLong("healthy_minutes"));
        // half of it by noon, with the 30 % the day's activity adds
        assertEquals(858, (long) day.getAsLong("rmr_calories"));
    }

    /** Runs a start request: UpgradeService first, then the WellnessService it hands on to. */
    private void runStartRequest() {
        // UpgradeService runs first with the intent it was started with, and WellnessService is
        // then built from its own queued start.
        Intent upgrade = WatchDevice.nextStartedService(app, UpgradeService.class);
        Robolectric.buildService(UpgradeService.class, upgrade).create().get().onHandleIntent(upgrade);
        Robolectric.buildService(WellnessService.class, WatchDevice.nextStartedService(app, WellnessService.class))
                .create().startCommand(0, 1);
    }

    /** The time of the alarm whose intent has this action. */
    private long alarmAt(String action) {
        // Actions are matched with TextUtils.equals, so null finds an alarm whose intent has no
        // action; the first match wins and -1 means none matched.
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (TextUtils.equals(action, shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm.getTriggerAtMs();
            }
        }
        return -1;
    }

    /**
     * The sensor values are laid out as steps, distance, three zeros, healthy minutes and
     * calories, an order unlike that of the parameters.
     */
    private SensorEvent pedometerEvent(float steps, float distance, float calories, float healthyMinutes) {
        return SensorEventBuilder.newBuilder().setSensor(sensorManager.getDefaultSensor(65537))
                .setValues(new float[] {steps, distance, 0, 0, 0, healthyMinutes, calories}).build();
    }

    /**
     * Sends the event to every registered listener and lets the resulting work settle.
     */
    private void pedometer(float steps, float distance, float calories, float healthyMinutes) throws Exception {
        sensors.sendSensorEventToListeners(pedometerEvent(steps, distance, calories, healthyMinutes));
        WatchDevice.settle();
    }

    private ContentValues lastRow(String table) {
        // The selection "1" matches every row, and the text after it sorts by _id descending and
        // keeps one row, the last one inserted.
        Cursor c = Database.getInstance(app).query(table, null, "1 ORDER BY _id DESC LIMIT 1");
        c.moveToFirst();
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, values);
        c.close();
        return values;
    }

    private int count(String table) {
        Cursor c = Database.getInstance(app).query(table, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
