/*
 * Shared static helpers for a wellness app that runs on both a watch and a phone. Daily goals live
 * in shared preferences. They are read from a restore file once it holds a LastChanged stamp, and
 * from the default preferences otherwise. Every goal write advances a goals sync mark and sends an
 * urgent sync request. updateAverages folds daily history into rows of the cumulative_averages
 * table and getAverageStats reads them back. The analysis methods compare the two newest rows with
 * the goals, may raise or restamp the goals through updateGoals, and build a text item. The rest
 * formats distances, paces and durations, checks device features, and schedules network jobs.
 */
package com.motorola.omni;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;

import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.checkin.collector.CheckinPrivacyValidator;
import com.motorola.omni.analytics.CheckinManager;
import com.motorola.omni.analytics.MBAIntentService;
import com.motorola.omni.common.CommonPermissionsUtils;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.sync.SyncContract;
import com.motorola.omni.common.sync.SyncDb;
import com.motorola.omni.common.sync.SyncStatus;
import com.motorola.omni.thirdparty.NetworkChangeReceiver;
import com.motorola.omni.thirdparty.NetworkConnectedJobService;
import com.motorola.omni.thirdparty.ThirdPartyUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Generic utility functions for the entire application's lib and UI needs
 */
public class Utils {
    private static final String LOGTAG = Utils.class.getSimpleName();
    /**
     * Its key set drives the loops in updateGoals and the private setWellnessGoals. Both skip
     * SetByUser and LastChanged, so exactly the four integer goals Steps, Distance, Calories and
     * HealthyMinutes are scaled and written. The values match the defaults passed to the
     * preference getters below.
     */
    private static final ContentValues DEFAULT_GOALS = new ContentValues();
    static {
        DEFAULT_GOALS.put("com.motorola.omni.common.Key.SetByUser", false);
        DEFAULT_GOALS.put("com.motorola.omni.common.Key.LastChanged", 0);
        DEFAULT_GOALS.put("com.motorola.omni.common.Key.Steps", 10000);
        DEFAULT_GOALS.put("com.motorola.omni.common.Key.Distance", 7620);
        DEFAULT_GOALS.put("com.motorola.omni.common.Key.Calories", 250);
        DEFAULT_GOALS.put("com.motorola.omni.common.Key.HealthyMinutes", 30);
    }
    /**
     * Pads to at least two digits, e.g. 5 becomes "05" while 123 stays "123"; only
     * generateDurationString uses it.
     */
    private static DecimalFormat twoDigitDeciFromatter = new DecimalFormat("00");
    private static boolean sFocusUpdated = false;
    /**
     * -1 means not yet computed; getDeviceId fills it on the first call and returns the cached
     * value afterwards for the life of the process.
     */
    private static long sDeviceId = -1;

