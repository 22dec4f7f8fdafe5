/*
 * Shows the user's workout history as weekly groups in an expandable list, with lifetime totals in
 * a header and a restore-status footer. QueryWorkOutsTask reads every workout off the main thread
 * and sorts consecutive records into weeks. It also fills the lifetime fields, which onPostExecute
 * then writes into the header and adapter. A cursor on the workouts table carries a content
 * observer, and a local broadcast receiver tracks cloud restore progress; both reload the list
 * through refreshView. Scrolling to the bottom calls isRestoreRequired, which may ask
 * RestoreService to fetch an older time range and set mIsRestoreInProgress until the receiver sees
 * the restore end.
 */
package com.motorola.omni;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.motorola.omni.analytics.CheckinManager;
import com.motorola.omni.common.CommonDB;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.fitness.WorkOutsDBObject;
import com.motorola.omni.common.fitness.Workout;
import com.motorola.omni.debug.HeartActivity;
import com.motorola.omni.fitness.ExpandableListAdapter;
import com.motorola.omni.fitness.WeeklyStat;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkOutsListFragment extends Fragment {

    /**
     * Tag for every Log call in this class.
     */
    private static String LOGTAG = WorkOutsListFragment.class.getSimpleName();

    /**
     * Created anew by each finished query task; null until the first one posts, so the scroll
     * listener and resetAdapter check it first.
     */
    private ExpandableListAdapter mAdapter;
    /**
     * Lifetime totals are written by categorizeAllWorkouts on the background thread and read by
     * onPostExecute on the main thread once that task completes.
     */
    private long mLifeTimeValue;
    private int mLifeDistanceValue;
    /**
     * Running sum of paces from valid workouts only; divided by their count to give
     * mLifeAvgPaceValue.
     */
    private int mLifeTotalPaceValue;
    private int mLifeAvgPaceValue;
    /**
     * Set in onCreateView before the first task starts, and used both to format text and to judge
     * whether a pace is valid.
     */
    private boolean bImperialUnit;

    private ExpandableListView mWorkoutHistoryListView = null;
    private TextView mLifeTimeText = null;
    private TextView mLifeTimeDistanceText = null;
    private TextView mLifeTimeAvgPaceText = null;
    private TextView mLifeTimeDistMetricText = null;
    private TextView mProgressText = null;
    private ProgressBar mProgress = null;

    /**
     * Text shown for the lifetime values while resetView blanks the header.
     */
    private static int INIT_VALUE = 0;

    /**
     * Month abbreviation pattern for week labels. It uses the default locale, and the result is
     * upper-cased with the configuration locale.
     */
    private SimpleDateFormat mSimpleMonthFormate = new SimpleDateFormat("MMM");

    /**
     * True from the moment a restore is requested or seen until the receiver sees it end or
     * refreshView runs. While set, scrolling requests no further restore.
     */
    private boolean mIsRestoreInProgress = false;
    private LinearLayout mFooterLayout = null;

    /**
     * At most one task is referenced; every new launch cancels the previous one first.
     */
    private QueryWorkOutsTask mTask = null;

    /**
     * Cursor kept only so that mCursorObserver hears changes to the workouts table; its rows are
     * never read here.
     */
    private Cursor mCursor = null;
    private final CursorObserver mCursorObserver = new CursorObserver(this);
    /**
     * Set when a restore ends in failure so that isRestoreRequired stops asking for more; cleared
     * when a new restore starts.
     */
    private boolean mHasPreviousRestoreFailed = false;

    /**
     * Content observer holding the fragment weakly, so a registered observer does not keep a
     * destroyed fragment alive.
     */
    private static class CursorObserver extends CommonDB.Observer {

        private WeakReference<WorkOutsListFragment> mFragmentRef = null;

        private CursorObserver(WorkOutsListFragment fragment) {
            mFragmentRef = new WeakReference<WorkOutsListFragment>(fragment);
        }

        @Override
        public void onContentChange(boolean selfChange, Uri uri) {
            // The fragment may already be collected or detached; either case ignores the change.
            WorkOutsListFragment fragment = mFragmentRef.get();
            if (fragment != null && fragment.getActivity() != null) {
                // Only a non-null uri whose path is "workouts" triggers a reload.
                if (uri != null
                        && ((uri == null) || (uri.getPath().equals("workouts")))) {
                    // Reloads are held back while a restore is writing rows; the receiver reloads
                    // once when the restore ends.
                    if (!RestoreService.isFitnessRestoreInProgress(fragment.getActivity()
                            .getApplicationContext())) {
                        // Without a view the header and list fields would point at stale widgets,
                        // so nothing is refreshed.
                        if (fragment.getView() != null) {
                            fragment.refreshView();
                        }
                    }
                }
            }
        }
    };

    /**
     * Follows restore progress through local broadcasts, keeping mIsRestoreInProgress in step with
     * RestoreService and driving the footer.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals("com.motorola.omni.internal.action_workouts")) {
                    // Not yet tracking a restore: check whether one has just started.
                    if (!mIsRestoreInProgress) {
                        // An automatic restore refills the list from scratch, so the header and
                        // groups are blanked before it starts.
                        if (RestoreService.isFitnessAutoRestoreInProgress(context)) {
                            resetView();
                        }
                        if (RestoreService.isFitnessRestoreInProgress(context)) {
                            // A new restore clears the earlier failure flag so that later scrolls
                            // may request again.
                            mHasPreviousRestoreFailed = false;
                            mIsRestoreInProgress = true;
                            // Automatic restores keep the text resetView set; only user-driven
                            // ones say more workouts are coming.
                            if (!RestoreService.isFitnessAutoRestoreInProgress(context)) {
                                mProgressText.setText(getString(R.string.getting_more_workouts));
                            }
                            mFooterLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Tracking a restore: wait for RestoreService to report it finished, then
                        // hide the footer and reload once.
                        if (!RestoreService.isFitnessRestoreInProgress(context)) {
                            mIsRestoreInProgress = false;
                            mFooterLayout.setVisibility(View.GONE);
                            // Remembering a failure stops the scroll listener from requesting the
                            // same range again straight away.
                            if (RestoreService.hasPreviousFitnessRestoreFailed(context)) {
                              mHasPreviousRestoreFailed = true;
                            }
                            refreshView();
                        }
                    }
                }
            }
        }
    };

    /**
     * Builds the list with its header and footer, wires the click and scroll listeners, starts the
     * first query and registers the restore receiver.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.workouts_list_view, container, false);

        mWorkoutHistoryListView = (ExpandableListView)view.findViewById(R.id.workout_history);

        // The lifetime stats layout is added as a non-selectable header row.
        ViewGroup listViewHeader = (ViewGroup)getActivity().getLayoutInflater().inflate(
                                       R.layout.workouts_lifetime_stats, mWorkoutHistoryListView, false);
        mWorkoutHistoryListView.addHeaderView(listViewHeader, null, false);

        // The restore footer is added as a non-selectable last row. Its visibility is what tells
        // the user a restore is running.
        ViewGroup listViewFooter = (ViewGroup)getActivity().getLayoutInflater().inflate(
                                       R.layout.restore_workouts, mWorkoutHistoryListView, false);
        mWorkoutHistoryListView.addFooterView(listViewFooter, null, false);
        mFooterLayout = (LinearLayout)mWorkoutHistoryListView.findViewById(R.id.footer_view);

        // Reflects a restore already running before this view was created, since the receiver only
        // hears later broadcasts.
        if (RestoreService.isFitnessRestoreInProgress(getActivity().getApplicationContext())) {
            mFooterLayout.setVisibility(View.VISIBLE);
        } else {
            mFooterLayout.setVisibility(View.GONE);
        }

        mProgressText = (TextView)mFooterLayout.findViewById(R.id.data_restore_status);

        // Opening a workout starts its summary with request code 1. onActivityResult reloads the
        // list when that returns RESULT_OK.
        mWorkoutHistoryListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                    public boolean onChildClick(ExpandableListView parent, View v,
                                                int groupPosition, int childPosition, long id) {

                        Intent workoutSummary = new Intent(getActivity(),
                                                           WorkOutSummaryActivity.class);
                        workoutSummary.putExtra(WorkOutSummaryActivity.WORK_OUT_ID,
                                                mAdapter.getChild(groupPosition, childPosition).getWorkoutId());
                        startActivityForResult(workoutSummary, 1);

                        // Counts each summary launch for analytics.
                        CheckinManager.getInstance(getActivity()).updatePrefCount("rn_sm", 1);

                        // Returning false reports the click as not handled.
                        return false;
                    }
                });

        // Must be set before the task below, which reads it on the background thread to check
        // paces.
        bImperialUnit = !Utils.isMetricSystem(getActivity().getApplicationContext());

        mLifeTimeText = (TextView)listViewHeader.findViewById(R.id.time_value);
        mProgress = (ProgressBar)view.findViewById(R.id.progress);
        mLifeTimeDistanceText = (TextView)listViewHeader.findViewById(R.id.distance_value);
        mLifeTimeAvgPaceText = (TextView)listViewHeader.findViewById(R.id.stats_avg_pace);
        mLifeTimeDistMetricText = (TextView)listViewHeader.findViewById(R.id.distance_metrics);

        // The listener holds the fragment weakly, so a list that outlives the fragment does not
        // keep it alive.
        MyOnScrollListener scrollListener = new MyOnScrollListener(this);
        mWorkoutHistoryListView.setOnScrollListener(scrollListener);
        // A task left over from an earlier view is cancelled so that its result cannot land on
        // these new widgets.
        if (mTask != null) {
            mTask.cancel(false);
        }
        mTask = new QueryWorkOutsTask();
        mTask.execute();

        if (getActivity() != null) {
          // Registered with the application context and removed in onDestroyView, which pairs one
          // registration with each created view.
          final IntentFilter filter = new IntentFilter("com.motorola.omni.internal.action_workouts");
          LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(mReceiver,
                                                                                                    filter);
        }

        // Styles the host activity's toolbar, so the activity must already have a view with
        // R.id.toolbar.
        setTitle();
        return view;
    }

    /**
     * Sets the toolbar colours and title. The status bar colour needs API 21, hence the version
     * check inside.
     */
    @TargetApi(21)
    private void setTitle() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setBackground(getActivity().getResources().getDrawable(R.color.workout_stats_header));
        toolbar.setTitle(R.string.nav_running);
        toolbar.setTitleTextColor(Color.WHITE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.status_orange));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called at all.
        setHasOptionsMenu(true);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // Prompts the user through the host activity's snackbar when uploads are off but the cloud
        // still holds workouts not on the device.
        if (getActivity() != null) {
            boolean isUploadOn = SettingsManager.getInstance().isUploadOn(
                    getActivity().getApplicationContext());
            if (!isUploadOn
                    && RestoreService
                            .isMoreWorkoutsAvailableInCloud(getActivity().getApplicationContext())
                    && getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).showSnackbar();
            }
        }

        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration from onCreateView so that broadcasts cannot reach widgets that
        // are gone.
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mReceiver);
        }

        // Closing the cursor also drops the observer, so table changes stop calling refreshView.
        releaseCursor();
        if (mTask != null) {
            // cancel(true) also interrupts the background thread; onCancelled then closes that
            // task's cursor.
            mTask.cancel(true);
        }
        super.onDestroyView();
    }

    /**
     * Blanks the header to zero and empties the groups ahead of an automatic restore. It does
     * nothing without an activity and a view.
     */
    private void resetView() {
        if (getActivity() != null && getView() != null) {
            mLifeTimeText.setText(String.valueOf(INIT_VALUE));
            mLifeTimeDistanceText.setText(String.valueOf(INIT_VALUE));
            mLifeTimeAvgPaceText.setText(String.valueOf(INIT_VALUE));
            mProgressText.setText(getString(R.string.getting_restored_workouts));
            resetAdapter();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The debug heart-rate menu appears only on debug builds with that option turned on.
        SettingsManager sm = SettingsManager.getInstance();
        if (CommonUtils.isDebugBuild() && sm.isDebugHrmOn(getActivity())) {
            menuInflater.inflate(R.menu.debug_hrm_workout, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.hrm_log:
                // Opens the heart-rate debug screen as a fresh task that replaces the current one.
                Intent i = new Intent(getActivity(), HeartActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a summary opened from this list (request code 1) that returns RESULT_OK triggers a
        // full reload; any other result leaves the list unchanged.
        if ((requestCode == 1) && (resultCode == Activity.RESULT_OK)) {
            // Same reload steps as refreshView, except that mIsRestoreInProgress keeps its value.
            resetAdapter();
            if (mTask != null) {
                mTask.cancel(false);
            }
            releaseCursor();
            mTask = new QueryWorkOutsTask();
            mTask.execute();
        }
    }

    /**
     * Clears the groups but keeps the adapter object, so the list empties until the next task sets
     * a new adapter.
     */
    private void resetAdapter() {
        if (mAdapter != null) {
            mAdapter.setWeeklyStats(null);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads and groups all workouts. doInBackground reads the database and fills the lifetime
     * fields; onPostExecute publishes them. A cancelled task runs onCancelled instead, which
     * closes its cursor.
     */
    private class QueryWorkOutsTask extends AsyncTask<Void, Void, List<WeeklyStat>> {
        /**
         * Opened in the background and handed to setCursor in onPostExecute, or closed if the task
         * is cancelled or the activity is gone.
         */
        private Cursor mLocalCursor;

        @Override
        protected List<WeeklyStat> doInBackground(Void... params) {
            Log.v(LOGTAG, "getting all workouts from DB");

            List<WorkOutsDBObject> dataList = null;

            List<WeeklyStat> weeklystats = null;
            Activity activity = getActivity();
            // With no activity, null is returned and no database work is done.
            if (activity != null) {
                Context context = activity.getApplicationContext();
                Database db = Database.getInstance(context);
                dataList = CommonUtils.getAllWorkOuts(context, db);

                // Single-column query used only as a change-notification handle for the workouts
                // table.
                mLocalCursor = db.query("workouts", new String[] {
                        "timestamp"
                }, null, null, "1");
                weeklystats = categorizeAllWorkouts(dataList);
            }
            return weeklystats;
        }

        @Override
        protected void onPostExecute(List<WeeklyStat> weeklystats) {
            Log.v(LOGTAG, "setAdapter");
            // A detached fragment cannot touch its widgets, so the result is dropped and the
            // cursor closed.
            if (getActivity() != null) {
                mLifeTimeText.setText(Utils.generateDurationString(mLifeTimeValue, false,
                        getActivity().getApplicationContext()));
                mLifeTimeDistanceText.setText(Utils.generateDistanceString(getActivity(),
                        mLifeDistanceValue, bImperialUnit));
                mLifeTimeAvgPaceText.setText(Utils.generatePaceString(mLifeAvgPaceValue,
                        bImperialUnit));
                if (bImperialUnit) {
                    mLifeTimeDistMetricText.setText(getString(R.string.mi));
                } else {
                    mLifeTimeDistMetricText.setText(getString(R.string.km));

                }
                // A fresh adapter each time; weeklystats is never null here because a null
                // activity is handled in the else branch.
                mAdapter = new ExpandableListAdapter(getActivity(), weeklystats, bImperialUnit);
                // setCursor releases the previous cursor first, so each table has only one
                // registered observer.
                setCursor(mLocalCursor);
                mWorkoutHistoryListView.setAdapter(mAdapter);
                // Opens at most the first two groups; with one or zero groups the loop stops
                // early.
                for (int i = 0; i < 2 && i < mAdapter.getGroupCount(); i++) {
                    mWorkoutHistoryListView.expandGroup(i);
                }

                mProgress.setVisibility(View.GONE);
                mWorkoutHistoryListView.setVisibility(View.VISIBLE);
            } else {
                if (mLocalCursor != null) {
                    mLocalCursor.close();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Hides the list behind the spinner until the result is posted or the task is
            // cancelled.
            mProgress.setVisibility(View.VISIBLE);
            mWorkoutHistoryListView.setVisibility(View.GONE);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onCancelled(List<WeeklyStat> weeklystats) {
            // Whatever the background step built is thrown away; the list returns in its last
            // state.
            if (weeklystats != null) {
                weeklystats.clear();
            }
            mProgress.setVisibility(View.GONE);
            mWorkoutHistoryListView.setVisibility(View.VISIBLE);
            if (mLocalCursor != null) {
                mLocalCursor.close();
            }
        }

        /**
         * Groups consecutive records into WeeklyStat entries, each covering a Monday-start week,
         * and sums the lifetime totals as it goes. Records that fall in the same week but are not
         * next to each other end up in separate groups. An empty list yields no groups and zero
         * totals.
         */
        private List<WeeklyStat> categorizeAllWorkouts(List<WorkOutsDBObject> dataList) {

            Activity activity = getActivity();

            if (activity == null) {
                return null;
            }

            /* Gui and Data related calendars */
            Calendar weekcal = Calendar.getInstance();
            Calendar datacal = Calendar.getInstance();
            List<WeeklyStat> weeklyStats = new ArrayList<WeeklyStat>();
            Calendar weekCalendar = null;
            String weekString = null;

            long startWeekTime = 0;
            long endWeekTime = 0;
            Locale locale = null;

            weekCalendar = Calendar.getInstance();
            // Moves to Monday midnight of the current week. With a Sunday-first locale on a
            // Sunday, that Monday is tomorrow, which the check below corrects.
            weekCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            weekCalendar.set(Calendar.HOUR_OF_DAY, 0);
            weekCalendar.set(Calendar.MINUTE, 0);
            weekCalendar.set(Calendar.SECOND, 0);
            weekCalendar.set(Calendar.MILLISECOND, 0);
            long currWeekStartTime = weekCalendar.getTimeInMillis();

            if (currWeekStartTime > System.currentTimeMillis()) {
                // Calendar.DAY_OF_WEEK is the field constant 7, so this steps back seven days. For
                // example, Sunday's computed Monday becomes the Monday six days earlier.
                weekCalendar.add(Calendar.DATE, -Calendar.DAY_OF_WEEK);
                currWeekStartTime = CommonUtils.getStartOfDay(weekCalendar,
                                weekCalendar.getTimeInMillis());
            }

            weekCalendar.setTimeInMillis(currWeekStartTime);
            // Again adds seven days, so the week ends at the next Monday's start of day. The range
            // tests below include that end instant.
            weekCalendar.add(Calendar.DATE, Calendar.DAY_OF_WEEK);
            long currWeekEndTime = CommonUtils.getStartOfDay(weekCalendar, weekCalendar.getTimeInMillis());

            // Reset per run so that a reload does not add onto the previous totals.
            mLifeTimeValue = 0;
            mLifeTotalPaceValue = 0;
            mLifeDistanceValue = 0;
            int lifeTimeValidWorkouts = 0;
            int i = 0;
            // Each pass of the outer loop starts one week group at record i. The inner loop moves
            // i forward, so every record is used once.
            while (i < dataList.size()) {
                datacal.setTimeInMillis(dataList.get(i).timeStamp);
                weekcal.setTimeInMillis(datacal.getTimeInMillis());
                WeeklyStat weeklyStat = new WeeklyStat();
                weeklyStats.add(weeklyStat);
                List<Workout> workouts = new ArrayList<Workout>();
                weeklyStat.setWorkouts(workouts);

                long sumPaces = 0;
                long sumDistances = 0;
                long sumTimes = 0;
                long count = 0;
                int calorie = 0;
                int workoutPace = 0;

                // Same Monday-midnight and seven-day-back rule as the current week, applied to
                // this record's timestamp.
                weekcal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                weekcal.set(Calendar.HOUR_OF_DAY, 0);
                weekcal.set(Calendar.MINUTE, 0);
                weekcal.set(Calendar.SECOND, 0);
                weekcal.set(Calendar.MILLISECOND, 0);
                startWeekTime = weekcal.getTimeInMillis();

                if (startWeekTime > dataList.get(i).timeStamp) {
                    weekcal.add(Calendar.DATE, -Calendar.DAY_OF_WEEK);
                    startWeekTime = CommonUtils.getStartOfDay(weekcal, weekcal.getTimeInMillis());
                }

                weekcal.setTimeInMillis(startWeekTime);
                weekcal.add(Calendar.DATE, Calendar.DAY_OF_WEEK);

                endWeekTime = CommonUtils.getStartOfDay(weekcal, weekcal.getTimeInMillis());

                // A record inside the current week gets the "this week" label and the current
                // bounds instead of computed ones.
                if (datacal.getTimeInMillis() >= (currWeekStartTime)
                        && datacal.getTimeInMillis() <= (currWeekEndTime)) {
                    /* current week Label */
                    weeklyStat.setWeekStartTime(currWeekStartTime);
                    weeklyStat.setWeekEndTime(currWeekEndTime);

                    weeklyStat.setName(activity.getString(R.string.this_week));

                } else {
                    weeklyStat.setWeekStartTime(startWeekTime);
                    weeklyStat.setWeekEndTime(endWeekTime);
                    /* Rest weeks labels */
                    weekString = "";
                    locale = getResources().getConfiguration().locale;
                    String startMonth = null;
                    String endMonth = null;

                    // Builds labels such as "MMM 29 - MMM 4" with both month abbreviations when
                    // the week crosses a month, or "MMM 4 - 10" when it does not.
                    startMonth = mSimpleMonthFormate.format(startWeekTime).toUpperCase(locale);

                    weekString = weekString + startMonth + " ";
                    weekCalendar.setTimeInMillis(startWeekTime);
                    weekString = weekString + weekCalendar.get(Calendar.DAY_OF_MONTH);
                    weekString = weekString + " - ";

                    // Six days after Monday is Sunday, the last day shown in the label, even
                    // though the stored end is the following Monday.
                    weekCalendar.add(Calendar.DAY_OF_MONTH, 6);
                    endMonth = mSimpleMonthFormate.format(weekCalendar.getTimeInMillis()).toUpperCase(
                            locale);

                    if (!startMonth.equals(endMonth)) {
                        weekString = weekString + endMonth + " ";
                    }
                    weekString = weekString + weekCalendar.get(Calendar.DAY_OF_MONTH);

                    weeklyStat.setName(weekString);
                }

                /* do assigning the workout value to the weekly values */
                while (datacal.getTimeInMillis() >= startWeekTime
                        && datacal.getTimeInMillis() <= endWeekTime) {
                    Workout workout = new Workout();

                    long workoutDuration = dataList.get(i).duration;

                    sumTimes = sumTimes + workoutDuration;

                    int sensorDistance = 0;
                    int gpsDistance = 0;
                    int calibratedDistance = 0;
                    int workoutDistance = 0;

                    // A missing key reads as 0; malformed JSON leaves every value at 0.
                    workoutPace = 0;
                    try {
                        JSONObject summary = new JSONObject(dataList.get(i).summary);

                        sensorDistance = summary.optInt("sensorDistance");
                        gpsDistance = summary.optInt("gpsDistance");
                        calibratedDistance = summary.optInt("calibratedDistance");
                        // Calories add up across the week but are not stored on the WeeklyStat
                        // below.
                        calorie += summary.optInt("totalCalorie");
                        workoutPace = summary.optInt("avgPace");
                    } catch (JSONException e) {
                    }

                    // Picks the first positive distance in the order calibrated, GPS, sensor. For
                    // example, calibrated 0, GPS 5000 and sensor 4800 gives 5000.
                    workoutDistance = (calibratedDistance > 0) ? calibratedDistance
                            : (gpsDistance > 0) ? gpsDistance : sensorDistance;

                    sumDistances += workoutDistance;
                    // Only workouts with a positive distance and a pace that Utils accepts count
                    // toward pace averages; all workouts still add to time and distance.
                    boolean validWorkout = ((workoutDistance > 0) && Utils.isValidPace(workoutPace,
                            bImperialUnit)) ? true : false;
                    if (validWorkout) {
                        count++;
                        sumPaces += workoutPace;
                    }

                    workout.setDuration(workoutDuration);
                    workout.setDistance(workoutDistance);
                    workout.setEndTime(dataList.get(i).timeStamp);
                    workout.setPace(workoutPace);
                    String keyTimes = dataList.get(i).keyTimes;
                    // Strips the first and last characters and parses the first comma-separated
                    // value as the start time. For example, "[1000,2000]" gives 1000.
                    keyTimes = keyTimes.substring(1, keyTimes.length() - 1);
                    workout.setStartTime(Long.parseLong(keyTimes.split(",")[0]));
                    workout.setWorkoutid(dataList.get(i).id);
                    workout.setWorkoutType(dataList.get(i).inout);

                    // Lifetime totals use the same per-workout values as the weekly sums.
                    mLifeTimeValue += workoutDuration;
                    mLifeDistanceValue += workoutDistance;
                    if (validWorkout) {
                        mLifeTotalPaceValue += workoutPace;
                        lifeTimeValidWorkouts++;
                    }

                    workouts.add(workout);
                    i++;

                    /* finish work once fetching all records */
                    if (i == dataList.size()) {
                        break;
                    }
                    // Loads the next record's time so the loop condition can decide whether it
                    // still belongs to this week.
                    datacal.setTimeInMillis(dataList.get(i).timeStamp);
                }

                // Integer average of valid paces. For example, 300 and 330 give 315, and a week
                // with no valid workouts gives 0.
                long AvgPace = ((count > 0) ? (long)(sumPaces / count) : 0);

                weeklyStat.setDistance(sumDistances);
                weeklyStat.setPace(AvgPace);
                weeklyStat.setTime(sumTimes);
                weeklyStat.setWorkouts(workouts);
            }

            // Guards the division: with no valid workouts the lifetime pace is 0.
            if (lifeTimeValidWorkouts > 0) {
                mLifeAvgPaceValue = mLifeTotalPaceValue / lifeTimeValidWorkouts;
            } else {
                mLifeAvgPaceValue = 0;
            }

            Log.v(LOGTAG,
                    "mLifeTimeValue=" + mLifeTimeValue + "mLifeDistanceValue " + mLifeDistanceValue
                            + "mLifeAvgPaceValue " + mLifeAvgPaceValue);

            return weeklyStats;
        }
    }

    /**
     * Watches for the list's end row coming into view and then decides whether to request older
     * workouts from the cloud.
     */
    private static class MyOnScrollListener implements AbsListView.OnScrollListener {

        private WeakReference<WorkOutsListFragment> mFragmentWeakReference = null;

        public MyOnScrollListener(WorkOutsListFragment fragment) {
            mFragmentWeakReference = new WeakReference<WorkOutsListFragment>(fragment);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            WorkOutsListFragment frag = mFragmentWeakReference.get();
            if (frag != null && frag.getActivity() != null) {
                // The list counts the header and footer rows, so this is true once the last row,
                // the footer, is visible.
                int itemToDisplay = firstVisibleItem + visibleItemCount;
                if (itemToDisplay >= totalItemCount) {
                    if (!frag.mIsRestoreInProgress) {
                        WeeklyStat currentStat = null;
                        if (frag.mAdapter != null && frag.mAdapter.getGroupCount() > 0) {
                            // The last group is passed so that isRestoreRequired can compare its
                            // week with the oldest local workout.
                            currentStat = frag.mAdapter.getGroup(frag.mAdapter.getGroupCount() - 1);
                        }
                        if (!frag.mIsRestoreInProgress) {
                            boolean isRestoreRequired = frag.isRestoreRequired(currentStat);
                            if (isRestoreRequired) {
                                if (frag.mAdapter != null && frag.mAdapter.getGroupCount() > 0) {
                                    // Text depends on whether any groups are shown: more workouts,
                                    // or restored workouts into an empty list.
                                    frag.mProgressText
                                            .setText(frag.getActivity().getString(R.string.getting_more_workouts));
                                } else {
                                    frag.mProgressText.setText(frag.getActivity().getString(R.string.getting_restored_workouts));
                                }
                                frag.mFooterLayout.setVisibility(View.VISIBLE);
                            } else {
                                frag.mFooterLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true and starts RestoreService.restore when the cloud holds workouts older than any
     * stored locally. It sets mIsRestoreInProgress before starting. It asks nothing when offline,
     * when uploads are off, after a failed restore, when the cloud has no oldest time, or while a
     * restore already runs. With no group, the current week stands in for the displayed range.
     */
    private boolean isRestoreRequired(WeeklyStat weeklyStat) {
        boolean result = false;
        if (getActivity() != null && !mHasPreviousRestoreFailed &&
                Utils.isOnline(getActivity().getApplicationContext()) &&
                SettingsManager.getInstance().isUploadOn(getActivity().getApplicationContext())) {
            Context context = getActivity().getApplicationContext();
            long oldestTimeStamp = RestoreService.getOldestWorkoutTimeInCloud(context);
            if (oldestTimeStamp > 0) {
                if (!RestoreService.isFitnessAutoRestoreInProgress(context) &&
                    !RestoreService.isFitnessRestoreInProgress(context)) {
                    long startDate = 0;
                    long endDate = 0;
                    if (weeklyStat == null) {
                        Calendar weekCalendar = Calendar.getInstance();
                        weekCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                        weekCalendar.set(Calendar.HOUR_OF_DAY, 0);
                        weekCalendar.set(Calendar.MINUTE, 0);
                        weekCalendar.set(Calendar.SECOND, 0);
                        weekCalendar.set(Calendar.MILLISECOND, 0);
                        long currWeekStartTime = weekCalendar.getTimeInMillis();

                        if (currWeekStartTime > System.currentTimeMillis()) {
                            weekCalendar.add(Calendar.DATE, -Calendar.DAY_OF_WEEK);
                            currWeekStartTime = CommonUtils.getStartOfDay(weekCalendar,
                                            weekCalendar.getTimeInMillis());
                        }

                        weekCalendar.setTimeInMillis(currWeekStartTime);
                        weekCalendar.add(Calendar.DATE, Calendar.DAY_OF_WEEK);
                        long currWeekEndTime = CommonUtils.getStartOfDay(weekCalendar,
                                weekCalendar.getTimeInMillis());

                        startDate = currWeekStartTime;
                        endDate = currWeekEndTime;
                    } else {
                        startDate = weeklyStat.getWeekStartTime();
                        endDate = weeklyStat.getWeekEndTime();
                    }

                    Date date = new Date();
                    date.setTime(startDate);
                    date.setTime(endDate);

                    // Oldest local workout time. It is 0 or less when the table is empty, which
                    // the last branch handles.
                    long oldestTimeStampInDB = CommonUtils.getFirstTimestampInDB(
                            Database.getInstance(context),
                            "workouts");

                    // End of the last restored range. It is 0 or less before any restore, in which
                    // case each branch picks its own default.
                    long lastRestoredTimestamp =
                            RestoreService.getRestorePrefTime(context,
                                    "com.motorola.omni.Pref.RESTORED_FITNESS_TIMESTAMP");
                    date.setTime(lastRestoredTimestamp);
                    date.setTime(oldestTimeStampInDB);
                    date.setTime(oldestTimeStamp);
                    // Oldest local record lies inside the displayed week: fetch one month back
                    // from the last restored time, but never before the cloud's oldest. For
                    // example, with no earlier restore and the cloud only ten days older than
                    // local, the range becomes [cloud oldest, local oldest].
                    if (oldestTimeStampInDB <= endDate && oldestTimeStampInDB >= startDate) {
                        if (oldestTimeStamp < oldestTimeStampInDB) {
                            if (lastRestoredTimestamp <= 0) {
                                lastRestoredTimestamp = oldestTimeStampInDB;
                            }
                            result = lastRestoredTimestamp > oldestTimeStamp;

                            if (result) {
                                Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(lastRestoredTimestamp);
                                cal.add(Calendar.MONTH, -1);
                                long startTime = cal.getTimeInMillis();
                                if (startTime <= oldestTimeStamp) {
                                    startTime = oldestTimeStamp;
                                }

                                mIsRestoreInProgress = true;
                                RestoreService.restore(context,
                                        "workouts",
                                        false, startTime, lastRestoredTimestamp);
                            }
                            return result;
                        }
                    } else if (endDate <= oldestTimeStampInDB) {
                        if (oldestTimeStamp < endDate) {
                            if (lastRestoredTimestamp <= 0) {
                                lastRestoredTimestamp = oldestTimeStampInDB;
                            }
                            result = lastRestoredTimestamp > oldestTimeStamp;

                            if (result) {
                                Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(lastRestoredTimestamp);
                                cal.add(Calendar.MONTH, -3);
                                long startTime = cal.getTimeInMillis();
                                if (startTime <= oldestTimeStamp) {
                                    startTime = oldestTimeStamp;
                                }

                                mIsRestoreInProgress = true;
                                RestoreService.restore(context,
                                        "workouts",
                                        false, startTime, lastRestoredTimestamp);
                            }
                            return result;
                        }
                    } else if (oldestTimeStampInDB <= 0) {
                      if (lastRestoredTimestamp <= 0) {
                          lastRestoredTimestamp = System.currentTimeMillis();
                      }
                      result = lastRestoredTimestamp > oldestTimeStamp;

                      if (result) {
                          Calendar cal = Calendar.getInstance();
                          cal.setTimeInMillis(lastRestoredTimestamp);
                          cal.add(Calendar.MONTH, -1);
                          long startTime = cal.getTimeInMillis();
                          if (startTime <= oldestTimeStamp) {
                              startTime = oldestTimeStamp;
                          }

                          mIsRestoreInProgress = true;
                          RestoreService.restore(context,
                                  "workouts",
                                  false, startTime, lastRestoredTimestamp);
                      }
                      return result;
                    }

                    // No branch matched, so no restore is requested and the flag is cleared for
                    // later scrolls.
                    mIsRestoreInProgress = false;
                }
            }
        }

        return result;
    }

    /**
     * Swaps in a new notification cursor; the previous one is always released first so that only
     * one observer registration is live.
     */
    private void setCursor(Cursor cursor) {
        releaseCursor();
        mCursor = cursor;
        if (mCursor != null) {
            mCursor.registerContentObserver(mCursorObserver);
        }
    }

    /**
     * The field is cleared before closing, so a later call finds nothing to release. An exception
     * from unregistering is swallowed so the close still happens.
     */
    private void releaseCursor() {
        Cursor cursor = mCursor;
        mCursor = null;
        if (cursor != null) {
            try {
                cursor.unregisterContentObserver(mCursorObserver);
            } catch (IllegalArgumentException e) {}
            cursor.close();
        }
    }

    /**
     * Full reload: clears the restore flag and groups, cancels any running query, drops the cursor
     * and starts a new task whose onPreExecute shows the spinner.
     */
    private void refreshView() {
        mIsRestoreInProgress = false;
        resetAdapter();
        if (mTask != null) {
            mTask.cancel(false);
        }
        releaseCursor();
        mTask = new QueryWorkOutsTask();
        mTask.execute();
    }
};
