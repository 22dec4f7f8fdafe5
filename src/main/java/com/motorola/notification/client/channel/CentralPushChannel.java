package com.motorola.notification.client.channel;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.ccc.cce.CCEUtils;
import com.motorola.notification.client.NotifResult;

import org.json.JSONObject;

/**
 * Push channel of the device's central notification service. That service keeps the push
 * connection itself and checks the app type and secret on every pull, so registering only
 * records them here once the device is provisioned.
 */
public class CentralPushChannel extends PushChannel {
  public CentralPushChannel() {
  }

  @Override
  public NotifResult register(Context ctx, String appId, String appTypeId, String appTypeSecret) {
    if (alreadyRegistered(ctx, appId, appTypeId, appTypeSecret)) {
      return new NotifResult(NotifResult.ErrorCode.NONE, null);
    }
    if (TextUtils.isEmpty(CCEUtils.getDeviceID(ctx))) {
      Log.e("Notif-CentralPushChannel", "device is not provisioned");
      return new NotifResult(NotifResult.ErrorCode.SERVICE_UNAVAILABLE, "CCE is not provisioned yet");
    }
    Log.d("Notif-CentralPushChannel", "register " + appTypeId + " in client " + appId);
    registerSuccess(ctx, appId, appTypeId, appTypeSecret);
    return new NotifResult(NotifResult.ErrorCode.NONE, null);
  }

  /** The central service delivers the message in the "payload" and "messageid" extras. */
  @Override
  public JSONObject convertPushMsg(Intent notif) {
    try {
      JSONObject result = new JSONObject();
      result.put("payload", notif.getStringExtra("payload"));
      result.put("notifStoreId", notif.getStringExtra("messageid"));
      return result;
    } catch (Exception e) {
      Log.d("Notif-CentralPushChannel", "cannot read the push message: " + e.getMessage());
      return null;
    }
  }
}
