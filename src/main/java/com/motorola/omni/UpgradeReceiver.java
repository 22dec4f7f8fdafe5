package com.motorola.omni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.ccc.cce.CCEUtils;
import com.motorola.omni.mlinsights.AppRestartedReceiver;

/**
 * Runs the app's start-up steps in sequence. None of them depends on the result of another.
 */
public class UpgradeReceiver extends BroadcastReceiver {

    private static final String LOGTAG = UpgradeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Start the SQLite database initialization, if it hasn't happened already
        WatchSyncService.startDataInitIfNeeded(context);

        // Request a database sync
        {
            // An explicit intent to WatchSyncService. The action string selects the database sync
            // request.
            Intent syncIntent = new Intent(context, WatchSyncService.class);
            syncIntent.setAction("com.motorola.omni.WatchSyncService.Action.RequestDBSync");
            context.startService(syncIntent);
        }

        // start the checkin service
        CCEUtils.startCheckinService(context);

        // register with GCM to receive push notifications and update GCM token if needed.
        CloudUtils.registerForGcmNotifications(context.getApplicationContext());

        // notify MLInsights
        new AppRestartedReceiver().onReceive(context, intent);

        // kick off restore service if user is an existing uploader
        if (SettingsManager.getInstance().isUploadOn(context)) {
            // Auto restore is started only for users whose upload setting is on.
            RestoreService.checkAndStartAutoRestore(context.getApplicationContext());
        }

        //Schedule daily goal upgrade notification
        UpgradeService.notifyForCustomGoals(context);

        //Disable network change receiver
        Utils.disableNetworkChangeReceiver(context);
    }
}
