/*
 * Re-registers every app type of every known client when the GCM instance ID token is refreshed.
 * Client ids come from the "clients" set, each client's app types come from its "reg_app_" set,
 * and each type's secret is read from "appTypeSecret_". Registration then goes through
 * NotifClientImpl.register to the client's listener service.
 */
package com.motorola.notification.client.impl;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.motorola.notification.client.util.SettingHelper;

import java.util.Set;

public class NotifLibInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        Log.i("Notif-InstanceIDLS", "InstanceId token refreshed, initiating registration ");
        final SharedPreferences prefs = NotifFactory.getPreferences(getApplicationContext());
        Set<String> mapAppType = SettingHelper.getStringSet(prefs, "clients");
        if (mapAppType != null) {
            for (String appId : mapAppType) {
                NotifClientImpl client =
                        NotifFactory.getNotifClient(getApplicationContext(), appId);
                if (client != null) {
                    Set<String> applist =
                            SettingHelper.getStringSet(prefs, "reg_app_" +
                                    appId);
                    if (applist != null) {
                        for (String appType : applist) {
                            if (!TextUtils.isEmpty(appType)) {
                                String appTypeSecret =
                                        prefs.getString("appTypeSecret_" + appType,
                                                "");
                                // Clears the stored GCM id before each register call, so the old
                                // token is gone by the time the listener registers. The clear is
                                // repeated for every app type.
                                prefs.edit().putString("gcmid", "").apply();
                                client.register(appType, appTypeSecret);
                            } else {
                                Log.d("Notif-InstanceIDLS", "AppType is empty");
                            }
                        }
                    } else {
                        Log.d("Notif-InstanceIDLS", "RegApps list is empty");
                    }
                } else {
                    Log.d("Notif-InstanceIDLS", "App is not registered: " + appId);
                }
            }
        } else {
            Log.d("Notif-InstanceIDLS", "Client list is empty");
        }
    }
}
