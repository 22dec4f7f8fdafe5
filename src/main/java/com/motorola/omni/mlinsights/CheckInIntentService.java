/*
 * Runs time-slotted check-ins on the IntentService worker thread, one intent at a time.
 * onHandleIntent accepts a check-in action only when the current hour equals that action's slot.
 * It then has DataReadWriteUtils record sensor data for that moment and weather data, both tagged
 * with the slot's SurveyTime name. Intents with another action, or arriving in another hour, are
 * dropped without effect.
 */
package com.motorola.omni.mlinsights;

import android.app.IntentService;
import android.content.Intent;

import com.motorola.omni.mlinsights.utils.DataReadWriteUtils;

import java.util.Calendar;

public class CheckInIntentService extends IntentService {

    private static final String ACTION_SLEEP_CHECK_IN = "com.motorola.omni.mlinsights.action_sleep_check_in";
    private static final String ACTION_MORNING_CHECK_IN = "com.motorola.omni.mlinsights.action_morning_check_in";
    private static final String ACTION_AFTERNOON_CHECK_IN = "com.motorola.omni.mlinsights.action_afternoon_check_in";
    private static final String ACTION_EVENING_CHECK_IN = "com.motorola.omni.mlinsights.action_evening_check_in";

    public CheckInIntentService() {
        super("CheckInIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Local 24-hour value from the default time zone, so a delivery at 10:59 still matches
            // the morning slot while one at 11:00 matches nothing.
            final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            final String action = intent.getAction();
            // The sleep action is accepted at hour 7 but records nothing, unlike the other three
            // slots.
            if (ACTION_SLEEP_CHECK_IN.equals(action) && hour == 7) {
                // Sleep check-in collects no data
            } else if (ACTION_MORNING_CHECK_IN.equals(action) && hour == 10) {
                DataReadWriteUtils.getSensorData(getBaseContext(),
                        InsightConstants.SurveyTime.M.name(), System.currentTimeMillis());
                DataReadWriteUtils.getWeatherData(getBaseContext(), InsightConstants.SurveyTime.M.name());
            } else if (ACTION_AFTERNOON_CHECK_IN.equals(action) && hour == 14) {
                DataReadWriteUtils.getSensorData(getBaseContext(),
                        InsightConstants.SurveyTime.A.name(), System.currentTimeMillis());
                DataReadWriteUtils.getWeatherData(getBaseContext(), InsightConstants.SurveyTime.A.name());
            } else if (ACTION_EVENING_CHECK_IN.equals(action) && hour == 20) {
                DataReadWriteUtils.getSensorData(getBaseContext(),
                        InsightConstants.SurveyTime.E.name(), System.currentTimeMillis());
                DataReadWriteUtils.getWeatherData(getBaseContext(), InsightConstants.SurveyTime.E.name());
            }
        }
    }
}
