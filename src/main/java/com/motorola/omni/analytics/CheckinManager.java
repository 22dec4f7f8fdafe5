/*
 * Collects app usage analytics and publishes them as check-in events through the content resolver,
 * always off the caller's thread. Every public method other than getInstance only posts a message
 * to a handler on one background HandlerThread. AnalyticHandler dispatches each message by its
 * code to a private handler that builds a CheckinEventWrapper and passes it to logEvent. Because a
 * single looper drains the queue, messages are handled one at a time in the order they were
 * posted. Usage counters build up in a private preferences file until a daily check-in publishes
 * and zeroes them. Settings changes made while check-in is disabled wait in the same file until
 * consent is granted.
 */
package com.motorola.omni.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;

import com.motorola.checkin.api.CheckinEventWrapper;
import com.motorola.omni.fitness.model.WorkoutCheckinRunCalibration;
import com.motorola.omni.fitness.model.WorkoutCheckinRunSession;
import com.motorola.omni.fitness.model.WorkoutCheckinRunSetup;

/**
 * The constructor is private, so the worker thread is created only once, by the first getInstance
 * call.
 */
@SuppressWarnings("deprecation")
public class CheckinManager {

    /**
     * Holds the application context from the first getInstance call. It is static so that the
     * static isCheckinEnabled can read preferences, and it does not tie the singleton to an
     * activity that was passed in.
     */
    private static Context mContext = null;
    private static CheckinManager sInstance = null;

    /* Intermittent values for event checkin */
    private static final String OMNI_ANALYTIC_INT = "omni_analytics";
    /**
     * Each counter key is both the preference key in the OMNI_ANALYTIC_INT file and the field name
     * on the daily LAUNCH_TYPE_PHONE event, so renaming one changes both.
     */
    private static final String RUN_ADD_LAUNCH_HEART = "ln_ha";
    private static final String RUN_ADD_LAUNCH_DASHBOARD = "ln_db";
    private static final String RUN_ADD_LAUNCH_STEPS = "ln_stp";
    private static final String RUN_ADD_LAUNCH_CALENDAR = "ln_cal";
    private static final String RUN_ADD_LAUNCH_SETTINGS = "ln_set";
    private static final String RUN_ADD_LOC = "rl";
    private static final String RUN_ADD_NOT_SMT = "rn_sm";
    private static final String RUN_ADD_NOT_MNP = "rn_mp";

    /**
     * Preference file and key where handleCheckinCfg caches the consent flag. They are separate
     * from the OMNI_ANALYTIC_INT file and from the default preferences that isCheckinEnabled
     * reads.
     */
    private static final String MOTOPLUS_PREF = "MotoPlusPref";
    private static final String PRIVACY_CFG = "GenericPrivacyCfg";

    /**
     * Settings-change keys. While check-in is disabled, the first three hold the last qualifying
     * value and se_oob marks that values are waiting to be published.
     */
    private static final String SETTINGS_CHANGE_EVENT_ONOFF = "se_eo";
    private static final String SETTINGS_CHANGE_GPS = "se_gf";
    private static final String SETTINGS_CHANGE_ACTIVITY = "se_af";
    private static final String SETTINGS_CHANGE_OPT_OUT_OF_BOX = "se_oob";

    /**
     * Boolean in the default shared preferences that decides whether settings changes are
     * published at once or held back; a missing entry counts as disabled.
     */
    private static final String IS_CHECKIN_ENABLED_KEY = "com.motorola.omni" + ".MBPreferences" +
            ".CHECKIN";
    // To handle the checkins
    private final int MSG_HANDLE_DAILY_CHECKIN = 101;
    /**
     * Message codes must stay distinct because AnalyticHandler picks the handler by msg.what
     * alone. A code with no matching case is dropped without effect.
     */
    private final int MSG_SETTINGS_TRENDS_STATS = 102;
    private final int MSG_VIEW_TRENDS_STATS = 103;
    private final int MSG_UPDATE_PREF_COUNT = 104;
    private final int MSG_CHECKIN_CFG = 105;
    private final int MSG_RUN_DELETE = 106;
    private final int MSG_THIRD_PARTY_STATUS = 107;
    private final int MSG_RESTORE_STATUS = 108;
    private final int MSG_INSTALL_APP_STATS = 109;
    private final int MSG_RUN_CALIBRATION = 110;
    private final int MSG_RUN_SETUP = 111;
    private final int MSG_RUN_SESSION = 112;
    /**
     * The arg1 value that setupCheckinCfg sends for true, which handleCheckinCfg reads as consent
     * granted.
     */
    private final int CHECKIN_DATA_AUTO = 1;

