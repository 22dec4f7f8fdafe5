/*
 * Shows one day's calories as a ring of progress bars with a center text that cycles between four
 * value/label pairs. onStart first paints the static last values, then loadCursor reads today's
 * and yesterday's figures on a background thread; onPostExecute stores them in fields, registers a
 * CursorObserver that reloads on change, and calls refreshUi. refreshUi picks one path: a one-time
 * tutorial, a label sequence stepped by LabelIntroRunnable, a center swap stepped by
 * CenterSwapRunnable, or a plain bar update. Both stepped sequences run on mHandler at 3 s
 * intervals, hold mAnimatingIntro while running, and finish by enabling tap-to-swap and copying
 * current values into the static last values that later animations start from. onStop drops
 * pending callbacks, cancels the loader and closes the cursor.
 */
package com.motorola.omni;

import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.motorola.omni.common.CommonDB;
import com.motorola.omni.common.CommonUtils;

/**
 * pageNowInView is empty; onTutorialCompleted is what continues the flow once the tutorial stage
 * ends.
 */
public class CaloriesFragment extends Fragment implements PageInViewNotifier, TutorialSequence.OnCompleteListener {

    /**
     * Created in onStart and nulled in onStop; every delayed step checks it for null first, so
     * nothing new is scheduled after onStop, and removeCallbacksAndMessages drops what was already
     * pending.
     */
    private Handler mHandler;
    private TutorialSequence mTutorialSequence;
    /**
     * swapCenter returns the next state instead of storing it, so every caller must assign the
     * result back here or the next swap repeats the same transition.
     */
    private CenterText mCurrentCenter;
    /**
     * Reset in onStart; set by startLabelSequence so the label sequence runs at most once between
     * onStart and onStop even though refreshUi runs on every data reload.
     */
    private boolean mLabelShownThisSession;

    /**
     * Read from the "cal_day_label_count" preference; while it is below 3 the label sequence runs
     * on each start, and startLabelSequence raises it by one, stopping at 3.
     */
    private int mLabelSeenCount;

    /**
     * Step of the label sequence; LabelIntroRunnable reads it, performs that step, then sets the
     * next one before rescheduling itself.
     */
    private LabelIntroAnimationState mCurrentLabelAnimationState;

    /**
     * True from the start of either stepped sequence until its last step; while set, refreshUi
     * only updates text and onTutorialCompleted does nothing, so reloads never redraw bars
     * mid-animation.
     */
    private boolean mAnimatingIntro;
    /**
     * Also set by startLabelSequence, so once the label sequence has run, later refreshes go
     * straight to plain updates instead of starting the center swap too.
     */
    private boolean mIntroCenterSwapStarted;
    private CenterSwapAnimationState mCurrentCenterSwapAnimState;

    private static boolean sYesterdayBarAnimated = false;
    /**
     * Static, so it outlives this fragment instance; while false and sLastActiveCal is 0,
     * refreshUi prefers the label sequence. startLabelSequence sets it true.
     */
    private static boolean sLabelSeenToday = false;

    // RMR Total Calories for a Day
    private static int sDayRMRTotal;
    // Last Active Cal Value
    private static int sLastActiveCal;
    // Last RMR Value
    private static int sLastRMRCal;
    // Last RMR Target Value
    private static int sLastRMRTarget;
    // Last yesterday value
    private static int sLastYesterdayCal;
    // Max Number of Calories (max active calories plus the daily RMR total)
    private static int sMaxCalories;

    // Data Cursor
    private Cursor mCursor = null;

    // Current cal value
    private int mTodayCalories = 0;
    // RMR Value
    private int mTodayRMRCalories = 0;
    // RMR Target Cal Value
    private int mTodayRMRTarget = 0;
    // Current yesterday value
    private int mYesterdayCalories = 0;

    // Cursor Observer
    private CommonDB.Observer mCursorObserver = null;
    // Thread handling cursor loading
    private AsyncTask<?, ?, ?> mCursorLoader = null;

    /**
     * Handed to OmniAnimationUtils when a bar fill starts and released by cleanupAnimators from
     * onStop.
     */
    private ValueAnimator mYesterdayAnimator;
    private ValueAnimator mTodayRMRAnimator;
    private ValueAnimator mActiveAnimator;
    private ValueAnimator mRMRTotalAnimator;

    /**
     * Shows the overage arc and sets its rotation at once, with no animation; a null view makes
     * this a no-op.
     */
    protected static void setOverage(View view, int newCals, int maxCals) {
        if (view != null) {
            View overageView = view.findViewById(R.id.calories_overage);
            overageView.setVisibility(View.VISIBLE);
            float overageRotation = calculateOverageRotation(newCals, maxCals);
            overageView.setRotation(overageRotation);
        }
    }

    /**
     * Rotation is the share of calories above the maximum, as degrees of a full turn. Example:
     * newCals 3000, maxCals 2400 gives overage 600, 600/2400 = 0.25, so 90 degrees; at or below
     * the maximum it is 0. More than double the maximum goes past 360. With maxCals 0 the float
     * division yields infinity or NaN rather than throwing.
     */
    private static float calculateOverageRotation(int newCals, int maxCals) {
        float overageRotation = 0;
        int overageVal = newCals - maxCals;
        if (overageVal < 0) {
            overageRotation = 0;
        } else {
            float overageDivide = ((float)overageVal) / maxCals;
            float RotationDeg = 360 * overageDivide;
            overageRotation = RotationDeg;
        }

        return overageRotation;
    }

    /**
     * 2500 ms per full turn, clamped to 0..5000 ms. Example: 0 to 90 degrees gives 2500 × 0.25 =
     * 625 ms; turning backwards gives a negative value and so 0 ms.
     */
    private static int getRotationDuration(int oldRotation, int newRotation) {

        float retVal = 2500 * ((float)(newRotation - oldRotation) / 360);
        if (retVal < 0) retVal = 0;
        if (retVal > 5000) retVal = 5000;
        return (int)retVal;
    }

    /**
     * Order used by swapCenter: RMR_PROGRESS, ACTIVE_PROGRESS, TOTAL_CALORIES, DAILY_RMR, then
     * back to RMR_PROGRESS.
     */
    private static enum CenterText {
        RMR_PROGRESS,
        ACTIVE_PROGRESS,
        TOTAL_CALORIES,
        DAILY_RMR
    }

    /**
     * Steps of CenterSwapRunnable; COMPLETE has no case there, so a run in that state does
     * nothing.
     */
    private static enum CenterSwapAnimationState {
        INITIAL,
        FIRST_FLIP,
        SECOND_FLIP,
        COMPLETE
    }

