/*
 * Builds the dashboard screen from three parts: a pager of week day selectors, a pager with daily
 * and weekly views, and a list of dynamic content that loads in the background. A day-selected
 * local broadcast reaches onDaySelected, which turns the week page and weekday into a midnight
 * timestamp. updateMainView then slides the old content out, swaps in new adapters for that day
 * and slides them back in, while DynamicContentLoader fetches list items that
 * onDynamicContentLoaded pushes into the list. The selected week page, day index and last
 * timestamp are shared fields. The receiver lives only between onStart and onStop, and onStop also
 * cancels loading and animations.
 */
package com.motorola.omni;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.motorola.omni.analytics.CheckinManager;
import com.motorola.omni.common.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;

public class DashboardMainFragment extends NavigationFragment {

    /**
     * True when Utils says the device is not metric; it is passed to each DynamicContentAdapter
     * built in setDashboardView.
     */
    private boolean bImperialUnit;

    @Override
    @TargetApi(21)
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The status bar colour calls exist only from API 21, so older devices keep the default
        // bar.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.status_blue));
        }

        // One selector page per week of stored history, so the last page is the current week.
        DaySelectorAdapter adapter = new DaySelectorAdapter(getChildFragmentManager(), getHistoryLengthInWeeks());
        setTabPanelAdapter(adapter);

        if (adapter.getCount() > 0) {
            MainActivity activity = (MainActivity) getActivity();
            int currWeekIndex = activity.getLastSelectedWeekIndex();
            // A stored week index past the page count (for example 5 with only 3 pages) resets
            // every stored selection to -1, so the code below falls back to the latest week.
            if (currWeekIndex >= adapter.getCount()) {
                activity.setLastSelectedWeekIndex(-1);
                activity.setLastSelectedDayofWeek(-1);
                lastIndex = -1;
                selectedDayIndex = -1;
                currWeekIndex = -1;
            }
            // -1 means no stored week, so the last page, the current week, is shown.
            currWeekIndex = (currWeekIndex < 0) ? adapter.getCount() - 1 : currWeekIndex;
            scrollTabPanel(currWeekIndex, false);
            WeekDaySelectorFragment currWeek = (WeekDaySelectorFragment) adapter.getItem(currWeekIndex);
            Calendar cal = Calendar.getInstance();
            // Kept so onStart can tell that the calendar day changed while the fragment was
            // stopped.
            mFirstDisplayedDate = cal.get(Calendar.DAY_OF_YEAR);
            int day = activity.getLastSelectedDayofWeek();
            // With no stored day, today's Calendar.DAY_OF_WEEK is selected.
            day = (day == -1) ? cal.get(Calendar.DAY_OF_WEEK) : day;
            currWeek.setSelectedDay(day);
        }
        Context context = getActivity().getApplicationContext();
        bImperialUnit = !Utils.isMetricSystem(context) ? true : false;

        // The snackbar appears only when auto restore is delayed, no completion notice is enabled
        // and upload is on.
        boolean autoRestorePending = RestoreService.isAutoRestoreDelayed(context)
                && !RestoreService.notifyOnCompletionEnabled(context);
        if (autoRestorePending && SettingsManager.getInstance().isUploadOn(context)
                && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showSnackbar();
        }
    }

    /**
     * Tab page of the week that holds the current selection, or -1 before any selection.
     */
    private int lastIndex = -1;
    private int selectedDayIndex = -1;
    /**
     * Midnight of the day on show; it sets the slide direction and the time of every content
     * reload.
     */
    private long mLastTimestamp = 0L;

    @Override
    public void onStart() {
        super.onStart();
        Calendar cal = Calendar.getInstance();
        // If the day of year differs from the one recorded, the selector pages are rebuilt and
        // jump to the latest week and today, so a new day gets its own entry.
        if(mFirstDisplayedDate != cal.get(Calendar.DAY_OF_YEAR)) {
            DaySelectorAdapter adapter = new DaySelectorAdapter(getChildFragmentManager(), getHistoryLengthInWeeks());
            setTabPanelAdapter(adapter);
            if (adapter.getCount() > 0) {
                int currWeekIndex = adapter.getCount() - 1;
                scrollTabPanel(currWeekIndex, false);
                WeekDaySelectorFragment currWeek = (WeekDaySelectorFragment) adapter.getItem(currWeekIndex);
                mFirstDisplayedDate = cal.get(Calendar.DAY_OF_YEAR);
                currWeek.setSelectedDay(cal.get(Calendar.DAY_OF_WEEK));
            }
        }
        // Registered here and unregistered in onStop, so selections are handled only while the
        // fragment is started.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDashboardReceiver,
                DashboardReceiver.getFilter());
    }

    @Override
    public void onStop() {
        // Unregistering first stops new selections from starting loads or animations that the next
        // two calls would leave running.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDashboardReceiver);
        cancelDynamicContentLoading();
        cancelAnimations();
        super.onStop();
    }

    /**
     * Cancels the incoming animation first; because it matches mCurrentInAnimation,
     * cancelAnimation also marks the activity's fragment animation complete.
     */
    private void cancelAnimations() {
        cancelAnimation(mCurrentInAnimation);
        cancelAnimation(mCurrentOutAnimation);

        mCurrentOutAnimation = null;
        mCurrentInAnimation = null;

    }
    private Animation mCurrentOutAnimation;
    private Animation mCurrentInAnimation;

    /**
     * Passing the same reference as mCurrentInAnimation tells the activity the fragment animation
     * is complete before the cancel.
     */
    private void cancelAnimation(Animation animation) {
        if(animation == mCurrentInAnimation) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.setFragAnimationComplete(true);
            }
        }
        if (animation !=  null) {
            animation.cancel();
        }
    }

    /**
     * Sets the toolbar title to the date and slides the old view out; when the slide ends, new
     * adapters are set and the view slides back in. moveToPast picks slide out right and in from
     * left; otherwise the opposite way. Content loading starts right away, during the slide.
     */
    private void updateMainView(final long timestamp, final boolean moveToPast) {
        final View mainView = getMainView();

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setBackground(getActivity().getResources().getDrawable(R.color.turquoise));
        toolbar.setTitle(DateUtils.formatDateTime(getActivity(),timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY));

        // An out slide still running from an earlier selection is stopped before the new one
        // starts.
        cancelAnimation(mCurrentOutAnimation);

        mCurrentOutAnimation = null;
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            // Marked incomplete here; cancelAnimation sets it back to complete when the incoming
            // slide is cancelled.
            mainActivity.setFragAnimationComplete(false);
        }
        final Animation out = AnimationUtils.loadAnimation(getActivity(), moveToPast ? R.anim.slide_out_right : R.anim.slide_out_left);
        out.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mCurrentOutAnimation = null;

                Activity activity = getActivity();
                // The fragment may have been detached while the slide ran, and then there is no
                // view to rebuild.
                if (null == activity || null == getView())  {
                    return;
                }

                // Adapters are swapped only after the old view is off screen, so the switch is not
                // visible.
                setDashboardView(timestamp);
                cancelAnimation(mCurrentInAnimation);
                mCurrentInAnimation = null;

                Animation in = AnimationUtils.loadAnimation(getActivity(), moveToPast ? R.anim.slide_in_left : R.anim.slide_in_right);
                if (mainView != null) {
                    mainView.startAnimation(in);
                }
                mCurrentInAnimation = in;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if (mainView != null) {
            mainView.startAnimation(out);
        }

        // Kept so a later update or onStop can cancel it.
        mCurrentOutAnimation = out;
        loadDynamicContent(timestamp);
    }

    /**
     * The list adapter uses mDynamicContent as it stands: data from a load that has already
     * finished, or older or null data that onDynamicContentLoaded replaces later.
     */
    private void setDashboardView(long timestamp) {
        setMainViewAdapter(new MainViewAdapter(getChildFragmentManager(), timestamp, lastIndex, selectedDayIndex));
        setListAdapter(new DynamicContentAdapter(mDynamicContent, getActivity(), bImperialUnit, mGoalUpdateListener));
    }

    private void loadDynamicContent(long timestamp) {
        // Cancelling with cancel(false) keeps an older task's onPostExecute from running, so a
        // slow earlier load cannot overwrite content for the newer timestamp.
        cancelDynamicContentLoading();
        mDynamicContentLoader = new DynamicContentLoader(this);
        // The thread pool executor lets the task run in parallel instead of waiting behind other
        // AsyncTasks on the serial default.
        mDynamicContentLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity(),timestamp);
    }

    private void onDynamicContentLoaded(List<DynamicContentManager.Item> dynamicContent) {
        // Stored as well as pushed to the adapter, because a load that ends before the out slide
        // finishes would otherwise be lost when setDashboardView builds a new adapter.
        mDynamicContent = dynamicContent;
        DynamicContentAdapter adapter = (DynamicContentAdapter)getListAdapter();
        if (null != adapter) {
            adapter.setData(dynamicContent);
            adapter.notifyDataSetChanged();
        }
    }

    private void cancelDynamicContentLoading() {
        if (null != mDynamicContentLoader) {
            mDynamicContentLoader.cancel(false);
            mDynamicContentLoader = null;
        }
    }

    private DynamicContentLoader mDynamicContentLoader = null;
    private List<DynamicContentManager.Item> mDynamicContent = null;
    private int mFirstDisplayedDate = 0;

    /**
     * Static, holding only a weak reference, so a pending load does not keep a destroyed fragment
     * in memory.
     */
    private static class DynamicContentLoader extends AsyncTask<Object, Object, List<DynamicContentManager.Item>> {

        public DynamicContentLoader(DashboardMainFragment fragment) {
            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<DynamicContentManager.Item> doInBackground(Object... params) {
            // Parameters must be passed in the order used by loadDynamicContent: a Context, then
            // the timestamp boxed as a Long.
            Context context = (Context) params[0];
            long timestamp = (long) params[1];
            List<DynamicContentManager.Item> dynItemList = DynamicContentManager.getItems(context, timestamp);
            return dynItemList;
        }

        @Override
        protected void onPostExecute(List<DynamicContentManager.Item> result) {
            final DashboardMainFragment fragment = mFragmentRef.get();
            // The result is dropped if the fragment was collected or is no longer attached to an
            // activity.
            if (isFragmentAlive(fragment)) {
                fragment.onDynamicContentLoaded(result);
            }
        }

        private WeakReference<DashboardMainFragment> mFragmentRef = null;
    }

    private static boolean isFragmentAlive(Fragment fragment) {
        return (fragment != null && fragment.getActivity() != null);
    }

    /**
     * Also static with a weak reference, for the same reason as the loader.
     */
    private final DashboardReceiver mDashboardReceiver = new DashboardReceiver(this);

    private static class DashboardReceiver extends BroadcastReceiver {

        public DashboardReceiver(DashboardMainFragment fragment) {
            mFragmentRef = new WeakReference<>(fragment);
        }

        public static IntentFilter getFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.motorola.omni.WeekDaySelectorFragment.Action.DaySelected");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final DashboardMainFragment fragment = mFragmentRef.get();
            if (isFragmentAlive(fragment)) {
                switch (intent.getAction()) {
                    case "com.motorola.omni.WeekDaySelectorFragment.Action.DaySelected": {
                        // Missing extras fall back to Monday, page 0 and day index -1.
                        int day = intent.getIntExtra("com.motorola.omni.WeekDaySelectorFragment.Extra.Day", Calendar.MONDAY);
                        int index = intent.getIntExtra("com.motorola.omni.WeekDaySelectorFragment.Extra.Index", 0);
                        int dayIndex = intent.getIntExtra("selected_day_index", -1);

                        fragment.onDaySelected(day, index, dayIndex);
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }

        private WeakReference<DashboardMainFragment> mFragmentRef = null;
    }

    /**
     * All week fragments are built up front and kept in an array, so getItem returns the same
     * instance each time and callers can call setSelectedDay on it directly.
     */
    private static class DaySelectorAdapter extends FragmentStatePagerAdapter {

        public DaySelectorAdapter(FragmentManager fm, int historyWeekLenght) {
            super(fm);
            mItems = new WeekDaySelectorFragment[historyWeekLenght];
            for (int i = 0; i < historyWeekLenght; i++) {
                // Each page gets its own position and the total count, from which it can place its
                // week.
                mItems[i] = WeekDaySelectorFragment.getInstance(i, historyWeekLenght);
            }
        }

        @Override
        public Fragment getItem(int i) {
            return mItems[i];
        }

        @Override
        public int getCount() {
            return (null == mItems) ? 0 : mItems.length;
        }

        private WeekDaySelectorFragment[] mItems = null;
    }

    private static class MainViewAdapter extends CachedFragmentPagerAdapter {

        /**
         * Page order is daily view first, then weekly view.
         */
        private static final Class[] ITEMS = new Class[]{
                DashboardDailyViewFragment.class
                , DashboardWeeklyViewFragment.class
        };
        private long mTimestamp = 0L;
        private int mWeekIndex = -1;
        private int mSelectedDayIndex = -1;

        public MainViewAdapter(FragmentManager fm, long timestamp, int weekIndex, int selectedDayIndex) {
            super(fm, ITEMS);
            mTimestamp = timestamp;
            mWeekIndex = weekIndex;
            mSelectedDayIndex = selectedDayIndex;
        }

        @Override
        protected Fragment instantiateFragment(int i) {
            // Each fragment the base class creates gets the day's timestamp, week page and day
            // index as arguments.
            Fragment fragment = super.instantiateFragment(i);
            if (null != fragment) {
                Bundle args = new Bundle();
                args.putLong("com.motorola.omni.DashboardMainFragment.Arg.Timestamp", mTimestamp);
                args.putInt("week_index", mWeekIndex);
                args.putInt("selected_day_index", mSelectedDayIndex);
                fragment.setArguments(args);
            }

            return fragment;
        }
    }

    private int getHistoryLengthInWeeks() {
        Database db = Database.getInstance(getActivity());
        return CommonUtils.getHistoryLengthInWeeks(db);
    }

    private void onDaySelected(int day, int index, int dayIndex) {
        // Selections from week pages other than the one on show are ignored.
        if (index == getTabPanelPosition()) {
            // Choosing a day in a different week clears the highlight on the week that held the
            // earlier selection.
            if (index != lastIndex && -1 != lastIndex && null != getTabPanelAdapter()) {
                DaySelectorAdapter a = (DaySelectorAdapter) getTabPanelAdapter();
                WeekDaySelectorFragment lastWeek = (WeekDaySelectorFragment) a.getItem(lastIndex);
                if(null != lastWeek) {
                    lastWeek.setSelectedDay(-1);
                }
            }

            lastIndex = index;
            selectedDayIndex = dayIndex;

            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.setLastSelectedWeekIndex(lastIndex);
                activity.setLastSelectedDayofWeek(day);
            }
            if (null != getTabPanelAdapter()) {
                // Converts a page position to weeks back from now: with 4 pages, page 3 gives 0
                // and page 0 gives 3.
                int weekIndex = getTabPanelAdapter().getCount() - index - 1;
                long timestamp = dayOfWeekToTimestamp(weekIndex,day);
                // A timestamp before the last one shown slides toward the past.
                updateMainView(timestamp, (timestamp < mLastTimestamp));
                mLastTimestamp = timestamp;
                // The trends statistic is logged for every selection except today in the latest
                // week.
                if ((getTabPanelAdapter().getCount() <= 1 || index == getTabPanelAdapter().getCount() - 1) && day == Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
                } else {
                    CheckinManager.getInstance(getActivity()).logViewTrendsStats("pr_da",1);
                }
            }
        }
    }

    /**
     * Returns local midnight of the given weekday in a Monday-to-Sunday week, moved back weekIndex
     * whole weeks. On a Wednesday with day SUNDAY, the first loop steps back to Monday and the
     * second steps forward six days to the coming Sunday.
     */
    private long dayOfWeekToTimestamp(int weekIndex, int day) {
        Calendar calendar = Calendar.getInstance();

        while (Calendar.MONDAY != calendar.get(Calendar.DAY_OF_WEEK)) {
            calendar.add(Calendar.DAY_OF_WEEK, -1);
        }

        while (day != calendar.get(Calendar.DAY_OF_WEEK)) {
            calendar.add(Calendar.DAY_OF_WEEK, 1);
        }

        //Reset the time to 00:00:00
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long timestamp = calendar.getTimeInMillis();
        // weekIndex is scaled by the milliseconds in seven days; with weekIndex 2 that is 14 days
        // earlier.
        return timestamp - (weekIndex * 7 * 24 * 3600 * 1000L);
    }

    /**
     * Handles goal buttons in the list: the parent layout's tag holds the average analysis id as
     * an Integer. It saves today's midnight as the goal confirmation time and reloads content for
     * the day on show.
     */
    private View.OnClickListener mGoalUpdateListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (null != view) {
                int avgAnalysisId = (int)((RelativeLayout)view.getParent()).getTag();
                DynamicContentManager.setCurrentAvgAnalysisId(getActivity(), avgAnalysisId);
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY,0);
                cal.set(Calendar.MINUTE,0);
                cal.set(Calendar.SECOND,0);
                cal.set(Calendar.MILLISECOND,0);
                long timestamp = cal.getTimeInMillis();
                SharedPreferences sharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());
                sharedPreferences.edit().putLong("pref_goal_confirmed_timestamp", timestamp).apply();
                loadDynamicContent(mLastTimestamp);
                // Only the goal settings button also opens the goal type settings screen.
                if (view.getId() == R.id.action_goal_settings) {
                    Activity activity = getActivity();
                    if (activity != null && activity instanceof MainActivity) {
                        ((MainActivity)activity).gotoGoalTypeSettingsFragment();
                    }
                }
            }
        }
    };

    @Override
    protected void onListItemClick(View v, int position, long id) {
        if (null != getListAdapter()) {
            DynamicContentAdapter adapter = (DynamicContentAdapter) getListAdapter();
            DynamicContentManager.Item item = adapter.getItem(position);
            if (null != item) {
                switch (item.category) {
                    case TIP: {
                        item.isVisited = true;

                        if (item.type==DynamicContentManager.Type.FEATURE_TIP) {
                            ((MainActivity)getActivity()).openWorkoutOptionsFragment();
                        }
                        else if (4 == item.id) {
                            ((MainActivity) getActivity()).openUserProfileFragment();
                        } else {
                            Intent intent = new Intent(getActivity(), TipActivity.class);
                            intent.putExtra("com.motorola.omni.TipActivity.Extra.TipId", item.id);
                            intent.putExtra("com.motorola.omni.TipActivity.Extra.Timestamp", mLastTimestamp);
                            // Request code 0 marks the tip screen for onActivityResult.
                            startActivityForResult(intent, 0);
                        }
                    }
                    break;
                    case ARTICLE: {
                        Intent intent = new Intent(getActivity(), ArticleActivity.class);
                        intent.putExtra("com.motorola.omni.ArticleActivity.Extra.ArticleId", item.id);
                        intent.putExtra("com.motorola.omni.ArticleActivity.Extra.Timestamp", mLastTimestamp);

                        startActivity(intent);
                        break;
                    }
                    case WORKOUT:{
                        Intent workoutSummaryIntent = new Intent(getActivity(), WorkOutSummaryActivity.class);
                        workoutSummaryIntent.putExtra(WorkOutSummaryActivity.WORK_OUT_ID, item.workout.getWorkoutId());
                        // Request code 1 marks the workout summary for onActivityResult.
                        startActivityForResult(workoutSummaryIntent,1);
                        item.workout.setIsVisited(true);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only tip (0) and workout (1) results are handled; -1 is Activity.RESULT_OK and triggers
        // a full reload. Any other result only redraws the list, so the visited flags set on click
        // appear.
        if (requestCode == 1 || requestCode == 0) {
            if(resultCode == -1) {
                loadDynamicContent(mLastTimestamp);
            } else {
                DynamicContentAdapter adapter = (DynamicContentAdapter) getListAdapter();
                if(null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
