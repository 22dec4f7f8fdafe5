/*
 * Schedules and handles a once-a-day analytics check-in. scheduleDailyAlarm registers a repeating
 * alarm that sends the DailyAlarm action back to this service. onHandleIntent runs on the
 * IntentService worker thread; for that action it runs the check-in version detector, then logs
 * the daily check-in through CheckinManager.
 */
package com.motorola.omni.analytics;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.motorola.checkin.collector.CheckinVersionDetector;

import java.util.Calendar;

public class MBAIntentService extends IntentService {

    private final static String TAG = MBAIntentService.class.getSimpleName();

    public MBAIntentService() {
        super(TAG);
    }

    public static void scheduleDailyAlarm(Context context) {
        Intent checkinIntent = new Intent(context, MBAIntentService.class)
            .setAction("com.motorola.omni.analytics.DailyAlarm");

        // Request code 0 with FLAG_UPDATE_CURRENT gives an equal pending intent on each call, so
        // AlarmManager replaces the earlier alarm instead of adding a second one.
        PendingIntent pending = PendingIntent.getService(
            context, 0, checkinIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager)context.getSystemService(ALARM_SERVICE);

        // The first trigger is today at 23:59:59 local time.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);

        // RTC does not wake the device, and inexact repeating lets the system batch the alarm, so
        // the daily run can drift from the set time.
        am.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pending);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        if ("com.motorola.omni.analytics.DailyAlarm".equals(action)) {
            if (CheckinManager.getInstance(this) != null){
                new CheckinVersionDetector(this.getApplicationContext()).handle(true);
            }
            CheckinManager.getInstance(this).logDailyCheckin();
        }
    }
}
