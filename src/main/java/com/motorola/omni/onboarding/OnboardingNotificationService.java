/*
 * Schedules and posts two onboarding notifications, one for the day_1 action and one for the
 * next_monday action. scheduleOnboardingNotificationAlarm sets one RTC alarm per action, at a time
 * read from default shared preferences. Each alarm sends its action back to this IntentService,
 * and onHandleIntent posts the matching notification under a shared tag with id 0 or 1. Posting is
 * skipped below Android M, when a stored body-sensors flag is true, or when SettingsManager
 * reports that not all notifications are on. cancelNotifications removes both notifications by the
 * same tag and ids.
 */
package com.motorola.omni.onboarding;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;

import com.motorola.omni.R;
import com.motorola.omni.SettingsManager;

public class OnboardingNotificationService extends IntentService {

    /**
     * IntentService requires this no-argument constructor; the name passed to super labels its
     * worker thread.
     */
    public OnboardingNotificationService() {
        super("OnboardingNotificationService");
    }

    public static void scheduleOnboardingNotificationAlarm(final Context context) {
        scheduleAlarmUtil(context, "com.motorola.omni.onboarding.day_1");
        scheduleAlarmUtil(context, "com.motorola.omni.onboarding.next_monday");
    }

    private static void scheduleAlarmUtil(final Context context, final String action) {
        final SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(context);
        final String notificationTimeStampKey;
        // == compares references. It matches here because both calls pass the same string literal,
        // which Java interns; any other action string takes the next_monday key.
        if (action == "com.motorola.omni.onboarding.day_1") {
            notificationTimeStampKey =
                    "com.motorola.omni.onboarding.day1_alarm_time";
        } else {
            notificationTimeStampKey =
                    "com.motorola.omni.onboarding.next_monday_alarm_time";
        }
        // A missing key reads as 0. Example: a stored time one hour ahead passes the check and
        // sets an alarm, while a time one minute in the past, or 0, schedules nothing.
        long timestamp = pref.getLong(notificationTimeStampKey, 0);
        /** If timestamp is zero or already past, then there is no need to schedule alarm **/
        if (timestamp != 0 && (System.currentTimeMillis() <= timestamp)) {

            final Intent i = new Intent(context, OnboardingNotificationService.class)
                    .setAction(action);
            // Both actions use request code 0, but their intents differ by action, so they yield
            // two distinct PendingIntents. FLAG_UPDATE_CURRENT refreshes an existing one instead
            // of creating another.
            final PendingIntent pendingIntent = PendingIntent.getService(context,
                    0, i, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager =
                    (AlarmManager) context.getSystemService(ALARM_SERVICE);
            // RTC uses wall-clock time and does not wake the device. Scheduling the same action
            // again replaces the earlier alarm, because the PendingIntent matches.
            alarmManager.set(AlarmManager.RTC, timestamp, pendingIntent);

        }
    }

    /**
     * Each cancel call needs both the tag and the id used by postNotificationUtil's notify call;
     * the ids 0 and 1 cover day one and next Monday.
     */
    public static void cancelNotifications(final Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel("com.motorola.omni.onboarding.notification_alarm", 0);
        notificationManager.cancel("com.motorola.omni.onboarding.notification_alarm", 1);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent or an unrecognized action posts nothing.
        if (intent != null) {
            final String action = intent.getAction();
            // Calling equals on the constant returns false instead of throwing when the intent has
            // no action.
            if ("com.motorola.omni.onboarding.day_1".equals(action)) {
                postNotificationForDay1(this);
            } else if ("com.motorola.omni.onboarding.next_monday".equals(action)) {
                postNotificationForNextMonday(this);
            }
        }
    }

    /**
     * The day-one notification uses id 0 and the next-Monday one uses id 1, so both can be shown
     * at once under the shared tag.
     */
    void postNotificationForDay1(final Context context) {
        final String title = getString(R.string.onboarding_notif_day1_title);
        final String text = getString(R.string.onboarding_notif_day1_text);
        postNotificationUtil(context, title, text,
                "com.motorola.omni.onboarding.notification_alarm", 0);
    }

    void postNotificationForNextMonday(final Context context) {
        final String title = getString(R.string.onboarding_notif_next_monday_title);
        final String text = getString(R.string.onboarding_notif_next_monday_text);
        postNotificationUtil(context, title, text,
                "com.motorola.omni.onboarding.notification_alarm", 1);
    }

    /**
     * The body-sensors preference defaults to false, so the notification goes out until something
     * stores true. When all checks pass, it builds a notification whose tap opens
     * OnboardingNotificationActivity and posts it under the given tag and id. A later post with
     * the same pair replaces the earlier one.
     */
    private void postNotificationUtil(final Context context, final String title, final String text,
                                      final String notificationTag, final int notificationId) {
        /** Only post on M and above, and only if body sensor permission
          * has not been granted yet **/
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("com.motorola.omni.onboarding.body_sensors_permission", false)) {
            return;
        }
        // Checked after the version and permission test; posting continues only when
        // SettingsManager reports every notification setting on.
        if (!SettingsManager.getInstance().areAllNotificationsOn(context)) {
            return;
        }
        final Intent activityIntent = new Intent(context, OnboardingNotificationActivity.class);
        // The activity is launched from a notification, outside any activity context, which
        // requires FLAG_ACTIVITY_NEW_TASK.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both notifications share this PendingIntent (same intent, request code 0). It is used as
        // the content intent below, not as a full-screen intent.
        final PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(context, 0,
                activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder notificationBuilder = new Notification.Builder(context);
        // The WearableExtender background image applies to the notification as shown on a wearable
        // device.
        notificationBuilder.setContentTitle(title)
                           .setContentText(text)
                           .setSmallIcon(R.drawable.ic_stat_gokey)
                           .setContentIntent(fullScreenPendingIntent)
                           .extend(new Notification.WearableExtender()
                           .setBackground(BitmapFactory.decodeResource(context.getResources(),
                                                                     R.drawable.ic_onboard_notif)));
        final Notification notification = notificationBuilder.build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // Posting with the same tag and id again replaces the notification already shown;
        // cancelNotifications removes it with this same pair.
        notificationManager.notify(notificationTag, notificationId, notification);
    }
}