    // watch: the launcher tells the wellness service when it comes on and goes off screen
    public static final String ACTION_APP_ON_SCREEN = "com.motorola.omni.Utils.Action.AppOnScreen";
    public static final String ACTION_APP_OFF_SCREEN = "com.motorola.omni.Utils.Action.AppOffScreen";
    public static final String LAST_READ_HEART_RATE = "com.motorola.omni.Utils.Pref.LastReadHeartRate";
    public static final String PREF_CHECKIN_COUNT = "com.motorola.omni.Utils.Pref.CheckinCount";
    /**
     * A missing value means first launch; performFirstTimeCheck stores false the first time it
     * finds it missing.
     */
    private static final String PREF_FIRST_LAUNCH = "com.motorola.omni.Utils.Pref.FirstLaunch";
    /**
     * One worker for the notification and heart rate tasks, so they run in order and do not wait
     * behind other AsyncTasks.
     */
    public static final Executor SERIAL_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Stores new wellness goals and updates the goals sync status.
     * @param goals {@link Bundle} with Key-Value pairs for goal values
     * @param isRestored if true, the goals are written to the restore preferences file
     */
    public static void setWellnessGoals(Context context, Bundle goals, boolean isRestored) {
        // Each missing bundle key falls back to its default rather than to the stored value, so a
        // bundle holding only Steps also resets Distance, Calories and HealthyMinutes to 7620, 250
        // and 30.
        boolean setByUser = goals.getBoolean("com.motorola.omni.common.Key.SetByUser", false);
        long lastChanged = goals.getLong("com.motorola.omni.common.Key.LastChanged", 0);
        int steps = goals.getInt("com.motorola.omni.common.Key.Steps", 10000);
        int distance = goals.getInt("com.motorola.omni.common.Key.Distance", 7620);
        int calories = goals.getInt("com.motorola.omni.common.Key.Calories", 250);
        int healthyMinutes = goals.getInt("com.motorola.omni.common.Key.HealthyMinutes", 30);

        SharedPreferences prefs;
        // The restore file becomes the read source of getWellnessGoals only once it holds a
        // LastChanged value, which this write always supplies.
        if(isRestored) {
            prefs = context.getSharedPreferences("com.motorola.omni.CloudUtils.RESTORE_PREFERENCES", Context.MODE_PRIVATE);
        } else {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // The old steps and calories goals are read before the edit so they can be kept as
        // PreviousSteps and PreviousCalories; getAvgAnalysisItemSubsequentTime shows the previous
        // value in the beating-the-goal text.
        int currentStepsGoal = prefs.getInt("com.motorola.omni.common.Key.Steps", 10000);
        int currentCaloriesGoal = prefs.getInt("com.motorola.omni.common.Key.Calories", 250);
        prefs.edit()
                .putBoolean("com.motorola.omni.common.Key.SetByUser", setByUser)
                .putLong("com.motorola.omni.common.Key.LastChanged", lastChanged)
                .putInt("com.motorola.omni.common.Key.Steps", steps)
                .putInt("com.motorola.omni.common.Key.PreviousSteps", currentStepsGoal)
                .putInt("com.motorola.omni.common.Key.Distance", distance)
                .putInt("com.motorola.omni.common.Key.Calories", calories)
                .putInt("com.motorola.omni.common.Key.PreviousCalories", currentCaloriesGoal)
                .putInt("com.motorola.omni.common.Key.HealthyMinutes", healthyMinutes)
                .apply();
        // Unlike the private overload, this path neither checks SetByUser nor sends the
        // GoalsUpdated broadcast; it only advances the sync mark, and only when the bundle's
        // LastChanged is newer than the stored mark.
        updateGoalsSyncStatus(context, goals);
    }

    public static Bundle getWellnessGoals(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.motorola.omni.CloudUtils.RESTORE_PREFERENCES", Context.MODE_PRIVATE);
        // -1 marks a missing key: any stored LastChanged, even 0, makes the restore file the
        // source for every goal value read here.
        if(prefs.getLong("com.motorola.omni.common.Key.LastChanged", -1) == -1) {
            // No goals found yet in restore preferences file.  Use standard preferences instead
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        boolean setByUser = prefs.getBoolean("com.motorola.omni.common.Key.SetByUser", false);
        long lastChanged = prefs.getLong("com.motorola.omni.common.Key.LastChanged", 0);
        int steps = prefs.getInt("com.motorola.omni.common.Key.Steps", 10000);
        // The previous goals default to the current defaults, so before any change has been
        // recorded PreviousSteps reads 10000 and PreviousCalories 250.
        int prevSteps = prefs.getInt("com.motorola.omni.common.Key.PreviousSteps", 10000);
        int distance = prefs.getInt("com.motorola.omni.common.Key.Distance", 7620);
        int calories = prefs.getInt("com.motorola.omni.common.Key.Calories", 250);
        int prevCals = prefs.getInt("com.motorola.omni.common.Key.PreviousCalories", 250);
        int healthyMinutes = prefs.getInt("com.motorola.omni.common.Key.HealthyMinutes", 30);

        // All eight keys are always put, so callers can use getInt and getLong on the result
        // without falling back to missing-key defaults.
        Bundle goals = new Bundle();
        goals.putBoolean("com.motorola.omni.common.Key.SetByUser", setByUser);
        goals.putLong("com.motorola.omni.common.Key.LastChanged", lastChanged);
        goals.putInt("com.motorola.omni.common.Key.Steps", steps);
        goals.putInt("com.motorola.omni.common.Key.PreviousSteps", prevSteps);
        goals.putInt("com.motorola.omni.common.Key.Distance", distance);
        goals.putInt("com.motorola.omni.common.Key.Calories", calories);
        goals.putInt("com.motorola.omni.common.Key.PreviousCalories", prevCals);
        goals.putInt("com.motorola.omni.common.Key.HealthyMinutes", healthyMinutes);
        return goals;
    }

    /**
     * Grouped for the locale, 12345 gives "12,345".
     */
    public static String commaFormatNumber(int value) {
        return NumberFormat.getInstance().format(value);
    }

    public static String convertFloatTo2fString(float value) {
        // String.format uses the default locale, so 1.5f gives "1.50" in some locales and "1,50"
        // in others.
        return String.format("%.2f", value);
    }

    /**
     * The watch's daily goals: the phone's goals while the phone app is there, otherwise the ones
     * LearningService has set on the watch.
     */
    public static int getMaxSteps(Context context) {
        return getGoal(context, "com.motorola.omni.common.Key.Steps", "steps");
    }

    public static int getMaxCalories(Context context) {
        return getGoal(context, "com.motorola.omni.common.Key.Calories", "calories");
    }

    public static int getMaxDistance(Context context) {
        return getGoal(context, "com.motorola.omni.common.Key.Distance", "distance");
    }

    /**
     * The healthy minutes goal is fixed.
     */
    public static int getMaxHealthyMinutes() {
        // The stored HealthyMinutes goal is not read; callers always get 30.
        return 30;
    }

    /**
     * With the phone app flag set, the value comes from the stored goals, which always hold the
     * key. Otherwise it comes from LearningService's values, whose Integer is unboxed, so that map
     * must hold the learned key or the unboxing throws.
     */
    private static int getGoal(Context context, String key, String learnedKey) {
        return isPhoneAppAvailable(context) ? getWellnessGoals(context).getInt(key)
                : LearningService.getWellnessGoals(context).getAsInteger(learnedKey);
    }

    public static boolean hasLaunchPermissions(Context context) {
        // Every permission in the list must be granted; the first missing one ends the check with
        // false, and an empty list gives true.
        for (String permission : CommonPermissionsUtils.WATCH_LAUNCH_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only reports whether the hardware feature exists; the permission is checked separately by
     * hasLocationPermission.
     */
    public static boolean hasGps(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * Watch launcher start: runs the wellness service, the daily learning check and the daily
     * check-in alarm, and on the first launch the feature and phone app checks.
     */
    public static void performFirstTimeCheck(Context context) {
        // The application context is used from here on, so the services and alarm started below do
        // not hold the caller's context.
        context = context.getApplicationContext();
        if (!WellnessService.isRunning()) { // a restart would turn a running workout's backup into a workout
            WellnessService.start(context, WellnessService.ACTION_START_FROM_UI);
        }
        // These two run on every launch; only the block below is limited to the first.
        LearningService.start(context);
        MBAIntentService.scheduleDailyAlarm(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default true makes a missing key count as the first launch; the flag is cleared
        // before the two checks start.
        if (prefs.getBoolean(PREF_FIRST_LAUNCH, true)) {
            prefs.edit().putBoolean(PREF_FIRST_LAUNCH, false).apply();
            AppCheckService.configureFeatures(context);
            AppCheckService.checkForPhoneApp(context);
        }
    }

    /**
     * Device check for the workout and continuous heart rate features: a heart rate sensor and a
     * step counter.
     */
    public static boolean is360Gen2(Context context) {
        PackageManager pm = context.getPackageManager();
        // Both features must be declared; either one missing gives false.
        return pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE)
                && pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER);
    }

    /**
     * True where the heart rate sensor reports continuously.
     */
    public static boolean isEMRBuild(Context context) {
        // getDefaultSensor returns null on devices without a heart rate sensor, which gives false;
        // any reporting mode other than continuous also gives false.
        Sensor sensor = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
                .getDefaultSensor(Sensor.TYPE_HEART_RATE);
        return sensor != null && sensor.getReportingMode() == Sensor.REPORTING_MODE_CONTINUOUS;
    }

    /**
     * China builds of the watch OS declare the "cn.google" feature.
     */
    public static boolean isChinaProduct(Context context) {
        return context.getPackageManager().hasSystemFeature("cn.google");
    }

    /**
     * The store state AppCheckService stored: 0 unknown, 1 available on the phone, 2 not.
     */
    public static int isAppStoreAvailable(Context context) {
        // 0 is also the answer before anything has been stored under the key.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("playstore_available", 0);
    }

    public static int isPlayStoreAvailable(Context context) {
        // Returns exactly the same value as isAppStoreAvailable.
        return isAppStoreAvailable(context);
    }

    public static boolean isPhoneAppAvailable(Context context) {
        // False until true is stored under this key.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("phone_app_available", false);
    }

    /**
     * The wearable settings give the bluetooth mode of the pairing; mode 1 is the one for iOS
     * phones. Unknown counts as Android.
     */
    public static boolean isPhoneOsAndroid(Context context) {
        // Rows are read as name and value pairs, column 0 the name and column 1 the value; if
        // several rows are named bluetooth_mode, the last one wins.
        Cursor cursor = context.getContentResolver().query(
                Uri.parse("content://com.google.android.wearable.settings/bluetooth"), null, null, null, null);
        int mode = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if ("bluetooth_mode".equals(cursor.getString(0))) {
                    mode = cursor.getInt(1);
                }
            }
            cursor.close();
        }
        // A null cursor or no matching row leaves mode 0, which counts as Android, as does any
        // mode other than 1.
        return mode != 1;
    }

    public static boolean isProfileComplete(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the presence of the four keys is checked, not their values.
        return prefs.contains("year_of_birth") && prefs.contains("gender")
                && prefs.contains("height") && prefs.contains("weight");
    }

    /**
     * Onboarding notifications stand in for the goal ones until the app has been opened with the
     * body sensors permission.
     */
    public static boolean shouldShowOnboarding(Context context) {
        // The flag defaults to false, so onboarding shows until it is stored as true.
        return !PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("com.motorola.omni.onboarding.body_sensors_permission", false);
    }

    /**
     * Notifications carry the "get the phone app" or "set up profile" action while that is still
     * to do.
     */
    public static boolean showMinorOnboarding(Context context) {
        // For an Android phone the pending action is installing the phone app; for any other phone
        // it is completing the profile.
        return isPhoneOsAndroid(context) ? !isPhoneAppAvailable(context) : !isProfileComplete(context);
    }

    public static void syncLiveDBUpdate(Context context, String table, long rowId) {
        // Row ids of zero or below post nothing. The passive_data table is announced under the
        // data type name passive_hr; any other table goes under its own name.
        if (rowId > 0) {
            postDataUpdateNotification(context, "passive_data".equals(table) ? "passive_hr" : table);
        }
    }

    public static void broadcastNotificationsChanged(Context context) {
        // The local broadcast reaches only receivers registered in this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(WellnessService.ACTION_CHECK_NOTIFICATIONS));
    }

    /**
     * Listing the active notifications needs API 23.
     */
    public static boolean canConfigDisplayUpdates() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Names are relative to the package, e.g. ".fitness.ui.WorkoutActivity".
     */
    public static void enableFeatures(Context context, String[] features) {
        setFeaturesEnabled(context, features, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    public static void disableFeatures(Context context, String[] features) {
        setFeaturesEnabled(context, features, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    private static void setFeaturesEnabled(Context context, String[] features, int state) {
        PackageManager pm = context.getPackageManager();
        // Each name is appended to the package name of Utils, so it must start with a dot;
        // DONT_KILL_APP keeps the process alive while the component state changes.
        for (String feature : features) {
            pm.setComponentEnabledSetting(new ComponentName(context,
                    Utils.class.getPackage().getName() + feature), state, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Checks if we are online
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which gives false.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Convert meters to miles
     */
    public static float convertMetersToMiles(long valueInMeters) {
        // Example: 1609 m gives about 0.99999 miles.
        return valueInMeters * 0.0006213712f;
    }

    /**
     * Return true if Metric system is selected
     */
    public static boolean isMetricSystem(Context context) {
        SettingsManager sm = SettingsManager.getInstance();
        // When SettingsManager has no instance the result is false, so distances show in miles.
        return sm != null ? sm.isMetricSystem(context) : false;
    }

    /**
     * Generates distance display string based on metric
     */
    public static String getDistanceDisplayString(Context context, long distance) {
        return isMetricSystem(context) ?
                generateDistanceString(context, distance, false) + " " + context.getString(R.string.km)
                : generateDistanceString(context, distance, true) + " " + context.getString(R.string.mi);
    }

    /**
     * Generates Distance String dependent upon unit type
     */
    public static String generateDistanceString(Context context, long distance, boolean isImperialUnits) {
        String s;
        // Both branches truncate to two decimals rather than round. Imperial: 2000 m is 1.2427 mi,
        // giving 1 and a remainder of 24, so "1" plus separator plus "24". Metric: 1234 m gives 1
        // km and 234 / 10 = 23, so "1" plus separator plus "23", and 5 m gives "0" plus separator
        // plus "00". The separator comes from resources, not from the locale.
        DecimalFormat formatter = new DecimalFormat("00");
        if(isImperialUnits) {
            float totalMiles = Utils.convertMetersToMiles(distance);
            int miles = (int) (totalMiles);
            int remainder = (int) ((totalMiles - miles) * 100);
            s = String.valueOf(miles) + context.getString(R.string.decimal_separator) +
                    formatter.format(remainder);
        } else {
            int kms = (int) (distance / 1000);
            int remainder = (int) ((distance % 1000) / 10);
            s = String.valueOf(kms) + context.getString(R.string.decimal_separator) +
                    formatter.format(remainder);
        }
        return s;
    }

    /**
     * Generates Pace String dependent upon unit type
     * @param pacePerMeter = ms/m
     */
    public static String generatePaceString(long pacePerMeter, boolean imperialUnits) {
        // Both branches take milliseconds per metre.
        return imperialUnits ? generateMilesPaceString(pacePerMeter) : generateKMPaceString(pacePerMeter);
    }

    public static boolean isValidPace(long paceMsPerM, boolean imperialUnits) {
        // Both bounds are strict. Traced through the formatters, 2237 ms/m is 3599 s per mile,
        // shown as 59' 59", while 2238 reaches 60 minutes and shows "--". For kilometres, 3599
        // shows 59' 59" and 3600 shows "--". So any positive pace below the bound formats as a
        // number.
        return paceMsPerM > 0 &&
                paceMsPerM < (imperialUnits ? 2237 : 3600);
    }

    /**
     * Generates pace string based on user's metric
     * @param pacePerMeter ms/m
     */
    public static String generateMilesPaceString(long pacePerMeter) {
        String s = "--";
        if (pacePerMeter > 0) {
            DecimalFormat formatter = new DecimalFormat("00");
            // Milliseconds per metre times 1609 m gives milliseconds per mile, and dividing by
            // 1000 gives seconds. Example: 300 ms/m gives 482700 ms, which is 482 s, so 8 minutes
            // and 2 seconds and the string 08' 02".
            long seconds = ((int)(pacePerMeter * 1609)) / 1000; //sec/at 1 mile
            long disp_seconds = seconds % 60;
            long minutes = seconds / 60;
            // An hour or more per mile shows "--" instead of three-digit minutes.
            if (minutes > 59) {
                s = "--";
            } else {
                String minutesString = formatter.format(minutes);
                String secondsString = formatter.format(disp_seconds);
                if (disp_seconds == 0 && minutes == 0) {
                    s = "--";
                } else {
                    s = minutesString + "' " + secondsString + "\"";
                }
            }
        }
        return s;
    }

    /**
     * Generates pace string based on user's metric
     * @param pacePerMeter ms/m
     */
    public static String generateKMPaceString(long pacePerMeter) {
        String s = "--";
        if (pacePerMeter > 0) {
            DecimalFormat formatter = new DecimalFormat("00");
            // Milliseconds per metre equal seconds per kilometre (1000 ms over 1000 m), so the
            // input is split directly: 345 gives 5 minutes 45 seconds and 05' 45".
            long disp_seconds = pacePerMeter % 60;
            long minutes = pacePerMeter/ 60;
            // As in the miles version, 60 minutes or more, i.e. an input of 3600 or above, shows
            // "--".
            if (minutes > 59) {
                s = "--";
            } else {
                String minutesString = formatter.format(minutes);
                String secondsString = formatter.format(disp_seconds);
                if (disp_seconds == 0 && minutes == 0) {
                    s = "--";
                } else {
                    s = minutesString + "' " + secondsString + "\"";
                }
            }
        }
        return s;
    }

    /**
     * Converts pace to mins/... units
     */
    public static float generatePace(long pacePerMeter, boolean imperialUnits) {
        return imperialUnits ? generateMilesPace(pacePerMeter) : generateKMPace(pacePerMeter);
    }

    /**
     * Converts pace to mins/mile
     */
    public static float generateMilesPace(long pacePerMeter) {
        float f = 0;
        if (pacePerMeter > 0) {
            // Returns fractional minutes with no one-hour cap: 300 ms/m is 482 s per mile, so 8 +
            // 2/60 = 8.033. Zero or negative pace gives 0.
            long seconds = ((int)(pacePerMeter * 1609)) / 1000; //sec at 1 mile
            long disp_seconds = seconds % 60;
            long minutes = seconds / 60;
            if (disp_seconds != 0 || minutes != 0) {
                f = minutes + disp_seconds / 60.f;
            }
        }
        return f;
    }

    /**
     * Converts pace to mins/km
     */
    public static float generateKMPace(long pacePerMeter) {
        float f = 0;
        if (pacePerMeter > 0) {
            // As in generateKMPaceString, the input is already seconds per kilometre: 345 gives 5
            // + 45/60 = 5.75. Zero or negative pace gives 0.
            long disp_seconds = pacePerMeter % 60;
            long minutes = pacePerMeter / 60;
            if (disp_seconds != 0 || minutes != 0) {
                f = minutes + disp_seconds / 60.f;
            }
        }
        return f;
    }

    /**
     * Generates the duration string from millis for displaying
     * @param duration can be in ms
     * @param addTitle if true, displays the numeric h and m designators else displays just numbers
     * @param ctx provider requires for display strings
     */
    public static String generateDurationString(long duration, boolean addTitle, Context ctx) {
        if(null == ctx) {
            throw new IllegalArgumentException("Requires context reference");
        }

        // Example: 3,725,000 ms is 3725 s, i.e. 62 minutes and 5 seconds, so hours 1 and minutes
        // 2. With addTitle it reads 1, the hh string, 2, the mm string, with minutes unpadded and
        // seconds dropped. Without addTitle it reads 1, separator, 02, separator, 05. Under an
        // hour with addTitle only minutes are shown, e.g. 90 s gives 1 and mm; without addTitle it
        // gives 01, separator, 30. Milliseconds are truncated.
        int seconds = (int) (duration / 1000);
        int disp_seconds = seconds % 60;
        int minutes = seconds / 60;
        int hours = 0;
        // Hours are split off only at 60 minutes or more; below that, hours stays 0 and the
        // under-an-hour branches apply.
        if (minutes > 59) {
            hours = minutes / 60;
            minutes = minutes % 60;
        }
        StringBuilder durationString;
        if (hours > 0) {
            durationString = new StringBuilder(String.valueOf(hours));
            if (addTitle) {
                durationString.append(" ").append(ctx.getString(R.string.hh)).append(" ")
                        .append(minutes).append(" ").append(ctx.getString(R.string.mm));
            } else {
                String minutesString = twoDigitDeciFromatter.format(minutes);
                String secondsString = twoDigitDeciFromatter.format(disp_seconds);
                durationString.append(ctx.getString(R.string.duration_separator))
                        .append(minutesString).append(ctx.getString(R.string.duration_separator))
                        .append(secondsString);
            }
        } else if (addTitle) {
            durationString = new StringBuilder(String.valueOf(minutes));
            durationString.append(" ").append(ctx.getString(R.string.mm));
        } else {
            String minutesString = twoDigitDeciFromatter.format(minutes);
            String secondsString = twoDigitDeciFromatter.format(disp_seconds);
            durationString = new StringBuilder(minutesString);
            durationString.append(ctx.getString(R.string.duration_separator)).append(secondsString);
        }
        return durationString.toString();
    }

    /**
     * Checks whether on-boarding is complete
     * @param context {@link Context} reference
     * @return true if on-boarding is complete else false
     */
    public static boolean isOnBoardingComplete(Context context) {
        // False until the flag has been stored as true.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("com.motorola.omni.MainActivity.Pref.OnBoardingComplete", false);
    }

    /**
     * Returns the minimum number of weeks used to determine used well-ness statistics.
     * If the period is at least a day but less than a week, or start and end are equal,
     * the number of weeks is still one. If either time is zero, the number of weeks is zero.
     *
     * @param startTime start time in milliseconds
     * @param endTime end time in milliseconds
     * @return number of weeks between these two times
     */
    public static int getNoOfWeeks(long startTime, long endTime) {
        int noOfWeeks = 0;

        // Either time being exactly 0 gives 0 weeks. Example: 10 days apart is 1.43 weeks, rounded
        // to 1; 11 days is 1.57, rounded to 2. Half a day gives 0, and an end before the start
        // gives a negative day count and 0.
        if(startTime != 0L && endTime != 0L) {
            if(startTime != endTime) {
                long difference = endTime - startTime; // In milliseconds
                // The float divisor keeps fractions of a day, so 36 hours is 1.5 days rather than
                // 1.
                float noOfDays = difference / (24 * 60 * 60 * 1000f);
                if(noOfDays >= 7f) {
                    noOfWeeks = (int)Math.round(noOfDays / 7);
                } else if(noOfDays >= 1f){
                    noOfWeeks = 1;
                }
            } else {
                noOfWeeks = 1;
            }
        }
        return noOfWeeks;
    }

    public static boolean isGlobalMotoPrivacySettingAvailable(Context context) {
        // -1 stands for absent: any stored value, including 0, counts as available whatever the
        // user chose.
        return CheckinPrivacyValidator.MotorolaSettings.getInt(
                context.getContentResolver(),
                "privacy_help_improve_products",
                -1) != -1;
    }

    public static void setupCheckinCfg(Context context) {
        // first check if global privacy setting is available
        if(Utils.isGlobalMotoPrivacySettingAvailable(context)) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putBoolean("com.motorola.omni.MBPreferences.CHECKIN", true).apply();
            CheckinManager.getInstance(context).setupCheckinCfg(true);
        } else {
            if (isMotoIdSetup(context)) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                sp.edit().putBoolean("com.motorola.omni.MBPreferences.CHECKIN", true).apply();
                CheckinManager.getInstance(context).setupCheckinCfg(true);
            } else {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                sp.edit().putBoolean("com.motorola.omni.MBPreferences.CHECKIN", false).apply();
                CheckinManager.getInstance(context).setupCheckinCfg(false);
            }
        }
    }

    protected static boolean isMotoIdSetup(Context context) {
        // Any exception from the account manager, not only a missing account, is treated as no
        // account.
        boolean res = false;
        try{
            MotoAccountManager mam = MotoAccountManager.get(context.getApplicationContext());
            MotoAccount ma = mam.getAccount();
            res = ma != null;
        }catch(Exception ex){/*ignore*/}
        return res;
    }

    public static String calsPerMin(float value, long duration) {
        float valuePerMin;

        // Example: a value of 300 over 1,500,000 ms is 1500 s, i.e. 25 minutes, so 12 per minute
        // and "12"; 250 over 30 minutes gives 8.333, shown as "8.3" under the #.# pattern. Under
        // one minute the value is returned undivided, and a result of zero or below gives an empty
        // string.
        int seconds = (int) duration / 1000;
        int minutes = seconds / 60;
        valuePerMin=value;
        if (minutes > 0) {
            valuePerMin = value / minutes;
        }

        DecimalFormat df = new DecimalFormat("#.#");
        return valuePerMin > 0.0f ? df.format(valuePerMin) : "";
    }

    public static ContentValues[] getAverageStats(Context context, int numSets, boolean completeSetsOnly) {
        // The table is brought up to date first, so every call may insert or update rows in
        // cumulative_averages before reading.
        updateAverages(context);

        ContentValues[] average;
        Database db = Database.getInstance(context);
        // The ORDER BY and LIMIT clauses ride in the selection string. With completeSetsOnly, only
        // rows whose num_days reaches the averaging period are kept; otherwise the 0 threshold
        // keeps every row. Rows come newest first, so index 0 is the latest and index 1 the one
        // before it.
        Cursor c = db.query("cumulative_averages",
                new String[]{"last_changed", "num_days", "steps",
                        "distance", "calories", "healthy_minutes"},
                "num_days" + " >= " + Integer.toString(completeSetsOnly?
                        CommonUtils.getAveragePeriodDays(context): 0) + " ORDER BY "
                        + "last_changed" + " DESC" + " LIMIT " + numSets);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // Null is returned when the cursor is null or has no rows, never an empty
                    // array.
                    average = new ContentValues[c.getCount()];
                    for (int i = 0; i < average.length; i++) {
                        c.moveToPosition(i);
                        average[i] = new ContentValues();
                        // Keys use the goal key names so that updateGoals can take a row as its
                        // base goals, and its DEFAULT_GOALS loop finds Steps, Distance, Calories
                        // and HealthyMinutes in it.
                        average[i].put("com.motorola.omni.common.Key.LastChanged",
                                c.getLong(c.getColumnIndex("last_changed")));
                        average[i].put("num_days",
                                c.getInt(c.getColumnIndex("num_days")));
                        average[i].put("com.motorola.omni.common.Key.Steps",
                                c.getInt(c.getColumnIndex("steps")));
                        average[i].put("com.motorola.omni.common.Key.Distance",
                                c.getInt(c.getColumnIndex("distance")));
                        average[i].put("com.motorola.omni.common.Key.Calories",
                                c.getInt(c.getColumnIndex("calories")));
                        average[i].put("com.motorola.omni.common.Key.HealthyMinutes",
                                c.getInt(c.getColumnIndex("healthy_minutes")));
                        // watch: LearningService and the learning screens read them by column name
                        for (String column : new String[] {"last_changed", "steps", "distance", "calories", "healthy_minutes"}) {
                            average[i].put(column, c.getLong(c.getColumnIndex(column)));
                        }
                    }
                    return average;
                }
            } finally {
                c.close();
            }
        }

        return null;
    }

    /**
     * Based on day to day goal progress, this method updates the cumulative average
     * values stored in the database.
     */
    public static synchronized void updateAverages(Context context) {
        // Today's local midnight is the cut-off: only whole days before it are folded in.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long today = calendar.getTimeInMillis();

        int averageDays = CommonUtils.getAveragePeriodDays(context);

        Database db = Database.getInstance(context);

        // Rows stamped after today's midnight are ignored; the latest row at or before it tells
        // which days are already counted.
        Cursor c = db.query("cumulative_averages", null,
                "last_changed" + " <= " + Long.toString(today) +
                " ORDER BY " + "last_changed" + " DESC LIMIT 1");
        long lastChanged = 0;
        long id = 0;
        int numDays = 0;
        int stepsAvg = 0;
        int distAvg = 0;
        int caloriesAvg = 0;
        int hmAvg = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                lastChanged = c.getLong(c.getColumnIndex("last_changed"));
                numDays = c.getInt(c.getColumnIndex("num_days"));
                // A row short of a full period is resumed: its id and averages are loaded, so new
                // days extend it and it is updated in place. A full row leaves id and numDays at
                // 0, so a new row is started, while its lastChanged still marks where counting
                // resumes.
                if (numDays < averageDays) {
                    id = c.getLong(c.getColumnIndex("_id"));
                    stepsAvg = c.getInt(c.getColumnIndex("steps"));
                    distAvg = c.getInt(c.getColumnIndex("distance"));
                    caloriesAvg = c.getInt(c.getColumnIndex("calories"));
                    hmAvg = c.getInt(c.getColumnIndex("healthy_minutes"));
                } else {
                    numDays = 0;
                }
            }
            c.close();
        }

        // A row stamped exactly today means yesterday was already folded in, so nothing more is
        // read.
        if (lastChanged != today) {
            int queryDays;
            // With no row at all, one full period is read back. Otherwise it reads the whole days
            // since the stored midnight, rounded over a daylight saving hour, e.g. a row stamped
            // three midnights ago gives 3.
            if (0 == lastChanged) {
                queryDays = averageDays;
            } else {
                queryDays = (int) Math.round((today - lastChanged) / (24 * 60 * 60 * 1000.0));
            }
            // One millisecond before midnight lies inside yesterday, so the history ends with
            // yesterday and today's partial day is never averaged.
            long yesterday = today - 1;
            ContentValues[] valuesArr = CommonUtils.getDailyStepsHistory(context, Database.getInstance(context),
                    yesterday, queryDays);
            // The array is walked from its last element to its first, and each usable day extends
            // the running averages.
            for (int i = valuesArr.length - 1; i >= 0; i--) {
                ContentValues values = valuesArr[i];
                // Null, empty and zero-timestamp entries are skipped; they neither change the
                // averages nor count towards numDays.
                if ((values == null) || (values.size() == 0) ||
                        (0 == values.getAsLong("timestamp"))) {
                    continue;
                }
                // Days with too few passive_data records are skipped, as are days flagged as not
                // holding valid data.
                if (!Utils.hasEnoughDataForDay(context, values.getAsLong("timestamp"))) {
                    continue;
                }

                if (!values.getAsBoolean(CommonUtils.COL_VALID_DATA)) {
                    continue;
                }

                int steps = values.getAsInteger("steps");
                int calories = values.getAsInteger("calories");
                int distance = values.getAsInteger("distance");
                int hMins = values.getAsInteger("healthy_minutes");

                // A running mean with integer division, so each step truncates. Example: an
                // average of 8000 over 2 days plus a day of 9001 gives (16000 + 9001) / 3 = 8333.
                stepsAvg = (stepsAvg * numDays + steps) / (numDays + 1);
                distAvg = (distAvg * numDays + distance) / (numDays + 1);
                caloriesAvg = (caloriesAvg * numDays + calories) / (numDays + 1);
                hmAvg = (hmAvg * numDays + hMins) / (numDays + 1);
                numDays++;

                // A full period closes the row, which is stamped with the midnight after the last
                // day counted. All accumulators then reset with id 0, so any further days start a
                // new row that is inserted rather than updating the one just written.
                if (numDays >= averageDays) {
                    ContentValues newValues = new ContentValues();

                    newValues.put("steps", stepsAvg);
                    newValues.put("distance", distAvg);
                    newValues.put("calories", caloriesAvg);
                    newValues.put("healthy_minutes", hmAvg);
                    newValues.put("num_days", numDays);
                    calendar.setTimeInMillis(values.getAsLong("timestamp"));
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    newValues.put("last_changed", CommonUtils.nextStartOfDay(
                            calendar, calendar.getTimeInMillis()));

                    newValues.put("device_id", getDeviceId());
                    // The UUID's high bits are the device id and its low bits the current time in
                    // milliseconds.
                    UUID uuid = new UUID(getDeviceId(),System.currentTimeMillis());
                    newValues.put("uuid", uuid.toString());

                    if (0 == id) {
                        db.insert("cumulative_averages", newValues);
                    } else {
                        db.update("cumulative_averages", newValues,
                                "_id" + " = " + Long.toString(id));
                    }

                    id = 0;
                    numDays = 0;
                    stepsAvg = 0;
                    distAvg = 0;
                    caloriesAvg = 0;
                    hmAvg = 0;
                }
            }

            // A partial period is saved stamped with today's midnight. A second call on the same
            // day then stops at the lastChanged check, and the next day's call resumes the row
            // because its num_days is below the period.
            if (numDays > 0) {
                ContentValues newValues = new ContentValues();
                newValues.put("steps", stepsAvg);
                newValues.put("distance", distAvg);
                newValues.put("calories", caloriesAvg);
                newValues.put("healthy_minutes", hmAvg);
                newValues.put("num_days", numDays);
                newValues.put("last_changed", today);
                newValues.put("device_id", getDeviceId());

                // Here the UUID's low bits are today's midnight instead of the current time.
                UUID uuid = new UUID(getDeviceId(),today);
                newValues.put("uuid", uuid.toString());

                if (0 == id) {
                    db.insert("cumulative_averages", newValues);
                } else {
                   db. update("cumulative_averages", newValues,
                            "_id" + " = " + Long.toString(id));
                }
            }
        }
    }

    /**
     * Verifies if we have enough data stored for any particular day
     *
     * @param context {@link Context}
     * @param day for which checking data
     * @return true if we have enough else false
     */
    public static boolean hasEnoughDataForDay(Context context, long day) {
        Calendar calendar = Calendar.getInstance();
        // The window runs from the day's start up to, but not including, the next day's start, so
        // a record at the next midnight counts for the following day.
        long dayStart = CommonUtils.getStartOfDay(calendar, day);
        long dayEnd = CommonUtils.nextStartOfDay(calendar, dayStart);
        int recordsNum = 0;
        Database db = Database.getInstance(context);
        Cursor c = db.query("passive_data", new String[]{"_id"},
                "(" + "timestamp" + " >= " + Long.toString(dayStart) + ") AND ("+
                "timestamp" + " < " + Long.toString(dayEnd) + ")");
        if (c != null) {
            recordsNum = c.getCount();
            c.close();
        }

        return recordsNum >= 72;
    }

    /**
     * Generate a device ID from the device serial number, read from its last
     * character backwards and parsed as a hexadecimal number.
     */
    public static long getDeviceId() {
        // Example: serial AB12 is read from the end. 2 and 1 are appended as they are, B becomes 1
        // ('B' - 'A') and A becomes 0, giving "2110", which parses in base 16 as 8464. Letters
        // append their offset from 'A' as a decimal number, so Z adds "25" and lowercase letters
        // add larger values; every appended character is a decimal digit.
        if(sDeviceId == -1) {
            StringBuilder result = new StringBuilder();
            String serialNumber = Build.SERIAL;
            char c;
            for (int i = serialNumber.length() - 1; i >= 0; i--) {
                c = serialNumber.charAt(i);
                if (Character.isLetter(c)) {
                    result.append(c - 'A');
                } else if (Character.isDigit(c)) {
                    result.append(c);
                }
                // Collection stops once 15 digits are reached; fifteen hex digits need at most 60
                // bits, so the parse below fits in a long.
                if (result.length() >= 15) {
                    break;
                }
            }

            if (result.length() > 15) {
                result = result.delete(14, result.length() - 1);
            }
            // A serial with no letters or digits leaves the string empty, and Long.parseLong
            // throws NumberFormatException for it.
            sDeviceId = Long.parseLong(result.toString(), 16);
        }
        return sDeviceId;
    }

    /**
     * Analyze average value and provide feedback based on last history values
     *
     * @param context {@link Context}
     * @param timeStamp {@link Long} time stamp
     * @return {@link List} of {@link DynamicContentManager.Item}
     */
    public static List<DynamicContentManager.Item> getAverageAnalysisItem(Context context, long timeStamp) {
        List<DynamicContentManager.Item> items = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long today = calendar.getTimeInMillis();

        // Fetches the two newest rows, complete or not; the newest drives the analysis and the one
        // before it gives prevAvg.
        ContentValues[] values = Utils.getAverageStats(context, 2, false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long goalsLastSynced = prefs.getLong("com.motorola.omni.Preference.GoalsLastSynced", 0);
        // GoalsLastSynced is 0 only until syncGoalsToWatch first stamps it, so this forces one
        // sync of the current goals.
        if (0 == goalsLastSynced) {
            syncGoalsToWatch(context);
        }

        if ((values == null) || (values.length == 0)) {
            return items;
        }

        int numDays = values[0].getAsInteger("num_days");
        // No item is produced until the newest row covers a full averaging period.
        if (numDays < CommonUtils.getAveragePeriodDays(context)) {
            return items;
        }

        Bundle goals = Utils.getWellnessGoals(context);
        // updateGoals stamps the goals with the LastChanged of the newest complete average. So
        // once a period's analysis has updated the goals, this check returns early until a newer
        // period completes.
        if (values[0].getAsLong("com.motorola.omni.common.Key.LastChanged")
                <= goals.getLong("com.motorola.omni.common.Key.LastChanged")) {
            return items;
        }

        // 0 selects steps and 1 calories; any other value throws IllegalStateException.
        int metric = SettingsManager.getInstance().getPreferredMetric(context);

        String key;
        if (metric == 0) {
            key = "com.motorola.omni.common.Key.Steps";
        } else if (1 == metric) {
            key = "com.motorola.omni.common.Key.Calories";
        } else {
            throw new IllegalStateException("Unknown metric");
        }
        int currGoal = goals.getInt(key);
        int newAvg = values[0].getAsInteger(key);
        int prevAvg = 0;
        // With a single row prevAvg stays 0, which picks the first-analysis branch.
        if (values.length > 1) {
            prevAvg = values[1].getAsInteger(key);
        }

        boolean steps = (metric == 0);
        // It stays 0 in every branch except the declining one, so saving it below resets the
        // decline count after a first, rising or goal-beating analysis.
        int cycle = 0;
        String metricName = context.getString(steps ? R.string.metric_steps : R.string.metric_calories);
        long lastFocusUpdate = prefs.getLong("com.motorola.omni.Preference.LastFocusUpdate", 0);
        NumberFormat nf = NumberFormat.getInstance();
        DynamicContentManager.Item item = new DynamicContentManager.Item();
        item.category = DynamicContentManager.Category.AVERAGESNGOALS;
        item.type = steps ? DynamicContentManager.Type.STEPS : DynamicContentManager.Type.CALORIES;
        int analysisId;
        String titleString;
        String bodyString;
        boolean updateAnalysis = false;

        // Branch order matters: first analysis, then beating the goal, then declining, else steady
        // or rising below the goal. Every branch that reads newGoal updates goals first, so
        // newGoal is the value after the update. A first decline keeps the goals and only
        // restamps them.
        if (prevAvg == 0) {
            // Analysis 3 sets the goals to 105% of the newest complete averages through
            // updateGoals(context, true), e.g. an 8000-step average gives 8400.
            analysisId = 3;

            Utils.updateGoals(context, true);
            int newGoal = Utils.getWellnessGoals(context).getInt(key);

            titleString = context.getString(R.string.first_analysis_header);
            bodyString = context.getString(R.string.analysis_body_2, nf.format(newAvg),
                    metricName,  nf.format(newGoal));
        } else if (newAvg > currGoal) {
            // Analysis 4, where the average beat the goal; the text shows the old goal, currGoal,
            // next to the raised one.
            analysisId = 4;

            Utils.updateGoals(context, true);
            int newGoal = Utils.getWellnessGoals(context).getInt(key);

            titleString = context.getString(R.string.better_avg_header);
            bodyString = context.getString(R.string.better_avg_body_2,
                    nf.format(currGoal), metricName, nf.format(newGoal), metricName);
        } else if (newAvg < prevAvg) {
            // Consecutive declines are counted in preferences. With none stored the count becomes
            // 1, giving analysis 6, where the goals are restamped but not changed. A second
            // decline in a row reaches 2, giving analysis 7, where the goals are raised from the
            // averages and the count goes back to 0.
            cycle = prefs.getInt("com.motorola.omni.Preference.NumCyclesDeclining", cycle) + 1;

            if (cycle < 2) {
                analysisId = 6;
                Utils.updateGoals(context, false);
                titleString = context.getString(R.string.lower_avg_header);
                bodyString = context.getString(R.string.lower_avg_body_2, nf.format(newAvg),
                        metricName, nf.format(currGoal));
            } else {
                cycle = 0;
                analysisId = 7;

                Utils.updateGoals(context, true);
                int newGoal = Utils.getWellnessGoals(context).getInt(key);

                titleString = context.getString(R.string.lower_avg_again_header_2);
                bodyString = context.getString(R.string.lower_avg_again_body_2, nf.format(newAvg),
                        metricName, nf.format(newGoal));
            }
        } else {
            // Analysis 5 covers an average that is steady or rising but not above the goal. The
            // previous average is formatted before updateGoals runs.
            analysisId = 5;

            String previousGoal = nf.format(prevAvg);
            Utils.updateGoals(context, true);
            int newGoal = Utils.getWellnessGoals(context).getInt(key);

            titleString = context.getString(R.string.better_avg_again_header);
            bodyString = context.getString(R.string.better_avg_again_body_2, nf.format(newAvg),
                    metricName, previousGoal, nf.format(newGoal));
        }

        // A focus change stored today or yesterday, at most one day before today's midnight,
        // overrides whichever analysis was chosen and always publishes. It also calls updateGoals
        // with increase once more. That call reads the same newest complete averages, so the goals
        // match those an earlier increasing call in this run produced.
        if (lastFocusUpdate != 0 && today - lastFocusUpdate <= 24 * 60 * 60 * 1000) {
            analysisId = 1;
            titleString = context.getString(R.string.focus_change_header,
                    context.getString(steps ? R.string.settings_steps_daily_progress : R.string.settings_cals_daily_progress));

            Utils.updateGoals(context, true);
            int newGoal = Utils.getWellnessGoals(context).getInt(key);

            bodyString = context.getString(R.string.focus_change_body_2, nf.format(newAvg),
                    metricName, nf.format(newGoal), metricName);
            updateAnalysis = true;
        } else {
            long lastAnalysisUpdate = prefs.getLong("com.motorola.omni.Preference.LastAnalysisUpdate", 0);
            // Without a recent focus change, an item is published only when none has been yet,
            // when one was already published today, or when at least one full averaging period has
            // passed since. The goal changes above have already been made either way. Example:
            // with a 7-day period and the last publish 3 days ago, no item is returned.
            if (lastAnalysisUpdate == 0 || lastAnalysisUpdate == today ||
                today - lastAnalysisUpdate >= 24L * 60 * 60 * 1000 * CommonUtils.getAveragePeriodDays(context)) {
                prefs.edit().putLong("com.motorola.omni.Preference.LastAnalysisUpdate", today).apply();
                // The decline count is saved only here, so a decline whose item is not published
                // does not advance it, and the focus-change path never saves it.
                prefs.edit().putInt("com.motorola.omni.Preference.NumCyclesDeclining", cycle).apply();
                updateAnalysis = true;
            }
        }

        if (updateAnalysis) {
            item.id = analysisId;
            String text = context.getString(R.string.item_text, titleString, bodyString);
            item.text = new SpannableString(text);
            item.enabled = true;

            // The item_text resource is split at its first newline: the part before it is the
            // title, enlarged by 10 percent, and the rest gets the content colour. Without a
            // newline the text has no spans.
            int start = text.indexOf('\n');
            if (-1 != start) {
                item.text.setSpan(new RelativeSizeSpan(1.1f), 0, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                item.text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.dynamic_content_text_color)), start + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            items.add(item);
        }

        return items;
    }

    /**
     * Rebuilds the analysis item for an analysis that was already shown,
     * using the current averages and goals.
     *
     * @param context {@link Context}
     * @param currentAnalysisId current id of Analysis to be replicated in List
     * @return {@link List} of {@link DynamicContentManager.Item}
     */
    public static List<DynamicContentManager.Item> getAvgAnalysisItemSubsequentTime(Context context,int currentAnalysisId) {
        // Changes no goals and writes no analysis state; it rebuilds the text for a given analysis
        // id from the newest averages and the goals as stored now.
        List<DynamicContentManager.Item> items = new ArrayList<>();

        ContentValues[] values = Utils.getAverageStats(context, 2, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        long goalsLastSynced = prefs.getLong("com.motorola.omni.Preference.GoalsLastSynced", 0);
        if (0 == goalsLastSynced) {
            syncGoalsToWatch(context);
        }

        if ((values == null) || (values.length == 0)) {
            return items;
        }

        int numDays = values[0].getAsInteger("num_days");
        if (numDays < CommonUtils.getAveragePeriodDays(context)) {
            return items;
        }

        Bundle goals = Utils.getWellnessGoals(context);
        int metric = SettingsManager.getInstance().getPreferredMetric(context);
        String prevKey, key;
        if (metric == 0) {
            prevKey = "com.motorola.omni.common.Key.PreviousSteps";
            key = "com.motorola.omni.common.Key.Steps";
        } else if (1 == metric) {
            prevKey = "com.motorola.omni.common.Key.PreviousCalories";
            key = "com.motorola.omni.common.Key.Calories";
        } else {
            throw new IllegalStateException("Unknown metric");
        }
        // PreviousSteps or PreviousCalories holds the goal before the last write, which for
        // analysis 4 is the goal the average beat.
        int prevGoal = goals.getInt(prevKey);
        int currGoal = goals.getInt(key);
        int newAvg = values[0].getAsInteger(key);
        int prevAvg = 0;
        if (values.length > 1) {
            prevAvg = values[1].getAsInteger(key);
        }

        boolean steps = (metric == 0);
        String titleString = null;
        String bodyString = null;
        String metricName = context.getString(
                steps ? R.string.metric_steps : R.string.metric_calories);

        NumberFormat nf = NumberFormat.getInstance();
        DynamicContentManager.Item item = new DynamicContentManager.Item();
        item.category = DynamicContentManager.Category.AVERAGESNGOALS;
        item.type = steps ? DynamicContentManager.Type.STEPS : DynamicContentManager.Type.CALORIES;
        item.enabled = true;
        item.isVisited = true;

        // currGoal here takes the place of newGoal in getAverageAnalysisItem, since that method
        // has already stored the updated goals.
        switch (currentAnalysisId) {
            case 3:
                titleString = context.getString(R.string.first_analysis_header);
                bodyString = context.getString(R.string.analysis_body_2, nf.format(newAvg),
                        metricName,  nf.format(currGoal));
                break;
            case 6:
                titleString = context.getString(R.string.lower_avg_header);
                bodyString = context.getString(R.string.lower_avg_body_2, nf.format(newAvg),
                        metricName, nf.format(currGoal));
                break;
            case 5:
                titleString = context.getString(R.string.better_avg_again_header);
                bodyString = context.getString(R.string.better_avg_again_body_2, nf.format(newAvg),
                        metricName, nf.format(prevAvg), nf.format(currGoal));
                break;
            case 4:
                titleString = context.getString(R.string.better_avg_header);
                bodyString = context.getString(R.string.better_avg_body_2, nf.format(prevGoal),
                        metricName, nf.format(currGoal), metricName);
                break;
            case 1:
                titleString = context.getString(R.string.focus_change_header,
                        context.getString(steps ? R.string.settings_steps_daily_progress : R.string.settings_cals_daily_progress));
                bodyString = context.getString(R.string.focus_change_body_2, nf.format(newAvg),
                        metricName, nf.format(currGoal), metricName);
                break;
            case 7:
                titleString = context.getString(R.string.lower_avg_again_header_2);
                bodyString = context.getString(R.string.lower_avg_again_body_2, nf.format(newAvg),
                        metricName, nf.format(currGoal));
        }

        long lastFocusUpdate = prefs.getLong("com.motorola.omni.Preference.LastFocusUpdate", 0);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long today = calendar.getTimeInMillis();

        // Same one-day focus window as getAverageAnalysisItem; within it, id 1 and the
        // focus-change text replace the requested analysis.
        if (lastFocusUpdate != 0 && today - lastFocusUpdate <= 24 * 60 * 60 * 1000) {
            currentAnalysisId = 1;
            titleString = context.getString(R.string.focus_change_header,
                    context.getString(steps ? R.string.settings_steps_daily_progress : R.string.settings_cals_daily_progress));
            bodyString = context.getString(R.string.focus_change_body_2, nf.format(newAvg),
                    metricName, nf.format(currGoal), metricName);
        }

        item.id = currentAnalysisId;
        String text = context.getString(R.string.item_text, titleString, bodyString);
        item.text = new SpannableString(text);
        int start = text.indexOf('\n');
        if (-1 != start) {
            item.text.setSpan(new RelativeSizeSpan(1.1f), 0, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.dynamic_content_text_color)), start + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        items.add(item);
        return items;
    }

    public static void onFocusUpdated(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long today = calendar.getTimeInMillis();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stores today's local midnight, which both analysis methods compare with their own
        // midnight to detect a change made today or yesterday.
        prefs.edit().putLong("com.motorola.omni.Preference.LastFocusUpdate", today).apply();
    }

    public static void updateGoals(Context context, boolean increase) {
        // The default step is 5 percent above the newest complete averages when increasing, with
        // goal type 0.
        updateGoals(context, increase, 1.05f, 0);
    }

    public static void updateGoals(Context context, boolean increase, float increaseFactor,int goalType) {
        ContentValues[] avgs = getAverageStats(context, 1, true);
        // Goal type 0 needs a complete average; when there is none, it logs and returns without
        // touching the goals. Other goal types go on without averages.
        if (goalType==0 && (avgs == null || avgs.length == 0)) {
            Log.e(LOGTAG, "Requested to set wellness goals while there no " +
                    "averages calculated");
            return;
        }

        ContentValues currGoals;
        // The base is the stored goals when not increasing or for goal type 1; otherwise it is the
        // newest complete average row, whose keys match the goal keys.
        if(!increase || goalType ==1){
            currGoals = Utils.getWellnessGoalValues(context);
        } else {
            currGoals = avgs[0];
        }
        // Goal type 0 stamps the goals with that average row's LastChanged, which
        // getAverageAnalysisItem later compares to tell that the period was handled. Other types
        // stamp the current time.
        if(goalType==0){
            currGoals.put("com.motorola.omni.common.Key.LastChanged",
                    avgs[0].getAsLong("com.motorola.omni.common.Key.LastChanged"));
        } else {
            currGoals.put("com.motorola.omni.common.Key.LastChanged", Calendar.getInstance().getTimeInMillis());
        }

        if (currGoals != null) {
            for (String key : DEFAULT_GOALS.keySet()) {
                if ("com.motorola.omni.common.Key.SetByUser".equals(key)
                        || "com.motorola.omni.common.Key.LastChanged".equals(key)) {
                    continue;
                }
                int value = currGoals.getAsInteger(key);
                if(increase){
                    // Example: an average of 8000 steps times 1.05 rounds to 8400.
                    value = Math.round(value * increaseFactor);
                }
                // For goal type 1, increaseFactor carries the new value of the preferred metric.
                // Every goal is set to its default scaled by the same ratio, overwriting any
                // increase made above. Example with steps preferred and 5000: the divisor is 2, so
                // calories 125, distance 3810, healthy minutes 15 and steps 5000. With calories
                // preferred and 500: the divisor is 0.5, so distance 15240, healthy minutes 60 and
                // steps 20000.
                if(goalType==1){
                    float newGoalValue =increaseFactor;
                    int metric = SettingsManager.getInstance().getPreferredMetric(context);
                    if (metric == 0) {
                        float divisor = (10000/ newGoalValue);
                        if ("com.motorola.omni.common.Key.Calories".equals(key)) {
                            value = (int) (250 / divisor);
                        } else if ("com.motorola.omni.common.Key.Distance".equals(key)) {
                            value = (int) (7620 / divisor);
                        } else if ("com.motorola.omni.common.Key.HealthyMinutes".equals(key)) {
                            value = (int) (30 / divisor);
                        } else if ("com.motorola.omni.common.Key.Steps".equals(key)) {
                            value = (int) newGoalValue;
                        }
                    } else {
                        float divisor = (250 / newGoalValue);
                        if ("com.motorola.omni.common.Key.Calories".equals(key)) {
                            value = (int) newGoalValue;
                        } else if ("com.motorola.omni.common.Key.Distance".equals(key)) {
                            value = (int) (7620 / divisor);
                        } else if ("com.motorola.omni.common.Key.HealthyMinutes".equals(key)) {
                            value = (int) (30 / divisor);
                        } else if ("com.motorola.omni.common.Key.Steps".equals(key)) {
                            value = (int) (10000 / divisor);
                        }
                    }
                }
                // A goal computed as 0 is stored as 1.
                if(value==0){
                    value =1;
                }
                currGoals.put(key, value);
            }

            // Goals written here are always marked as set by the user, and force makes the write
            // happen regardless of the stored flag.
            currGoals.put("com.motorola.omni.common.Key.SetByUser", true);
            setWellnessGoals(context, currGoals, true);
        } else {
            Log.e(LOGTAG, "Requested to set wellness goals while there no "
                    + "averages calculated");
        }
    }

    private static void setWellnessGoals(Context context, ContentValues goals, boolean force) {
        // Writes to the same file getWellnessGoals reads from: the restore file once it holds a
        // LastChanged, and the default preferences otherwise.
        SharedPreferences prefs = context.getSharedPreferences("com.motorola.omni.CloudUtils.RESTORE_PREFERENCES", Context.MODE_PRIVATE); // Take Data From Restore Preferences
        if(prefs.getLong("com.motorola.omni.common.Key.LastChanged", -1) == -1) {
            // No goals found yet in restore preferences file.  Use standard preferences instead
            prefs = PreferenceManager.getDefaultSharedPreferences(context); // Take Data From SharePreferences
        }

        boolean beingSetByUser = goals.getAsBoolean("com.motorola.omni.common.Key.SetByUser");
        // An automatic change never overwrites goals the user set unless forced. The write happens
        // when forced, when the new values are marked as set by the user, or when the stored ones
        // are not.
        if (force || beingSetByUser ||
                !prefs.getBoolean("com.motorola.omni.common.Key.SetByUser", false)) {
            int currentStepsGoal = prefs.getInt("com.motorola.omni.common.Key.Steps", 10000);
            int currentCaloriesGoal = prefs.getInt("com.motorola.omni.common.Key.Calories", 250);

            SharedPreferences.Editor editor = prefs.edit();
            // Previous goals are recorded before the new values are put, for the text of analysis
            // 4.
            editor.putInt("com.motorola.omni.common.Key.PreviousSteps", currentStepsGoal);
            editor.putInt("com.motorola.omni.common.Key.PreviousCalories", currentCaloriesGoal);
            for(String key : DEFAULT_GOALS.keySet()) {
                if("com.motorola.omni.common.Key.SetByUser".equals(key)
                        || "com.motorola.omni.common.Key.LastChanged".equals(key)) {
                    continue;
                }

                // The goals must hold all four integer keys; a missing one gives a null Integer
                // and the unboxing throws.
                int value = goals.getAsInteger(key);
                editor.putInt(key, value);
            }

            editor.putBoolean("com.motorola.omni.common.Key.SetByUser", beingSetByUser);

            long lastChanged = goals.getAsLong("com.motorola.omni.common.Key.LastChanged");
            editor.putLong("com.motorola.omni.common.Key.LastChanged", lastChanged);
            // commit writes synchronously, so the values are stored before the GoalsUpdated
            // broadcast and the sync below read them.
            editor.commit();
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("com.motorola.omni.Utils.GoalsUpdated"));

            // syncGoalsToWatch reads the goals back and advances the sync mark only if LastChanged
            // is newer than the stored mark.
            syncGoalsToWatch(context);
        }
    }

    /**
     * Helper to initiate goals sync to watch
     */
    private static void syncGoalsToWatch(Context context) {

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long today = calendar.getTimeInMillis();

        // Reads the stored goals rather than taking them as a parameter, so the sync mark reflects
        // what the preferences hold now.
        Bundle goals = getWellnessGoals(context);
        updateGoalsSyncStatus(context, goals);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stamps today's local midnight; the analysis methods trigger this sync only while the
        // stamp is 0.
        prefs.edit().putLong("com.motorola.omni.Preference.GoalsLastSynced", today).commit();
    }

    private static void updateGoalsSyncStatus(Context context, Bundle goals) {
        SyncDb db = SyncDb.getInstance(context);
        // One status entry, source all and type goals, serves every goals change; a new one is
        // built when none exists yet.
        SyncStatus syncStatus = db.getSyncStatus("all", "goals");
        if(null == syncStatus) {
            syncStatus = new SyncStatus();
            syncStatus.setSource("all");
            syncStatus.setDataType("goals");
        }

        String lastTime = syncStatus.getDataMark();
        long nowChanged = goals.getLong("com.motorola.omni.common.Key.LastChanged", 0);
        // The data mark is LastChanged as a decimal string and only moves forward. Example: with a
        // mark of 1000, goals stamped 1000 or earlier store and post nothing, while 1500 stores
        // "1500" and posts. A failed store is logged, but the sync request is still sent.
        if((null == lastTime) || (nowChanged > Long.parseLong(lastTime))) {
            syncStatus.setDataMark(Long.toString(nowChanged));
            boolean status = db.storeSyncStatus(syncStatus);
            if(!status) {
                Log.e(LOGTAG, "failed to store sync status for goals");
            }

            Utils.postDataUpdateNotification(context, "goals");
        }
    }

    private static ContentValues getWellnessGoalValues(Context context) {
        // Same file choice and defaults as getWellnessGoals, but returns a newly built
        // ContentValues that updateGoals modifies and passes on to the private setWellnessGoals.
        SharedPreferences prefs = context.getSharedPreferences("com.motorola.omni.CloudUtils.RESTORE_PREFERENCES", Context.MODE_PRIVATE);
        if(prefs.getLong("com.motorola.omni.common.Key.LastChanged", -1) == -1) {
            // No goals found yet in restore preferences file.  Use standard preferences instead
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        boolean setByUser = prefs.getBoolean("com.motorola.omni.common.Key.SetByUser", false);
        long lastChanged = prefs.getLong("com.motorola.omni.common.Key.LastChanged", 0);
        int steps = prefs.getInt("com.motorola.omni.common.Key.Steps", 10000);
        int prevSteps = prefs.getInt("com.motorola.omni.common.Key.PreviousSteps", 10000);
        int distance = prefs.getInt("com.motorola.omni.common.Key.Distance", 7620);
        int calories = prefs.getInt("com.motorola.omni.common.Key.Calories", 250);
        int prevCals = prefs.getInt("com.motorola.omni.common.Key.PreviousCalories", 250);
        int healthyMinutes = prefs.getInt("com.motorola.omni.common.Key.HealthyMinutes", 30);

        ContentValues goals = new ContentValues();
        goals.put("com.motorola.omni.common.Key.SetByUser", setByUser);
        goals.put("com.motorola.omni.common.Key.LastChanged", lastChanged);
        goals.put("com.motorola.omni.common.Key.Steps", steps);
        goals.put("com.motorola.omni.common.Key.PreviousSteps", prevSteps);
        goals.put("com.motorola.omni.common.Key.Distance", distance);
        goals.put("com.motorola.omni.common.Key.Calories", calories);
        goals.put("com.motorola.omni.common.Key.PreviousCalories", prevCals);
        goals.put("com.motorola.omni.common.Key.HealthyMinutes", healthyMinutes);
        return goals;
    }

    public static void postDataUpdateNotification(Context context, String dataType) {
        // Sends one urgent status request to the sync service (PhoneSyncService on the watch,
        // WatchSyncService on the phone), from and to "all", whose id is the data type.
        boolean watch = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
        String service = watch ? "com.motorola.omni.PhoneSyncService" : "com.motorola.omni.WatchSyncService";
        Intent intent = new Intent(context, watch ? PhoneSyncService.class : WatchSyncService.class);
        intent.setAction(service + ".Action.DataSyncStatusRequest");
        SyncContract.SyncStatusRequest request = new SyncContract.SyncStatusRequest();
        request.setId(dataType);
        request.setSource("all");
        request.setDestination("all");
        request.setIsUrgent(true);
        intent.putExtra(service + ".Extra.SyncStatusRequests", request.getAsBundle());
        // startService runs the sync service with this single request, whose id is the data type
        // passed in, e.g. goals or passive_hr.
        context.startService(intent);
    }

    public static long parseLong(String input) {
        long l;
        // Null, empty and unparseable input all give -1, so a caller cannot tell them from the
        // string "-1"; only the unparseable case is logged.
        if (TextUtils.isEmpty(input)) {
            l = -1;
        } else {
            try {
                l = Long.parseLong(input);
            } catch (NumberFormatException e) {
                l = -1;
                Log.e(LOGTAG, "failed to parse as long:" + input);
            }
        }
        return l;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void disableNetworkChangeReceiver(Context context) {
        // Below API 21 nothing is changed; the TargetApi annotation only affects lint checks.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        ComponentName component = new ComponentName(context, NetworkChangeReceiver.class);
        PackageManager pm = context.getPackageManager();
        // The receiver is disabled without killing the app; only the component state changes.
        pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void enableJobScheduler(Context context, boolean immediate) {
        // Below API 21 no job is scheduled or cancelled.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        boolean isThirdPartyPending = false;
        boolean isDailyUploadFailed = false;
        boolean isRestorePending = false;

        // Third-party work counts as pending when any of the three connected services has a
        // connected or authenticated account and a non-empty queue.
        if ((ThirdPartyUtils.getUaConnectedAccount(context) != null
                && !ThirdPartyUtils.isUaPendingListEmpty(context))
                || (ThirdPartyUtils.isStravaAuthenticated(context)
                && !ThirdPartyUtils.isStravaPendingListEmpty(context))
                || (ThirdPartyUtils.isFitbitAuthenticated(context)
                && !ThirdPartyUtils.isFitbitPendingWorkoutListEmpty(context))) {
            isThirdPartyPending = true;
        }

        // The upload setting gates both the failed-upload check and the restore check, so with
        // uploads off only third-party work can schedule the job.
        boolean isUploadOn = SettingsManager.getInstance().isUploadOn(context);

        if (isUploadOn && UploaderService.getDailyUploadFailed(context)) {
            isDailyUploadFailed = true;
        }

        if (isUploadOn && RestoreService.isAutoRestorePending(context)) {
            isRestorePending = true;
        }

        // Job id 100 is the single slot for this work. It is cancelled before each schedule so the
        // new constraints replace the old ones, and cancelled outright when nothing is pending.
        // The job waits for any network and is persisted across reboots.
        if (isThirdPartyPending || isDailyUploadFailed || isRestorePending) {
            JobInfo.Builder builder = new JobInfo.Builder(100, new ComponentName(context,
                    NetworkConnectedJobService.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true);
            if (!immediate) {
                // Without immediate, the job waits at least 30 minutes (1,800,000 ms), even when a
                // network is already up.
                builder.setMinimumLatency(30 * 60 * 1000); // 30 minutes from now
            }
            jobScheduler.cancel(100);
            jobScheduler.schedule(builder.build());
        } else {
            jobScheduler.cancel(100);
        }
    }
}
