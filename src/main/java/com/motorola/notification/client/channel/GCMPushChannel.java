/*
 * Registers an app and app type for Google Cloud Messaging pushes, and turns incoming push intents
 * into a flat JSON record. register first checks the stored registration state, then device
 * provisioning, server settings and Play services availability. It fetches a GCM token only when
 * no token for the current package version is stored. The token is announced to CCE through an
 * intent and saved in the shared notification preferences, the same store the base class uses for
 * app-type mappings. A package version change clears the saved token, so the next register fetches
 * a fresh one.
 */
package com.motorola.notification.client.channel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.notification.client.NotifResult;
import com.motorola.notification.client.impl.NotifFactory;
import com.motorola.notification.client.impl.SyncableSettings;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class GCMPushChannel extends PushChannel {
  public GCMPushChannel() {
  }

  /**
   * Returns NONE with no network work when the stored secret and app id match and a current token
   * exists. Each failure path yields its own error code instead of throwing.
   */
  public NotifResult register(Context ctx, String appId, String appTypeId, String appTypeSecret) {
    NotifResult res;

    if (alreadyRegistered(ctx, appId, appTypeId, appTypeSecret) == true) {
      res = new NotifResult(NotifResult.ErrorCode.NONE, null);
    }
    else {
      // An empty CCE device id means the device isn't provisioned, which is reported as
      // SERVICE_UNAVAILABLE rather than as a temporary error.
      String devId = CCEUtils.getDeviceID(ctx);
      if (TextUtils.isEmpty(devId)) {
        Log.e("Notif-GCMPushChannel", "device is not provisioned");
        res = new NotifResult(NotifResult.ErrorCode.SERVICE_UNAVAILABLE, "CCE is not provisioned yet");
      }
      else {
        SyncableSettings settings = SyncableSettings.getInstance(ctx);
        if (settings == null) {
          Log.e("Notif-GCMPushChannel", "Cannot get settings from server");
          res = new NotifResult(NotifResult.ErrorCode.TEMPORARY_ERROR, "Cannot get settings from server");
        }
        else {
          Log.d("Notif-GCMPushChannel", "register " + appTypeId + " in client " + appId);

          switch (checkGCMAvailable(ctx)) {
          case NONE:
            // A saved token for the current version skips the token fetch, but registerSuccess
            // below still records the app type.
            if (isGCMRegistered(ctx) == false) {
              // The sender id comes from server-synced configuration, so the settings check above
              // must pass first.
              String senderId = settings.getConfig(SyncableSettings.Configuration.C2DM_SENDER.dbName());
              try {
                String regid = InstanceID.getInstance(ctx).getToken(senderId, "GCM", null);

                HashMap<String, String> info = new HashMap<String, String>();
                info.put("gcmRegistrationId", regid);

                // The new token is handed to the CCE device-info update as a map under the
                // gcmRegistrationId key.
                Intent intent = new Intent("com.motorola.blur.service.update.device.info");
                intent.putExtra("map", info);
                CCEUtils.sendIntent(ctx, intent);

                SharedPreferences settersPref = NotifFactory.getPreferences(ctx);
                SharedPreferences.Editor editor = settersPref.edit();
                editor.putString("apptype_" + appTypeId, appId);
                editor.putString("appTypeSecret_" + appTypeId, appTypeSecret);
                editor.putString("gcmid", regid);
                editor.apply();
              }
              catch (IOException e) {
                res = new NotifResult(NotifResult.ErrorCode.INTERNAL_ERROR, e.getMessage());
                // This break leaves the switch, so a failed token fetch never reaches
                // registerSuccess and nothing is stored.
                break;
              }
            }

            registerSuccess(ctx, appId, appTypeId, appTypeSecret);
            res = new NotifResult(NotifResult.ErrorCode.NONE, null);
            break;

          case TEMPORARY_ERROR:
            Log.e("Notif-GCMPushChannel", "GCM userResolvableError TEMPORARY_ERROR");
            res = new NotifResult(NotifResult.ErrorCode.TEMPORARY_ERROR, "GCM is Temporarily unavailable, try again");
            break;

          // Reached for SERVICE_UNAVAILABLE, the only other value checkGCMAvailable returns.
          default:
            Log.e("Notif-GCMPushChannel", "GCM SERVICE_UNAVAILABLE");
            res = new NotifResult(NotifResult.ErrorCode.SERVICE_UNAVAILABLE, "GCM is Unavailable");
            break;
          }
        }
      }
    }

    return res;
  }

  /**
   * True for any non-empty stored token; calling it may clear that token as a side effect of
   * getGCMRegistrationId.
   */
  private static boolean isGCMRegistered(Context ctx) {
    String registrationId = getGCMRegistrationId(ctx);

    if (registrationId.length() > 0) {
      return true;
    }

    return false;
  }

  private static String getGCMRegistrationId(Context ctx) {
    SharedPreferences gcmPref = NotifFactory.getPreferences(ctx);
    String registrationId = gcmPref.getString("gcmid", "");
    int registeredVersion = gcmPref.getInt("version", 0);
    int currentVersion = getPackageVersion(ctx);
    // Example: saved version 5 and installed version 6 make this branch wipe gcmid and save 6, so
    // isGCMRegistered is false and register fetches a new token.
    if (currentVersion != registeredVersion) {
      // Should trigger a registration
      Log.i("Notif-GCMPushChannel", "version upgrade from " + registeredVersion + " to " + currentVersion + ", re-register GCM");
      gcmPref.edit().putString("gcmid", "").putInt("version", currentVersion).apply();
      return "";
    }

    return registrationId;
  }

  /**
   * Maps the Play services check to the three codes register switches on: SUCCESS to NONE, a
   * user-resolvable problem to TEMPORARY_ERROR after posting the system notification for it, and
   * anything else to SERVICE_UNAVAILABLE.
   */
  private static NotifResult.ErrorCode checkGCMAvailable(Context ctx) {
    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
    int resultCode = apiAvailability.isGooglePlayServicesAvailable(ctx);
    NotifResult.ErrorCode result;

    Log.i("Notif-GCMPushChannel", "isGooglePlayServicesAvailable resultCode = " + resultCode);

    if (resultCode == ConnectionResult.SUCCESS) {
      result = NotifResult.ErrorCode.NONE;
    } else if (apiAvailability.isUserResolvableError(resultCode)) {
      apiAvailability.showErrorNotification(ctx, resultCode);
      Log.e("Notif-GCMPushChannel", "APK is is disabled or needs update");
      result = NotifResult.ErrorCode.TEMPORARY_ERROR;
    } else {
      Log.e("Notif-GCMPushChannel", "This device is not supported");
      result = NotifResult.ErrorCode.SERVICE_UNAVAILABLE;
    }

    return result;
  }

  private static int getPackageVersion(Context ctx) {
    int pkgVer;

    try {
      PackageManager pm = ctx.getPackageManager();
      PackageInfo pkgInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
      pkgVer = pkgInfo.versionCode;
    }
    catch (PackageManager.NameNotFoundException e) {
      // 0 here is the same value the version lookup uses as its default when no version has been
      // saved.
      pkgVer = 0;
    }

    return pkgVer;
  }

  /**
   * Both conditions are required: the base check on the stored app id and secret, and a live token
   * for the current version.
   */
  @Override
  protected boolean alreadyRegistered(Context ctx, String appId, String appTypeId, String appTypeSecret)
  {
    return super.alreadyRegistered(ctx, appId, appTypeId, appTypeSecret) && isGCMRegistered(ctx);
  }

  @Override
  public JSONObject convertPushMsg(Intent notif)
  {
    JSONObject result;

    try {
      // The push intent carries the message as a JSON string in its msg extra; messageid is
      // required and appPayload is optional.
      JSONObject jObj = new JSONObject(notif.getStringExtra("msg"));
      result = new JSONObject();
      result.put("payload", jObj.optString("appPayload", null));
      result.put("notifStoreId", jObj.getString("messageid"));
      //if there is campaign info, save them in the result
      if (jObj.has("aCid")) {
        // When aCid is present, aCMid and aL must also be present, or these getString calls throw
        // and the whole message converts to null.
        result.put("campaignid", jObj.getString("aCid"));
        result.put("campaignMessageid", jObj.getString("aCMid"));
        result.put("locale", jObj.getString("aL"));
      }
    }
    catch (Exception e) {
      // Any parse failure, including a missing msg extra, is logged and gives null instead of
      // propagating.
      Log.d("Notif-GCMPushChannel", "cannot parse the GCM payload: " + e.getMessage());
      result = null;
    }

    return result;
  }
}
