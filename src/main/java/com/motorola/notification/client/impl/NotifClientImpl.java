/*
 * Holds one client's id, secret and listener service class, and sends that listener wakeful
 * service intents to register an app type or force a sync. The constructor also persists the
 * id-to-listener and id-to-secret mappings in the shared preferences. NotifFactory and
 * MessageReceiver later read these mappings to rebuild the client or to route incoming messages.
 */
package com.motorola.notification.client.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.motorola.notification.client.NotifClient;

public final class NotifClientImpl implements NotifClient {
    private final Context mContext;
    private final String mAppId;
    private final String mAppSecrect;
    private final String mListenerClass;

    NotifClientImpl(final Context context, final SharedPreferences prefs, final String clientId,
            final String appSecrect, final String listenerClass) {
        mContext = context;
        SharedPreferences mPrefs = prefs;
        mAppId = clientId;
        mAppSecrect = appSecrect;
        mListenerClass = listenerClass;
        // add back mapping if it's needed
        if (!listenerClass.equals(mPrefs.getString("listener_" + clientId, null))
                || !appSecrect.equals(
                mPrefs.getString("secrect_" + clientId, null))) {
            mPrefs.edit().putString("listener_" + clientId, listenerClass)
                  .putString("secrect_" + clientId, appSecrect)
                  .apply();
        }
    }

    @Override
    public void register(String appType, String appTypeSecret) {
        // The register request goes to the client's own listener service, which receives the
        // client id, the app type and its secret as extras.
        final Intent it = new Intent("com.motorola.notification.internal.ACTION_REGISTER");
        it.putExtra("appid", mAppId);
        it.putExtra("appType", appType);
        it.putExtra("appTypeSecret", appTypeSecret);
        it.setClassName(mContext, mListenerClass);
        MessageReceiver.startWakefulService(mContext, it);
    }

    public void forceSync() {
        Intent intent = new Intent("com.motorola.notification.FORCE_SYNC");
        // The client id travels as an intent category rather than an extra.
        intent.addCategory(mAppId);
        intent.setClassName(mContext, mListenerClass);
        MessageReceiver.startWakefulService(mContext, intent);
    }

    public String getListenerClass() {
        return mListenerClass;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAppSecret() {
        return mAppSecrect;
    }
}
