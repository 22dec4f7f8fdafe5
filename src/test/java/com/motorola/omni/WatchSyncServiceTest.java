/*
 * Robolectric tests that move health data between the watch and phone sides of the app over the
 * wearable data layer. run switches the role with PairedDevices.be, connects a new GoogleApiClient
 * so the data layer hands over what it holds for that node, and drain then runs each started
 * WatchSyncService or PhoneSyncService intent at once, recording its action in handled. Tests call
 * run("watch") and run("phone") in turn, each answering what the previous one published, so the
 * number and order of these calls is part of each scenario. setUp clears static singletons, points
 * the omni.wear.dir property at a fresh temporary directory and runs UpgradeService; tearDown
 * clears the properties.
 */
package com.motorola.omni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.sync.SyncDb;
import com.motorola.omni.common.sync.SyncStatus;
import com.motorola.omni.fitness.WorkoutManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Watch and phone sync over the wearable data layer. One app plays both devices in turn; they
 * share one database here, so what the phone receives is checked after the watch's rows are gone.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchSyncServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp once the singletons are cleared; tests read and write it directly to play
     * either device's rows.
     */
    private Database db;
    /** The actions of the sync services started so far. */
    private final List<String> handled = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // singletons outlive a test's application
        WatchData.reset();
        ReflectionHelpers.setStaticField(SyncDb.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WearableInfoStore.class, "sMe", null);
        ReflectionHelpers.setStaticField(WorkoutManager.class, "sInstance", null);
        db = Database.getInstance(app);
        // Each test gets a new, empty temporary directory under this property, and tearDown clears
        // the property again.
        System.setProperty("omni.wear.dir", Files.createTempDirectory("wear").toString());
        // the watch's database has been upgraded (PhoneSyncService waits for it)
        Robolectric.buildService(UpgradeService.class).create().get().onHandleIntent(new Intent());
    }

    @After
    public void tearDown() {
        // All three properties are cleared, including the node and capabilities, so no value set
        // during a test carries into the next.
        System.clearProperty("omni.wear.dir");
        System.clearProperty("omni.wear.node");
        System.clearProperty("omni.wear.capabilities");
    }

    /** Makes this run the given device, takes what the data layer has for it and runs the sync services. */
    private void run(String node) {
        be(node);
        // A new client is built and connected on each run; this connection is where the data layer
        // delivers the items waiting for the current node, and drain then runs the services they
        // started.
        new GoogleApiClient.Builder(app).addApi(Wearable.API).build().blockingConnect();
        drain();
    }

    private void be(String node) {
        PairedDevices.be(app, node);
    }

    private void drain() {
        // Each started service is taken off the queue. Services started while another is being
        // handled join the same queue and run in the same loop, and starts of any other service
        // are dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String service = intent.getComponent().getClassName();
            if (service.equals(WatchSyncService.class.getName())) {
                handled.add(intent.getAction());
                // onHandleIntent runs on this thread, so by the next pass of the loop the work and
                // any further service starts are already done.
                Robolectric.buildService(WatchSyncService.class, intent).create().get().onHandleIntent(intent);
            } else if (service.equals(PhoneSyncService.class.getName())) {
                handled.add(intent.getAction());
                Robolectric.buildService(PhoneSyncService.class, intent).create().get().onHandleIntent(intent);
            }
        }
    }

    /**
     * Takes key, value pairs: a String value is stored as a string, and any other value must be a
     * Number and is stored as a long, so values("steps", 1234) gives steps = 1234L; the argument
     * count must be even.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof String) {
                values.put((String) pairs[i], (String) pairs[i + 1]);
            } else {
                values.put((String) pairs[i], ((Number) pairs[i + 1]).longValue());
            }
        }
        return values;
    }

    private String query(String table, String column, String selection) {
        // group_concat joins the column over all matching rows with commas, so "250,10" means two
        // rows. With no match it yields one row holding NULL, which getString returns as null; a
        // null selection takes every row.
        Cursor c = db.query(table, new String[] { "group_concat(" + column + ")" }, selection);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void watchStepsAndWorkoutReachThePhone() throws Exception {
        long now = System.currentTimeMillis();
        // a pedometer row (MotoSensorListener) and a finished workout (WorkoutSession)
        db.insert("steps", values("timestamp", now, "utc_timestamp", now, "steps", 1234, "calories", 50,
                "distance", 900, "healthy_minutes", 12, "fresh_boot", 0, "device_id", Utils.getDeviceId()));
        // A finished workout whose plot_hr names the file written below; none of the other plot
        // names has a file in this test.
        db.insert("workouts", values("uuid", "a0000000-0000-0001-0000-000000000002", "timestamp", now - 3600000,
                "type", 1, "duration", 1800000, "summary", "{}", "key_times", "[]", "laps", "[]",
                "plot_hr", "workout_hr_1", "plot_cal", "workout_cal_1", "plot_steps", "workout_steps_1",
                "plot_distance", "workout_dist_1", "plot_pace", "workout_pace_1", "device_id", 1));
        // The heart-rate plot file the phone must receive; its bytes are compared after the
        // watch's copy has been deleted.
        File plot = new File(app.getFilesDir(), "workout_hr_1");
        FileOutputStream out = new FileOutputStream(plot);
        out.write("80,90,100".getBytes());
        out.close();

        // the phone app starts its sync, the watch answers, the phone asks, the watch sends
        be("phone");
        // As the phone, startDataInitIfNeeded starts the sync services, and drain runs them before
        // the watch takes its first turn.
        WatchSyncService.startDataInitIfNeeded(app);
        drain();
        run("watch");
        run("phone");
        run("watch");
        // the phone has a database of its own (its steps rows carry a uuid)
        db.delete("workouts", null);
        // With the watch's workout row and plot file gone, the row and file found after the last
        // phone run can only have come through the sync.
        assertTrue(plot.delete());
        run("phone");

        // Phone copies are the rows with a uuid and the watch's own row has none, so 1234 here is
        // the copied value.
        assertEquals("1234", query("steps", "steps", "uuid IS NOT NULL"));
        assertEquals("1800000", query("workouts", "duration", "uuid = 'a0000000-0000-0001-0000-000000000002'"));
        assertEquals("80,90,100", new String(Files.readAllBytes(plot.toPath())));
    }

    @Test
    public void phoneResumesFromItsLastSyncedRowIdAndMark() {
        // Two hours back, so t, t + 500, t + 1000 and t + 2000 all lie in the past.
        long t = System.currentTimeMillis() - 7200000;
        // the phone has the watch's rows up to b (its rows carry a uuid; here they share the table)
        long copy = db.insert("steps", values("uuid", "", "timestamp", t + 1000, "steps", 200));
        db.insert("steps", values("timestamp", t, "steps", 100, "device_id", Utils.getDeviceId()));
        long b = db.insert("steps", values("timestamp", t + 1000, "steps", 200, "device_id", Utils.getDeviceId()));
        // The copy's uuid takes the device id as its high bits and b's row id as its low bits,
        // naming the watch row it copies.
        db.update("steps", values("uuid", new UUID(Utils.getDeviceId(), b).toString()), "_id = " + copy);
        // The stored status says the phone has the watch's steps up to row id b (the key) and
        // timestamp t + 1000 (the mark).
        SyncStatus status = new SyncStatus();
        status.setSource("watch");
        status.setDataType("steps");
        status.setDataKey(Long.toString(b));
        status.setDataMark(Long.toString(t + 1000));
        SyncDb.getInstance(app).storeSyncStatus(status);
        // the watch counts on in row b, starts row c (after the clock was set back) and announces its steps
        db.update("steps", values("steps", 250, "timestamp", t + 2000), "_id = " + b);
        // Row c has a later _id but a timestamp before the mark, so only its row id shows that it
        // is new.
        long c = db.insert("steps", values("timestamp", t + 500, "steps", 10, "device_id", Utils.getDeviceId()));
        be("watch");
        // As the watch, posting a steps update starts the service that drain runs, and the three
        // runs after it carry the exchange through.
        Utils.postDataUpdateNotification(app, "steps");
        drain();
        run("phone");
        run("watch");
        run("phone");

        // The copy of b now holds 250 and c's copy holds 10; the row of 100, which comes before b,
        // is never copied.
        assertEquals("250,10", query("steps", "steps", "uuid IS NOT NULL"));
        status = SyncDb.getInstance(app).getSyncStatus("watch", "steps");
        // The key moves to c, the highest row id sent, while the mark moves to t + 2000, the
        // latest timestamp, not to c's t + 500.
        assertEquals(Long.toString(c), status.getDataKey());
        assertEquals(Long.toString(t + 2000), status.getDataMark());
    }

    @Test
    public void workoutDeletedOnThePhoneIsDeletedOnTheWatch() throws Exception {
        long start = System.currentTimeMillis() - 7200000;
        ContentValues workout = values("uuid", "a0000000-0000-0001-0000-000000000021", "timestamp", start,
                "type", 1, "plot_hr", "workout_hr_2");
        db.insert("workouts", workout);
        File plot = new File(app.getFilesDir(), "workout_hr_2");
        assertTrue(plot.createNewFile());

        // the user deletes the workout on the phone (WorkoutManager.deleteWorkout)
        be("phone");
        // Flags the workout that began at start as deleted on the phone side, in the way the
        // phone's delete does.
        CommonUtils.updateIsDeletedForPhone(db, start);
        Utils.postDataUpdateNotification(app, "workout_delete_ops");
        drain();
        run("watch");
        run("phone");
        run("watch");
        // null because group_concat over no rows gives NULL: the watch's row and its plot file are
        // both removed.
        assertEquals(null, query("workouts", "uuid", null));
        assertFalse(plot.exists());
        // the phone's copy, still flagged, is marked as deleted on the watch
        workout.put("is_deleted", 1);
        // Inserted after the watch has run, so it stands for the phone's copy that still carries
        // is_deleted = 1 when the phone runs again.
        db.insert("workouts", workout);
        run("phone");
        assertEquals("3", query("workouts", "is_deleted", null));
    }

    @Test
    public void watchThatLostItsIdentityPublishesItAgain() {
        // The data item the watch publishes to make its identity known.
        Uri identity = Uri.parse("wear://watch/com.motorola.omni.common.Data/SyncIdentity");
        GoogleApiClient client = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        be("watch");
        // As the watch, the init run publishes the identity item, which the first assertion finds.
        PhoneSyncService.startDataInitIfNeeded(app);
        drain();
        assertNotNull(Wearable.DataApi.getDataItem(client, identity).await().getDataItem());

        // From here on, only the actions the deletion causes are recorded.
        handled.clear();
        // Deleting the item makes the watch handle an update and then an init that publishes the
        // item again; the assertion checks both actions and their order.
        Wearable.DataApi.deleteDataItems(client, identity).await();
        drain();
        assertNotNull(Wearable.DataApi.getDataItem(client, identity).await().getDataItem());
        assertEquals(Arrays.asList("com.motorola.omni.PhoneSyncService.Action.DataSyncUpdate",
                "com.motorola.omni.PhoneSyncService.Action.DataSyncInit"), handled);
    }

    @Test
    public void settingChangedOnTheWatchReachesThePhone() {
        SettingsManager settings = SettingsManager.getInstance();
        be("watch");
        // Changing a setting as the watch starts exactly one SyncSetting service, and the watch
        // keeps its own new value.
        settings.setMetricSystem(app, false);
        drain();
        assertEquals(Arrays.asList("com.motorola.omni.PhoneSyncService.Action.SyncSetting"), handled);
        assertFalse(settings.isMetricSystem(app));

        settings.onSettingSync(app, "MetricSystem", true); // the phone's own value
        // After the phone's turn the value is false again, so the watch's false has replaced the
        // phone's true.
        run("phone");
        assertFalse(settings.isMetricSystem(app));
    }
}
