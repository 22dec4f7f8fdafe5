/*
 * Collects statistics for one logging session: active duration, screen-on time, battery level at
 * start and stop, whether the display entered a doze state, connection type, GPS setting,
 * calibration presence, and app and build versions. The expected order is start, any number of
 * pause and resume pairs, stop, then getStats. start and resume open an active period and register
 * the screen, battery and display listeners; pause and stop unregister them and add the open
 * period into the totals through calculate. Battery changes are only logged to the session through
 * LogManager, and getStats returns everything as one JSON string.
 */
package com.motorola.omni.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Display;

import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.fitness.Calibration;
import com.motorola.omni.fitness.GpsLocationUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsCollector {
    private static final String TAG = StatsCollector.class.getSimpleName();

    private final Context mContext;

    private String mAppVersion;
    private String mSwVersion;
    /**
     * Milliseconds of SystemClock.elapsedRealtime summed over closed screen-on spans.
     */
    private long mScreenOnTime;
    /**
     * Start of the current screen-on span, or -1 while the screen is off or collection is paused.
     */
    private long mScreenRefTime;
    private long mDuration;
    /**
     * Start of the current active period, or -1 after pause or stop, which keeps calculate from
     * counting a period twice.
     */
    private long mRefTime;
    private int mBatteryStartLevel;
    /**
     * Stays 0 until stop sets it; either level is -1 when no battery intent is available.
     */
    private int mBatteryEndLevel;
    /**
     * Latched to 1 on the first doze state seen and never cleared.
     */
    private int mAmbientEnabled;
    private int mConnectStatus;
    private int mConnectType;
    private int mGpsOn;
    private int mHasCalibration;
    /**
     * Guards against registering or unregistering the receivers twice when calls repeat.
     */
    private boolean mRegistered;

    /**
     * Reset to -1 on start and resume so that the first broadcast after registering is always
     * logged.
     */
    private int mLastBatteryLevel;
    private LogManager mLogManager;

    private DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
            public void onDisplayAdded(int displayId) {}
            public void onDisplayRemoved(int displayId) {}
            // Reports whether the display ever entered DOZE or DOZE_SUSPEND while listeners were
            // registered.
            public void onDisplayChanged(int displayId) {
                DisplayManager dsm = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
                Display display = dsm.getDisplay(displayId);
                if (display != null && (display.getState() == Display.STATE_DOZE ||
                    display.getState() == Display.STATE_DOZE_SUSPEND)) {
                    mAmbientEnabled = 1;
                }
            }
        };

    private BroadcastReceiver mBatteryChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    int batteryLevel = getBatteryLevel(intent);
                    // Only changes are logged; because ACTION_BATTERY_CHANGED is sticky, the
                    // current level arrives right after registration and is logged once.
                    if (batteryLevel != mLastBatteryLevel) {
                        mLogManager.logToSession(TAG, "battery level:" + batteryLevel);
                        mLastBatteryLevel = batteryLevel;
                    }
                }
            }
        };

    private BroadcastReceiver mScreenStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    // Adds the finished span and marks the screen as off, so calculate will not
                    // add it again.
                    if (mScreenRefTime != -1) {
                        mScreenOnTime += SystemClock.elapsedRealtime() - mScreenRefTime;
                        mScreenRefTime = -1;
                    }
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    mScreenRefTime = SystemClock.elapsedRealtime();
                }
            }
        };

    public StatsCollector(Context context) {
        // The application context is used for all registrations and system services.
        mContext = context.getApplicationContext();
        mLogManager = LogManager.getInstance(mContext);
        initVersions();
    }

    public void start() {
        mRefTime = SystemClock.elapsedRealtime();
        // Treats the screen as on when collection starts.
        mScreenRefTime = mRefTime;
        mBatteryStartLevel = getBatteryLevel();
        mLastBatteryLevel = -1;
        mGpsOn = getGpsStatus();
        // Stored as 1 or 0 so it appears as a number in the battery stats.
        mHasCalibration = Calibration.getInstance().hasCalibrationData() ? 1 : 0;
        updateConnectStatus();
        registerListeners();
        logProperties();
    }

    public void pause() {
        unregisterListeners();
        calculate();
    }

    public void resume() {
        mRefTime = SystemClock.elapsedRealtime();
        mScreenRefTime = mRefTime;
        mLastBatteryLevel = -1;
        registerListeners();
    }

    public void stop() {
        unregisterListeners();
        calculate();
        // The end level is read after calculate, when the listeners are already unregistered.
        mBatteryEndLevel = getBatteryLevel();
    }

    private void initVersions() {
        mAppVersion = getAppVersion();
        mSwVersion = Build.ID;
    }

    private String getAppVersion() {
        String version;
        PackageManager pm = mContext.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // The literal string "null" is reported when the package lookup fails.
            version = "null";
        }
        return version;
    }

    private void registerListeners() {
        if (!mRegistered) {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            ifilter.addAction(Intent.ACTION_SCREEN_ON);
            mContext.registerReceiver(mScreenStatusReceiver, ifilter);

            // battery
            ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            mContext.registerReceiver(mBatteryChangedReceiver, ifilter);

            // ambient
            DisplayManager dsm =
                    (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
            dsm.registerDisplayListener(mDisplayListener, new Handler(mContext.getMainLooper()));

            mRegistered = true;
        }
    }

    private void unregisterListeners() {
        if (mRegistered) {
            mContext.unregisterReceiver(mScreenStatusReceiver);
            mContext.unregisterReceiver(mBatteryChangedReceiver);
            DisplayManager dsm =
                    (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
            dsm.unregisterDisplayListener(mDisplayListener);
            mRegistered = false;
        }
    }

    private void calculate() {
        if (mRefTime != -1) {
            // Example: start at 10000 ms and pause at 70000 ms adds 60000 to mDuration; a second
            // call adds nothing because both references are then -1.
            mDuration += SystemClock.elapsedRealtime() - mRefTime;
        }
        if (mScreenRefTime != -1) {
            mScreenOnTime += SystemClock.elapsedRealtime() - mScreenRefTime;
        }
        mScreenRefTime = -1;
        mRefTime = -1;
    }

    public String getStats() {
        String res = "";
        try {
            JSONObject stats = new JSONObject();
            // The battery and version stats are stored as strings, so they appear as escaped JSON
            // text inside this object; an empty string is returned if building fails.
            stats.put("batteryStats", getBatteryStats());
            stats.put("versionStats", getVersionStats());
            res = stats.toString();
        } catch (JSONException ignore) {
        }
        return res;
    }

    private String getVersionStats() {
        // Joined with a comma, for example an app version and a build ID.
        return mAppVersion + "," + mSwVersion;
    }

    private String getBatteryStats() {
        String res = "";
        try {
            JSONObject stats = new JSONObject();
            stats.put("startLevel", mBatteryStartLevel);
            stats.put("endLevel", mBatteryEndLevel);
            stats.put("screenOnTime", mScreenOnTime);
            stats.put("ambientEnabled", mAmbientEnabled);
            stats.put("duration", mDuration);
            stats.put("connectStatus", mConnectStatus);
            stats.put("connectType", mapConnectType(mConnectType));
            stats.put("gpsOn", mGpsOn);
            stats.put("calibrated", mHasCalibration);
            res = stats.toString();
        } catch (JSONException ignore) {
        }
        return res;
    }

    public long getTotalScreenOnTime() {
        return mScreenOnTime;
    }

    public int getTotalBatteryConsumed() {
        // Example: start 80 and end 72 gives 8; before stop, the end level is still 0, so the
        // start level is returned.
        return mBatteryStartLevel - mBatteryEndLevel;
    }

    public int getmAmbientEnabled() {
        return mAmbientEnabled;
    }

    private int getBatteryLevel() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky battery intent returns its last value without
        // keeping any receiver registered.
        Intent batteryStatus = mContext.registerReceiver(null, ifilter);
        return getBatteryLevel(batteryStatus);
    }

    private int getBatteryLevel(Intent batteryStatus) {
        int level = -1;
        if (batteryStatus != null) {
            int rawLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (scale <= 0) {
                scale = 100;
            }
            // Converts to a percentage and rounds down: level 45 with scale 50 gives 90; a missing
            // level gives 0, and a scale of zero or less is treated as 100.
            level = (int) Math.floor(100 * ((double) rawLevel / (double) scale));
        }
        return level;
    }

    private void logProperties() {
        mLogManager.logToSession(TAG, "App version:" + mAppVersion + " build version:" + mSwVersion);
        boolean isUserProfileSet = logAndGetUserProfileSetupState();
        mLogManager.logToSession(TAG, "User profile setup:" + isUserProfileSet);
    }


    private static final int DEFAULT_AGE = 35;
    private static final int DEFAULT_HEIGHT = 178;
    private static final int DEFAULT_WEIGHT = 91;
    private static final int DEFAULT_GENDER = 1;

    /**
     * Returns false only when all four values equal the default constants above; any other value
     * counts as a set-up profile.
     */
    private boolean logAndGetUserProfileSetupState() {
        int age = CommonUtils.getUserProfile(mContext, "age");
        int height = CommonUtils.getUserProfile(mContext, "height");
        int weight = CommonUtils.getUserProfile(mContext, "weight");
        int gender = CommonUtils.getUserProfile(mContext, "gender");
        mLogManager.logToSession(TAG, "User profile:age:" + age + ",height:" + height +
                ",weight:" + weight + ",gender:" + gender);
        if (age == DEFAULT_AGE && height == DEFAULT_HEIGHT &&
                weight == DEFAULT_WEIGHT && gender == DEFAULT_GENDER) {
            return false;
        } else {
            return true;
        }
    }


    private void updateConnectStatus() {
        // A null result means no connected node, recorded as -1 for both status and type.
        LoggerService.NodeStatus device = LoggerService.getConnectedNodeStatus(mContext);
        if (device == null) {
            mConnectStatus = -1;
            mConnectType = -1;
        } else {
            mConnectStatus = 1;
            // 2 = WIFI, 1 = BT
            mConnectType = isWifiConnected() ? 2 : 1;
        }
    }

    /**
     * Any value other than 1 or 2, including -1, maps to "NONE".
     */
    private String mapConnectType(int connectType) {
        String res = "NONE";
        switch (connectType) {
            case 2:
                res = "WIFI";
                break;
            case 1:
                res = "BT";
                break;
        }
        return res;
    }

    private boolean isWifiConnected() {
        ConnectivityManager connManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks the phone's active network, not the link to the node itself.
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        return mWifi != null && mWifi.isConnected() &&
                mWifi.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private int getGpsStatus() {
        // The location setting is stored exactly as returned and reported as gpsOn.
        return GpsLocationUtils.getInstance().getLocSetting();
    }
}
