/*
 * On each broadcast received, replaces the survey check-in alarms by cancelling them and then
 * posting them again, and starts the user profile service.
 */
package com.motorola.omni.mlinsights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.omni.UserProfileService;
import com.motorola.omni.mlinsights.utils.CheckInAlarmUtils;

public class TimeZoneChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context skips all three steps.
        if (context != null) {
            CheckInAlarmUtils.cancelExistingSurveyAlarms(context);
            CheckInAlarmUtils.postCheckInAlarms(context);
            UserProfileService.start(context);
        }
    }
}
