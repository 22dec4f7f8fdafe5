/*
 * Runs an app-side pull loop for notifications. pull and forceSync hand intents to this
 * IntentService, and onHandleIntent either pulls each client named in the intent categories, or
 * records a pushed id and then pulls the client for one app type. Two static per-app-type caches,
 * mirrored in the "notiflib" preferences, shape each request: sync anchors (ids already delivered)
 * and push anchors (ids announced by push but not yet delivered). getHole finds the smallest
 * pending push id, and getAnchor starts the request at the largest delivered id below it. While
 * the server reports more, or a push id is still pending, an alarm schedules another pull.
 */
package com.motorola.notification.client.channel;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.notification.client.NotifListener;
import com.motorola.notification.client.NotifResult;
import com.motorola.notification.client.impl.MessageReceiver;
import com.motorola.notification.client.impl.NotifClientImpl;
import com.motorola.notification.client.impl.NotifFactory;
import com.motorola.notification.client.util.SendWSReqUtil;
import com.motorola.notification.client.util.SettingHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPullingChannel extends IntentService implements PullingChannel {

  private static final String TAG = "Notif-AppPullingChannel";

  /**
   * Delivered message ids per app type. initAnchor loads them once per process, and every change
   * is saved as a JSON array under "sync_anchor_<appType>". The map is static, so it is shared by
   * every instance of the service in the process.
   */
  private static Map<String, List<Long>> syncAnchorMap = new HashMap<String, List<Long>>();

  /**
   * Push ids per app type, each mapped to its record. initAnchor loads them, and the map is saved
   * under "push_anchor_<appType>" whenever entries are added or pruned.
   */
  private static Map<String, Map<Long, PushAnchor>> pushAnchorMap = new HashMap<String, Map<Long, PushAnchor>>();

  /**
   * One push-announced id, with the wall-clock time it was recorded and whether the push carried a
   * payload.
   */
  private class PushAnchor {

    public long anchor;
    public long time;
    public boolean hasData;

    public PushAnchor(long anchor, boolean hasData) {
      this.anchor = anchor;
      time = System.currentTimeMillis();
      this.hasData = hasData;
    }

    /**
     * Restores the saved time instead of stamping a new one, so the three-minute expiry keeps
     * counting across process restarts. An entry with a missing key throws here, and initAnchor
     * skips it.
     */
    public PushAnchor(JSONObject obj) throws JSONException {
      anchor = obj.getLong("anchor");
      time = obj.getLong("time");
      hasData = obj.getBoolean("hasData");
    }
  }

  public AppPullingChannel() {
    super(TAG);
  }

  @Override
  public <T extends NotifListener> void pull(Intent intent, T listener) {
    // Points the intent at this service and starts it under a wake lock; the actual work runs
    // later in onHandleIntent.
    intent.setClass(listener, AppPullingChannel.class);
    MessageReceiver.startWakefulService(listener, intent);
  }

  @Override
  public void msgDelivered(Context context, String appType, long notifStoreMessageid) {
    Log.i(TAG, "msg delivered " + notifStoreMessageid + " for " + appType);
    initAnchor(context, appType);
    List<Long> syncAnchorList = syncAnchorMap.get(appType);
    // Duplicates are not checked: each call appends, and then the whole list is saved again.
    syncAnchorList.add(notifStoreMessageid);
    syncAnchorMap.put(appType, syncAnchorList);
    saveSyncAnchor(context, appType);
  }

  @Override
  public void forceSync(Context context, Intent intent) {
    intent.setClass(context, AppPullingChannel.class);
    MessageReceiver.startWakefulService(context, intent);
  }

  private void saveSyncAnchor(Context context, String appType) {
    SharedPreferences prefs = context.getSharedPreferences("notiflib", Context.MODE_PRIVATE);
    List<Long> syncAnchorList = syncAnchorMap.get(appType);
    prefs.edit().putString("sync_anchor_" + appType, new JSONArray(syncAnchorList).toString())
        .apply();
  }

  /**
   * Loads both caches for appType only on first use in the process; later calls do nothing. From
   * then on the in-memory data is what counts, and it is written back to preferences on each
   * change.
   */
  private void initAnchor(Context context, String appType) {
    SharedPreferences prefs = context.getSharedPreferences("notiflib", Context.MODE_PRIVATE);
    // sync anchor cache
    if (!syncAnchorMap.containsKey(appType)) {
      List<Long> syncAnchorList = new LinkedList<Long>();
      try {
        // With nothing saved, the list starts as [0], so the first request asks from id 0.
        // Elements that are not numbers are skipped one at a time.
        JSONArray tmp = new JSONArray(prefs.getString("sync_anchor_" + appType, "[0]"));
        for (int i = 0; i < tmp.length(); i++) {
          try {
            syncAnchorList.add(tmp.getLong(i));
          } catch (JSONException e) {
          }
        }
      } catch (JSONException e) {
        Log.e(TAG, "sync anchor format error");
        // If the saved string is not a JSON array at all, the stored value is reset and the list
        // restarts at 0.
        prefs.edit().putString("sync_anchor_" + appType, "[0]").apply();
        syncAnchorList.add(Long.valueOf(0L));
      }
      syncAnchorMap.put(appType, syncAnchorList);
    }
    // push anchor cache
    if (!pushAnchorMap.containsKey(appType)) {
      Map<Long, PushAnchor> pushAnchorList = new HashMap<Long, PushAnchor>();
      try {
        JSONArray tmp = new JSONArray(prefs.getString("push_anchor_" + appType, "[]"));
        for (int i = 0; i < tmp.length(); i++) {
          try {
            PushAnchor anchor = new PushAnchor(tmp.getJSONObject(i));
            pushAnchorList.put(anchor.anchor, anchor);
          } catch (JSONException e) {
          }
        }
      } catch (JSONException e) {
        Log.e(TAG, "push anchor format error");
        prefs.edit().putString("push_anchor_" + appType, "[]").apply();
      }
      pushAnchorMap.put(appType, pushAnchorList);
    }
  }

  /**
   * Returns false when the id is already delivered, which makes onHandleIntent skip the pull.
   * Otherwise the id is stamped with the current time, and the whole map is saved. A repeated id
   * replaces the earlier record and restarts its three-minute window.
   */
  public boolean addPushAnchor(Context context, String appType, long anchor, boolean hasData) {
    initAnchor(this, appType);
    List<Long> syncAnchorList = syncAnchorMap.get(appType);
    if (syncAnchorList.contains(anchor)) {
      return false;
    }

    Map<Long, PushAnchor> pushAnchorList = pushAnchorMap.get(appType);
    pushAnchorList.put(anchor, new PushAnchor(anchor, hasData));
    pushAnchorMap.put(appType, pushAnchorList);
    SharedPreferences prefs = getSharedPreferences("notiflib", Context.MODE_PRIVATE);
    prefs
        .edit()
        .putString("push_anchor_" + appType,
            pushAnchorsToJson(pushAnchorList)).apply();
    return true;
  }

  /**
   * Writes each record in the shape that the JSON constructor of PushAnchor reads back. A record
   * that fails to serialise is left out.
   */
  private static String pushAnchorsToJson(Map<Long, PushAnchor> pushAnchors) {
    JSONArray arr = new JSONArray();
    for (PushAnchor a : pushAnchors.values()) {
      try {
        arr.put(new JSONObject().put("anchor", a.anchor).put("time", a.time)
            .put("hasData", a.hasData));
      } catch (JSONException e) {
      }
    }
    return arr.toString();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }

    // Each category of this action names an app id, and one pull is made for each client that
    // exists.
    if ("com.motorola.notification.FORCE_SYNC".equals(intent.getAction())) {
      // pull all notification
      Set<String> categories = intent.getCategories();
      for (String appId : categories) {
        NotifClientImpl client = NotifFactory.getNotifClient(this, appId);
        if (client != null) {
          pull(client);
        } else {
          Log.e(TAG, "client is not created: " + appId);
        }
      }
      return;
    }

    String appType = intent.getStringExtra("appType");
    // For a push message, the id is recorded first so that getHole sees it during the pull that
    // follows. If the id cannot be read from the message, recording is skipped but the pull still
    // happens.
    if (intent.getAction().equals("com.motorola.notification.NEW_GCM_MESSAGE")) {
      // first calculate hole for received push notification
      JSONObject message = NotifFactory.getPushChannel(this).convertPushMsg(intent);
      try {
        if (!addPushAnchor(this, appType, Long.valueOf(message.getString("notifStoreId")),
            message.has("payload"))) {
          return;
        }
      } catch (JSONException e) {

      }
    }

    // get client from app type
    NotifClientImpl client = NotifFactory.getNotifClientByAppType(this, appType);
    if (client == null) {
      Log.e(TAG, "app type is not registered: " + appType);
    } else {
      pull(client);
    }
  }

  /**
   * Sends one list request covering all app types registered for the client. The filtered result
   * goes to the client's listener class as a PULLING_RESULT intent. Any exception raised before
   * the alarm is set is logged and ends the pull without a retry.
   */
  private void pull(NotifClientImpl client) {
    Intent resp = null;
    try {
      JSONObject wsRequest = buildRequest(client);
      Log.d(TAG, wsRequest.toString());
      resp = SendWSReqUtil.send(this, NotifFactory.getExecutor(), wsRequest);
    } catch (Exception e) {
      Log.e(TAG, "send polling request failed for " + client.getAppId(), e);
      return;
    }
    try {
      // The reply is a string extra. Its "response" object holds an error field and, on success, a
      // payload that is itself a JSON string and must be parsed again.
      JSONObject respJson = new JSONObject(resp.getStringExtra("wsResponse")).getJSONObject("response");
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, respJson.toString());
      }
      NotifResult.ErrorCode errorCode = NotifResult.translateErrMsg(respJson.optString("error"));

      if (errorCode == NotifResult.ErrorCode.NONE) {
        if (respJson.has("payload")) {
          JSONObject nsResp = new JSONObject(respJson.optString("payload"));
          // check nsResp['code']
          if (nsResp.optString("code").equals("OK")) {
            // nsResp['appidMessageDetails]
            // iterator through each element
            JSONArray appMessages = nsResp.getJSONArray("appidMessageDetails");
            if (appMessages != null) {
              // Only messages not already delivered by push reach the listener. The intent is sent
              // even when every message was dropped.
              JSONArray newAppMessages = processSyncResult(appMessages);

              Intent result = new Intent("com.motorola.notification.PULLING_RESULT");
              result.setClassName(this, client.getListenerClass());
              result.putExtra("appmsg", newAppMessages.toString());
              MessageReceiver.startWakefulService(this, result);
            }

            // Checks the unfiltered server list, so a "more" flag still triggers another pull even
            // if that entry's messages were dropped above.
            boolean more = false;

            // if anyone more is true, continue to pull
            for (int i = 0; i < appMessages.length(); i++) {
              JSONObject appMsg = appMessages.getJSONObject(i);
              if (appMsg.getBoolean("more")) {
                more = true;
                break;
              }
            }

            // holeExists relies on buildRequest having already loaded the push anchors for every
            // app type it checks.
            if (!more && !holeExists(client)) {
              return;
            }

            // more messages are pending or a hole exists: schedule another pull, naming the client
            // by one of its app types as MessageReceiver looks clients up
            String appType = SettingHelper.getStringSet(getSharedPreferences("notiflib", Context.MODE_PRIVATE),
                "reg_app_" + client.getAppId()).iterator().next();
            PendingIntent retry = PendingIntent.getBroadcast(this, 0, new Intent("com.motorola.notification.NEW_NOTIFICATION")
                .addCategory(appType), PendingIntent.FLAG_CANCEL_CURRENT);
            // The retry uses request code 0 and the app type as category with FLAG_CANCEL_CURRENT,
            // so a newer retry replaces a pending one for the same app. ELAPSED_REALTIME_WAKEUP
            // fires 10 s later even if the device sleeps or the wall clock changes.
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 10000, // ten
                                                                                                // seconds
                retry);
          }
        }
      }

    } catch (Exception e) {
      Log.e(TAG, "cannot process polling result for " + client.getAppId(), e);
    }
  }

  /**
   * Returns true if any app type registered for the client still has a push id that is under three
   * minutes old and not yet delivered. Through getHole, this call also prunes and saves stale push
   * ids.
   */
  private boolean holeExists(NotifClientImpl client) {
    SharedPreferences prefs = getSharedPreferences("notiflib", Context.MODE_PRIVATE);
    Set<String> allAppTypes = SettingHelper.getStringSet(prefs, "reg_app_" + client.getAppId());
    for (String appType : allAppTypes) {
      if (getHole(appType) < Long.MAX_VALUE) {
        return true;
      }
    }
    return false;
  }

  // drops messages already delivered with data by a push notification and marks them delivered;
  // all other messages are kept for the listener
  private JSONArray processSyncResult(JSONArray appMsgs) {
    // Example: push anchors are {42 with data, 43 without}, and the server sends 41, 42 and 43.
    // Message 42 is marked delivered and dropped; 41 and 43 are passed on. An app entry that fails
    // to parse is logged and left out of the result.
    JSONArray newAppMsgs = new JSONArray();
    for (int i = 0; i < appMsgs.length(); i++) {
      try {
        JSONObject appMsg = appMsgs.getJSONObject(i);
        String appType = appMsg.getString("appid");
        JSONArray msgs = appMsg.getJSONArray("NotificationMessageDetails");
        JSONArray newMsgs = new JSONArray();

        // The app type comes from the server response, so its caches may not be loaded yet.
        initAnchor(this, appType);

        Map<Long, PushAnchor> pushAnchors = pushAnchorMap.get(appType);
        for (int j = 0; j < msgs.length(); j++) {
          JSONObject msg = msgs.getJSONObject(j);
          Long anchor = msg.getLong("notifStoreMessageid");
          if (pushAnchors.containsKey(anchor)) {
            PushAnchor pushAnchor = pushAnchors.get(anchor);
            if (pushAnchor.hasData) {
              msgDelivered(this, appType, anchor);
              continue;
            }
          }
          newMsgs.put(msg);
        }

        appMsg.put("NotificationMessageDetails", newMsgs);
        newAppMsgs.put(appMsg);
      } catch (JSONException e) {
        Log.e(TAG, "parse " + i + " of app messages failed", e);
      }
    }
    return newAppMsgs;
  }

  /**
   * Builds one entry per app type registered under "reg_app_<appId>". Each entry asks for up to
   * 100 messages starting at that type's anchor. The request is signed with the client's app id
   * and secret.
   */
  private JSONObject buildRequest(NotifClientImpl client) throws JSONException {
    SharedPreferences prefs = getSharedPreferences("notiflib", Context.MODE_PRIVATE);
    JSONArray anchorList = new JSONArray();
    Set<String> allAppTypes = SettingHelper.getStringSet(prefs, "reg_app_" + client.getAppId());
    for (String app : allAppTypes) {
      // build anchor list
      initAnchor(this, app);
      JSONObject anchor = new JSONObject();
      anchor.put("appid", app);
      // getAnchor may trim and save the sync list here, so building a request also changes stored
      // state.
      anchor.put("notifStoreMessageid", getAnchor(app));
      anchor.put("pageSize", 100);
      anchorList.put(anchor);
    }

    JSONObject payload = new JSONObject();
    payload.put("type", "json");
    payload.put("data", new JSONObject().put("appidNotifStoreMessageidPageSizeList", anchorList));

    JSONObject wsReq = new JSONObject();
    wsReq.put("wsReqId", 1);
    wsReq.put("requestFormat", "json");
    wsReq.put("httpMethod", "post");

    wsReq.put("baseUrl", "v1/gns/list/messages");
    wsReq.put("isSecure", true);
    wsReq.put("useOAuth", true);
    wsReq.put("retries", "-1");
    wsReq.put("appendDeviceId", true);
    JSONObject queryParams = new JSONObject();
    queryParams.put("appid", client.getAppId());
    wsReq.put("queryParams", queryParams);
    wsReq.put("payload", payload);

    JSONObject customOAuth = new JSONObject();

    customOAuth.put("signPayloadWithAppSecret", false);
    customOAuth.put("appId", client.getAppId());
    customOAuth.put("appSecret", client.getAppSecret());
    wsReq.put("customOAuth", customOAuth);

    return wsReq;
  }

  /**
   * Picks the start of the next pull: the largest delivered id below the smallest pending push id.
   * Delivered ids older than that start are discarded. Example: with the list [0, 5, 7, 12] and a
   * hole of 10, pos is 3, the list becomes [7, 12], and 7 is returned. With no hole
   * (Long.MAX_VALUE), only 12 is kept and returned.
   */
  private long getAnchor(String appType) {
    List<Long> syncAnchorList = syncAnchorMap.get(appType);
    if (syncAnchorList == null) {
      return 0;
    }
    // Sorting is needed because msgDelivered appends ids in arrival order.
    Collections.sort(syncAnchorList);
    final long hole = getHole(appType);

    int pos = 0;
    for (pos = 0; pos < syncAnchorList.size(); pos++) {
      if (syncAnchorList.get(pos) >= hole) {
        break;
      }
    }

    // If even the smallest delivered id is at or above the hole, nothing is trimmed and that id is
    // used.
    if (pos == 0) {
      return syncAnchorList.get(0);
    } else {
      List<Long> newSyncAnchorList = new LinkedList<Long>(
          syncAnchorList.subList(pos - 1, syncAnchorList.size()));
      // remove old
      syncAnchorMap.put(appType, newSyncAnchorList);
      saveSyncAnchor(this, appType);

      return newSyncAnchorList.get(0);
    }
  }

  /**
   * Returns the smallest push id that is under three minutes old and not yet delivered, or
   * Long.MAX_VALUE if there is none. It expects initAnchor to have run for appType. Expired and
   * delivered ids are removed, and the pruned map is saved.
   */
  long getHole(String appType) {
    List<Long> syncAnchorList = syncAnchorMap.get(appType);

    Map<Long, PushAnchor> pushAnchors = pushAnchorMap.get(appType);
    long hole = Long.MAX_VALUE;
    long now = System.currentTimeMillis();

    // remove timeout messages (older than 3 minutes)
    List<Long> invalidPushAnchor = new LinkedList<Long>();
    // Removal is deferred to a second list because removing keys from the map while iterating over
    // its key set would throw.
    for (Long anchor : pushAnchors.keySet()) {
      PushAnchor pushAnchor = pushAnchors.get(anchor);
      // 3 * 60 * 1000 is three minutes in milliseconds. The check uses wall-clock time, matching
      // the time stored in PushAnchor.
      if (now - pushAnchor.time > 3 * 60 * 1000) {
        invalidPushAnchor.add(anchor);
      }
      else if (syncAnchorList != null && syncAnchorList.contains(anchor)) {
        invalidPushAnchor.add(anchor);
      }
      else {
        if (hole > anchor) {
          hole = anchor;
        }
      }
    }

    if (invalidPushAnchor.size() > 0) {
      for (Long anchor : invalidPushAnchor) {
        pushAnchors.remove(anchor);
      }

      pushAnchorMap.put(appType, pushAnchors);
      SharedPreferences prefs = getSharedPreferences("notiflib", Context.MODE_PRIVATE);
      prefs.edit().putString("push_anchor_" + appType,
          pushAnchorsToJson(pushAnchors)).apply();
    }

    return hole;
  }
}
