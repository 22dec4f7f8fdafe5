package com.motorola.omni;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.motorola.omni.common.CommonDB;
import com.motorola.omni.common.CommonUtils;

/**
 * Daily card showing today's steps and distance. The last shown values are kept in statics so a
 * new instance starts its bars where the previous one left them.
 */
public class StepsDistanceFragment extends DailyCounterCardFragment {
    private Cursor mCursor = null;
    private int mTodaySteps = 0;
    private int mYesterdaySteps = 0;
    private int mTodayDistance = 0;
    /**
     * Static so the values outlive the fragment. They are written only through updateLastValue and
     * updateLastYesterdayValue.
     */
    private static int sLastUpdatedValue;
    private static int sLastYesterdayValue; // Used to animate various changes
    private static boolean sYesterdayBarAnimated = false;
    /**
     * Set when the label sequence starts and never reset in this class, so it lasts as long as the
     * process.
     */
    private static boolean sLabelSeenToday = false;
    private CommonDB.Observer mCursorObserver = null;
    private AsyncTask mCursorLoader = null;

    private int mLabelSeenCount;
    private boolean mLabelShownThisSession;

    /**
     * Static, reloaded from Utils in every onCreate.
     */
    private static int sMaxSteps;
    private static int sMaxDistance;

    private Handler mHandler;

    private int mCurrentCenter;
    /**
     * Intro flip steps. INITIAL flips once, FIRST_FLIP flips back and makes the center tappable,
     * and COMPLETE does nothing.
     */
    private enum CenterSwapAnimationState {
        INITIAL,
        FIRST_FLIP,
        COMPLETE,
    }
    private CenterSwapAnimationState mCurrentCenterSwapAnimState;
    private boolean mIntroCenterSwapStarted;
    private boolean mAnimatingIntro;
    // The units are read once when the fragment is created.
    private boolean mImperialUnits = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sMaxSteps = Utils.getMaxSteps(getActivity());
        sMaxDistance = Utils.getMaxDistance(getActivity());
        mImperialUnits = !SettingsManager.getInstance().isMetricSystem(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_steps_distance, container, false);

        // Setup the graph views
        ((ImageView) view.findViewById(R.id.background)).setImageResource(R.drawable.steps_distance_background);

        ProgressBar pb = (ProgressBar) view.findViewById(R.id.main_progress);
        pb.setProgressDrawable(getResources().getDrawable(R.drawable.steps_success_progress));

        pb = (ProgressBar) view.findViewById(R.id.secondary_progress);
        pb.setProgressDrawable(getResources().getDrawable(R.drawable.steps_yesterday_progress));

        TextView label = (TextView) view.findViewById(R.id.steps_label);
        label.setText(R.string.label_steps);

        label = (TextView) view.findViewById(R.id.distance_label);
        label.setText(mImperialUnits ? R.string.label_miles :
                R.string.label_kilometers);

        // Each label is capped at the width getPercentPixelsWidth returns for 0.5.
        setLabelBounds(view);

        // get secondary bar
        pb = (ProgressBar) view.findViewById(R.id.secondary_progress);
        pb.setProgressDrawable(getResources().getDrawable(R.drawable.steps_yesterday_progress_done));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // start loading the cursor
        loadCursor(false);

        // setup a Handler to asynchronously handle callbacks for the class
        mHandler = new Handler();

        // always start with the front
        mCurrentCenter = 0;
        CenterSwapUtils.setCenterViews(getView(), mCurrentCenter);

        // The intro flags are cleared on every start so the intro can run again after a stop.
        mCurrentCenterSwapAnimState = CenterSwapAnimationState.INITIAL;
        mIntroCenterSwapStarted = false;
        mAnimatingIntro = false;

        // the label has not been shown yet this session
        mLabelShownThisSession = false;

        // see how many times the big label has been shown already
        mLabelSeenCount = TutorialUtils.getLabelCount(getActivity(),
                "step_day_label_count");

