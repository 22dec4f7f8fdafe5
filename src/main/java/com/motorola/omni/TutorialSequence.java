/*
 * Plays a timed tutorial over views found under a root view: callers configure stages of view IDs,
 * bracket views, an optional container, a stage duration and a preference key, then call start().
 * Start shows the first stage and the bracket views at once, then a chain of StageAnimatorRunnable
 * posts on one Handler fades each stage out and the next one in. When the stages run out,
 * FinalStageRunnable fades out the last stage and the brackets, and 165 ms later finish() hides
 * the container, records the seen flag, notifies the listener and tears down the Handler. A touch
 * on the container can push the next stage change to 3 seconds later.
 */
package com.motorola.omni;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

public class TutorialSequence {

    /**
     * Delay in milliseconds between stage changes, and also how long the last stage stays before
     * the final fade-out.
     */
    private int mStageDuration;
    private View mRootView;

    /**
     * Each inner list is one stage whose views animate together; stages play in the order
     * addStage() was called.
     */
    private ArrayList<ArrayList<Integer>> mAnimationStages;
    /**
     * -1 means no container; start() and finish() touch the container only when this ID is above
     * 0.
     */
    private int mTutorialContainerViewId;
    private Context mContext;
    private OnCompleteListener mCallbackListener;
    private Handler mHandler;

    /**
     * When null, finish() does not record the tutorial as seen.
     */
    private String mPreferenceKey = null;

    /**
     * Stage currently on screen, faded out by the next runnable; null once the last stage has been
     * faded out.
     */
    private ArrayList<Integer> mPreviousStage;
    /**
     * Bracket views stay visible through every stage: setFirstFrame() shows them and only
     * FinalStageRunnable fades them out.
     */
    private ArrayList<Integer> mBracketViewIds;

    /**
     * Shared cursor over the stages, advanced first by start() and then by each
     * StageAnimatorRunnable.
     */
    private Iterator<ArrayList<Integer>> mIterator;
    private boolean mFinalStageRunnableCalled = false;
    /**
     * Uptime taken once in start(); the touch check measures the 3 second threshold from this
     * moment.
     */
    private long mPostDelayedUpTime;

    public interface OnCompleteListener {
        void onTutorialCompleted();
    }

    public TutorialSequence (Context context, View rootView) {
        mContext = context;
        mRootView = rootView;
        mCallbackListener = null;
        mTutorialContainerViewId = -1;
        mAnimationStages = new ArrayList<ArrayList<Integer>>();
        mHandler = new Handler();
        mStageDuration = 6000; // Default to 6 seconds.
        mPreviousStage = null;
        mBracketViewIds = null;
    }

    public void setStageDuration(int durationInMilliseconds) {
        mStageDuration = durationInMilliseconds;
    }

    public void registerCompletionListener(OnCompleteListener completionListener) {
        mCallbackListener = completionListener;
    }

    public void setTutorialContainerViewId(int resId) {
        mTutorialContainerViewId = resId;
    }

    public void setPreferenceKey(String key){
        mPreferenceKey = key;
    }

    /**
     * Appends to the IDs of earlier calls, creating the list on first use.
     */
    public void addBracketViewIds(int ... resIds) {
        if(mBracketViewIds == null) {
            mBracketViewIds = new ArrayList<Integer>();
        }

        for (int id : resIds) {
            mBracketViewIds.add(id);
        }
    }

    public void addStage(int ... resIds) {
        ArrayList<Integer> newStage = new ArrayList<Integer>();
        for (int id : resIds) {
            newStage.add(id);
        }

        mAnimationStages.add(newStage);
    }

    /**
     * Must follow all configuration calls; with no stages it goes straight to finish(), which
     * still records the seen flag and calls the listener.
     */
    public void start() {
        if (mAnimationStages == null || mHandler == null
                || (mAnimationStages != null && mAnimationStages.isEmpty())) {
            finish();
            return;
        }
        if (mRootView != null && mTutorialContainerViewId > 0) {
            View tutorialContainer = mRootView.findViewById(mTutorialContainerViewId);
            setOnTouchListener(tutorialContainer);

            if (tutorialContainer != null) {
                tutorialContainer.setVisibility(View.VISIBLE);
            }
        }

        mIterator = mAnimationStages.iterator();

        // Always insert this first stage the same way. It can come out whichever way it wants.
        ArrayList<Integer> firstStage = mIterator.next();
        // The first stage is made visible instantly instead of being faded in.
        setFirstFrame(firstStage, mBracketViewIds);
        mPreviousStage = firstStage;

        mPostDelayedUpTime = SystemClock.uptimeMillis();
        // With three stages and 6000 ms: stage 2 replaces stage 1 at 6 s, stage 3 replaces stage 2
        // at 12 s, the final fade runs at 18 s and finish() at about 18.165 s.
        mHandler.postDelayed(new StageAnimatorRunnable(), mStageDuration);
    }

