/*
 * Shows calorie history as week, month and year charts, with a header that summarises the selected
 * page. On start it registers a local broadcast receiver and runs a background task that reads
 * weekly, monthly and yearly calorie arrays from the database. onCursorLoaded turns those arrays
 * into per-page chart maps, per-page resting-calorie lists and per-page ContentValues summaries,
 * then setPager builds the ViewPager adapter for the current mode. A page-change listener
 * refreshes the header for each selected page and, after a user scroll, can start a cloud restore
 * of older steps data. While a restore runs, mIsRestoreInProgress holds back header updates and
 * restore checks, and the receiver and database observer reload data when restore state or steps
 * data change.
 */
package com.motorola.omni;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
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
import com.motorola.omni.charts.ChartPagerAdapter;
import com.motorola.omni.charts.ChartUtils;
import com.motorola.omni.common.CommonDB;
import com.motorola.omni.common.CommonUtils;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class CaloriesChartFragment extends Fragment implements
	View.OnDragListener,
	CompoundButton.OnCheckedChangeListener,
	ChartUtils.ChartGesturesListener {
	private final static String LOGTAG = CaloriesChartFragment.class.getSimpleName();

	/**
	 * One summary per week page, in pager order, with keys totalBurned, dailyAVG, lastWeekAvg,
	 * startTime and weekLabel; weeks with no rows get no entry, so this can be shorter than the
	 * loaded weekly array.
	 */
	private ContentValues[] mWeekMetaData;
	/**
	 * Projected daily resting calories, 1.3 times the daily RMR; onCursorLoaded uses it for every
	 * day except today.
	 */
	private int mRMR;
	private final CursorObserver mCursorObserver = new CursorObserver(this);
	/**
	 * Parallel to mByWeekData: for each page, the resting calories of each day in map order, or -1
	 * for days before the first stored timestamp.
	 */
	private ArrayList<ArrayList<Integer>> mByWeekRMRCalories = null;
	private Cursor mCursor = null;
	private CursorLoader mCursorLoader = null;
	private int mGoal = 0;
	/**
	 * For each week page, day timestamp mapped to active calories only; resting calories are kept
	 * apart in mByWeekRMRCalories so the chart can draw the two parts separately.
	 */
	private ArrayList<Map<Long, Integer>> mByWeekData = null;
	private ProgressBar mProgress;
	private boolean mIsUploadOn = true;
	// View modes: 9 = week, 41 = month, 16 = year
	private int mViewMode = 9;
	private boolean mIsLineChart = false;
	private ContentValues[] mYearlyMetaData = null;
	private ArrayList<Map<Long, Integer>> mByYearData = null;
	private ArrayList<ArrayList<Integer>> mByYearRMRCalories = null;
	private ContentValues[] mMonthlyMetaData = null;
	private ArrayList<Map<Long, Integer>> mByMonthlyData = null;
	private ArrayList<ArrayList<Integer>> mByMontlyRMRCalories = null;
	/**
	 * Page to open or restore after a reload; -1 means go to the last page, and
	 * setInitialViewValues overwrites it with every page it shows.
	 */
	private int mStartPosition = -1;
	/**
	 * Earliest steps timestamp in the database, or the load time when there is none; entries older
	 * than this are charted as -1 and left out of totals.
	 */
	private long mInitialTimeStampInDB = 0;
	/**
	 * Largest yearly total seen so far; setPager passes it in year mode where the other modes pass
	 * mRMR.
	 */
	private int mMaxCalInYear = 0;
	/**
	 * Set while a steps restore runs; while true the page listener neither updates the header nor
	 * checks for restores.
	 */
	private boolean mIsRestoreInProgress = false;

	/**
	 * The position is stored under "position" and read back by loadCursor into mStartPosition
	 * before each load.
	 */
	public static Fragment getInstance(int position) {
		Bundle args = new Bundle();
		args.putInt("position", position);
		Fragment frag = new CaloriesChartFragment();
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Returns resting calories burned so far today, from the milliseconds since local midnight; at
	 * 06:00 that is 21,600,000 ms passed to CommonUtils.getRmrCalories.
	 */
	private static float getCurrentDayRMRCalories(Context context) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long timeSinceTodayMidnight
			= Calendar.getInstance().getTimeInMillis() - cal.getTimeInMillis();
		return CommonUtils.getRmrCalories(context, timeSinceTodayMidnight);
	}

	@Override
	public void onChartSwipeStarted() {
	}

	@Override
	public void onChartSwipeStopped() {
	}

	@Override
	public void onChartSwipeDrag(float xOffset) {
	}

	@Override
	public void onChartDoubleTapped() {
	}

	/**
	 * Zooming moves one level coarser, week to month to year, landing on the last page; it does
	 * nothing in year mode or when the target level has not loaded yet.
	 */
	@Override
	public void onZoom() {
		if (getActivity() != null) {
			switch (mViewMode) {
				case 9:
					if (mMonthlyMetaData != null) {
						mViewMode = 41;
						setInitialViewValues(mMonthlyMetaData, mMonthlyMetaData.length - 1);
						setPager();
					}
					break;

				case 41:
					if (mYearlyMetaData != null) {
						mViewMode = 16;
						setInitialViewValues(mYearlyMetaData, mYearlyMetaData.length - 1);
						setPager();
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Pinching moves one level finer, year to month to week, again opening the last page and only
	 * when that level's summaries exist.
	 */
	@Override
	public void onPinch() {
		if (getActivity() != null) {
			switch (mViewMode) {
				case 16:
					if (mMonthlyMetaData != null) {
						mViewMode = 41;
						setInitialViewValues(mMonthlyMetaData, mMonthlyMetaData.length - 1);
						setPager();
					}
					break;

				case 41:
					if (mWeekMetaData != null) {
						mViewMode = 9;
						setInitialViewValues(mWeekMetaData, mWeekMetaData.length - 1);
						setPager();
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Logs a value tap with a code for mode and chart type: 1, 3 or 5 for week, month or year when
	 * mIsLineChart is set, and 2, 4 or 6 otherwise.
	 */
	@Override
	public void onValueSelected() {
		switch (mViewMode) {
			case 9:
				CheckinManager.getInstance(getActivity()).logViewTrendsStats("tp_cal", mIsLineChart ? 1
					: 2);
				break;

			case 41:
				CheckinManager.getInstance(getActivity()).logViewTrendsStats("tp_cal", mIsLineChart ? 3
					: 4);
				break;

			case 16:
				CheckinManager.getInstance(getActivity()).logViewTrendsStats("tp_cal", mIsLineChart ? 5
					: 6);
				break;

			default:
				break;
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The progress bar stays visible until onCursorLoaded hides it on the first successful
		// load.
		View content_view = inflater.inflate(R.layout.fragment_charts_main, container, false);
		mProgress = (ProgressBar) content_view.findViewById(R.id.progress);
		mProgress.setVisibility(View.VISIBLE);
		// Colouring the status bar needs the Lollipop window API, so older devices keep their
		// default colour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getActivity().getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(this.getResources().getColor(R.color.status_orange));
		}
		return content_view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Only week mode gets the projected default header here; other modes keep the header from
		// their loaded summaries until new data arrives.
		if (mViewMode == 9) {
			setViewsDefault(getView());
		}
		if (getActivity() != null) {
			// Registered here and unregistered in onStop, so broadcasts reach the fragment only
			// while it is started.
			IntentFilter intentFilter = new IntentFilter("com.motorola.omni.internal.action_steps");
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(mReceiver, intentFilter);
		}
		// Each start reloads all chart data, because onStop closes the cursor and drops its
		// observer.
		loadCursor();
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		ChartUtils.setToolBar(getActivity(), R.drawable.ic_activity_calories, R.string.calorie_title, R.color.caloriesHeader);

		if (getActivity() != null) {
			mIsUploadOn = SettingsManager.getInstance().isUploadOn(getActivity().getApplicationContext());
			//To show snackbar for latest data available in backend
			if (!mIsUploadOn
				&& RestoreService.isMoreStepsDataAvailableInCloud(getActivity().getApplicationContext())
				&& getActivity() instanceof MainActivity) {
				((MainActivity) getActivity()).showSnackbar();
			}
		}

		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.chart_view_level_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_week:
				// Menu items switch level only when it differs from the current one and its data
				// has loaded, but the switch is logged in every case.
				if (mViewMode != 9 && mWeekMetaData != null) {
					mViewMode = 9;
					setInitialViewValues(mWeekMetaData, mWeekMetaData.length - 1);
					setPager();
				}
				CheckinManager.getInstance(getActivity()).logViewTrendsStats("cal_sw", 1);
				break;

			case R.id.action_month:
				if (mViewMode != 41 && mMonthlyMetaData != null) {
					mViewMode = 41;
					setInitialViewValues(mMonthlyMetaData, mMonthlyMetaData.length - 1);
					setPager();
				}
				CheckinManager.getInstance(getActivity()).logViewTrendsStats("cal_sw", 2);
				break;

			case R.id.action_year:
				if (mViewMode != 16 && mYearlyMetaData != null) {
					mViewMode = 16;
					setInitialViewValues(mYearlyMetaData, mYearlyMetaData.length - 1);
					setPager();
				}
				CheckinManager.getInstance(getActivity()).logViewTrendsStats("cal_sw", 3);
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels with interruption an unfinished load, so a late result cannot arrive after the
		// cursor has been released.
		if ((mCursorLoader != null) && (mCursorLoader.getStatus() != AsyncTask.Status.FINISHED)) {
			mCursorLoader.cancel(true);
		}
		releaseCursor();
		if (getActivity() != null) {
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mReceiver);
		}
		setHasOptionsMenu(false);
	}

	/**
	 * Reacts to the steps broadcast according to restore state: when idle it may reset the start
	 * page or enter restore mode, and when restoring it waits for the restore to end before
	 * reloading.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() != null && intent.getAction().equals("com.motorola.omni.internal.action_steps")) {
				if (!mIsRestoreInProgress) {
					// An automatic restore resets the start page so the next pager build opens the
					// last page.
					if (RestoreService.isStepsAutoRestoreInProgress(context)) {
						mStartPosition = -1;
					}
					if (RestoreService.isStepsRestoreInProgress(context)) {
						mIsRestoreInProgress = true;
						loadCursor();
					}
				} else {
					// Reloads only once the restore has finished, so the charts include the
					// restored data.
					if (!RestoreService.isStepsRestoreInProgress(context)) {
						mIsRestoreInProgress = false;
						loadCursor();
					}
				}
			}
		}
	};

	/**
	 * Fills the header from metaData[position], which must be a valid index; views are found
	 * through the activity, so this works only while the fragment is attached.
	 */
	public void setInitialViewValues(ContentValues[] metaData, int position) {
		if (metaData != null && metaData.length > 0) {
			TextView avgText = (TextView) getActivity().findViewById(R.id.dailyAvgTV);
			TextView prevText = (TextView) getActivity().findViewById(R.id.lastWeekTV);
			int totalCals = metaData[position].getAsInteger("totalBurned");
			int diff = 0;
			switch (mViewMode) {
				case 41:
					avgText.setText(R.string.steps_weekly_average);
					prevText.setText(R.string.steps_fromLastMonth);
					ChartUtils.setLabelsForMonthView(getView(), metaData[position].getAsLong("startTime"));
					int lastMonthTotal = metaData[position].getAsInteger("lastMonthTotal");
					// Month header compares with the previous entry's total, for example 52,000
					// this month and 48,500 stored as lastMonthTotal gives a difference of 3,500.
					diff = totalCals - lastMonthTotal;
					break;

				case 16:
					avgText.setText(R.string.steps_monthly_average);
					prevText.setText(R.string.steps_weekly_average);
					ChartUtils.inflateXLabel(getView(), 2);
					// In year mode the second header row holds the weekly average itself rather
					// than a difference.
					diff = metaData[position].getAsInteger("weeklyAvg");
					break;

				default:
					avgText.setText(R.string.steps_dialy_average);
					prevText.setText(R.string.steps_fromLastWeek);
					ChartUtils.setLabelsForWeekView(getView(), metaData[position].getAsLong("startTime"));
					// lastWeekAvg holds the previous week page's total, not an average, so for
					// weeks this is a difference of totals.
					int lastWeekTotal = metaData[position].getAsInteger("lastWeekAvg");
					diff = totalCals - lastWeekTotal;
					break;
			}

			TextView dateTV = (TextView) getActivity().findViewById(R.id.dateTV);
			TextView stepsValTV = (TextView) getActivity().findViewById(R.id.stepsValTV);
			TextView dailyAvgValTV = (TextView) getActivity().findViewById(R.id.dailyAvgValTV);
			TextView lastWeekValTV = (TextView) getActivity().findViewById(R.id.lastWeelValTV);
			ImageView view = (ImageView) getActivity().findViewById(R.id.indicator);
			dateTV.setText(metaData[position].getAsString("weekLabel").toUpperCase());
			stepsValTV.setText(NumberFormat.getInstance().format(totalCals));
			dailyAvgValTV.setText(NumberFormat.getInstance().format(metaData[position].getAsInteger("dailyAVG")));
			// Only the size of the difference is shown, for example -1,200 is displayed as 1,200;
			// zero shows the chart_stats_zero string.
			if (diff > 0) {
				lastWeekValTV.setText(NumberFormat.getInstance().format(diff));
			} else if (diff < 0) {
				lastWeekValTV.setText(NumberFormat.getInstance().format(Math.abs(diff)));
			} else {
				lastWeekValTV.setText(getString(R.string.chart_stats_zero));
			}
			// Remembering the shown page lets setViewsDefault and onCursorLoaded return to it
			// after a reload.
			mStartPosition = position;
		}
	}

	/**
	 * Sets the header to a projection for the current week before real data loads, then replaces
	 * it with loaded summaries if any exist.
	 */
	private void setViewsDefault(View rootView) {
		ChartUtils.setToolBar(getActivity(), R.drawable.ic_activity_calories, R.string.calorie_title, R.color.caloriesHeader);
		ChartUtils.setLabelsForWeekView(rootView, Calendar.getInstance().getTimeInMillis());
		TextView dateTV = (TextView) rootView.findViewById(R.id.dateTV);
		RelativeLayout caloriesRL = (RelativeLayout) rootView.findViewById(R.id.headerRL);
		caloriesRL.setBackgroundResource(R.color.caloriesHeader);
		TextView totalStepsTV = (TextView) rootView.findViewById(R.id.totalStepsTV);
		TextView stepsValTV = (TextView) rootView.findViewById(R.id.stepsValTV);
		TextView dailyAvgValTV = (TextView) rootView.findViewById(R.id.dailyAvgValTV);

		totalStepsTV.setText(R.string.total_calories_down);

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 5);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		int curDay = cal.get(Calendar.DAY_OF_WEEK);
		// Counts days elapsed in a Monday-based week, with Calendar.SUNDAY being 1 and MONDAY 2:
		// Monday gives 3 - 2 = 1, Wednesday gives 5 - 2 = 3, and Sunday gives 9 - 2 = 7.
		int curDaysInWeek = (curDay == Calendar.SUNDAY ? 9 : (curDay + 1)) - Calendar.MONDAY;
		int projRMR = (int) (1.3F * CommonUtils.getDailyRmrCalories(getActivity()));
		float total = getCurrentDayRMRCalories(getActivity());
		int i;
		// Today contributes its partial resting calories and each earlier day the full projRMR;
		// after the loop i equals the day count, for example on Wednesday total is today's value
		// plus 2 times projRMR and avg is total / 3.
		for (i = 1; i < curDaysInWeek; i++) {
			total += projRMR;
		}
		float avg = total / i;

		stepsValTV.setText(NumberFormat.getInstance().format((int) total));
		dailyAvgValTV.setText(NumberFormat.getInstance().format((int) avg));

		// With Monday as the first day of the week, setting DAY_OF_WEEK moves to this week's
		// Monday, and the label runs from that Monday to six days later.
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		dateTV.setText(DateUtils.formatDateRange(getActivity(), cal.getTimeInMillis(), cal.getTimeInMillis() + (DateUtils.DAY_IN_MILLIS * 6), DateUtils.FORMAT_ABBREV_MONTH).toUpperCase());
		SwitchCompat switch1 = (SwitchCompat) rootView.findViewById(R.id.switch1);
		if (mIsLineChart) {
			switch1.setChecked(true);
		}
		switch1.setOnCheckedChangeListener(this);
		switch1.setThumbResource(R.drawable.calories_circle_switch);
		// The track is replaced by its current state drawable, which is what is shown at this
		// moment.
		Drawable track = switch1.getTrackDrawable();
		Drawable currentTrack = track.getCurrent();
		switch1.setTrackDrawable(currentTrack);
		switch1.setOnDragListener(this);
		if (mViewMode == 41 && mMonthlyMetaData != null) {
			setInitialViewValues(mMonthlyMetaData, mMonthlyMetaData.length - 1);
		} else if (mViewMode == 16 && mYearlyMetaData != null) {
			setInitialViewValues(mYearlyMetaData, mYearlyMetaData.length - 1);
		} else if (mWeekMetaData != null) {
			// A remembered start page is reused only while it is still a valid index into the week
			// summaries; otherwise the last week is shown.
			int position = ((mStartPosition != -1) && (mStartPosition <= (mWeekMetaData.length - 1))) ? mStartPosition : (mWeekMetaData.length - 1);
			setInitialViewValues(mWeekMetaData, position);
		}
	}

	@Override
	public boolean onDrag(View v, DragEvent event) {
		// A drop on the switch toggles it; the drag is accepted from its start so the drop arrives.
		SwitchCompat s = (SwitchCompat) v;
		if (event.getAction() == DragEvent.ACTION_DROP)
			s.toggle();
		return true;
	}

	/**
	 * With a pager in place, the adapter is told the new chart type and the current page is set
	 * again so the view stays on it; without one, setPager builds a pager that reads the switch
	 * state directly.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		ViewPager pager = (ViewPager) getView().findViewById(R.id.chartPager);
		if ((pager != null) && (pager.getAdapter() != null)) {
			int pos = pager.getCurrentItem();
			((ChartPagerAdapter) pager.getAdapter()).notifyChartChanged(isChecked);
			pager.setCurrentItem(pos);
			CheckinManager.getInstance(getActivity()).logViewTrendsStats("cal_tg",
				isChecked ? 0 : 1);
		} else {
			setPager();
		}
		mIsLineChart = isChecked;
	}

	private void loadCursor() {
		long timestamp = 0;
		if (getArguments() != null) {
			Bundle bundle = getArguments();
			timestamp = bundle.getLong(CaloriesChartFragment.class.getName()
				+ ".Arg.Timestamp", 0);
			// Each load resets the start page to the creation argument, or -1 when the arguments
			// hold none.
			mStartPosition = bundle.getInt("position", -1);
		}
		// Without a timestamp argument, data is loaded up to the current time.
		if ((0 == timestamp)) {
			timestamp = System.currentTimeMillis();
		}

		if (mCursorLoader != null) {
			// A previous load is cancelled without interruption before starting a new one, so only
			// the newest result is delivered.
			mCursorLoader.cancel(false);
		}
		mCursorLoader = new CursorLoader(this);
		// Runs on the thread-pool executor so this load does not wait behind other AsyncTasks on
		// the serial executor.
		mCursorLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, timestamp);
	}

	/**
	 * Picks the data, summaries, resting-calorie lists and scale for the current mode; the week
	 * values set before the switch are the fallback for an unknown mode.
	 */
	private void setPager() {
		ArrayList<Map<Long, Integer>> data = mByWeekData;
		ContentValues[] metaData = mWeekMetaData;
		ArrayList<ArrayList<Integer>> rmrCalories = mByWeekRMRCalories;
		Activity activity = getActivity();
		if (activity != null && getView() != null) {
			int rmr = mRMR;
			switch (mViewMode) {
				case 9:
					data = mByWeekData;
					metaData = mWeekMetaData;
					rmrCalories = mByWeekRMRCalories;
					break;

				case 41:
					data = mByMonthlyData;
					metaData = mMonthlyMetaData;
					rmr = mRMR;
					rmrCalories = mByMontlyRMRCalories;
					break;

				case 16:
					data = mByYearData;
					metaData = mYearlyMetaData;
					rmr = mMaxCalInYear;
					rmrCalories = mByYearRMRCalories;
					break;

				default:
					break;
			}

			ViewPager pager = (ViewPager) getView().findViewById(R.id.chartPager);
			if ((null != data) && (metaData != null)) {
				// The adapter reads the chart type from the switch itself, so it matches what the
				// user last chose.
				ChartPagerAdapter adapter = ChartPagerAdapter.getInstance(getChildFragmentManager(), data, rmrCalories,
					mGoal, rmr, mViewMode, this, ((SwitchCompat) getView().findViewById(R.id.switch1)).isChecked());
				MySimpleOnPageChangeListener listener = new MySimpleOnPageChangeListener(this, metaData, data, mViewMode);
				pager.setOnPageChangeListener(listener);
				// The restore flag is refreshed from RestoreService here, so a pager built after a
				// restore finishes starts in normal mode.
				if (RestoreService.isStepsRestoreInProgress(activity.getApplicationContext())) {
					mIsRestoreInProgress = true;
				} else {
					mIsRestoreInProgress = false;
				}
				adapter.setIsRestoreInProgress(mIsRestoreInProgress);
				// Clearing the adapter first makes the pager drop its old pages before the new
				// adapter fills them again.
				pager.setAdapter(null);
				pager.setAdapter(adapter);
				pager.invalidate();
				// The item before the jump is captured to tell whether setCurrentItem actually
				// changes the selection.
				final int currentPosition = pager.getCurrentItem();
				if (mStartPosition >= 0) {
					pager.setCurrentItem(mStartPosition);
				} else {
					pager.setCurrentItem((int) pager.getAdapter().getCount() - 1);
				}
				// ViewPager reports no selection when the target page is already current, so the
				// listener is called directly to refresh the header for that page.
				if (mStartPosition != -1 && (currentPosition == mStartPosition)) {
					listener.onPageSelected(mStartPosition);
				}
			}
		}
	}

	/**
	 * Holds the data for one pager build; mUserScrolled separates pages the user reached by
	 * swiping from selections made by code, and only the first kind may start a restore.
	 */
	private static class MySimpleOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		/**
		 * A weak reference keeps the pager's listener from keeping a detached fragment alive.
		 */
		private WeakReference<Fragment> mFragmentWeakReference = null;
		private boolean mUserScrolled = false;
		private ContentValues[] mMetaData;
		private int mViewMode;
		ArrayList<Map<Long, Integer>> mData;

		public MySimpleOnPageChangeListener(Fragment fragment, ContentValues[] metaData, ArrayList<Map<Long, Integer>> data, int viewMode) {
			mFragmentWeakReference = new WeakReference<Fragment>(fragment);
			mMetaData = metaData;
			mViewMode = viewMode;
			mData = data;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			CaloriesChartFragment frag = (CaloriesChartFragment) mFragmentWeakReference.get();
			// During a restore, scrolling neither marks a user scroll nor reaches the base class.
			if (frag != null && !frag.mIsRestoreInProgress) {
				mUserScrolled = true;
				// On the first page with upload on, the base class is only called when no restore
				// is needed for that page.
				if (position == 0 && (frag == null || frag.mIsUploadOn)) {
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

		@Override
		public void onPageSelected(final int position) {
			if (mFragmentWeakReference != null && mFragmentWeakReference.get() != null && mMetaData != null) {
				// A position beyond the summaries is clamped to the last one, for example position
				// 12 with 10 summaries becomes 9.
				final int finalPosition = (position < mMetaData.length) ? position : (mMetaData.length - 1);
				CaloriesChartFragment frag = (CaloriesChartFragment) mFragmentWeakReference.get();
				if (frag != null) {
					if (frag.mIsRestoreInProgress) {
						mUserScrolled = false;
						return;
					}

					frag.setInitialViewValues(mMetaData, finalPosition);
					if (frag.getActivity() != null && frag.mIsUploadOn) {
						// Selections made by code, such as the one setPager makes, update the
						// header but never start a restore.
						if (!mUserScrolled) {
							return;
						}
						Map<Long, Integer> currentData = mData.get(finalPosition);
						boolean isRestoreRequired = frag.isRestoreRequired(currentData);
						if (isRestoreRequired) {
							frag.initiateRestore();
						}
					} else {
						mUserScrolled = false;
						return;
					}
				}
			}
			// The flag is cleared after each selection, so the next restore check needs a fresh
			// scroll.
			mUserScrolled = false;
		}
	}

	/**
	 * Returns true only when online with upload on, the cloud reports an oldest record, restored
	 * data does not yet reach that record, and this page lies at or before the start of local data
	 * with older records still in the cloud.
	 */
	private boolean isRestoreRequired(Map<Long, Integer> currentData) {
		if (getActivity() != null && Utils.isOnline(getActivity().getApplicationContext())
			&& SettingsManager.getInstance().isUploadOn(getActivity().getApplicationContext())) {
			Context context = getActivity().getApplicationContext();
			long oldestTimeStamp = RestoreService.getOldestWellnessTimeInCloud(context);
			if (oldestTimeStamp <= 0) {
				return false;
			}

			// currentData is a LinkedHashMap filled in date order, so its first and last keys are
			// the page's start and end dates.
			ArrayList<Integer> barData = new ArrayList<Integer>();
			barData.addAll(currentData.values());
			ArrayList<Long> barDates = new ArrayList<Long>();
			barDates.addAll(currentData.keySet());

			long startDate = (barDates.size() > 0) ? barDates.get(0) : 0;
			long endDate = (barDates.size() > 0) ? barDates.get(barDates.size() - 1) : 0;
			long oldestTimeStampInDB = CommonUtils.getFirstTimestampInDB(Database.getInstance(context), "steps");
			long oldestRestoredTime = RestoreService.getRestorePrefTime(context, "com.motorola.omni.Pref.RESTORED_STEPS_TIMESTAMP");
			// Nothing to fetch once a restore has already gone back as far as the cloud's oldest
			// record.
			if (oldestRestoredTime != 0 && oldestRestoredTime <= oldestTimeStamp) {
				return false;
			} else if (oldestTimeStampInDB <= endDate && oldestTimeStampInDB >= startDate) {
				if (oldestTimeStamp < oldestTimeStampInDB) {
					return true;
				}
			} else if (endDate <= oldestTimeStampInDB) {
				if (oldestTimeStamp <= endDate) {
					return true;
				}
			} else if (oldestTimeStampInDB <= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Requests the block of steps data just before the last restored point, one year back in year
	 * mode and three months back otherwise, never earlier than the cloud's oldest record.
	 */
	private void initiateRestore() {
		if (getActivity() != null) {
			long oldestTimeStamp = RestoreService.getOldestWellnessTimeInCloud(getActivity().getApplicationContext());
			long lastRestoredTimestamp = RestoreService.getRestorePrefTime(getActivity().getApplicationContext(),
				"com.motorola.omni.Pref.RESTORED_STEPS_TIMESTAMP");
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(lastRestoredTimestamp);
			if (mViewMode == 16) {
				cal.add(Calendar.YEAR, -1);
			} else {
				cal.add(Calendar.MONTH, -3);
			}
			long startTime = cal.getTimeInMillis();
			// Clamps to the cloud's oldest record, for example last restored 1 June in month mode
			// gives 1 March, but with cloud data only from 15 April the start is 15 April.
			startTime = startTime > oldestTimeStamp ? startTime : oldestTimeStamp;
			// Set before the restore call so the page listener ignores selections until the
			// receiver or observer sees the restore end.
			mIsRestoreInProgress = true;

			TextView stepsValTV = (TextView) getActivity().findViewById(R.id.stepsValTV);
			TextView dailyAvgValTV = (TextView) getActivity().findViewById(R.id.dailyAvgValTV);
			// The header is zeroed and the adapter switched to restore mode while the data is
			// being fetched.
			stepsValTV.setText("0");
			dailyAvgValTV.setText("0");

			ViewPager pager = (ViewPager) getView().findViewById(R.id.chartPager);
			if ((pager != null) && (pager.getAdapter() != null)) {
				((ChartPagerAdapter) pager.getAdapter()).setIsRestoreInProgress(mIsRestoreInProgress);
				pager.getAdapter().notifyDataSetChanged();
			}
			RestoreService.restore(getActivity().getApplicationContext(), "steps", false, startTime,
				lastRestoredTimestamp);
		}
	}

	/**
	 * Reads all chart arrays on a background thread and hands them with a cursor to onCursorLoaded
	 * on the main thread; a weak reference lets a detached fragment be collected while the task
	 * runs.
	 */
	private static class CursorLoader extends AsyncTask<Long, Object, Cursor> {
		private long mInitialTimeStampInDB;
		private WeakReference<CaloriesChartFragment> mFragmentRef = null;
		private Bundle mWellnessGoals = null;
		private long mTimestamp = 0;
		private ContentValues[][] weeklyData = null;
		private ContentValues[][] yearlyData = null;
		private ContentValues[][] monthlyData = null;

		private CursorLoader(CaloriesChartFragment fragment) {
			mFragmentRef = new WeakReference<CaloriesChartFragment>(fragment);
		}

		@Override
		protected Cursor doInBackground(Long... params) {
			Cursor cursor = null;
			CaloriesChartFragment fragment = mFragmentRef.get();
			if (fragment != null) {
				Context context = fragment.getActivity();
				if (context != null) {
					mTimestamp = (long) params[0];
					Database db = Database.getInstance(context);
					mWellnessGoals = Utils.getWellnessGoals(context);
					mInitialTimeStampInDB = CommonUtils.getFirstTimestampInDB(db, "steps");
					Calendar cal = Calendar.getInstance();
					// With no stored steps, the load time counts as the first timestamp, so every
					// loaded day counts as real data.
					mInitialTimeStampInDB = (mInitialTimeStampInDB > 0) ? mInitialTimeStampInDB : cal.getTimeInMillis();
					weeklyData = CommonUtils.getStepsForWeeklyGraphs(context, db, mTimestamp);
					yearlyData = CommonUtils.getStepsYearlyHistory(context, db, mTimestamp);
					monthlyData = CommonUtils.getStepsMonthlyHistory(context, db, mTimestamp);

					// The fragment does not read this cursor's rows; it registers mCursorObserver
					// on it so changes to steps data trigger a reload.
					cursor = db.query("steps",
						new String[] {"steps", "timestamp"},
						null, null, "1");
				}
			}
			return cursor;
		}


		@Override
		protected void onCancelled(Cursor result) {
			if (result != null) {
				result.close();
			}
		}

		@Override
		protected void onPostExecute(Cursor result) {
			// The cursor passes to the fragment only if it is still attached; otherwise it is
			// closed here.
			if (result != null) {
				CaloriesChartFragment fragment = mFragmentRef.get();
				if (fragment != null && fragment.getActivity() != null) {
					fragment.onCursorLoaded(result, mInitialTimeStampInDB, weeklyData, yearlyData, monthlyData, mWellnessGoals);
				} else {
					result.close();
				}
			}
		}

	}

	/**
	 * Reloads the charts when steps data changes, except while a restore is running; the receiver
	 * handles the reload once that restore ends.
	 */
	private static class CursorObserver extends CommonDB.Observer {
		private WeakReference<CaloriesChartFragment> mFragmentRef = null;

		private CursorObserver(CaloriesChartFragment fragment) {
			mFragmentRef = new WeakReference<CaloriesChartFragment>(fragment);
		}

		@Override
		public void onContentChange(boolean selfChange, Uri uri) {
			CaloriesChartFragment fragment = mFragmentRef.get();
			if (fragment != null && fragment.getActivity() != null) {
				// Only non-null change URIs containing "steps" cause a reload.
				if (uri != null && (uri == null || (uri.toString().contains("steps")))) {
					if (!RestoreService.isStepsRestoreInProgress(fragment.getActivity().getApplicationContext())) {
						fragment.mIsRestoreInProgress = false;
						fragment.loadCursor();
					}
				}
			}
		}
	}

	/**
	 * The old cursor is released first, so its observer is removed and the cursor closed before
	 * the new one takes over.
	 */
	private void setCursor(Cursor cursor) {
		releaseCursor();
		mCursor = cursor;
		if (mCursor != null) {
			mCursor.registerContentObserver(mCursorObserver);
		}
	}

	private void releaseCursor() {
		if (mCursor != null) {
			mCursor.unregisterContentObserver(mCursorObserver);
			mCursor.close();
			mCursor = null;
		}
	}

	/**
	 * Rebuilds all chart data from the loaded arrays, then updates the header for the current mode
	 * and rebuilds the pager; if the fragment has detached, it only closes the cursor.
	 */
	private void onCursorLoaded(Cursor cursor, long firstTimeStamp,
		ContentValues[][] weeklyData, ContentValues[][] yearlyData, ContentValues[][] monthlyData, Bundle wellnessGoals) {
		Activity activity = getActivity();
		if (activity == null) {
			cursor.close();
		} else {
			mProgress.setVisibility(View.GONE);
			mInitialTimeStampInDB = firstTimeStamp;
			mByWeekData = new ArrayList<Map<Long, Integer>>();
			mByWeekRMRCalories = new ArrayList<ArrayList<Integer>>();
			mByYearData = new ArrayList<Map<Long, Integer>>();
			mByYearRMRCalories = new ArrayList<ArrayList<Integer>>();
			mRMR = (int) (1.3F * CommonUtils.getDailyRmrCalories(activity));
			// The goal line covers both parts of the chart: the stored calorie goal plus projected
			// resting calories.
			mGoal = wellnessGoals.getInt("com.motorola.omni.common.Key.Calories") + mRMR;
			// Clearing the task reference marks the load done, so onStop has nothing to cancel.
			mCursorLoader = null;
			ArrayList<ContentValues> weekMetaDataList = new ArrayList<ContentValues>();
			int i = 0;
			int lastWeekTotal = 0;
			for (i = 0; i < weeklyData.length; i++) {
				ContentValues metaData = new ContentValues();
				metaData.put("lastWeekAvg", lastWeekTotal);
				// The weekly array is walked from its end, so pager page 0 is built from the last
				// element of weeklyData.
				ContentValues weekData[] =  weeklyData[weeklyData.length - 1 - i];
				if (weekData != null && weekData.length > 0) {
					Map<Long, Integer> wholeCalories = new LinkedHashMap<Long, Integer>();
					ArrayList<Integer> rmrCalories = new ArrayList<Integer>();
					int totalCalories = 0;
					int noOfDays = 0;
					for (ContentValues cv : weekData) {
						int activeValue = cv.getAsInteger("calories");
						int rmrCal = mRMR;
						long tStamp = cv.getAsLong("timestamp");

						// Days before the first stored timestamp are charted as -1 and left out of
						// the day count and total.
						if (tStamp < mInitialTimeStampInDB) {
							wholeCalories.put(tStamp, -1);
							rmrCalories.add(-1);
						} else {
							noOfDays++;
							Calendar cal = Calendar.getInstance();
							cal.setTimeInMillis(tStamp);
							Calendar currentCal = Calendar.getInstance();
							// Only today uses its stored resting calories, falling back to mRMR
							// when that is 0; every other day uses mRMR.
							if ((cal.get(Calendar.YEAR) == currentCal.get(Calendar.YEAR))
								&& cal.get(Calendar.DAY_OF_YEAR) == currentCal.get(Calendar.DAY_OF_YEAR)) {
								rmrCal = cv.getAsInteger("rmr_calories");
								rmrCal = (rmrCal == 0) ? mRMR : rmrCal;
							}
							int calories = (activeValue + rmrCal);
							wholeCalories.put(tStamp, activeValue);
							rmrCalories.add(rmrCal);
							totalCalories += calories;
						}
					}
					int avg = 0;
					if (noOfDays > 0) {
						avg = totalCalories / noOfDays;
					}
					// Carried forward so the next week page can compare with this one.
					lastWeekTotal = totalCalories;
					metaData.put("totalBurned", totalCalories);
					metaData.put("dailyAVG", avg);
					Calendar calendar = Calendar.getInstance();
					if (weekData[0].getAsLong("timestamp") != 0) {
						calendar.setTimeInMillis(weekData[0].getAsLong("timestamp"));
					}
					metaData.put("startTime", calendar.getTimeInMillis());
					// The week label starts on the Monday of the first day's week; a first day
					// that is not a Monday is first moved back one day, then set to Monday.
					if (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
						calendar.add(Calendar.DAY_OF_YEAR, -1);
					}
					calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
					long startTimeInMs = calendar.getTimeInMillis();
					calendar.add(Calendar.DAY_OF_WEEK, 6);
					calendar.set(Calendar.HOUR_OF_DAY, 1);
					metaData.put("weekLabel", DateUtils.formatDateRange(activity, startTimeInMs, calendar.getTimeInMillis(), DateUtils.FORMAT_ABBREV_MONTH));
					weekMetaDataList.add(metaData);
					mByWeekData.add(wholeCalories);
					mByWeekRMRCalories.add(rmrCalories);
				}
			}
			mWeekMetaData = new ContentValues[weekMetaDataList.size()];
			mWeekMetaData = weekMetaDataList.toArray(mWeekMetaData);
			mYearlyMetaData = new ContentValues[yearlyData.length];
			for (i = 0; i < yearlyData.length; i++) {
				ContentValues metaData = new ContentValues();
				Map<Long, Integer> wholeCalories = new LinkedHashMap<Long, Integer>();
				ArrayList<Integer> rmrCalories = new ArrayList<Integer>();
				int totalCalories = 0;
				long firstMonthTimeStamp = 0;
				long lastMonthTimeStamp = 0;
				int avg = 0;
				long tStamp = 0;
				int noOfMonths = 0;
				// Yearly pages are also built from the array's end, and unlike weeks every year
				// gets a page, even one with no entries.
				ContentValues yearData[] =  yearlyData[yearlyData.length - 1 - i];
				if (yearData != null && yearData.length > 0) {
					for (ContentValues cv : yearData) {
						int activeValue = cv.getAsInteger("monthlyCalories");
						int rmr = cv.getAsInteger("monthlyRMR");
						tStamp = cv.getAsLong("chartTimestamp");

						if (tStamp < mInitialTimeStampInDB) {
							wholeCalories.put(tStamp, -1);
							rmrCalories.add(-1);
						} else {
							noOfMonths++;
							// The first and last counted month timestamps bound the week count
							// used for the weekly average.
							firstMonthTimeStamp = (firstMonthTimeStamp == 0 && tStamp > 0) ? tStamp : firstMonthTimeStamp;
							lastMonthTimeStamp = (tStamp > 0) ? tStamp : lastMonthTimeStamp;
							int calories = (activeValue + rmr);
							wholeCalories.put(tStamp, activeValue);
							rmrCalories.add(rmr);
							totalCalories += calories;
						}
					}
					if (noOfMonths > 0) {
						avg = totalCalories / noOfMonths;
					}
					if (mMaxCalInYear < totalCalories) {
						mMaxCalInYear = totalCalories;
					}
				}
				metaData.put("totalBurned", totalCalories);
				metaData.put("dailyAVG", avg);
				Calendar calendar = Calendar.getInstance();
				// For example, a year total of 1,040,000 over 52 weeks gives a weekly average of
				// 20,000; a count of 0 gives 0.
				int totalWeeks = Utils.getNoOfWeeks(firstMonthTimeStamp, lastMonthTimeStamp);
				int weeklyAvg = (totalWeeks > 0) ? (totalCalories / totalWeeks) : 0;
				// The year label comes from the last entry's timestamp, or from the current year
				// when the year had no entries.
				if (tStamp != 0) {
					calendar.setTimeInMillis(tStamp);
				}
				metaData.put("weeklyAvg", weeklyAvg);
				metaData.put("startTime", calendar.getTimeInMillis());
				metaData.put("weekLabel", calendar.get(Calendar.YEAR));
				mYearlyMetaData[i] = metaData;
				mByYearData.add(wholeCalories);
				mByYearRMRCalories.add(rmrCalories);
			}
			// Monthly data is built after the yearly loop, and the cursor is stored after all
			// data, so the observer is registered only once the data is ready.
			setMonthlyData(monthlyData);
			setCursor(cursor);
			if (getView() != null) {
				ViewPager pager = (ViewPager) getView().findViewById(R.id.chartPager);
				if (pager != null && pager.getAdapter() != null) {
					int numPages = pager.getAdapter().getCount();
					int currPosition = pager.getCurrentItem();
					switch (mViewMode) {
						case 9:
							// If the page count changed, the position is offset by the difference,
							// for example 10 old pages and 12 week summaries give 2; it then falls
							// back to the last page when out of range or when no start page is
							// remembered.
							currPosition = (numPages != mWeekMetaData.length) ? (mWeekMetaData.length - numPages) : currPosition;
							currPosition = ((currPosition >= 0 && currPosition < mWeekMetaData.length) && mStartPosition != -1)
								? currPosition : (mWeekMetaData.length - 1);
							setInitialViewValues(mWeekMetaData, currPosition);
							break;

						case 41:
							currPosition = (numPages != mMonthlyMetaData.length) ? (mMonthlyMetaData.length - numPages) : currPosition;
							currPosition = ((currPosition >= 0 && currPosition < mMonthlyMetaData.length)  && mStartPosition != -1)
								? currPosition : ((mMonthlyMetaData.length - 1));
							setInitialViewValues(mMonthlyMetaData, currPosition);
							break;

						case 16:
							currPosition = (numPages != mYearlyMetaData.length) ? (mYearlyMetaData.length - numPages) : currPosition;
							currPosition = ((currPosition >= 0 && currPosition < mYearlyMetaData.length) && mStartPosition != -1)
								? currPosition : (mYearlyMetaData.length - 1);
							setInitialViewValues(mYearlyMetaData, currPosition);
							break;

						default:
							break;
					}
				} else {
					// With no adapter yet, the default header is drawn before setPager builds the
					// first one.
					setViewsDefault(getView());
				}
				setPager();
			}
		}
	}

	/**
	 * Builds month pages from monthlyData walked from its end, each month's entries reversed, and
	 * null entries skipped.
	 */
	private void setMonthlyData(ContentValues[][] monthlyData) {
		Activity activity = getActivity();
		if (activity != null) {
			int lastMonthTotal = 0;
			mByMonthlyData = new ArrayList<Map<Long, Integer>>();
			mByMontlyRMRCalories = new ArrayList<ArrayList<Integer>>();
			mMonthlyMetaData = new ContentValues[monthlyData.length];
			for (int i = 0; i < monthlyData.length; i++) {
				ContentValues metaData = new ContentValues();
				// Holds the previous month page's total, which the month header subtracts from
				// this month's total.
				metaData.put("lastMonthTotal", lastMonthTotal);
				Map<Long, Integer> wholeCalories = new LinkedHashMap<Long, Integer>();
				ArrayList<Integer> rmrCalories = new ArrayList<Integer>();
				int totalCalories = 0;
				long firstMonthTimeStamp = 0;
				long lastMonthTimeStamp = 0;
				long tStamp = 0;
				ArrayList<ContentValues> monthData = new ArrayList<ContentValues>(Arrays.asList(monthlyData[monthlyData.length
					- 1 - i]));
				Collections.reverse(monthData);
				for (ContentValues cv : monthData) {
					if (cv != null) {
						int activeValue = cv.getAsInteger("calories");
						tStamp = cv.getAsLong("timestamp");
						if (tStamp < mInitialTimeStampInDB) {
							wholeCalories.put(tStamp, -1);
							rmrCalories.add(-1);
						} else {
							firstMonthTimeStamp = (firstMonthTimeStamp == 0 && tStamp > 0) ? tStamp : firstMonthTimeStamp;
							lastMonthTimeStamp = (tStamp > 0) ? tStamp : lastMonthTimeStamp;
							int rmr = mRMR;
							Calendar cal = Calendar.getInstance();
							cal.setTimeInMillis(tStamp);
							Calendar currentCal = Calendar.getInstance();
							if ((cal.get(Calendar.YEAR) == currentCal.get(Calendar.YEAR))
								&& cal.get(Calendar.DAY_OF_YEAR) == currentCal.get(Calendar.DAY_OF_YEAR)) {
								rmr = cv.getAsInteger("rmr_calories");
								rmr = (rmr == 0) ? mRMR : rmr;
							}
							int calories = (activeValue + rmr);
							wholeCalories.put(tStamp, activeValue);
							rmrCalories.add(rmr);
							totalCalories += calories;
						}
					}
				}
				int totalWeeks = Utils.getNoOfWeeks(firstMonthTimeStamp, lastMonthTimeStamp);
				int weeklyAvg = (totalWeeks > 0) ? (totalCalories / totalWeeks) : 0;
				lastMonthTotal = totalCalories;
				metaData.put("totalBurned", totalCalories);
				// The dailyAVG key holds the weekly average here, matching the weekly-average
				// label that month mode shows.
				metaData.put("dailyAVG", weeklyAvg);
				Calendar calendar = Calendar.getInstance();
				if (tStamp != 0) {
					calendar.setTimeInMillis(tStamp);
				}
				metaData.put("startTime", calendar.getTimeInMillis());
				// The label is formatted without a day of the month and with the year shown.
				metaData.put("weekLabel", DateUtils.formatDateTime(activity, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY));
				mMonthlyMetaData[i] = metaData;
				mByMonthlyData.add(wholeCalories);
				mByMontlyRMRCalories.add(rmrCalories);
			}
		}
	}
}
