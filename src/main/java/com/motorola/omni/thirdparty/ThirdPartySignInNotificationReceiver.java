package com.motorola.omni.thirdparty;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the third-party sign-in reminder when its alarm fires, and re-arms that alarm after a
 * reboot.
 */
public class ThirdPartySignInNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (ThirdPartyUtils.isNotificationTriggerSet(context)) {
                ConnectApps.sheduleNotificationTrigeer(context, true);
            }
        } else if ("com.mot.thirdparty.signin.ACTION".equals(intent.getAction())) {
            // Marks the reminder as shown if an account was signed in since it was scheduled
            ConnectApps.sheduleNotificationTrigeer(context, false);
            if (!ThirdPartyUtils.isUserSignedInNotificationShownAlready(context)) {
                ConnectApps.showNotification(context);
                ThirdPartyUtils.setUserSignedNotificationShown(context, true);
            }
        }
    }
}
