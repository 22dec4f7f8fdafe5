/*
 * Shows the user's step history as a paged chart in weekly, monthly or yearly mode, with a header
 * that shows the total, an average and a comparison figure for the page in view. onStart registers
 * a local broadcast receiver and starts a CursorLoader task, which reads the three histories and
 * the step goal off the main thread. onCursorLoaded turns those arrays into per-page maps plus
 * ContentValues metadata, and setPager then builds a PageAdapter with one ChartPageFragment per
 * period. Menu items and zoom or pinch gestures switch mViewMode and rebuild the pager. Page
 * changes refresh the header through setInitialViewValues and may start a cloud restore, and the
 * shared mIsRestoreInProgress flag ties the receiver, observer, adapter and page listener
 * together.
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
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class StepsChartFragment extends Fragment implements
        View.OnDragListener, CompoundButton.OnCheckedChangeListener, ChartUtils.ChartGesturesListener {
    /**
     * These three mode values are only compared for equality here; the current one is also passed
     * to every page as the "chartView" bundle entry.
     */
    private static final int VIEW_TYPE_WEEKLY = 9;
    private static final int VIEW_TYPE_MONTHLY = 41;
    private static final int VIEW_TYPE_YEARLY = 16;

    private ProgressBar mProgress;
    /**
     * The observer holds this fragment only weakly, so registering it on mCursor does not keep a
     * detached fragment reachable.
     */
    private final CursorObserver mCursorObserver = new CursorObserver(this);
    /**
     * Holds one map per week page, from slot timestamp to step count, in the reverse of the
     * loader's order; a value of -1 marks a slot older than mInitialTimeStampInDB.
     */
    private ArrayList<Map<Long, Integer>> mWeekData = null;
    private Cursor mCursor = null;
    private CursorLoader mCursorLoader = null;
    /**
     * The step goal is read from the wellness goals bundle on every load and handed to every page.
     */
    private int mGoal = 0;
    /**
     * Each metadata array is index-parallel with its data list, because both get an entry in the
     * same loop pass; setInitialViewValues reads the header values from it.
     */
    private ContentValues[] mWeekMetaData = null;
    private ContentValues[] mYearlyMetaData = null;
    private ArrayList<Map<Long, Integer>> mYearlyData = null;
    /**
     * Chooses which data and metadata pair setPager, setInitialViewValues and the zoom handlers
     * use.
     */
    private int mViewMode = VIEW_TYPE_WEEKLY;
    /**
     * Mirrors the chart-type switch so the switch state can be reapplied when setViewsDefaults
     * runs again.
     */
    private boolean mIsLineChart = false;
    private ContentValues[] mMonthlyMetaData = null;
    private ArrayList<Map<Long, Integer>> mMonthlyData = null;
    /**
     * Holds the page to open, where -1 means the last page; loadCursor resets it from the
     * "position" argument, and setInitialViewValues overwrites it with each page it shows.
     */
    private int mStartPosition = -1;
    /**
     * Holds the oldest step timestamp in the database, or the load time when the table is empty;
     * every reading older than it is charted as -1 and left out of totals.
     */
    private long mInitialTimeStampInDB = 0;
    /**
     * Set while a steps restore runs; while it is set the page listener skips header updates and
     * restore checks, and the adapter passes it to each page.
     */
    private boolean mIsRestoreInProgress = false;
    /**
     * Refreshed in each onResume; when false, the page listener never starts a restore.
     */
    private boolean mIsUploadOn = true;

    private static class CursorObserver extends CommonDB.Observer {
        private WeakReference<StepsChartFragment> mFragmentRef = null;

        private CursorObserver (StepsChartFragment fragment) {
            mFragmentRef = new WeakReference<StepsChartFragment>(fragment);
        }

        /**
         * Reloads only for a URI that contains "steps" and only once the restore service reports
         * no steps restore running; clearing the flag here lets later page selections update the
         * header and check for restores again.
         */
        @Override
        public void onContentChange(boolean selfChange, Uri uri) {
            StepsChartFragment fragment = mFragmentRef.get();
            if (fragment != null && fragment.getActivity() != null
                    && uri != null
                    && (uri == null || uri.toString().contains("steps"))) {
                if (!RestoreService.isStepsRestoreInProgress(
                        fragment.getActivity().getApplicationContext())) {
                    fragment.mIsRestoreInProgress = false;
                    fragment.loadCursor();
                }
            }
        }
    }

    /**
     * Tracks the start and end of a steps restore through the internal steps action. When no
     * restore is flagged, a running restore sets the flag and reloads so the pages are rebuilt in
     * the restore state. When one is flagged, the flag is cleared and the data reloaded once the
     * service reports the restore finished. Other actions are ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals(
                    "com.motorola.omni.internal.action_steps")) {
                if (!mIsRestoreInProgress) {
                    if (RestoreService.isStepsAutoRestoreInProgress(context)) {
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

    /**
     * Stores the page index under "position"; loadCursor copies it back into mStartPosition at the
     * start of each load. The timestamp argument that loadCursor also reads is not set here, so
     * such loads use the current time.
     */
    public static Fragment getInstance(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        Fragment frag = new StepsChartFragment();
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * The progress spinner shown here stays up until onCursorLoaded hides it; from Lollipop on,
     * the status bar is also recoloured.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content_view = inflater.inflate(R.layout.fragment_charts_main, container, false);
        mProgress = (ProgressBar) content_view.findViewById(R.id.progress);
        mProgress.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().
                    getColor(R.color.status_orange));
        }
        return content_view;
    }

    /**
     * Header defaults are applied before any data exists, and the receiver is registered before
     * the load starts, so a restore broadcast sent during the load is still handled.
     */
    @Override
    public void onStart() {
        super.onStart();
        View rootView = getView();
        setViewsDefaults(rootView);
        if (getActivity() != null) {
            IntentFilter filter = new IntentFilter("com.motorola.omni.internal.action_steps");
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                    .registerReceiver(mReceiver, filter);
        }
        loadCursor();
        setHasOptionsMenu(true);
    }

    /**
     * The snackbar is shown only when upload is off, the cloud reports more steps data and the
     * host is a MainActivity.
     */
    @Override
    public void onResume() {
        ChartUtils.setToolBar(getActivity(), R.drawable.ic_activity_steps, R.string.steps_title,
                R.color.stepsToolBar);
        if (getActivity() != null) {
            mIsUploadOn = SettingsManager.getInstance().isUploadOn(
                    getActivity().getApplicationContext());
            if (!mIsUploadOn && RestoreService.isMoreStepsDataAvailableInCloud(
                    getActivity().getApplicationContext()) && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showSnackbar();
            }
        }
        super.onResume();
    }

    /**
     * cancel(false) lets a running background load finish, but AsyncTask then calls onCancelled
     * instead of onPostExecute, and onCancelled closes the cursor.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                    .unregisterReceiver(mReceiver);
        }
        releaseCursor();
        if (mCursorLoader != null) {
            mCursorLoader.cancel(false);
        }
        setHasOptionsMenu(false);
    }

    /**
     * Fills the header and switch before data arrives, then reapplies the metadata for the current
     * mode once it is loaded.
     */
    private void setViewsDefaults(View rootView) {
        ChartUtils.setToolBar(getActivity(), R.drawable.ic_activity_steps, R.string.steps_title,
                R.color.stepsToolBar);
        ((RelativeLayout) rootView.findViewById(R.id.headerRL)).
                setBackgroundResource(R.color.stepsHeader);
        ChartUtils.setLabelsForWeekView(rootView, Calendar.getInstance().getTimeInMillis());
        SwitchCompat switch1 = (SwitchCompat) rootView.findViewById(R.id.switch1);
        if (mIsLineChart) {
            switch1.setChecked(true);
        }
        switch1.setOnCheckedChangeListener(this);
        switch1.setThumbResource(R.drawable.steps_circle_switch);
        Drawable track = switch1.getTrackDrawable();
        Drawable currentTrack = track.getCurrent();
        switch1.setTrackDrawable(currentTrack);
        // Together with onDrag, a drop on the switch toggles it just like a tap.
        switch1.setOnDragListener(this);
        TextView dateTV = (TextView) rootView.findViewById(R.id.dateTV);
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        // With Monday as the first day of the week, Calendar.MONDAY (2) moves the date to the
        // Monday of the current week; the label then spans that Monday to six days later, the
        // Sunday.
        cal.set(Calendar.DAY_OF_WEEK, 2);
        cal.set(Calendar.HOUR_OF_DAY, 5);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        dateTV.setText(DateUtils.formatDateRange(getActivity(),
                cal.getTimeInMillis(), cal.getTimeInMillis() + 6 * DateUtils.DAY_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_MONTH).toUpperCase());
        // Monthly and yearly modes always open on the last page. Weekly mode keeps mStartPosition
        // only while it is a valid index, so with 10 weeks a stored 12 falls back to index 9.
        if (mViewMode == VIEW_TYPE_MONTHLY && mMonthlyMetaData != null) {
            setInitialViewValues(mMonthlyMetaData, mMonthlyMetaData.length - 1);
        } else if (mViewMode == VIEW_TYPE_YEARLY && mYearlyMetaData != null) {
            setInitialViewValues(mYearlyMetaData, mYearlyMetaData.length - 1);
        } else if (mWeekMetaData != null) {
            int startPosition = (mStartPosition != -1 && mStartPosition
                    <= (mWeekMetaData.length - 1)) ? mStartPosition : (mWeekMetaData.length - 1);
            setInitialViewValues(mWeekMetaData, startPosition);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.chart_view_level_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * A mode switch happens only when the chosen mode differs from the current one and its
     * metadata is loaded. setInitialViewValues runs first and stores the last index in
     * mStartPosition, so setPager opens the new mode on its last page. The analytics event is
     * logged even when nothing changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_week:
                if (mViewMode != VIEW_TYPE_WEEKLY && mWeekMetaData != null) {
                    mViewMode = VIEW_TYPE_WEEKLY;
                    setInitialViewValues(mWeekMetaData, mWeekMetaData.length - 1);
                    setPager();
                }
                CheckinManager.getInstance(getActivity()).
                        logViewTrendsStats("stp_sw", 1);
                break;
            case R.id.action_month:
                if (mViewMode != VIEW_TYPE_MONTHLY && mMonthlyMetaData != null) {
                    mViewMode = VIEW_TYPE_MONTHLY;
                    setInitialViewValues(mMonthlyMetaData, mMonthlyMetaData.length - 1);
                    setPager();
                }
                CheckinManager.getInstance(getActivity()).
                        logViewTrendsStats("stp_sw", 2);
                break;
            case R.id.action_year:
                if (mViewMode != VIEW_TYPE_YEARLY && mYearlyMetaData != null) {
                    mViewMode = VIEW_TYPE_YEARLY;
                    setInitialViewValues(mYearlyMetaData, mYearlyMetaData.length - 1);
                    setPager();
                }
                CheckinManager.getInstance(getActivity()).
                        logViewTrendsStats("stp_sw", 3);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returning true for every event keeps the switch receiving the drag through to the drop,
     * where toggling fires onCheckedChanged.
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {
        SwitchCompat s = (SwitchCompat) v;
        final int action = event.getAction();
        if (action == DragEvent.ACTION_DROP) {
            s.toggle();
        }
        return true;
    }

    /**
     * With no adapter yet, setPager builds one that reads the switch state directly. Otherwise the
     * adapter flips chart type, and since getItemPosition returns POSITION_NONE every page is
     * recreated, so the current item is set again. mIsLineChart is updated only after the pager
     * work.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (getActivity() == null || getView() == null) {
            return;
        }
        ViewPager pager = (ViewPager) getView().findViewById(R.id.chartPager);
        if (pager == null || pager.getAdapter() == null) {
            setPager();
        } else {
            int pos = pager.getCurrentItem();
            ((PageAdapter)pager.getAdapter()).notifyChartChanged(isChecked);
            pager.setCurrentItem(pos);
            CheckinManager.getInstance(getActivity()).
                    logViewTrendsStats("stp_tg", isChecked ? 0 : 1);
        }
        mIsLineChart = isChecked;
    }

    /**
     * Cancelling the previous task means only the newest load reaches onCursorLoaded, and the
     * cancelled task closes its own cursor. A timestamp of 0 means "now", and the thread pool
     * executor lets this task run beside other AsyncTasks.
     */
    private void loadCursor() {
        long timestamp = 0;
        if (getArguments() != null) {
            Bundle args = getArguments();
            timestamp = args.getLong("com.motorola.omni.StepsChartFragment.Arg.Timestamp", 0);
            mStartPosition = args.getInt("position", -1);
        }

        if (0 == timestamp) {
            timestamp = System.currentTimeMillis();
        }

        if (mCursorLoader != null) {
            mCursorLoader.cancel(false);
        }

        mCursorLoader = new CursorLoader(this);
        mCursorLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, timestamp);
    }

    /**
     * Rebuilds the pager for the current mode and does nothing while the fragment is detached or
     * the data is not loaded yet. The restore flag is re-read from the service on each rebuild, so
     * a new adapter always starts with the service's current state.
     */
    private void setPager() {
        Activity activity = getActivity();
        if (activity == null || getView() == null) {
            return;
        }
        ArrayList<Map<Long, Integer>> data = mWeekData;
        ContentValues[] metaData = mWeekMetaData;
        switch (mViewMode) {
            case VIEW_TYPE_MONTHLY:
                data = mMonthlyData;
                metaData = mMonthlyMetaData;
                break;
            case VIEW_TYPE_YEARLY:
                data = mYearlyData;
                metaData = mYearlyMetaData;
                break;
            default:
                data = mWeekData;
                metaData = mWeekMetaData;
                break;
        }
        ViewPager pager = (ViewPager) getView().findViewById(R.id.chartPager);
        if (data != null && metaData != null) {
            PageAdapter adapter = new PageAdapter(getChildFragmentManager(), data, mGoal,
                    mViewMode, this, ((SwitchCompat) getView().findViewById(R.id.switch1))
                    .isChecked());
            MySimpleOnPageChangeListener listener = new MySimpleOnPageChangeListener(this,
                    metaData, data);
            pager.setOnPageChangeListener(listener);
            if (RestoreService.isStepsRestoreInProgress(activity.getApplicationContext())) {
                mIsRestoreInProgress = true;
            } else {
                mIsRestoreInProgress = false;
            }
            adapter.setIsRestoreInProgress(mIsRestoreInProgress);
            pager.setAdapter(null);
            pager.setAdapter(adapter);
            pager.invalidate();
            // The current item is read before the move because moving to the page already shown
            // reports no selection; in that case the listener is called directly so the header
            // still updates.
            int currentPosition = pager.getCurrentItem();
            if (mStartPosition >= 0) {
                pager.setCurrentItem(mStartPosition);
            } else {
                // With mStartPosition at -1, the pager opens on the last page, which comes from
                // the last entry in the data list.
                pager.setCurrentItem(pager.getAdapter().getCount() - 1);
            }
            if (mStartPosition != -1 && currentPosition == mStartPosition) {
                listener.onPageSelected(mStartPosition);
            }
        }
    }

    /**
     * The previous cursor is released first so that only one cursor is observed, and the observer
     * on the new one reloads the chart when steps data changes.
     */
    private void setCursor(Cursor cursor) {
        releaseCursor();
        mCursor = cursor;
        if (mCursor != null) {
            mCursor.registerContentObserver(mCursorObserver);
        }
    }

    /**
     * The observer is unregistered before close, and the field is nulled so a second call does
     * nothing.
     */
    private void releaseCursor() {
        if (mCursor != null) {
            mCursor.unregisterContentObserver(mCursorObserver);
            mCursor.close();
            mCursor = null;
        }
    }

    /**
     * Swipe start, stop, drag and double-tap need no handling here; only zoom, pinch and value
     * selection act on chart gestures.
     */
    @Override
    public void onChartSwipeStarted() {
    }

    @Override
    public void onChartSwipeStopped() {
    }

    @Override
    public void onChartSwipeDrag(float dX) {
    }

    @Override
    public void onChartDoubleTapped() {
    }

    /**
     * Zooming steps the mode from weekly to monthly to yearly, and yearly goes no further. Each
     * step updates the header to the last page first, which also sets mStartPosition so setPager
     * opens there.
     */
    @Override
    public void onZoom() {
        if (getActivity() == null) {
            return;
        }
        switch (mViewMode) {
            case VIEW_TYPE_WEEKLY:
                if (mMonthlyMetaData != null) {
                    mViewMode = VIEW_TYPE_MONTHLY;
                    setInitialViewValues(mMonthlyMetaData, mMonthlyMetaData.length - 1);
                    setPager();
                }
                break;
            case VIEW_TYPE_MONTHLY:
                if (mYearlyMetaData != null) {
                    mViewMode = VIEW_TYPE_YEARLY;
                    setInitialViewValues(mYearlyMetaData, mYearlyMetaData.length - 1);
                    setPager();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pinching steps back from yearly to monthly to weekly, and weekly goes no further; a missing
     * target metadata array leaves the mode unchanged.
     */
    @Override
    public void onPinch() {
        if (getActivity() == null) {
            return;
        }
        switch (mViewMode) {
            case VIEW_TYPE_MONTHLY:
                if (mWeekMetaData != null) {
                    mViewMode = VIEW_TYPE_WEEKLY;
                    setInitialViewValues(mWeekMetaData, mWeekMetaData.length - 1);
                    setPager();
                }
                break;
            case VIEW_TYPE_YEARLY:
                if (mMonthlyMetaData != null) {
                    mViewMode = VIEW_TYPE_MONTHLY;
                    setInitialViewValues(mMonthlyMetaData, mMonthlyMetaData.length - 1);
                    setPager();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Logs an event code from the mode and chart type: weekly gives 1 or 2, monthly 3 or 4, yearly
     * 5 or 6, with the odd value used for the line chart.
     */
    @Override
    public void onValueSelected() {
        switch (mViewMode) {
            case VIEW_TYPE_WEEKLY:
                CheckinManager.getInstance(getActivity()).
                        logViewTrendsStats("tp_stp", mIsLineChart ? 1 : 2);
                break;
            case VIEW_TYPE_MONTHLY:
                CheckinManager.getInstance(getActivity()).
                        logViewTrendsStats("tp_stp", mIsLineChart ? 3 : 4);
                break;
            case VIEW_TYPE_YEARLY:
                CheckinManager.getInstance(getActivity()).
                        logViewTrendsStats("tp_stp", mIsLineChart ? 5 : 6);
                break;
            default:
                break;
        }
    }

    /**
     * Creates one ChartPageFragment per map in mByWeek, whichever mode the list came from; the
     * mode, goal and chart type reach each page through a properties bundle.
     */
    private static class PageAdapter extends FragmentStatePagerAdapter {
        private boolean mIsLineChart = false;
        private ArrayList<Map<Long, Integer>> mByWeek = null;
        private int mViewMode = VIEW_TYPE_WEEKLY;
        private boolean mIsRestoreInProgress = false;
        private final int mGoal;
        private final ChartUtils.ChartGesturesListener mChartGesturesListener;
        private Bundle mPropertiesBundle;

        public PageAdapter(FragmentManager fm, ArrayList<Map<Long, Integer>> byWeek, int goal,
                           int viewMode, ChartUtils.ChartGesturesListener chartGesturesListener,
                           boolean isLineChart) {
            super(fm);
            mGoal = goal;
            mViewMode = viewMode;
            mByWeek = byWeek;
            mIsLineChart = isLineChart;
            mChartGesturesListener = chartGesturesListener;
            mPropertiesBundle = new Bundle();
        }

        /**
         * Because getItemPosition returns POSITION_NONE, this notify recreates every page with the
         * new chart type.
         */
        public void notifyChartChanged(boolean isLineChart) {
            mIsLineChart = isLineChart;
            notifyDataSetChanged();
        }

        public void setIsRestoreInProgress(boolean isRestoreInProgress) {
            mIsRestoreInProgress = isRestoreInProgress;
        }

        /**
         * Builds a fresh Bundle on each call so that each page gets its own instance; the restore
         * flag inside it is the value last set through setIsRestoreInProgress.
         */
        private void populatePropertiesBundle() {
            mPropertiesBundle = new Bundle();
            mPropertiesBundle.putInt("chartView", mViewMode);
            mPropertiesBundle.putInt("goal", mGoal);
            mPropertiesBundle.putInt("barValueFormatType", 2);
            mPropertiesBundle.putInt("dataColorRes",
                    R.color.stepsChart);
            mPropertiesBundle.putBoolean("isLineChart", mIsLineChart);
            if (mIsLineChart) {
                mPropertiesBundle.putInt("goal", mGoal);
                mPropertiesBundle.putInt("valueFormat", 2);
            }
            mPropertiesBundle.putBoolean("restore_in_progress",
                    mIsRestoreInProgress);
        }

        /**
         * For a line chart, the page also receives its own values and the previous page's values
         * in map insertion order, -1 markers included. For example, page 3 gets maps 3 and 2,
         * while page 0 gets an empty pastData.
         */
        @Override
        public Fragment getItem(int pos) {
            populatePropertiesBundle();
            if (mIsLineChart) {
                ArrayList<Integer> currData = new ArrayList<Integer>();
                ArrayList<Integer> pastData = new ArrayList<Integer>();
                currData.addAll(mByWeek.get(pos).values());
                if (pos > 0) {
                    pastData.addAll(mByWeek.get(pos - 1).values());
                }
                mPropertiesBundle.putIntegerArrayList("currentData", currData);
                mPropertiesBundle.putIntegerArrayList("pastData", pastData);
            }
            Fragment fragment = ChartPageFragment.newInstance(mByWeek.get(pos),
                    mGoal, mPropertiesBundle, mChartGesturesListener);
            return fragment;
        }

        /**
         * Reporting every page as changed makes notifyDataSetChanged rebuild all pages, which the
         * chart-type toggle and initiateRestore rely on.
         */
        @Override
        public int getItemPosition(Object object){
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return mByWeek.size();
        }
    }

    /**
     * mUserScrolled is set by onPageScrolled and cleared at the end of each onPageSelected. A
     * selection with no scroll since the last one, such as the direct call from setPager, updates
     * the header but checks for no restore.
     */
    private static class MySimpleOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        private WeakReference<Fragment> mFragmentWeakReference = null;
        private ContentValues[] mMetaData;
        private boolean mUserScrolled = false;
        ArrayList<Map<Long, Integer>> mData;

        public MySimpleOnPageChangeListener(Fragment fragment, ContentValues[] metaData,
                                            ArrayList<Map<Long, Integer>> data) {
            mFragmentWeakReference = new WeakReference<Fragment>(fragment);
            mMetaData = metaData;
            mData = data;
        }

        /**
         * Returns before marking a scroll while a restore runs or the fragment is gone. On the
         * first page with upload on, the restore check runs on every scroll callback, and the base
         * class is skipped whenever that check says a restore is needed.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            StepsChartFragment frag = (StepsChartFragment)mFragmentWeakReference.get();
            if (frag == null || frag.mIsRestoreInProgress || frag.getActivity() == null) {
                return;
            }
            mUserScrolled = true;
            if (position == 0 && (frag == null ? true
                    : frag.mIsUploadOn)) {
                Map<Long, Integer> currentData = mData.get(position);
                boolean isRestoreRequired = frag.isRestoreRequired(currentData);
                if (!isRestoreRequired) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            } else {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }
        /**
         * The position is clamped to the metadata, so with 12 entries a position of 14 becomes 11.
         * The header updates unless a restore runs, and a restore starts only when the activity is
         * attached, upload is on, a scroll preceded the selection and isRestoreRequired agrees.
         */
        @Override
        public void onPageSelected(int position) {
            if (mFragmentWeakReference == null || mFragmentWeakReference.get() == null ||
                    mMetaData == null) {
                mUserScrolled = false;
                return;
            }
            if (position >= mMetaData.length) {
                position = mMetaData.length - 1;
            }
            StepsChartFragment frag = (StepsChartFragment) mFragmentWeakReference.get();
            if (frag != null) {
                if (frag.mIsRestoreInProgress) {
                    mUserScrolled = false;
                    return;
                }
                frag.setInitialViewValues(mMetaData, position);
                if (frag.getActivity() == null  || !frag.mIsUploadOn) {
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
            mUserScrolled = false;
        }
    }

    /**
     * Needs an attached activity and a position inside metaData; only a null or empty array is
     * checked. Weekly mode shows the total minus the previous week's total, so 42,000 against
     * 35,000 gives 7,000. Monthly mode compares against the previous month, and yearly mode shows
     * the weekly average in that slot instead. Only the magnitude is written, and a zero shows the
     * chart_stats_zero string. The position is kept in mStartPosition for later rebuilds.
     */
    public void setInitialViewValues(ContentValues[] metaData, int position) {
        if (metaData == null || metaData.length <= 0) {
            return;
        }
        TextView avgText = (TextView) getActivity().findViewById(R.id.dailyAvgTV);
        TextView prevText = (TextView) getActivity().findViewById(R.id.lastWeekTV);
        int totalSteps = metaData[position].getAsInteger("totalSteps");
        int diff;
        switch (mViewMode) {
            case VIEW_TYPE_MONTHLY:
                avgText.setText(R.string.steps_weekly_average);
                prevText.setText(R.string.steps_fromLastMonth);
                ChartUtils.setLabelsForMonthView(getView(),
                        metaData[position].getAsLong("startTime"));
                diff = totalSteps - metaData[position].getAsInteger("lastMonthTotal");
                break;
            case VIEW_TYPE_YEARLY:
                avgText.setText(R.string.steps_monthly_average);
                prevText.setText(R.string.steps_weekly_average);
                ChartUtils.inflateXLabel(getView(), 2);
                diff = metaData[position].getAsInteger("weeklyAvg");
                break;
            default:
                avgText.setText(R.string.steps_dialy_average);
                prevText.setText(R.string.steps_fromLastWeek);
                ChartUtils.setLabelsForWeekView(getView(),
                        metaData[position].getAsLong("startTime"));
                diff = totalSteps - metaData[position].getAsInteger("lastweektotal");
                break;
        }
        TextView dateTV = (TextView) getActivity().findViewById(R.id.dateTV);
        TextView stepsValTV = (TextView) getActivity().findViewById(R.id.stepsValTV);
        TextView dailyAvgValTV = (TextView) getActivity().findViewById(R.id.dailyAvgValTV);
        TextView lastWeekValTV = (TextView) getActivity().findViewById(R.id.lastWeelValTV);
        ImageView view = (ImageView) getActivity().findViewById(R.id.indicator);
        // In yearly mode this entry holds the integer year, which getAsString turns into text.
        dateTV.setText(metaData[position].getAsString("weekLabel").toUpperCase());
        stepsValTV.setText(ChartUtils.formatSteps(totalSteps));
        dailyAvgValTV.setText(ChartUtils.formatSteps(
                metaData[position].getAsInteger("avgSteps")));
        if (diff > 0) {
            lastWeekValTV.setText(ChartUtils.formatSteps(diff));
        } else if (diff < 0) {
            lastWeekValTV.setText(ChartUtils.formatSteps(Math.abs(diff)));
        } else {
            lastWeekValTV.setText(getString(R.string.chart_stats_zero));
        }
        mStartPosition = position;
    }

    /**
     * The history arrays and goals are filled on the background thread and read in onPostExecute;
     * AsyncTask makes those writes visible on the main thread.
     */
    private static class CursorLoader extends AsyncTask<Long, Object, Cursor> {
        private WeakReference<StepsChartFragment> mFragmentRef = null;
        private Bundle mWellnessGoals = null;
        private long mTimestamp = 0;
        private ContentValues[][] weeklyData = null;
        private ContentValues[][] yearlyData = null;
        private ContentValues[][] monthlyData = null;
        private long mInitialTimeStampInDB;

        private CursorLoader (StepsChartFragment fragment) {
            mFragmentRef = new WeakReference<StepsChartFragment>(fragment);
        }

        /**
         * Returns null when the fragment is gone or detached, and onPostExecute then does nothing.
         * A first database timestamp of 0 or less means an empty table, and it is replaced by the
         * current time, so every earlier slot is later charted as -1.
         */
        @Override
        protected Cursor doInBackground(Long... data) {
            Cursor cursor = null;
            StepsChartFragment fragment = mFragmentRef.get();
            if (fragment == null) {
                return cursor;
            }
            Context context = fragment.getActivity();
            if (context != null) {
                mTimestamp = data[0];
                Database db = Database.getInstance(context);
                mInitialTimeStampInDB =
                        CommonUtils.getFirstTimestampInDB(db, "steps");
                Calendar cal = Calendar.getInstance();
                mInitialTimeStampInDB = mInitialTimeStampInDB > 0 ? mInitialTimeStampInDB :
                        cal.getTimeInMillis();
                mWellnessGoals = Utils.getWellnessGoals(context);
                weeklyData = CommonUtils.getStepsForWeeklyGraphs(context, db,
                        mTimestamp);
                yearlyData = CommonUtils.getStepsYearlyHistory(context, db,
                        mTimestamp);
                monthlyData = CommonUtils.getStepsMonthlyHistory(context, db,
                        mTimestamp);
                // onCursorLoaded keeps this cursor only to observe changes to the steps data; the
                // chart content comes from the three history arrays.
                cursor = db.query("steps", new String[] {
                        "steps", "timestamp" }, null, null, "1");
            }
            return cursor;
        }

        @Override
        protected void onCancelled(Cursor result) {
            if (result != null) {
                result.close();
            }
        }

        /**
         * A result whose fragment has gone or detached is closed here, because nothing else would
         * own it.
         */
        @Override
        protected void onPostExecute(Cursor result) {
            if (result != null) {
                StepsChartFragment fragment = mFragmentRef.get();
                if (fragment == null || fragment.getActivity() == null) {
                    result.close();
                    return;
                }
                fragment.onCursorLoaded(result, mInitialTimeStampInDB, weeklyData, yearlyData,
                        monthlyData, mWellnessGoals);
            }
        }
    }

    /**
     * Runs on the main thread after a load, turns the three histories into page data and refreshes
     * the pager. Clearing mCursorLoader marks that no load is pending.
     */
    private void onCursorLoaded(Cursor cursor, long firstTimeStamp,
                                ContentValues[][] weeklyStepsData,
                                ContentValues[][] yearlyStepsData, ContentValues[][] monthlyData,
                                Bundle wellnessGoals) {
        Activity activity = getActivity();
        if (activity == null) {
            cursor.close();
            return;
        }
        mInitialTimeStampInDB = firstTimeStamp;
        mProgress.setVisibility(View.GONE);
        mWeekData = new ArrayList<Map<Long, Integer>>();
        mYearlyData = new ArrayList<Map<Long, Integer>>();
        mGoal = wellnessGoals.getInt("com.motorola.omni.common.Key.Steps");
        mCursorLoader = null;
        ArrayList<ContentValues> weekMetaDataList = new ArrayList<ContentValues>();
        int previousTotal = 0;
        // Weeks are walked from the end of the array to its start. An empty week is skipped
        // without changing previousTotal, so the next kept week compares against the last kept
        // one.
        for(int  i = 0; i < weeklyStepsData.length; i++) {
            ContentValues metaData = new ContentValues();
            metaData.put("lastweektotal", previousTotal);
            ContentValues[] weekData = weeklyStepsData[weeklyStepsData.length - 1 - i];
            if (weekData == null || weekData.length <= 0) {
                continue;
            }
            Map<Long, Integer> wholeSteps = new LinkedHashMap<Long, Integer>();
            int totalSteps = 0;
            int totalNonZeroReading = 0;
            // The daily average counts only days with steps. For example, days of 0, 8000, 6000
            // and one -1 marker give a total of 14,000 over 2 days, which is 7,000.
            for (ContentValues cv: weekData) {
                int steps = cv.getAsInteger("steps");
                long tStamp = cv.getAsLong("timestamp");
                if (tStamp < mInitialTimeStampInDB) {
                    wholeSteps.put(tStamp, -1);
                    continue;
                }
                wholeSteps.put(tStamp, steps);
                totalSteps += steps;
                if (steps > 0) {
                    totalNonZeroReading++;
                }
            }
            int avg = 0;
            if (totalNonZeroReading > 0) {
                avg = totalSteps / totalNonZeroReading;
            }
            previousTotal = totalSteps;
            metaData.put("totalSteps", totalSteps);
            metaData.put("avgSteps", avg);
            // The start defaults to Monday of the current week and is replaced by the first
            // reading's timestamp when that is non-zero; "startTime" is stored before the Monday
            // adjustment.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.DAY_OF_WEEK, 2);
            if (weekData[0].getAsLong("timestamp") != 0) {
                calendar.setTimeInMillis(weekData[0].getAsLong("timestamp"));
            }
            metaData.put("startTime", calendar.getTimeInMillis());
            // Stepping back a day before setting Monday keeps a Sunday reading in the week that
            // began the previous Monday when the locale starts weeks on Sunday; Tuesday through
            // Saturday simply move back to their own Monday.
            if (calendar.get(Calendar.DAY_OF_WEEK) != 2) {
                calendar.add(Calendar.DAY_OF_YEAR, -1);
            }
            calendar.set(Calendar.DAY_OF_WEEK, 2);
            long startTimeInMs = calendar.getTimeInMillis();
            calendar.add(Calendar.DAY_OF_WEEK, 6);
            calendar.set(Calendar.HOUR_OF_DAY, 1);
            metaData.put("weekLabel", DateUtils.formatDateRange(
                    activity, startTimeInMs, calendar.getTimeInMillis(),
                    DateUtils.FORMAT_ABBREV_MONTH));
            weekMetaDataList.add(metaData);
            mWeekData.add(wholeSteps);
        }
        mWeekMetaData = new ContentValues[weekMetaDataList.size()];
        mWeekMetaData = weekMetaDataList.toArray(mWeekMetaData);
        // Each year's average covers months with steps only. Its weekly average divides the total
        // by Utils.getNoOfWeeks between the first and last months with steps, and stays 0 when
        // that is not positive.
        mYearlyMetaData = new ContentValues[yearlyStepsData.length];
        for (int i = 0; i < yearlyStepsData.length; i++) {
            ContentValues metaData = new ContentValues();
            Map<Long, Integer> wholeSteps = new LinkedHashMap<Long, Integer>();
            int totalSteps = 0;
            int totalNonZeroReading = 0;
            int avg = 0;
            ContentValues[] yearData = yearlyStepsData[yearlyStepsData.length - 1 - i];
            long tStamp = 0;
            long firstMonthTimeStamp = 0;
            long lastMonthTimeStamp = 0;
            if (yearData != null && yearData.length > 0) {
                for (ContentValues cv: yearData) {
                    int steps = cv.getAsInteger("monthlySteps");
                    tStamp = cv.getAsLong("chartTimestamp");
                    if (tStamp < mInitialTimeStampInDB) {
                        wholeSteps.put(tStamp, -1);
                        continue;
                    }
                    wholeSteps.put(tStamp, steps);
                    totalSteps += steps;
                    if (steps > 0) {
                        if (firstMonthTimeStamp == 0 && tStamp > 0) {
                            firstMonthTimeStamp = tStamp;
                        }
                        if (tStamp > 0) {
                            lastMonthTimeStamp = tStamp;
                        }
                        totalNonZeroReading++;
                    }
                }
                if (totalNonZeroReading > 0) {
                    avg = totalSteps / totalNonZeroReading;
                }
            }
            metaData.put("totalSteps", totalSteps);
            metaData.put("avgSteps", avg);
            Calendar calendar = Calendar.getInstance();
            // tStamp holds the last entry's timestamp, even a pre-database one, and sets the start
            // time and year label; an empty year uses the current time.
            if (tStamp != 0) {
                calendar.setTimeInMillis(tStamp);
            }
            int totalWeeks = Utils.getNoOfWeeks(firstMonthTimeStamp, lastMonthTimeStamp);
            int weeklyAvg = 0;
            if (totalWeeks > 0) {
                weeklyAvg = totalSteps / totalWeeks;
            }

            metaData.put("weeklyAvg", weeklyAvg);
            metaData.put("startTime", calendar.getTimeInMillis());
            metaData.put("weekLabel", calendar.get(Calendar.YEAR));
            mYearlyMetaData[i] = metaData;
            mYearlyData.add(wholeSteps);
        }

        // All three lists are rebuilt before the cursor and pager are touched, so setPager never
        // mixes old and new data.
        setMonthlyData(monthlyData);

        setCursor(cursor);
        if (getView() != null) {
            ViewPager pager = (ViewPager) getView().findViewById(R.id.chartPager);
            // With no adapter yet, the header comes from setViewsDefaults. Otherwise, if the page
            // count changed, the position becomes the new length minus the old count, so 10 pages
            // growing to 14 gives 4. A negative or out-of-range result, or mStartPosition at -1,
            // falls back to the last page. setInitialViewValues stores the choice, and setPager
            // then opens it.
            if (pager == null || pager.getAdapter() == null) {
                setViewsDefaults(getView());
            } else {
                int numPages = pager.getAdapter().getCount();
                int currPosition = pager.getCurrentItem();
                switch (mViewMode) {
                    case VIEW_TYPE_WEEKLY:
                        if (numPages != mWeekMetaData.length) {
                            currPosition = mWeekMetaData.length - numPages;
                        }
                        if (currPosition < 0 || currPosition >= mWeekMetaData.length
                                || mStartPosition == -1) {
                            currPosition = mWeekMetaData.length - 1;
                        }
                        setInitialViewValues(mWeekMetaData, currPosition);
                        break;
                    case VIEW_TYPE_MONTHLY:
                        if (numPages != mMonthlyMetaData.length) {
                            currPosition = mMonthlyMetaData.length - numPages;
                        }
                        if (currPosition < 0 || currPosition >= mMonthlyMetaData.length
                                || mStartPosition == -1) {
                            currPosition = mMonthlyMetaData.length - 1;
                        }
                        setInitialViewValues(mMonthlyMetaData, currPosition);
                        break;
                    case VIEW_TYPE_YEARLY:
                        if (numPages != mYearlyMetaData.length) {
                            currPosition = mYearlyMetaData.length - numPages;
                        }
                        if (currPosition < 0 || currPosition >= mYearlyMetaData.length
                                || mStartPosition == -1) {
                            currPosition = mYearlyMetaData.length - 1;
                        }
                        setInitialViewValues(mYearlyMetaData, currPosition);
                        break;
                    default:
                        break;
                }
            }
            setPager();
        }
    }
    /**
     * Leaves the monthly fields untouched while detached. Each month's entries are reversed before
     * processing, so its map order is the reverse of the loader's. The weekly average is stored
     * under "avgSteps": 28,000 steps over 4 weeks gives 7,000. The label shows the month and year
     * of the last processed timestamp.
     */
    private void setMonthlyData(ContentValues[][] monthlyStepsData) {
        Activity activity = getActivity();
        if (activity != null) {
            mMonthlyData = new ArrayList<Map<Long, Integer>>();
            mMonthlyMetaData = new ContentValues[monthlyStepsData.length];
            int previousTotal = 0;
            for (int i = 0; i < monthlyStepsData.length; i++) {
                ContentValues metaData = new ContentValues();
                metaData.put("lastMonthTotal", previousTotal);
                Map<Long, Integer> wholeSteps = new LinkedHashMap<Long, Integer>();
                int totalSteps = 0;
                ArrayList<ContentValues> monthData = new ArrayList<ContentValues>(Arrays.asList(
                        monthlyStepsData[monthlyStepsData.length - 1 - i]));
                Collections.reverse(monthData);
                long tStamp = 0;
                long firstMonthTimeStamp = 0;
                long lastMonthTimeStamp = 0;
                for (ContentValues cv : monthData) {
                    int steps = cv.getAsInteger("steps");
                    tStamp = cv.getAsLong("timestamp");
                    if (tStamp < mInitialTimeStampInDB) {
                        wholeSteps.put(tStamp, -1);
                        continue;
                    }
                    wholeSteps.put(tStamp, steps);
                    totalSteps += steps;
                    if (steps > 0) {
                        if (firstMonthTimeStamp == 0 && tStamp > 0) {
                            firstMonthTimeStamp = tStamp;
                        }
                        if (tStamp > 0) {
                            lastMonthTimeStamp = tStamp;
                        }
                    }
                }
                int totalWeeks = Utils.getNoOfWeeks(firstMonthTimeStamp, lastMonthTimeStamp);
                int weeklyAvg = 0;
                if (totalWeeks > 0) {
                    weeklyAvg = totalSteps / totalWeeks;
                }
                previousTotal = totalSteps;
                metaData.put("totalSteps", totalSteps);
                metaData.put("avgSteps", weeklyAvg);
                Calendar calendar = Calendar.getInstance();
                if (tStamp != 0) {
                    calendar.setTimeInMillis(tStamp);
                }
                metaData.put("startTime", calendar.getTimeInMillis());
                metaData.put("weekLabel", DateUtils.formatDateTime(activity,
                        calendar.getTimeInMillis(),
                        DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR));
                mMonthlyMetaData[i] = metaData;
                mMonthlyData.add(wholeSteps);
            }
        }
    }

    /**
     * Returns false when detached, offline, with upload off or with no known oldest cloud time.
     * The page range runs from the first to the last key of the map, and a check happens only when
     * nothing has been restored yet or the restored point is newer than the cloud's oldest. With
     * page keys 100 to 700, a database oldest of 400 and a cloud oldest of 50, the result is true.
     * A page ending at or before the database oldest needs the cloud to reach its end, and an
     * empty database always qualifies.
     */
    private boolean isRestoreRequired(Map<Long, Integer> currentData) {
        if (getActivity() == null ||
                !Utils.isOnline(getActivity().getApplicationContext()) ||
                !SettingsManager.getInstance().isUploadOn(getActivity().getApplicationContext())) {
            return false;
        }
        Context context = getActivity().getApplicationContext();
        long oldestTimeStamp = RestoreService.getOldestWellnessTimeInCloud(context);

        if (oldestTimeStamp <= 0) {
            return false;
        }

        ArrayList<Integer> barData = new ArrayList<Integer>();
        barData.addAll(currentData.values());
        ArrayList<Long> barDates = new ArrayList<Long>();
        barDates.addAll(currentData.keySet());

        Date date = new Date();
        long startDate = 0;
        if (barDates.size() > 0) {
            startDate = barDates.get(0).longValue();
        }
        date.setTime(startDate);

        long endDate = 0;
        if (barDates.size() > 0) {
            endDate = barDates.get(barDates.size() - 1).longValue();
        }
        date.setTime(endDate);

        long oldestTimeStampInDB = CommonUtils.getFirstTimestampInDB(Database.getInstance(context),
                "steps");
        date.setTime(oldestTimeStampInDB);

        long oldestRestoredTime = RestoreService.getRestorePrefTime(context,
                "com.motorola.omni.Pref.RESTORED_STEPS_TIMESTAMP");
        if (oldestRestoredTime == 0 || oldestRestoredTime > oldestTimeStamp) {
            if ((oldestTimeStampInDB <= endDate && oldestTimeStampInDB >= startDate)) {
                /* If DB data exists between start and end date */
                if (oldestTimeStamp < oldestTimeStampInDB) {
                    return true;
                }
            } else if ((endDate <= oldestTimeStampInDB)) {
                if (oldestTimeStamp <= endDate) {
                    return true;
                }
            } else if (oldestTimeStampInDB <= 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Restores from the last restored time back one year in yearly mode, or three months
     * otherwise, but never before the cloud's oldest time. The flag is set and the header zeroed
     * before the service call, and the adapter rebuilds all pages in the restore state; the
     * receiver or observer clears the flag when the service finishes.
     */
    private void initiateRestore() {
        if (getActivity() != null) {
            long oldestTimeStamp = RestoreService.getOldestWellnessTimeInCloud(
                    getActivity().getApplicationContext());
            long lastRestoredTimestamp = RestoreService.getRestorePrefTime(
                    getActivity().getApplicationContext(),
                    "com.motorola.omni.Pref.RESTORED_STEPS_TIMESTAMP");
            Date date = new Date();
            date.setTime(lastRestoredTimestamp);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(lastRestoredTimestamp);
            // For example, if the cloud's oldest time is two months before the last restore, a
            // weekly or monthly request starts at that oldest time rather than three months back.
            if (mViewMode == VIEW_TYPE_YEARLY) {
                cal.add(Calendar.YEAR, -1);
            } else {
                cal.add(Calendar.MONTH, -3);
            }
            long startTime = cal.getTimeInMillis();
            if (startTime <= oldestTimeStamp) {
                startTime = oldestTimeStamp;
            }
            mIsRestoreInProgress = true;
            TextView stepsValTV = (TextView) getActivity().findViewById(R.id.stepsValTV);
            TextView dailyAvgValTV = (TextView) getActivity().findViewById(R.id.dailyAvgValTV);
            stepsValTV.setText(String.valueOf(0));
            dailyAvgValTV.setText(String.valueOf(0));
            ViewPager pager = (ViewPager) getView().findViewById(R.id.chartPager);
            if (pager != null && pager.getAdapter() != null) {
                ((PageAdapter) pager.getAdapter()).setIsRestoreInProgress(mIsRestoreInProgress);
                pager.getAdapter().notifyDataSetChanged();
            }
            RestoreService.restore(getActivity().getApplicationContext(),
                    "steps", false, startTime, lastRestoredTimestamp);
        }
    }
}
