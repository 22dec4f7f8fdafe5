/*
 * Shows one goal card for either steps (mode 0) or calories (mode 1), picked by the "mode" intent
 * extra. onCreate inflates the layout and runs uiInit to set up the progress bar. If a
 * "result_today" ContentValues extra was passed, it renders that at once; it then reloads today's
 * record on a serial background executor and renders again with setupUi on the main thread.
 * setupUi compares the current value with fractions of the goal to choose the readout, labels,
 * message and remaining text, and only then shows the progress bar. uiInit has to run before
 * setupUi because it sets the bar's maximum and hides the bar.
 */
package com.motorola.omni;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.motorola.omni.common.CommonUtils;

public class GoalNotifActivity extends Activity {

    private static final String TAG = GoalNotifActivity.class.getSimpleName();

    /**
     * Starts at -1 as a "not yet read" marker; onCreate always replaces it with 0, 1 or the
     * extra's value before any UI code reads it.
     */
    private int mMode = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent startIntent = getIntent();
        mMode = startIntent.getIntExtra("mode", -1);
        // A missing "mode" extra falls back to steps, so the mode switches below hit a known case
        // instead of leaving labels and goal unset.
        if (mMode == -1) {
            Log.e(TAG, "invalid mode! forcing steps");
            mMode = 0;
        }

        // The layout must be inflated before uiInit and setupUi, because both look up views with
        // findViewById.
        setContentView(R.layout.goal_notif_card);

