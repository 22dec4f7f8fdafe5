/*
 * Tests watch notifications that steps, screen-on events and alarms trigger. It covers the goal
 * card and its return after a swipe at higher milestones, the phone's switch that turns all
 * notifications off, and the health and heart introductions followed by the alarm-driven
 * notifications that replace them. walk writes today's pedometer row, inserting it once and then
 * updating it in place. Each check posts through WellnessService, a screen-on broadcast or
 * NotificationUtils, and then WatchDevice.settle runs the posted work before the shadow
 * notification manager is read. Alarms fire by sending the PendingIntents held by the shadow
 * AlarmManager, and the NotificationAlarmService start that results is handled directly.
 */
package com.motorola.omni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.motorola.omni.common.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.TimeZone;

/** Goal, health and heart notifications on the watch. */
@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);
    private TimeZone zone;
    /**
     * Row id of today's steps row. It stays 0 until the first walk inserts the row.
     */
    private long stepsRow;

    @Before
    public void setUp() throws Exception {
        // Keeps the default zone that setUp replaced so tearDown can restore it.
        zone = WatchDevice.setUp(app);
        // an empty day clears what earlier days left in the delegates
        NotificationUtils.postScreenOnNotificationsIfRequired(app);
        WatchDevice.settle();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void goalNotificationFollowsTheStepsAtScreenOn() throws Exception {
        // Sets the body-sensors onboarding flag. The goal tests call this, and the alarm test does
        // not.
        onboarded();
        walk(5200, 0);
        // Starting WellnessService posts the screen-on notifications for 5200 steps, which gives
        // the goal card its half-way text.
        Robolectric.buildService(WellnessService.class).create().startCommand(0, 1);
        WatchDevice.settle();
        assertNotification(102, "5,200 steps", app.getString(R.string.goal_notif_short_half));
        // its page shows what is left to walk
        Intent page = shadowOf(new Notification.WearableExtender(notifications.getNotification(102)).getDisplayIntent())
                .getSavedIntent();
        Activity card = Robolectric.buildActivity(GoalNotifActivity.class, page).setup().get();
        WatchDevice.settle();
        // The goal is 10000 steps, and 10000 − 5200 = 4800 left.
        assertEquals("4,800 steps to go", ((TextView) card.findViewById(R.id.steps_remaining)).getText().toString());

        // the goal notification showing, the service now follows the screen: 381 m short, 5 minutes of walking
        walk(9500, 0);
        // The broadcast reaches the receiver that WellnessService holds while the goal card is
        // showing.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        WatchDevice.settle();
        assertNotification(102, "9,500 steps", app.getString(R.string.goal_notif_short_minutes_to_goal, 5));
    }

    @Test
    public void dismissedGoalCardReturnsOnlyAtAHigherMilestone() throws Exception {
        onboarded();
        walk(5200, 0);
        NotificationUtils.postScreenOnNotificationsIfRequired(app);
        WatchDevice.settle();
        Notification card = notifications.getNotification(102);
        // When first posted, the card has high priority.
        assertEquals(Notification.PRIORITY_HIGH, card.priority);

        // the user swipes the card away
        manager.cancel(102);
        // Cancelling removes the card, and sending its deleteIntent does what a swipe does. That
        // starts NotificationAlarmService, which is then handled.
        card.deleteIntent.send();
        handleNotificationAlarm();
        walk(6000, 0);
        NotificationUtils.postScreenOnNotificationsIfRequired(app);
        WatchDevice.settle();
        // 6000 steps reaches no new milestone after a swipe, so the card stays away.
        assertNull(notifications.getNotification(102));

        walk(9500, 0);
        NotificationUtils.postScreenOnNotificationsIfRequired(app);
        WatchDevice.settle();
        // 9500 steps is a higher milestone, so the card returns with high priority.
        assertEquals(Notification.PRIORITY_HIGH, notifications.getNotification(102).priority);

        // with notifications turned off on the phone nothing is posted
        manager.cancel(102);
        // Applies the phone's all-notifications setting as false, as a settings sync would.
        SettingsManager.getInstance().onSettingSync(app, "AllNotificationsOn", false);
        walk(10000, 0);
        NotificationUtils.postScreenOnNotificationsIfRequired(app);
        WatchDevice.settle();
        // Even at 10000 steps the card is not posted while notifications are off.
        assertNull(notifications.getNotification(102));
    }

    @Test
    public void alarmsPostTheWeekAndHeartNotifications() throws Exception {
        // 3000 steps with 35 healthy minutes.
        walk(3000, 35);
        long now = System.currentTimeMillis();
        for (int i = 0; i < 60; i++) {
            ContentValues reading = new ContentValues();
            // Sixty readings one minute apart, starting six hours before now.
            reading.put("timestamp", now - 6 * 3600000L + i * 60000L);
            reading.put("heart_rate", 70);
            Database.getInstance(app).insert("passive_data", reading);
        }
        // The first run posts the health intro (19) and the heart intro (18).
        Robolectric.buildService(WellnessService.class).create().startCommand(0, 1);
        WatchDevice.settle();
        // the first of each kind introduces it
        assertNotification(19, app.getString(R.string.notification_category_intro_health_header_large),
                app.getString(R.string.notification_category_intro_health_text_large));
        assertNotification(18, app.getString(R.string.home_card_tilte_heart_rate),
                app.getString(R.string.heart_notif_intro_text));

        // Fires the midweek alarm and the alarm for the end of the first heart day, handling each
        // alarm's service start in turn.
        fireAlarm("com.motorola.omni.health_notification_midweek");
        fireAlarm("com.motorola.omni.heart_first_day_end_notification");
        assertNotification(100, app.getString(R.string.notification_category_mid_week_header),
                app.getString(R.string.notification_category_mid_week_many_days_left, 4));
        assertNotification(101, app.getString(R.string.heart_notif_first_notif_header),
                app.getString(R.string.heart_status_notif_status_ready));
        // The notifications that follow the intros cancel both intros.
        assertNull(notifications.getNotification(18));
        assertNull(notifications.getNotification(19));
    }

    private void fireAlarm(String action) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Sends every scheduled alarm whose saved intent has the action, so there may be none, one
        // or several.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarm.operation.send();
            }
        }
        // Only the next NotificationAlarmService start is handled after the sends.
        handleNotificationAlarm();
    }

    /** NotificationAlarmReceiver hands the alarm on to NotificationAlarmService. */
    private void handleNotificationAlarm() throws Exception {
        // Settling first lets the receiver's start of the service be recorded before it is looked
        // up.
        WatchDevice.settle();
        Intent intent = WatchDevice.nextStartedService(app, NotificationAlarmService.class);
        // onHandleIntent runs on the test thread, and a second settle then runs what it posted.
        Robolectric.buildService(NotificationAlarmService.class, intent).create().get().onHandleIntent(intent);
        WatchDevice.settle();
    }

    private void onboarded() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("com.motorola.omni.onboarding.body_sensors_permission", true).commit();
    }

    /** Today's totals so far, as the pedometer stores them. */
    private void walk(int steps, int healthyMinutes) {
        long now = System.currentTimeMillis();
        ContentValues row = new ContentValues();
        row.put("timestamp", now);
        // The UTC form of the same time is computed through CommonUtils with a null context.
        row.put("utc_timestamp", CommonUtils.convertToUtcTimestamp(null, now));
        row.put("steps", steps);
        // Integer arithmetic: 5200 steps give a distance of 3962 and 130 calories.
        row.put("distance", steps * 762 / 1000);
        row.put("calories", steps / 40);
        row.put("healthy_minutes", healthyMinutes);
        row.put("fresh_boot", 1);
        row.put("device_id", Utils.getDeviceId());
        if (stepsRow == 0) {
            stepsRow = Database.getInstance(app).insert("steps", row);
        } else {
            // Later calls update the same row by id, so the day's totals are replaced rather than
            // added.
            Database.getInstance(app).update("steps", row, "_id = " + stepsRow);
        }
    }

    private void assertNotification(int id, String title, String text) {
        Notification n = notifications.getNotification(id);
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
    }
}
