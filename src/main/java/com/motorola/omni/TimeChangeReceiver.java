package com.motorola.omni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.onboarding.OnboardingNotificationService;

import java.util.Calendar;

/**
 * Handles only ACTION_TIME_CHANGED. On the first valid wall-clock time it stores that time and the
 * onboarding alarm times, then schedules the alarm once.
 */
public class TimeChangeReceiver extends BroadcastReceiver {
    private static final String TAG = TimeChangeReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (action == null || !Intent.ACTION_TIME_CHANGED.equals(action)) {
            return;
        }

        // If the time is valid, check if it was changed from an invalid time and store the current
        // time as the base time if this is the case.
        if (!CommonUtils.isTimeValid()) {
            Log.w(TAG, "Time is invalid");
            return;
        }

        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        // A stored value of 0 means no valid time has been recorded yet. Any nonzero value stops
        // later time changes from rescheduling the onboarding alarms.
        final long validTime = prefs.getLong("com.motorola.omni.onboarding.valid_time", 0);

        // If a valid time hasn't been previously set, AKA it is equal to the default value,
        // which is 0 as passed in above, then this is the first valid time that we have seen,
        // so use the current time as the valid time.
        if (validTime == 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("com.motorola.omni.onboarding.valid_time", System.currentTimeMillis());
            editor.putLong("com.motorola.omni.onboarding.day1_alarm_time", getDay1AlarmTime());
            // The three values are committed together by the single apply() at the end of this
            // chain.
            editor.putLong("com.motorola.omni.onboarding.next_monday_alarm_time", getNextMondayAlarmTime()).apply();

            OnboardingNotificationService.scheduleOnboardingNotificationAlarm(context);
        }

        // This runs on every valid time change, not only the first one.
        UserProfileService.commitPendingUpdates(context);
    }

    /**
     * Returns two minutes from now, e.g. 10:00:30 gives 10:02:30.
     */
    private long getDay1AlarmTime() {
        Calendar day1AlarmTime = Calendar.getInstance();
        day1AlarmTime.add(Calendar.MINUTE, 2);
        return day1AlarmTime.getTimeInMillis();
    }

    /**
     * Always advances at least one day, so on a Monday at 08:00 this returns the following Monday
     * at 09:00, seven days ahead.
     */
    private long getNextMondayAlarmTime() {
        Calendar nextMondayAlarmTime = Calendar.getInstance();
        do {
            nextMondayAlarmTime.add(Calendar.DAY_OF_WEEK, 1);
        } while (nextMondayAlarmTime.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
        nextMondayAlarmTime.set(Calendar.HOUR_OF_DAY, 9);
        nextMondayAlarmTime.set(Calendar.MINUTE, 0);
        nextMondayAlarmTime.set(Calendar.SECOND, 0);
        return nextMondayAlarmTime.getTimeInMillis();
    }
}
