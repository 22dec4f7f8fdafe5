/*
 * Robolectric tests of the phone's workout history and workout summary screens, built on workouts
 * that PhoneRows inserts fresh for each test. openRun goes through the drawer to the workout list,
 * taps a run and starts the detail activity from the intent the tap produced, checking that the
 * intent names the expected workout id. Most tests insert two equal runs, ten and three days back
 * at 08:00, so the later run holds the bests and the earlier one shows them as another run's. The
 * route, map, delete and reload paths are all checked from the summary screen. tearDown closes
 * every activity ProgramStart opened.
 */
package com.motorola.omni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.gms.maps.model.LatLng;
import com.motorola.omni.fitness.WorkoutManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WorkOutSummaryActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ProgramStart.closeAll();
    }

    @Before
    public void setUp() {
        PhoneRows.reset();
    }

    /**
     * Reads a TextView by id; the view must exist and be a TextView, or the cast or the call
     * fails.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Drawer → Workouts, then a tap on the run in the list; returns the detail screen started. */
    private Activity openRun(MainActivity main, int id) {
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        drawer.performItemClick(drawer.getChildAt(5), 5, 6); // below the account header
        ProgramStart.settle();
        // These list values hold for the runs PhoneRows inserts and are checked before any run is
        // opened.
        assertEquals("20:00", text(main, R.id.workout_duration));
        assertEquals("2.05 mi", text(main, R.id.workout_distance));
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.workout_history);
        View run = main.findViewById(R.id.workout_top_layout);
        // The click uses the flat list position of the run's view, and the activity it starts is
        // read back rather than launched.
        list.performItemClick(run, list.getPositionForView(run), 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        // The default of -1 makes a missing extra fail against any real id.
        assertEquals(id, detail.getIntExtra(WorkOutSummaryActivity.WORK_OUT_ID, -1));
        return ProgramStart.start(detail);
    }

    @Test
    public void listOpensTheRunsDetailAndItsRoute() {
        // Runs 10 and 3 days before today, each 8 hours into its day; id is the later run, the one
        // this test opens.
        PhoneRows.insertWorkout(context, PhoneRows.startOfToday() - 10 * 86400000L + 8 * 3600000L);
        int id = PhoneRows.insertWorkout(context, PhoneRows.startOfToday() - 3 * 86400000L + 8 * 3600000L);
        Activity summary = openRun(PhoneRows.startPhone(context), id);

        assertEquals("20:00", text(summary, R.id.duration_value));
        assertEquals("2.05", text(summary, R.id.distance_value));
        assertEquals("240", text(summary, R.id.total_cal_value));
        assertEquals("140", text(summary, R.id.max_hr_value));
        assertEquals("130", text(summary, R.id.avg_hr_value));
        // of two equal runs, the later one holds the bests
        View bestDistance = summary.findViewById(R.id.bestDistView);
        assertEquals("2.05", ((TextView) bestDistance.findViewById(R.id.bestValue)).getText().toString());
        assertEquals(summary.getString(R.string.new_best),
                ((TextView) bestDistance.findViewById(R.id.bestLabel)).getText().toString());
        assertEquals(2, ((ListView) summary.findViewById(R.id.list)).getAdapter().getCount()); // mile laps
        ListView zones = (ListView) summary.findViewById(R.id.hrzlist);
        assertEquals(2, zones.getAdapter().getCount());
        // Two heart-rate zones, with the second row showing 75%.
        assertEquals("75%", ((TextView) zones.getChildAt(1).findViewById(R.id.zone_per)).getText().toString());
        // the pace chart is drawn from the 21 samples of the pace plot file
        LineChart chart = (LineChart) ((ViewGroup) summary.findViewById(R.id.graphLayout)).getChildAt(1);
        assertEquals(21, chart.getData().getDataSetByIndex(0).getEntryCount());

        // a tap on the map opens the route
        View map = summary.findViewById(R.id.invisible_view);
        // A down and an up at the same point, 50 ms apart, make a tap on the view laid over the
        // map.
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent route = shadowOf(summary).getNextStartedActivity();
        assertEquals(WorkOutSummaryRouteActivity.class.getName(), route.getComponent().getClassName());
        // The route's points are not in the intent; the intent carries an id into the static map
        // that WorkOutSummaryActivity keeps.
        ArrayList<ArrayList<LatLng>> points = WorkOutSummaryActivity.getLatLngMap()
                .get(route.getIntExtra("latLngListId", 0));
        // One segment of 121 points whose last point has a latitude of 41.892, within 1e-9.
        assertEquals(1, points.size());
        assertEquals(121, points.get(0).size());
        assertEquals(41.892, points.get(0).get(120).latitude, 1e-9);
        Activity routeScreen = ProgramStart.start(route);
        assertTrue(routeScreen instanceof WorkOutSummaryRouteActivity);
    }

    @Test
    public void anEarlierRunShowsTheBestsThatTheLaterRunHolds() {
        // This time id is the earlier run, opened by a direct intent rather than through the list;
        // startPhone still runs first.
        int id = PhoneRows.insertWorkout(context, PhoneRows.startOfToday() - 10 * 86400000L + 8 * 3600000L);
        PhoneRows.insertWorkout(context, PhoneRows.startOfToday() - 3 * 86400000L + 8 * 3600000L);
        PhoneRows.startPhone(context);
        Activity summary = ProgramStart.start(new Intent(context, WorkOutSummaryActivity.class)
                .putExtra(WorkOutSummaryActivity.WORK_OUT_ID, id));

        View bestHeartRate = summary.findViewById(R.id.bestHRView);
        assertEquals("140", ((TextView) bestHeartRate.findViewById(R.id.bestValue)).getText().toString());
        // The earlier run is labelled with best_hr rather than new_best, since the best belongs to
        // the later run.
        assertEquals(summary.getString(R.string.best_hr),
                ((TextView) bestHeartRate.findViewById(R.id.bestLabel)).getText().toString());
    }

    @Test
    public void indoorRunShowsNoMap() {
        int id = PhoneRows.insertWorkout(context, PhoneRows.startOfToday() - 3 * 86400000L + 8 * 3600000L);
        ContentValues indoor = new ContentValues();
        // Setting inout to 0 in the database makes this run indoor before the list reads it.
        indoor.put("inout", 0);
        Database.getInstance(context).getWritableDatabase().update("workouts", indoor, "_id = " + id, null);
        Activity summary = openRun(PhoneRows.startPhone(context), id);

        assertEquals(View.GONE, summary.findViewById(R.id.mapView).getVisibility());
        assertEquals(View.GONE, summary.findViewById(R.id.invisible_view).getVisibility()); // nothing to tap
    }

    @Test
    public void deleteTakesTheRunOutOfTheList() {
        PhoneRows.insertWorkout(context, PhoneRows.startOfToday() - 10 * 86400000L + 8 * 3600000L);
        int id = PhoneRows.insertWorkout(context, PhoneRows.startOfToday() - 3 * 86400000L + 8 * 3600000L);
        MainActivity main = PhoneRows.startPhone(context);
        Activity summary = openRun(main, id);

        // The delete runs on WorkoutManager's background looper, so that looper is idled before
        // the result is checked.
        shadowOf(summary).clickMenuItem(R.id.delete_run);
        shadowOf(WorkoutManager.getInstance(context).getBackgroundHandler().getLooper()).idle();
        assertTrue(summary.isFinishing());
        Cursor row = Database.getInstance(context).query("workouts", new String[] {"is_deleted"}, "_id = " + id);
        row.moveToFirst();
        // The row stays in the table with is_deleted = 1 instead of being removed.
        assertEquals(1, row.getInt(0));
        row.close();
        // a single run left makes no bests
        assertNull(WorkoutManager.getInstance(context).readCurrentBestsStats());

        // back in the list, the result makes it load again
        shadowOf(main).receiveResult(new Intent(main, WorkOutSummaryActivity.class),
                shadowOf(summary).getResultCode(), null);
        // settle lets the list reload, and counting children over all groups must give the one run
        // left.
        ProgramStart.settle();
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.workout_history);
        int runs = 0;
        for (int group = 0; group < list.getExpandableListAdapter().getGroupCount(); group++) {
            runs += list.getExpandableListAdapter().getChildrenCount(group);
        }
        assertEquals(1, runs);
    }
}
