/*
 * Passes client requests on to NotifFactory to build a NotifClient, and reports whether setup has
 * stored a device ID.
 */
package com.motorola.notification.client;

import android.content.Context;
import android.text.TextUtils;

import com.motorola.ccc.cce.CCESettings;
import com.motorola.notification.client.impl.NotifFactory;

public class NotifClientFactory {
    public static NotifClient getNotifClient(Context context, String appType, String apiKey, Class<? extends NotifListener> listener) {
        return NotifFactory.getNotifClient(context, appType, apiKey, listener);
    }

    /**
     * True only when CCESettings returns a device ID that is neither null nor empty.
     */
    public static boolean isInitializationComplete(Context context) {
        return !TextUtils.isEmpty(CCESettings.getDeviceID(context));
    }
}
