/*
 * Robolectric tests that open the watch's home list and the detail screens its rows lead to. They
 * use ProgramStart to start activities, let pending work run and gather every visible text in
 * layout order. setUp makes the device report the watch feature, grants the body-sensors
 * permission and records one day through WatchData.addDay; its 4321 steps, 3000 m, 210 calories
 * and 17 healthy minutes are the numbers the assertions expect. tearDown closes what ProgramStart
 * opened and zeroes HeartRateFragment's static last reading, so the value one test seeds cannot
 * reach another. Texts are compared as one newline-joined string, so any change to a label, its
 * order or its number format changes these expectations.
 */
package com.motorola.omni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The watch's home list, the detail screens its rows open and its "get the phone app" row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h800dp-round-watch-hdpi") // tall enough to lay out every row
public class WatchHomeTest {
    private Application mApp;

    @After
    public void tearDown() {
        // Closes the activities first, then sets the static reading back to zero so later tests
        // start without the value the heart-rate test seeds.
        ProgramStart.closeAll();
        ReflectionHelpers.setStaticField(HeartRateFragment.class, "sLastHeartRate", 0);
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        WatchData.reset();
        // Makes the package manager report the device as a watch to any code that asks it.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        // With the permission granted, the home screen opens straight on its list; the first test
        // checks this by finding no permission button.
        shadowOf(mApp).grantPermissions(Manifest.permission.BODY_SENSORS);
        // One day of data: 4321 steps, 3000 m, 210 calories and 17 healthy minutes, which the
        // tests expect as "4,321", "1.86 miles", "210" and "17 min".
        WatchData.addDay(mApp, 0, 4321, 3000, 210, 17);
    }

    @Test
    public void homeListShowsTodaysValuesAndOpensTheirScreens() {
        // Goals of 8000 steps and 40 healthy minutes become the progress bars' maxima, and the
        // stored last heart rate of 72 becomes the "Last: 72 bpm" line; the keys are written as
        // the literal preference names.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putInt("com.motorola.omni.common.Key.Steps", 8000)
                .putInt("com.motorola.omni.common.Key.HealthyMinutes", 40)
                .putInt(Utils.LAST_READ_HEART_RATE, 72).apply();

        Activity home = ProgramStart.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(mApp, LauncherActivity.class));

        assertNull(home.findViewById(R.id.permission_ok_button)); // granted: no permission page on top
        StringBuilder texts = new StringBuilder();
        // The expected string below lists each text followed by a newline, in order from the top
        // row to the bottom row.
        ProgramStart.collectTexts(home.getWindow().getDecorView(), texts);
        assertEquals("Healthy minutes\n17 min\nsteps\n4,321\nCalories\n210\nLast: 72 bpm\nHeart rate\n"
                + "Learning\nGet the phone app\nPhone app\n", texts.toString());
        ListView list = (ListView) home.findViewById(android.R.id.list);
        // Row 1 is healthy minutes and row 2 is steps, the same order as their texts above; each
        // row has its own progress bar under the same id.
        ProgressBar healthy = (ProgressBar) list.getChildAt(1).findViewById(R.id.progress_bar);
        ProgressBar steps = (ProgressBar) list.getChildAt(2).findViewById(R.id.progress_bar);
        // Progress is today's value and max is the goal: 17 of 40 minutes and 4321 of 8000 steps.
        assertEquals("17/40 4321/8000", healthy.getProgress() + "/" + healthy.getMax()
                + " " + steps.getProgress() + "/" + steps.getMax());

