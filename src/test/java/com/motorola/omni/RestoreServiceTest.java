/*
 * Checks the cloud restore from start to finish against a server rig that the test seeds with
 * backups. Each test first stores JSON backups with rig.backup, then starts the restore. It hands
 * rig.runServices a condition that marks a phase as done, together with the service classes in
 * SERVICES. Server pushes are fed to the push listener by hand between phases. The tests end by
 * reading the restored rows straight from the database. A fresh rig is built before each test and
 * stopped after it, once any opened activities are closed.
 */
package com.motorola.omni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.motorola.notification.client.channel.AppPullingChannel;
import com.motorola.notification.client.impl.NotifFactory;
import com.motorola.notification.client.impl.NotifLibGcmListenerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** Cloud restore. */
@RunWith(RobolectricTestRunner.class)
public class RestoreServiceTest {
    /**
     * Passed to every runServices call. The list includes the push listener and the pulling
     * channel because workouts come back by push rather than in the first answer.
     */
    private static final Class<?>[] SERVICES = {RestoreService.class, CloudSyncService.class,
            GcmNotificationListener.class, AppPullingChannel.class};
    private CloudRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new CloudRig();
    }

    @After
    public void tearDown() {
        // Activities opened through ProgramStart are closed before the rig stops, so no screen
        // outlives the rig it used.
        ProgramStart.closeAll();
        rig.stop();
    }

    @Test
    public void autoRestoreBringsBackStepsAveragesAndWorkouts() throws Exception {
        // 86,400,000 ms is 24 hours, so every seeded record is one day old and falls inside the
        // most recent period the automatic restore covers.
        long day = System.currentTimeMillis() - 86400000L;
        rig.backup("daily", "{\"omniDailyList\":[{\"timeStamp\":" + day + ",\"steps\":4321,\"calories\":210,"
                + "\"distance\":3000,\"healthyMinutes\":25}]}");
        rig.backup("averages", "{\"averagesList\":[{\"lastUpdated\":" + day + ",\"steps\":5000,\"calories\":200,"
                + "\"distance\":3500,\"healthyMinutes\":30,\"daysCompleted\":7}]}");
        // keyTimes spans exactly 1,800,000 ms (30 minutes), matching duration. Each plot entry is
        // a "time|value" string starting at the workout's timestamp.
        rig.backup("workouts", "{\"workoutsList\":[{\"timeStamp\":" + day + ",\"type\":1,\"goalType\":1,"
                + "\"goalValue\":\"1800000\",\"goalMet\":1,\"lapLength\":0,\"inout\":0,\"duration\":1800000,"
                + "\"summary\":\"{\\\"calories\\\":150}\",\"keyTimes\":\"[" + day + "," + (day + 1800000) + "]\","
                + "\"samplingRate\":1000,\"plotHR\":[\"" + day + "|120\",\"" + (day + 1000) + "|125\"],"
                + "\"plotCal\":[\"" + day + "|1\"],\"plotDistance\":[\"" + day + "|3\"],\"plotPace\":[\"" + day + "|400\"]}]}");

        // after a reinstall: the restore asks the server, which answers by broadcast and for the
        // workouts by a push naming a file in the storage bucket
        RestoreService.checkAndStartAutoRestore(rig.app);
        // The first phase counts as done once a workouts restore is under way and a notification
        // client exists. Pushes delivered before that point would have no receiver.
        rig.runServices(() -> RestoreService.getCurrentWorkoutsRestore(rig.app) > 0
                && NotifFactory.getNotifClientByAppType(rig.app, "YOUR_APP_TYPE") != null, SERVICES);
        // the app opened meanwhile shows the restore screen
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit()
                .putBoolean("com.motorola.omni.MainActivity.Pref.OnBoardingComplete", true).commit();
        // The onboarding flag is set first, so the activity opened mid-restore goes past
        // onboarding and shows the restore screen.
        Activity screen = ProgramStart.start(new Intent(rig.app, MainActivity.class));
        StringBuilder texts = new StringBuilder();
        ProgramStart.collectTexts(screen.getWindow().getDecorView(), texts);
        // The whole view tree holds only the first restore page text.
        assertEquals(rig.app.getString(R.string.restore_page_1) + "\n", texts.toString());
        deliverPushes();
        // Both preference statuses must reach 2, and the automatic restore must report complete,
        // before the screen is checked again.
        rig.runServices(() -> RestoreService.isAutoRestoreComplete(rig.app)
                && RestoreService.getRestorePrefStatus(rig.app, "com.motorola.omni.Pref.AUTO_STEPS_RESTORE_STATUS") == 2
                && RestoreService.getRestorePrefStatus(rig.app, "com.motorola.omni.Pref.AUTO_AVG_RESTORE_STATUS") == 2,
                SERVICES);
        // Idling the main looper lets the restore screen react to the finished restore, which
        // starts MainActivity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Restored rows carry device_id -1, which is how these queries tell them apart from rows
        // of a real device.
        assertEquals("4321", value("SELECT steps FROM steps WHERE device_id = -1"));
        assertEquals("5000", value("SELECT steps FROM cumulative_averages WHERE device_id = -1"));
        // Concatenating the two columns checks duration 1800000 and goal type 1 in one query. The
        // row must also bear the RESTORED_RECORD uuid and the exact seeded timestamp.
        assertEquals("1800000 1", value("SELECT duration || ' ' || goal_type FROM workouts"
                + " WHERE uuid = 'RESTORED_RECORD' AND timestamp = " + day));
    }

    @Test
    public void scrollingBackPastAnEmptyMonthFetchesTheMonthBefore() throws Exception {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_YEAR, -75);
        // 75 days back lies outside the month the automatic restore fetches, so that restore finds
        // no workout.
        long workout = at.getTimeInMillis();
        rig.backup("workouts", "{\"workoutsList\":[{\"timeStamp\":" + workout + ",\"type\":1,\"duration\":600000,"
                + "\"keyTimes\":\"[" + workout + "," + (workout + 600000) + "]\"}]}");
        RestoreService.checkAndStartAutoRestore(rig.app); // the last month holds no workout
        // A positive oldest-workout time shows the server reported that older workouts exist.
        rig.runServices(() -> RestoreService.isAutoRestoreComplete(rig.app)
                && RestoreService.getOldestWorkoutTimeInCloud(rig.app) > 0, SERVICES);

        // the list asks for the month before the restored one, which is empty too
        long restored = RestoreService.getRestorePrefTime(rig.app, "com.motorola.omni.Pref.RESTORED_FITNESS_TIMESTAMP");
        at.setTimeInMillis(restored);
        at.add(Calendar.MONTH, -1);
        // Asks for the range from one month before the restored timestamp up to it, as the list
        // does when scrolled past its end.
        RestoreService.restore(rig.app, "workouts", false, at.getTimeInMillis(), restored);
        rig.runServices(() -> RestoreService.getCurrentWorkoutsRestore(rig.app) > 0, SERVICES);
        deliverPushes();
        // The last phase ends only once no fitness restore is in progress, so any further month
        // fetched after the empty one has landed.
        rig.runServices(() -> !RestoreService.isFitnessRestoreInProgress(rig.app), SERVICES);
        // 600,000 ms is the 10-minute duration seeded 75 days back.
        assertEquals("600000", value("SELECT duration FROM workouts WHERE timestamp = " + workout));
    }

    /** The push service brings the server's messages. */
    private void deliverPushes() throws Exception {
        for (String push : rig.server.getPushes()) {
            Bundle data = new Bundle();
            data.putString("payload", push);
            // Each payload goes in a Bundle under "payload" and is handed to a newly set-up
            // listener service with the "omni-backup" sender.
            Robolectric.setupService(NotifLibGcmListenerService.class).onMessageReceived("omni-backup", data);
        }
    }

    private String value(String sql) {
        Cursor c = Database.getInstance(rig.app).getReadableDatabase().rawQuery(sql, null);
        try {
            // Fails with the query as its message when no row comes back. The finally block still
            // closes the cursor.
            assertTrue(sql, c.moveToFirst());
            return c.getString(0);
        } finally {
            c.close();
        }
    }
}