    /**
     * Steps of LabelIntroRunnable; TOTAL moves to YESTERDAY only when yesterday has calories,
     * otherwise it goes straight to FIRST_FLIP.
     */
    private static enum LabelIntroAnimationState {
        INITIAL,
        TOTAL,
        YESTERDAY,
        FIRST_FLIP,
        SECOND_FLIP,
        COMPLETE
    }

    /**
     * Makes the chosen content/label pair visible and three other pairs invisible, instantly, with
     * no sliding. Views that are not found are skipped.
     */
    public static void setCenterViews(View parent, CenterText showContent) {

        int inContentViewId = 0;
        int inLabelViewId = 0;
        int outContent1ViewId = 0;
        int outLabel1ViewId = 0;
        int outContent2ViewId = 0;
        int outLabel2ViewId = 0;
        int outContent3ViewId = 0;
        int outLabel3ViewId = 0;

        switch (showContent) {
            case RMR_PROGRESS: {
                inContentViewId = R.id.calories_rmr;
                inLabelViewId = R.id.calories_rmr_label;
                outContent1ViewId = R.id.calories_active;
                outLabel1ViewId = R.id.calories_active_label;
                outContent2ViewId = R.id.calories_max;
                outLabel2ViewId = R.id.calories_max_label;
                outContent3ViewId = R.id.calories_out_total;
                outLabel3ViewId = R.id.calories_out_total_label;
                break;
            }
            case ACTIVE_PROGRESS: {
                inContentViewId = R.id.calories_active;
                inLabelViewId = R.id.calories_active_label;
                outContent1ViewId = R.id.calories_rmr;
                outLabel1ViewId = R.id.calories_rmr_label;
                outContent2ViewId = R.id.calories_max;
                outLabel2ViewId = R.id.calories_max_label;
                outContent3ViewId = R.id.calories_out_total;
                outLabel3ViewId = R.id.calories_out_total_label;
                break;
            }
            case TOTAL_CALORIES: {
                inContentViewId = R.id.calories_max;
                inLabelViewId = R.id.calories_max_label;
                outContent1ViewId = R.id.calories_rmr;
                outLabel1ViewId = R.id.calories_rmr_label;
                outContent2ViewId = R.id.calories_active;
                outLabel2ViewId = R.id.calories_active_label;
                outContent3ViewId = R.id.calories_out_total;
                outLabel3ViewId = R.id.calories_out_total_label;
                break;
            }
            // DAILY_RMR has no case, so asking for it returns here and leaves every view as it
            // was.
            default: {
                return;
            }
        }

        // Each lookup is null-checked, so a layout missing one of these ids changes only the views
        // that exist.
        View inContentView =
                parent.findViewById(inContentViewId);
        if (inContentView != null) {
            inContentView.setVisibility(View.VISIBLE);
        }
        View inLabelView =
                parent.findViewById(inLabelViewId);
        if (inLabelView != null) {
            inLabelView.setVisibility(View.VISIBLE);
        }
        View outContent1View =
                parent.findViewById(outContent1ViewId);
        if (outContent1View != null) {
            outContent1View.setVisibility(View.INVISIBLE);
        }
        View outLabel1View =
                parent.findViewById(outLabel1ViewId);
        if (outLabel1View != null) {
            outLabel1View.setVisibility(View.INVISIBLE);
        }
        View outContent2View =
                parent.findViewById(outContent2ViewId);
        if (outContent2View != null) {
            outContent2View.setVisibility(View.INVISIBLE);
        }
        View outLabel2View =
                parent.findViewById(outLabel2ViewId);
        if (outLabel2View != null) {
            outLabel2View.setVisibility(View.INVISIBLE);
        }
        View outContent3View =
                parent.findViewById(outContent3ViewId);
        if (outContent3View != null) {
            outContent3View.setVisibility(View.INVISIBLE);
        }
        View outLabel3View =
                parent.findViewById(outLabel3ViewId);
        if (outLabel3View != null) {
            outLabel3View.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_calories, container, false);

        // Static and rewritten on every view creation, so all instances share it. Example: a daily
        // RMR of 1500 gives 1.3 × 1500 = 1950.
        sDayRMRTotal = (int) (1.3f * (float) CommonUtils.getDailyRmrCalories(getActivity()));

        // Full scale of every bar on the ring. Example: an active target of 500 plus a
        // sDayRMRTotal of 1950 gives 2450.
        sMaxCalories =   Utils.getMaxCalories(getActivity()) + sDayRMRTotal;

        setLabelBounds(view);

        ProgressBar bar = (ProgressBar) view.findViewById(R.id.calories_yesterday);
        bar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_04_yellow));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs before the load so the previous numbers appear at once instead of zeros; getView is
        // already set here because onCreateView has returned.
        resetUi();

        // Load calories
        loadCursor(false);

        // Init state
        mHandler = new Handler();
        // Every start begins on the RMR pair, so the center swap sequence always leaves from
        // RMR_PROGRESS.
        mCurrentCenter = CenterText.RMR_PROGRESS;
        setCenterViews(getView(), mCurrentCenter);

        // Per-session flags are reset so the refreshUi that follows the load can choose a sequence
        // again.
        mCurrentCenterSwapAnimState = CenterSwapAnimationState.INITIAL;
        mCurrentLabelAnimationState = LabelIntroAnimationState.INITIAL;
        mIntroCenterSwapStarted = false;
        mAnimatingIntro = false;
        mLabelShownThisSession = false;

        // Read after loadCursor starts, but onPostExecute is posted to the main thread and so runs
        // only after onStart returns, which means refreshUi sees this count.
        mLabelSeenCount = TutorialUtils.getLabelCount(getActivity(), "cal_day_label_count");
    }

    @Override
    public void onStop() {
        if (mHandler != null) {
            // A null token removes every pending runnable, including sequence steps, delayed bar
            // fills and haptic checks.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        if (mTutorialSequence != null) {
            mTutorialSequence.destroy();
            mTutorialSequence = null;
        }

        // Releases the animators held in fields; setOverageWithAnimation makes its own animator on
        // each call, and none is kept in a field.
        cleanupAnimators();

        // Cancel the pending task
        if (mCursorLoader != null) {
            // cancel(false) does not interrupt the query; a cancelled task delivers to
            // onCancelled, which closes its cursor, instead of onPostExecute, so no observer is
            // registered after stop.
            mCursorLoader.cancel(false);
            mCursorLoader = null;
        }

        // Release the current cursor
        releaseCursor();

        super.onStop();
    }

    /**
     * The observer is unregistered and stopped before the cursor closes; with no cursor this does
     * nothing, so repeated calls are harmless.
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
     * Caps six label views at the width getPercentPixelsWidth returns for 0.5f, so long labels
     * wrap instead of spilling over the ring.
     */
    private void setLabelBounds(View view) {
        if (view != null) {
            int maxWidth = OmniAnimationUtils.getPercentPixelsWidth(getActivity(), 0.5f);

            TextView label = (TextView) view.findViewById(R.id.calories_max_label);
            label.setMaxWidth(maxWidth);
            TextView label2 = (TextView) view.findViewById(R.id.calories_rmr_label);
            label2.setMaxWidth(maxWidth);
            TextView label3 = (TextView) view.findViewById(R.id.calories_active_label);
            label3.setMaxWidth(maxWidth);
            TextView label4 = (TextView) view.findViewById(R.id.calories_out_total_label);
            label4.setMaxWidth(maxWidth);

            TextView label5 = (TextView) view.findViewById(R.id.calories_label_front_description);
            label5.setMaxWidth(maxWidth);

            TextView label6 = (TextView) view.findViewById(R.id.calories_label_front_yesterday_label);
            label6.setMaxWidth(maxWidth);
        }
    }

    /**
     * reload is true when CursorObserver calls this: one day of history is read and the stored
     * yesterday value is kept. false reads two days so yesterday is filled too. Any pending task
     * is cancelled first, so only the newest load delivers.
     */
    private void loadCursor(final boolean reload) {
        // Cancel the pending task
        if (mCursorLoader != null) {
            mCursorLoader.cancel(false);
        }

        // Start a new async task
        mCursorLoader = new AsyncTask<Context, Object, Cursor>() {
            // Written in doInBackground and read in onPostExecute; AsyncTask makes background
            // writes visible to onPostExecute.
            private int today = 0;
            private int yesterday = 0;
            private int todayRMR = 0;

            @Override
            protected Cursor doInBackground(Context... params) {
                Context context = params[0];
                final long now = System.currentTimeMillis();
                ContentValues[] data = CommonUtils.getDailyStepsHistory(context,
                        Database.getInstance(context), now, reload ? 1 : 2);

                // Index 0 is read as today and index 1 as yesterday; an empty array leaves all
                // three at zero.
                if (data.length > 0) {
                    today = data[0].getAsInteger("calories");
                    todayRMR = data[0].getAsInteger("rmr_calories");
                }

                // Yesterday counts when its timestamp is non-zero and it is either flagged valid
                // or has calories, and then it includes the day's RMR total. Example: 400 calories
                // and a total of 1950 give 2350; otherwise 0, which later makes the label sequence
                // skip its YESTERDAY step.
                if (data.length > 1) {
                    final int calories = data[1].getAsInteger("calories");
                    // Yesterday can be not valid and have calories on it
                    final boolean siteValid = data[1].getAsBoolean(CommonUtils.COL_VALID_DATA) ||
                            calories > 0;
                    final long timestamp = data[1].getAsLong("timestamp");
                    yesterday = (0L != timestamp) && siteValid ?
                            calories + sDayRMRTotal: 0;
                }

                // Return the cursor
                Database db = Database.getInstance(context);
                // The newest "steps" row up to now; its contents are never read here, it exists so
                // a content observer can be attached and signal changes.
                return db.query("steps", new String[]{"calories"},
                        "timestamp <= " + Long.toString(now) +
                                " ORDER BY timestamp DESC LIMIT 1");
            }

            @Override
            protected void onCancelled(Cursor result) {
                if (result != null) {
                    result.close();
                }
            }

            @Override
            protected void onPostExecute(Cursor result) {
                // Cleared first so onStop does not try to cancel a task that has already finished.
                mCursorLoader = null;

                // On reload only one day was read, so yesterday stays at the value from the first
                // load.
                if (!reload) {
                    mYesterdayCalories = yesterday;
                }

                mTodayCalories = today;
                mTodayRMRCalories = todayRMR;

                mTodayRMRTarget = sDayRMRTotal;

                // The fragment now owns the cursor; releaseCursor closes it on stop or when the
                // observer fires.
                mCursor = result;
                // Register content observer to refresh calories upon change
                if (mCursor != null) {
                    mCursorObserver = new CursorObserver();
                    mCursor.registerContentObserver(mCursorObserver);
                }

                // Refresh the UI
                if (getView() != null) {
                    refreshUi();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
    }

    /**
     * Paints text and bars from the static last values with no animation; updateText checks the
     * view itself.
     */
    private void resetUi() {
        // update with lasts
        updateText(sLastActiveCal, sLastRMRCal);

        View root = getView();
        if (root != null) {
            updateBarsNoAnimation(sLastActiveCal, sLastRMRTarget, sLastRMRCal, sLastYesterdayCal);
        }
    }

    /**
     * Order matters: tutorial first, then the label sequence, then the one-time center swap, else
     * a plain redraw. Example: intro seen, count 3, sLabelSeenToday true, sLastActiveCal 200 and
     * today 250 make the label condition false, so the swap runs if not yet started.
     */
    private void refreshUi() {
        View root = getView();
        if (root != null) {

            updateText();

            if (!mAnimatingIntro) { // while the intro animates it owns the bars and last values

                // Decide what we can do here
                if (!TutorialUtils.hasScreenBeenSeen(getActivity(),
                        "cal_intro_seen")) {
                    startTutorialAnimation();
                } else if (!mLabelShownThisSession &&
                        (mLabelSeenCount < 3 ||
                                sLastActiveCal > mTodayCalories ||
                                (!sLabelSeenToday && sLastActiveCal == 0))) {
                    startLabelSequence();
                } else if (!mIntroCenterSwapStarted) {
                    startIntroCenterSwap();
                } else {
                    // Plain redraw, then the snapshot is updated so the next animated fill starts
                    // from these values.
                    updateBarsNoAnimation();

                    // now last is this
                    updateLastValues();
                }
            }
        }
    }

    /**
     * One 6000 ms stage with an overage bracket; the preference key is the same one refreshUi
     * checks, and completion calls onTutorialCompleted.
     */
    private void startTutorialAnimation() {
        View rootView = this.getView();
        if (rootView != null) {
            TutorialSequence tutorialSequence = new TutorialSequence(getActivity(), rootView);
            tutorialSequence.registerCompletionListener(this);
            tutorialSequence.setTutorialContainerViewId(
                    R.id.calories_tutorial_bracket_container_1);
            tutorialSequence.setStageDuration(6000);
            tutorialSequence.setPreferenceKey("cal_intro_seen");
            tutorialSequence.addBracketViewIds(R.id.calories_tutorial_overage_bracket);
            tutorialSequence.addStage(R.id.tutorial_calories_msg_intro);
            tutorialSequence.start();
            mTutorialSequence = tutorialSequence;
        }
    }

    /**
     * Clears the ring, shows the maximum calories as the front label, and schedules
     * LabelIntroRunnable 3 s later; the persistent count is raised only while below 3.
     */
    private void startLabelSequence() {

        View root = getView();
        if (root != null) {

            hideAllCenterText();
            clearBars();
            // Zeroing the active and RMR last values makes those bars fill from empty during the
            // sequence.
            setLastsToZero();

            sLabelSeenToday = true;
            mLabelShownThisSession = true;
            mAnimatingIntro = true;
            // Marked as started so that, once the label sequence ends, refreshUi does not also run
            // the center swap.
            mIntroCenterSwapStarted = true;

            TextView maxVal = (TextView) root.findViewById(R.id.calories_label_front);
            maxVal.setText(Utils.commaFormatNumber(sMaxCalories));

            maxVal.setVisibility(View.VISIBLE);
            TextView maxValLabel = (TextView) root.findViewById(R.id.calories_label_front_description);
            maxValLabel.setVisibility(View.VISIBLE);

            mCurrentLabelAnimationState = LabelIntroAnimationState.TOTAL;

            postDelayedLabelSequenceIncrement();

            if (mLabelSeenCount < 3) {
                ++mLabelSeenCount;
                TutorialUtils.incrementLabelCount(getActivity(), "cal_day_label_count");
            }
        }
    }

    /**
     * Bar colors return to the ACTIVE-side look, yesterday and RMR target are drawn at once, the
     * current RMR bar fills 500 ms later, and the first CenterSwapRunnable step runs after 3 s.
     */
    private void startIntroCenterSwap() {

        resetCurrentBarColors();

        mIntroCenterSwapStarted = true;
        mAnimatingIntro = true;

        updateYesterdayBar(false, mYesterdayCalories);
        updateRMRTargetBar(false, mTodayRMRTarget);
        if (mHandler != null) {
            // delay current to show the magic
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Fills from sLastRMRCal, or from 0 when today's value is lower, with the
                    // normal 2500 ms cap.
                    updateCurrentRMRBar(true, mTodayRMRCalories);
                }
            }, 500);
        }

        postDelayedCenterSwap();
    }


    /**
     * Hides the content and label views of the RMR, active and max pairs and of the yesterday
     * front pair; the out-total pair and the front total pair are not touched here.
     */
    private void hideAllCenterText() {
        View root = getView();
        if (root != null) {
            View calories_label_front_current = root.findViewById(R.id.calories_rmr);
            calories_label_front_current.setVisibility(View.INVISIBLE);

            View calories_label_front_current_label = root.findViewById(R.id.calories_active);
            calories_label_front_current_label.setVisibility(View.INVISIBLE);

            View calories_label_front_max_label = root.findViewById(R.id.calories_max);
            calories_label_front_max_label.setVisibility(View.INVISIBLE);

            View calories_label_front_yesterday_label = root.findViewById(R.id.calories_rmr_label);
            calories_label_front_yesterday_label.setVisibility(View.INVISIBLE);

            View calories_intro_text_first = root.findViewById(R.id.calories_active_label);
            calories_intro_text_first.setVisibility(View.INVISIBLE);

            View calories_intro_text_second = root.findViewById(R.id.calories_max_label);
            calories_intro_text_second.setVisibility(View.INVISIBLE);

            View calories_intro_text_third = root.findViewById(R.id.calories_label_front_yesterday);
            calories_intro_text_third.setVisibility(View.INVISIBLE);

            View prev = root.findViewById(R.id.calories_label_front_yesterday_label);
            prev.setVisibility(View.INVISIBLE);
        }

    }

    private void updateText() {
        updateText(mTodayCalories, mTodayRMRCalories);
    }

    /**
     * calories_active shows the active value, calories_max the sum, calories_rmr the RMR value and
     * calories_out_total the daily total. Example: 300 active and 1200 RMR put 1500 in
     * calories_max.
     */
    private void updateText(int todayCalories, int todayRMRCalories) {
        View root = getView();
        if (root != null) {

            TextView rmrTarget = (TextView) root.findViewById(R.id.calories_active);
            rmrTarget.setText(Utils.commaFormatNumber(todayCalories));

            TextView max = (TextView) root.findViewById(R.id.calories_max);
            max.setText(Utils.commaFormatNumber(todayCalories + todayRMRCalories));

            TextView active = (TextView) root.findViewById(R.id.calories_rmr);
            active.setText(Utils.commaFormatNumber(todayRMRCalories));

            TextView overage = (TextView) root.findViewById(R.id.calories_out_total);
            overage.setText(Utils.commaFormatNumber(sDayRMRTotal));
        }
    }

    /**
     * Classifies today's active calories against the active target only (no RMR) and vibrates with
     * the pattern for that class; called once a fill or overage rotation has had time to finish.
     */
    private void performHapticCheck() {
        int activeTarget = Utils.getMaxCalories(getActivity());
        int condition = HapticUtils.checkCalsCondtion(mTodayCalories, activeTarget);

        long[] pattern =
                HapticUtils.getPatternPerCondition(condition);

        HapticUtils.vibrate(getActivity(), pattern);
    }

    private void updateBarsNoAnimation() {
        updateBarsNoAnimation(mTodayCalories, mTodayRMRTarget, mTodayRMRCalories, mYesterdayCalories);
    }

    /**
     * Every bar is set directly in calories; the overage uses active plus RMR target. Example: 600
     * + 1950 = 2550 against a maximum of 2450 gives a rotation of 100/2450 × 360, about 14.7
     * degrees.
     */
    private void updateBarsNoAnimation(int todayCalories, int todayRMRTarget, int todayRMRCalories, int yesterdayCalories) {
        int totalCals;

        updateYesterdayBar(false, yesterdayCalories);
        updateCurrentRMRBar(false, todayRMRCalories);
        updateActiveCalBar(false, todayCalories, todayRMRTarget);
        updateRMRTargetBar(false, todayRMRTarget);
        totalCals = todayCalories + todayRMRTarget;

        if (totalCals > sMaxCalories) {
            // show overage bar
            setOverage(getView(), totalCals, sMaxCalories);
        } else {
            // clear the overage bar
            hideOverageBar();
        }
    }

    /**
     * Each run performs one step and reposts itself 3 s later: the first swaps RMR to active and
     * fills the active bar 250 ms later, the second swaps to total, and the third ends the
     * sequence.
     */
    private class CenterSwapRunnable implements Runnable {

        @Override
        public void run() {
            switch (mCurrentCenterSwapAnimState) {
                case INITIAL: {
                    mCurrentCenter = swapCenter(getActivity(), mHandler, getView(), mCurrentCenter);
                    mCurrentCenterSwapAnimState = CenterSwapAnimationState.FIRST_FLIP;
                    if (mHandler != null) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateActiveCalBar(true, mTodayCalories, mTodayRMRTarget);
                            }
                        }, 250);
                    }
                    postDelayedCenterSwap();
                    break;
                }
                case FIRST_FLIP: {
                    mCurrentCenter = swapCenter(getActivity(), mHandler, getView(), mCurrentCenter);
                    mCurrentCenterSwapAnimState = CenterSwapAnimationState.SECOND_FLIP;
                    postDelayedCenterSwap();
                    break;
                }
                case SECOND_FLIP: {
                    mCurrentCenterSwapAnimState = CenterSwapAnimationState.COMPLETE;

                    View swapButtonContainer = getView().findViewById(
                            R.id.calories_active_progress_container);
                    // The tap listener passes true so each manual swap also recolors the bars; the
                    // stepped swaps leave colors alone.
                    swapButtonContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mCurrentCenter = swapCenter(getActivity(), mHandler, getView(), mCurrentCenter, true);
                        }
                    });

                    // Clearing this lets later refreshes redraw bars directly again.
                    mAnimatingIntro = false; // animation is complete

                    // now last is this
                    updateLastValues();

                    break;
                }
            }
        }
    }

    /**
     * The animated path switches the bar to a 1000-step scale and the plain path uses calories, so
     * the max is reset here on every call before either.
     */
    private void updateYesterdayBar(boolean animate, int newTargetCal) {
        View root = getView();
        if (root != null) {
            ProgressBar yesterday_day_active = (ProgressBar) root.findViewById(R.id.calories_yesterday);
            yesterday_day_active.setMax(sMaxCalories);

            if (animate) {
                int time = getAnimationDuration(0, newTargetCal, sMaxCalories);
                // The yesterday fill always starts from 0, not from sLastYesterdayCal.
                setAdjustedValuesWithAnimation(mYesterdayAnimator, yesterday_day_active, 0, newTargetCal, sMaxCalories, time);
            } else {
                yesterday_day_active.setProgress(newTargetCal);
            }
        }
    }

    /**
     * Animated fill starts from 0 with the 1200 ms cap. Example: 1950 of 2450 gives 1200 × 0.796,
     * about 955 ms.
     */
    private void updateRMRTargetBar(boolean animate, int newTargetCal) {
        View root = getView();
        if (root != null) {
            ProgressBar rmr_target = (ProgressBar) root.findViewById(R.id.calories_rmr_target);
            rmr_target.setMax(sMaxCalories);

            if (animate) {
                int time = getAnimationDuration(newTargetCal, sMaxCalories, true);
                setAdjustedValuesWithAnimation(mYesterdayAnimator, rmr_target, newTargetCal, sMaxCalories, time);
            } else {
                rmr_target.setProgress(newTargetCal);
            }
        }
    }


    private void updateCurrentRMRBar(boolean animate, int newTargetCal) {
        updateCurrentRMRBar(animate, newTargetCal, false);
    }

    /**
     * overideAnimLength lowers the duration cap from 2500 to 1200 ms. The fill starts from
     * sLastRMRCal unless the new value is lower; example: last 800 and new 600 fill from 0 to 600.
     */
    private void updateCurrentRMRBar(boolean animate, int newTargetCal, boolean overideAnimLength) {
        View root = getView();
        if (root != null) {
            ProgressBar rmrTarget = (ProgressBar) root.findViewById(R.id.calories_rmr_bar);
            rmrTarget.setMax(sMaxCalories);

            if (animate) {
                int lastCal = sLastRMRCal;
                if ((newTargetCal - lastCal) < 0) {
                    lastCal = 0;
                }
                int time = getAnimationDuration(lastCal, newTargetCal, sMaxCalories, overideAnimLength);
                setAdjustedValuesWithAnimation(mYesterdayAnimator, rmrTarget, lastCal, newTargetCal, sMaxCalories, time);
            } else {
                rmrTarget.setProgress(newTargetCal);
            }
        }
    }

    /**
     * The active bar is rotated so its fill begins where the RMR target arc ends; it then fills
     * from the last active value, or from 0 if that is higher than the new one.
     */
    private void updateActiveCalBar(boolean animate, int newTargetCal, int currentRmrTargetCal) {
        View root = getView();
        if (root != null) {
            int positionAdjust = calculateStartRotationForRMR(sMaxCalories, currentRmrTargetCal);
            ProgressBar activeProgressBar = (ProgressBar) root.findViewById(R.id.calories_active_bar);
            activeProgressBar.setMax(sMaxCalories);
            activeProgressBar.setRotation(positionAdjust);

            int lastCal = sLastActiveCal;
            if ((newTargetCal - lastCal) < 0) {
                lastCal = 0;
            }

            // The ring overflows when RMR target plus active exceeds sMaxCalories; that decides
            // whether the overage arc or the haptic check follows.
            int finalSum = currentRmrTargetCal + newTargetCal;

            if (animate) {
                int time = getAnimationDuration(lastCal, newTargetCal, sMaxCalories);
                setAdjustedValuesWithAnimation(mYesterdayAnimator, activeProgressBar, lastCal, newTargetCal, sMaxCalories, time);

                if (finalSum > sMaxCalories) {
                    int overageTime;
                    int overageTwoTime;

                    // When the ring was not full before, the overage rotation waits about as long
                    // as the active fill takes to reach the top. Example: max 2450, target 1950,
                    // last 100 give overageStart 400 and a delay of 2500 × 300/2450, about 306 ms.
                    if ((lastCal + currentRmrTargetCal) < sMaxCalories) {

                        int overageStartOver = sMaxCalories - currentRmrTargetCal;
                        int overageStart = overageStartOver - lastCal;
                        overageTime = getAnimationDuration(lastCal, overageStart, sMaxCalories);

                        // When the new active value alone exceeds the maximum, the arc first turns
                        // to the angle for target over max, then to the final sum after a second
                        // delay.
                        if (newTargetCal > sMaxCalories) {
                            overageTwoTime = getAnimationDuration(overageStart, currentRmrTargetCal, sMaxCalories);
                            if (mHandler != null) {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setOverageWithAnimation(getView(), sMaxCalories + currentRmrTargetCal, sMaxCalories);
                                    }
                                }, overageTime);

                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setOverageWithAnimation(getView(), finalSum, sMaxCalories);
                                    }
                                }, overageTwoTime);
                            }
                        } else {
                            if (mHandler != null) {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setOverageWithAnimation(getView(), finalSum, sMaxCalories);
                                    }
                                }, overageTime);
                            }
                        }
                    } else {
                       setOverageWithAnimation(getView(), finalSum, sMaxCalories);
                    }
                } else {
                    // No overage, so the haptic check waits for the fill time; in overage cases
                    // setOverageWithAnimation schedules it instead.
                    hideOverageBar();
                    Handler handler = mHandler;
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                performHapticCheck();
                            }
                        }, time);
                    }
                }

            } else {
                // Instant path: progress is in calories against the sMaxCalories max set above.
                activeProgressBar.setProgress(newTargetCal);
                if (finalSum > sMaxCalories) {
                    setOverage(getView(), finalSum, sMaxCalories);
                } else {
                    hideOverageBar();
                }
            }

        }
    }

    /**
     * GONE rather than INVISIBLE; setOverage and setOverageWithAnimation make it visible again.
     */
    private void hideOverageBar() {
        View parent = getView();
        if (parent != null) {
            parent.findViewById(R.id.calories_overage).setVisibility(View.GONE);
        }
    }

    /**
     * Turns the arc from its current rotation to the new one; a backward turn gets 0 ms from
     * getRotationDuration. The haptic check follows when the turn ends.
     */
    protected void setOverageWithAnimation(View view, int newCals, int maxCals) {
        if (view != null) {
            ValueAnimator animator = new ValueAnimator();
            View overageView = view.findViewById(R.id.calories_overage);
            overageView.setVisibility(View.VISIBLE);

            float defaultOverageRotation = overageView.getRotation();
            float overageRotation = calculateOverageRotation(newCals, maxCals);
            int time = getRotationDuration((int)defaultOverageRotation, (int)overageRotation);

            OmniAnimationUtils.startRotationAnimation(animator, overageView, overageView.getRotation(), overageRotation, time);

            Handler handler = mHandler;
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        performHapticCheck();
                    }
                }, time);
            }
        }
    }


    /**
     * Sets every bar's progress to 0 and hides the overage arc; the bars' max is left as it was.
     */
    private void clearBars()
    {
        View root = getView();
        if (root != null) {
            ProgressBar yesterday = (ProgressBar) root.findViewById(R.id.calories_yesterday);
            yesterday.setProgress(0);

            ProgressBar rmrTarget = (ProgressBar) root.findViewById(R.id.calories_rmr_target);
            rmrTarget.setProgress(0);

            ProgressBar current = (ProgressBar) root.findViewById(R.id.calories_rmr_bar);
            current.setProgress(0);

            ProgressBar active = (ProgressBar) root.findViewById(R.id.calories_active_bar);
            active.setProgress(0);

            hideOverageBar();
        }
    }

    /**
     * Static snapshot: the next animated fills start from it, and resetUi in a later instance
     * paints it before data arrives.
     */
    private void updateLastValues() {
        // Store the current value
        sLastRMRTarget = mTodayRMRTarget;
        sLastActiveCal = mTodayCalories;
        sLastRMRCal = mTodayRMRCalories;
        sLastYesterdayCal = mYesterdayCalories;
    }

    /**
     * Target and yesterday keep their values while active and RMR go to 0, so only those two bars
     * refill from empty.
     */
    private void setLastsToZero() {
        // Set last to 0 for correct animations
        sLastRMRTarget = mTodayRMRTarget;
        sLastActiveCal = 0;
        sLastRMRCal = 0;
        sLastYesterdayCal = mYesterdayCalories;
    }


    /**
     * Angle where the RMR target arc ends, offset by 270. Example: 1950 of 2450 gives 360 × 0.796
     * = 286, plus 270 = 556 degrees; a target of 0 gives 270.
     */
    private int calculateStartRotationForRMR(int maxCal, int currentRMRCal) {
        int valueAdjust = 0;

        valueAdjust = (int) (360 * ((double)currentRMRCal / (double)maxCal));
        valueAdjust += 270; // adjust start pos
        return valueAdjust;
    }


    @Override
    public void pageNowInView() {
    }

    /**
     * Same choice as refreshUi without the tutorial branch; does nothing if the view is gone or a
     * sequence is already running.
     */
    @Override
    public void onTutorialCompleted() {
        View rootView = this.getView();
        if (rootView != null && !mAnimatingIntro) {
            if (!mLabelShownThisSession &&
                    (mLabelSeenCount< 3 ||
                            sLastActiveCal > mTodayCalories ||
                            (!sLabelSeenToday && sLastActiveCal == 0))) {
                startLabelSequence();
            } else if (!mIntroCenterSwapStarted) {
                startIntroCenterSwap();
            } else {
                updateBarsNoAnimation();

                // now last is this
                updateLastValues();
            }
        }
    }

    /**
     * Each run performs one label step and reposts itself 3 s later until SECOND_FLIP; INITIAL and
     * COMPLETE have no case, so a run in them does nothing.
     */
    private class LabelIntroRunnable implements Runnable {

        @Override
        public void run() {
            View rootView = getView();
            if (rootView != null) {
                switch(mCurrentLabelAnimationState) {
                    // if we are in the total state
                    case TOTAL: {
                        // Yesterday already includes the RMR total when valid, so 0 here means no
                        // usable record for yesterday.
                        if (mYesterdayCalories > 0) {
                            // un-focus and focus the labels
                            TextView front_yesterday = (TextView) rootView.findViewById(R.id.calories_label_front_yesterday);
                            front_yesterday.setText(Utils.commaFormatNumber(mYesterdayCalories));
                            OmniAnimationUtils.crossSlideViews(getActivity(), mHandler, rootView,
                                    R.id.calories_label_front, R.id.calories_label_front_yesterday);
                            OmniAnimationUtils.crossSlideViews(getActivity(), mHandler, rootView,
                                    R.id.calories_label_front_description, R.id.calories_label_front_yesterday_label);

                            // Filled from 0 because startLabelSequence cleared the bars.
                            updateYesterdayBar(true, mYesterdayCalories);

                            // goto yesterday state
                            mCurrentLabelAnimationState = LabelIntroAnimationState.YESTERDAY;

                            // go to next state
                            postDelayedLabelSequenceIncrement();

                        } else { // we have no active cal yesterday so go to the first flip
                            OmniAnimationUtils.crossSlideViews(getActivity(), mHandler, rootView,
                                    R.id.calories_label_front, R.id.calories_rmr);
                            OmniAnimationUtils.crossSlideViews(getActivity(), mHandler, rootView,
                                    R.id.calories_label_front_description, R.id.calories_rmr_label);

                            // move center to target RMR first
                            mCurrentCenter = CenterText.RMR_PROGRESS;

                            // Target arc first, then the current RMR bar 800 ms later with the
                            // shorter 1200 ms cap.
                            updateRMRTargetBar(true, mTodayRMRTarget);
                            if (mHandler != null) {
                                // delay current to show the magic
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateCurrentRMRBar(true, mTodayRMRCalories, true);
                                    }
                                }, 800);
                            }

                            mCurrentLabelAnimationState = LabelIntroAnimationState.FIRST_FLIP;
                            postDelayedLabelSequenceIncrement();
                        }
                        break;
                    }
                    // if we are in the yesterday state
                    case YESTERDAY: {
                        // flip yesterday out and RMR progress in
                        OmniAnimationUtils.crossSlideViews(getActivity(), mHandler, rootView,
                                R.id.calories_label_front_yesterday, R.id.calories_rmr);
                        OmniAnimationUtils.crossSlideViews(getActivity(), mHandler, rootView,
                                R.id.calories_label_front_yesterday_label, R.id.calories_rmr_label);
                        // Same reason as the no-yesterday branch: the next swap must start from
                        // RMR_PROGRESS.
                        mCurrentCenter = CenterText.RMR_PROGRESS;

                        updateRMRTargetBar(true, mTodayRMRTarget);
                        if (mHandler != null) {
                            // delay current to show the magic
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updateCurrentRMRBar(true, mTodayRMRCalories, true);
                                }
                            }, 800);
                        }

                        // go to first flip state
                        mCurrentLabelAnimationState = LabelIntroAnimationState.FIRST_FLIP;

                        // go to next state
                        postDelayedLabelSequenceIncrement();
                        break;
                    }
                    // first flip: swap to active calories
                    case FIRST_FLIP: {

                        // Moves the center to active and fills the active bar, which may also
                        // start the overage rotation and its haptic check.
                        mCurrentCenter = swapCenter(getActivity(), mHandler, getView(), mCurrentCenter);
                        updateActiveCalBar(true, mTodayCalories, mTodayRMRTarget);

                        mCurrentLabelAnimationState = LabelIntroAnimationState.SECOND_FLIP;
                        // post a delayed swap again
                        postDelayedLabelSequenceIncrement();

                        break;
                    }
                    case SECOND_FLIP: {

                        // Last swap lands on TOTAL_CALORIES; after this, taps continue the cycle.
                        mCurrentCenter = swapCenter(getActivity(), mHandler, getView(), mCurrentCenter);

                        mCurrentLabelAnimationState = LabelIntroAnimationState.COMPLETE;

                        View swapButtonContainer = getView().findViewById(R.id.calories_active_progress_container);
                        swapButtonContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mCurrentCenter = swapCenter(getActivity(), mHandler, getView(), mCurrentCenter, true);
                            }
                        });

                        mAnimatingIntro = false; // animation is complete

                        // now last is this
                        updateLastValues();

                        break;
                    }
                }

            }
        }
    }

    /**
     * Duration for a fill that starts at 0.
     */
    private int getAnimationDuration(int endVal, int maxVal, boolean overrideAnimLength) {

        return getAnimationDuration(0, endVal, maxVal, overrideAnimLength);
    }

    private int getAnimationDuration(int startVal, int endVal, int maxVal) {

        return getAnimationDuration(startVal, endVal, maxVal, false);
    }

    /**
     * 2500 ms per full scale (1200 with the override), endVal clamped to maxVal, then bounded to
     * 300..cap. Example: 0 to 1000 of 2450 gives 2500 × 0.408, about 1020 ms; a start above the
     * end gives a negative value and so 300 ms.
     */
    private int getAnimationDuration(int startVal, int endVal, int maxVal, boolean overrideAnimLength) {

        float retVal;

        int maxAnimationDuration = 2500;

        if (overrideAnimLength) {
            maxAnimationDuration = 1200;
        }

        endVal = endVal > maxVal ? maxVal : endVal;

        retVal = maxAnimationDuration * ((float) (endVal - startVal) / maxVal);

        if (retVal < 300) retVal = 300;
        if (retVal > maxAnimationDuration) retVal = maxAnimationDuration;

        return (int) retVal;
    }

    protected void setAdjustedValuesWithAnimation(ValueAnimator valueAnimator, ProgressBar progressBar,
                                               int endVal, int maxVal, int duration) {

        setAdjustedValuesWithAnimation(valueAnimator, progressBar, 0, endVal, maxVal, duration);
    }

    /**
     * Calories become a fraction of maxVal capped at 1, then a 0..1000 step value, and the bar max
     * is set to match. Example: 1950 of 2450 gives 0.796, so 795 steps. The bar's current rotation
     * is passed through to the fill animation.
     */
    protected void setAdjustedValuesWithAnimation(ValueAnimator valueAnimator, ProgressBar progressBar,
                                               int startVal, int endVal, int maxVal, int duration) {

        float doubleStart = (float) startVal / maxVal;
        float doubleEnd = (float) endVal / maxVal;

        doubleEnd = (doubleEnd > 1.0f) ? 1.0f : doubleEnd;
        doubleStart = (doubleStart > 1.0f) ? 1.0f : doubleStart;

        // scale to a fixed resolution of 1000 steps
        int newStartVal = (int) (1000 * doubleStart);
        int newEndVal = (int) (1000 * doubleEnd);

        progressBar.setMax(1000);

        OmniAnimationUtils
                .startLoadingFillAnimation(valueAnimator, progressBar, newStartVal, newEndVal, progressBar.getRotation(),
                        duration);
    }

    private void cleanupAnimators() {
        OmniAnimationUtils.cleanupAnimator(mYesterdayAnimator);
        OmniAnimationUtils.cleanupAnimator(mActiveAnimator);
        OmniAnimationUtils.cleanupAnimator(mTodayRMRAnimator);
        OmniAnimationUtils.cleanupAnimator(mRMRTotalAnimator);
    }

    /**
     * Swaps text only; bar colors stay as they are.
     */
    public CenterText swapCenter(Context context, Handler handler, View parent, CenterText currentShownCenter) {

        return swapCenter(context, handler, parent, currentShownCenter, false);
    }

    /**
     * Slides the current pair out and the next pair in, and returns the next state. With bar true
     * the colors are chosen by the state being left, and the overage check uses active calories
     * plus the daily RMR total.
     */
    public CenterText swapCenter(Context context, Handler handler, View parent, CenterText currentShownCenter, boolean bar) {
        int inContentViewId = 0;
        int inLabelViewId = 0;
        int outContentViewId = 0;
        int outLabelViewId = 0;

        CenterText returnCenterText = currentShownCenter;

        switch (currentShownCenter) {
            case RMR_PROGRESS: {
                // control RMR view in and out
                inContentViewId = R.id.calories_active;
                inLabelViewId = R.id.calories_active_label;
                outContentViewId = R.id.calories_rmr;
                outLabelViewId = R.id.calories_rmr_label;

                returnCenterText = CenterText.ACTIVE_PROGRESS;
                break;
            }
            case ACTIVE_PROGRESS: {
                // control Active view in and out
                inContentViewId = R.id.calories_max;
                inLabelViewId = R.id.calories_max_label;
                outContentViewId = R.id.calories_active;
                outLabelViewId = R.id.calories_active_label;

                returnCenterText = CenterText.TOTAL_CALORIES;
                break;
            }
            case TOTAL_CALORIES: {
                inContentViewId = R.id.calories_out_total;
                inLabelViewId = R.id.calories_out_total_label;
                outContentViewId = R.id.calories_max;
                outLabelViewId = R.id.calories_max_label;

                returnCenterText = CenterText.DAILY_RMR;
                break;
            }
            case DAILY_RMR: {
                inContentViewId = R.id.calories_rmr;
                inLabelViewId = R.id.calories_rmr_label;
                outContentViewId = R.id.calories_out_total;
                outLabelViewId = R.id.calories_out_total_label;

                returnCenterText = CenterText.RMR_PROGRESS;
                break;
            }
            default: {
                return returnCenterText;
            }
        }

        OmniAnimationUtils.crossSlideViews(context, handler, parent, outContentViewId, inContentViewId);
        OmniAnimationUtils.crossSlideViews(context, handler, parent, outLabelViewId, inLabelViewId);

        if (bar) {
            ProgressBar activeBar = (ProgressBar) parent.findViewById(R.id.calories_active_bar);
            ProgressBar rmrBackgroundBar = (ProgressBar) parent.findViewById(R.id.calories_rmr_target);
            ProgressBar rmrBar = (ProgressBar) parent.findViewById(R.id.calories_rmr_bar);

            // Uses the daily total rather than the RMR calories reached so far, so it matches the
            // overage drawn during the intro.
            int todayCal = (mTodayCalories + sDayRMRTotal);

            int activeBarDrawable = -1;
            int rmrTargetBackgroundDrawable = -1;
            int rmrTargetDrawable = -1;

            switch (currentShownCenter) {
                case RMR_PROGRESS: {
                    activeBarDrawable = R.drawable.progress_02_rmrsmall_scale_yellow;
                    rmrTargetBackgroundDrawable = R.drawable.calories_dash_container_background;
                    rmrTargetDrawable = R.drawable.progress_04_yellow_on_dashed_pattern;
                    activeBar.setVisibility(View.VISIBLE);
                    rmrBackgroundBar.setVisibility(View.VISIBLE);
                    rmrBar.setVisibility(View.VISIBLE);

                    if (todayCal > sMaxCalories) {
                        setOverage(getView(), todayCal, sMaxCalories);
                    } else {
                        hideOverageBar();
                    }
                    break;
                }
                case ACTIVE_PROGRESS: {
                    activeBarDrawable = R.drawable.progress_02_rmrsmall_scale_yellow;
                    rmrTargetBackgroundDrawable = R.drawable.calories_dark_gray_dash_container_background;
                    rmrTargetDrawable = R.drawable.calories_medium_gray_dash_container_background;
                    activeBar.setVisibility(View.VISIBLE);
                    rmrBackgroundBar.setVisibility(View.VISIBLE);
                    rmrBar.setVisibility(View.VISIBLE);

                    if (todayCal > sMaxCalories) {
                        setOverage(getView(), todayCal, sMaxCalories);
                    } else {
                        hideOverageBar();
                    }
                    break;
                }
                case TOTAL_CALORIES: {
                    activeBarDrawable = R.drawable.progress_04_yellow_on_dashed_pattern;
                    rmrTargetBackgroundDrawable = R.drawable.calories_dark_gray_dash_container_background;
                    rmrTargetDrawable = R.drawable.calories_medium_gray_dash_container_background;
                    activeBar.setVisibility(View.INVISIBLE);
                    rmrBackgroundBar.setVisibility(View.VISIBLE);
                    rmrBar.setVisibility(View.INVISIBLE);

                    hideOverageBar();
                    break;
                }
                case DAILY_RMR: {
                    activeBarDrawable = R.drawable.progress_04_yellow_on_dashed_pattern;
                    rmrTargetBackgroundDrawable = R.drawable.calories_dash_container_background;
                    rmrTargetDrawable = R.drawable.calories_medium_gray_dash_container_background;
                    activeBar.setVisibility(View.INVISIBLE);
                    rmrBackgroundBar.setVisibility(View.VISIBLE);
                    rmrBar.setVisibility(View.VISIBLE);

                    hideOverageBar();
                    break;
                }
            }

            // Resource ids are positive, so -1 means no case matched and the current drawables are
            // kept.
            if (activeBarDrawable > 0 && rmrTargetBackgroundDrawable > 0 && rmrTargetDrawable > 0) {
                activeBar.setProgressDrawable(context.getResources().getDrawable(activeBarDrawable));
                rmrBackgroundBar.setProgressDrawable(context.getResources().getDrawable(rmrTargetBackgroundDrawable));
                rmrBar.setProgressDrawable(context.getResources().getDrawable(rmrTargetDrawable));
            }

        }

        return returnCenterText;
    }

    /**
     * Applies the same drawables and visibility that swapCenter sets when leaving ACTIVE_PROGRESS,
     * so the swap intro always starts from one look.
     */
    private void resetCurrentBarColors() {
        View parent = getView();
        if (parent != null) {
            ProgressBar activeBar = (ProgressBar) parent.findViewById(R.id.calories_active_bar);
            ProgressBar rmrBackgroundBar = (ProgressBar) parent.findViewById(R.id.calories_rmr_target);
            ProgressBar rmrBar = (ProgressBar) parent.findViewById(R.id.calories_rmr_bar);

            activeBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_02_rmrsmall_scale_yellow));
            activeBar.setVisibility(View.VISIBLE);
            rmrBackgroundBar.setProgressDrawable(getResources().getDrawable(R.drawable.calories_dark_gray_dash_container_background));
            rmrBackgroundBar.setVisibility(View.VISIBLE);
            rmrBar.setProgressDrawable(getResources().getDrawable(R.drawable.calories_medium_gray_dash_container_background));
            rmrBar.setVisibility(View.VISIBLE);
        }
    }


    /**
     * On any change the old cursor and observer are released and a reload runs that reads only
     * today; loadCursor then registers a new observer on the new cursor.
     */
    private class CursorObserver extends CommonDB.Observer {
        @Override
        public void onContentChange(boolean selfChange, Uri uri) {
            // Release cursor and cursor observer
            releaseCursor();
            // Reload actual data
            loadCursor(true);
        }
    }

    /**
     * Without a handler, as after onStop, nothing is posted and the center swap sequence simply
     * stops at its current step.
     */
    private void postDelayedCenterSwap() {
        if (mHandler != null) {
            mHandler.postDelayed(new CenterSwapRunnable(), 3000);
        }
    }

    /**
     * Same 3 s spacing as the center swap; a null handler ends the label sequence at its current
     * step.
     */
    private void postDelayedLabelSequenceIncrement() {
        if (mHandler != null) {
            mHandler.postDelayed(new LabelIntroRunnable(), 3000);
        }
    }
}
