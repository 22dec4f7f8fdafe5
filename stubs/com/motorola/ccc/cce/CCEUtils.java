// Stand-in for the vendor's cloud connectivity engine (CCE) helpers (not served here): the web-service proxy and the check-in service run inside this app, and the device id is ANDROID_ID.
package com.motorola.ccc.cce;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.motorola.blur.service.blur.WebServiceProxyService;

public class CCEUtils {

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static Intent getWSProxyServiceIntent(Context context) {
        return new Intent().setClassName(context.getPackageName(),
                "com.motorola.blur.service.blur.WebServiceProxyService");
    }

    /** No CCE of that generation is present. */
    public static boolean isCCEIndigo(Context context) {
        return false;
    }

    /** This is no older vendor device with its own check-in launcher. */
    public static boolean isOldMotoDevice(Context context) {
        return false;
    }

    /** Hands a request to the CCE, which here is this app; web-service requests go to the proxy. */
    public static void sendIntent(Context context, Intent intent) {
        if ("com.motorola.blur.service.blur.Actions.CCE_EXTERNAL_WS_REQUEST_ACTION".equals(intent.getAction())) {
            WebServiceProxyService.request(context, intent);
        } else {
            context.sendBroadcast(new Intent(intent).setPackage(context.getPackageName()));
        }
    }

    public static void startCheckinService(Context context) {
        context.startService(new Intent().setClassName(context.getPackageName(),
                "com.motorola.checkin.uploader.CheckinService"));
    }
}
