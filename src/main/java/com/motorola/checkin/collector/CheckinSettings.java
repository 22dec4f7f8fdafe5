/*
 * Lazily creates one shared instance tied to the application context and reads string values from
 * the "checkin_config" preferences file, with every access synchronized.
 */
package com.motorola.checkin.collector;

import android.content.Context;
import android.content.SharedPreferences;

public class CheckinSettings {
    private final Context mContext;
    private static CheckinSettings sInstance;

    private CheckinSettings(Context context) {
        mContext = context;
    }

    public synchronized static CheckinSettings getInstance(Context context) {
        if (sInstance == null) {
            // Keeping the application context rather than the caller's stops the singleton from
            // holding on to an activity or service passed in.
            sInstance = new CheckinSettings(context.getApplicationContext());
        }

        return sInstance;
    }

    private synchronized SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences("checkin_config", 0);
    }

    synchronized String getString(String key) {
        // Returns null when the key has never been stored.
        return getSharedPreferences().getString(key, null);
    }
}
