/*
 * Shows a person's healthy-minute history from the local "steps" table as swipeable charts at
 * week, month or year level, with a header of totals and averages for the page on screen. onStart
 * registers a local broadcast receiver and starts CursorLoader on a background thread; its results
 * reach onCursorLoaded, which builds one map of timestamp to minutes per page plus a parallel
 * array of header metadata, then setPager binds them to the ViewPager. mViewMode picks which of
 * the three data sets is shown, and mStartPosition remembers the page across reloads. Scrolling to
 * the oldest page can start a cloud restore, and mIsRestoreInProgress is shared by the receiver,
 * the cursor observer, the page listener and the adapter. onStop unregisters the receiver, closes
 * the cursor and cancels any pending load.
 */
package com.motorola.omni;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateUtils;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.omni.analytics.CheckinManager;
import com.motorola.omni.charts.ChartUtils;
import com.motorola.omni.common.CommonDB;
import com.motorola.omni.common.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class HeartActivityChartFragment extends Fragment implements View.OnDragListener, CompoundButton.OnCheckedChangeListener, ChartUtils.ChartGesturesListener {
    /**
     * View-mode codes held in mViewMode and passed to chart pages as "chartView"; this class only
     * compares them with each other.
     */
    private static final int WEEK = 9;
    private static final int YEAR = 16;
    private static final int MONTH = 41;
    /**
     * Registered on each loaded cursor so that later database changes trigger a fresh load; it
     * holds the fragment only weakly.
     */
    private final CursorObserver mCursorObserver = new CursorObserver(this);
    private ProgressBar mProgress;
    /**
     * One map per week page, keyed by timestamp in insertion order, with -1 for points before the
     * first stored record; built in reverse of the order the loader returns weeks.
     */
    private ArrayList<Map<Long, Integer>> mByWeekData = null;
    private Cursor mCursor = null;
    private CursorLoader mCursorLoader = null;
    /**
     * Healthy-minutes goal read from the wellness goals at each load and handed to every chart
     * page.
     */
    private int mGoal = 0;
    /**
     * Header values for each week page; entries are added together with mByWeekData, so index i of
     * both describes the same page.
     */
    private ContentValues[] mWeekMetaData = null;
    private ContentValues[] mYearlyMetaData = null;
    private ArrayList<Map<Long, Integer>> mYearlyData = null;
    /**
     * Week level is shown first, and onStart resets the header only in this mode.
     */
    private int mViewMode = WEEK;
    private boolean mIsLineChart = false;
    private ContentValues[] mMonthlyMetaData = null;
    private ArrayList<Map<Long, Integer>> mMonthlyData = null;
    /**
     * Page to open on the next setPager call; -1 means none chosen, so the newest (last) page is
     * opened instead.
     */
    private int mStartPosition = -1;
    /**
     * Argument key for the load timestamp; getInstance does not set it, so loadCursor then uses
     * the current time.
     */
    private static final String TIMESTAMP = "com.motorola.omni.HeartActivityChartFragment.Arg.Timestamp";
    /**
     * Earliest timestamp in the steps table, or the load time when the table has none; points
     * older than this are drawn as -1.
     */
    private long mInitialTimeStampInDB = 0;
    /**
     * True while a cloud restore of steps is running; while set, page changes neither update the
     * header nor start another restore.
     */
    private boolean mIsRestoreInProgress = false;
    /**
     * Copy of the upload setting, refreshed in onResume and read by the page listener.
     */
    private boolean mIsUploadOn = true;

    /**
     * Stores the requested page under "position"; loadCursor copies it into mStartPosition on
     * every load.
     */
    public static Fragment getInstance(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        Fragment frag = new HeartActivityChartFragment();
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Inflates the chart layout and shows the progress bar, which stays visible until
     * onCursorLoaded hides it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View content_view = inflater.inflate(
                R.layout.fragment_charts_main, container, false);

        mProgress = (ProgressBar) content_view.findViewById(R.id.progress);
        mProgress.setVisibility(View.VISIBLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            // The status bar color is only painted by the window when it draws the system bar
            // backgrounds, so the flag is set first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.status_red));
        }

        return content_view;
    }

    /**
     * Resets the header for week view, listens for steps broadcasts and starts a data load; the
     * options menu is enabled here and disabled again in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        // In month or year mode the header keeps its values until onCursorLoaded refreshes it.
        if (mViewMode == WEEK){
            setViewsDefault(getView());
        }
        if (getActivity() != null) {
            IntentFilter filter = new IntentFilter("com.motorola.omni.internal.action_steps");
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(mReceiver, filter);
        }
        loadCursor();

        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        // Redone on every resume because the toolbar belongs to the activity and another screen
        // may have changed it.
        ChartUtils.setToolBar(getActivity(), R.drawable.ic_activity_heartactivity, R.string.heart_title, R.color.heartToolBar);
        if (getActivity() != null) {
            mIsUploadOn = SettingsManager.getInstance().isUploadOn(getActivity().getApplicationContext());
            // The snackbar is shown only when upload is off, the cloud reports more steps data
            // than is stored here, and the host is MainActivity.
            if (!mIsUploadOn && RestoreService.isMoreStepsDataAvailableInCloud(getActivity().getApplicationContext()) && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showSnackbar();

            }
        }

        super.onResume();
    }

    /**
     * Undoes onStart: once the receiver is gone and the cursor closed, no broadcast or content
     * change reloads data while stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mReceiver);
        }
        releaseCursor();
        if (mCursorLoader != null) {
            // A cancelled loader closes its cursor in onCancelled instead of delivering it to a
            // stopped fragment.
            mCursorLoader.cancel(false);
        }
        setHasOptionsMenu(false);
    }

    /**
     * Sets the header up for the current week, wires the line/bar switch, then fills the stats
     * from whichever metadata array the current mode has loaded.
     */
    private void setViewsDefault(View rootView) {
        ChartUtils.setToolBar(getActivity(), R.drawable.ic_activity_heartactivity, R.string.heart_title, R.color.heartToolBar);

        ChartUtils.setLabelsForWeekView(rootView, Calendar.getInstance().getTimeInMillis());
        TextView dateTV = (TextView) rootView.findViewById(R.id.dateTV);
        RelativeLayout headerRL = (RelativeLayout) rootView.findViewById(R.id.headerRL);
        headerRL.setBackgroundResource(R.color.heartHeader);
        TextView totalStepsValTV = (TextView) rootView.findViewById(R.id.totalStepsTV);
        totalStepsValTV.setText(R.string.total_heartData_down);

        SwitchCompat switch1 = (SwitchCompat) rootView.findViewById(R.id.switch1);
        if (mIsLineChart) {
            switch1.setChecked(true);
        }
        switch1.setThumbResource(R.drawable.heartactivity_circle_switch);
        switch1.setOnCheckedChangeListener(this);

        // Replaces the track with the drawable for the track's current state, so the track is no
        // longer a state-dependent drawable.
        Drawable track = switch1.getTrackDrawable();
        Drawable currentTrack = track.getCurrent();
        switch1.setTrackDrawable( currentTrack );

        // With Monday as the first day, setting DAY_OF_WEEK to Monday stays inside the week that
        // contains today, even on a Sunday; the label range ends six days later on Sunday.
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        cal.set(Calendar.HOUR_OF_DAY, 5);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        dateTV.setText(DateUtils.formatDateRange(getActivity(), cal.getTimeInMillis(), cal.getTimeInMillis() + 6 * DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH).toUpperCase());
        switch1.setThumbResource(R.drawable.heartactivity_circle_switch);
        switch1.setOnDragListener(this);
        // Month and year views open on their newest entry; week view reuses the remembered page
        // when it still exists.
        if (mViewMode == MONTH && mMonthlyMetaData != null) {
            setInitialViewValues(mMonthlyMetaData, mMonthlyMetaData.length - 1);
        } else if (mViewMode == YEAR && mYearlyMetaData != null) {
            setInitialViewValues(mYearlyMetaData, mYearlyMetaData.length - 1);
        } else if (mWeekMetaData != null) {
            // For example, a remembered page 7 with only 5 loaded weeks falls back to index 4, the
            // newest week.
            final int i = (mStartPosition == -1 || mStartPosition > mWeekMetaData.length - 1) ? mWeekMetaData.length - 1 : mStartPosition;
            setInitialViewValues(mWeekMetaData, i);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chart_view_level_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Each item switches level only when the mode actually changes and its metadata has loaded,
     * then shows the newest page and rebuilds the pager; the stats log runs even when nothing
     * changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_week:
                if (mViewMode != WEEK && mWeekMetaData != null) {
                    mViewMode = WEEK;
                    setInitialViewValues(mWeekMetaData, mWeekMetaData.length - 1);
                    setPager();
                }
                // The logged value tells the levels apart: 1 for week, 2 for month, 3 for year.
                CheckinManager.getInstance(getActivity()).logViewTrendsStats("ha_sw", 1);
                break;
            case R.id.action_month:
                if (mViewMode != MONTH && mMonthlyMetaData != null) {
                    mViewMode = MONTH;
                    setInitialViewValues(mMonthlyMetaData, mMonthlyMetaData.length - 1);
                    setPager();
                }
                CheckinManager.getInstance(getActivity()).logViewTrendsStats("ha_sw", 2);
                break;
            case R.id.action_year:
                if (mViewMode != YEAR && mYearlyMetaData != null) {
                    mViewMode = YEAR;
                    setInitialViewValues(mYearlyMetaData, mYearlyMetaData.length - 1);
                    setPager();
                }
                CheckinManager.getInstance(getActivity()).logViewTrendsStats("ha_sw", 3);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Accepts every drag event so the drop reaches it; a drop on the switch toggles it, which runs
     * onCheckedChanged.
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {
        SwitchCompat s = (SwitchCompat) v;

        if (event.getAction() == DragEvent.ACTION_DROP) {
            s.toggle();
        }
        return true;
    }

    /**
     * Redraws all pages as line or bar charts; if no adapter exists yet, setPager builds one that
     * reads the switch state itself.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (getActivity() != null && getView() != null) {
            ViewPager pager = (ViewPager) getView().findViewById(R.id.chartPager);
            if (pager != null && pager.getAdapter() != null) {
                // The page index is saved and set again after the adapter is told to rebuild every
                // page.
                int pos = pager.getCurrentItem();
                ((PageAdapter) pager.getAdapter()).notifyChartChanged(isChecked);
                pager.setCurrentItem(pos);
                // Logged as 0 when the line chart is chosen and 1 for bars.
                CheckinManager.getInstance(getActivity()).logViewTrendsStats("ha_tg", isChecked ? 0 : 1);
            } else {
                setPager();
            }
            // Stored after the redraw so later pager rebuilds and value-tap logging use the new
            // chart type.
            mIsLineChart = isChecked;
        }
    }

    /**
     * Reads the arguments again on each call, so mStartPosition returns to the page given at
     * creation every time data reloads.
     */
    private void loadCursor() {
        long timestamp = 0;
        if (getArguments() != null) {
            Bundle args = getArguments();
            timestamp = args.getLong(TIMESTAMP, 0);
            mStartPosition = args.getInt("position", -1);
        }
        // A missing or zero timestamp means the data is loaded up to now.
        if (0 == timestamp) {
            timestamp = System.currentTimeMillis();
        }
        // Only the newest loader may deliver results; an older one still running is cancelled and
        // its cursor closed in onCancelled.
        if (mCursorLoader != null) {
            mCursorLoader.cancel(false);
        }
        mCursorLoader = new CursorLoader(this);
        // The thread pool lets this load run beside other AsyncTasks instead of waiting in the
        // serial queue.
        mCursorLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, timestamp);
    }

    /**
     * Builds a new adapter and page listener from the data set that matches mViewMode and opens
     * mStartPosition, or the last page when none is set; it does nothing before both the data and
     * its metadata exist.
     */
    private void setPager() {
        Activity activity = getActivity();
        if (activity != null && getView() != null) {
            ArrayList<Map<Long, Integer>> data = mByWeekData;
            ContentValues[] metaData = mWeekMetaData;
            switch (mViewMode) {
                case MONTH:
                    data = mMonthlyData;
                    metaData = mMonthlyMetaData;
                    break;
                case YEAR:
                    data = mYearlyData;
                    metaData = mYearlyMetaData;
                    break;
                case WEEK:
                    data = mByWeekData;
                    metaData = mWeekMetaData;
                    break;
            }
            ViewPager pager = (ViewPager) activity.findViewById(R.id.chartPager);

            if (data != null && metaData != null) {
                // The chart type comes from the switch widget here, not from mIsLineChart.
                PageAdapter adapter = new PageAdapter(getChildFragmentManager(), data, mGoal, mViewMode, this, ((SwitchCompat) getView().findViewById(R.id.switch1)).isChecked());
                final MySimpleOnPageChangeListener listener = new MySimpleOnPageChangeListener(this, metaData, data, mViewMode);
                pager.setOnPageChangeListener(listener);

                // The adapter is told whether a restore is running so its pages are built in that
                // state.
                if (RestoreService.isStepsRestoreInProgress(activity.getApplicationContext())) {
                    mIsRestoreInProgress = true;
                } else {
                    mIsRestoreInProgress = false;
                }
                adapter.setIsRestoreInProgress(mIsRestoreInProgress);

                pager.setAdapter(null); //force adapter re-initialization
                pager.setAdapter(adapter);
                pager.invalidate();
				
				// Read after the adapter swap, for comparison with the start page below.
				final int currentPosition = pager.getCurrentItem();
				
                if (mStartPosition >= 0) {
                    pager.setCurrentItem(mStartPosition);
                } else {
                    pager.setCurrentItem(pager.getAdapter().getCount() - 1);
                }
                // setCurrentItem does not report a selection when the page is already current, so
                // the listener is called directly to fill the header in that case.
                if (mStartPosition != -1 && (currentPosition == mStartPosition)) {
                    listener.onPageSelected(mStartPosition);
                }
            }
        }
    }

    /**
     * Closes any earlier cursor first, so only one cursor carries the observer at a time.
     */
    private void setCursor(Cursor cursor) {
        releaseCursor();
        mCursor = cursor;
        if (mCursor != null) {
            mCursor.registerContentObserver(mCursorObserver);
        }
    }

    /**
     * The observer is unregistered before the cursor is closed; the field is cleared so a second
     * call does nothing.
     */
    private void releaseCursor() {
        if (mCursor != null) {
            mCursor.unregisterContentObserver(mCursorObserver);
            mCursor.close();
            mCursor = null;
        }
    }

    @Override
    public void onChartSwipeStarted() {

    }

    @Override
    public void onChartSwipeStopped() {

    }

    @Override
    public void onChartSwipeDrag(float transX) {

    }

    @Override
    public void onChartDoubleTapped() {

    }

    /**
     * Zooming out steps one level coarser, week to month to year; at year level nothing happens,
     * and a level whose metadata has not loaded is skipped.
     */
    @Override
    public void onZoom() {
        if (getActivity() != null) {
            switch (mViewMode) {
                case WEEK:
                    if (mMonthlyMetaData != null) {
                        mViewMode = MONTH;
                        setInitialViewValues(mMonthlyMetaData, mMonthlyMetaData.length - 1);
                        setPager();
                    }
                    break;
                case MONTH:
                    if (mYearlyMetaData != null) {
                        mViewMode = YEAR;
                        setInitialViewValues(mYearlyMetaData, mYearlyMetaData.length - 1);
                        setPager();
                    }
                    break;
            }
        }
    }

    /**
     * Pinching steps one level finer, year to month to week; at week level nothing happens.
     */
    @Override
    public void onPinch() {
        if (getActivity() != null) {
            switch (mViewMode) {
                case YEAR:
                    if (mMonthlyMetaData != null) {
                        mViewMode = MONTH;
                        setInitialViewValues(mMonthlyMetaData, mMonthlyMetaData.length - 1);
                        setPager();
                    }
                    break;
                case MONTH:
                    if (mWeekMetaData != null) {
                        mViewMode = WEEK;
                        setInitialViewValues(mWeekMetaData, mWeekMetaData.length - 1);
                        setPager();
                    }
                    break;
            }
        }
    }

    /**
     * Logs one code per level and chart type: week 1 or 2, month 3 or 4, year 5 or 6, the odd
     * value for the line chart.
     */
    @Override
    public void onValueSelected() {
        switch (mViewMode) {
            case WEEK:
                CheckinManager.getInstance(getActivity()).logViewTrendsStats("ha_tp", mIsLineChart ? 1 : 2);
                break;
            case YEAR:
                CheckinManager.getInstance(getActivity()).logViewTrendsStats("ha_tp", mIsLineChart ? 5 : 6);
                break;
            case MONTH:
                CheckinManager.getInstance(getActivity()).logViewTrendsStats("ha_tp", mIsLineChart ? 3 : 4);
                break;
        }
    }

    /**
     * Reads all chart data away from the main thread and keeps it in fields until onPostExecute
     * hands it over; the weak reference lets the fragment be collected while a load is pending.
     */
    private static class CursorLoader extends AsyncTask<Long, Object, Cursor> {
        private WeakReference<HeartActivityChartFragment> mFragmentRef = null;
        private Bundle mWellnessGoals = null;
        private long mTimestamp = 0;
        private ContentValues[][] weeklyData = null;
        private ContentValues[][] yearlyData = null;
		private ContentValues[][] monthlyData = null;
        private long mInitialTimeStampInDB = 0;

        private CursorLoader(HeartActivityChartFragment fragment) {
            mFragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Returns null when the fragment or its activity is gone, so nothing is delivered;
         * otherwise it gathers the first timestamp, the goals and the three history arrays, all
         * from the given timestamp.
         */
        @Override
        protected Cursor doInBackground(Long... params) {
            Cursor cursor = null;
            HeartActivityChartFragment fragment = mFragmentRef.get();

            if (fragment != null) {
                Context context = fragment.getActivity();

                if (context != null) {
                    mTimestamp = params[0];
                    final Database db = Database.getInstance(context);
                    mInitialTimeStampInDB = CommonUtils.getFirstTimestampInDB(db, "steps");
                    Calendar cal = Calendar.getInstance();
                    // With an empty table the load time is used, so every point before now is
                    // marked -1 and none is drawn.
                    mInitialTimeStampInDB = mInitialTimeStampInDB > 0 ? mInitialTimeStampInDB : cal.getTimeInMillis();

                    mWellnessGoals = Utils.getWellnessGoals(context);
                    weeklyData = CommonUtils.getStepsForWeeklyGraphs(context, db, mTimestamp);
                    yearlyData = CommonUtils.getStepsYearlyHistory(context, db, mTimestamp);
                    monthlyData = CommonUtils.getStepsMonthlyHistory(context, db, mTimestamp);

                    // This cursor's rows are never read in this class; it is kept only so
                    // mCursorObserver can watch the table.
                    cursor = db.query("steps", new String[]{"healthy_minutes", "timestamp"}, null, null, "1");
                }
            }

            return cursor;
        }

        /**
         * Runs on the main thread; if the fragment has lost its activity the cursor is closed
         * here, since nobody else will close it.
         */
        @Override
        protected void onPostExecute(Cursor result) {
            if (result != null) {
                HeartActivityChartFragment fragment = mFragmentRef.get();

                if (fragment == null || fragment.getActivity() == null) {
                    result.close();
                } else {
                    fragment.onCursorLoaded(result, mInitialTimeStampInDB, weeklyData, yearlyData, monthlyData, mWellnessGoals);
                }
            }
        }

        /**
         * A cancelled load still may have opened a cursor, which is closed here.
         */
        @Override
        protected void onCancelled(Cursor result) {
            if (result != null) {
                result.close();
            }
        }
    }

    /**
     * Reloads the charts when the watched table changes, holding the fragment only weakly.
     */
    private static class CursorObserver extends CommonDB.Observer {
        private WeakReference<HeartActivityChartFragment> mFragmentRef = null;

        private CursorObserver(HeartActivityChartFragment fragment) {
            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onContentChange(boolean selfChange, Uri uri) {
            HeartActivityChartFragment fragment = mFragmentRef.get();
            if (fragment != null && fragment.getActivity() != null) {
                // Reloads only for a non-null URI whose text contains "steps" and never during a
                // steps restore; the broadcast receiver handles the reload when a restore ends.
                if (uri != null && (uri == null || uri.toString().contains("steps")) && !RestoreService.isStepsRestoreInProgress(fragment.getActivity().getApplicationContext())) {
                    fragment.mIsRestoreInProgress = false;
                    fragment.loadCursor();
                }
            }
        }
    }

    /**
     * Fills the header from one page's metadata, with labels chosen by mViewMode, and remembers
     * the page in mStartPosition; position must be a valid index into a non-empty array, which
     * callers arrange.
     */
    public void setInitialViewValues(ContentValues[] metaData, int position) {
        if (metaData != null && metaData.length > 0) {
            TextView dailyAvgTV = (TextView) getActivity().findViewById(R.id.dailyAvgTV);
            TextView lastWeekTV = (TextView) getActivity().findViewById(R.id.lastWeekTV);
            int currentAvg = metaData[position].getAsInteger("totalMInutes");
            int lastAvg = 0;

            switch (mViewMode) {
                case YEAR:
                    dailyAvgTV.setText(R.string.steps_monthly_average);
                    lastWeekTV.setText(R.string.steps_weekly_average);
                    ChartUtils.inflateXLabel(getView(), 2);
                    // At year level the second figure is the stored weekly average, not a
                    // difference.
                    lastAvg = metaData[position].getAsInteger("weeklyAvg");
                    break;
                case MONTH:
                    dailyAvgTV.setText(R.string.steps_weekly_average);
                    lastWeekTV.setText(R.string.steps_fromLastMonth);
                    ChartUtils.setLabelsForMonthView(getView(), metaData[position].getAsLong("startTime"));
                    lastAvg = metaData[position].getAsInteger("lastMonthTotal");
                    // The second figure is this month's total minus the previous entry's, e.g. 300
                    // now against 250 gives 50.
                    lastAvg = currentAvg - lastAvg;
                    break;
                case WEEK:
                default:
                    dailyAvgTV.setText(R.string.steps_dialy_average);
                    lastWeekTV.setText(R.string.steps_fromLastWeek);
                    ChartUtils.setLabelsForWeekView(getView(), metaData[position].getAsLong("startTime"));
                    lastAvg = metaData[position].getAsInteger("lastweektotal");
                    // Same difference for weeks: 120 minutes against 150 the week before gives
                    // -30.
                    lastAvg = currentAvg - lastAvg;
                    break;
            }
            TextView dateTV = (TextView) getActivity().findViewById(R.id.dateTV);
            TextView stepsValTV = (TextView) getActivity().findViewById(R.id.stepsValTV);
            TextView dailyAvgValTV = (TextView) getActivity().findViewById(R.id.dailyAvgValTV);
            TextView lastWeelValTV = (TextView) getActivity().findViewById(R.id.lastWeelValTV);
            ImageView indicatorImgV = (ImageView) getActivity().findViewById(R.id.indicator);

            dateTV.setText(metaData[position].getAsString("weekLabel").toUpperCase());
            stepsValTV.setText(ChartUtils.healthyMinVF(currentAvg));
            dailyAvgValTV.setText(ChartUtils.healthyMinVF(metaData[position].getAsInteger("avgMinutes")));

            // Only the size of the difference is shown: -30 appears as 30, and zero shows the
            // chart_stats_zero text.
            if (lastAvg > 0) {
                lastWeelValTV.setText(ChartUtils.healthyMinVF(lastAvg));
            } else if (lastAvg < 0) {
                lastWeelValTV.setText(ChartUtils.healthyMinVF(Math.abs(lastAvg)));
            } else {
                lastWeelValTV.setText(getString(R.string.chart_stats_zero));
            }

            // Remembered so the next pager rebuild or reload returns to this page.
            mStartPosition = position;
        }
    }

    /**
     * Turns the loader's arrays into page maps and header metadata for all three levels, keeps the
     * cursor for change watching, then puts the header and pager back on a valid page.
     */
    private void onCursorLoaded(Cursor cursor, long initialTimeStamp, ContentValues[][] weeklyData, ContentValues[][] yearlyData, ContentValues[][] monthlyData, Bundle wellnessGoals) {
        final Activity activity = getActivity();
        if (activity == null) {
            cursor.close();
        } else {
            mInitialTimeStampInDB = initialTimeStamp;
            mProgress.setVisibility(View.GONE);
            mByWeekData = new ArrayList<>();
            mYearlyData = new ArrayList<>();
            mGoal = wellnessGoals.getInt("com.motorola.omni.common.Key.HealthyMinutes");
            // Clearing the field shows that no load is pending, so loadCursor has nothing to
            // cancel.
            mCursorLoader = null;
            ArrayList<ContentValues> weekMetaDataList = new ArrayList<>();

            // Carries each processed week's total into the next week's "lastweektotal"; the first
            // week gets 0, and skipped empty weeks leave the carried value unchanged.
            int lastWeektotal = 0;
            for (int i = 0; i < weeklyData.length; i++) {
                ContentValues metaData = new ContentValues();
                metaData.put("lastweektotal", lastWeektotal);
                // Reads the source from its end, so pages are built in reverse of the loader's
                // order.
                ContentValues[] weekData = weeklyData[weeklyData.length - 1 - i];

                // Weeks without entries get no page and no metadata, which keeps both lists the
                // same length.
                if (weekData != null && weekData.length > 0) {
                    Map<Long, Integer> wholeMinutes = new LinkedHashMap<>();
                    int totalHealthyMinutes = 0;
                    int totalNonZeroReadings = 0;

                    for (ContentValues cv : weekData) {
                        int healthyMinutes = cv.getAsInteger("healthy_minutes");
                        long tStamp = cv.getAsLong("timestamp");

                        if (tStamp < mInitialTimeStampInDB) {
                            wholeMinutes.put(tStamp, -1); // not to draw values before the very first in DB
                            continue;
                        }

                        wholeMinutes.put(tStamp, healthyMinutes);
                        totalHealthyMinutes += healthyMinutes;

                        if (healthyMinutes > 0) {
                            totalNonZeroReadings++;
                        }
                    }

                    // The average counts only days with minutes, e.g. 30, 0 and 45 give 75 over 2
                    // days, which is 37.
                    int avg = 0;
                    if (totalNonZeroReadings > 0) {
                        avg = totalHealthyMinutes / totalNonZeroReadings;
                    }

                    lastWeektotal = totalHealthyMinutes;
                    metaData.put("totalMInutes", totalHealthyMinutes);
                    metaData.put("avgMinutes", avg);

                    Calendar calendar = Calendar.getInstance();
                    // A zero first timestamp leaves the calendar at the current time.
                    if (weekData[0].getAsLong("timestamp") != 0) {
                        calendar.setTimeInMillis(weekData[0].getAsLong("timestamp"));
                    }
                    metaData.put("startTime", calendar.getTimeInMillis());
                    // Stepping back one day before setting Monday means a Sunday maps to the
                    // Monday before it, even when the locale starts weeks on Sunday; for example
                    // Sunday the 14th moves to Saturday the 13th, then to Monday the 8th.
                    if (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                        calendar.add(Calendar.DAY_OF_YEAR, -1);
                    }
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                    long startTimeInMs = calendar.getTimeInMillis();
                    // The label ends six days after that Monday, on the Sunday.
                    calendar.add(Calendar.DAY_OF_WEEK, 6);
                    calendar.set(Calendar.HOUR_OF_DAY, 1);
                    metaData.put("weekLabel", DateUtils.formatDateRange(activity, startTimeInMs, calendar.getTimeInMillis(), DateUtils.FORMAT_ABBREV_MONTH));
                    weekMetaDataList.add(metaData);

                    mByWeekData.add(wholeMinutes);
                }
            }

            mWeekMetaData = new ContentValues[weekMetaDataList.size()];
            mWeekMetaData = weekMetaDataList.toArray(mWeekMetaData);

            // Unlike weeks, every year gets an entry, so an empty year shows zero totals.
            mYearlyMetaData = new ContentValues[yearlyData.length];
            long firstMonthTimeStamp = 0;
            long lastMonthTimeStamp = 0;
            for (int i = 0; i < yearlyData.length; i++) {
                firstMonthTimeStamp = 0;
                lastMonthTimeStamp = 0;
                int totalHealthyMinutes = 0;
                int totalNonZeroReadings = 0;
                ContentValues metaData = new ContentValues();
                Map<Long, Integer> wholeMinutes = new LinkedHashMap<>();
                int avg = 0;
                // Ends up holding the last processed entry's timestamp, which sets the page's
                // start time and year label.
                long tStamp = 0;

                ContentValues[] yearData = yearlyData[yearlyData.length - 1 - i];

                if (yearData != null && yearData.length > 0) {
                    for (ContentValues cv : yearData) {
                        int healthyMinutes = cv.getAsInteger("monthlyHealthyMinutes");
                        tStamp = cv.getAsLong("chartTimestamp");

                        if (tStamp < mInitialTimeStampInDB) {
                            wholeMinutes.put(tStamp, -1); // not to draw values before the very first in DB
                            continue;
                        }

                        wholeMinutes.put(tStamp, healthyMinutes);
                        totalHealthyMinutes += healthyMinutes;

                        if (healthyMinutes > 0) {
                            totalNonZeroReadings++;
                            // The first and last months with minutes bound the span used to count
                            // weeks for the weekly average.
                            if (firstMonthTimeStamp == 0 && tStamp > 0) {
                                firstMonthTimeStamp = tStamp;
                            }
                            if (tStamp > 0) {
                                lastMonthTimeStamp = tStamp;
                            }
                        }
                    }

                    if (totalNonZeroReadings > 0) {
                        avg = totalHealthyMinutes / totalNonZeroReadings;
                    }
                }

                metaData.put("totalMInutes", totalHealthyMinutes);
                metaData.put("avgMinutes", avg);
                Calendar calendar = Calendar.getInstance();
                if (tStamp != 0) {
                    calendar.setTimeInMillis(tStamp);
                }
                // Weeks between the first and last active months divide the year's total; a count
                // of zero leaves the weekly average at 0.
                int noOfWeeks = Utils.getNoOfWeeks(firstMonthTimeStamp, lastMonthTimeStamp);
                int weeklyAvg = 0;
                if (noOfWeeks > 0) {
                    weeklyAvg = totalHealthyMinutes / noOfWeeks;
                }
                metaData.put("weeklyAvg", weeklyAvg);
                metaData.put("startTime", calendar.getTimeInMillis());
                // Stored as the year number; setInitialViewValues reads it back as text.
                metaData.put("weekLabel", calendar.get(Calendar.YEAR));

                mYearlyMetaData[i] = metaData;
                mYearlyData.add(wholeMinutes);
            }

            setMonthlyData(monthlyData);

            // Set only after all arrays are built, so a change notification never meets half-built
            // data.
            setCursor(cursor);

            if (getView() != null) {
                ViewPager pager = (ViewPager) getView().findViewById(R.id.chartPager);

                // An existing adapter means this is a reload; the header is pointed at a valid
                // page, and that page is stored in mStartPosition for setPager.
                if (pager != null && pager.getAdapter() != null) {
                    int numPages = pager.getAdapter().getCount();
                    int currPosition = pager.getCurrentItem();
					
                    switch (mViewMode) {
                        case WEEK:
                            if (numPages != mWeekMetaData.length) {
                                // When the page count changed the position becomes the new count
                                // minus the old one, e.g. 8 weeks against 5 pages gives 3.
                                currPosition = mWeekMetaData.length - numPages;
                            }

                            // An index out of range, or no remembered page, falls back to the
                            // newest page.
                            if (currPosition < 0 || currPosition >= mWeekMetaData.length || mStartPosition == -1) {
                                currPosition = mWeekMetaData.length - 1;
                            }
                            setInitialViewValues(mWeekMetaData, currPosition);
                            break;
                        case YEAR:
                            if (numPages != mYearlyMetaData.length) {
                                currPosition = mYearlyMetaData.length - numPages;
                            }

                            if (currPosition < 0 || currPosition >= mYearlyMetaData.length || mStartPosition == -1) {
                                currPosition = mYearlyMetaData.length - 1;
                            }
                            setInitialViewValues(mYearlyMetaData, currPosition);
                            break;
                        case MONTH:
                            if (numPages != mMonthlyMetaData.length) {
                                currPosition = mMonthlyMetaData.length - numPages;
                            }

                            if (currPosition < 0 || currPosition >= mMonthlyMetaData.length || mStartPosition == -1) {
                                currPosition = mMonthlyMetaData.length - 1;
                            }
                            setInitialViewValues(mMonthlyMetaData, currPosition);
                            break;
                    }
                } else {
                    // First load: the default header also fills stats from the new metadata.
                    setViewsDefault(getView());
                }
                setPager();
            }
        }
    }

    /**
     * Builds one page per month: the month list is read from its end and each month's entries are
     * reversed too; the average is minutes per week between the first and last active days.
     */
    private void setMonthlyData(ContentValues[][] monthlyData) {
        final Activity activity = getActivity();
        if (activity != null) {
            mMonthlyData = new ArrayList<>();
            mMonthlyMetaData = new ContentValues[monthlyData.length];
            int lastMonthTotal = 0;
            for (int i = 0; i < monthlyData.length; i++) {
                ContentValues metaData = new ContentValues();
                // Previous month's total, 0 for the first; it drives the from-last-month
                // difference.
                metaData.put("lastMonthTotal", lastMonthTotal);

                Map<Long, Integer> wholeMinutes = new LinkedHashMap<>();
                int totalHealthyMinutes = 0;
                long firstMonthTimeStamp = 0;
                long lastMonthTimeStamp = 0;
                int avg = 0;
                long tStamp = 0;
                ArrayList<ContentValues> monthData = new ArrayList<>(Arrays.asList(monthlyData[monthlyData.length - 1 - i]));
                Collections.reverse(monthData);

                if (!monthData.isEmpty()) {
                    for (ContentValues cv : monthData) {
                        int healthyMinutes = cv.getAsInteger("healthy_minutes");
                        tStamp = cv.getAsLong("timestamp");

                        if (tStamp < mInitialTimeStampInDB) {
                            wholeMinutes.put(tStamp, -1); // not to draw values before the very first in DB
                            continue;
                        }

                        wholeMinutes.put(tStamp, healthyMinutes);
                        totalHealthyMinutes += healthyMinutes;

                        if (healthyMinutes > 0) {
                            if (firstMonthTimeStamp == 0 && tStamp > 0) {
                                firstMonthTimeStamp = tStamp;
                            }
                            if (tStamp > 0) {
                                lastMonthTimeStamp = tStamp;
                            }
                        }
                    }

                    // E.g. 210 minutes over 3 counted weeks gives 70; with no active day the count
                    // may be 0, and the average then stays 0.
                    int noOfWeeks = Utils.getNoOfWeeks(firstMonthTimeStamp, lastMonthTimeStamp);
                    if (noOfWeeks > 0) {
                        avg = totalHealthyMinutes / noOfWeeks;
                    }
                }
                lastMonthTotal = totalHealthyMinutes;
                metaData.put("totalMInutes", totalHealthyMinutes);
                metaData.put("avgMinutes", avg);
                Calendar calendar = Calendar.getInstance();
                if (tStamp != 0) {
                    calendar.setTimeInMillis(tStamp);
                }
                metaData.put("startTime", calendar.getTimeInMillis());
                // The label shows month and year without a day.
                metaData.put("weekLabel", DateUtils.formatDateTime(activity, calendar.getTimeInMillis(), DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR));
                mMonthlyMetaData[i] = metaData;
                mMonthlyData.add(wholeMinutes);
            }
        }
    }

    /**
     * Supplies one chart page per map; because getItemPosition returns POSITION_NONE, every
     * notifyDataSetChanged rebuilds all pages, which is how chart-type and restore changes reach
     * pages already shown.
     */
    private static class PageAdapter extends FragmentStatePagerAdapter {
        private boolean mIsLineChart = false;
        private ArrayList<Map<Long, Integer>> mByWeek = null;
        private int mViewMode = WEEK;
        private boolean mIsRestoreInProgress = false;
        private final int mGoal;
        private final ChartUtils.ChartGesturesListener mChartGesturesListener;
        private Bundle mPropertiesBundle;

        public PageAdapter(FragmentManager fm, ArrayList<Map<Long, Integer>> data, int goal, int viewMode, ChartUtils.ChartGesturesListener chartGesturesListener, boolean isLineChart) {
            super(fm);
            mGoal = goal;
            mIsLineChart = isLineChart;
            mByWeek = data;
            mViewMode = viewMode;
            mChartGesturesListener = chartGesturesListener;
            mPropertiesBundle = new Bundle();
        }

        public void notifyChartChanged(boolean isLineChart) {
            mIsLineChart = isLineChart;
            notifyDataSetChanged();
        }

        public void setIsRestoreInProgress(boolean isRestoreInProgress) {
            mIsRestoreInProgress = isRestoreInProgress;
        }

        /**
         * Rebuilt on each getItem from the adapter's current fields, so every page gets the latest
         * chart type and restore flag.
         */
        private void populatePropertiesBundle() {
            mPropertiesBundle = new Bundle();
            mPropertiesBundle.putInt("chartView", mViewMode);
            mPropertiesBundle.putInt("goal", mGoal);
            mPropertiesBundle.putInt("barValueFormatType", 1);
            mPropertiesBundle.putInt("dataColorRes", R.color.heartChart);
            mPropertiesBundle.putBoolean("isLineChart", mIsLineChart);
            if (mIsLineChart) {
                mPropertiesBundle.putInt("goal", mGoal);
                mPropertiesBundle.putInt("valueFormat", 1);
            }
            mPropertiesBundle.putBoolean("restore_in_progress", mIsRestoreInProgress);
        }

        @Override
        public Fragment getItem(int pos) {
            populatePropertiesBundle();

            // A line chart also gets the previous page's values for comparison; the first page
            // gets an empty past list. The lists keep the -1 markers.
            if (mIsLineChart) {
                ArrayList<Integer> currData = new ArrayList<>();
                ArrayList<Integer> pastData = new ArrayList<>();
                currData.addAll(mByWeek.get(pos).values());
                if (pos > 0) {
                    pastData.addAll(mByWeek.get(pos - 1).values());
                }
                mPropertiesBundle.putIntegerArrayList("currentData", currData);
                mPropertiesBundle.putIntegerArrayList("pastData", pastData);
            }
            Fragment f = ChartPageFragment.newInstance(mByWeek.get(pos), mGoal, mPropertiesBundle, mChartGesturesListener);
            return f;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return mByWeek.size();
        }
    }

    /**
     * Updates the header when a page is selected and starts a cloud restore when the user scrolled
     * to a page whose data may be missing locally.
     */
    private static class MySimpleOnPageChangeListener extends  ViewPager.SimpleOnPageChangeListener {

        private WeakReference<Fragment> mFragmentWeakReference = null;
        private ContentValues[] mMetaData;
        ArrayList<Map<Long, Integer>> mData;
        private final int mViewMode;
        private boolean mUserScrolled = false;

        public MySimpleOnPageChangeListener(Fragment fragment, ContentValues[] metaData, ArrayList<Map<Long, Integer>> data, int viewMode) {
            mFragmentWeakReference = new WeakReference<>(fragment);
            mMetaData = metaData;
            mData = data;
            mViewMode = viewMode;
        }


        /**
         * Ignores scrolling while a restore runs; otherwise it records that the user scrolled,
         * which onPageSelected requires before starting a restore.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            HeartActivityChartFragment frag = (HeartActivityChartFragment) mFragmentWeakReference.get();
            if (frag != null && !frag.mIsRestoreInProgress && frag.getActivity() != null) {
				mUserScrolled = true;
                // Page 0 is the oldest page, where a restore check is made before the scroll is
                // passed on.
                if (position == 0 && (frag == null ||frag.mIsUploadOn)) {
                    Map<Long, Integer> currentData = mData.get(position);
                    boolean isRestoreRequired = frag.isRestoreRequired(currentData);
                    if (!isRestoreRequired) {
                        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                    }
                } else {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }
        }

        /**
         * Clamps the index to the metadata, refreshes the header and starts a restore only after a
         * real user scroll with upload on, so direct calls from setPager never start one.
         */
        @Override
        public void onPageSelected(int position) {
            if(mFragmentWeakReference != null && mFragmentWeakReference.get() != null && mMetaData != null) {
                if (position >= mMetaData.length) {
                    position = mMetaData.length - 1;
                }
                HeartActivityChartFragment frag = (HeartActivityChartFragment) mFragmentWeakReference.get();
                if (frag != null) {
                    if (frag.mIsRestoreInProgress) {
                        mUserScrolled = false;
                        return;
                    }
                    frag.setInitialViewValues(mMetaData, position);
                    if (frag.getActivity() == null || !frag.mIsUploadOn) {
                        mUserScrolled = false;
                        return;
                    }
                    if (!mUserScrolled) {
                        return;
                    }
                    Map<Long, Integer> currentData = mData.get(position);
                    boolean isRestoreRequired = frag.isRestoreRequired(currentData);

                    if (isRestoreRequired) {
                        frag.initiateRestore();
                    }
                }
                // Reset after each selection so the next programmatic selection cannot start a
                // restore.
                mUserScrolled = false;
            } else {
                mUserScrolled = false;
            }
        }
    }

    /**
     * Decides whether the page spanning the map's first to last key lacks data that the cloud
     * holds; offline, with upload off or with no activity the answer is false.
     */
    private boolean isRestoreRequired(Map<Long, Integer> currentData) {
        boolean isRestoreRequired = false;
        if (getActivity() == null || !Utils.isOnline(getActivity().getApplicationContext()) || !SettingsManager.getInstance().isUploadOn(getActivity().getApplicationContext())) {
            return false;
        }
        Context context = getActivity().getApplicationContext();
        long oldestTimeStamp = RestoreService.getOldestWellnessTimeInCloud(context);

        if (oldestTimeStamp > 0) {
            ArrayList<Integer> barData = new ArrayList<>();
            barData.addAll(currentData.values());
            ArrayList<Long> barDates = new ArrayList<>();
            barDates.addAll(currentData.keySet());
            // An empty map gives a start and end of 0.
            long startDate = barDates.size() > 0 ? barDates.get(0) : 0;
            long endDate = barDates.size() > 0 ? barDates.get(barDates.size() - 1) : 0;
            long oldestTimeStampInDB = CommonUtils.getFirstTimestampInDB(Database.getInstance(context), "steps");
            long oldestRestoredTime = RestoreService.getRestorePrefTime(context, "com.motorola.omni.Pref.RESTORED_STEPS_TIMESTAMP");

            // Once restoring has reached the oldest cloud time, nothing more can be fetched.
            if (oldestRestoredTime != 0 && oldestRestoredTime <= oldestTimeStamp) {
                return false; //no further restore required, we already restored data from cloud
            }
            // Restore required only if cloud data is older than 1st point in DB OR
            // 1st data in db is later in time than dates displayed and cloud has data up to them OR
            // table is empty
            if ((oldestTimeStampInDB <= endDate && oldestTimeStampInDB >= startDate)) {
                if (oldestTimeStamp < oldestTimeStampInDB) {
                    isRestoreRequired = true;
                }
            } else if (endDate <= oldestTimeStampInDB) {
                if (oldestTimeStamp <= endDate) {
                    isRestoreRequired = true;
                }
            } else if (oldestTimeStampInDB <= 0) {
                isRestoreRequired = true;
            }
        }

        return isRestoreRequired;
    }

    /**
     * Restores a window ending at the last restored time and reaching back one year at year level
     * or three months otherwise, never before the oldest cloud time; the header is zeroed and
     * pages rebuilt in restore state.
     */
    private void initiateRestore() {
        if (getActivity() != null) {
            long oldestTimeStamp = RestoreService.getOldestWellnessTimeInCloud(getActivity().getApplicationContext());
            long lastRestoredTimestamp = RestoreService.getRestorePrefTime(getActivity().getApplicationContext(), "com.motorola.omni.Pref.RESTORED_STEPS_TIMESTAMP");
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(lastRestoredTimestamp);
            if (mViewMode == YEAR) {
                cal.add(Calendar.YEAR, -1);
            } else {
                cal.add(Calendar.MONTH, -3);
            }
            long startTime = cal.getTimeInMillis();
            // For example, if the cloud's oldest data lies one month before the last restored
            // time, month view starts there instead of three months back.
            startTime = startTime > oldestTimeStamp ? startTime : oldestTimeStamp;

            mIsRestoreInProgress = true;
            TextView stepsValTV = (TextView) getActivity().findViewById(R.id.stepsValTV);
            TextView dailyAvgValTV = (TextView) getActivity().findViewById(R.id.dailyAvgValTV);
            stepsValTV.setText("0");
            dailyAvgValTV.setText("0");
            ViewPager pager = (ViewPager) getView().findViewById(R.id.chartPager);
            if (pager != null && pager.getAdapter() != null) {
                ((PageAdapter) pager.getAdapter()).setIsRestoreInProgress(mIsRestoreInProgress);
                pager.getAdapter().notifyDataSetChanged();
            }
            RestoreService.restore(getActivity().getApplicationContext(), "steps", false, startTime, lastRestoredTimestamp);
        }
    }
    /**
     * Follows steps broadcasts: it reloads when a restore starts, so pages show the restore state,
     * and again when it ends, so restored data appears.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("com.motorola.omni.internal.action_steps")) {
                if (!mIsRestoreInProgress) {
                    if (RestoreService.isStepsAutoRestoreInProgress(context)) {
                        // An automatic restore clears the remembered page so the reload opens the
                        // newest page.
                        mStartPosition = -1;
                    }
                    if (RestoreService.isStepsRestoreInProgress(context)) {
                        mIsRestoreInProgress = true;
                        loadCursor();
                    }
                } else {
                    if (!RestoreService.isStepsRestoreInProgress(context)) {
                        mIsRestoreInProgress = false;
                        loadCursor();
                    }
                }
            }
        }
    };
}