    // Worker thread used to do the stats and checkins generation to avoid blocking
    // the caller.
    private HandlerThread mAnalyticsWorkerThread = null;
    /**
     * Bound to the worker thread's looper; every public entry point goes through it.
     */
    private Handler mAnalyticsHandler;

    /**
     * The thread must be started before the handler is created, because HandlerThread.getLooper
     * returns null for a thread that is not alive.
     */
    private CheckinManager(Context context) {
        mContext = context.getApplicationContext();
        mAnalyticsWorkerThread = new HandlerThread("MBCheckin", Process
                .THREAD_PRIORITY_BACKGROUND);
        mAnalyticsWorkerThread.start();
        mAnalyticsHandler = new AnalyticHandler(mAnalyticsWorkerThread.getLooper());
    }

    /**
     * Synchronized so that concurrent first calls create only one instance and one worker thread.
     * Later calls ignore their context argument.
     */
    public static synchronized CheckinManager getInstance(Context context) {
        if (CheckinManager.sInstance == null) {
            CheckinManager.sInstance = new CheckinManager(context);
        }
        return CheckinManager.sInstance;
    }

    /**
     * Stays false until something stores true under the key in the default preferences.
     */
    private static boolean isCheckinEnabled() {
        boolean isEnabled = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean
                (IS_CHECKIN_ENABLED_KEY, false);
        return isEnabled;
    }

    /**
     * Returns at once; the event is built and published later on the worker thread, and any
     * publish failure is only logged there.
     */
    public void logRunDelete() {
        mAnalyticsHandler.obtainMessage(MSG_RUN_DELETE, 0, 0, null).sendToTarget();
    }

    public void logDailyCheckin() {
        mAnalyticsHandler.obtainMessage(MSG_HANDLE_DAILY_CHECKIN, 0, 0, null).sendToTarget();
    }

    /**
     * The trend name travels as msg.obj and the value as arg1. The name must not be null, because
     * handleSettingsTrendsStats calls equals on it when check-in is disabled.
     */
    public void logSettingsTrendsStats(String settingsTrend, int value) {
        mAnalyticsHandler.obtainMessage(MSG_SETTINGS_TRENDS_STATS, value, 0, settingsTrend)
                .sendToTarget();
    }

    public void logViewTrendsStats(String viewTrend, int value) {
        mAnalyticsHandler.obtainMessage(MSG_VIEW_TRENDS_STATS, value, 0, viewTrend)
                .sendToTarget();
    }

    /**
     * The Bundle is attached with setData instead of obj. The handler reads its "name", "status"
     * and "upload_count" entries.
     */
    public void logThirdPartyStatus(Bundle data) {
        Message message = mAnalyticsHandler.obtainMessage(MSG_THIRD_PARTY_STATUS);
        message.setData(data);
        message.sendToTarget();
    }

    /**
     * The details object is read only when the worker thread handles the message, so changes made
     * to it after this call can still appear in the event.
     */
    public void logRestoreStatus(RestoreCheckinDetails status) {
        mAnalyticsHandler.obtainMessage(MSG_RESTORE_STATUS, 0, 0, status).sendToTarget();
    }

    /**
     * appKey becomes the event's field name and state becomes its value.
     */
    public void logInstallAppStats(String appKey, int state) {
        mAnalyticsHandler.obtainMessage(MSG_INSTALL_APP_STATS, state, 0, appKey).sendToTarget();
    }

    /**
     * This method and the next two pass the model object as msg.obj. AnalyticHandler casts it
     * back, so the object type must match the message code.
     */
    public void logRunCaliCheckin(WorkoutCheckinRunCalibration calibration) {
        mAnalyticsHandler.obtainMessage(MSG_RUN_CALIBRATION, 0, 0, calibration).sendToTarget();
    }

    public void logRunSetupCheckin(WorkoutCheckinRunSetup setup) {
        mAnalyticsHandler.obtainMessage(MSG_RUN_SETUP, 0, 0, setup).sendToTarget();
    }

