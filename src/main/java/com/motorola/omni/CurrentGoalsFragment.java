/*
 * Loads the first average-stats entry off the UI thread each time the fragment starts, then shows
 * average steps and calories, or a no-sessions message when none exist. onStart first shows the
 * values cached in static fields from the last completed load, so the card is filled before the
 * query returns. The loader holds the fragment weakly and clears the fragment's loader reference
 * when it posts its result; onStop cancels a pending load.
 */
package com.motorola.omni;

import android.app.Fragment;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Fragment for the current goals card.  It shows the average steps and calories from the
 * user's stats.
 *
 */
public class CurrentGoalsFragment extends Fragment {

  private final Handler mHandler = new Handler();

  /**
   * Static, so the last loaded averages outlive the fragment instance and show at once on the next
   * start; both start at 0.
   */
  private static int sLastSteps = 0;
  private static int sLastCals = 0;

  private DataLoader mDataLoader = null;

  /**
   * Static nested class holding only a weak reference, so a slow query does not keep a stopped
   * fragment reachable.
   */
  private static class DataLoader extends AsyncTask<Void, Void, Void> {
    private int mStepAverage;
    private int mCalAverage;
    private boolean mFirstSet;
    WeakReference<CurrentGoalsFragment> mFragmentRef = null;

    private DataLoader(CurrentGoalsFragment frag) {
      mFirstSet = true;
      mFragmentRef = new WeakReference<CurrentGoalsFragment>(frag);
    }

    @Override
    protected Void doInBackground(Void... params) {
      CurrentGoalsFragment frag = mFragmentRef.get();
      if (frag != null) {
        // Only the first returned ContentValues is read.
        ContentValues[] results = Utils.getAverageStats(
            frag.getActivity(), 1,
            true);

        if (results != null && results.length > 0) {
          mFirstSet = false;
          mStepAverage = results[0].getAsInteger("steps");
          mCalAverage = results[0].getAsInteger("calories");
        } else {
          mFirstSet = true;
          mStepAverage = 0;
          mCalAverage = 0;
        }
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      CurrentGoalsFragment frag = mFragmentRef.get();
      if (frag != null) {
        // Clearing the reference marks the load finished, so onStop has nothing to cancel.
        frag.mDataLoader = null;
        if (mFirstSet) {
          frag.showFirstSetText();
        } else {
          frag.setText(mStepAverage, mCalAverage);
        }
        // Cached even in the no-sessions case, where both are 0.
        sLastSteps = mStepAverage;
        sLastCals = mCalAverage;
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.card_view_current_goal, container, false);
  }

  @Override
  public void onStart() {
    super.onStart();

    mDataLoader = new DataLoader(this);
    // The thread pool executor runs this load in parallel with other AsyncTasks instead of queuing
    // on the serial one.
    mDataLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    setText(sLastSteps, sLastCals);
  }

  @Override
  public void onStop() {

    if (mDataLoader != null) {
      // cancel(false) does not interrupt a running query; it only makes the task call onCancelled
      // instead of onPostExecute.
      mDataLoader.cancel(false);
      mDataLoader = null;
    }
    super.onStop();
  }

  /**
   * Shows the number rows and hides the no-sessions text; does nothing once the view is gone.
   */
  private void setText(int steps, int calories) {

    View mainView = getView();

    if (mainView != null) {

      View stepsContainer = mainView.findViewById(R.id.session_steps_container);

      stepsContainer.setVisibility(View.VISIBLE);

      View linearLayout = mainView.findViewById(R.id.no_sessions_linear);
      linearLayout.setVisibility(View.VISIBLE);

      View noSessionsText = mainView.findViewById(R.id.no_sessions_text);

      noSessionsText.setVisibility(View.GONE);

      TextView stepsTextView = (TextView) mainView.findViewById(R.id.steps_number);
      stepsTextView.setText(Utils.commaFormatNumber(steps));

      TextView caloriesTextView = (TextView) mainView.findViewById(R.id.cal_number);
      caloriesTextView.setText(Utils.commaFormatNumber(calories));

    }

  }

  /**
   * The inverse of setText: hides both number rows and shows the no-sessions text.
   */
  private void showFirstSetText() {

    View mainView = getView();

    if (mainView != null) {

      View stepsContainer = mainView.findViewById(R.id.session_steps_container);
      stepsContainer.setVisibility(View.GONE);

      View linearLayout = mainView.findViewById(R.id.no_sessions_linear);
      linearLayout.setVisibility(View.GONE);

      View noSessionsText = mainView.findViewById(R.id.no_sessions_text);
      noSessionsText.setVisibility(View.VISIBLE);

    }

  }
}