    /**
     * Fading is left to OmniAnimationUtils, which gets the root view and each non-null ID.
     */
    private void animateOut(ArrayList<Integer> removeStage) {
        if (removeStage == null || removeStage.isEmpty()) {
            return;
        }

        for (Integer id : removeStage) {
            if (id != null) OmniAnimationUtils.fadeOutView(mRootView, id);
        }
    }

    private void animateIn(ArrayList<Integer> enteringStage) {
        if (enteringStage == null || enteringStage.isEmpty()) {
            return;
        }

        for (Integer id : enteringStage) {
            if (id != null) OmniAnimationUtils.fadeInView(mRootView, id);
        }
    }

    private void setFirstFrame(ArrayList<Integer> animateInStage, ArrayList<Integer> bracketViews) {
        if (animateInStage != null && !animateInStage.isEmpty()) {
            // First, the user might only have added a single ID to the Lists, which still works.
            for (Integer id : animateInStage) {
                if (id != null) {
                    View element = mRootView.findViewById(id);
                    if (element != null) element.setVisibility(View.VISIBLE);
                }
            }
        }

        if (bracketViews != null && !bracketViews.isEmpty()) {
            for (Integer id : bracketViews) {
                if (id != null) {
                    View element = mRootView.findViewById(id);
                    if (element != null) element.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The seen flag is written before destroy() clears mContext and mPreferenceKey, so this order
     * must stay.
     */
    private void finish() {
        if (mRootView != null && mTutorialContainerViewId > 0) {
            View tutorialContainer = mRootView.findViewById(mTutorialContainerViewId);
            if (tutorialContainer != null) {
                tutorialContainer.setVisibility(View.INVISIBLE);
            }
        }

        if (mPreferenceKey != null) {
            TutorialUtils.setScreenSeenStatus(mContext, mPreferenceKey, true);
        }
        if(mCallbackListener != null) {
            mCallbackListener.onTutorialCompleted();
        }
        destroy();
    }

    /**
     * Cancels every pending runnable; since mHandler is then null, a later start() takes the
     * finish() path.
     */
    public void destroy() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        mPreferenceKey = null;
        mContext = null;
        mCallbackListener = null;
    }

    /**
     * Each run advances one stage and posts either the next StageAnimatorRunnable or, once no
     * stage is left, FinalStageRunnable.
     */
    private class StageAnimatorRunnable implements Runnable {

        @Override
        public void run() {
            // The two views being animated out and in.
            // One will be null (either incoming or outgoing),
            // while other may not (between stages).
            ArrayList<Integer> stageToAnimateOut = mPreviousStage;
            ArrayList<Integer> stageToAnimateIn = null;

            if (mIterator.hasNext()) {
                stageToAnimateIn = mIterator.next();
            }
            // Set the current stage as the previous, no matter null or not.
            mPreviousStage = stageToAnimateIn;

            if (stageToAnimateOut != null) {
                animateOut(stageToAnimateOut);
            }

            if (stageToAnimateIn != null) {
                animateIn(stageToAnimateIn);
            }

            // When no stage is left, the final runnable is posted after the last stage's duration.
            if (mIterator.hasNext()) {
                mHandler.postDelayed(new StageAnimatorRunnable(), mStageDuration);
            } else {
                mFinalStageRunnableCalled = true;
                // With a single stage, the first run fades that stage out and enters nothing, so
                // the final runnable runs at once, and finish() follows 165 ms later.
                mHandler.postDelayed(new FinalStageRunnable(),
                        stageToAnimateIn != null ? mStageDuration : 0);
            }
        }
    }

    private class FinalStageRunnable implements Runnable {
        @Override
        public void run() {
            if (mPreviousStage != null) {
                animateOut(mPreviousStage);
            }
            if (mBracketViewIds != null) {
                animateOut(mBracketViewIds);
            }
            // destroy() may already have nulled the Handler.
            if (mHandler != null) {
                // Finish once the fade-out animations have had time to run.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 165);
            }
        }
    }

    private void setOnTouchListener (View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch skips ahead to the next stage sooner, unless the final stage is running.
                if (!mFinalStageRunnableCalled
                        && (SystemClock.uptimeMillis() - mPostDelayedUpTime) > 3000) {
                    // Drops the pending stage change so that only the new one, 3 seconds out,
                    // advances the sequence.
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.postDelayed(new StageAnimatorRunnable(), 3000);
                }
                // Returning false leaves the touch unconsumed.
                return false;
            }
        });
    }
}