    public void logRunSessionCheckin(WorkoutCheckinRunSession session) {
        mAnalyticsHandler.obtainMessage(MSG_RUN_SESSION, 0, 0, session).sendToTarget();
    }

    /**
     * Adds value to a counter in the OMNI_ANALYTIC_INT file; a negative value lowers it. The
     * read-add-write runs only on the worker thread, and apply updates the in-memory preferences
     * at once, so increments queued from several threads each see the previous result.
     */
    public void updatePrefCount(String prefKey, int value) {
        mAnalyticsHandler.obtainMessage(MSG_UPDATE_PREF_COUNT, value, 0, prefKey).sendToTarget();
    }

    /**
     * Publishes before resetting. The reverse order would zero the counters first, and the event
     * would then be empty and skipped. Increments queued after this message land on the fresh zero
     * counters.
     */
    private void handleDailyCheckin() {
        logOmniLaunchTypeStats();
        resetLoggedValues(mContext);
    }

    /**
     * Writes zero for exactly the eight counters; the settings-change keys and the pending flag in
     * the same file are left as they are.
     */
    private void resetLoggedValues(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(OMNI_ANALYTIC_INT, Context
                .MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putInt(RUN_ADD_LAUNCH_DASHBOARD, 0);
        editor.putInt(RUN_ADD_LAUNCH_HEART, 0);
        editor.putInt(RUN_ADD_LAUNCH_STEPS, 0);
        editor.putInt(RUN_ADD_LAUNCH_CALENDAR, 0);
        editor.putInt(RUN_ADD_LAUNCH_SETTINGS, 0);
        editor.putInt(RUN_ADD_LOC, 0);
        editor.putInt(RUN_ADD_NOT_SMT, 0);
        editor.putInt(RUN_ADD_NOT_MNP, 0);
        editor.apply();
    }

    /**
     * Copies only non-zero counters into the event and publishes nothing if all of them are zero.
     * Example: ln_db = 3, rl = 1 and the rest 0 gives an event with just those two fields.
     */
    private synchronized void logOmniLaunchTypeStats() {
        long currTick = System.currentTimeMillis();
        CheckinEventWrapper event = new CheckinEventWrapper("MOT_OMNI", "LAUNCH_TYPE_PHONE",
                "1.1", currTick);

        SharedPreferences prefs = mContext.getSharedPreferences(OMNI_ANALYTIC_INT, Context
                .MODE_PRIVATE);
        boolean valuesChanged = false;
        if (prefs.getInt(RUN_ADD_LAUNCH_DASHBOARD, 0) != 0) {
            event.setValue(RUN_ADD_LAUNCH_DASHBOARD, prefs.getInt(RUN_ADD_LAUNCH_DASHBOARD, 0));
            valuesChanged = true;
        }
        if (prefs.getInt(RUN_ADD_LAUNCH_HEART, 0) != 0) {
            event.setValue(RUN_ADD_LAUNCH_HEART, prefs.getInt(RUN_ADD_LAUNCH_HEART, 0));
            valuesChanged = true;
        }
        if (prefs.getInt(RUN_ADD_LAUNCH_STEPS, 0) != 0) {
            event.setValue(RUN_ADD_LAUNCH_STEPS, prefs.getInt(RUN_ADD_LAUNCH_STEPS, 0));
            valuesChanged = true;
        }
        if (prefs.getInt(RUN_ADD_LAUNCH_CALENDAR, 0) != 0) {
            event.setValue(RUN_ADD_LAUNCH_CALENDAR, prefs.getInt(RUN_ADD_LAUNCH_CALENDAR, 0));
            valuesChanged = true;
        }
        if (prefs.getInt(RUN_ADD_LAUNCH_SETTINGS, 0) != 0) {
            event.setValue(RUN_ADD_LAUNCH_SETTINGS, prefs.getInt(RUN_ADD_LAUNCH_SETTINGS, 0));
            valuesChanged = true;
        }
        if (prefs.getInt(RUN_ADD_LOC, 0) != 0) {
            event.setValue(RUN_ADD_LOC, prefs.getInt(RUN_ADD_LOC, 0));
            valuesChanged = true;
        }
        if (prefs.getInt(RUN_ADD_NOT_SMT, 0) != 0) {
            event.setValue(RUN_ADD_NOT_SMT, prefs.getInt(RUN_ADD_NOT_SMT, 0));
            valuesChanged = true;
        }
        if (prefs.getInt(RUN_ADD_NOT_MNP, 0) != 0) {
            event.setValue(RUN_ADD_NOT_MNP, prefs.getInt(RUN_ADD_NOT_MNP, 0));
            valuesChanged = true;
        }
        if (valuesChanged) {
            logEvent(event);
        }
    }

    /**
     * A null event is ignored. Any exception from publish is caught and logged, so a failing
     * publish does not propagate out of handleMessage on the worker thread.
     */
    private void logEvent(CheckinEventWrapper event) {

        if (event != null) {
            try {
                event.publish(mContext.getContentResolver());
            } catch (Exception e) {
                Log.e("OmniCheckinManager", "Omnicheckin error" + e);
            }
        }

    }

    /* Adding checkin for optional third party sources status */
    private synchronized void handleThirdPartyStatus(Bundle data) {

        // A missing name comes back null and missing numbers come back 0 from the Bundle; those
        // values are published as they are.
        String name = data.getString("name");
        int status = data.getInt("status");
        int uploadCount = data.getInt("upload_count");
        long currTick = System.currentTimeMillis();
        CheckinEventWrapper event = new CheckinEventWrapper("MOT_OMNI", "THIRD_PARTY", "1.1",
                currTick);

        event.setValue("name", name);
        event.setValue("status", status);
        event.setValue("upload_count", uploadCount);
        logEvent(event);
    }

    /* Adding checkin for restore a user backup data*/
    private synchronized void handleRestoreStatus(RestoreCheckinDetails restoreDetails) {

        long currTick = System.currentTimeMillis();
        CheckinEventWrapper event = new CheckinEventWrapper("MOT_OMNI", "RESTORE_STATUS", "1.0",
                currTick);

        // All four getters run here on the worker thread, so the event reflects the object's state
        // at this moment, not at the time of the logRestoreStatus call.
        event.setValue("duration", restoreDetails.getDuration());
        event.setValue("status", restoreDetails.getStatus());
        event.setValue("restore_type", restoreDetails.getType());
        event.setValue("data_type", restoreDetails.getDataType());
        logEvent(event);
    }

    /* Adding checkin for the install state of a related app */
    private void handleInstallAppStats(String appKey, int state) {
        long currTick = System.currentTimeMillis();
        CheckinEventWrapper event = new CheckinEventWrapper("MOT_OMNI", "INSTALL_APP", "1.0",
                currTick);
        // The event carries a single field, named by appKey.
        event.setValue(appKey, state);
        logEvent(event);
    }

    /* Adding checkin for a run calibration */
    private void handleRunCalibration(WorkoutCheckinRunCalibration calibration) {
        long currTick = System.currentTimeMillis();
        CheckinEventWrapper event = new CheckinEventWrapper("MOT_OMNI", "RUN_CALIBRATION", "1.0",
                currTick);
        event.setValue("launched", calibration.getLaunched());
        event.setValue("calibrated", calibration.getCalibrated());
        event.setValue("deviation", calibration.getDeviation());
        logEvent(event);
    }

    /* Adding checkin for a run setup */
    private void handleRunSetup(WorkoutCheckinRunSetup setup) {
        long currTick = System.currentTimeMillis();
        CheckinEventWrapper event = new CheckinEventWrapper("MOT_OMNI", "RUN_SETUP", "1.0", currTick);
        // These names are the event's field keys. "gps_source" is used by both the setup and the
        // session event.
        event.setValue("goal_type", setup.getGoalType());
        event.setValue("goal_value", setup.getGoalValue());
        event.setValue("latch_time", setup.getLatchTime());
        event.setValue("run_started", setup.getRunStarted());
        event.setValue("gps_source", setup.getGpsFromWatchorPhone());
        event.setValue("in_out", setup.getInOut());
        event.setValue("app_store", setup.getIsAppStoreAvailable());
        logEvent(event);
    }

    /* Adding checkin for a run session */
    private void handleRunSession(WorkoutCheckinRunSession session) {
        long currTick = System.currentTimeMillis();
        CheckinEventWrapper event = new CheckinEventWrapper("MOT_OMNI", "RUN_SESSION", "1.0", currTick);
        event.setValue("end_count", session.getEndCount());
        event.setValue("pause_count", session.getPauseCount());
        event.setValue("auto_pause_count", session.getAutoPauseCount());
        event.setValue("end_context", session.getEndContext());
        event.setValue("gps_drop_count", session.getGpsDropCount());
        event.setValue("gps_source", session.getGpsFromWatchorPhone());
        event.setValue("phone_connected", session.getPhoneConnected());
        event.setValue("ambi_active", session.isAmbiActive());
        event.setValue("ambi_active_count", session.getAmbiActiveCount());
        event.setValue("music_on", session.isMusicOn());
        event.setValue("lap_screen", session.getLapScreenLaunchCount());
        event.setValue("hrz_screen", session.getHrzScreenLaunchCount());
        event.setValue("music_screen", session.getMusicScreenLaunchCount());
        event.setValue("ctrl_screen", session.getCtrlScreenLaunchCount());
        event.setValue("metric_screen", session.getMetricScreenLaunchCount());
        event.setValue("double_tap", session.getDoubleTapCount());
        event.setValue("battery", session.getBatteryConsumed());
        event.setValue("screen_on_time", session.getScreenOnTime());
        logEvent(event);
    }

    /* Adding checkin for run delete*/
    private void handleRunDelete() {

        long currTick = System.currentTimeMillis();
        CheckinEventWrapper event = new CheckinEventWrapper("MOT_OMNI", "RUN_DELETE", "1.0", currTick);
        // Always carries del = 1, giving one event per logRunDelete call.
        event.setValue("del", 1);
        logEvent(event);
    }

    /**
     * With check-in enabled, every trend is published at once as SETTINGS_CHANGE_PHONE. When
     * disabled, only se_eo = 1, se_gf = 1, and se_af = 3 or 4 are stored; any other key or value
     * is dropped. Example: se_af with 2 while disabled stores nothing.
     */
    private synchronized void handleSettingsTrendsStats(String settingsTrend, int value) {
        if (!isCheckinEnabled()) {
            if (( (settingsTrend.equals(SETTINGS_CHANGE_EVENT_ONOFF))&&(value == 1)) ||
                (( settingsTrend.equals(SETTINGS_CHANGE_GPS)) && (value == 1)) ||
                ((settingsTrend.equals(SETTINGS_CHANGE_ACTIVITY)) && ((value == 3)||(value == 4)))
               ) {
                // Stores the value first, then raises the pending flag that handleCheckinCfg
                // checks.
                setPrefValue(mContext, settingsTrend, value);
                setPrefValue(mContext, SETTINGS_CHANGE_OPT_OUT_OF_BOX, true);
            }
        } else {
            long currTick = System.currentTimeMillis();
            CheckinEventWrapper event = new CheckinEventWrapper("MOT_OMNI",
                    "SETTINGS_CHANGE_PHONE", "1.1", currTick);
            event.setValue(settingsTrend, value);
            logEvent(event);
        }
    }

    private synchronized void handleViewTrendsStats(String viewTrend, int value) {
        long currTick = System.currentTimeMillis();
        CheckinEventWrapper event = new CheckinEventWrapper("MOT_OMNI", "VIEW_CHANGE_PHONE",
                "1.1", currTick);
        event.setValue(viewTrend, value);
        logEvent(event);
    }

    /**
     * Example: a stored 2 with value 1 gives 3. A missing key starts from 0.
     */
    private void handleUpdatePrefCount(String prefKey, int value) {
        SharedPreferences prefs = mContext.getSharedPreferences(OMNI_ANALYTIC_INT, Context
                .MODE_PRIVATE);
        int count = prefs.getInt(prefKey, 0);
        count += value;
        Editor editor = prefs.edit();
        editor.putInt(prefKey, count);
        editor.apply();
    }

    /**
     * Both setPrefValue overloads write to the OMNI_ANALYTIC_INT file with apply, which updates
     * the in-memory values at once and writes to disk in the background.
     */
    private void setPrefValue(Context context, String prefKey, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(OMNI_ANALYTIC_INT, Context
                .MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putBoolean(prefKey, value);
        editor.apply();
    }

    private void setPrefValue(Context context, String prefKey, int value) {
        SharedPreferences prefs = context.getSharedPreferences(OMNI_ANALYTIC_INT, Context
                .MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putInt(prefKey, value);
        editor.apply();
    }

    /**
     * Reads from the same analytics file and returns defValue when the key is absent.
     */
    private boolean getCheckInBoolPrefValue(Context context, String prefKey,
            boolean defValue) {
        SharedPreferences prefs = context.getSharedPreferences(OMNI_ANALYTIC_INT, Context
                .MODE_PRIVATE);
        return prefs.getBoolean(prefKey, defValue);
    }

    /**
     * Maps true to CHECKIN_DATA_AUTO (1) and false to 0 in arg1.
     */
    public void setupCheckinCfg(boolean value) {
        mAnalyticsHandler.obtainMessage(MSG_CHECKIN_CFG, value ? 1 : 0, 0).sendToTarget();
    }

    private void handleCheckinCfg(int value) {
        // Only an arg1 of exactly 1 counts as consent.
        boolean privacyGranted = (value == CHECKIN_DATA_AUTO) ? true : false;
        // Cache the privacy consent value
        SharedPreferences pref = mContext.getSharedPreferences(MOTOPLUS_PREF,
                Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean(PRIVACY_CFG, privacyGranted);
        editor.apply();

        // If settings were changed while checkin was disabled, log the stored values now
        // and clear the pending flag.
        if (privacyGranted && getCheckInBoolPrefValue(mContext,
                SETTINGS_CHANGE_OPT_OUT_OF_BOX, false)) {
            long currTick = System.currentTimeMillis();
            CheckinEventWrapper event = new CheckinEventWrapper("MOT_OMNI",
                    "SETTINGS_CHANGE_PHONE", "1.1", currTick);
            SharedPreferences prefs = mContext.getSharedPreferences(OMNI_ANALYTIC_INT, Context
                    .MODE_PRIVATE);
            // Missing values fall back to 0, 0 and 5. Example: a flush after only se_gf = 1 was
            // held back sends se_eo = 0, se_gf = 1 and se_af = 5.
            event.setValue(SETTINGS_CHANGE_EVENT_ONOFF, prefs.getInt(SETTINGS_CHANGE_EVENT_ONOFF
                    , 0));
            event.setValue(SETTINGS_CHANGE_GPS, prefs.getInt(SETTINGS_CHANGE_GPS, 0));
            event.setValue(SETTINGS_CHANGE_ACTIVITY, prefs.getInt(SETTINGS_CHANGE_ACTIVITY, 5));
            logEvent(event);
            // Clearing the flag keeps a later consent from sending the same values again. Because
            // logEvent swallows errors, a failed publish is not retried.
            setPrefValue(mContext, SETTINGS_CHANGE_OPT_OUT_OF_BOX, false);
        }
    }

    /**
     * Runs on the worker looper, so every handler method it calls executes on that single thread,
     * one message at a time.
     */
    private final class AnalyticHandler extends Handler {
        public AnalyticHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            switch (what) {

                case MSG_HANDLE_DAILY_CHECKIN:
                    handleDailyCheckin();
                    break;

                case MSG_SETTINGS_TRENDS_STATS:
                    handleSettingsTrendsStats((String) msg.obj, msg.arg1);
                    break;

                case MSG_VIEW_TRENDS_STATS:
                    handleViewTrendsStats((String) msg.obj, msg.arg1);
                    break;

                case MSG_UPDATE_PREF_COUNT:
                    handleUpdatePrefCount((String) msg.obj, msg.arg1);
                    break;

                case MSG_CHECKIN_CFG:
                    handleCheckinCfg(msg.arg1);
                    break;

                case MSG_RUN_DELETE:
                    handleRunDelete();
                    break;

                case MSG_THIRD_PARTY_STATUS:
                    // Returns the Bundle that logThirdPartyStatus attached with setData.
                    Bundle bundle = msg.getData();
                    handleThirdPartyStatus(bundle);
                    break;

                case MSG_RESTORE_STATUS:
                    handleRestoreStatus((RestoreCheckinDetails) msg.obj);
                    break;

                case MSG_INSTALL_APP_STATS:
                    handleInstallAppStats((String) msg.obj, msg.arg1);
                    break;

                case MSG_RUN_CALIBRATION:
                    handleRunCalibration((WorkoutCheckinRunCalibration) msg.obj);
                    break;

                case MSG_RUN_SETUP:
                    handleRunSetup((WorkoutCheckinRunSetup) msg.obj);
                    break;

                case MSG_RUN_SESSION:
                    handleRunSession((WorkoutCheckinRunSession) msg.obj);
                    break;
            }
        }
    }
}
