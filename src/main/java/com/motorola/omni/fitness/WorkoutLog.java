/*
 * Thin wrapper that passes each tag and message straight to android.util.Log at verbose or error
 * level.
 */
package com.motorola.omni.fitness;

import android.util.Log;

/**
 * Logger for the workout code.
 */
public class WorkoutLog {

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
