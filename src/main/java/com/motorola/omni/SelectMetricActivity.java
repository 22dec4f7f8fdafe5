/*
 * Asks the user to pick one of two measurement options. A click stores the choice and opens
 * ConfirmSelectionActivity; on return the activity cancels notification id 23 and re-enables both
 * buttons.
 */
package com.motorola.omni;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class SelectMetricActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ask_metric);
    }

    /**
     * Both buttons stay disabled until the confirmation returns, which blocks a second click.
     * button_is_us stores 0 and the other button stores 1. The clicked view's id becomes the
     * request code, so onActivityResult knows which button was chosen.
     */
    public void onButtonClick(View view) {
        findViewById(R.id.button_is_us).setEnabled(false);
        findViewById(R.id.button_is_not_us).setEnabled(false);
        int id = view.getId();
        SettingsManager.getInstance().setPreferredMetric(
                this, R.id.button_is_us != id ? 1 : 0);
        Intent intent = new Intent(this, ConfirmSelectionActivity.class);
        startActivityForResult(intent, id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(23);

        // Runs for the not-us choice whatever resultCode comes back, and starts LearningService
        // with ACTION_NOTIFY_RMR_INFO.
        if (R.id.button_is_not_us == requestCode) {
            Intent intent = new Intent(this, LearningService.class);
            intent.setAction(LearningService.ACTION_NOTIFY_RMR_INFO);
            startService(intent);
        }
        findViewById(R.id.button_is_us).setEnabled(true);
        findViewById(R.id.button_is_not_us).setEnabled(true);
    }
}
