/*
 * Supplies server-side configuration values, cached in the private "syncable-settings"
 * preferences. getInstance returns a wrapper at once when the sender value is already stored.
 * Otherwise it waits on a settings query sent through SendWSReqUtil on NotifFactory's executor,
 * stores every key named by Configuration, and only then returns the wrapper. A failed query, or a
 * response missing any required key, yields null and caches nothing, so the next call queries
 * again.
 */
package com.motorola.notification.client.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.motorola.notification.client.util.SendWSReqUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncableSettings {
    /**
     * Each constant names both the preference key and the server setting that must be present
     * before the settings count as loaded.
     */
    public enum Configuration {
        C2DM_SENDER("blur.service.c2dm.sender");
        private final String mName;

        Configuration(final String name) {
            mName = name;
        }

        public String dbName() {
            return mName;
        }
    }

    private final SharedPreferences mPrefs;
    private final Context mContext;

    private SyncableSettings(final SharedPreferences prefs, final Context context) {
        mPrefs = prefs;
        mContext = context;
    }

    public static SyncableSettings getInstance(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("syncable-settings",
                Context.MODE_PRIVATE);
        // Only the sender key is checked as the cache marker; with a single constant, this is the
        // same as checking every required key.
        if (prefs.getString(Configuration.C2DM_SENDER.dbName(), null) != null) {
            return new SyncableSettings(prefs, context);
        }

        final ArrayList<String> settings = new ArrayList<>();
        for (final Configuration config : Configuration.values()) {
            settings.add(config.dbName());
        }
        // The server result is checked key by key against the required names before anything is
        // committed.
        final HashMap<String, String> configs = syncSettings(context);
        if (configs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            for (final String key : settings) {
                if (configs.containsKey(key)) {
                    editor.putString(key, configs.get(key));
                } else {
                    Log.e("Notif-SyncableSettings", "server did not return setting: " + key);
                    // Returning before apply discards the pending editor, so a partial result
                    // writes nothing. For example, a reply missing the sender key leaves the
                    // preferences untouched.
                    return null;
                }
            }
            editor.apply();
            return new SyncableSettings(prefs, context);
        }
        return null;
    }

    /**
     * A missing key reads as an empty string rather than null.
     */
    public String getConfig(final String dbName) {
        return mPrefs.getString(dbName, "");
    }

    private static HashMap<String, String> syncSettings(Context context) {
        try {
            // The request body is the filter {"app":"notification"} wrapped as {"filter": ...},
            // and it is sent as a string under the payload's "data" field.
            final JSONObject filter = new JSONObject();
            JSONObject payload;
            filter.put("app", "notification");
            payload = new JSONObject();
            payload.put("filter", filter);

            final JSONObject wsRequest = new JSONObject();
            wsRequest.put("wsReqId", SendWSReqUtil.getNextReqId());
            wsRequest.put("requestFormat", "json");
            wsRequest.put("httpMethod", "post");
            wsRequest.put("baseUrl", "v1/gsa/settings/query");
            wsRequest.put("isSecure", true);
            wsRequest.put("useOAuth", true);
            wsRequest.put("appendDeviceId", true);
            final JSONObject customOAuth = new JSONObject();
            customOAuth.put("signPayloadWithAppSecret", false);
            customOAuth.put("appId", "YOUR_APP_ID");
            customOAuth.put("appSecret", "YOUR_APP_SECRET");
            wsRequest.put("customOAuth", customOAuth);
            final JSONObject params = new JSONObject();
            params.put("appid", "YOUR_APP_ID");
            wsRequest.put("queryParams", params);
            final JSONObject wsPayload = new JSONObject();
            wsPayload.put("type", "json");
            wsPayload.put("data", payload.toString());
            wsRequest.put("payload", wsPayload);

            // The response intent carries the server reply as a JSON string in its "wsResponse"
            // extra.
            final Intent resp = SendWSReqUtil.send(context, NotifFactory.getExecutor(), wsRequest);

            final JSONObject jsonResp = new JSONObject(resp.getStringExtra("wsResponse")).
                    getJSONObject("response");
            // There are two error layers. The transport reply must report "None" under "error",
            // and the inner payload, itself a JSON string, must report "OK"; any other value is
            // logged and the method returns null. A transport reply with no "payload" also returns
            // null, without a log.
            String status = jsonResp.optString("error");
            if ("None".equals(status)) {
                if (jsonResp.has("payload")) {
                    try {
                        payload = new JSONObject(jsonResp.getString("payload"));
                        status = payload.getString("error");
                    } catch (final JSONException e) {
                        Log.e("Notif-SyncableSettings", "cannot parse payload: " +
                                jsonResp.getString("payload"));
                        return null;
                    }
                    if ("OK".equals(status)) {
                        final JSONObject s = payload.getJSONObject("settings");
                        // Every returned setting is copied, not just the required keys, and each
                        // value is read as a string. An empty settings object makes names() return
                        // null, and the resulting exception is caught below, so the method returns
                        // null.
                        final JSONArray keys = s.names();
                        final HashMap<String, String> result = new HashMap<>();
                        for (int i = 0; i < keys.length(); i++) {
                            final String key = keys.getString(i);
                            result.put(key, s.getString(key));
                        }
                        return result;
                    } else {
                        Log.e("Notif-SyncableSettings", "get error from gsa: " + status);
                    }
                }
            } else {
                Log.e("Notif-SyncableSettings", "get error from argo: " + status);
            }
        } catch (final Exception e) {
            Log.e("Notif-SyncableSettings", "get settings from server failed", e);
        }
        return null;
    }
}
