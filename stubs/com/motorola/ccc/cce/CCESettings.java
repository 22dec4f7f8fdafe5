// Stand-in for the vendor's cloud connectivity engine (CCE) settings (not served here): the device id is ANDROID_ID.
package com.motorola.ccc.cce;

import android.content.Context;

public class CCESettings {

    public static String getDeviceID(Context context) {
        return CCEUtils.getDeviceID(context);
    }
}
