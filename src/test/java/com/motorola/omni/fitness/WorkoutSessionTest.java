/*
 * Drives whole workouts on a simulated watch. Each test first builds a WorkoutWatch, which resets
 * the workout singletons and adds fake step and heart-rate sensors. It then starts a session,
 * feeds one reading a second while advancing the Robolectric main looper, and checks the live
 * session or the row written to the workouts table. The tests cover auto-pause, a distance
 * corrected on the summary screen feeding the step calibration, restoring a run from its backup,
 * pace and speed smoothing, and how GPS fixes become distance.
 */
package com.motorola.omni.fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.motorola.omni.Database;
import com.motorola.omni.R;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.fitness.WorkOutSessionLap;
import com.motorola.omni.common.fitness.WorkOutSessionLaps;
import com.motorola.omni.common.fitness.WorkoutSessionTypedLap;
import com.motorola.omni.fitness.ui.WorkoutEditValueActivity;
import com.motorola.omni.fitness.ui.WorkoutSummaryActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import antistatic.spinnerwheel.WheelVerticalView;

@RunWith(RobolectricTestRunner.class)
public class WorkoutSessionTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    /**
     * Starts a workout with the given location setting, which the tests set to 1 when they send
     * GPS fixes and to 0 otherwise. It settles the threads so the new session exists before it is
     * read back.
     */
    private WorkoutSession start(int location) {
        WorkoutSettings settings = new WorkoutSettings();
        settings.setLocation(location);
        WorkoutManager manager = WorkoutManager.getInstance(mApp);
        manager.startNewWorkout(settings, 1000, new WorkoutActiveData());
        WorkoutWatch.settle();
        return manager.getCurrentWorkoutSession();
    }

    @Test
    public void autoPauseHoldsTheTotalsWhileStillAndResumesWithTheStepsThatWokeIt() {
        WorkoutWatch watch = new WorkoutWatch(mApp, false);
        WorkoutSession session = start(0);
        // Auto-pause is switched on after the start, so the running session has to pick the
        // setting up.
        WorkoutManager.getInstance(mApp).setWorkoutAutoPauseEnabled(true); // as synced from the phone
        // 20 s at 3 steps and 3 m a second with a heart rate of 120 moves the pedometer totals
        // from 1000 steps and 800 m to 1060 and 860.
        watch.run(20, 3, 120);
        watch.stand(12); // no steps for 10 s pauses
        assertEquals(SessionState.PAUSED, session.getState());
        long duration = session.getCurrentDuration();
        int steps = session.getCurrentSteps();
        // A minute more of standing must not add to the duration while the session is paused.
        watch.stand(60);
        assertEquals(duration, session.getCurrentDuration());

        watch.steps(watch.steps() + 6, 900, 1, 180); // six steps wake it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(SessionState.CAPTURING, session.getState());
        assertEquals(steps + 6, session.getCurrentSteps());
        // Exactly the one second idled after the wake-up is added to the frozen duration.
        assertEquals(duration + 1000, session.getCurrentDuration());
    }

    @Test
    public void aDistanceCorrectedOnTheSummaryCalibratesTheStepLengthAndIsStored() throws Exception {
        WorkoutWatch watch = new WorkoutWatch(mApp, true);
        // Marks the calibration tip as already shown, so the editor opened below goes straight to
        // its value wheels instead of showing the tip for 6 s first.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("calibraion_info_shown", true).commit();
        WorkoutSession session = start(0);
        // The 212 m comes from treating the first reading as the baseline, then 59 readings of 3
        // steps at 1.2 m make 212.4 m.
        watch.run(60, 3, 0); // 3 steps of 1.2 m a second: 212 m after the first reading
        session.stop();
        WorkoutWatch.settle();

        Intent show = new Intent(mApp, WorkoutSummaryActivity.class).putExtra("workout_session_id", session.getSessionId());
        ActivityController<WorkoutSummaryActivity> summary = Robolectric.buildActivity(WorkoutSummaryActivity.class, show).setup();
        View distance = summary.get().findViewById(R.id.calibration_view);
        long now = SystemClock.uptimeMillis();
        distance.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        distance.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        // A press ended by ACTION_CANCEL, as when a scroll takes over, must not open the editor;
        // only the click below does.
        assertNull(shadowOf(summary.get()).getNextStartedActivityForResult()); // a press cancelled by a scroll
        distance.performClick();
        Intent edit = shadowOf(summary.get()).getNextStartedActivityForResult().intent;
        Activity editor = Robolectric.buildActivity(WorkoutEditValueActivity.class, edit).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ((WheelVerticalView) editor.findViewById(R.id.right_tumbler)).setCurrentItem(15); // the 0.13 mi shown were 0.15 mi
        editor.findViewById(R.id.value_set).performClick();
        // Robolectric does not pass an activity's result back by itself, so the editor's result
        // code and intent are handed to the summary here.
        shadowOf(summary.get()).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        summary.pause().stop(); // leaving the summary applies the correction
        WorkoutWatch.settle();

        Cursor row = Database.getInstance(mApp).getReadableDatabase().rawQuery("SELECT summary FROM workouts", null);
        assertTrue(row.moveToFirst());
        // The 0.15 mi set on the wheel is stored in the summary JSON as 242 m.
        assertEquals(242, new JSONObject(row.getString(0)).getInt("calibratedDistance"));
        row.close();
        // walking steps at cadence 180 are now 242 / 212 as long
        assertEquals(1.14f, Calibration.getInstance().getAdjustmentFactor(180), 0.01f);
        // The stored walk factor moves from its default of 100 to 113.
        assertEquals(113, PreferenceManager.getDefaultSharedPreferences(mApp).getInt("calibration_walk_factor", 100));
    }

    @Test
    public void aFirstDistanceCalibrationShowsItsTipThenTheEditor() {
        // Opens the editor directly with the extras a distance calibration uses, without setting
        // the preference that marks the tip as shown.
        Intent edit = new Intent(mApp, WorkoutEditValueActivity.class).putExtra("previous_value", 0.13f)
                .putExtra("value_type", 2).putExtra("dist_calibration", true);
        Activity editor = Robolectric.buildActivity(WorkoutEditValueActivity.class, edit).setup().get();
        // On a first calibration the editor opens on the explanatory tip instead of its wheels.
        assertEquals(mApp.getString(R.string.decr_calibration_info),
                ((TextView) editor.findViewById(R.id.workout_setup_item_text)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7)); // the tip stays 6 s
        assertTrue(editor.findViewById(R.id.right_tumbler).isShown());
        // Once the tip has been shown the preference is set, so later calibrations skip the tip.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("calibraion_info_shown", false));
    }

    @Test
    public void aRunCutShortIsRecreatedFromItsFiveMinuteBackup() throws Exception {
        WorkoutWatch watch = new WorkoutWatch(mApp, false);
        start(0);
        watch.run(301, 4, 140); // km lap 1 closes at 250 s, the backup is taken at 300 s
        // the watch restarts before the run is ended: its tracking service restores the backup
        WorkoutBackupRestore.getInstance(mApp).restore();
        WorkoutWatch.settle();

        Cursor row = Database.getInstance(mApp).getReadableDatabase().rawQuery(
                "SELECT duration, laps, key_times, uuid, summary FROM workouts", null);
        assertTrue(row.moveToFirst());
        // The restored duration is the one backed up at 300 s, within a second.
        assertEquals(300000, row.getLong(0), 1000);
        List<WorkOutSessionLap> laps = WorkOutSessionLaps.create(row.getString(1))
                .getCompletedLaps(WorkoutSessionTypedLap.LapType.AUTO_KM_LAP);
        assertEquals(1000, laps.get(0).getDistance());
        assertEquals(2, laps.get(1).getId()); // the lap in progress, up to the distance backed up
        // The second lap covers the backed-up sensor distance minus the 1000 m of the first lap.
        assertEquals(new JSONObject(row.getString(4)).getInt("sensorDistance") - 1000, laps.get(1).getDistance());
        assertEquals(2, row.getString(2).split(",").length); // start, and the backup time as the end
        assertNotNull(row.getString(3));
        row.close();
    }

    @Test
    public void paceAndSpeedAreSmoothedOverTheirWindows() {
        // as a session makes its pace: over 15 s windows at first, 10 s while the distance per window grows
        PaceSmoother pace = new PaceSmoother(mApp, PaceSmoother.SENSOR_AVERAGE_INTERVALS, 1, "test");
        pace.updateTimeDistance(1000, 0, 1f);
        pace.updateTimeDistance(11000, 30, 1f);
        // Only 10 s have passed since the first point, which is less than the first 15 s window,
        // so there is no pace yet.
        assertEquals(0, pace.getPace());
        pace.updateTimeDistance(16000, 45, 1f);
        // Pace is in ms per metre, taken from elapsed ms and total metres: 45 m in 15 s gives
        // 15000 / 45 = 333.
        assertEquals(333, pace.getPace());
        pace.updateTimeDistance(26000, 65, 1f);
        // The window is now 10 s, and 20 m from 16 s to 26 s give 10000 / 20 = 500.
        assertEquals(500, pace.getPace());
        pace.updateTimeDistance(36000, 65, 1f); // slower again: back to 15 s windows
        assertEquals(500, pace.getPace());
        pace.updateTimeDistance(41000, 65, 1f);
        // With no metre gained in the last 15 s, the pace is 0.
        assertEquals(0, pace.getPace()); // standing

        // GPS speed as shown: a steady speed settles, an impossible jump is ignored, three zeros stop it
        SpeedSmoother speed = new SpeedSmoother(0.3, 0, GPSSpeedCompensator.SPEED_AVERAGE_WEIGHTS, 15.0);
        double shown = 0;
        for (int i = 0; i < 12; i++) {
            shown = speed.addAndReport(3.0);
        }
        // Twelve equal readings of 3 m/s bring the reported speed to 3.
        assertEquals(3.0, shown, 0.01);
        // A jump to 20 m/s is dropped, so the reported speed stays exactly as before.
        assertEquals(shown, speed.addAndReport(20.0), 0);
        speed.addAndReport(0);
        speed.addAndReport(0);
        // After three zeros in a row the reported speed is 0.
        assertEquals(0, speed.addAndReport(0), 0);
    }

    @Test
    public void anOutdoorRunIsMeasuredByItsGpsFixes() throws Exception {
        WorkoutWatch watch = new WorkoutWatch(mApp, false);
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        WorkoutSession session = start(1);
        // Each fix is 4 m further north than the last, with one degree of latitude taken as 111000
        // m. A second of steps comes before each fix so the step sensor keeps running too.
        for (int i = 1; i <= 60; i++) { // a fix every second, 4 m further north
            watch.run(1, 3, 140);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(45 + i * 4 / 111000.0);
            fix.setLongitude(7);
            fix.setAccuracy(5);
            fix.setSpeed(4);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            WorkoutWatch.settle();
        }
        // 60 fixes give 59 gaps of 4 m, which is 236 m.
        assertEquals(236, session.getCurrentGPSDistance()); // 59 steps of 4 m
        assertEquals(236, session.getCurrentDistance()); // outdoors the GPS distance is shown
        session.stop();
        WorkoutWatch.settle();

        Cursor row = Database.getInstance(mApp).getReadableDatabase().rawQuery(
                "SELECT summary, gps_points FROM workouts", null);
        assertTrue(row.moveToFirst());
        assertEquals(236, new JSONObject(row.getString(0)).getInt("gpsDistance"));
        // The stored gps_points parse to 61 plot values: the 60 fixes plus one more entry.
        assertEquals(60 + 1, CommonUtils.getPlotValues(mApp, row.getString(1)).length); // the fixes, then GPS facts
        row.close();
    }

    private LocationManager gpsOn() {
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        return locations;
    }

    /**
     * Sends one GPS fix the given metres north of the start, using 111000 m per degree of
     * latitude, then settles so the session has handled the fix before the next step.
     */
    private static void sendFix(LocationManager locations, double metersNorth, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45 + metersNorth / 111000.0);
        fix.setLongitude(7);
        fix.setAccuracy(accuracy);
        fix.setSpeed(3);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        WorkoutWatch.settle();
    }

    @Test
    public void fixesAtTheAccuracyLimitStillMeasureDistance() {
        WorkoutWatch watch = new WorkoutWatch(mApp, false);
        LocationManager locations = gpsOn();
        WorkoutSession session = start(1);
        for (int i = 1; i <= 9; i++) { // within 10 s, so no GPS loss fills in sensor distance
            watch.run(1, 3, 140);
            sendFix(locations, i * 3, 50); // the least accuracy still accepted
        }
        // 9 fixes 3 m apart give 8 gaps, which is 24 m.
        assertEquals(24, session.getCurrentGPSDistance()); // 8 steps of 3 m
    }

    @Test
    public void aStretchRunWithoutFixesIsNotMeasuredAgainWhenTheFixesReturn() {
        WorkoutWatch watch = new WorkoutWatch(mApp, false);
        LocationManager locations = gpsOn();
        WorkoutSession session = start(1);
        for (int i = 1; i <= 40; i++) { // 10 fixes, then 30 s without: the sensor distance fills in
            watch.run(1, 3, 140);
            if (i <= 10) {
                sendFix(locations, i * 3, 5);
            }
            // Settles after every second, with or without a fix, so the stretch without fixes is
            // processed as it goes.
            WorkoutWatch.settle();
        }
        watch.stand(25); // a stop, checked for a GPS loss without finding one
        WorkoutWatch.settle();
        // This is the GPS distance at the stop, after the stretch without fixes.
        int stopped = session.getCurrentGPSDistance();
        for (int i = 41; i <= 43; i++) {
            watch.run(1, 3, 140);
            sendFix(locations, i * 3, 5);
        }
        // The last fix before the stretch was 30 m north and fix 43 is 129 m north. Only 9 m are
        // added, not the 99 m between them.
        assertEquals(stopped + 9, session.getCurrentGPSDistance()); // the 3 s since, not the stretch from fix 10
    }
}
