package com.motorola.omni.mlinsights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.omni.mlinsights.utils.CheckInAlarmUtils;

/**
 * Re-arms the check-in and insight alarms after the app was restarted or upgraded.
 */
public class AppRestartedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null) {
            CheckInAlarmUtils.cancelExistingSurveyAlarms(context);
            CheckInAlarmUtils.postCheckInAlarms(context);
        }
    }
}
