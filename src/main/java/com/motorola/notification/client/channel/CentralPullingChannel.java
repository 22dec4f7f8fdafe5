/*
 * Reads the pending notifications for one app type from a shared content provider and hands them
 * to the listener in id order. The rows it handled are then marked processed, so the next pull
 * skips them. Rows already delivered by push, or tagged for another package, are skipped and left
 * unmarked. Delivery confirmations need no tracking here. A forced sync only sends a
 * permission-guarded broadcast.
 */
package com.motorola.notification.client.channel;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.motorola.ccc.notification.NotificationsContent;
import com.motorola.notification.client.NotifListener;
import com.motorola.notification.client.impl.NotifFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class CentralPullingChannel implements PullingChannel {

  private static final String TAG = "Notif-CentralPullingChannel";
  
   /* project column index */
  private static final int ID_INDEX = 0;
  /**
   * These positions follow the order of the projection in pull; changing one without the other
   * reads the wrong column.
   */
  private static final int NOTIFICATIONID_INDEX = 1;
  private static final int NOTIFICATION_PAYLOAD_INDEX = 2;
  private static final int EXTRA_STRING_INDEX = 3;
  private static final int CAMPAIGN_ID_INDEX = 4;
  private static final int CAMPAIGN_MESSAGE_ID_INDEX = 5;
  private static final int LOCALE_COLUMN_INDEX = 6;
  private static final int MESSAGE_ID_INDEX = 7;

  @Override
  public <T extends NotifListener> void pull(Intent intent, T listener) {
    // Ids in excludeList are compared as decimal strings against the NOTIFICATION_ID column.
    ArrayList<String> pushedNotifications = intent.getStringArrayListExtra("excludeList");
    String appType = intent.getStringExtra("appType");
    SharedPreferences prefs = NotifFactory.getPreferences(listener);
    String appTypeSecret = prefs.getString("appTypeSecret_" + appType, "");

    Uri.Builder builder = NotificationsContent.CONTENT_URI.buildUpon();
    builder.appendQueryParameter("appid", appType);
    builder.appendQueryParameter("appSecret", appTypeSecret);

    Uri uri = builder.build();
    ContentResolver cr = listener.getContentResolver();
    // Rows in state 2 are excluded, and markProcessed sets that same state, so each row keeps
    // coming back until it is marked.
    Cursor c = cr.query(uri, new String[] { "_ID", "NOTIFICATION_ID",
        "NOTIFICATION_PAYLOAD", "EXTRA_STRING", "CAMPAIGN_ID",
        "CAMPAIGN_MESSAGE_ID", "LOCALE_COLUMN",
        "MESSAGE_ID" }, "NOTIFICATION_PROCESS_STATE != ?", new String[] {
        Integer.toString(2)
        }, "NOTIFICATION_ID ASC");
    if (c != null) {
      Set<Integer> processedIds = new HashSet<Integer>();
      // On an empty cursor, moveToFirst leaves it after the last row, so the loop does not run.
      c.moveToFirst();
      while (!c.isAfterLast()) {
        try {
          Long id = c.getLong(NOTIFICATIONID_INDEX);
          // Skipped rows are not added to processedIds, so they stay unprocessed. The moveToNext
          // in the finally block still steps past them.
          if (pushedNotifications != null && pushedNotifications.contains(String.valueOf(id))) {
            continue;
          }
          String extraString = c.getString(EXTRA_STRING_INDEX);
          JSONObject extraObj = extraString == null ? null : new JSONObject(extraString);
          // A row with no extra string goes to any package. A row whose pkgName differs from the
          // listener's package is skipped.
          if (extraObj != null && !extraObj.optString("pkgName").equals(listener.getPackageName())) {
            // ignore this message, it's private to others
            continue;
          }
          byte[] payload = c.getBlob(NOTIFICATION_PAYLOAD_INDEX);
          JSONObject message = new JSONObject();
          message.put("payload", new String(payload));
          message.put("extraStringTag", extraString);
          message.put("notifStoreMessageid", id);

          String campaignId = c.getString(CAMPAIGN_ID_INDEX);
          if (campaignId != null) {
            String campaignMsgId = c.getString(CAMPAIGN_MESSAGE_ID_INDEX);
            String locale = c.getString(LOCALE_COLUMN_INDEX);
            message.put("campaignid", campaignId);
            message.put("campaignMessageid", campaignMsgId);
            message.put("locale", locale);
          }
          else {
            message.put("messageid", c.getString(MESSAGE_ID_INDEX));
          }
          listener.onMsgReceived(appType, message);
          processedIds.add(c.getInt(ID_INDEX));
        } catch (Exception e) {
          Log.e(TAG, "failed to process notification for app " + appType, e);
          // A row that fails, for example because its payload blob is null, is still marked
          // processed so it does not come back on every pull.
          processedIds.add(c.getInt(ID_INDEX));
        } finally {
          c.moveToNext();
        }
      }
      Log.d(TAG, "got " + processedIds.size() + " notification for " + appType);
      c.close();

      // set processed
      markProcessed(uri, listener, processedIds);
    }
  }

  @Override
  public void msgDelivered(Context context, String appType, long notifStoreMessageid) {
  }

  @Override
  public void forceSync(Context context, Intent intent) {
    context.sendBroadcast(new Intent("com.motorola.notification.RETREIVE_NOTIFICATIONS"), "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE");
  }

  /**
   * Example: the ids {3, 7} print as "[3, 7]". The brackets are cut off, and the clause becomes
   * "_ID IN (3, 7)". An empty set sends no update.
   */
  private void markProcessed(Uri uri, Context context, Set<Integer> ids) {
    if (ids.size() > 0) {
      ContentValues cv = new ContentValues();
      cv.put("NOTIFICATION_PROCESS_STATE",
          Integer.valueOf(2));
      StringBuilder whereClause = new StringBuilder("_ID");
      String idSet = ids.toString();
      whereClause.append(" IN (").append(idSet.substring(1, idSet.length() - 1)).append(")");
      context.getContentResolver().update(uri, cv, whereClause.toString(), null);
    }
  }
}
