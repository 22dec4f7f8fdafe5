/*
 * Shows a week of calorie bars and a center total on a card, using a background task that reads
 * day summaries and splits them into active, resting and combined values keyed by Calendar
 * day-of-week. Values from the previous showing are kept in static fields, so today's bar can
 * animate up from where it last stood. onStart resets the flags, draws the stored values and
 * starts the loader. The intro runs once per start, triggered by whichever comes second:
 * pageNowInView or the end of the load. It plays either a label sequence or a direct bar
 * animation, then two timed center swaps on a Handler, while mAnimating blocks other center
 * updates. onStop cancels the loader and drops pending Handler callbacks.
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

public class WeeklyCalorieFragment extends WeeklyCardFragment implements PageInViewNotifier {
    /**
     * Static and reset in onStart. Together they make refreshVisuals run once per start, from
     * whichever of pageNowInView or onPostExecute happens second.
     */
    private static boolean sHasBeenSeen;
    private static boolean sDataLoaded;
    /**
     * Set to true when a label sequence starts. The shown code never sets it back to false.
     */
    private static boolean sLabelSeenToday = false;
    /**
     * Per-day values from the last showing, keyed by day-of-week. They are static so they outlive
     * this fragment instance, and today's entries are the starting point when bars animate to the
     * new values.
     */
    private static SparseIntArray sLastActiveData;
    private static SparseIntArray sLastRMRData;
    /**
     * Top of the bar scale, recomputed in onCreateView before any bars are drawn.
     */
    private static int sMaxCalories;
    private static int SUCCESS_BAR_DRAWABLE = R.drawable.cardslider_bar_progress;
    private static int SECONDARY_BAR_DRAWABLE = R.drawable.cardslider_bar_background;

    private Handler mHandler;
    private SparseIntArray mCombinedTotalData;
    private SparseIntArray mActiveData;
    private SparseIntArray mRMRData;
    private WeeklySummaryLoader mLoader = null;
    /**
     * Index of the center view now shown; it is passed to CenterSwapUtils.swapCenter and replaced
     * by its return value.
     */
    private int mCurrentCenter;
    /**
     * Steps through INITIAL, FIRST_FLIP and COMPLETE so the intro performs exactly two automatic
     * swaps.
     */
    private CenterSwapAnimationState mCurrentCenterSwapAnimState;
    private boolean mIntroCenterSwapStarted;
    /**
     * True while an intro or day transition runs. While it is set, refreshVisuals returns early
     * and taps on the center do nothing; the base class reads it through isAnimatingIntro.
     */
    private boolean mAnimating;
    private boolean mLabelShownThisSession;
    /**
     * Persisted count of label sequences shown, read in onStart. While it is below 3, the label
     * plays each session.
     */
    private int mLabelSeenCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Example: max calories 2000 and daily RMR 1500 give 2000 + (int)(1.3 × 1500) = 2000 +
        // 1950 = 3950.
        sMaxCalories = Utils.getMaxCalories(getActivity())
            + (int)(1.3F * CommonUtils.getDailyRmrCalories(
                    getActivity()));

        View view = inflater.inflate(R.layout.fragment_wellness_cal_card, container, false);

        TextView descriptionView = (TextView)view.findViewById(R.id.wellness_main_secondary_text);
        descriptionView.setText(R.string.steps_week_calories_burned);
        descriptionView = (TextView)view.findViewById(R.id.wellness_secondary_text);
        descriptionView.setText(R.string.steps_week_resting);
        setColorBarDrawableId(SUCCESS_BAR_DRAWABLE);
        setSecondaryColorBarDrawableId(SECONDARY_BAR_DRAWABLE);

        // Starts with today selected and the week total shown in the center.
        mCurrentSelectedDay = getCurrentDay();
        mShowingTotalCenter =  true;
        setupDayClickListeners(view);
        setLabelBounds(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        useSecondaryProgress(true);
        // Both flags are cleared so the intro waits for the page to be in view and for this
        // start's own load to finish.
        sHasBeenSeen = false;
        sDataLoaded = false;
        // Draws the previous static values right away, so the card shows bars while the loader
        // runs.
        setLastValues();

        mHandler = new Handler();
        mCurrentCenter = 0;
        CenterSwapUtils.setCenterViews(getView(), mCurrentCenter);
        mCurrentCenterSwapAnimState = CenterSwapAnimationState.INITIAL;
        mIntroCenterSwapStarted = false;
        mAnimating = false;
        mLabelShownThisSession = false;
        // Reads the persisted label count; refreshVisuals increments it until it reaches 3.
        mLabelSeenCount = TutorialUtils.getLabelCount(getActivity(), "cal_week_label_count");

        mLoader = new WeeklySummaryLoader(this);
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
        // behind them on the serial default executor.
        mLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStop() {
        if (mLoader != null) {
            // cancel(false) does not interrupt doInBackground, but a cancelled AsyncTask calls
            // onCancelled instead of onPostExecute, so no data is written after stop.
            mLoader.cancel(false);
            mLoader = null;
        }
        if (mHandler != null) {
            // A null token removes every pending runnable, including label, swap and transition
            // steps. Nulling the handler afterwards makes startLabelSequence and
            // postDelayedCenterSwap skip posting.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        super.onStop();
    }

    private void setLastValues() {
        //Get last values
        SparseIntArray todayLastActiveValueSet = new SparseIntArray();
        // If nothing is stored for today, whether there is no array or today's value is 0, the
        // whole array is replaced with an empty one, so every day reads 0.
        if (sLastActiveData == null || sLastActiveData.get(getCurrentDay()) == 0) {
            sLastActiveData = todayLastActiveValueSet;
        } else {
            int i = sLastActiveData.get(getCurrentDay());
        }

        SparseIntArray todayLastRMRValueSet = new SparseIntArray();
        if (sLastRMRData == null || sLastRMRData.get(getCurrentDay()) == 0) {
            sLastRMRData = todayLastRMRValueSet;
        } else {
            int i = sLastActiveData.get(getCurrentDay());
        }

        // Draws bars from the stored values against the current scale before fresh data arrives.
        updateValues(getView(), sLastRMRData, sLastActiveData, sMaxCalories, getCurrentDay());
    }

    /**
     * The first center text shows the second argument, which onPostExecute passes as the combined
     * week total; its text size is scaled to that number.
     */
    private void updateTotal(int totalActive, int totalRMR) {
        if (getView() != null) {
            TextView centerText = (TextView)getView().findViewById(R.id.wellness_cal_icon1_center);
            float textSize = CenterSwapUtils.getScaledPrimaryTextSize(getResources(), totalRMR);
            centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            centerText.setText(Utils.commaFormatNumber(totalRMR));
            centerText.setVisibility(View.VISIBLE);

            TextView centerActiveText = (TextView)getView()
                    .findViewById(R.id.wellness_cal_icon2_center);
            centerActiveText.setText(Utils.commaFormatNumber(totalActive));
        }
    }

    private int getDayActiveValue(int day) {
        // -1 means nothing has loaded yet; a weekday absent from the loaded data returns
        // SparseIntArray's default of 0.
        return mActiveData == null ? -1 : mActiveData.get(day);
    }

    private int getDayCombinedValue(int day) {
        return mCombinedTotalData == null ? -1 : mCombinedTotalData.get(day);
    }

    /**
     * Sums every day present, e.g. Monday 200 and Tuesday 350 give 550; returns -1 before the
     * first load.
     */
    private int getActiveWeekTotal() {
        int weekTotal = -1;
        if (mActiveData != null) {
            weekTotal = 0;
            for (int i = 0; i < mActiveData.size(); i++) {
                weekTotal += mActiveData.valueAt(i);
            }
        }
        return weekTotal;
    }

    private int getCombinedWeekTotal() {
        int weekTotal = -1;
        if (mCombinedTotalData != null) {
            weekTotal = 0;
            for (int i = 0; i < mCombinedTotalData.size(); i++) {
                weekTotal += mCombinedTotalData.valueAt(i);
            }
        }
        return weekTotal;
    }

    /**
     * Runs the intro for loaded data, choosing between the label sequence and a direct animation
     * from the last values.
     */
    private void refreshVisuals(SparseIntArray RMRData, SparseIntArray activeData) {
        if (getView() == null || mAnimating) {
            return;
        }

        int lastActive = getLastTodayActiveValue();
        int lastRMR = getLastTodayRMRValue();
        int combinedLast = lastActive + lastRMR;
        // Today's fresh combined value, compared below with the stored one.
        int todayCurrentValue = RMRData.get(getCurrentDay()) + activeData.get(getCurrentDay());

        // The label plays at most once per session. It plays if fewer than 3 labels have ever been
        // shown, or if today's value fell (e.g. last 1800 versus now 1200), or if no label has run
        // yet while no last value is stored.
        if (!mLabelShownThisSession &&
                (mLabelSeenCount < 3 || combinedLast > todayCurrentValue ||
                        (!sLabelSeenToday && combinedLast == 0))) {
            startLabelSequence();
            mLabelShownThisSession = true;
            sLabelSeenToday = true;
            if (mLabelSeenCount < 3) {
                mLabelSeenCount += 1;
                // The persisted count stops growing at 3, after which only the other two
                // conditions can trigger the label.
                TutorialUtils.incrementLabelCount(getActivity(), "cal_week_label_count");
            }
        } else {
            // Animates bars from the stored today values up to the new ones.
            updateValues(getView(), RMRData, activeData, sMaxCalories, getCurrentDay(), lastRMR,
                    lastActive, true);
            if (!mIntroCenterSwapStarted) {
                // The swap sequence is started at most once per start.
                postDelayedCenterSwap();
            }

            //Save last values
            sLastActiveData = mActiveData;
            sLastRMRData = mRMRData;
        }
    }

    /**
     * Hides the center, shows the label, drops today's bar to zero and animates it up from 0.
     * LabelSequenceRunnable follows 2300 ms later. It needs a live handler, so it does nothing
     * between onStop and the next onStart.
     */
    private void startLabelSequence() {
        if (mHandler != null && getView() != null) {
            // Set before any posting so a second refreshVisuals call returns early during the
            // sequence.
            mAnimating = true;
            getView().findViewById(R.id.wellness_center_main_wrapper).setVisibility(View.GONE);
            View labelView = getView().findViewById(R.id.wellness_center_label_wrapper);
            labelView.setVisibility(View.VISIBLE);

            setCurrentDayToZero(getView(), sMaxCalories);
            updateValues(getView(), mRMRData, mActiveData, sMaxCalories, getCurrentDay(),
                    0, 0, true);
            //Animate today's values up from zero, then keep the current data as last values.
            sLastActiveData = mActiveData;
            sLastRMRData = mRMRData;

            mHandler.postDelayed(new LabelSequenceRunnable(), 2300L);
        }
    }

    /**
     * Schedules the next swap step 3000 ms ahead, from the intro and again from
     * CenterSwapRunnable's INITIAL step. The flags are set even without a handler, which blocks
     * later swaps and taps from starting.
     */
    private void postDelayedCenterSwap() {
        if (mHandler != null) {
            mHandler.postDelayed(new CenterSwapRunnable(), 3000L);
        }
        mIntroCenterSwapStarted = true;
        mAnimating = true;
    }

    /**
     * Returns 0 when no value is stored for today, so a missing day and a stored 0 behave the
     * same.
     */
    private int getLastTodayActiveValue() {
        int lastValue = 0;
        if (sLastActiveData != null && sLastActiveData.get(getCurrentDay()) != 0) {
            lastValue = sLastActiveData.get(getCurrentDay());
        }
        return lastValue;
    }

    private int getLastTodayRMRValue() {
        int lastValue = 0;
        if (sLastRMRData != null && sLastRMRData.get(getCurrentDay()) != 0) {
            lastValue = sLastRMRData.get(getCurrentDay());
        }
        return lastValue;
    }

    @Override
    public void pageNowInView() {
        // If data loaded before the page became visible, the intro runs here. Otherwise
        // onPostExecute runs it, because it sees sHasBeenSeen set.
        if (!sHasBeenSeen && sDataLoaded) {
            refreshVisuals(mRMRData, mActiveData);
        }
        sHasBeenSeen = true;
        // Adds one to an analytics counter each time the page comes into view.
        CheckinManager.getInstance(getActivity()).updatePrefCount("cl_wk", 1);
    }

    @Override
    protected boolean isAnimatingIntro() {
        return mAnimating;
    }

    @Override
    protected int getDayValue(int day) {
        return getDayCombinedValue(day);
    }

    /**
     * Switches the center to one day's combined and active values. A transition slides the date
     * in, swaps the texts after 1300 ms, and clears mAnimating 330 ms after that; otherwise each
     * text simply slides to its new value.
     */
    @Override
    protected void updateCenterTextToDay(boolean isTransitToDay, final int selectedDay) {
        final View view = getView();
        if (view == null) {
            return;
        }

        // Both values are -1 if no data has loaded yet.
        final int active = getDayActiveValue(selectedDay);
        final int value = getDayCombinedValue(selectedDay);

        if (isTransitToDay) {
            mAnimating = true;
            TextView scrollingDateView = (TextView)view
                    .findViewById(R.id.wellness_center_scrolling_date_text);
            String dateString = getReadableDateString(selectedDay);
            scrollingDateView.setText(dateString);

            // Ids are captured now so that the views slid out are the same ones slid back in, even
            // if mCurrentCenter changes during the delay.
            final int centerMainIdToCrossout = CenterSwapUtils
                    .getCurrentCenterMainTextId(mCurrentCenter);
            final int centerLabelIdToSlideout = CenterSwapUtils
                    .getCurrentCenterLabelTextId(mCurrentCenter);
            OmniAnimationUtils.crossSlideViews(getActivity(), mHandler, view,
                    centerMainIdToCrossout, R.id.wellness_center_scrolling_date_text);
            OmniAnimationUtils.slideOutView(getActivity(), mHandler, view,
                    centerLabelIdToSlideout);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Stops if the fragment lost its view during the 1300 ms delay.
                    View rootView = getView();
                    if (rootView == null) {
                        return;
                    }
                    ((TextView)view.findViewById(R.id.wellness_main_secondary_text))
                            .setText(R.string.steps_day_secondary);
                    ((TextView)view.findViewById(R.id.wellness_secondary_text))
                            .setText(R.string.steps_day_tertiary);
                    TextView centerTextView = (TextView)getView()
                            .findViewById(R.id.wellness_cal_icon1_center);
                    centerTextView.setText(Utils.commaFormatNumber(value));
                    float textSize = CenterSwapUtils.getScaledPrimaryTextSize(getResources(), value);
                    centerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    centerTextView = (TextView)getView().findViewById(R.id.wellness_cal_icon2_center);
                    centerTextView.setText(Utils.commaFormatNumber(active));
                    OmniAnimationUtils.crossSlideViews(getActivity(), mHandler, rootView,
                            R.id.wellness_center_scrolling_date_text, centerMainIdToCrossout);
                    OmniAnimationUtils.slideInView(getActivity(), mHandler, rootView,
                            centerLabelIdToSlideout);
                    // mHandler is null after onStop, so the flag is cleared at once instead of
                    // being left set.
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
            // Without a transition, the labels and both numbers slide straight to the day's
            // values.
            OmniAnimationUtils.slideToUpdateCurrentText(getActivity(), mHandler, getView(),
                    R.id.wellness_main_secondary_text,
                    getResources().getString(R.string.steps_day_secondary));
            OmniAnimationUtils.slideToUpdateCurrentText(getActivity(), mHandler, getView(),
                    R.id.wellness_secondary_text,
                    getResources().getString(R.string.steps_day_tertiary));
            OmniAnimationUtils.slideToUpdateCurrentText(getActivity(), mHandler, getView(),
                    R.id.wellness_cal_icon1_center, Utils.commaFormatNumber(value));
            OmniAnimationUtils.slideToUpdateCurrentText(getActivity(), mHandler, getView(),
                    R.id.wellness_cal_icon2_center, Utils.commaFormatNumber(active));
        }
    }

    /**
     * Restores the week labels and the active and combined week totals; the main number's size is
     * scaled to the total.
     */
    @Override
    protected void updateCenterTextToWeek() {
        final View view = getView();
        if (view == null) {
            return;
        }

        int active = getActiveWeekTotal();
        // Both totals are -1 before the first load.
        int total = getCombinedWeekTotal();
        float textSize = CenterSwapUtils.getScaledPrimaryTextSize(getResources(), total);
        OmniAnimationUtils.slideToUpdateCurrentText(getActivity(), mHandler, getView(),
                R.id.wellness_main_secondary_text,
                getResources().getString(R.string.steps_week_calories_burned));
        OmniAnimationUtils.slideToUpdateCurrentText(getActivity(), mHandler, getView(),
                R.id.wellness_secondary_text, getResources().getString(R.string.steps_week_resting));
        OmniAnimationUtils.slideToUpdateCurrentText(getActivity(), mHandler, getView(),
                R.id.wellness_cal_icon1_center, Utils.commaFormatNumber(total), textSize);
        OmniAnimationUtils.slideToUpdateCurrentText(getActivity(), mHandler, getView(),
                R.id.wellness_cal_icon2_center, Utils.commaFormatNumber(active));
    }

    /**
     * Static with a WeakReference, so the pending task does not keep the fragment alive; results
     * are written into the fragment's fields on the UI thread.
     */
    private static class WeeklySummaryLoader extends AsyncTask<Object,Object,Object> {
        private WeakReference<WeeklyCalorieFragment> mFragmentRef = null;

        private WeeklySummaryLoader(WeeklyCalorieFragment fragment) {
            mFragmentRef = new WeakReference<WeeklyCalorieFragment>(fragment);
        }

        @Override
        protected void onPreExecute() {
            WeeklyCalorieFragment fragment = mFragmentRef.get();
            if (fragment != null) {
                TextView centerText = (TextView)fragment.getView().findViewById(
                        R.id.wellness_cal_icon1_center);
                centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        fragment.getResources().getDimensionPixelSize(R.dimen.wellness_scrolling_text_drawable));
                centerText.setText(R.string.steps_loading);
                centerText = (TextView)fragment.getView().findViewById(
                        R.id.wellness_main_secondary_text);
                centerText.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            WeeklyCalorieFragment fragment = mFragmentRef.get();
            if (fragment == null) {
                return null;
            }
            Database db = Database.getInstance(fragment.getActivity());
            // onPostExecute treats the result as an array of ContentValues rows, one per day since
            // the last Monday.
            return CommonUtils.getDailyStepsHistorySinceLastMonday(fragment.getActivity(), db,
                    System.currentTimeMillis());
        }

        @Override
        protected void onPostExecute(Object calcResult) {
            ContentValues[] summaryRows = null;
            // A null result, such as when the fragment was gone, leaves the previous display
            // untouched.
            if (calcResult == null) {
                return;
            }
            else {
                summaryRows = (ContentValues[])calcResult;
            }
            WeeklyCalorieFragment fragment = mFragmentRef.get();
            if (fragment == null) {
                return;
            }
            // Cleared so a later onStop does not cancel a task that has already finished.
            fragment.mLoader = null;
            SparseIntArray combinedData = new SparseIntArray();
            SparseIntArray activeData = new SparseIntArray();
            SparseIntArray rmrData = new SparseIntArray();
            int totalCalories = 0;
            int activeCalories = 0;
            Calendar cal = Calendar.getInstance();
            for (ContentValues row : summaryRows) {
                long timestamp = row.getAsLong("timestamp");
                // Rows with a zero timestamp are skipped entirely, adding to neither the arrays
                // nor the totals.
                if (timestamp != 0) {
                    cal.setTimeInMillis(timestamp);
                    int activeValue = row.getAsInteger("calories");
                    int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                    int todayCal = 0;
                    int todayRmr = 0;
                    // Today uses the stored rmr_calories. Other days use a 1.3 × daily RMR
                    // estimate and count toward the combined value only when the data is valid.
                    // Example: RMR 1500 gives 1950, so a valid day with 400 active calories shows
                    // 2350; an invalid one shows 0 combined but still 400 active.
                    if (dayOfWeek == getCurrentDay()) {
                        todayRmr = row.getAsInteger("rmr_calories");
                        todayCal = todayRmr + activeValue;
                    } else {
                        // activeCalories is the running sum of earlier rows, so once any earlier
                        // row had active calories, later days count as valid.
                        boolean validData = row.getAsBoolean(CommonUtils.COL_VALID_DATA) ||
                                activeCalories > 0;
                        long totalTimestamp = row.getAsLong("timestamp");
                        todayRmr = (int)(1.3F
                                * CommonUtils.getDailyRmrCalories(fragment.getActivity()));
                        todayCal = totalTimestamp != 0L && validData ?
                                activeValue + todayRmr : 0;
                    }
                    // Keys are Calendar.DAY_OF_WEEK values (1 for Sunday to 7 for Saturday). A
                    // second row for the same weekday overwrites the arrays but still adds to both
                    // totals.
                    combinedData.put(dayOfWeek, todayCal);
                    activeData.put(dayOfWeek, activeValue);
                    rmrData.put(dayOfWeek, todayRmr);

                    activeCalories += activeValue;
                    totalCalories += todayCal;
                }
            }
            fragment.mCombinedTotalData = combinedData;
            fragment.mActiveData = activeData;
            fragment.mRMRData = rmrData;
            if (fragment.getView() != null) {
                // If the page is already in view and this is the first load since onStart, the
                // intro runs now.
                if (sHasBeenSeen && !sDataLoaded) {
                    fragment.refreshVisuals(fragment.mRMRData, fragment.mActiveData);
                }
                fragment.updateTotal(activeCalories, totalCalories);
                TextView textView = (TextView)fragment.getView()
                        .findViewById(R.id.wellness_main_secondary_text);
                textView.setVisibility(View.VISIBLE);
                // Only set when the view exists, so a load that finishes without a view leaves the
                // intro to a later load.
                sDataLoaded = true;
            }
        }
    }

    /**
     * Tracks CenterSwapRunnable's progress; COMPLETE makes any further runs do nothing.
     */
    private enum CenterSwapAnimationState {
        INITIAL,
        FIRST_FLIP,
        COMPLETE
    }

    /**
     * Runs 2300 ms after the label appears: slides the label out, animates the current center in,
     * and starts the swap sequence if it has not begun.
     */
    private class LabelSequenceRunnable implements Runnable {

        @Override
        public void run() {
            OmniAnimationUtils.crossSlideViews(getActivity(), mHandler, getView(),
                    R.id.wellness_center_label_wrapper, -1);
            CenterSwapUtils.animateInCenter(getActivity(), mHandler, getView(), mCurrentCenter);
            if (!mIntroCenterSwapStarted) {
                postDelayedCenterSwap();
            }
        }
    }

    /**
     * The INITIAL step swaps and schedules another run in 3000 ms. The FIRST_FLIP step swaps
     * again, enables tap-to-swap and clears mAnimating, which stays true from the first scheduling
     * until then.
     */
    private class CenterSwapRunnable implements Runnable {

        @Override
        public void run() {
            switch(mCurrentCenterSwapAnimState) {
                case INITIAL:
                    mCurrentCenter = CenterSwapUtils.swapCenter(getActivity(), mHandler, getView(),
                            mCurrentCenter);
                    mCurrentCenterSwapAnimState = CenterSwapAnimationState.FIRST_FLIP;
                    postDelayedCenterSwap();
                    break;
                case FIRST_FLIP:
                    mCurrentCenter = CenterSwapUtils.swapCenter(getActivity(), mHandler, getView(),
                            mCurrentCenter);
                    mCurrentCenterSwapAnimState = CenterSwapAnimationState.COMPLETE;
                    View view = getView().findViewById(R.id.wellness_center_main_wrapper);
                    view.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Taps during an animation are ignored so a manual swap cannot overlap
                            // a running one.
                            if (!mAnimating) {
                                mCurrentCenter = CenterSwapUtils.swapCenter(getActivity(),
                                        mHandler, getView(), mCurrentCenter);
                            }
                        }
                    });
                    mAnimating = false;
                    break;
                case COMPLETE:
                default:
                    break;
            }
        }
    }
}
