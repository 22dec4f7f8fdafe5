/*
 * Receives broadcasts from the central notification service and forwards each one to a client's
 * listener service as a wakeful service start, so the device stays awake until that service
 * finishes. Every action is first gated by isValidPermission. A new-notification broadcast then
 * fans out once per intent category, while a push broadcast goes to the single listener whose
 * class is stored under its "appid" extra. Listener lookups go through NotifFactory's
 * preference-backed mappings.
 */
package com.motorola.notification.client.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.util.ArrayList;

public class MessageReceiver extends WakefulBroadcastReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        Log.d("Notif-MessageReceiver", action);

        // The gate checks which package declared the permission, not whether the sender holds it;
        // if neither expected package defines it, every action is dropped here.
        if (!isValidPermission(context, "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE")) {
            Log.d("Notif-MessageReceiver", "Not Valid Permission");
        } else if (action.equals("com.motorola.notification.NEW_NOTIFICATION")) {
            handleNewNotification(context, intent);
        } else if (action.equals("com.motorola.ccc.notification.PUSH_NOTIFICATION")) {
            // The "appid" extra is used directly as the client id in the "listener_" preference
            // key that NotifClientImpl writes.
            final String appType = intent.getStringExtra("appid");
            final String listener = NotifFactory.getListenerClass(context, appType);
            if (listener == null) {
                Log.d("Notif-MessageReceiver", "app is not registered: " + appType);
            } else {
                intent.setClassName(context, listener);
                startWakefulService(context, intent);
            }
        } else {
            Log.d("Notif-MessageReceiver", "unknown action:" + action);
        }
    }

    private void handleNewNotification(final Context context, final Intent intent) {
        ArrayList<String> excludeList = intent.getStringArrayListExtra("excludeList");
        Log.d("Notif-MessageReceiver", "received new notification...pushedNotifications = " + excludeList);
        // Each category names an app type. The same intent object is retargeted and started again
        // for each category, so its class name and "appType" extra are overwritten on every pass
        // before the start.
        for (String appType : intent.getCategories()) {
            final NotifClientImpl client = NotifFactory.getNotifClientByAppType(context, appType);
            if (client != null) {
                intent.setClassName(context, client.getListenerClass());
                intent.putExtra("appType", appType);
                startWakefulService(context, intent);
            } else {
                Log.d("Notif-MessageReceiver", "app is not registered: " + appType);
            }
        }
    }

    /**
     * Returns true only when the permission exists and one of the two named packages declares it.
     * An undeclared permission surfaces as NameNotFoundException and yields false.
     */
    public static boolean isValidPermission(Context context, String permission) {
        PackageManager pm = context.getPackageManager();
        PermissionInfo pInfo;

        try {
            pInfo = pm.getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        if ("com.motorola.ccc.devicemanagement".equals(pInfo.packageName)
                || "com.motorola.ccc.cce".equals(pInfo.packageName)) {
            return true;
        }

        return false;
    }
}
