/*
 * Seeds two days of activity and the goal and profile preferences, binds the data service through
 * its AIDL stub as a client in another app would, then reads each value back through that
 * interface. The asserts fix the order of the history arrays, with day index 0 first, and how the
 * stored preferences turn into goals and profile numbers.
 */
package com.motorola.omni.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.motorola.omni.WatchData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** Another watch app binds the data service and reads the daily history, goals and profile. */
@RunWith(RobolectricTestRunner.class)
public class OmniDataServiceTest {

    @Test
    public void boundClientReadsHistoryGoalsAndProfile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WatchData.reset();
        WatchData.addDay(app, 0, 4321, 3000, 210, 17);
        WatchData.addDay(app, 1, 9000, 6500, 400, 35);
        // The birth year is the current year minus 40, so the age read back is 40 in whatever year
        // the test runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("phone_app_available", true) // goals come from the phone
                .putInt("com.motorola.omni.common.Key.Steps", 8000)
                .putInt("com.motorola.omni.common.Key.Calories", 300)
                .putFloat("gender", 0f).putFloat("year_of_birth", Calendar.getInstance().get(Calendar.YEAR) - 40)
                .putFloat("height", 165.4f).putFloat("weight", 60.6f).apply();

        IOmniDataService service = IOmniDataService.Stub.asInterface(
                Robolectric.buildService(OmniDataService.class).create().get().onBind(new Intent()));

        long now = System.currentTimeMillis();
        assertArrayEquals(new int[] {4321, 9000}, service.getDailyStepsHistory(now, 2));
        assertArrayEquals(new int[] {3000, 6500}, service.getDailyDistanceHistory(now, 2));
        assertArrayEquals(new int[] {210, 400}, service.getDailyCaloriesHistory(now, 2));
        assertArrayEquals(new int[] {17, 35}, service.getDailyHealthyMinutesHistory(now, 2));
        // No preference above sets the heart activity goal, so 30 is what the service reports
        // without one.
        assertEquals("8000 300 30", service.getStepsGoal() + " " + service.getCaloriesGoal() + " "
                + service.getHeartActivityGoal());
        // Gender 0 and age 40 pass through, while height 165.4 and weight 60.6 come back as 165
        // and 61, rounded to the nearest whole number.
        assertArrayEquals(new int[] {0, 40, 165, 61}, service.getUserProfile());
    }
}
