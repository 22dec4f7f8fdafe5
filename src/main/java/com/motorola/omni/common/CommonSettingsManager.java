/*
 * Keeps user settings in one private SharedPreferences file and reads each with a typed default.
 * The public setters do not write that file: syncSetting wraps the value in a one-entry Bundle and
 * starts the service intent that the subclass supplies. Values reach storage only through
 * setSetting, reached here via onSettingSync, which commits the write and then sends an in-process
 * broadcast naming the changed key. setSetting, getSetting and syncSetting each switch on the key
 * name to choose the value type, so every key must sit in the same type group in all three
 * switches.
 */
package com.motorola.omni.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Locale;

public abstract class CommonSettingsManager {

    public static final String LOGTAG = CommonSettingsManager.class.getSimpleName();

    /**
     * Sent by setSetting after each committed write; receivers find the changed key's name under
     * EXTRA_DATA and read the new value back through the getters.
     */
    public static final String ACTION_SETTING_CHANGED = "com.motorola.omni.common.CommonSettingsManager.Action.SettingChanged";
    /**
     * Carries two payloads: the key name String on the ACTION_SETTING_CHANGED broadcast, and the
     * name-to-value Bundle on the sync service intent.
     */
    public static final String EXTRA_DATA = "com.motorola.omni.common.CommonSettingsManager.Extra.Data";

    /**
     * Each key name is used both as the preference key and as the Bundle key. A getter whose key
     * is missing from getSetting's switch gets null back, and its unboxing cast then throws
     * NullPointerException.
     */
    private final static String SETTING_MICROAPP_ENABLED = "MicroappEnabled";

    private final static String SETTING_METRIC_SYSTEM = "MetricSystem";
    private final static String SETTING_PREFERRED_METRIC = "PreferredMetric";
    private final static String SETTING_EMAIL_DIGEST = "EmailDigestOn";
    private final static String SETTING_UPLOAD_ON = "UploadOn";

    private final static String SETTING_ALL_NOTIF = "AllNotificationsOn";
    private final static String SETTING_HEART_NOTIF = "HeartNotificationsOn";
    private final static String SETTING_STEP_NOTIF = "StepNotificationsOn";
    private final static String SETTING_CALORIE_NOTIF = "CalorieNotificationsOn";

    private final static String SETTING_WORKOUT_FEEDBACK_ENABLED = "WorkoutFeedbackEnabled";
    private final static String SETTING_GOOGLE_FIT_UPLOAD_ENABLED = "GoogleFitUploadEnabled";
    private final static String SETTING_GOOGLE_FIT_UPLOAD_ACCOUNT = "GoogleFitUploadAccount";
    private final static String SETTING_GOOGLE_FIT_LAST_UPLOAD_TIME = "GoogleFitLastUploadTime";

    private final static String SETTING_HRM_ENABLED = "DebugHrmOn";

    private final static String SETTING_WORKOUT_AUTO_PAUSE = "WorkoutAutoPauseOn";

    private final static String SETTING_WORKOUT_SAVER_ENABLED = "WorkoutSaverEnabled";

    private final static String SETTING_GOAL_TYPE = "GoalType";

    /**
     * Stores the value through setSetting, which also broadcasts the change; a null value is
     * dropped without a write or a broadcast.
     */
    public void onSettingSync(Context context, String name, Object value) {
        setSetting(context, name, value);
    }

    /**
     * Like every setter here, this leaves the stored value unchanged; the getter keeps returning
     * the old value until setSetting stores the new one.
     */
    public void setMicroappEnabled(Context context, boolean isEnabled) {
        syncSetting(context, SETTING_MICROAPP_ENABLED, isEnabled);
    }

    public boolean isMicroappEnabled(Context context) {
        return (boolean) getSetting(context, SETTING_MICROAPP_ENABLED, true);
    }

    public void setMetricSystem(Context context, boolean isMetric) {
        syncSetting(context, SETTING_METRIC_SYSTEM, isMetric);
    }

    /**
     * A stored value wins; otherwise the default follows the locale country. For example en_US
     * gives "US", so the default is false; fr_FR gives "FR", so the default is true.
     */
    public boolean isMetricSystem(Context context) {
        String country = Locale.getDefault().getCountry();
        boolean defaultUnitMetric = !"US".equalsIgnoreCase(country) && !"GB".equalsIgnoreCase(country);
        return (boolean) getSetting(context, SETTING_METRIC_SYSTEM, defaultUnitMetric);
    }

    public void setEmailDigestOn(Context context, boolean on) {
        syncSetting(context, SETTING_EMAIL_DIGEST, on);
    }

    public boolean isEmailDigestOn(Context context) { return (boolean) getSetting(context, SETTING_EMAIL_DIGEST, false); }

    public void setUploadOn(Context context, boolean on) {
        syncSetting(context, SETTING_UPLOAD_ON, on);
    }

    public boolean isUploadOn(Context context) { return (boolean) getSetting(context, SETTING_UPLOAD_ON, false); }

