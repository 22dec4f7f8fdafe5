/*
 * Schedules daily repeating alarms that start the check-in and insight generation services, and
 * cancels them. postCheckInAlarms picks a time of day for each enabled feature flag on a
 * background task and hands it to postRepeatingAlarm, which pushes a past time to the next day and
 * replaces any alarm for the same intent. cancelExistingSurveyAlarms rebuilds the same component
 * and action pairs so the cancellations match the posted alarms.
 */
package com.motorola.omni.mlinsights.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.motorola.omni.mlinsights.CheckInIntentService;
import com.motorola.omni.mlinsights.InsightConstants;
import com.motorola.omni.mlinsights.InsightGenerationIntentService;

import java.util.Calendar;

public class CheckInAlarmUtils {

    private static final String LOGTAG = CheckInAlarmUtils.class.getSimpleName();

    /**
     * Returns at once; the work runs on an AsyncTask, with the context passed through execute as
     * its only argument.
     */
    public static void postCheckInAlarms(Context context) {

        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... objects) {
                // The same Calendar serves every block below; postRepeatingAlarm moves a past trigger
                // forward on a copy, so later blocks keep today's date.
                Context context = (Context)objects[0];
                Calendar cal = Calendar.getInstance();
                // Zeroing seconds and milliseconds makes each alarm fire on the exact minute set
                // below.
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                // Example: run at 09:00, the 07:00 sleep check-in is already past and first fires
                // tomorrow at 07:00, while the 10:00 morning one fires today.
                if (InsightConstants.IS_SLEEP_CHECKIN_ENABLED) {
                    cal.set(Calendar.HOUR_OF_DAY, 7);
                    cal.set(Calendar.MINUTE, 0);
                    postRepeatingAlarm(context, cal, Calendar.HOUR, 24,
                            "com.motorola.omni.mlinsights.action_sleep_check_in");
                }

                if (InsightConstants.IS_MORNING_CHECKIN_ENABLED) {
                    cal.set(Calendar.HOUR_OF_DAY, 10);
                    cal.set(Calendar.MINUTE, 0);
                    postRepeatingAlarm(context, cal, Calendar.HOUR, 24,
                            "com.motorola.omni.mlinsights.action_morning_check_in");
                }

                if (InsightConstants.IS_AFTERNOON_CHECKIN_ENABLED) {
                    cal.set(Calendar.HOUR_OF_DAY, 14);
                    cal.set(Calendar.MINUTE, 0);
                    postRepeatingAlarm(context, cal, Calendar.HOUR, 24,
                            "com.motorola.omni.mlinsights.action_afternoon_check_in");
                }

                if (InsightConstants.IS_EVENING_CHECKIN_ENABLED) {
                    cal.set(Calendar.HOUR_OF_DAY, 20);
                    cal.set(Calendar.MINUTE, 0);
                    postRepeatingAlarm(context, cal, Calendar.HOUR, 24,
                            "com.motorola.omni.mlinsights.action_evening_check_in");
                }

                if (InsightConstants.IS_INSIGHT_GENERATION_ENABLED) {
                    // 00:10 has passed unless this runs in the first ten minutes after midnight,
                    // so this alarm usually starts the next day.
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 10);
                    postRepeatingAlarm(context, cal, Calendar.HOUR, 24,
                            "com.motorola.omni.mlinsights.action_daily_insight_generation");
                }
                return null;
            }
        }.execute(context);
    }

    private static void postRepeatingAlarm(Context context, Calendar cal, int unit, int value, String action) {

        if(context == null) {
            return;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        long calTime = cal.getTimeInMillis();
        long currentTimeInMilliSeconds = System.currentTimeMillis();
        // A trigger time already in the past is moved forward
        if ((calTime - currentTimeInMilliSeconds) <= 0) {
            Calendar next = (Calendar) cal.clone();
            // Adds 24 hours rather than one calendar day; a single step suffices because a trigger
            // set on today's date is less than a day behind.
            next.add(unit, value);
            calTime = next.getTimeInMillis();
        }
        Intent intent;
        // Only the daily insight action targets InsightGenerationIntentService; every other action
        // goes to CheckInIntentService.
        if (action.equals("com.motorola.omni.mlinsights.action_daily_insight_generation")) {
            intent = new Intent(context, InsightGenerationIntentService.class);
        } else {
            intent = new Intent(context, CheckInIntentService.class);
        }
        intent.setAction(action);
        // Request code 0 is shared, so alarms stay apart only because their actions differ;
        // FLAG_CANCEL_CURRENT discards any earlier PendingIntent for the same intent.
        PendingIntent pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pIntent);
        // RTC uses wall-clock time and does not wake a sleeping device; the alarm then repeats
        // every day.
        am.setRepeating(AlarmManager.RTC, calTime, AlarmManager.INTERVAL_DAY, pIntent);
    }

    /**
     * Each PendingIntent must match a posted one in component and action for cancel to find the
     * alarm; request code 0 matches as well.
     */
    public static void cancelExistingSurveyAlarms(Context context) {
        if(context == null) {
            return;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setClass(context, CheckInIntentService.class);
        intent.setAction("com.motorola.omni.mlinsights.action_sleep_check_in");
        PendingIntent pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        am.cancel(pIntent);

        intent.setAction("com.motorola.omni.mlinsights.action_morning_check_in");
        pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        am.cancel(pIntent);

        intent.setAction("com.motorola.omni.mlinsights.action_afternoon_check_in");
        pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        am.cancel(pIntent);

        intent.setAction("com.motorola.omni.mlinsights.action_evening_check_in");
        pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        am.cancel(pIntent);

        // The insight alarm was posted for InsightGenerationIntentService, so the component is
        // switched before its action is set.
        intent.setClass(context, InsightGenerationIntentService.class);
        intent.setAction("com.motorola.omni.mlinsights.action_daily_insight_generation");
        pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        am.cancel(pIntent);
    }
}
