/*
 * Base for push channels, keeping per-app registration state in the shared notification
 * preferences: the app id and secret for each app type, and for each app id the set of its
 * registered app types.
 */
package com.motorola.notification.client.channel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.motorola.notification.client.NotifResult;
import com.motorola.notification.client.impl.NotifFactory;
import com.motorola.notification.client.util.SettingHelper;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public abstract class PushChannel {
  /**
   * Static, so all channel instances share it; it serializes the read-modify-write of the
   * registered-types set.
   */
  protected static Object mLock = new Object();

  public abstract JSONObject convertPushMsg(Intent notif);

  public abstract NotifResult register(Context ctx, String appId, String appTypeId, String appTypeSecret);

  /**
   * False when either the stored secret or the stored app id for this app type differs from the
   * arguments.
   */
  protected boolean alreadyRegistered(Context ctx, String appId, String appTypeId, String appTypeSecret)
  {
    SharedPreferences settersPref = NotifFactory.getPreferences(ctx);

    if (!settersPref.getString("appTypeSecret_" + appTypeId, "").equals(appTypeSecret)
        || !settersPref.getString("apptype_" + appTypeId, "").equals(appId)) {
      return false;
    }

    return true;
  }

  protected void registerSuccess(Context ctx, String appId, String appTypeId, String appTypeSecret)
  {
    SharedPreferences settersPref = NotifFactory.getPreferences(ctx);
    SharedPreferences.Editor editor = settersPref.edit();
    // Example: app a1 registered for t1 and then t2 ends with reg_app_a1 holding t1 and t2, and
    // registering t1 again adds no duplicate because it is a set.
    synchronized (mLock) {
      Set<String> regApps = SettingHelper.getStringSet(settersPref, "reg_app_" + appId);
      if (regApps == null) {
        regApps = new HashSet<String>();
      }
      regApps.add(appTypeId);
      SettingHelper.putStringSet(settersPref, "reg_app_" + appId, regApps);
    }
    editor.putString("apptype_" + appTypeId, appId);
    editor.putString("appTypeSecret_" + appTypeId, appTypeSecret);
    editor.apply();
  }
}
