/*
 * Shows a card with progress through a 14-day learning period. onStart first draws the bar from
 * the static sLastValue without animation. It then starts a background DataLoader, which reads the
 * observed day count from Utils.getAverageStats. The loader passes that count to updateProgress
 * with animation and chooses the description text. The loader holds the fragment only weakly, and
 * onStop cancels and drops it, so results arriving after the card stops are not applied.
 */
package com.motorola.omni;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class LearningFragment extends DailyCounterCardFragment {

    private final Handler mHandler = new Handler();
    private DataLoader mDataLoader = null;
    /**
     * Static, so it is shared by every instance of this fragment and outlives any one of them.
     * onStart uses it to draw the bar at once, and the animated path passes it to updateUi as the
     * previous value.
     */
    private static int sLastValue = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.learning_card_fragment, container, false /*attachToRoot*/);
        setLabelBounds(rootView);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mDataLoader = new DataLoader(this);
        // The thread pool executor lets this query run alongside other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        mDataLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        //update the progressbar initially to where it was
        updateProgress(sLastValue, false);
    }

    @Override
    public void onStop() {
        if(null != mDataLoader) {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a stopped
            // card never gets the late result; false lets a running query finish rather than
            // interrupting it.
            mDataLoader.cancel(false);
            mDataLoader = null;
        }
        super.onStop();
    }

    @Override
    void updateLastValue(int value) {
        sLastValue = value;
    }

    @Override
    void updateYesterdayBarAnimated(boolean animated) {

    }

    @Override
    void updateLastYesterdayValue(int value) {
        //nothing to do here
    }

    @Override
    boolean getYesterdayBarAnimated() {
        return true;
    }

    /**
     * Static nested class with a WeakReference, so a pending query does not keep a stopped
     * fragment in memory.
     */
    static private class DataLoader extends AsyncTask<Object, Object, Integer> {
        WeakReference<LearningFragment> mFragmentRef = null;
        /**
         * Written in doInBackground on the worker thread and read in onPostExecute on the UI
         * thread; AsyncTask makes the write visible there. It stays true unless at least two
         * average sets come back.
         */
        private boolean mFirstSet = true;


        private DataLoader(LearningFragment fragment) {
            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Integer doInBackground(Object... params) {
            Integer retVal = 0;
            LearningFragment fr = mFragmentRef.get();
            if(null == fr) {
                // -1 is a sentinel telling onPostExecute that the fragment was already gone and
                // nothing should be drawn.
                return -1;
            } else {
                ContentValues[] values = Utils.getAverageStats(fr.getActivity(), 2, false);
                if(null != values && values.length > 1) {
                    mFirstSet = false;
                } else {
                    mFirstSet = true;
                }
                // A null or empty result counts as 0 observed days, so the card shows all 14 days
                // remaining.
                retVal = (null == values || 0 == values.length) ? 0 : values[0].getAsInteger("num_days");
            }
            return retVal;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (-1 != result) {
                LearningFragment fr = mFragmentRef.get();
                if (null != fr) {
                    // Clears the field so a later onStop does not try to cancel a task that has
                    // already finished.
                    fr.mDataLoader = null;
                    fr.updateProgress(result, true /*animate*/);
                    // With fewer than two average sets the "is learning" description is shown;
                    // otherwise the "done learning" one.
                    if(mFirstSet) {
                        fr.setText(true);
                    } else {
                        fr.setText(false);
                    }
                }
            }
        }
    }
    /**
     * Caps both labels at half the screen width so long translations wrap instead of pushing the
     * progress bar off the card.
     */
    private void setLabelBounds(View rootView) {
        if(null != rootView) {
            //at most half of the screen width
            int textWidthMax = OmniAnimationUtils.getPercentPixelsWidth(getActivity(), 0.5F);

            TextView textView = (TextView) rootView.findViewById(R.id.metric_name);
            textView.setMaxWidth(textWidthMax);

            textView = (TextView) rootView.findViewById(R.id.learning_value_txt);
            textView.setMaxWidth(textWidthMax);
        }
    }

    @Override
    protected void updateAfterAnimation() {
        //Nothing to do here
    }

    /**
     * The text counts down from 14 days. For example, progress 13 gives remaining 1 and the
     * singular string, progress 14 gives the zero string, and progress 5 gives the plural string
     * with 9.
     */
    private void updateProgress(int progress, boolean animate) {
        //learning period is 14 days
        int remaining = 14 - progress;

        TextView textView = (TextView) getView().findViewById(R.id.learning_value_txt);
        String text;
        if(0 == remaining) {
            text = getString(R.string.days_to_go_learning_0);
        } else if(1 == remaining) {
            text = getString(R.string.days_to_go_learning_1, remaining);
        } else {
            text = getString(R.string.days_to_go_learning_n, remaining);
        }
        textView.setText(text);

        if(animate) {
            // The animated path hands drawing to the base class's updateUi with maximum 14, the
            // new progress and the previous sLastValue.
            updateUi(getActivity(), mHandler, 14, progress, 0, sLastValue, 0);
        } else {
            // The non-animated path sets the bar directly; the maximum is set before the progress
            // so the value is not clamped against an old maximum.
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.learning_progress_bar);
            progressBar.setMax(14);
            progressBar.setProgress(progress);
        }
    }

    private void setText(boolean first) {
        int text = first ? R.string.stepstrk_learning_desc_is_learning : R.string.stepstrk_learning_desc_done_learning;
        // Guards the case where the loader result arrives after the view hierarchy is gone.
        if(null != getView()) {
            TextView textView = (TextView) getView().findViewById(R.id.metric_name);
            textView.setText(text);
        }
    }

}
