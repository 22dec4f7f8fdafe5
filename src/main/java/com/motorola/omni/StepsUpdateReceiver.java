package com.motorola.omni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * WellnessService's delayed pedometer alarm: passes it on to the running service, which registers
 * the pedometer again.
 */
public class StepsUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(WellnessService.ACTION_UPDATE_STEPS));
    }
}
