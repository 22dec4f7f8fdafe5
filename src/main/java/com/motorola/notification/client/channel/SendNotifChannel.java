/*
 * Runs on the IntentService worker thread to send a notification to other devices through the
 * web-service layer and to report the outcome. onHandleIntent validates the SSO user and the
 * target devices, builds a request with buildRequest, sends it with SendWSReqUtil, and parses the
 * response into an error code, a message and optional per-device errors. Every outcome, success
 * included, goes back as a sendresp intent to the app's listener class through
 * MessageReceiver.startWakefulService, tagged with the caller's msgid. Each early exit sends one
 * reply before returning.
 */
package com.motorola.notification.client.channel;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.sso.accounts.AccountAuthException;
import com.motorola.ccc.sso.accounts.AppMotoAccount;
import com.motorola.notification.client.NotifResult;
import com.motorola.notification.client.impl.MessageReceiver;
import com.motorola.notification.client.impl.NotifClientImpl;
import com.motorola.notification.client.impl.NotifFactory;
import com.motorola.notification.client.util.SendWSReqUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendNotifChannel extends IntentService {
  public SendNotifChannel() {
    super("SendNotifChannel");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // The reply intent is built first so every exit path below can fill in errorCode and send it
    // to the listener class registered for the client's app id.
    int msgid = intent.getIntExtra("msgid", 0);
    String appid = intent.getStringExtra("appid");
    NotifClientImpl client = NotifFactory.getNotifClient(this, appid);
    String resClass = NotifFactory.getListenerClass(this, client.getAppId());

    Intent resIntent = new Intent("com.motorola.notification.client.sendresp");
    resIntent.putExtra("msgid", msgid);
    resIntent.setClassName(this, resClass);

    // Checked before anything else because buildRequest needs the SSO user id for its query
    // parameters.
    if (TextUtils.isEmpty(AppMotoAccount.getUserId())) {
      Log.e("Notif-SendNotifChannel", "sso is not provisioned");
      resIntent.putExtra("errorCode", NotifResult.ErrorCode.NO_SSO_ACCOUNT);
      resIntent.setClassName(this, resClass);
      MessageReceiver.startWakefulService(this, resIntent);
      return;
    }

    String[] devices = intent.getStringArrayExtra("toDevices");
    // A single blank target is rejected as FORBIDDEN; when there are several targets, none of them
    // is checked here.
    if (devices.length == 1 && (devices[0] == null || devices[0].equals(""))) {
      resIntent.putExtra("errorCode", NotifResult.ErrorCode.FORBIDDEN);
      resIntent.putExtra("errorMsg", "invalid device id");
      MessageReceiver.startWakefulService(this, resIntent);
      return;
    }

    Intent res;
    // Failures while building or sending map to distinct codes: a JSON encoding error to
    // ENCODE_ERROR, no answer in time to TIMEOUT, and anything else, such as an
    // AccountAuthException from buildRequest, to INTERNAL_ERROR.
    try {
      JSONObject wsReqObj = buildRequest(intent);

      // log only the payload, the request also carries the auth token and app secret
      Log.d("Notif-SendNotifChannel", String.valueOf(wsReqObj.opt("payload")));
      res = SendWSReqUtil.send(this, NotifFactory.getExecutor(), wsReqObj);
    } catch (JSONException e) {
      resIntent.putExtra("errorCode", NotifResult.ErrorCode.ENCODE_ERROR);
      resIntent.putExtra("errorMsg", e.getMessage());
      MessageReceiver.startWakefulService(this, resIntent);
      return;
    } catch (TimeoutException e) {
      resIntent.putExtra("errorCode", NotifResult.ErrorCode.TIMEOUT);
      resIntent.putExtra("errorMsg", e.getMessage());
      MessageReceiver.startWakefulService(this, resIntent);
      return;
    } catch (Exception e) {
      resIntent.putExtra("errorCode", NotifResult.ErrorCode.INTERNAL_ERROR);
      resIntent.putExtra("errorMsg", e.getMessage());
      MessageReceiver.startWakefulService(this, resIntent);
      return;
    }

    String errMsg;
    NotifResult.ErrorCode errCode;
    try {
      // The reply carries the service response as a JSON string; if that string or its response
      // object can't be parsed, the outer catch reports DECODE_ERROR.
      JSONObject resObj = new JSONObject(res.getStringExtra("wsResponse"));
      JSONObject wsRes = resObj.getJSONObject("response");
      String errCodeStr = wsRes.optString("error");
      errMsg = wsRes.optString("errorText");
      Log.d("Notif-SendNotifChannel", wsRes.toString());
      // UNKNOWN is the fallback if translation throws. The inner catch only logs, so the reply
      // still goes out with whatever code had been reached.
      errCode = NotifResult.ErrorCode.UNKNOWN;
      try {
        errCode = NotifResult.translateErrMsg(errCodeStr);
        // The outer code only reports the web-service call itself. When that call succeeded and a
        // payload is present, the notification service's own code inside the payload decides the
        // result.
        if (errCode == NotifResult.ErrorCode.NONE && wsRes.has("payload")) {
          JSONObject notifResObj = new JSONObject(wsRes.optString("payload"));
          HashMap<String, String> deviceErrs = new HashMap<String, String>();
          String notifResp = notifResObj.optString("code");
          errCode = NotifResult.translateNotifErrMsg(notifResp);
          if (errCode == NotifResult.ErrorCode.PARTIAL_ERROR) {     // need extra work to break down the partial error
            JSONArray devRes = notifResObj.getJSONArray("deviceNotificationStatus");
            if (devRes != null) {
              // For each device, only the first entry whose code isn't OK is kept, as code:
              // errorText; for example, errors OK then BAD with text x give BAD: x. A device id
              // listed twice keeps the error recorded last.
              for (int i = 0; i < devRes.length(); i++) {
                JSONObject devResp = devRes.getJSONObject(i);
                String devId = devResp.getString("deviceid");
                JSONArray errors = devResp.getJSONArray("errors");
                for (int j = 0; j < errors.length(); j++) {
                  JSONObject oneErr = errors.getJSONObject(j);
                  String code = oneErr.optString("code");
                  if (!code.equalsIgnoreCase("OK")) {
                    String errStr = oneErr.optString("code") + ": " + oneErr.optString("errorText");
                    deviceErrs.put(devId, errStr);
                    break;
                  } 
                }
              }
            }

            // deviceErrors, a map from device id to error text, is attached only when at least one
            // device reported an error.
            if (deviceErrs.size() > 0) {
              errCode = NotifResult.ErrorCode.PARTIAL_ERROR;
              resIntent.putExtra("deviceErrors", deviceErrs);
            }
          }
          else {
            // Any non-success inner code replaces the outer errorText with the inner one. An
            // UNKNOWN code also gets the raw code prefixed, for example XYZ: text, so the caller
            // sees which code wasn't recognized.
            if (errCode != NotifResult.ErrorCode.NONE) {
              errMsg = notifResObj.optString("errorText");
            }

            if (errCode == NotifResult.ErrorCode.UNKNOWN) {
              errMsg = notifResp + ": " + errMsg;
            }
          }
        }
      }
      catch (Exception e) {
        Log.d("Notif-SendNotifChannel", "unable to convert error " + errCodeStr, e);
      }

      resIntent.putExtra("errorCode", errCode);
      resIntent.putExtra("errorMsg", errMsg);
      MessageReceiver.startWakefulService(this, resIntent);
    }
    catch (JSONException e) {
      resIntent.putExtra("errorCode", NotifResult.ErrorCode.DECODE_ERROR);
      resIntent.putExtra("errorMsg", e.getMessage());
      MessageReceiver.startWakefulService(this, resIntent);
      return;
    }
  }

  /**
   * Builds a request in two levels: the inner notification-service body (targets, package tag, app
   * type, payload, ids, locale) is serialized as a string inside the outer web-service envelope,
   * which carries routing, query parameters and OAuth credentials.
   */
  private JSONObject buildRequest(Intent intent) throws JSONException, AccountAuthException {
    String[] devices = intent.getStringArrayExtra("toDevices");
    String pkgName = intent.getStringExtra("pkgName");
    String appType = intent.getStringExtra("appType");
    int msgid = intent.getIntExtra("msgid", 0);
    String appid = intent.getStringExtra("appid");
    NotifClientImpl client = NotifFactory.getNotifClient(this, appid);
    String payload = intent.getStringExtra("payload");

    JSONArray jDevices = new JSONArray();
    for (String device : devices) {
      jDevices.put(device);
    }

    // append the payload for notification service
    JSONObject nsReqPayload = new JSONObject();
    nsReqPayload.put("deviceids", jDevices);

    // append the extra string
    JSONObject strTag = new JSONObject();
    strTag.put("pkgName", pkgName);
    // The tag object is serialized first, so extraStringTag holds a JSON string rather than a
    // nested object.
    nsReqPayload.put("extraStringTag", strTag.toString());

    // append the apptype
    nsReqPayload.put("appType", appType);

    // append the payload from the intent
    nsReqPayload.put("payload", payload);

    // append messageid
    long reqid = SendWSReqUtil.getNextReqId();
    // Ids from getNextReqId may be negative; negating turns, for example, -42 into 42 before it is
    // written as text.
    if (reqid < 0)
      reqid *= -1;
    nsReqPayload.put("messageid", Long.toString(reqid));

    // if there is multiple devices, it's a campaign include campaignid and messageid
    if (devices.length > 1) {
      // More than one target makes this a campaign, so a second id is drawn and used for both
      // campaignid and campaignMessageid.
      long campaignid = SendWSReqUtil.getNextReqId();
      if (campaignid < 0)
        campaignid *= -1;
      nsReqPayload.put("campaignid", Long.toString(campaignid));
      nsReqPayload.put("campaignMessageid", Long.toString(campaignid));
      Log.i("Notif-SendNotifChannel", "send campaign(" + campaignid + ") for " + msgid);
    }
    else {
      Log.i("Notif-SendNotifChannel", "send message(" + reqid + ") for " + msgid);
    }

    // set the locale of the send message
    String locale = Locale.getDefault().getLanguage();
    // Only the language part of the default locale is sent, for example en.
    nsReqPayload.put("locale", locale);

    JSONObject wsRequest = new JSONObject();
    // The cast keeps only the low 32 bits of reqid, so wsReqId differs from messageid once reqid
    // exceeds the int range.
    wsRequest.put("wsReqId", Integer.toString((int) reqid));
    wsRequest.put("requestFormat", "json");
    wsRequest.put("httpMethod", "post");
    wsRequest.put("baseUrl", "v2/gns/devices/messages");
    wsRequest.put("isSecure", true);
    wsRequest.put("useOAuth", true);
    wsRequest.put("appendDeviceId", true);      // append device id to the request

    JSONObject reqParams = new JSONObject();
    reqParams.put("appid", client.getAppId());
    String userid = AppMotoAccount.getUserId();
    reqParams.put("userid", userid);
    reqParams.put("allowpartial", true);        // allow to send the messages in partial
    wsRequest.put("queryParams", reqParams);

    JSONObject authPayload = new JSONObject();
    authPayload.put("signPayloadWithAppSecret", false);
    String token;
    // The token source depends on isCCEIndigo: when it is true the Moto auth token is used,
    // otherwise the provider token.
    if (CCEUtils.isCCEIndigo(this)) {
      token = AppMotoAccount.getMotoAuthToken();
    }
    else {
      token = AppMotoAccount.getProviderAuthToken();
    }
    authPayload.put("token", token);
    authPayload.put("appId", client.getAppId());
    authPayload.put("appSecret", client.getAppSecret());

    wsRequest.put("customOAuth", authPayload);

    JSONObject wsPayload = new JSONObject();
    wsPayload.put("type", "json");
    // data holds the inner body as a JSON string, so the notification body travels string-encoded
    // inside the envelope.
    wsPayload.put("data", nsReqPayload.toString());

    wsRequest.put("payload", wsPayload);

    return wsRequest;
  }
}
