/*
 * Listener for push notifications. Once the notification client finishes initializing, it
 * registers for GCM notifications. If registration fails it tries again up to three times, each
 * time after a two-second wait on a new thread. When a message arrives, it forwards the "payload"
 * string from the extras to CloudSyncService in a GCM receive intent.
 */
package com.motorola.omni;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.notification.client.NotifListener;
import com.motorola.notification.client.NotifResult;

import org.json.JSONObject;

public class GcmNotificationListener extends NotifListener {

    /**
     * Shared by all instances and reset to 0 after a successful registration. After three failures
     * in a row the count reaches 3 and a fourth failure starts no retry.
     */
    private static int sRetryCount = 0;

    public GcmNotificationListener(String name) {
        super(name);
    }


    public GcmNotificationListener () {
        super("GcmNotifListener");
    }

    @Override
    public void onRegistered(String ids, NotifResult notifResult) {
        if (notifResult.getErrorCode() == NotifResult.ErrorCode.NONE) {
            sRetryCount = 0;
        } else if (sRetryCount < 3) {
            sRetryCount++;
            // The wait runs on its own thread so the callback's thread is not blocked while
            // sleeping.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // waiting...
                        Thread.sleep(2 * 1000);
                        CloudUtils.registerForGcmNotifications(getApplicationContext());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    @Override
    public void onMsgReceived(String payload, JSONObject extras) {
        try {
            Context context = getApplicationContext();
            // The payload is read from the extras and the payload argument is ignored; if the key
            // is missing, the exception is caught below and no service is started.
            String payload_str = extras.getString("payload");
            Intent intent = new Intent(context, CloudSyncService.class);
            // The intent is given the action and message_type extra of a GCM receive broadcast,
            // but it goes directly to CloudSyncService.
            intent.setAction("com.google.android.c2dm.intent.RECEIVE");
            intent.putExtra("message_type", "gcm");
            intent.putExtra("payload", payload_str);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GcmNotificationList", "Exception onMsgReceived" , e);
        }
    }

    @Override
    public void onInitializationComplete() {
        // Registration waits until the client reports that it is ready.
        CloudUtils.registerForGcmNotifications(getApplicationContext());
    }

    @Override
    public void onSendMsgResp(int i, NotifResult notifResult) {
    }
}
