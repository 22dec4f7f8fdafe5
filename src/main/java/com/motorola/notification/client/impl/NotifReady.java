/*
 * Handles the local provisioning-response broadcast that NotifFactory registers for. Once
 * NotifClientFactory reports that initialization is complete, it sends a wakeful ready intent to
 * the listener service of each client id in the "clients" set, skipping ids whose listener class
 * is missing or empty. Other actions, a null intent or action, and incomplete initialization are
 * only logged.
 */
package com.motorola.notification.client.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.notification.client.NotifClientFactory;
import com.motorola.notification.client.util.SettingHelper;

import java.util.Set;

public class NotifReady {
    public static void onInitializationComplete(final Context context, final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if ("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE".equals(action)) {
                    // The broadcast alone is not enough: if initialization is not complete, no
                    // client is notified.
                    if (NotifClientFactory.isInitializationComplete(context)) {
                        SharedPreferences prefs = NotifFactory.getPreferences(context);
                        Set<String> all = SettingHelper.getStringSet(prefs, "clients");
                        if (all != null) {
                            for (String clientId : all) {
                                String listener = NotifFactory.getListenerClass(context, clientId);
                                if (TextUtils.isEmpty(listener)) {
                                    Log.d("Notif-Ready", "app is not registered: " + clientId);
                                    continue;
                                } else {
                                    final Intent it = new Intent("com.motorola.notification.client.NOTIF_READY");
                                    // Each target gets a fresh intent with no extras, so the
                                    // listener learns only that the service is ready.
                                    it.setClassName(context, listener);
                                    MessageReceiver.startWakefulService(context, it);
                                }
                            }
                        } else {
                            Log.i("Notif-Ready", "Client list is empty");
                        }
                    } else {
                        Log.i("Notif-Ready", "Device Id is empty");
                    }
                } else {
                    Log.i("Notif-Ready", "Unknown Action " + action);
                }
            } else {
                Log.i("Notif-Ready", "Null intent");
            }
        } else {
            Log.i("Notif-Ready", "Null intent");
        }
    }
}
