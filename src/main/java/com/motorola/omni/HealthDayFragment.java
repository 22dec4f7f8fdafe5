/*
 * Shows today's and yesterday's healthy minutes as two progress bars, plus a minutes-left or
 * goal-done readout, measured against the daily maximum from Utils. onStart restores the bars from
 * static caches and launches DataLoader. DataLoader queries two days of history in the background
 * and passes the result to updateUi. updateUi picks one of three paths: the first-run tutorial, a
 * staged label sequence chained through Handler delays, or a plain bar animation starting from the
 * caches. The caches survive across fragment instances and are overwritten as animations run.
 * onStop cancels the loader, all posted callbacks and the tutorial.
 */
package com.motorola.omni;

import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.motorola.omni.common.CommonUtils;

import java.lang.ref.WeakReference;

public class HealthDayFragment extends Fragment
    implements TutorialSequence.OnCompleteListener {

    /**
     * Read once when the class is initialised; every bar, label and overage calculation compares
     * against this goal.
     */
    private static final int MAX_MINUTES = Utils.getMaxHealthyMinutes();
    /**
     * Static, so it persists across fragment instances in the process; once set, the zero-cache
     * condition in updateUi no longer triggers the label sequence.
     */
    private static boolean sLabelSeenToday = false;
    /**
     * Static caches of the today and yesterday values the bars last displayed; they are the start
     * point of the next fill animation and are zeroed before replays so the bars fill from empty.
     */
    private static int sLastData = 0;
    private static int sLastYesterdayData = 0;

    /**
     * Filled by DataLoader.onPostExecute; zero until the first load finishes.
     */
    private int mTodayMinutes;
    private int mYesterdayMinutes;
    /**
     * True while the label sequence runs, from startLabelAnimation until
     * TodayLabelAnimationRunnable ends it; while set, updateUi only refreshes text.
     */
    private boolean mAnimatingIntro;

    private DataLoader mLoader = null;
    private Handler mHandler;
    private ValueAnimator mLoadingAnimator;
    private ValueAnimator mOverageAnimator;
    private TutorialSequence mTutorialSequence;
    /**
     * Stored count of label sequence showings, read in onStart; it stops growing at 3, after which
     * the sequence runs only under the other updateUi conditions.
     */
    private int mLabelSeenCount;
    /**
     * Reset in onStart so the label sequence runs at most once per start/stop cycle.
     */
    private boolean mLabelShownThisSession;

    @Override
    public View onCreateView(LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_health_day, container, false);
        Resources res = getResources();

        // The view is drawn from the static caches first, so it shows the previous values until
        // the new load arrives.
        updateText(view, sLastData, sLastYesterdayData);
        updateDataVisuals(view, sLastData, sLastYesterdayData);
        setLabelBounds(view);

        ProgressBar bar = (ProgressBar) view.findViewById(R.id.health_day_progress_bar_yesterday);
        // Gives the yesterday bar a secondary drawable to set it apart from today's bar.
        bar.setProgressDrawable(
            res.getDrawable(R.drawable.bar_horizontal_secondary));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Created on each start and nulled in onStop; all delayed animation steps post through it
        // so onStop can drop them together.
        mHandler = new Handler();
        mLoader = new DataLoader(this);
        mAnimatingIntro = false;
        // getView is already set here because onCreateView precedes onStart, so the bars jump to
        // the cached values without animating.
        setBarToLastValue();
        mLabelShownThisSession = false;
        // Read before the loader starts so updateUi sees the stored count.
        mLabelSeenCount = TutorialUtils.getLabelCount(getActivity(), "health_day_label_count");
        // The thread pool executor runs the query alongside other AsyncTasks instead of queuing it
        // on the serial default.
        mLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStop() {
        if (mLoader != null) {
            // cancel(false) does not interrupt the query, but a cancelled AsyncTask delivers to
            // onCancelled instead of onPostExecute, so updateUi is not reached after stop.
            mLoader.cancel(false);
            mLoader = null;
        }

        OmniAnimationUtils.cleanupAnimator(mLoadingAnimator);

        if (mHandler != null) {
            // Clear any pending actions just in case this fragment is getting destroyed.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        if (mTutorialSequence != null) {
            mTutorialSequence.destroy();
            mTutorialSequence = null;
        }

        super.onStop();
    }

    private void setLabelBounds(View view) {
        if (view != null) {
            // Limits the three side labels to the pixel width OmniAnimationUtils computes for a
            // 0.50 fraction of the activity.
            int maxWidth = OmniAnimationUtils.getPercentPixelsWidth(getActivity(), 0.50f);
            TextView today = (TextView) view.findViewById(R.id.health_minutes_do_label);
            today.setMaxWidth(maxWidth);
            TextView yesterday = (TextView) view.findViewById(R.id.health_day_title_yesterday);
            yesterday.setMaxWidth(maxWidth);
            TextView caption = (TextView) view.findViewById(R.id.health_day_worried_months_old);
            caption.setMaxWidth(maxWidth);
        }
    }

    private void updateUi(View v, int todayMinutes, int yesterdayMinutes) {
        if (v != null) {
            updateText(v, todayMinutes, yesterdayMinutes);
            // While the label sequence runs, only the text is refreshed so bar animations are not
            // started on top of it.
            if (!mAnimatingIntro) {
                //If this is first time, let's do the tutorial
                boolean introSeen = TutorialUtils.hasScreenBeenSeen(getActivity(),
                    "health_intro_seen");
                // The tutorial wins on a first visit. Otherwise the label sequence runs once per
                // session if it has been shown fewer than 3 times, if the cached today value
                // exceeds the loaded one, or if sLabelSeenToday is still false and the cache is 0
                // (&& binds tighter than ||, so those two act together). Failing all of these, the
                // bars just animate from the cache.
                if (!introSeen) {
                    startTutorialAnimation();
                } else if (!mAnimatingIntro && !mLabelShownThisSession &&
                        (mLabelSeenCount < 3
                        || sLastData > mTodayMinutes
                        || !sLabelSeenToday && sLastData == 0)) {
                    startLabelAnimation();
                    sLabelSeenToday = true;
                    mLabelShownThisSession = true;
                    // The stored count stops growing at 3, matching the threshold above.
                    if (mLabelSeenCount < 3) {
                        mLabelSeenCount++;
                        TutorialUtils.incrementLabelCount(getActivity(),
                            "health_day_label_count");
                    }
                } else {
                    // Plain path: animate from the cached values to the loaded ones.
                    updateDataVisuals(v, todayMinutes, yesterdayMinutes);
                }
            }
        }
    }

    private void updateText(View v, int todayMinutes, int yesterdayMinutes) {
        if (v != null) {
            // Negative minutes are treated as zero, so left never exceeds the maximum.
            if (todayMinutes < 0) todayMinutes = 0;
            int left = MAX_MINUTES - todayMinutes;
            Resources res = getResources();
            //Since there is nothing left,
            //the left value needs to be indicated differently
            if (left <= 0) {
                TextView leftLabel = (TextView) v.findViewById(R.id.health_minutes_left_value);
                leftLabel.setVisibility(View.GONE);
                TextView doneLabel = (TextView) v.findViewById(R.id.health_minutes_left_done);
                doneLabel.setVisibility(View.VISIBLE);

                TextView label = (TextView) v.findViewById(R.id.health_day_worried_months_old);
                // Once the goal is reached, the caption shows the total minutes instead of a
                // remaining count.
                label.setText(res.getString(R.string.health_minutes_burned, todayMinutes));
            } else {
                TextView doneLabel = (TextView) v.findViewById(R.id.health_minutes_left_done);
                doneLabel.setVisibility(View.GONE);
                TextView leftLabel = (TextView) v.findViewById(R.id.health_minutes_left_value);
                leftLabel.setVisibility(View.VISIBLE);
                leftLabel.setText(String.valueOf(left));

                TextView label = (TextView) v.findViewById(R.id.health_day_worried_months_old);
                // For example, one minute short of the maximum gives left 1 and the singular
                // caption.
                if (left == 1) {
                    label.setText(R.string.health_minutes_left_singular);
                } else {
                    label.setText(R.string.health_minutes_left);
                }
            }
            TextView yesterdayText = (TextView) v.findViewById(R.id.health_day_title_yesterday);
            // Yesterday's caption is set on both branches.
            yesterdayText.setText(res.getString(R.string.health_yesterday_completed, yesterdayMinutes));
        }
    }

    private void setBarToLastValue() {
        View root = getView();
        if (root != null) {
            ProgressBar bar =
                (ProgressBar) root.findViewById(R.id.health_day_progress_bar);

            // Clamp to 0..MAX_MINUTES and scale by 10, the unit the bars use throughout; e.g. 25
            // minutes gives progress 250, and anything at or above the maximum fills to
            // MAX_MINUTES*10.
            int maxCap = (sLastData >= MAX_MINUTES) ? MAX_MINUTES : sLastData;
            maxCap = maxCap < 0 ? 0 : maxCap;
            int normalizedBar = maxCap * 10;
            bar.setProgress(normalizedBar);
            // Above the maximum the overage overlay is rotated immediately, without the animated
            // path.
            if (sLastData > MAX_MINUTES) {
                setOverage(sLastData, MAX_MINUTES);
            }

            ProgressBar yesterdayBar =
                (ProgressBar) root.findViewById(R.id.health_day_progress_bar_yesterday);

            int maxCapYesterday = (sLastYesterdayData >= MAX_MINUTES)
                ? MAX_MINUTES : sLastYesterdayData;
            maxCapYesterday = maxCapYesterday < 0 ? 0 : maxCapYesterday;
            int normalizedBarYesterday = maxCapYesterday * 10;
            yesterdayBar.setProgress(normalizedBarYesterday);
        }
    }

    private void updateDataVisuals(final View v,
        final int todayMinutes,
        final int yesterdayMinutes) {

        // Work happens only when today's value differs from the cache, so the call from
        // onCreateView, made before onStart creates mHandler, posts nothing.
        if (sLastData != todayMinutes) {
            final ProgressBar bar =
                (ProgressBar) v.findViewById(R.id.health_day_progress_bar);
            final ProgressBar yesterdayBar =
                (ProgressBar) v.findViewById(R.id.health_day_progress_bar_yesterday);

            int delay = 500;
            int barDelay = delay;

            //if special circumstances, adjust the delay of the animations
            if (sLastYesterdayData != yesterdayMinutes && yesterdayMinutes != 0) {
                // A changed, nonzero yesterday value animates first, after 500 ms, without overage
                // or haptics.
                mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startLoadingAnimation(yesterdayBar,
                                sLastYesterdayData,
                                yesterdayMinutes,
                                false,
                                false);
                            sLastYesterdayData = mYesterdayMinutes;
                        }
                },
                delay);
                // Pushes today's fill to 1000 ms so it starts after the yesterday fill has begun.
                barDelay += delay;
            } else if (yesterdayMinutes == 0) {
                //if there is no yesterday, let's make sure the bar isn't showing anything
                yesterdayBar.setProgress(yesterdayMinutes * 10);
            }

            // Today's fill runs with overage and haptic handling, after 500 or 1000 ms.
            mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startLoadingAnimation(bar, sLastData, todayMinutes);
                        // The cache takes the member value, so the next animation starts from what
                        // was loaded.
                        sLastData = mTodayMinutes;
                    }
                },
                barDelay);
        }
    }

    private void startLoadingAnimation(final ProgressBar bar,
        int lastValue,
        final int currentValue) {

        // Default form used for today's bar, with overage rotation and haptic feedback both on.
        startLoadingAnimation(bar, lastValue, currentValue, true, true);
    }

    private void startLoadingAnimation(final ProgressBar bar,
        int lastValue,
        final int currentValue,
        final boolean animateOverage,
        final boolean doHapticAnim) {

        //If we are under max value, we should just animate like normal
        int waitTimeToAnimateOverage = 0;
        // The fill only runs when the start is at or below the maximum; a bar already past it
        // stays put and the following step runs without delay.
        if (lastValue <= MAX_MINUTES) {
            // Matches the 750 ms fill duration, so the overage or haptic step begins once the bar
            // is full.
            waitTimeToAnimateOverage = 750;
            int maxCap = (currentValue >= MAX_MINUTES) ? MAX_MINUTES : currentValue;
            maxCap = maxCap < 0 ? 0 : maxCap;

            int minCap = (lastValue >= MAX_MINUTES) ? MAX_MINUTES : lastValue;
            minCap = minCap < 0 ? 0 : minCap;

            int normalizedEnd = (maxCap) * 10;
            int normalizedStart = (minCap) * 10;
            mLoadingAnimator = OmniAnimationUtils.startLoadingFillAnimation(mLoadingAnimator,
                bar,
                normalizedStart,
                normalizedEnd,
                bar.getRotation(),
                750);
        }

        //After all of the animations have finished, if we are above max, also animate the overage
        if (currentValue >= MAX_MINUTES && animateOverage) {
            // Reaching the goal exactly also lands here; calculateOverageRotation then yields 0
            // degrees, and the haptic check runs when the rotation ends.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setOverageWithAnimation(mOverageAnimator,
                        currentValue,
                        MAX_MINUTES);
                }
            }, waitTimeToAnimateOverage);
        } else if (doHapticAnim && mHandler != null) {
            //Otherwise, be sure to fire off the haptic effects
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The haptic pattern is chosen from the value relative to the maximum.
                    performHapticCheck(currentValue);
                }
            }, waitTimeToAnimateOverage);
        }
    }

    private void performHapticCheck(int currentValue) {
        //check if we should perform the haptic effect when updating the overage,
        //and if so, get the pattern that is associated
        int set = HapticUtils.checkHACondtion(currentValue, MAX_MINUTES);
        long[] pattern = HapticUtils.getPatternPerCondition(set);
        HapticUtils.vibrate(getActivity(), pattern);
    }

    private void startTutorialAnimation() {
        View fragment = getView();
        if (fragment != null) {
            //Hide the fact view while the tutorial is shown
            View coolFact = fragment.findViewById(R.id.health_cool_fact);
            coolFact.setVisibility(View.INVISIBLE);

            // Single-stage tutorial anchored on the day title; its completion flag is stored under
            // the health_intro_seen key that updateUi checks.
            TutorialSequence sequence = new TutorialSequence(getActivity(), fragment);
            sequence.registerCompletionListener(this);
            sequence.setTutorialContainerViewId(R.id.bar_chart_layout);
            sequence.setPreferenceKey("health_intro_seen");
            sequence.addBracketViewIds(R.id.drawable_bracket);
            sequence.addStage(R.id.health_day_title);
            // Kept so onStop and onTutorialCompleted can destroy it.
            mTutorialSequence = sequence;
            final TutorialSequence finalSequence = sequence;
            // Started 300 ms later through mHandler, so onStop removes the start if the fragment
            // stops first.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finalSequence.start();
                }
            }, 300L);
        }
    }

    /**
     * Last step of the label sequence: swaps the today label for the centre readout, commits the
     * loaded values to the caches and ends the sequence.
     */
    private class TodayLabelAnimationRunnable implements Runnable {

        @Override
        public void run() {
            View fragment = getView();
            if (fragment != null) {
                OmniAnimationUtils.slideOutView(getActivity(),
                    mHandler,
                    fragment,
                    R.id.health_minutes_do_label);
                sLastData = mTodayMinutes;
                sLastYesterdayData = mYesterdayMinutes;
                animateInCenter(getActivity(),
                    mHandler,
                    fragment,
                    false,
                    haveMetDayGoal());
                // Clearing the flag lets later updateUi calls animate the bars again.
                mAnimatingIntro = false;
            }
        }
    }

    /**
     * Middle step, run 2 s after the yesterday fill: swaps the yesterday label for the today one,
     * fills today's bar and schedules the last step 2 s later.
     */
    private class YesterdayLabelAnimationRunnable implements Runnable {

        @Override
        public void run() {
            View fragment = getView();
            if (fragment != null) {
                OmniAnimationUtils.slideOutView(getActivity(),
                    mHandler,
                    fragment,
                    R.id.health_day_title_yesterday);
                OmniAnimationUtils.slideInView(getActivity(),
                    mHandler,
                    fragment,
                    R.id.health_minutes_do_label);
                ProgressBar bar =
                    (ProgressBar) fragment.findViewById(R.id.health_day_progress_bar);
                // sLastData was zeroed in animateLabel, so today's bar fills from empty.
                startLoadingAnimation(bar, sLastData, mTodayMinutes);
                mHandler.postDelayed(new TodayLabelAnimationRunnable(),
                    2000L);
            }
        }
    }

    private void startLabelAnimation() {
        View fragment = getView();
        // Requires mHandler because every later step of the sequence is posted on it.
        if (fragment != null && mHandler != null) {
            mAnimatingIntro = true;
            //Hide all of the elements that are going to be animated
            fragment.findViewById(R.id.health_day_center_holder).setVisibility(View.GONE);
            fragment.findViewById(R.id.health_fragment_holder).setVisibility(View.INVISIBLE);
            // Empty bars and no overlay, so the sequence fills from zero.
            clearBars();
            animateLabel();
        }
    }

    private void clearBars() {
        View fragment = getView();
        if (fragment != null) {
            ProgressBar bar = (ProgressBar) fragment.findViewById(R.id.health_day_progress_bar);
            bar.setProgress(0);
            ProgressBar bar2 =
                (ProgressBar) fragment.findViewById(R.id.health_day_progress_bar_yesterday);
            bar2.setProgress(0);
            clearOverageBar();
        }
    }

    protected void clearOverageBar() {
        View fragment = getView();
        if (fragment != null) {
            View overage =  fragment.findViewById(R.id.health_overage_background);
            overage.setVisibility(View.GONE);
            // Rotation is reset so a later animated overage starts from 0 degrees.
            overage.setRotation(0);
        }
    }

    private void animateLabel() {
        View fragment = getView();
        if (fragment != null) {
            // With yesterday data the sequence has three steps (yesterday, today, centre) 2 s
            // apart; without it, the sequence starts at the today step.
            if (mYesterdayMinutes != 0) {
                //First show the yesterday text
                View yesterdayText = fragment.findViewById(R.id.health_day_title_yesterday);
                yesterdayText.setVisibility(View.VISIBLE);
                fragment.findViewById(R.id.health_fragment_holder)
                    .setVisibility(View.VISIBLE);
                //Next fill in the yesterday bar
                sLastData = 0;
                // Both caches are zeroed so every fill in the sequence starts from empty.
                sLastYesterdayData = 0;
                ProgressBar yesterdayBar =
                    (ProgressBar) fragment.findViewById(R.id.health_day_progress_bar_yesterday);
                startLoadingAnimation(yesterdayBar,
                    sLastYesterdayData,
                    mYesterdayMinutes,
                    false,
                    false);
                mHandler.postDelayed(new YesterdayLabelAnimationRunnable(),
                    2000L);
            } else {
                //If there is no yesterday data, just go to the today bar
                //First show the today text
                View todayText = fragment.findViewById(R.id.health_minutes_do_label);
                todayText.setVisibility(View.VISIBLE);
                fragment.findViewById(R.id.health_fragment_holder)
                    .setVisibility(View.VISIBLE);
                sLastData = 0;
                sLastYesterdayData = 0;
                // With sLastData now 0, updateDataVisuals animates today's bar unless today is
                // also 0, and it clears the yesterday bar because yesterday is 0.
                updateDataVisuals(fragment, mTodayMinutes, mYesterdayMinutes);
                mHandler.postDelayed(new TodayLabelAnimationRunnable(),
                2000L);
            }
        }
    }

    /**
     * Slides in the centre readout: the done label when the goal is met, otherwise the
     * minutes-left value, then the caption, and with doCaption the side holder too. The views are
     * hidden first so they appear only through the animation.
     */
    private void animateInCenter(Context ctx,
        Handler handler,
        View root,
        boolean doCaption,
        boolean tookAction) {

        //Hide the values so they only show once they are animated in,
        //then make the center holder visible
        View minutesLeftValue = root.findViewById(R.id.health_minutes_left_value);
        minutesLeftValue.setVisibility(View.GONE);
        root.findViewById(R.id.health_minutes_left_done).setVisibility(View.GONE);
        root.findViewById(R.id.health_day_worried_months_old).setVisibility(View.GONE);
        if (doCaption) {
            root.findViewById(R.id.health_fragment_holder).setVisibility(View.INVISIBLE);
        }
        View centerHolder = root.findViewById(R.id.health_day_center_holder);
        if (centerHolder != null) {
            centerHolder.setVisibility(View.VISIBLE);
        }
        int idToAnimate = R.id.health_minutes_left_value;
        if (tookAction) {
            idToAnimate = R.id.health_minutes_left_done;
        }
        OmniAnimationUtils.slideInView(ctx, handler, root, idToAnimate);
        OmniAnimationUtils.slideInView(ctx, handler, root, R.id.health_day_worried_months_old);
        if (doCaption) {
            OmniAnimationUtils.slideInView(ctx, handler, root, R.id.health_fragment_holder);
        }
    }

    /**
     * Instant form, used when restoring cached values.
     */
    protected void setOverage(int actual, int max) {
        View fragment = getView();
        if (fragment != null) {
            View overage = fragment.findViewById(R.id.health_overage_background);
            overage.setVisibility(View.VISIBLE);

            float rotation = calculateOverageRotation(actual, max);
            overage.setRotation(rotation);
        }
    }

    protected void setOverageWithAnimation(final ValueAnimator animator,
        final int actual,
        int max) {

        View fragment = getView();
        if (fragment != null) {
            View overage = getView().findViewById(R.id.health_overage_background);
            overage.setVisibility(View.VISIBLE);
            // Starts from the overlay's current angle, so after clearOverageBar it sweeps from 0.
            float startRotation = overage.getRotation();
            float endRotation = calculateOverageRotation(actual, max);
            // Angles are truncated to whole degrees before computing the duration.
            int duration = getRotationDuration((int)startRotation,
                (int)endRotation);
            mOverageAnimator = OmniAnimationUtils.startRotationAnimation(mOverageAnimator,
                overage,
                overage.getRotation(),
                endRotation,
                duration);
            Handler handler = mHandler;
            if (handler != null) {
                // The haptic check fires when the rotation is expected to finish.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        performHapticCheck(actual);
                    }
                }, duration);
            }
        }
    }

    /**
     * One full turn per maximum exceeded: with a maximum of 30 and 45 minutes, diff is 15 and the
     * angle is 180 degrees. At or below the maximum the angle is 0, and values beyond twice the
     * maximum go past 360.
     */
    private float calculateOverageRotation(int actual, int max) {
        float returnValue;
        int diff = actual - max;

        if (diff < 0) {
            returnValue = 0;
        } else {
            float diffPercent = diff / (float) max;
            returnValue = 360 * diffPercent;
        }

        return returnValue;
    }

    /**
     * 750 ms per full turn of change, clamped to 0..1500 ms; e.g. 0 to 180 degrees takes 375 ms,
     * and a shrinking rotation gets 0.
     */
    private int getRotationDuration(int oldRotation, int newRotation) {
        int diff = newRotation - oldRotation;
        float retVal = 750f *
            ((newRotation - oldRotation) / 360f);
        if (retVal < 0) retVal = 0;
        if (retVal > 1500f) {
            retVal = 1500f;
        }
        return (int)retVal;
    }

    /**
     * True once today's minutes reach or pass the maximum; this picks the done label in
     * animateInCenter.
     */
    private boolean haveMetDayGoal() {
        int left = MAX_MINUTES - mTodayMinutes;
        return left <= 0;
    }

    /**
     * Runs when the tutorial finishes: restores the fact view and releases the tutorial. It then
     * either starts the label sequence under updateUi's first two conditions, or replays the bars
     * from zero with the full centre readout including the side holder.
     */
    @Override
    public void onTutorialCompleted() {
        View fragment = getView();
        if (fragment != null) {
            //Make the fact view visible again
            View coolFact = fragment.findViewById(R.id.health_cool_fact);
            coolFact.setVisibility(View.VISIBLE);

            if (mTutorialSequence != null) {
                mTutorialSequence.destroy();
                mTutorialSequence = null;
            }

            if (!mAnimatingIntro && !mLabelShownThisSession &&
                    (mLabelSeenCount < 3
                    || sLastData > mTodayMinutes)) {
                startLabelAnimation();
                mLabelShownThisSession = true;
                if (mLabelSeenCount < 3) {
                    mLabelSeenCount++;
                    TutorialUtils.incrementLabelCount(
                        getActivity(),
                        "health_day_label_count");
                }
            } else {
                // Zeroing the caches makes updateDataVisuals fill both bars from empty.
                sLastData = 0;
                sLastYesterdayData = 0;
                animateInCenter(getActivity(), mHandler, fragment, true, haveMetDayGoal());
                updateDataVisuals(fragment, mTodayMinutes, mYesterdayMinutes);
            }
        }
    }

    /**
     * Loads today's and yesterday's healthy minutes off the UI thread and hands them to the
     * fragment on the UI thread.
     */
    private static class DataLoader extends AsyncTask<Object, Object, Integer> {
        /**
         * Weak so a pending query does not keep a stopped fragment alive; both callbacks skip
         * their work once it has been collected.
         */
        private WeakReference<HealthDayFragment> mFragmentRef = null;
        private int mMinutes;
        private int mYesterdayMinutes;

        private DataLoader(HealthDayFragment fragment) {
            mFragmentRef = new WeakReference<HealthDayFragment>(fragment);
        }

        @Override
        protected Integer doInBackground(Object... params) {
            Integer retVal = null;
            HealthDayFragment fragment = mFragmentRef.get();
            if (fragment != null) {
                retVal = 0;
                Database db = Database.getInstance(fragment.getActivity());

                // Requests two days of history ending now; entry 0 is read as today and entry 1 as
                // yesterday, and a missing entry leaves its field at 0.
                ContentValues[] todayDetail = CommonUtils
                    .getDailyStepsHistory(fragment.getActivity(),
                    db, System.currentTimeMillis(), 2);
                if (todayDetail.length > 0) {
                    mMinutes = todayDetail[0].getAsInteger("healthy_minutes");
                    retVal = mMinutes;
                }

                if (todayDetail.length > 1) {
                    mYesterdayMinutes = todayDetail[1].getAsInteger("healthy_minutes");
                }
            }
            return retVal;
        }

        @Override
        protected void onPostExecute(Integer result) {
            HealthDayFragment fragment = mFragmentRef.get();
            if (fragment != null) {
                // Runs on the UI thread, so writing the fragment's fields here needs no
                // synchronisation.
                fragment.mTodayMinutes = mMinutes;
                fragment.mYesterdayMinutes = mYesterdayMinutes;
                // Clearing the reference tells onStop there is nothing left to cancel.
                fragment.mLoader = null;

                // getView can be null here, in which case updateUi does nothing.
                fragment.updateUi(fragment.getView(), fragment.mTodayMinutes,
                    fragment.mYesterdayMinutes);
            }
        }
    }
}
