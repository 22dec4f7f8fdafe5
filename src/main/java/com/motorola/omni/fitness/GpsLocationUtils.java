package com.motorola.omni.fitness;

import android.content.Context;
import android.provider.Settings;

/**
 * Keeps the companion phone's location mode, as reported by the phone (-1 until known), and reads
 * this device's own location mode.
 */
public class GpsLocationUtils {
    private static GpsLocationUtils sInstance;
    private int mLocSetting = -1;

    public static synchronized GpsLocationUtils getInstance() {
        if (sInstance == null) {
            sInstance = new GpsLocationUtils();
        }
        return sInstance;
    }

    public int getLocSetting() {
        return mLocSetting;
    }

    public void setLocSetting(int locSetting) {
        mLocSetting = locSetting;
    }

    public boolean isLocationOff(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF) == Settings.Secure.LOCATION_MODE_OFF;
    }
}
