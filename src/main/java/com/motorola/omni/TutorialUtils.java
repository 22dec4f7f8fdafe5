/*
 * Stores tutorial state in the private "tutorial" SharedPreferences file: a seen flag per screen
 * key and a counter per label key. Absent keys read as false and 0, and writes go through apply().
 */
package com.motorola.omni;

import android.content.Context;
import android.content.SharedPreferences;

public class TutorialUtils {

    public static boolean hasScreenBeenSeen (Context context, String key) {
        SharedPreferences sharedPref =
                context.getSharedPreferences("tutorial", Context.MODE_PRIVATE);
        return sharedPref.getBoolean(key, false);
    }

    public static void setScreenSeenStatus (Context context, String key, boolean hasBeenSeen) {
        SharedPreferences sharedPref = context.getSharedPreferences("tutorial", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putBoolean(key, hasBeenSeen);
        edit.apply();
    }

    public static int getLabelCount(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences("tutorial", Context.MODE_PRIVATE);
        return sharedPref.getInt(key, 0);
    }

    /**
     * Reads the current count, adds one and stores it; a missing key starts from 0, so the first
     * call stores 1.
     */
    public static void incrementLabelCount(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences("tutorial", Context.MODE_PRIVATE);
        int count = sharedPref.getInt(key, 0);
        count++;
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putInt(key, count);
        edit.apply();
    }
}
