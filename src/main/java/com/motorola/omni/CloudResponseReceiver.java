/*
 * Forwards cloud response broadcasts to CloudSyncService from a background thread. goAsync keeps
 * the broadcast alive until the thread calls finish, which it does for every action, matching or
 * not. The same intent is sent on, retargeted to the service class, so its action and extras
 * arrive as received.
 */
package com.motorola.omni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CloudResponseReceiver extends BroadcastReceiver {
    private static final String TAG = CloudResponseReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                final PendingResult pendingResult = goAsync();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Only these six response actions are forwarded; any other action is
                        // dropped.
                        if (action.equals("com.motorola.omni.action.STEPS_RESPONSE")
                                || action.equals("com.motorola.omni.action.AVG_RESPONSE")
                                || action.equals("com.motorola.omni.action.WORKOUTS_RESPONSE")
                                || action.equals("com.motorola.omni.action.WORKOUTS_BEST_RESPONSE")
                                || action.equals("com.motorola.omni.action.GOALS_RESPONSE")
                                || action.equals("com.motorola.omni.action.OLDEST_TIMES_RESPONSE")) {
                            intent.setClass(context, CloudSyncService.class);
                            context.startService(intent);
                        }
                        pendingResult.finish();
                    }
                }, TAG).start();
            }
        }
    }
}
