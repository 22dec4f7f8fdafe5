/*
 * Declares a pull-based channel: fetching a notification for a listener, acknowledging a delivered
 * message id per app type, and forcing a sync.
 */
package com.motorola.notification.client.channel;

import android.content.Context;
import android.content.Intent;

import com.motorola.notification.client.NotifListener;

public interface PullingChannel {
  <T extends NotifListener> void pull(Intent notif, T listener);
  void msgDelivered(Context ctx, String appType, long msgId);
  void forceSync(Context ctx, Intent notif);
}
