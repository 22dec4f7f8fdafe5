/*
 * Runs each incoming intent on the IntentService worker thread, one at a time, and dispatches on
 * its action string: most actions are passed to a health, heart or goal notification delegate, and
 * the dismissal action only records a flag in the notifications preference file. An action that
 * matches none of the branches does nothing.
 */
package com.motorola.omni;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

public class NotificationAlarmService extends IntentService {

    public NotificationAlarmService() {
        // The name given to the superclass is used to name the worker thread.
        super(NotificationAlarmService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if ("com.motorola.omni.health_notification_midweek".equals(action)) {
            // The mid-week and late-week actions call the same delegate method and differ only in
            // the integer they pass.
            HealthNotificationsDelegate.getHealthWeekDataAndNotify(this, 10);
        } else if ("com.motorola.omni.health_notification_lateweek".equals(action)) {
            HealthNotificationsDelegate.getHealthWeekDataAndNotify(this, 11);
        } else if ("com.motorola.omni.heart_first_day_end_notification".equals(action)) {
            HeartNotificationsDelegate.checkFirstDayEndHeartNotificationRequired(this);
        } else if ("com.motorola.omni.notification_deleted".equals(action)) {
            GoalNotificationsDelegate.handleDeleteIntent(getApplicationContext());
        } else if ("com.motorola.omni.calories_distance_explained_dismissed".equals(action)) {
            final SharedPreferences sp =
                    getSharedPreferences("omni_notifications", MODE_PRIVATE);
            // apply() writes the flag asynchronously, so this method can return before the write
            // reaches disk.
            sp.edit().putBoolean("cal_dist_explained_shown", true).apply();
        } else if ("com.motorola.omni.health_notification_deleted".equals(action)) {
            HealthNotificationsDelegate.handleDeleteIntent(getApplicationContext());
        }
    }

}
