package com.motorola.omni.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Enabled only while workout feedback is on (see LoggerService.handleFeedbackSettingChange).
 * Passes charger and boot events on to the logger.
 */
public class PowerStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            LogManager.getInstance(context).notifyCharging();
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            LogManager.getInstance(context).notifyDischarging();
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            LogManager.getInstance(context).handleBootComplete();
        }
    }
}
