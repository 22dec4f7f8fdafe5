/*
 * Tests the watch's goal coaching. It learns a first step goal from two weeks of worn days, raises
 * or lowers the goal from the set-goal page, and reacts to later 14-day averages.
 * WatchDevice.setUp prepares the watch and returns the previous default time zone, which tearDown
 * restores. handle builds LearningService and calls onHandleIntent on the test thread, then
 * WatchDevice.settle finishes the work that was posted. Averages are inserted directly into
 * cumulative_averages, so each test decides which periods the check compares.
 */
package com.motorola.omni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.TimeZone;

/** Goal coaching on the watch. */
@RunWith(RobolectricTestRunner.class)
public class LearningServiceTest {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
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
    public void twoWeeksOfWalkingSetTheFirstGoal() throws Exception {
        Database db = Database.getInstance(app);
        long now = System.currentTimeMillis();
        // Days 1 to 14 before now, each with 8000 steps.
        for (int day = 1; day <= 14; day++) {
            long time = now - day * DAY;
            WatchData.addDay(app, day, 8000, 6000, 200, 25);
            // a day counts when the watch was worn: 72 heart rate readings
            for (int i = 0; i < 72; i++) {
                ContentValues reading = new ContentValues();
                // Readings come one minute apart from the start of each day's time, 72 minutes in
                // all.
                reading.put("timestamp", time + i * 60000L);
                reading.put("heart_rate", 70);
                db.insert("passive_data", reading);
            }
        }

        // the launcher starts the daily check; it is past 9:00
        LearningService.start(app);
        // start only asks for the service. nextStartedService takes that start, and handle runs it
        // synchronously.
        handle(WatchDevice.nextStartedService(app, LearningService.class));
        // 22 is the id of the set-goal notification, and the other tests here read it by the same
        // id.
        Notification notification = notifications.getNotification(22);
        assertEquals(app.getString(R.string.set_goal_notification_title_set_goal),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You average 8000 steps a day. Set a new goal?", notification.extras.getString(Notification.EXTRA_TEXT));
        // The 8000-step average becomes the goal value that getMaxSteps returns.
        assertEquals(8000, Utils.getMaxSteps(app));

        // the notification's page asks to raise it; the user says yes
        Activity setGoal = Robolectric.buildActivity(SetGoalActivity.class, pageIntent(notification)).setup().get();
        assertEquals(app.getString(R.string.set_goal_raise_prompt, app.getString(R.string.metric_name_steps)),
                ((TextView) setGoal.findViewById(R.id.text)).getText().toString());
        setGoal.findViewById(R.id.button_increase_goal).performClick();
        handle(WatchDevice.nextStartedService(app, LearningService.class));
        // Accepting the raise takes the goal from 8000 to 8400, which is 5% more.
        assertEquals(8400, Utils.getMaxSteps(app));
        assertTrue(LearningService.getWellnessGoals(app).getAsBoolean(LearningService.PREF_SET_BY_USER));

        Intent confirm = shadowOf(setGoal).getNextStartedActivity();
        assertEquals(ConfirmSelectionActivity.class.getName(), confirm.getComponent().getClassName());
        // Answering the confirmation with RESULT_OK cancels notification 22.
        shadowOf(setGoal).receiveResult(confirm, Activity.RESULT_OK, null);
        assertNull(notifications.getNotification(22));
    }

    @Test
    public void laterAveragesCoachTheUsersOwnGoal() throws Exception {
        // This closed period ends 3 × 14 = 42 days before today's midnight.
        average(3, 8000);
        // the user took the raised goal offered for the first average
        handle(new Intent(app, LearningService.class).setAction(LearningService.ACTION_SET_GOALS)
                .putExtra(LearningService.EXTRA_INCREASE, true));
        assertEquals(8400, Utils.getMaxSteps(app));

        average(2, 9000);
        // A 9000 average after 8000 counts as an improvement, so the title is the crushing-it one.
        assertEquals(app.getString(R.string.crushing_it_notification_title), checkProgress());
        assertEquals(8400, Utils.getMaxSteps(app)); // a goal the user set stays
        average(1, 8200);
        // 8200 after 9000 is a decline, so the slowdown title follows.
        assertEquals(app.getString(R.string.slowdown_notification_title), checkProgress());
        // a second decline in a row offers to lower the goal
        average(0, 8000);
        assertEquals(app.getString(R.string.learning_goal_set_title_2), checkProgress());

        Activity setGoal = Robolectric.buildActivity(SetGoalActivity.class, pageIntent(notifications.getNotification(22)))
                .setup().get();
        assertEquals(app.getString(R.string.set_goal_lower_prompt, app.getString(R.string.metric_name_steps)),
                ((TextView) setGoal.findViewById(R.id.text)).getText().toString());
        // The decrease button starts LearningService again, and handling that start posts
        // notification 24.
        setGoal.findViewById(R.id.button_decrease_goal).performClick();
        handle(WatchDevice.nextStartedService(app, LearningService.class));
        assertEquals("Try a goal of 8400. You average 8000 steps a day.",
                notifications.getNotification(24).extras.getString(Notification.EXTRA_TEXT));
        // the set-goal page still opens for its own notification, not the lower-goal one
        assertEquals(22, pageIntent(notifications.getNotification(22))
                .getIntExtra(SetGoalActivity.EXTRA_NOTIFICATION_ID, -1));
    }

    @Test
    public void aDeclineIsAnalysedOnceOnTheDayItsSetCloses() {
        average(1, 9000);
        average(0, 8000);
        long now = System.currentTimeMillis();
        // 9000 and then 8000 makes a decline in the period that closes today, and the first
        // analysis item has id 6.
        assertEquals(6, Utils.getAverageAnalysisItem(app, now).get(0).id);

        assertEquals(0, Utils.getAverageAnalysisItem(app, now).size()); // asked again the same day
        // The analysis leaves the wellness steps goal at 10000 rather than either average.
        assertEquals(10000, Utils.getWellnessGoals(app).getInt("com.motorola.omni.common.Key.Steps"));
    }

    /** The closed 14-day average that the nightly update stores, {@code periodsAgo} periods back. */
    private void average(int periodsAgo, int steps) {
        Calendar midnight = Calendar.getInstance();
        // Midnight today in the default zone that setUp set.
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        ContentValues values = new ContentValues();
        // last_changed moves back in whole 14-day periods. For example, periodsAgo 1 gives
        // midnight minus 14 days.
        values.put("last_changed", midnight.getTimeInMillis() - periodsAgo * 14 * DAY);
        values.put("num_days", 14);
        values.put("steps", steps);
        values.put("distance", steps * 3 / 4);
        // Integer division, so 8000 steps give a distance of 6000 and 200 calories.
        values.put("calories", steps / 40);
        values.put("healthy_minutes", 25);
        Database.getInstance(app).insert("cumulative_averages", values);
    }

    /** Runs the daily check and returns the title of the goal notification it posts. */
    private String checkProgress() throws Exception {
        LearningService.start(app);
        handle(WatchDevice.nextStartedService(app, LearningService.class));
        // Reads the title of notification 22 as the check posted or updated it.
        return notifications.getNotification(22).extras.getString(Notification.EXTRA_TITLE);
    }

    /** The intent of the notification's full-screen page. */
    private Intent pageIntent(Notification notification) {
        // Takes the first wearable page of the notification, and the display intent comes from
        // that page's own extender.
        Notification page = new Notification.WearableExtender(notification).getPages().get(0);
        PendingIntent display = new Notification.WearableExtender(page).getDisplayIntent();
        return shadowOf(display).getSavedIntent();
    }

    private void handle(Intent intent) throws Exception {
        // Runs on the test thread, so the service's work is done when the call returns, and settle
        // then runs what it posted.
        Robolectric.buildService(LearningService.class, intent).create().get().onHandleIntent(intent);
        WatchDevice.settle();
    }
}
