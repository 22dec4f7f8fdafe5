/*
 * Shows one week of step counts and walking distances, with per-day values keyed by day of week
 * and a centre readout that switches between the week's totals and a single day. onStart resets
 * the shared flags, redraws cached values and starts a background load. The intro animation runs
 * once, when both the load has finished and the page has come into view, whichever happens second.
 * The intro either shows a tutorial label or animates from the cached values, then flips the
 * centre twice on a 3-second timer before enabling tap-to-swap. mAnimating blocks refreshes and
 * taps while any of this runs.
 */
package com.motorola.omni;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.omni.analytics.CheckinManager;
import com.motorola.omni.common.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class WeeklyStepsFragment extends WeeklyCardFragment implements PageInViewNotifier {

    /**
     * Colour-bar drawable handed to the base class in onCreateView.
     */
    private static int SUCCESS_BAR_DRAWABLE = R.drawable.steps_success_progress;

    /**
     * Shared by every instance and rewritten on each onCreate, so the most recently created
     * fragment sets the maximum used by all.
     */
    private static int sMaxSteps;

    /**
     * Set to true whenever the label sequence starts and never cleared in this class, so it lasts
     * as long as the class stays loaded.
     */
    private static boolean sLabelSeenToday = false;

    /**
     * Index of the centre view passed to CenterSwapUtils; reset to 0 in onStart and replaced by
     * whatever swapCenter returns.
     */
    private int mCurrentCenter;
    /**
     * While true, refreshVisuals does nothing, taps on the centre are ignored and isAnimatingIntro
     * reports an intro in progress.
     */
    private boolean mAnimating;

    /**
     * Both maps are keyed by Calendar.DAY_OF_WEEK (Sunday is 1) and stay null until the loader
     * delivers; distances are in metres.
     */
    private SparseIntArray mStepsData;
    private SparseIntArray mDistanceData;
    private boolean mImperialUnits = true;

    /**
     * The two flags form a handshake between pageNowInView and the loader, so the intro is
     * triggered only by whichever of them runs last.
     */
    private static boolean sHasBeenSeen;
    private static boolean sDataLoaded;
    /**
     * Step data from the previous refresh, kept across instances so a new fragment can start from
     * the old numbers instead of zero.
     */
    private static SparseIntArray sLastData;

    private CenterSwapAnimationState mCurrentCenterSwapAnimState;
    private boolean mIntroCenterSwapStarted;

    private Handler mHandler;
    private WeeklySummaryLoader mLoader = null;

    /**
     * mLabelSeenCount mirrors the persisted "step_week_label_count"; the label is forced while it
     * is below 3.
     */
    private boolean mLabelShownThisSession;
    private int mLabelSeenCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sMaxSteps = Utils.getMaxSteps(getActivity());

        // Imperial is chosen whenever the metric setting is off.
        mImperialUnits = !SettingsManager.getInstance().isMetricSystem(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_weekly_steps, container, false);

        TextView centerLabel = (TextView) view.findViewById(R.id.center_label);
        centerLabel.setText(R.string.label_steps_this_week);

        TextView secondaryLabel = (TextView) view.findViewById(R.id.center_extra_label);
        secondaryLabel.setText(mImperialUnits ? R.string.label_miles_this_week : R.string.label_km_this_week);

        setColorBarDrawableId(SUCCESS_BAR_DRAWABLE);
        mCurrentSelectedDay = getCurrentDay();
        mShowingTotalCenter = true;

        setupDayClickListeners(view);
        setLabelBounds(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        mHandler = new Handler();

        // Cleared on every start so the intro can run again on this start once both data and
        // visibility arrive.
        sHasBeenSeen = false;
        sDataLoaded = false;

        // Draws cached values right away so the rings are not blank while the loader runs.
        setLastValues();

        mCurrentCenter = 0;
        CenterSwapUtils.setCenterViews(getView(), mCurrentCenter);
        mCurrentCenterSwapAnimState = CenterSwapAnimationState.INITIAL;
        mAnimating = false;
        mLabelShownThisSession = false;
        mIntroCenterSwapStarted = false;
        mLabelSeenCount = TutorialUtils.getLabelCount(getActivity(), "step_week_label_count");

        mLoader = new WeeklySummaryLoader(this);
        // Uses the thread pool so this load is not queued behind other AsyncTasks on the default
        // serial executor.
        mLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStop() {
        if (mLoader != null) {
            // With cancel(false) a running doInBackground completes, but AsyncTask then calls
            // onCancelled rather than onPostExecute, so no UI is touched after stop.
            mLoader.cancel(false);
            mLoader = null;
        }

        if (mHandler != null) {
            // Drops every pending intro, swap and label runnable; the null handler makes later
            // posting paths skip their postDelayed calls.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        super.onStop();
    }

    private void setLastValues() {
        SparseIntArray lastValues = new SparseIntArray();
        // The cache is reused only when it holds a nonzero value for today; for example, a cached
        // 4200 for today is redrawn, while a missing or zero entry swaps in an empty map.
        if (sLastData == null || sLastData.get(getCurrentDay()) == 0) {
            sLastData = lastValues;
        } else {
            lastValues = sLastData;
        }
        updateValues(getView(), lastValues, sMaxSteps, getCurrentDay());
    }

    /**
     * Distance arrives in metres and is shown in miles or kilometres; 5000 m becomes 5.0 before
     * two-decimal formatting.
     */
    private void updateTotals(int steps, int distance) {
        if (getView() != null) {
            // Num steps uses the larger font
            TextView centerText= (TextView) getView().findViewById(R.id.center_text);
            float textSize = CenterSwapUtils.getScaledPrimaryTextSize(getResources(), steps);
            centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            centerText.setText(Utils.commaFormatNumber(steps));

            String distanceString = Utils.convertFloatTo2fString(mImperialUnits
                    ? Utils.convertMetersToMiles(distance)
                    : distance / 1000.0F);

            TextView text = (TextView) getView().findViewById(R.id.center_extra_text);
            text.setText(distanceString);
        }
    }

    private int getDayStepsValue(int day) {
        // -1 means no data has loaded yet; a loaded week with no entry for the day gives 0, the
        // SparseIntArray default.
        return mStepsData == null ? -1 : mStepsData.get(day);
    }

    private int getDayDistanceValue(int day) {
        return mDistanceData == null ? -1 : mDistanceData.get(day);
    }

    private int getStepsWeekTotal() {
        // Stays -1 until data loads, so an empty loaded week (0) can be told apart from no data.
        int totalSteps = -1;
        if (mStepsData != null) {
            totalSteps = 0;
            for (int i = 0; i < mStepsData.size(); i++) {
                totalSteps += mStepsData.valueAt(i);
            }
        }
        return totalSteps;
    }

    private int getDistanceWeekTotal() {
        int totalDistance = -1;
        if (mDistanceData != null) {
            totalDistance = 0;
            for (int i = 0; i < mDistanceData.size(); i++) {
                totalDistance += mDistanceData.valueAt(i);
            }
        }
        return totalDistance;
    }

    /**
     * Takes the freshly loaded map; the cached today value is read before sLastData is replaced
     * below.
     */
    private void refreshVisuals(SparseIntArray lastData) {
        if (getView() != null && !mAnimating) {
            int lastTodayValue = getLastTodayValue();
            // The label shows once per session when it has been seen fewer than 3 times, when the
            // cached today count exceeds the new one (cached 4200, new 300), or when today had no
            // cached count and the label has not yet shown.
            if (!mLabelShownThisSession &&
                    (mLabelSeenCount < 3 ||
                            lastTodayValue > lastData.get(getCurrentDay()) ||
                            (!sLabelSeenToday && lastTodayValue == 0))) {
                startLabelSequence();
                mLabelShownThisSession = true;
                sLabelSeenToday = true;

                if (mLabelSeenCount < 3) {
                    mLabelSeenCount++;
                    TutorialUtils.incrementLabelCount(getActivity(), "step_week_label_count");
                }
            } else {
                // Animate meter and center totals; after delay start center animation
                updateValues(getView(), lastData, sMaxSteps, getCurrentDay(), lastTodayValue, true);
                if (!mIntroCenterSwapStarted) {
                    postDelayedCenterSwap();
                }
                // Caches the same map object, not a copy, as the base for the next refresh.
                sLastData = mStepsData;
            }
        }
    }

    /**
     * Hides the centre readout behind the tutorial text, zeroes today's ring and animates the
     * rings up, then hands off to LabelSequenceRunnable after 3 seconds.
     */
    private void startLabelSequence() {
        if (mHandler != null) {
            final View rootView = getView();
            if (rootView != null) {
                mAnimating = true;

                // Swap in label
                getView().findViewById(R.id.center_container).setVisibility(View.GONE);
                rootView.findViewById(R.id.tutorial_center_text).setVisibility(View.VISIBLE);
                setCurrentDayToZero(getView(), sMaxSteps);

                // Animate rings in with tutorial text
                int finalValue = 0;
                // The same argument position that refreshVisuals fills with the cached today count
                // is given 0 here.
                updateValues(rootView, mStepsData, sMaxSteps, getCurrentDay(), finalValue, true);

                sLastData = mStepsData;
                mHandler.postDelayed(new LabelSequenceRunnable(), 3000L);
            }
        }
    }

    /**
     * The flags are set even when no handler exists to post the swap.
     */
    private void postDelayedCenterSwap() {
        if (mHandler != null) {
            mHandler.postDelayed(new CenterSwapRunnable(), 3000L);
        }

        mIntroCenterSwapStarted = true;
        mAnimating = true;
    }

    private int getLastTodayValue() {
        // 0 when nothing is cached or today's cached entry is 0.
        int lastTodayValue = 0;
        if (sLastData != null && sLastData.get(getCurrentDay()) != 0) {
            lastTodayValue = sLastData.get(getCurrentDay());
        }
        return lastTodayValue;
    }

    @Override
    public void pageNowInView() {
        // Show or hide initial text and animate
        if (!sHasBeenSeen && sDataLoaded) {
            refreshVisuals(mStepsData);
        }
        sHasBeenSeen = true;
        // Each time the page comes into view, 1 is added to the "stp_wk" usage count.
        CheckinManager.getInstance(getActivity()).updatePrefCount("stp_wk", 1);
    }

    @Override
    protected boolean isAnimatingIntro() {
        return mAnimating;
    }

    @Override
    protected int getDayValue(int day) {
        return getDayStepsValue(day);
    }

    @Override
    protected void updateCenterTextToDay(boolean dayInvalid, final int day) {
        final View rootView = getView();
        if (rootView == null) {
            return;
        }

        // Values and strings are captured before posting so the delayed runnable shows what was
        // current at the tap.
        final int stepsPoint = getDayStepsValue(day);
        final int pointsInThousandths = getDayDistanceValue(day);
        final String title = getResources().getString(mImperialUnits
                ? R.string.label_miles
                : R.string.label_kilometers);
        final String num = Utils.convertFloatTo2fString(mImperialUnits
                ? Utils.convertMetersToMiles(pointsInThousandths)
                : pointsInThousandths / 1000.0F);

        if (dayInvalid) {
            mAnimating = true;
            TextView dayText = (TextView) rootView.findViewById(R.id.day_text);
            String labelText = getReadableDateString(day);
            dayText.setText(labelText);

            // The ids depend on which centre is shown, so the slide targets whichever view is
            // currently visible.
            final int mainTextId = CenterSwapUtils.getCurrentCenterMainTextId(mCurrentCenter);
            final int labelTextId = CenterSwapUtils.getCurrentCenterLabelTextId(mCurrentCenter);
            OmniAnimationUtils.crossSlideViews(getActivity(), mHandler, rootView, mainTextId, R.id.day_text);
            OmniAnimationUtils.slideOutView(getActivity(), mHandler, rootView, labelTextId);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    View currentView = getView();
                    if (currentView == null) {
                        return;
                    }

                    // Set up label and text for next round
                    TextView labelText = (TextView) rootView.findViewById(R.id.center_label);
                    labelText.setText(R.string.label_steps);

                    TextView secondaryLabel = (TextView) rootView.findViewById(R.id.center_extra_label);
                    secondaryLabel.setText(title);

                    TextView centerText = (TextView) rootView.findViewById(R.id.center_text);
                    float textSize = CenterSwapUtils.getScaledPrimaryTextSize(getResources(), stepsPoint);
                    centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    centerText.setText(Utils.commaFormatNumber(stepsPoint));

                    TextView secondaryText = (TextView) rootView.findViewById(R.id.center_extra_text);
                    secondaryText.setText(num);

                    OmniAnimationUtils.crossSlideViews(getActivity(), mHandler, currentView, R.id.day_text,
                            mainTextId);
                    OmniAnimationUtils.slideInView(getActivity(), mHandler, currentView, labelTextId);
                    if (mHandler != null) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mAnimating = false;
                            }
                        }, 330L);
                    } else {
                        mAnimating = false;
                    }
                }
            }, 1300L);
        } else {
            OmniAnimationUtils.slideToUpdateCurrentText(getActivity(), mHandler, getView(),
                    R.id.center_label, getResources().getString(R.string.label_steps));
            OmniAnimationUtils.slideToUpdateCurrentText(getActivity(), mHandler, getView(),
                    R.id.center_extra_label, title);
            OmniAnimationUtils.slideToUpdateCurrentText(getActivity(), mHandler, getView(),
                    R.id.center_text, Utils.commaFormatNumber(stepsPoint));
            OmniAnimationUtils.slideToUpdateCurrentText(getActivity(), mHandler, getView(),
                    R.id.center_extra_text, num);
        }
    }

    @Override
    protected void updateCenterTextToWeek() {
        final View rootView = getView();
        if (rootView == null) {
            return;
        }

        final int stepsPoint = getStepsWeekTotal();
        // Text size is scaled by the number itself so large weekly totals fit in the centre.
        final float stepTextSize = CenterSwapUtils.getScaledPrimaryTextSize(getResources(), stepsPoint);

        final int pointsInThousandths = getDistanceWeekTotal();
        final String title = getResources().getString(
                mImperialUnits ? R.string.label_miles_this_week : R.string.label_km_this_week);
        final String num = Utils.convertFloatTo2fString(mImperialUnits
                ? Utils.convertMetersToMiles(pointsInThousandths)
                : pointsInThousandths / 1000.0F);

        // Set up label and text for next round
        OmniAnimationUtils.slideToUpdateCurrentText(getActivity(), mHandler, getView(),
                R.id.center_label, getResources().getString(R.string.label_steps_this_week));
        OmniAnimationUtils.slideToUpdateCurrentText(getActivity(), mHandler, getView(),
                R.id.center_extra_label, title);
        OmniAnimationUtils.slideToUpdateCurrentText(getActivity(), mHandler, getView(),
                R.id.center_text, Utils.commaFormatNumber(stepsPoint), stepTextSize);
        OmniAnimationUtils.slideToUpdateCurrentText(getActivity(), mHandler, getView(),
                R.id.center_extra_text, num);
    }

    /**
     * Fires 3 seconds after the label appears: slides the tutorial text away with no replacement
     * view (-1), brings the centre back and starts the swap timer unless it already runs.
     */
    private class LabelSequenceRunnable implements Runnable {
        @Override
        public void run() {
            OmniAnimationUtils.crossSlideViews(getActivity(), mHandler, getView(),
                    R.id.tutorial_center_text, -1);
            CenterSwapUtils.animateInCenter(getActivity(), mHandler, getView(),
                    mCurrentCenter);
            if (!mIntroCenterSwapStarted) {
                postDelayedCenterSwap();
            }
        }
    };

    /**
     * Intro state machine: INITIAL flips the centre and reschedules itself, FIRST_FLIP flips back
     * and enables tap-to-swap, and COMPLETE ignores further runs.
     */
    private class CenterSwapRunnable implements Runnable {
        @Override
        public void run() {
            switch (mCurrentCenterSwapAnimState) {
                case INITIAL:
                    mCurrentCenter = CenterSwapUtils.swapCenter(getActivity(), mHandler,
                            getView(), mCurrentCenter);
                    mCurrentCenterSwapAnimState = CenterSwapAnimationState.FIRST_FLIP;
                    // mAnimating is already true here, so only the timer is re-armed for the
                    // second flip.
                    postDelayedCenterSwap();
                    break;
                case FIRST_FLIP:
                    mCurrentCenter = CenterSwapUtils.swapCenter(getActivity(), mHandler,
                            getView(), mCurrentCenter);
                    mCurrentCenterSwapAnimState = CenterSwapAnimationState.COMPLETE;

                    View v = getView().findViewById(R.id.center_container);
                    // Installed only after the second automatic flip; taps are then ignored while
                    // mAnimating is true.
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!mAnimating) {
                                mCurrentCenter = CenterSwapUtils.swapCenter(getActivity(),
                                        mHandler, getView(), mCurrentCenter);
                            }
                        }
                    });
                    // The end of the intro; from here refreshVisuals and taps are allowed again.
                    mAnimating = false;
                    break;
                case COMPLETE:
                default:
                    // do nothing
            }
        }
    }

    private enum CenterSwapAnimationState {
        INITIAL,
        FIRST_FLIP,
        COMPLETE
    }

    /**
     * Holds the fragment weakly so a pending load does not keep a stopped fragment in memory; the
     * result is a ContentValues array.
     */
    private static class WeeklySummaryLoader extends AsyncTask<Object, Object, Object> {
        private WeakReference<WeeklyStepsFragment> mFragmentRef = null;

        private WeeklySummaryLoader(WeeklyStepsFragment fragment) {
            mFragmentRef = new WeakReference<WeeklyStepsFragment>(fragment);
        }

        @Override
        protected void onPreExecute() {
            final WeeklyStepsFragment fragment = mFragmentRef.get();
        }

        @Override
        protected Object doInBackground(Object... params) {
            WeeklyStepsFragment fragment = mFragmentRef.get();
            if (fragment == null) {
                // A null result tells onPostExecute to do nothing.
                return null;
            }

            Database db = Database.getInstance(fragment.getActivity());
            // The current time is passed as the reference point for the history query.
            return CommonUtils.getDailyStepsHistorySinceLastMonday(
                    fragment.getActivity(), db, System.currentTimeMillis());
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result == null) {
                return;
            }

            WeeklyStepsFragment fragment = mFragmentRef.get();
            if (fragment == null) {
                return;
            }

            // Clears the field so a later onStop does not cancel a task that has already finished.
            fragment.mLoader = null;

            ContentValues[] weekly = (ContentValues[]) result;
            SparseIntArray data = new SparseIntArray();
            SparseIntArray distanceData = new SparseIntArray();

            long timestamp;
            int totalSteps = 0;
            int totalDistance = 0;
            int dayOfWeek;
            Calendar c = Calendar.getInstance();

            // Entries with a zero timestamp are skipped. Two entries on the same weekday keep only
            // the later one in the maps, but both are added to the totals.
            for (ContentValues day: weekly) {
                timestamp = day.getAsLong("timestamp");
                if (timestamp != 0) {
                    c.setTimeInMillis(timestamp);
                    // DAY_OF_WEEK is 1 for Sunday through 7 for Saturday, which matches the keys
                    // getCurrentDay and the day lookups use.
                    dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
                    int steps = day.getAsInteger("steps");
                    int distance = day.getAsInteger("distance");
                    data.put(dayOfWeek, steps);
                    totalSteps += steps;
                    distanceData.put(dayOfWeek, distance);
                    totalDistance += distance;
                }
            }

            fragment.mStepsData = data;
            fragment.mDistanceData = distanceData;

            // sDataLoaded is only set when a view exists, so a load that finishes without a view
            // leaves pageNowInView unable to start the intro.
            if (fragment.getView() != null) {
                // The page became visible before the data arrived, so the intro starts here
                // instead.
                if (sHasBeenSeen && !sDataLoaded) {
                    fragment.refreshVisuals(fragment.mStepsData);
                }

                fragment.updateTotals(totalSteps, totalDistance);
                sDataLoaded = true;
            }
        }
    }
}