    /**
     * Stored as an int with default 0; this class gives the numbers no meaning.
     */
    public void setPreferredMetric(Context context, int preferredMetric) {
        syncSetting(context, SETTING_PREFERRED_METRIC, preferredMetric);
    }

    public int getPreferredMetric(Context context) {
        return (int)getSetting(context, SETTING_PREFERRED_METRIC, 0);
    }

    /**
     * This class has no setter for this key; the value arrives only through setSetting, for
     * example from onSettingSync.
     */
    public int getPreferredGoalType(Context context) {
        return (int)getSetting(context, SETTING_GOAL_TYPE, 0);
    }

    public void setAllNotificationsOn(Context context, boolean on) {
        syncSetting(context, SETTING_ALL_NOTIF, on);
    }

    public boolean areAllNotificationsOn(Context context) {
        return (boolean) getSetting(context, SETTING_ALL_NOTIF, true);
    }

    public void setHeartNotificationsOn(Context context, boolean on) {
        syncSetting(context, SETTING_HEART_NOTIF, on);
    }

    public boolean areHeartNotificationsOn(Context context) {
        return (boolean) getSetting(context, SETTING_HEART_NOTIF, true);
    }

    public void setStepNotificationsOn(Context context, boolean on) {
        syncSetting(context, SETTING_STEP_NOTIF, on);
    }

    public boolean areStepNotificationsOn(Context context) {
        return (boolean) getSetting(context, SETTING_STEP_NOTIF, true);
    }

    public void setCalorieNotificationsOn(Context context, boolean on) {
        syncSetting(context, SETTING_CALORIE_NOTIF, on);
    }

    public boolean areCalorieNotificationsOn(Context context) {
        return (boolean) getSetting(context, SETTING_CALORIE_NOTIF, true);
    }

    public boolean isWorkoutFeedbackEnabled(Context context) {    return false;   }

    public void setWorkoutFeedbackEnabled(Context context, boolean value) { syncSetting(context, SETTING_WORKOUT_FEEDBACK_ENABLED, value); }

    public boolean isDebugHrmOn(Context context) { return false;  }

    public boolean isGoogleFitUploadEnabled(Context context) {
        return (boolean)getSetting(context, SETTING_GOOGLE_FIT_UPLOAD_ENABLED, false);  }
    public void setGoogleFitUploadEnabled(Context context, boolean value) { syncSetting(context, SETTING_GOOGLE_FIT_UPLOAD_ENABLED, value);  }

    /**
     * Returns null when no account is stored; for this key getSetting always falls back to null,
     * whatever default is passed.
     */
    public String getSettingGoogleFitUploadAccount(Context context) {
        return (String)getSetting(context, SETTING_GOOGLE_FIT_UPLOAD_ACCOUNT, null); }

    public void setSettingGoogleFitUploadAccount(Context context, String accountEmail) {
        syncSetting(context, SETTING_GOOGLE_FIT_UPLOAD_ACCOUNT, accountEmail); }

    /**
     * getSetting returns a boxed Long for this key, which the cast unboxes; 0 when nothing is
     * stored.
     */
    public long getGoogleFitLastUploadedTime(Context context) {
        return (long)getSetting(context, SETTING_GOOGLE_FIT_LAST_UPLOAD_TIME, 0L);
    }

    public void setGoogleFitLastUploadedTime(Context context, long time) {
        syncSetting(context, SETTING_GOOGLE_FIT_LAST_UPLOAD_TIME, time);
    }

    public boolean isWorkoutAutoPauseOn(Context context) { return (boolean) getSetting(context, SETTING_WORKOUT_AUTO_PAUSE, false); }

    public boolean isWorkoutBatterySaverOn(Context context) { return (boolean) getSetting(context, SETTING_WORKOUT_SAVER_ENABLED, false); }

    public void setWorkoutAutoPauseOn(Context context, boolean on) {
        syncSetting(context, SETTING_WORKOUT_AUTO_PAUSE, on);
    }

    public void setWorkoutBatterySaverOn(Context context, boolean on) {
        syncSetting(context, SETTING_WORKOUT_SAVER_ENABLED, on);
    }

