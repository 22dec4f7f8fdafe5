package com.motorola.omni;

import android.content.Context;

import com.motorola.omni.common.CommonUtils;

import java.util.Calendar;

/**
 * The zone bounds are mutable statics derived from AGE. The field initializers and
 * updateHRRangeValues compute the same values and must stay in step.
 */
public class HeartUtils {

    // age is used to dynamically update the age bucket values
    private static int AGE = 35;

    public static float HR_RESTING_LOWERBOUND = 40.0f;
    /**
     * At the default age of 35, this is 185. Normal then starts at 92.5, active at 129.5, and the
     * width of resting is 52.5.
     */
    public static float HR_ACTIVE_UPPERBOUND = 220 - AGE;

    public static float HR_NORMAL_LOWERBOUND = HR_ACTIVE_UPPERBOUND * 0.50f;
    public static float HR_ACTIVE_LOWERBOUND = HR_ACTIVE_UPPERBOUND * 0.70f;

    public static float HR_RESTING_UPPERBOUND = HR_NORMAL_LOWERBOUND;
    public static float HR_NORMAL_UPPERBOUND = HR_ACTIVE_LOWERBOUND;

    public static float HR_RESTING_RANGE = HR_RESTING_UPPERBOUND - HR_RESTING_LOWERBOUND;
    public static float HR_NORMAL_RANGE = HR_NORMAL_UPPERBOUND - HR_NORMAL_LOWERBOUND;
    public static float HR_ACTIVE_RANGE = HR_ACTIVE_UPPERBOUND - HR_ACTIVE_LOWERBOUND;

    public static float HR_ZONE_WARM_UP_MIN = HR_NORMAL_LOWERBOUND;

    // 60%
    public static float HR_ZONE_LIGHT_MIN = HR_ACTIVE_UPPERBOUND * 0.6f;
    // 70%
    public static float HR_ZONE_MODERATE_MIN = HR_ACTIVE_UPPERBOUND * 0.7f;
    // 80%
    public static float HR_ZONE_VIGOROUS_MIN = HR_ACTIVE_UPPERBOUND * 0.8f;
    // 90%
    public static float HR_ZONE_MAX_MIN = HR_ACTIVE_UPPERBOUND * 0.9f;
    // the minimum and maximum of the bucket are the bucket max, or 100%
    public static float HR_ZONE_MAX_MAX = HR_ACTIVE_UPPERBOUND;

    // time to angle collateral methods
    public static float getStartAngleFromTime(long timestamp) {
        // Uses the default time zone. Seconds are ignored, so all entries within one minute get
        // the same angle.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);
        // convert the 24 hour clock to a 12 hour one
        int hour = c.get(Calendar.HOUR_OF_DAY);
        if (hour >= 12) {
            hour -= 12;
        }
        int minute = c.get(Calendar.MINUTE);

        // minutes since the top of the 12 hour clock, as a share of 360 degrees
        float angle = (((hour * 60) + minute) / (12.0f * 60.0f)) * 360.0f;
        return angle;
    }

    public static void updateUserProfileAge(Context context) {
        // Every derived bound is recomputed from the new age.
        AGE = CommonUtils.getUserProfile(context, "age");
        updateHRRangeValues();
    }

    private static void updateHRRangeValues() {
        HR_ACTIVE_UPPERBOUND = 220 - AGE;
        HR_RESTING_LOWERBOUND = 40.0f;
        HR_NORMAL_LOWERBOUND = HR_ACTIVE_UPPERBOUND * 0.50f;
        HR_ACTIVE_LOWERBOUND = HR_ACTIVE_UPPERBOUND * 0.70f;

        HR_RESTING_UPPERBOUND = HR_NORMAL_LOWERBOUND;
        HR_NORMAL_UPPERBOUND = HR_ACTIVE_LOWERBOUND;

        HR_RESTING_RANGE = HR_RESTING_UPPERBOUND - HR_RESTING_LOWERBOUND;
        HR_NORMAL_RANGE = HR_NORMAL_UPPERBOUND - HR_NORMAL_LOWERBOUND;
        HR_ACTIVE_RANGE = HR_ACTIVE_UPPERBOUND - HR_ACTIVE_LOWERBOUND;

        HR_ZONE_WARM_UP_MIN = HR_NORMAL_LOWERBOUND;
        // 60%
        HR_ZONE_LIGHT_MIN = HR_ACTIVE_UPPERBOUND * 0.6f;
        // 70%
        HR_ZONE_MODERATE_MIN = HR_ACTIVE_UPPERBOUND * 0.7f;
        // 80%
        HR_ZONE_VIGOROUS_MIN = HR_ACTIVE_UPPERBOUND * 0.8f;
        // 90%
        HR_ZONE_MAX_MIN = HR_ACTIVE_UPPERBOUND * 0.9f;
        // the minimum and maximum of the bucket are the bucket max, or 100%
        HR_ZONE_MAX_MAX = HR_ACTIVE_UPPERBOUND;
    }

}
