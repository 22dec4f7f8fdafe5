/*
 * Receives notification intents on an IntentService worker thread and turns them into calls on the
 * abstract callbacks a client app implements. onHandleIntent dispatches by action string.
 * Registration goes to the push channel, and pull and force-sync requests go to the pulling
 * channel. Pushed and pulled messages are parsed and handed to onMsgReceived, send responses are
 * rebuilt into a NotifResult for onSendMsgResp, and the ready signal triggers
 * onInitializationComplete. Channels are fetched from NotifFactory on each use, and
 * MessageReceiver.completeWakefulIntent is called once dispatch of any intent with an action
 * returns.
 */
package com.motorola.notification.client;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.motorola.notification.client.impl.MessageReceiver;
import com.motorola.notification.client.impl.NotifFactory;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotifListener extends IntentService {

    private static final String TAG = "Notif-NotifListener";

    public abstract void onMsgReceived(String appType, JSONObject message);

    public abstract void onSendMsgResp(int msgId, NotifResult result);

    public abstract void onRegistered(String appType, NotifResult result);

    // Asynchronous notification that notifications has been initialized
    public abstract void onInitializationComplete();

    public NotifListener(String tag) {
        super(tag);
    }

    /**
     * Final, so subclasses only implement the callbacks. Unknown actions are logged but still
     * completed; a null intent or null action is logged as an error and returns without
     * completeWakefulIntent.
     */
    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                Log.d(TAG, action);
                if (action.equals("com.motorola.notification.internal.ACTION_REGISTER")) {
                    handleRegister(intent);
                } else if (action.equals("com.motorola.notification.NEW_NOTIFICATION")) {
                    // A new-notification intent is not parsed here; the pulling channel is asked
                    // to fetch, with this service as the context.
                    NotifFactory.getPullingChannel(this).pull(intent, this);
                } else if (action.equals("com.motorola.ccc.notification.PUSH_NOTIFICATION") ||
                           action.equals("com.motorola.notification.NEW_GCM_MESSAGE")) {
                    // GCM message or simple push msg
                    handlePushMsg(intent);
                } else if (action.equals("com.motorola.notification.client.sendresp")) {
                    handleSendMsg(intent);
                } else if (action.equals("com.motorola.notification.PULLING_RESULT")) {
                    handlePullingMsg(intent);
                } else if (action.equals("com.motorola.notification.FORCE_SYNC")) {
                    NotifFactory.getPullingChannel(this).forceSync(this, intent);
                } else if ("com.motorola.notification.client.NOTIF_READY".equals(action)) {
                    handleNotifReady();
                } else {
                    Log.d(TAG, "unknown intent: " + action);
                }
                MessageReceiver.completeWakefulIntent(intent);
                return;
            }
        }
        Log.e(TAG, "Null intent or action");
    }

    private void handleNotifReady() {
        Log.i(TAG, "Notif Ready, calling onNotifReady for apps to Register");
        onInitializationComplete();
    }

    /**
     * The appmsg extra is a JSON array of apps, each with an appid and a
     * NotificationMessageDetails array of message bodies. If the whole string does not parse,
     * nothing is delivered and the method returns after completing the wakeful intent;
     * onHandleIntent also calls completeWakefulIntent after this returns.
     */
    private void handlePullingMsg(Intent intent) {
        String msg = intent.getStringExtra("appmsg");
        JSONArray apps;
        try {
            apps = new JSONArray(msg);
        } catch (JSONException e) {
            Log.e(TAG, "cannot parse app message " + msg, e);
            MessageReceiver.completeWakefulIntent(intent);
            return;
        }

        // A JSONException inside one app, such as a missing appid or a body without
        // notifStoreMessageid, ends that app's remaining bodies but not the later apps.
        for (int i = 0; i < apps.length(); ++i) {
            try {
                JSONObject app = apps.getJSONObject(i);
                String appType = app.getString("appid");
                JSONArray bodies = app.getJSONArray("NotificationMessageDetails");
                for (int b = 0; b < bodies.length(); ++b) {
                    JSONObject body = bodies.getJSONObject(b);
                    try {
                        // a missing or malformed "extraStringTag" is ignored and the msg is delivered
                        String s = body.getString("extraStringTag");
                        JSONObject eTag = new JSONObject(s);
                        String targetPkg = eTag.getString("pkgName");
                        // Bodies addressed to another package are skipped before delivery, so this
                        // listener does not mark them delivered.
                        if (!targetPkg.equals(getPackageName())) {
                            Log.d(TAG, "ignore the msg for " + targetPkg);
                            continue;
                        }
                    } catch (Exception e) {
                    }

                    // Exceptions from the app's callback are caught, so a failing handler still
                    // has its message marked delivered by the pulling channel just below.
                    try {
                        onMsgReceived(appType, body);
                    } catch (Exception e) {
                        Log.e(TAG, "app failed to handle the msg", e);
                    }

                    // mark the msg as delivered
                    NotifFactory.getPullingChannel(this).msgDelivered(
                            this, appType, body.getLong("notifStoreMessageid"));
                }
            } catch (JSONException e) {
                Log.e(TAG, "parse " + i + " of app messages failed, msg: " + msg, e);
            }
        }
    }

    /**
     * Missing extras give msgid 0 and a null code, message or map in the NotifResult; deviceErrors
     * becomes the result's partial-error map.
     */
    private void handleSendMsg(Intent intent) {
        int msgid = intent.getIntExtra("msgid", 0);
        NotifResult.ErrorCode eCode = (NotifResult.ErrorCode) intent.getSerializableExtra("errorCode");
        String errorMsg = intent.getStringExtra("errorMsg");
        @SuppressWarnings("unchecked")
        HashMap<String, String> partialErrors = (HashMap<String, String>) intent
                .getSerializableExtra("deviceErrors");
        onSendMsgResp(msgid, new NotifResult(eCode, errorMsg, partialErrors));
    }

    /**
     * Only a converted message that has a payload key reaches onMsgReceived; a GCM message also
     * triggers a pull, whether or not it carried a payload.
     */
    private void handlePushMsg(Intent intent) {
        String type = intent.getStringExtra("appid");
        JSONObject json = NotifFactory.getPushChannel(this).convertPushMsg(intent);
        if (json.has("payload")) {
            onMsgReceived(type, json);
        }

        if (intent.getAction().equals("com.motorola.notification.NEW_GCM_MESSAGE")) {
            // try to pull if GCM msg
            NotifFactory.getPullingChannel(this).pull(intent, this);
        }
    }

    /**
     * Registration runs synchronously on the push channel with the intent's appid, appType and
     * appTypeSecret, and its result is reported to onRegistered under appType.
     */
    private void handleRegister(Intent intent) {
        String appId = intent.getStringExtra("appid");
        String appType = intent.getStringExtra("appType");
        String apiKey = intent.getStringExtra("appTypeSecret");
        NotifResult rslt = NotifFactory.getPushChannel(this)
                .register(this, appId, appType, apiKey);
        onRegistered(appType, rslt);
    }
}
