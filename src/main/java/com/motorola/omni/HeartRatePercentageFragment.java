/*
 * Shows how the day's heart rate splits into resting, normal and active zones, then plays a timed
 * sequence of ring fills and label slides. onStart resets the views and starts a DataLoader whose
 * result goes through updateDataAndUi into the percent and angle fields. The animation is a state
 * machine on mCurrentCenter, moved forward by AnimationSequenceRunnable posts on mHandler. The
 * fill part needs both the first pageNowInView (mAnimationStarted) and the loaded data
 * (mDataReceived), and whichever of the two comes last calls startFillAnimationSequence. onStop
 * cancels the loader and clears all pending posts.
 */
package com.motorola.omni;

import android.animation.ValueAnimator;
import android.app.Fragment;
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
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

public class HeartRatePercentageFragment
        extends Fragment
        implements PageInViewNotifier {

    /**
     * Set in onStart and cleared to null both when its result is delivered and in onStop.
     */
    private DataLoader mLoader = null;

    /**
     * Passed back into each startLoadingFillAnimation call and replaced by its return value, so
     * the three zone fills share one animator slot.
     */
    private ValueAnimator mLoadingFillAnimator;
    /**
     * Created in onStart and nulled in onStop; runnables check it for null so steps already
     * running after a stop post nothing further.
     */
    private Handler mHandler;
    /**
     * Makes only the first pageNowInView after a reset start the sequence; resetUi clears it.
     */
    private boolean mPageSeen;
    /**
     * Set when updateDataAndUi runs; the start state reads it to know whether the fill can begin
     * at once.
     */
    private boolean mDataReceived;
    /**
     * Set by the start state once the page is shown; updateDataAndUi reads it to start the fill if
     * data arrives later.
     */
    private boolean mAnimationStarted;

    // The patient's data in percentage of day for resting, normal and active heart rate.
    private int mRestingPercent = 0;
    private int mNormalPercent = 0;
    private int mActivePercent = 0;

    // The angles in degrees to start heart rate fill progress bars.
    private float mRestingAngle = 0;
    /**
     * Each bar starts where the previous zone ends: normal after the resting sweep and active
     * after resting plus normal.
     */
    private float mNormalAngle = 0;
    private float mActiveAngle = 0;

    private Locale mLocale;

    /**
     * States run in declared order: start, label, label_cleanup, resting, normal, active, finish;
     * finish posts no further step.
     */
    private enum CURRENT_CENTER { start, label, label_cleanup, resting, normal, active, finish }

    private CURRENT_CENTER mCurrentCenter;

    /**
     * Static, and holds the fragment only through a weak reference, so a pending query does not
     * keep a destroyed fragment reachable.
     */
    public static class DataLoader extends AsyncTask<Object, Object, CommonUtils.HRDataItem[]> {
        private WeakReference<HeartRatePercentageFragment> mFragmentRef = null;

        private DataLoader(HeartRatePercentageFragment fragment) {
            mFragmentRef = new WeakReference<HeartRatePercentageFragment>(fragment);
        }

        @Override
        protected void onPreExecute() {
            final HeartRatePercentageFragment fragment = mFragmentRef.get();
            if (fragment != null) {
                // Data not received until after query returns.
                fragment.mDataReceived = false;
            }
        }

        @Override
        protected CommonUtils.HRDataItem[] doInBackground(Object... params) {
            final HeartRatePercentageFragment fragment = mFragmentRef.get();
            if (fragment == null) {
                // The fragment was collected before the query ran, so nothing is loaded.
                return null;
            }
            Database db = Database.getInstance(fragment.getActivity());

            // Loads the samples for the day that contains the current time.
            final CommonUtils.HRDataItem[] data = CommonUtils.getDailyHeartRateData(db, System.currentTimeMillis());

            return data;
        }

        @Override
        protected void onPostExecute(CommonUtils.HRDataItem[] result) {
            final HeartRatePercentageFragment fragment = mFragmentRef.get();
            // Drops the result if the fragment is gone or its view was destroyed, because
            // updateDataAndUi writes into that view.
            if (fragment == null || fragment.getView() == null) {
                return;
            }
            // Cleared first so that onStop does not cancel a task that has already finished.
            fragment.mLoader = null;
            fragment.updateDataAndUi(result);
        }
    }

    /**
     * Each sample counts in at most one zone, and the result is {resting, normal, active} in whole
     * percent. With no usable samples (including an empty array) all three are 0; otherwise they
     * sum to exactly 100.
     */
    public static int[] calculatePercentages(CommonUtils.HRDataItem[] data) {
        // Counts per zone: 0 = resting, 1 = normal, 2 = active.
        final int[] counts = new int[3];
        Arrays.fill(counts, 0);
        int sampleCount = 0;

        for (CommonUtils.HRDataItem dataItem : data) {
            final int value = dataItem.getData();
            // Drop nonsensical results here
            if (value < 40 || value > HeartUtils.HR_ACTIVE_UPPERBOUND) {
                continue;
            }

            // Bounds are tested from the highest down, so a value goes to the highest zone whose
            // lower bound it meets.
            if (value >= HeartUtils.HR_ACTIVE_LOWERBOUND) {
                counts[2]++;
                sampleCount++;
            } else if (value >= HeartUtils.HR_NORMAL_LOWERBOUND) {
                counts[1]++;
                sampleCount++;
            } else if (value >= HeartUtils.HR_RESTING_LOWERBOUND) {
                counts[0]++;
                sampleCount++;
            }
        }

        // Calculate percentages and correct rounding errors so they add up to 100%.
        final int[] percentages;
        // Avoids dividing by zero when every sample was dropped.
        if (sampleCount == 0) {
            percentages = new int[] { 0, 0, 0};
        } else {
            // Integer division truncates; for counts {2, 1, 0} this gives 66, 33 and 0, so the
            // remainder is 1 and resting becomes 67.
            int restingPercent = counts[0] * 100 / sampleCount;
            int normalPercent = counts[1] * 100 / sampleCount;
            int activePercent = counts[2] * 100 / sampleCount;

            // The shortfall is handed out one point at a time to resting, then normal, then
            // active, skipping zones with no samples. For example, counts {1, 1, 1} give 33 each,
            // the remainder is 1, and the result is {34, 33, 33}.
            final int remainder = 100 - restingPercent - normalPercent - activePercent;
            // Each of the three truncations loses less than one point, so the remainder is 0, 1 or
            // 2. At least one count is nonzero here, so the loop below always ends.
            if (remainder > 0) {
                int given = 0;
                // i keeps growing and i % 3 wraps it over the zones; given counts only the points
                // actually handed out.
                for (int i = 0; given < remainder; i++) {
                    if (counts[i % 3] == 0) {
                        continue;
                    }
                    given++;
                    if (i % 3 == 0) {
                        restingPercent++;
                    } else if (i % 3 == 1) {
                        normalPercent++;
                    } else {
                        activePercent++;
                    }
                }
            }

            percentages = new int[] { restingPercent, normalPercent, activePercent};
        }

        return percentages;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_heart_rate_percentage, container, false);
        setLabelBounds(v);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Captured here for NumberFormat in setProgressText.
        mLocale = getResources().getConfiguration().locale;
        // Runs before the loader starts so that stale percentages and visibilities from an earlier
        // start are cleared; it needs the view from onCreateView.
        resetUi();
        mHandler = new Handler();
        mLoader = new DataLoader(this);
        // Uses the thread pool executor so the query does not wait behind other AsyncTasks on the
        // default serial executor.
        mLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStop() {
        if (mLoader != null) {
            // cancel(false) does not interrupt a running query, but a cancelled AsyncTask does not
            // call onPostExecute.
            mLoader.cancel(false);
            mLoader = null;
        }
        OmniAnimationUtils.cleanupAnimator(mLoadingFillAnimator);
        if (mHandler != null) {
            // Drops every pending animation step; with mHandler null the runnable and
            // startAnimations post nothing more.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        super.onStop();
    }

    /** Limits the title label to half of the screen width. **/
    private void setLabelBounds(View v) {
        if (v == null) {
            return;
        }

        final int maxTextWidth = OmniAnimationUtils.getPercentPixelsWidth(getActivity(), 0.5f);
        final TextView titleLabel = (TextView) v.findViewById(R.id.titleLabel);
        titleLabel.setMaxWidth(maxTextWidth);
    }

    private void updateDataAndUi(CommonUtils.HRDataItem[] data) {
        final View v = getView();
        if (v == null) {
            return;
        }
        mDataReceived = true;

        // Example: percentages {50, 30, 20} give angles 270, 450 and 558 degrees.
        int[] percentages = calculatePercentages(data);

        mRestingPercent = percentages[0];
        mNormalPercent = percentages[1];
        mActivePercent = percentages[2];

        mRestingAngle = getAngleFromPercent(0);
        mNormalAngle = getAngleFromPercent(percentages[0]);
        mActiveAngle = getAngleFromPercent(percentages[0] + percentages[1]);

        updateProgressTexts(mRestingPercent, mNormalPercent, mActivePercent);

        // The page was already shown and the start state found no data, so the fill sequence
        // begins here instead.
        if (mAnimationStarted) {
            startFillAnimationSequence();
        }
    }

    private void resetUi() {
        final View v = getView();
        if (v == null) {
            return;
        }
        // Clearing these lets the next pageNowInView replay the whole sequence.
        mPageSeen = false;
        mDataReceived = false;
        mAnimationStarted = false;

        // Manually reset swipeable animation views.
        final View labelView = v.findViewById(R.id.label_container);
        labelView.setAlpha(1f);
        labelView.setVisibility(View.VISIBLE);

        final View percentContainerView = v.findViewById(R.id.restingpercent_container);
        percentContainerView.setAlpha(1f);
        percentContainerView.setVisibility(View.GONE);

        final View focalRestingTextView = v.findViewById(R.id.focal_resting_text);
        focalRestingTextView.setAlpha(1f);
        focalRestingTextView.setVisibility(View.GONE);

        final View focalRestingRangeView = v.findViewById(R.id.focal_resting_range);
        focalRestingRangeView.setAlpha(1f);
        focalRestingRangeView.setVisibility(View.GONE);

        v.findViewById(R.id.focal_normal_text).setVisibility(View.GONE);
        v.findViewById(R.id.focal_active_text).setVisibility(View.GONE);
        v.findViewById(R.id.focal_normal_range).setVisibility(View.GONE);
        v.findViewById(R.id.focal_active_range).setVisibility(View.GONE);

        v.findViewById(R.id.tracker_resting_container).setVisibility(View.GONE);
        v.findViewById(R.id.tracker_normal_container).setVisibility(View.GONE);
        v.findViewById(R.id.tracker_active_container).setVisibility(View.GONE);
        v.findViewById(R.id.bpm_container).setVisibility(View.GONE);

        resetProgressBars(v);
        // Texts show zero percent until data is loaded.
        updateProgressTexts(0, 0, 0);

        // The first runnable posted by startAnimations lands in the start state.
        mCurrentCenter = CURRENT_CENTER.start;
    }

    /** Reset the immediate fill progress bars to 0 and rotation property. **/
    private void resetProgressBars(View v) {
        final ProgressBar restingFillBar =
                (ProgressBar) v.findViewById(R.id.resting_immediate_fill);
        restingFillBar.setRotation(0);
        restingFillBar.setProgress(0);

        final ProgressBar normalFillBar =
                (ProgressBar) v.findViewById(R.id.normal_immediate_fill);
        normalFillBar.setRotation(0);
        normalFillBar.setProgress(0);

        final ProgressBar activeFillBar =
                (ProgressBar) v.findViewById(R.id.active_immediate_fill);
        activeFillBar.setRotation(0);
        activeFillBar.setProgress(0);
    }

    /** Sets progress texts in UI to patient's actual heart rate percentage. **/
    private void setProgressText(int viewResId, float percentage) {
        // Callers have already checked that the view exists.
        final TextView t = (TextView) getView().findViewById(viewResId);
        if (t == null) {
            return;
        }
        // Let NumberFormat do the work for formatting number based on locale.
        final NumberFormat percentFormat = NumberFormat.getPercentInstance(mLocale);
        // The percent format expects a fraction, so 34 is passed as 0.34 and shown with the
        // locale's percent style.
        final String percentageString = percentFormat.format(percentage / 100f);
        t.setText(percentageString);
    }

    private void updateProgressTexts(int restingPercent, int normalPercent, int activePercent) {
        // Each zone has a large focal text and a smaller tracker text; both show the same value.
        setProgressText(R.id.focal_resting_text, restingPercent);
        setProgressText(R.id.tracker_resting_text, restingPercent);
        setProgressText(R.id.focal_normal_text, normalPercent);
        setProgressText(R.id.tracker_normal_text, normalPercent);
        setProgressText(R.id.focal_active_text, activePercent);
        setProgressText(R.id.tracker_active_text, activePercent);
    }

    private float getAngleFromPercent(int percent) {
        // Offset of 270 degrees plus 3.6 degrees per percent.
        final float angle = 270 + 360 * percent / 100f;
        return angle;
    }

    /**
     * Start the animation sequence from its current state.
     */
    private void startAnimations() {
        if (mHandler != null) {
            // Clear any scheduled animation steps
            mHandler.removeCallbacksAndMessages(null);
            // Kick off the animation sequence
            mHandler.post(new AnimationSequenceRunnable());
        }
    }

    /** Race condition where data arrives late so we delay animations. **/
    private void startFillAnimationSequence() {

        // Set before the view check so that the next posted step fades out the title label.
        mCurrentCenter = CURRENT_CENTER.label;

        final View v = getView();
        if (v == null) {
            return;
        }
        final View focalText = v.findViewById(R.id.titleLabel);
        focalText.setVisibility(View.VISIBLE);

        // Waits 1825 ms, the same pause used between the zone steps.
        mHandler.postDelayed(
                new AnimationSequenceRunnable(), 365 + 1000 + 460);
    }

    /** Called when page in view is called and defines what to animate. **/
    @Override
    public void pageNowInView() {
        // Later calls do nothing until resetUi clears mPageSeen.
        if (!mPageSeen) {
            startAnimations();
        }
        mPageSeen = true;
    }

    /** Animates fill bar. **/
    private void animatedCurrentFill(CURRENT_CENTER state) {
        final View v = getView();
        if (v == null) {
            return;
        }

        int barResId;
        int percent;
        float angle;
        switch (state) {
            case resting:
                barResId = R.id.resting_immediate_fill;
                percent = mRestingPercent;
                angle = mRestingAngle;
                break;
            case normal:
                barResId = R.id.normal_immediate_fill;
                percent = mNormalPercent;
                angle = mNormalAngle;
                break;
            case active:
                barResId = R.id.active_immediate_fill;
                percent = mActivePercent;
                angle = mActiveAngle;
                break;
            // States other than the three zones have no bar to fill.
            default:
                return;
        }

        // 1 degree per 5.56 milliseconds seems good. 360 degrees takes 2 seconds.
        // Here we scale total duration by percent of the day (360 degrees).
        final int duration = (int) ((percent / 100f) * 2000);
        // Progress is given in tenths of a percent, so 34 percent becomes 340.
        final float progress = percent * 10;

        final ProgressBar progressBar = (ProgressBar) getView().findViewById(barResId);
        mLoadingFillAnimator = OmniAnimationUtils.startLoadingFillAnimation(mLoadingFillAnimator, progressBar, progress, angle, duration);
    }

    private class AnimationSequenceRunnable
            implements Runnable {

        @Override
        public void run() {
            if (mHandler != null) {
                // Clears other pending steps so that only the step posted below stays queued.
                mHandler.removeCallbacksAndMessages(null);
            }
            switch (mCurrentCenter) {
                case resting:
                    // Slides the resting text and range out and the normal ones in, then fills the
                    // normal bar.
                    if (mHandler != null) {
                        // First cross slide labels and text.
                        OmniAnimationUtils.crossSlideViews(
                                getActivity(), mHandler, getView(),
                                R.id.focal_resting_text,
                                R.id.focal_normal_text);
                        OmniAnimationUtils.crossSlideViews(
                                getActivity(), mHandler, getView(),
                                R.id.focal_resting_range,
                                R.id.focal_normal_range);

                        // Fill in the normal element
                        mCurrentCenter = CURRENT_CENTER.normal;
                        animatedCurrentFill(mCurrentCenter);

                        // Post next animation task
                        mHandler.postDelayed(
                                new AnimationSequenceRunnable(),365 + 1000 + 460);
                    }
                    break;
                case normal:
                    // Slides the normal text and range out and the active ones in, then fills the
                    // active bar.
                    if (mHandler != null) {
                        // First cross slide labels and text.
                        OmniAnimationUtils.crossSlideViews(
                                getActivity(), mHandler, getView(),
                                R.id.focal_normal_text,
                                R.id.focal_active_text);
                        OmniAnimationUtils.crossSlideViews(
                                getActivity(), mHandler, getView(),
                                R.id.focal_normal_range,
                                R.id.focal_active_range);

                        // Fill in the active element
                        mCurrentCenter = CURRENT_CENTER.active;
                        animatedCurrentFill(mCurrentCenter);

                        // Post next animation task
                        mHandler.postDelayed(
                                new AnimationSequenceRunnable(),365 + 1000 + 460);
                    }
                    break;
                case active:
                    // Passing -1 as the incoming view only slides the active text and range out.
                    if (mHandler != null) {
                        // Fade out labels and text.
                        OmniAnimationUtils.crossSlideViews(
                                getActivity(), mHandler, getView(),
                                R.id.focal_active_text, -1);
                        OmniAnimationUtils.crossSlideViews(
                                getActivity(), mHandler, getView(),
                                R.id.focal_active_range, -1);

                        mCurrentCenter = CURRENT_CENTER.finish;

                        // Post next animation task
                        mHandler.postDelayed(
                                new AnimationSequenceRunnable(),165);
                    }
                    break;
                // Reached once per reset via pageNowInView; if data is not loaded yet,
                // updateDataAndUi starts the fill later.
                case start:
                    // Defer fill sequence until data is received.
                    mAnimationStarted = true;
                    if (mDataReceived) {
                        startFillAnimationSequence();
                    }
                    break;
                case label:
                    // Slides the title out with nothing in its place, then waits 165 ms before
                    // swapping containers.
                    OmniAnimationUtils.crossSlideViews(
                            getActivity(), mHandler, getView(),
                            R.id.titleLabel, -1);
                    mCurrentCenter = CURRENT_CENTER.label_cleanup;
                    mHandler.postDelayed(
                            new AnimationSequenceRunnable(),165);
                    break;
                case label_cleanup:
                    // Swaps the label container for the percent container, slides the resting text
                    // and range in, and fills the resting bar.
                    final View labelContainer = getView().findViewById(R.id.label_container);
                    labelContainer.setVisibility(View.GONE);
                    final View percentContainer = getView().findViewById(R.id.restingpercent_container);
                    percentContainer.setVisibility(View.VISIBLE);
                    // First cross slide labels and text.
                    OmniAnimationUtils.crossSlideViews(
                            getActivity(), mHandler, getView(),
                            -1,
                            R.id.focal_resting_text);
                    OmniAnimationUtils.crossSlideViews(
                            getActivity(), mHandler, getView(),
                            -1,
                            R.id.focal_resting_range);

                    mCurrentCenter = CURRENT_CENTER.resting;
                    animatedCurrentFill(mCurrentCenter);

                    mHandler.postDelayed(
                            new AnimationSequenceRunnable(), 365 + 1000 + 460);
                    break;
                case finish:
                    // Last state: swaps the percent container for the bpm container and slides in
                    // the three tracker rows; it posts no further step, so the sequence stops
                    // here.
                    if (mHandler != null) {
                        final View percentContainer2 = getView().findViewById(R.id.restingpercent_container);
                        percentContainer2.setVisibility(View.GONE);
                        final View bpmContainer = getView().findViewById(R.id.bpm_container);
                        bpmContainer.setVisibility(View.VISIBLE);
                        // Labels and text slide in.
                        OmniAnimationUtils.crossSlideViews(
                                getActivity(), mHandler, getView(),
                                -1, R.id.tracker_resting_container);
                        OmniAnimationUtils.crossSlideViews(
                                getActivity(), mHandler, getView(),
                                -1, R.id.tracker_normal_container);
                        OmniAnimationUtils.crossSlideViews(
                                getActivity(), mHandler, getView(),
                                -1, R.id.tracker_active_container);
                    }
                    break;
            }
        }
    }
}