    /**
     * Every read and write in this class goes through this one file, named "settings", opened in
     * MODE_PRIVATE.
     */
    private SharedPreferences openPreferences(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Does nothing when value is null. The value's runtime type must match the key's group, so an
     * Integer passed for a boolean key throws ClassCastException. An unknown name puts nothing but
     * still commits and broadcasts.
     */
    protected void setSetting(Context context, String name, Object value) {
        SharedPreferences.Editor editor = openPreferences(context).edit();
        if (value != null) {
            switch (name) {

                case SETTING_MICROAPP_ENABLED:
                case SETTING_METRIC_SYSTEM:
                case SETTING_EMAIL_DIGEST:
                case SETTING_UPLOAD_ON:
                case SETTING_ALL_NOTIF:
                case SETTING_HEART_NOTIF:
                case SETTING_STEP_NOTIF:
                case SETTING_CALORIE_NOTIF:
                case SETTING_WORKOUT_FEEDBACK_ENABLED:
                case SETTING_GOOGLE_FIT_UPLOAD_ENABLED:
                case SETTING_HRM_ENABLED:
                case SETTING_WORKOUT_AUTO_PAUSE:
                case SETTING_WORKOUT_SAVER_ENABLED: {
                    editor.putBoolean(name, (boolean) value);
                    break;
                }

                case SETTING_PREFERRED_METRIC:
                case  SETTING_GOAL_TYPE:{
                    editor.putInt(name, (int) value);
                    break;
                }

                case  SETTING_GOOGLE_FIT_UPLOAD_ACCOUNT:{
                    editor.putString(name, (String)value);
                    break;
                }

                case SETTING_GOOGLE_FIT_LAST_UPLOAD_TIME: {
                    // Casts to Long before unboxing; setGoogleFitLastUploadedTime passes an
                    // autoboxed Long, so the cast holds.
                    editor.putLong(name, (Long) value);
                    break;
                }

            }
            // commit() writes synchronously, so the file already holds the new value when
            // receivers of the broadcast below read it back.
            editor.commit();

            // LocalBroadcastManager delivers only inside this process, so the broadcast does not
            // leave the app.
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
            Intent intent = new Intent(ACTION_SETTING_CHANGED);
            // Only the name is sent; receivers read the value back with the matching getter.
            intent.putExtra(EXTRA_DATA, name);
            lbm.sendBroadcast(intent);
        }
    }

    /**
     * Returns the stored value boxed in the key's type, or defValue when absent. defValue must
     * have the same boxed type, or its cast throws. An unknown name returns null.
     */
    private Object getSetting(Context context, String name, Object defValue) {
        Object ret = null;
        SharedPreferences prefs = openPreferences(context);
        switch (name) {

            case SETTING_MICROAPP_ENABLED:
            case SETTING_METRIC_SYSTEM:
            case SETTING_EMAIL_DIGEST:
            case SETTING_UPLOAD_ON:
            case SETTING_ALL_NOTIF:
            case SETTING_HEART_NOTIF:
            case SETTING_STEP_NOTIF:
            case SETTING_CALORIE_NOTIF:
            case SETTING_WORKOUT_FEEDBACK_ENABLED:
            case SETTING_GOOGLE_FIT_UPLOAD_ENABLED:
            case SETTING_HRM_ENABLED:
            case SETTING_WORKOUT_AUTO_PAUSE:
            case SETTING_WORKOUT_SAVER_ENABLED: {
                ret = prefs.getBoolean(name, (boolean) defValue);
                break;
            }

            case SETTING_PREFERRED_METRIC:
            case SETTING_GOAL_TYPE: {
                ret = prefs.getInt(name, (int) defValue);
                break;
            }

            case SETTING_GOOGLE_FIT_UPLOAD_ACCOUNT:{
                // The caller's defValue is not used here; a missing account always gives null.
                ret = prefs.getString(name, null);
                break;
            }

            case SETTING_GOOGLE_FIT_LAST_UPLOAD_TIME: {
                // The int literal 0 widens to a long default, so the result is a Long 0.
                ret = prefs.getLong(name, 0);
                break;
            }

        }
        return ret;
    }
    /**
     * Supplies the service intent that syncSetting starts; returning null makes every public
     * setter a no-op.
     */
    protected abstract Intent getSyncServiceIntent(Context context);
    /**
     * Builds a one-entry Bundle of name to typed value, then starts the sync service with it.
     * Nothing is stored locally here.
     */
    private void syncSetting(Context context, String name, Object value) {
        Bundle map = new Bundle();

        switch (name) {

            case SETTING_MICROAPP_ENABLED:
            case SETTING_METRIC_SYSTEM:
            case SETTING_EMAIL_DIGEST:
            case SETTING_UPLOAD_ON:
            case SETTING_ALL_NOTIF:
            case SETTING_HEART_NOTIF:
            case SETTING_STEP_NOTIF:
            case SETTING_CALORIE_NOTIF:
            case SETTING_WORKOUT_FEEDBACK_ENABLED:
            case SETTING_GOOGLE_FIT_UPLOAD_ENABLED:
            case SETTING_HRM_ENABLED:
            case SETTING_WORKOUT_AUTO_PAUSE:
            case SETTING_WORKOUT_SAVER_ENABLED: {
                // Setters pass primitives, so these values arrive autoboxed and the casts match
                // their group.
                map.putBoolean(name, (boolean) value);
                break;
            }

            case SETTING_PREFERRED_METRIC:
            case SETTING_GOAL_TYPE: {
                map.putInt(name, (int) value);
                break;
            }

            case SETTING_GOOGLE_FIT_UPLOAD_ACCOUNT:{
                map.putString(name, (String)value);
                break;
            }

            case SETTING_GOOGLE_FIT_LAST_UPLOAD_TIME: {
                map.putLong(name, (Long) value);
                break;
            }

        }

        Intent intent = getSyncServiceIntent(context);
        if (intent != null) {
            // The Bundle goes under EXTRA_DATA, the same key the change broadcast uses for the
            // name String.
            intent.putExtra(EXTRA_DATA, map);
            // startService returns at once; the value is handled later, outside this call.
            context.startService(intent);
        }
    }
}
