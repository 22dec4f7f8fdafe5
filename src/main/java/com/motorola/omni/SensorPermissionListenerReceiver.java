/*
 * Runs an alarm-driven polling loop. scheduleSensorPermissionListener sets a one-shot exact RTC
 * alarm an hour ahead, and its broadcast returns to onReceive, which reschedules while permissions
 * are missing. Both static methods build an identical PendingIntent (same action, class and
 * request code 0), so cancel matches the scheduled alarm.
 */
package com.motorola.omni;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Checks launch permissions at boot and once an hour. When they are granted it starts WellnessService
 * if it is not running, passing on the action, and stops rescheduling.
 */
public class SensorPermissionListenerReceiver extends BroadcastReceiver {

    public static void scheduleSensorPermissionListener(Context context){
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, 1);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.motorola.omni.TRACK_SENSOR_PERMISSION");
        intent.setClass(context, SensorPermissionListenerReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Cancelling first replaces any pending alarm, so only one is queued. RTC does not wake a
        // sleeping device, so the alarm may fire later, on the next wake.
        am.cancel(pendingIntent);
        am.setExact(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
    }

    public static void cancelSensorPermissionListener(Context context){
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.motorola.omni.TRACK_SENSOR_PERMISSION");
        intent.setClass(context, SensorPermissionListenerReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        am.cancel(pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Once permissions are granted, nothing is rescheduled and the loop ends. The received
        // action is passed on to WellnessService.start.
        if (Utils.hasLaunchPermissions(context)) {
            if (!WellnessService.isRunning())
                WellnessService.start(context, intent.getAction());
        } else {
            scheduleSensorPermissionListener(context);
        }

    }
}
