package com.motorola.omni.util;

import com.motorola.omni.common.CommonUtils;

/**
 * Verbose logging that only speaks on debug builds.
 */
public class Log {

    public static void v(String tag, String msg) {
        if (CommonUtils.isDebugBuild()) {
            android.util.Log.v(tag, msg);
        }
    }
}
