/*
 * Offers a switch of the preferred metric to calories from a notification. The increase button
 * writes preference 1, which SetGoalActivity's prompt maps to calories; the other button changes
 * nothing. Either click disables both buttons and opens ConfirmSelectionActivity for a result.
 * onActivityResult then cancels the notification whose id came in the intent and re-enables the
 * buttons.
 */
package com.motorola.omni;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Handle free-standing activities launched from a notification for
 * the purpose of switching the preferred metric to calories
 */

public class SwitchToCaloriesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // view layouts
        setContentView(R.layout.activity_switch_to_calories);
    }

    public void onButtonClick(View view) {
        // disable the buttons
        findViewById(R.id.button_increase_goal).setEnabled(false);
        findViewById(R.id.button_decrease_goal).setEnabled(false);

        // Only the increase button changes the setting; the decrease button serves as the decline
        // choice.
        if (R.id.button_increase_goal == view.getId()) {
            // switch the preferred metric to calories
            SettingsManager.getInstance().setPreferredMetric(this, 1);
        }

        // launch confirmation activity
        Intent newIntent = new Intent(this, ConfirmSelectionActivity.class);
        // Confirmation type 0 for accepting and 1 for declining, the same mapping SetGoalActivity
        // uses.
        newIntent.putExtra(ConfirmSelectionActivity.EXTRA_TYPE,
                (R.id.button_increase_goal == view.getId()) ? 0 : 1);
        startActivityForResult(newIntent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This literal key has the same form as the one SetGoalActivity builds from its class
        // name. If it is missing, -1 is returned and no notification is cancelled.
        int notificationId = getIntent().getIntExtra(
                "com.motorola.omni.SwitchToCaloriesActivity.Extra.NotificationId", -1);
        if (-1 != notificationId) {
            NotificationManager notifManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            notifManager.cancel(notificationId);
        }

        // re-enable the buttons
        findViewById(R.id.button_increase_goal).setEnabled(true);
        findViewById(R.id.button_decrease_goal).setEnabled(true);
    }
}
