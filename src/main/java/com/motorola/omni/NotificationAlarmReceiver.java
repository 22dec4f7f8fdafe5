package com.motorola.omni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Notification alarms and dismissals arrive here and are handed, action and extras included, to
 * NotificationAlarmService.
 */
public class NotificationAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClass(context, NotificationAlarmService.class);
        context.startService(service);
    }
}