        ContentValues resultToday = startIntent.getParcelableExtra("result_today");
        uiInit();
        // The passed-in snapshot lets the card show data without waiting for the database query;
        // the query result then overwrites it.
        if (resultToday != null) {
            setupUi(resultToday);
        }
        getDataAndUpdateUI();
    }

    private void uiInit() {
        int color = getResources().getColor(R.color.health_silver_status_color_active);
        TextView tempTV = (TextView) findViewById(R.id.steps_remaining);
        tempTV.setTextColor(color);

        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        // The maximum is set only for modes 0 and 1; any other mode keeps the layout's default
        // maximum.
        switch (mMode) {
            case 0: // steps
                progress.setMax(Utils.getMaxSteps(getApplicationContext()));
                break;
            case 1: // calories
                progress.setMax(Utils.getMaxCalories(getApplicationContext()));
            break;
            default:
                break;
        }

        progress.setProgressDrawable(getDrawable(R.drawable.widget_steps_progress));

        // Hide the progress bar until content is ready to fill it in
        progress.setVisibility(View.GONE);
    }

    private void getDataAndUpdateUI() {
        // The task is handed the application context rather than the activity. It asks for one day
        // of history ending now and treats element 0 as today's record.
        new AsyncTask<Object, Object, ContentValues[]>() {

            Context mContext;

            @Override
            protected ContentValues[] doInBackground(Object... params) {
                mContext = (Context) params[0];

                long now = System.currentTimeMillis();
                ContentValues[] data = CommonUtils.getDailyStepsHistory(mContext,
                        Database.getInstance(mContext), now, 1);
                return data;
            }

            @Override
            protected void onPostExecute(ContentValues[] results) {
                // If the query returns null or an empty array, whatever the intent extra rendered
                // stays on screen.
                if (results != null && results.length > 0) {
                    final ContentValues resultToday = results[0];
                    setupUi(resultToday);
                }
            }
        }.executeOnExecutor(Utils.SERIAL_EXECUTOR, getApplicationContext());
    }

    private void setupUi(ContentValues resultToday) {

        Context context = getApplicationContext();
        Resources res = context.getResources();

        // These keys must be present, since each Integer from getAsInteger is unboxed into an int.
        int currentSteps = resultToday.getAsInteger("steps");
        int currentCal = resultToday.getAsInteger("calories");
        int currentRMRCal = resultToday.getAsInteger("rmr_calories");
        int distGoal = Utils.getMaxDistance(context);

        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);

        // Switch to the current mode and set up as good as possible
        String readoutString = null;
        String primaryLabelString = null;
        String secondaryLabelString = null;
        // Stays -1 when the mode is neither 0 nor 1; in that case no readout or labels are
        // assigned.
        int goal = -1;
        int currentValue = 0;
        switch (mMode) {
            case 0: // steps
                readoutString = Utils.commaFormatNumber(currentSteps);
                // Readouts of 10000 or more get a smaller text size so the longer number fits the
                // view.
                if (currentSteps >= 10000) {
                    TextView tv = (TextView) findViewById(R.id.calories_text);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, res
                            .getDimensionPixelSize(R.dimen.goal_readout_size_iota_override));
                }
                // field displays
                goal = Utils.getMaxSteps(context);
                currentValue = currentSteps;
                primaryLabelString = res.getString(R.string.steps);
                secondaryLabelString = primaryLabelString;
                break;

            case 1: // calories
                readoutString = Utils.commaFormatNumber(currentCal);
                if (currentCal >= 10000) {
                    TextView tv = (TextView) findViewById(R.id.calories_text);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, res
                            .getDimensionPixelSize(R.dimen.goal_readout_size_iota_override));
                }
                // field displays
                goal = Utils.getMaxCalories(context);
                currentValue = currentCal;
                primaryLabelString = res.getString(R.string.active_calories);
                secondaryLabelString = res.getString(R.string.calories);
                break;

            default:
                break;
        }

        // Shows goal minus current, for example goal 10000 and 7200 steps gives 2800 followed by
        // the steps label. The value goes negative past the goal, but the goal-met branch replaces
        // this text.
        String remainingValueString = new StringBuilder()
                .append(Utils.commaFormatNumber(goal - currentValue))
                .append(" ")
                .append(secondaryLabelString)
                .toString();
        String remainingText = res.getString(R.string.goal_remaining_callout, remainingValueString);

        // populate
        TextView tempTextView = (TextView) findViewById(R.id.primary_label);
        tempTextView.setText(primaryLabelString);
        tempTextView.setVisibility(View.VISIBLE);

        // The int casts truncate. For a goal of 10000 the marks are 9000 (nudge), 6500 (high) and
        // 5000 (half).
        final int nudgeWatermark = (int) (goal * 0.9);
        final int highWatermark = (int) (goal * 0.65);
        final int halfWatermark = (int) (goal * 0.5);

        String contentText;
        // Bands are checked from the highest down, and the first match wins. With goal 10000 and
        // 9500 steps, the value is below the goal but above 9000, so the nudge branch runs.
        if (currentValue >= goal) {
            if (mMode == 0) {
                contentText = res.getString(R.string.goal_notif_steps_completed, secondaryLabelString);
            } else {
                contentText = res.getString(R.string.goal_notif_caloriesplus_completed,
                        Utils.commaFormatNumber(currentRMRCal+currentCal));
            }
            remainingText = res.getString(R.string.goal_completed_title);
        } else if (currentValue > nudgeWatermark) {
            // replace the readout and hide the primary label
            readoutString = res.getString(R.string.goal_notif_close_big);
            View temp = findViewById(R.id.primary_label);
            temp.setVisibility(View.GONE);
            // use the small referent text
            tempTextView = (TextView) findViewById(R.id.calories_text);
            tempTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res
                    .getDimensionPixelSize(R.dimen.goal_readout_size_iota_override));

            // The distance goal is scaled by the unmet fraction. At 9500 of 10000 the percent is
            // 0.95, so 5% of the distance goal is converted into walking minutes.
            double percent = ((double)currentValue) / goal;
            int distanceToGo = (int) (distGoal * (1.0 - percent));
            int minutesToGoal = CommonUtils.calculateMinutesWalkForGoal(distanceToGo);
            String label = secondaryLabelString;
            if (1 == mMode) {
                // special string for nearing the calorie goal
                label = res.getString(R.string.goal_notif_minutes_to_goal_units);
            }
            // override the content text in this case
            contentText = res.getString(R.string.goal_notif_minutes_to_goal, minutesToGoal,
                    label);
        } else if (currentValue > highWatermark) {
            if (mMode == 0) {
                contentText = res.getString(R.string.goal_notif_steps_high);
            } else {
                contentText = res.getString(R.string.goal_notif_caloriesplus_completed,
                        Utils.commaFormatNumber(currentRMRCal+currentCal));
            }
        } else if (currentValue > halfWatermark) {
            String goalString = new StringBuilder()
                    .append(Utils.commaFormatNumber(goal))
                    .append(" ").append(secondaryLabelString)
                    .toString();
            contentText = res.getString(R.string.goal_notif_steps_high_half, goalString);
        } else if (mMode == 0) {
            contentText = res.getString(R.string.goal_notif_steps_motivation);
        } else {
            contentText = res.getString(R.string.goal_notif_caloriesplus_completed,
                    Utils.commaFormatNumber(currentRMRCal+currentCal));
        }

        TextView steps = (TextView) findViewById(R.id.calories_text);
        steps.setText(readoutString);

        TextView calories = (TextView) findViewById(R.id.content_text);
        calories.setText(contentText);
        // The content text is set, but the view is then hidden, so the card shows only the
        // readout, primary label, remaining text and progress bar.
        calories.setVisibility(View.GONE);

        TextView remaining = (TextView) findViewById(R.id.steps_remaining);
        remaining.setText(remainingText);

        // The progress is measured against the maximum that uiInit set for this mode.
        progress.setProgress(currentValue);
        progress.setVisibility(View.VISIBLE);

    }
}
