/*
 * Shows a prompt for one goal-related notification type and turns the user's button choice into a
 * goal change or a LearningService request. The type arrives as an int extra: onCreate uses it to
 * pick the prompt text, and onButtonClick reads it again to log a checkin stat and start the
 * service. Each click disables both buttons and opens ConfirmSelectionActivity for a result.
 * onActivityResult then cancels the source notification, if its id was passed, and re-enables the
 * buttons.
 */
package com.motorola.omni;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.motorola.omni.analytics.CheckinManager;

/**
 * Handle free-standing activities launched from a notification for
 * the purpose of setting goals
 */

public class SetGoalActivity extends Activity {
    /**
     * Key for the int type extra. Its value picks both the prompt shown and the action a button
     * triggers; types 0 to 4 are handled.
     */
    public static final String EXTRA_TYPE =
            SetGoalActivity.class.getName() + ".Extra.Type";
    /**
     * Key for the id of the notification to cancel when the confirmation returns; if it is absent
     * (-1), nothing is cancelled.
     */
    public static final String EXTRA_NOTIFICATION_ID =
            SetGoalActivity.class.getName() + ".Extra.NotificationId";
    private static final String LOGTAG = SetGoalActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // view layouts
        setContentView(R.layout.activity_set_goal);

        // set text as appropriate for the type
        setTextForType();
    }

    private void setTextForType() {
        Intent intent = getIntent();
        // A missing extra gives -1, which reaches the default branch and closes the activity.
        int type = intent.getIntExtra(EXTRA_TYPE, -1);

        String textDescription;
        int metric = SettingsManager.getInstance().getPreferredMetric(this);
        // Preference 0 names steps in the prompt; any other value names calories.
        int textId = (metric == 0) ?
                R.string.metric_name_steps : R.string.metric_name_calories;
        // Types 0-2 share the raise prompt, 3 uses the lower prompt, and 4 uses a prompt with no
        // metric argument.
        switch(type) {
            case 0:
            case 1:
            case 2:
                textDescription = getResources().getString(R.string.set_goal_raise_prompt, getResources().getString(textId));
                break;
            case 3:
                textDescription = getResources().getString(R.string.set_goal_lower_prompt,
                        getResources().getString(textId));
                break;
            case 4:
                textDescription = getResources().getString(R.string.set_goal_new_prompt);
                break;
            default:
                Log.e(LOGTAG, "SetGoalActivity is called for unsupported type; finishing");
                // Return before the text view is touched, so no prompt is set for an unknown type.
                finish();
                return;
        }
        TextView textView = (TextView) findViewById(android.support.wearable.R.id.text);
        textView.setText(textDescription);
    }

    public void onButtonClick(View view) {
        // disable the buttons
        findViewById(R.id.button_increase_goal).setEnabled(false);
        findViewById(R.id.button_decrease_goal).setEnabled(false);

        // Every stat logged below records 1 for the increase button and 0 for the other.
        boolean positive = R.id.button_increase_goal == view.getId();
        Intent intent = getIntent();
        int type = intent.getIntExtra(EXTRA_TYPE, -1);

        // start the service to set goal or notify to lower goal
        // and send checkin stats
        switch (type) {
            // There is no break here, so type 0 logs "fst", then runs the type 1 branch, logging
            // "p_ng" and possibly setting a goal.
            case 0:
                CheckinManager.getInstance(getApplicationContext()).logSettingsTrendsStats(
                        "fst", positive ? 1 : 0);
            case 1:
                CheckinManager.getInstance(getApplicationContext()).logSettingsTrendsStats(
                        "p_ng", positive ? 1 : 0);
                // Only the increase button sets a goal, and that goal is not based on the current
                // one; the other button only records the stat.
                if (R.id.button_increase_goal == view.getId())
                    setGoal(false, true);
                break;
            case 2:
                CheckinManager.getInstance(getApplicationContext()).logSettingsTrendsStats(
                        "p_abv", positive ? 1 : 0);
                // Type 2 raises the goal relative to the current one.
                if (R.id.button_increase_goal == view.getId())
                    setGoal(true, true);
                break;
            case 3:
                CheckinManager.getInstance(getApplicationContext()).logSettingsTrendsStats(
                        "p_blw", positive ? 1 : 0);
                // For this type the decrease button acts: it asks LearningService for the
                // lower-goals notification instead of setting a goal.
                if (R.id.button_decrease_goal == view.getId()) {
                    Intent learningIntent = new Intent(this, LearningService.class);
                    learningIntent.setAction(LearningService.ACTION_NOTIFY_LOWER_GOALS);
                    startService(learningIntent);
                }
                break;
            // Type 4 always sets a fresh goal, with increase true or false depending on the
            // button.
            case 4:
                // no stats for this type
                if (R.id.button_increase_goal == view.getId()) {
                    setGoal(false, true);
                } else {
                    setGoal(false, false);
                }
                break;
        }

        // launch confirmation activity
        Intent newIntent = new Intent(this, ConfirmSelectionActivity.class);
        // Runs for every type, unknown ones included: confirmation type 0 for the increase button,
        // 1 for the other.
        newIntent.putExtra(ConfirmSelectionActivity.EXTRA_TYPE,
                (R.id.button_increase_goal == view.getId()) ? 0 : 1);
        // Started for a result so onActivityResult can clean up; the request code 0 is never
        // checked there.
        startActivityForResult(newIntent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs whatever the result code is, so the notification is cancelled even when the
        // confirmation ends without a result.
        int notificationId = getIntent().getIntExtra(EXTRA_NOTIFICATION_ID, -1);
        if (-1 != notificationId) {
            NotificationManager notifManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            notifManager.cancel(notificationId);
        }

        // re-enable the buttons
        findViewById(R.id.button_increase_goal).setEnabled(true);
        // This pairs with the disabling in onButtonClick, so the buttons stay inactive while the
        // confirmation is open.
        findViewById(R.id.button_decrease_goal).setEnabled(true);
    }

    /**
     * Both flags travel as boolean extras on the ACTION_SET_GOALS intent; LearningService works
     * out the actual goal from them.
     */
    private void setGoal(boolean baseOnCurrGoal, boolean increase) {
        // generate appropriate intent with needed extras
        Intent launchIntent = new Intent(this, LearningService.class);
        launchIntent.setAction(LearningService.ACTION_SET_GOALS);
        launchIntent.putExtra(LearningService.EXTRA_BASE_ON_CURRENT_GOALS,
                baseOnCurrGoal);
        launchIntent.putExtra(LearningService.EXTRA_INCREASE, increase);

        // send to service
        startService(launchIntent);
    }
}