        // A click on the steps row opens MainActivity with the action ".StepsActivity", the same
        // intent the steps-screen test starts directly.
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(".StepsActivity", next.getAction());
    }

    @Test
    public void phoneAppRowOpensTheStoreAndLeavesOnceTheAppIsThere() {
        Activity home = ProgramStart.start(new Intent(Intent.ACTION_MAIN).setClass(mApp, LauncherActivity.class));
        // Services started while the home screen opened are cleared, so the next started service
        // read below is one the row click caused.
        shadowOf(mApp).clearStartedServices();
        ListView list = (ListView) home.findViewById(android.R.id.list);

        list.performItemClick(list.getChildAt(6), 6, 0); // "Get the phone app"

        Intent store = shadowOf(home).getNextStartedActivity();
        // The store intent must target the wearable app package and carry this app's own package
        // name as the extra "package_name".
        assertEquals("com.google.android.clockwork.home.LAUNCH_PLAY_STORE_ACTION com.google.android.wearable.app "
                + mApp.getPackageName(), store.getAction() + " " + store.getPackage() + " "
                + store.getStringExtra("package_name"));
        // The same click starts the phone-app check service, and its intent is handed straight to
        // AppCheckService below.
        Intent check = shadowOf(mApp).getNextStartedService();
        assertEquals("com.motorola.omni.action.checkphoneapp", check.getAction());
        // onHandleIntent is called directly, so the check runs synchronously on this thread and
        // the service it starts can be read right after.
        Robolectric.buildService(AppCheckService.class, check).create().get().onHandleIntent(check);
        assertEquals("com.motorola.omni.PhoneSyncService.Action.PhoneAppAvailable",
                shadowOf(mApp).getNextStartedService().getAction()); // installed from the store: it can be had
        // settle lets the list rebuild; once the phone app is reported as available, the last two
        // rows are gone and the list ends at Learning.
        ProgramStart.settle();
        StringBuilder texts = new StringBuilder();
        ProgramStart.collectTexts(home.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.toString().endsWith("Heart rate\nLearning\n"));
    }

    @Test
    public void stepsScreenShowsTodaysStepsAndDistance() {
        Activity screen = ProgramStart.start(new Intent(".StepsActivity").setClass(mApp, MainActivity.class));

        StringBuilder texts = new StringBuilder();
        // 3000 m / 1609.344 m per mile = 1.864, shown as 1.86; startsWith leaves whatever follows
        // 10,000 unchecked.
        ProgramStart.collectTexts(screen.getWindow().getDecorView(), texts);
        // 3000 m in miles, and the watch's own goal while no phone app has sent one
        assertTrue(texts.toString(), texts.toString().startsWith("Today\n4,321\nsteps\n1.86\nmiles\n10,000\n"));
    }

    @Test
    public void healthWeekPageOpensBeforeItsFirstLoadHasFinished() {
        // Both tutorial values are written before the screen starts, so it opens with them already
        // in place.
        mApp.getSharedPreferences("tutorial", Context.MODE_PRIVATE).edit().putBoolean("health_intro_seen", true)
                .putInt("health_week_label_count", 3).apply();
        Activity screen = ProgramStart.start(new Intent(".HealthActivity").setClass(mApp, MainActivity.class));
        // The field is cleared after the activity starts but before the second page is shown, so
        // that page is built with no loaded data.
        ReflectionHelpers.setStaticField(HealthWeekFragment.class, "sData", null); // its first load not back yet

        ViewPager pager = (ViewPager) screen.findViewById(R.id.launcher_pager);
        // Jumps to page 1 without animation; settle then runs the page's pending work so its texts
        // can be read.
        pager.setCurrentItem(1, false);
        ProgramStart.settle();

        StringBuilder texts = new StringBuilder();
        ProgramStart.collectTexts(screen.getWindow().getDecorView(), texts);
        assertEquals("Today\n5\ndays to meet your goal this week\n", texts.toString()); // 17 of 30 minutes today
    }

    @Test
    public void heartRateScreenShowsAReadingEqualToTheLastOne() {
        mApp.getSharedPreferences("tutorial", Context.MODE_PRIVATE).edit().putBoolean("hr_intro_seen", true).apply();
        ReflectionHelpers.setStaticField(HeartRateFragment.class, "sLastHeartRate", 72); // from an earlier visit
        SensorManager sensors = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
        // The heart-rate sensor is registered before the screen starts so the screen can find it
        // and listen; getDefaultSensor below returns this same sensor to send the event from.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE));
        Activity screen = ProgramStart.start(new Intent(".HeartRateActivity").setClass(mApp, MainActivity.class));

        // The reading sent equals the seeded last reading, 72, and the text view must still show
        // it.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_HEART_RATE)).setValues(new float[] {72}).build());
        ProgramStart.settle();

        assertEquals("72", ((TextView) screen.findViewById(R.id.hr_text_view)).getText().toString());
    }
}