        // reset the bar ui to use the most recent stat used
        resetBarUi();
    }

    @Override
    public void onStop() {
        // Pending runnables are dropped first so none touches the views after stop. The loader is
        // cancelled before the cursor is released, so onPostExecute cannot store a new cursor
        // afterwards.
        if (null != mHandler) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        cleanupAnimators();
        if (null != mCursorLoader) {
            mCursorLoader.cancel(false);
            mCursorLoader = null;
        }
        releaseCursor();
        super.onStop();
    }

    private void setLabelBounds(View view) {
        if (null != view) {
            int maxWidth = OmniAnimationUtils.getPercentPixelsWidth(getActivity(), 0.5f);
            TextView label = (TextView) view.findViewById(R.id.main_label);
            label.setMaxWidth(maxWidth);
            label = (TextView) view.findViewById(R.id.steps_label);
            label.setMaxWidth(maxWidth);
            label = (TextView) view.findViewById(R.id.distance_label);
            label.setMaxWidth(maxWidth);
            label = (TextView) view.findViewById(R.id.current_max_label);
            label.setMaxWidth(maxWidth);
            label = (TextView) view.findViewById(R.id.secondary_label);
            label.setMaxWidth(maxWidth);
        }
    }

    /**
     * The observer is unregistered before the close so no change callback arrives for a closed
     * cursor. Does nothing when no cursor is held.
     */
    private void releaseCursor() {
        if (mCursor != null) {
            if (mCursorObserver != null) {
                mCursor.unregisterContentObserver(mCursorObserver);
                mCursorObserver.stop();
                mCursorObserver = null;
            }
            mCursor.close();
            mCursor = null;
        }
    }

    /**
     * With reload false, the first load of a start asks getDailyStepsHistory for 2 days so
     * yesterday's steps are known. With reload true, it asks for 1 day and keeps the stored
     * yesterday value. cancel(false) lets a running query finish, and its cursor is then closed in
     * onCancelled.
     */
    private void loadCursor(final boolean reload) {
        // always cancel first so the most recently-requested load is the
        // only outstanding query
        if (null != mCursorLoader) {
            mCursorLoader.cancel(false);
        }

        mCursorLoader = new AsyncTask<Context, Object, Cursor>() {

            private int todaySteps = 0;
            private int yesterdaySteps = 0;
            private int todayDistance = 0;

            @Override
            protected Cursor doInBackground(Context... params) {
                Context context = params[0];
                long now = System.currentTimeMillis();
                ContentValues values[] = CommonUtils.getDailyStepsHistory(context,
                        Database.getInstance(context), now, reload ? 1 : 2);
                // Missing days leave the counts at 0. An empty history gives 0 for today,
                // yesterday and distance.
                if (values.length > 0) {
                    todaySteps = values[0].getAsInteger("steps");
                    todayDistance = values[0].getAsInteger("distance");
                }

                if (values.length > 1) {
                    yesterdaySteps = values[1].getAsInteger("steps");
                }

                Database database = Database.getInstance(context);
                // Latest steps row at or before now. Its values are not read; the cursor is kept
                // only to carry the change observer.
                return database.query("steps",
                        new String[] { "steps", "distance"},
                        "timestamp" + " <= " + Long.toString(now) + " ORDER BY " +
                                "timestamp" + " DESC LIMIT 1");
            }

            // onPostExecute is not called for a cancelled task, so the cursor it produced must be
            // closed here.
            @Override
            protected void onCancelled(Cursor cursor) {
                if (null != cursor) {
                    cursor.close();
                }
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                // Cleared first so the next loadCursor does not cancel a task that has already
                // finished.
                mCursorLoader = null;

                // A reload fetched only one day, so yesterdaySteps is still 0 and must not
                // overwrite the stored value.
                if (!reload) {
                    mYesterdaySteps = yesterdaySteps;
                }
                mTodaySteps = todaySteps;
                mTodayDistance = todayDistance;

                // hold on to the cursor in case we ever need an up-to-date
                // daily steps or distance value
                mCursor = cursor;

                // register an observer to keep up-to-date with data changes
                if (null != mCursor) {
                    // A new observer is made for each delivered cursor. releaseCursor drops the
                    // old one before every reload.
                    mCursorObserver = new CursorObserver();
                    mCursor.registerContentObserver(mCursorObserver);
                }

                // update the ui once the cursor is loaded if the fragment's
                // view has been created
                if (null != getView()) {
                    refreshUi();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
    }

    /**
     * Puts the bars back at the static last values without animation. Needs the view, which exists
     * by onStart.
     */
    private void resetBarUi() {
        // main bar
        ProgressBar pb = (ProgressBar) getView().findViewById(R.id.main_progress);
        setAdjustedValues(pb, sLastUpdatedValue, sMaxSteps);

        pb = (ProgressBar) getView().findViewById(R.id.secondary_progress);
        setAdjustedValues(pb, sLastYesterdayValue, sMaxSteps);

        // check for an overage bar
        if (sLastUpdatedValue > sMaxSteps) {
            setOverage(sLastUpdatedValue, sMaxSteps);
        }
    }

    /**
     * Any data change drops the cursor and reloads with reload true, so yesterday's value is kept.
     */
    private class CursorObserver extends CommonDB.Observer {
        @Override
        public void onContentChange(boolean selfChange, Uri uri) {
            releaseCursor();

            // reload the cursor to get the new step and distance values
            loadCursor(true);
        }
    }

    /**
     * Last step of the label sequence. Slides out yesterday's value and label, then fills today's
     * bar.
     */
    private class YesterdayLabelSequenceRunnable implements Runnable {
        @Override
        public void run() {
            // slide out the yesterday value
            OmniAnimationUtils.crossSlideViews(getActivity(), mHandler, getView(),
                    R.id.secondary_value, -1);

            // secondary label
            OmniAnimationUtils.crossSlideViews(getActivity(), mHandler, getView(),
                    R.id.secondary_label, -1);

            // end the label sequence
            finishLabelSequence();
        }
    }

    /**
     * Runs 3.3 s after the sequence starts. Yesterday's part runs only if it had steps; otherwise
     * today's bar fills at once.
     */
    private class CurrentMaxLabelSequenceRunnable implements Runnable {
        @Override
        public void run() {
            // slide out the current max value
            OmniAnimationUtils.crossSlideViews(getActivity(), mHandler, getView(),
                    R.id.current_max_value, -1);

            // slide out the current max label
            OmniAnimationUtils.crossSlideViews(getActivity(), mHandler, getView(),
                    R.id.current_max_label, -1);

            // check to see if yesterday is zero
            if (mYesterdaySteps > 0) {
                // do the same label sequence for yesterday
                animateYesterdayLabelSequence(true);
            } else {
                finishLabelSequence();
            }
        }
    }

    /**
     * Each run advances one state. INITIAL posts the next run 3 s later, so the intro flips out
     * and back before the center becomes tappable.
     */
    private class CenterSwapRunnable implements Runnable {
        @Override
        public void run() {
            switch(mCurrentCenterSwapAnimState) {
                case INITIAL:
                    mCurrentCenter = CenterSwapUtils.swapCenter(getActivity(), mHandler,
                            getView(), mCurrentCenter);

                    mCurrentCenterSwapAnimState = CenterSwapAnimationState.FIRST_FLIP;
                    postDelayedCenterSwap();
                    break;
                case FIRST_FLIP:
                    mCurrentCenter = CenterSwapUtils.swapCenter(getActivity(), mHandler,
                            getView(), mCurrentCenter);

                    mCurrentCenterSwapAnimState = CenterSwapAnimationState.COMPLETE;

                    // set click listener after animation complete
                    View changeView = getView().findViewById(R.id.change);
                    changeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mCurrentCenter = CenterSwapUtils.swapCenter(getActivity(), mHandler,
                                    getView(), mCurrentCenter);
                        }
                    });
                    break;
                case COMPLETE:
                default:
                    break;
            }
        }
    }

    private void performHapticCheck(int steps, int maxSteps) {
        int condition = HapticUtils.checkStepsCondtion(steps, maxSteps);
        long[] hapticDuration = HapticUtils.getPatternPerCondition(condition);
        HapticUtils.vibrate(getActivity(), hapticDuration);
    }

    private void refreshUi() {
        View view = getView();
        if (null != view) {
            // update step and distance values
            updateText();

            if (!mAnimatingIntro) {
                // The label sequence runs at most once per session. It runs if it was seen fewer
                // than 3 times, if the stored value exceeds today's count, or if it was not seen
                // today and the stored value is 0.
                if (!mLabelShownThisSession
                        && (mLabelSeenCount < 3
                        || sLastUpdatedValue > mTodaySteps
                        || (!sLabelSeenToday
                        && 0 == sLastUpdatedValue))) { // label never seen today or need to fix stats
                    startLabelSequence();
                } else {
                    // The intro flip is scheduled only once per start.
                    if (!mIntroCenterSwapStarted) {
                        postDelayedCenterSwap();
                    }
                    // handle any changes to the main bar
                    if (mTodaySteps != sLastUpdatedValue) {
                        // Bars animate only when today's count differs from the stored value.
                        updateUi(getActivity(), mHandler, sMaxSteps, mTodaySteps, mYesterdaySteps,
                                sLastUpdatedValue, sLastYesterdayValue);
                    }
                }
            }
        }
    }

    private void updateText() {
        View view = getView();
        if (null != view) {
            // set the text to the new value
            TextView stepsFact = (TextView) view.findViewById(R.id.step_fact);
            // check to see if the resources need to change for the text size
            float primary_text_size = CenterSwapUtils.getScaledPrimaryTextSize(
                    getResources(), mTodaySteps);
            stepsFact.setTextSize(TypedValue.COMPLEX_UNIT_PX, primary_text_size);
            // Zero steps shows a fixed string instead of a number.
            stepsFact.setText((mTodaySteps > 0) ? Utils.commaFormatNumber(mTodaySteps) :
                    getString(R.string.steps_none));

            // update the distance card
            TextView distance = (TextView) view.findViewById(R.id.distance_fact);
            String distStr = getConvertedDistanceString(mTodayDistance);
            distance.setText(distStr);
        }
    }

    private void postDelayedCenterSwap() {
        if (null != mHandler) {
            // The center swap starts 3 s after this call.
            mHandler.postDelayed(new CenterSwapRunnable(), 3000L);
        }
        mIntroCenterSwapStarted = true;
    }

    /**
     * Timeline: the max value shows now and slides out 3.3 s later. If yesterday had steps, its
     * bar fills and its label slides out 3 s after that. Then today's bar fills and the center
     * slides back in.
     */
    private void startLabelSequence() {
        // to prevent recursive calling on async queries, only allow at most
        // one label call per session
        mLabelShownThisSession = true;

        // the label has been seen
        sLabelSeenToday = true;

        // make sure the bars are clear
        clearBars();

        final View contentView = getView();
        if (null != contentView) {
            // set the text values in the views
            TextView maxSteps = (TextView) contentView.findViewById(R.id.current_max_value);
            if (null != maxSteps) {
                maxSteps.setText(Utils.commaFormatNumber(sMaxSteps));
            }
            maxSteps = (TextView) contentView.findViewById(R.id.secondary_value);
            if (null != maxSteps) {
                maxSteps.setText(Utils.commaFormatNumber(mYesterdaySteps));
            }

            // see if the handler is ready
            if (null != mHandler) {
                // set the flag indicating the intro sequence started
                mAnimatingIntro = true;

                // hide the center of the card
                View flip = getView().findViewById(R.id.change);
                flip.setVisibility(View.GONE);

                // show the current max value and label
                View label = contentView.findViewById(R.id.current_max_value);
                label.setVisibility(View.VISIBLE);
                label = contentView.findViewById(R.id.current_max_label);
                label.setVisibility(View.VISIBLE);

                // schedule the next call to progress through the sequence
                mHandler.postDelayed(new CurrentMaxLabelSequenceRunnable(), 3300);
            }

            // increment the label count so eventually the label won't be
            // brought up except for special circumstance
            if (mLabelSeenCount < 3) {
                // The count stops at 3, the threshold refreshUi checks against.
                mLabelSeenCount += 1;
                TutorialUtils.incrementLabelCount(getActivity(),
                        "step_day_label_count");
            }
        }
    }

    private void finishLabelSequence() {
        // animate the Today bar
        ProgressBar pb = (ProgressBar) getView().findViewById(R.id.main_progress);
        // Today's bar fills from 0. The overage or haptic check waits the same duration so it
        // follows the fill.
        int duration = getAnimationDuration(mTodaySteps, sMaxSteps);
        setAdjustedValuesWithAnimation(mLoadingMainBarAnimator, pb, 0, mTodaySteps, sMaxSteps, duration);

        // after the bar completes filling, check for an overage
        if (mTodaySteps > sMaxSteps) {
            // don't display the overage
            clearOverageBar();

            // post an additional runnable if there is an overage to see
            // the animation after the bar is done filling
            if (mHandler != null) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setOverageWithAnimation(mOverageAnimator, mTodaySteps, sMaxSteps);
                    }
                }, duration);
            }
        } else if (null != mHandler) {
            // perform haptic checks after animation done
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    performHapticCheck(mTodaySteps, sMaxSteps);
                }
            }, duration);
        }
        // update the last updated value to be the correct current steps value
        updateLastValue(mTodaySteps);

        // animate the main label slider in
        CenterSwapUtils.animateInCenter(getActivity(), mHandler, getView(),
                mCurrentCenter);
        // Scheduled here because refreshUi skips the swap while a label sequence runs.
        postDelayedCenterSwap();

        // label is finished animating
        mAnimatingIntro = false;
    }

    /**
     * With true the views slide in; with false crossSlideViews is given -1 as the first view id.
     * Either way, yesterday's bar fills from 0.
     */
    private void animateYesterdayLabelSequence(boolean slideKeynoteIn) {
        if (slideKeynoteIn) {
            OmniAnimationUtils.slideInView(getActivity(),
                    mHandler, getView(), R.id.secondary_value);

            OmniAnimationUtils.slideInView(getActivity(),
                    mHandler, getView(), R.id.secondary_label);
        } else {
            // secondary value
            OmniAnimationUtils.crossSlideViews(getActivity(), mHandler, getView(),
                    -1, R.id.secondary_value);

            // secondary label
            OmniAnimationUtils.crossSlideViews(getActivity(), mHandler, getView(),
                    -1, R.id.secondary_label);
        }

        // animate the yesterday bar
        ProgressBar pb = (ProgressBar) getView().findViewById(R.id.secondary_progress);
        int duration = getAnimationDuration(mYesterdaySteps, sMaxSteps);
        setAdjustedValuesWithAnimation(mLoadingSecondaryBarAnimator, pb, 0, mYesterdaySteps,
                sMaxSteps, duration);

        // register that yesterday has been animated
        updateYesterdayBarAnimated(true);

        // update the last yesterday value
        updateLastYesterdayValue(mYesterdaySteps);

        // get ready for the next section
        mHandler.postDelayed(new YesterdayLabelSequenceRunnable(), 3000);
    }

    /**
     * Meters to miles for imperial units, otherwise meters / 1000. For example, 2500 becomes 2.5
     * before formatting.
     */
    private String getConvertedDistanceString(final int distance) {
        // Get the preferred units for distance
        float distInPrefMeasurement = mImperialUnits ?
                Utils.convertMetersToMiles(distance) : ((float) distance / (float) 1000);

        return Utils.convertFloatTo2fString(distInPrefMeasurement);
    }

    /**
     * These overrides write the statics, so the values survive into the next instance.
     */
    @Override
    protected void updateLastYesterdayValue(int newValue) {
        sLastYesterdayValue = newValue;
    }

    @Override
    protected void updateLastValue(int newValue) {
        sLastUpdatedValue = newValue;
    }

    @Override
    protected void updateYesterdayBarAnimated(boolean newValue) {
        sYesterdayBarAnimated = newValue;
    }

    @Override
    protected boolean getYesterdayBarAnimated() {
        return sYesterdayBarAnimated;
    }

    /**
     * Haptic feedback for bar animations outside the label sequence, which posts its own check.
     */
    @Override
    protected void updateAfterAnimation() {
        // after bar animation ends, perform haptic check
        performHapticCheck(mTodaySteps, sMaxSteps);
    }
}
