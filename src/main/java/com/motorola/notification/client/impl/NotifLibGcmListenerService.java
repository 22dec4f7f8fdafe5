/*
 * Handles GCM push messages and deleted-message notices for the library's clients. A message's
 * JSON payload names an app type under "appid"; that type is resolved to a registered client
 * through NotifFactory, and the raw payload is forwarded to the client's listener service as a
 * wakeful start. When the server reports deleted messages, every known client is told to force a
 * sync so that pending notifications are fetched another way.
 */
package com.motorola.notification.client.impl;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.motorola.notification.client.util.SettingHelper;

import java.util.Set;

import org.json.JSONObject;

public class NotifLibGcmListenerService extends GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String gcmMsgPayload = data.getString("payload");
        if (!TextUtils.isEmpty(gcmMsgPayload)) {
            // Any failure here, such as malformed JSON, a missing "appid" key or an error during
            // lookup, is caught below and only logged, so the message is dropped.
            try {
                final JSONObject payload = new JSONObject(gcmMsgPayload);
                final String appType = payload.getString("appid");
                final NotifClientImpl client = NotifFactory.getNotifClientByAppType(getApplicationContext(), appType);
                if (client == null) {
                    Log.d("Notif-GCMListener", "app is not registered: " + appType);
                } else {
                    final Intent intent = new Intent("com.motorola.notification.NEW_GCM_MESSAGE");
                    intent.putExtra("appType", appType);
                    // The listener receives the whole payload string rather than the parsed
                    // object, so it has to parse the JSON again.
                    intent.putExtra("msg", gcmMsgPayload);
                    intent.setClassName(getApplicationContext(), client.getListenerClass());
                    Log.d("Notif-GCMListener", "got notification for " + appType);
                    MessageReceiver.startWakefulService(getApplicationContext(), intent);
                }
            } catch (final Exception e) {
                Log.d("Notif-GCMListener", "cannot parse payload: " + gcmMsgPayload, e);
            }
        } else {
            Log.d("Notif-GCMListener", "Empty Payload");
        }
    }

    @Override
    public void onDeletedMessages() {
        Log.i("Notif-GCMListener", "Gcm message is deleted on server, retrieving " +
               "any pending notifications");
        SharedPreferences prefs = NotifFactory.getPreferences(getApplicationContext());
        // Despite the variable name, this set holds client ids from NotifFactory's "clients"
        // entry, not app types.
        Set<String> mapAppType = SettingHelper.getStringSet(prefs, "clients");
        if (mapAppType != null) {
            for (String appId : mapAppType) {
                // Rebuilds each client from preferences if it is not cached; an id with no stored
                // listener class yields null and is skipped.
                NotifClientImpl client = NotifFactory.getNotifClient(getApplicationContext(), appId);
                if (client != null) {
                    client.forceSync();
                } else {
                    Log.d("Notif-GCMListener", "App is not registered: " + appId);
                }
            }
        } else {
            Log.d("Notif-GCMListener", "Client list is empty");
        }
    }
}
