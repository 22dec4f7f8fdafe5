/*
 * Runs cloud restores of steps, averages, goals, workout bests and workouts on the IntentService
 * worker thread, and records each restore's progress as int statuses and long timestamps in one
 * shared preferences file. Static helpers either queue intents (restoreAll, restore,
 * cancelRestore) or read that file for screens. onHandleIntent then does one of three things: it
 * applies a status update (extra_pref_update), marks started restores failed (extra_cancel), or
 * starts restores through CloudUtils using a synchronous WebServiceHelper that is built in
 * onCreate and disconnected in onDestroy. Failures found here come back as further
 * extra_pref_update intents, and the update methods move per-table statuses from 1 to 2 or 3, fold
 * failures into the overall auto status and broadcast local actions. A workout request that the
 * server accepts saves its request id and starts a static ten-minute Timer whose task queues a
 * cancel intent.
 */
package com.motorola.omni;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.motorola.ccc.sso.accounts.AccountNotFoundException;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.omni.analytics.CheckinManager;
import com.motorola.omni.analytics.RestoreCheckinDetails;
import com.motorola.omni.common.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Restores steps, averages, goals, workout bests and workouts from the cloud.
 * Restore status values: 0 = off, 1 = started, 2 = complete, 3 = failed.
 */
public class RestoreService extends IntentService {
    private static final String LOGTAG = RestoreService.class.getSimpleName();

    /**
     * Static so it outlives a single service instance, and only set or cleared inside synchronized
     * static methods; restoreWorkouts reads it and returns early while it is non-null, so a second
     * auto workout request is not sent while a timer exists.
     */
    private static Timer mTimer;

    /**
     * Built in onCreate in SYNC mode, so connectToWebService blocks until bound; each restore path
     * connects through it first and then passes getWebService() to CloudUtils.
     */
    private WebServiceHelper mWebServiceHelper;

    /**
     * Span in ms between the end and start extras of the intent being handled; it is reset per
     * intent and used as the duration in the steps, averages and overall check-ins. For a failure
     * queued by updateRestoreFailure(-1, -1, -1) it is -1 - (-1) = 0.
     */
    private long mRestoreDuration;

    /**
     * The name passed to IntentService names its worker thread, on which every onHandleIntent call
     * runs one at a time.
     */
    public RestoreService() {
        super(RestoreService.class.getName());
    }

    /**
     * Returns the oldest wellness time stored by a successful type 0 update, or 0 when none is
     * stored; restoreOldestTimeInCloud and isMoreStepsDataAvailableInCloud treat 0 as not yet
     * fetched.
     */
    public static long getOldestWellnessTimeInCloud(Context context) {
        return getRestorePrefTime(context,
                "com.motorola.omni.Pref.OLDEST_WELLNESS_TIMESTAMP");
    }

    /**
     * Same as the wellness reader but for workouts; processWorkoutsResponse uses it as the lower
     * bound when it steps a user workout restore back month by month.
     */
    public static long getOldestWorkoutTimeInCloud(Context context) {
        return getRestorePrefTime(context,
                "com.motorola.omni.Pref.OLDEST_WORKOUT_TIMESTAMP");
    }

    /**
     * Fires up an intent to restore the last three months of data
     */
    public synchronized static void restoreAll(Context context) {
        // Calendar.add clamps the day when the target month is shorter, so a call on the last day
        // of a 31-day month lands on the last day of the month three months back; the end time is
        // read again afterwards, so it is a few ms past the base.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.MONTH, -3);
        restoreAll(context,
                true,
                cal.getTimeInMillis(),
                System.currentTimeMillis());
    }

    /**
     * Queues the intent only while online, and an offline call is dropped with no broadcast,
     * unlike restore. Leaving out the table name is what sends onHandleIntent down the full
     * auto-restore path, and the boolean travels as extra_retry to become ignoreBestRestoreVersion
     * there.
     */
    public synchronized static void restoreAll(Context context, boolean ignoreRestoreVersion, long startTs, long endTs){
        if (Utils.isOnline(context)) {
            Intent serviceIntent = new Intent(context, RestoreService.class);
            serviceIntent.putExtra("extra_retry", ignoreRestoreVersion);
            serviceIntent.putExtra("extra_start_time", startTs);
            serviceIntent.putExtra("extra_end_time", endTs);
            context.startService(serviceIntent);
        }
    }

    /**
     * A key that was never written reads as 0, the off state, so a fresh install counts as never
     * restored; the same reader fetches AUTO_RESTORE_RETRY_COUNT, which is stored as an int in
     * this file.
     */
    protected static int getRestorePrefStatus(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(
                "com.motorola.omni.CloudUtils.RESTORE_PREFERENCES",
                Context.MODE_PRIVATE);
        return prefs.getInt(key, 0);
    }

    /**
     * Missing keys read as 0, while the in-progress workout range is reset to -1, so callers that
     * must ignore both test for values greater than 0.
     */
    protected static long getRestorePrefTime(Context context, String key) {

        SharedPreferences prefs = context.getSharedPreferences(
                "com.motorola.omni.CloudUtils.RESTORE_PREFERENCES",
                Context.MODE_PRIVATE);
        return prefs.getLong(key, 0);
    }

    /**
     * Starts a restore of a single table, or tells the UI it can't be done
     */
    public synchronized static void restore(Context context, String name, boolean ignoreRestoreVersion, long startTs, long endTs) {
        // Needs both connectivity and the upload setting. Otherwise the table's action is
        // broadcast so a listening screen re-reads statuses, which are unchanged. Table names
        // other than steps and workouts get no broadcast here and no work in onHandleIntent.
        if (Utils.isOnline(context) && SettingsManager.getInstance().isUploadOn(context)) {
            Intent serviceIntent = new Intent(context, RestoreService.class);
            serviceIntent.putExtra("extra_retry", ignoreRestoreVersion);
            serviceIntent.putExtra("extra_table_name", name);
            serviceIntent.putExtra("extra_start_time", startTs);
            serviceIntent.putExtra("extra_end_time", endTs);
            context.startService(serviceIntent);
        } else {
            // Only these two names have actions; the same two names are the only single-table
            // cases onHandleIntent handles.
            switch (name) {
                case "steps":
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                            new Intent("com.motorola.omni.internal.action_steps"));
                    break;
                case "workouts":
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                            new Intent("com.motorola.omni.internal.action_workouts"));
                    break;
            }
        }
    }

    /**
     * Goes through the same queue as every other intent, so it runs after intents already queued;
     * the handler only changes statuses that are in the started state 1.
     */
    public synchronized static void cancelRestore(Context context) {
        Intent serviceIntent = new Intent(context, RestoreService.class);
        serviceIntent.putExtra("extra_cancel", true);
        context.startService(serviceIntent);
    }

    public static void deleteUserRestoredData(Context context) {
        // The cancel is only queued, so it runs on the service thread after this method has reset
        // preferences and deleted rows on the caller's thread.
        cancelRestore(context);
        CloudUtils.resetRestorePreferences(context);
        // Delete rows with device id -1
        Database db = Database.getInstance(context);
        // The clause evaluates to "device_id = -1", and the same filter is applied to the steps,
        // cumulative_averages and workouts tables.
        db.delete("steps", "device_id"
                + " = " + Long.toString(-1L));
        db.delete("cumulative_averages", "device_id"
                + " = " + Long.toString(-1L));
        db.delete("workouts", "device_id"
                + " = " + Long.toString(-1L));

        // Drop the remote best workouts
        String oldStat = CommonUtils.getBestStats(db);
        // Bests are one JSON string; only its remote entry is removed, and local bests stay. Null
        // or unparsable stats leave stats null, so the table is not rewritten.
        JSONObject stats = null;
        if (oldStat != null) {
            try {
                stats = new JSONObject(oldStat);
                if (stats.has("remote"))
                    stats.remove("remote");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Parsed stats are written back even when they had no remote entry, which leaves the same
        // content in place.
        if (stats != null) {
            CommonUtils.updateBestsTable(db, stats.toString());
        }
    }

    protected static String getMotoId(Context context) {
        // Uses the application context; an absent account or an AccountNotFoundException leaves
        // the empty default, so callers test both null and isEmpty to detect a signed-out state.
        MotoAccountManager mam = MotoAccountManager.get(context.getApplicationContext());
        MotoAccount ma = mam.getAccount();
        String ssoUid = "";
        if (ma != null) {
            try {
                ssoUid = ma.getUserId();
            } catch (AccountNotFoundException e) {
            }
        }
        return ssoUid;
    }

    @SuppressWarnings("unused")
    public static boolean isAutoRestoreInProgress(Context context) {
        // True only for the started value 1 of the overall auto status, not for the failed value
        // 3.
        int autoRestoreStatus = getRestorePrefStatus(context,
                "com.motorola.omni.Pref.AUTO_RESTORE_STATUS");
        return autoRestoreStatus == 1;
    }

    public static boolean notifyOnCompletionEnabled(Context context) {
        // Stored as an int flag; within this class only enableNotifyOnCompletion writes it, with
        // the value 1.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.motorola.omni.CloudUtils.RESTORE_PREFERENCES",
                Context.MODE_PRIVATE);
        int notifyStatus = prefs.getInt(
                "com.motorola.omni.Pref.AUTO_RESTORE_STATUS_NOTIFY",
                0);
        return notifyStatus == 1;
    }

    public static void enableNotifyOnCompletion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "com.motorola.omni.CloudUtils.RESTORE_PREFERENCES",
                Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate read sees 1.
        prefs.edit().putInt(
                "com.motorola.omni.Pref.AUTO_RESTORE_STATUS_NOTIFY",
                1).apply();
    }

    public static boolean isAutoRestoreComplete(Context context) {
        // Within this class, the overall status becomes 2 on a successful type -1 update, on a
        // successful workout result while it is 1, or in restoreWorkouts when workouts already
        // finished.
        return getRestorePrefStatus(context,
                "com.motorola.omni.Pref.AUTO_RESTORE_STATUS")
                == 2;
    }

    @SuppressWarnings("unused")
    public static boolean isAutoRestoreDelayed(Context context) {
        // Treats started (1) and failed (3) alike, so a failed auto restore that awaits its retry
        // reads as delayed, like one still running.
        int autoRestoreStatus = getRestorePrefStatus(context,
                "com.motorola.omni.Pref.AUTO_RESTORE_STATUS");
        return autoRestoreStatus == 1 ||
                autoRestoreStatus == 3;
    }

    public static boolean isMoreStepsDataAvailableInCloud(Context context) {
        // Example: cloud oldest 1000 and first steps row 5000 gives true; a cloud value of 0,
        // meaning not fetched, gives false whatever the database holds.
        long oldestTimeStamp = getOldestWellnessTimeInCloud(context);
        long oldestTimeStampInDB = CommonUtils
                .getFirstTimestampInDB(Database.getInstance(context),
                        "steps");
        return oldestTimeStamp > 0 && oldestTimeStamp < oldestTimeStampInDB;
    }

    public static boolean isStepsAutoRestoreInProgress(Context context) {
        // restoreOmniDaily checks this to refuse a user steps restore while the auto one is at 1.
        return getRestorePrefStatus(context,
                "com.motorola.omni.Pref.AUTO_STEPS_RESTORE_STATUS") ==
                1;
    }

    public static boolean isStepsRestoreInProgress(Context context) {
        // True when either the auto or the user-triggered steps status is 1.
        return (getRestorePrefStatus(context,
                "com.motorola.omni.Pref.AUTO_STEPS_RESTORE_STATUS") ==
                1) ||
                (getRestorePrefStatus(context,
                        "com.motorola.omni.Pref.USER_STEPS_RESTORE_STATUS") ==
                        1);
    }

    public static boolean isFitnessAutoRestoreInProgress(Context context) {
        // restoreWorkouts checks this to refuse a user workout restore while the auto one is at 1.
        return getRestorePrefStatus(context,
                "com.motorola.omni.Pref.AUTO_FITNESS_RESTORE_STATUS") ==
                1;
    }

    public static boolean isFitnessRestoreInProgress(Context context) {
        // True when either the auto or the user-triggered workout status is 1.
        return (getRestorePrefStatus(context,
                "com.motorola.omni.Pref.AUTO_FITNESS_RESTORE_STATUS") ==
                1) ||
                (getRestorePrefStatus(context,
                        "com.motorola.omni.Pref.USER_FITNESS_RESTORE_STATUS") ==
                        1);
    }

    public static boolean hasPreviousFitnessRestoreFailed(Context context) {
        // Reads only the user-triggered status, so a failed auto workout restore does not count
        // here.
        return getRestorePrefStatus(context,
                "com.motorola.omni.Pref.USER_FITNESS_RESTORE_STATUS") ==
                3;
    }

    /**
     * Starts an auto restore when a Moto account is signed in
     */
    public synchronized static void checkAndStartAutoRestore(Context context) {
        // Only checks sign-in here; restoreAll checks connectivity, and onHandleIntent checks
        // status on the worker thread, so repeated calls queue intents that do nothing while the
        // auto status is 1 or 2.
        String motoId = getMotoId(context);
        if (motoId != null && !motoId.isEmpty()) {
            restoreAll(context);
        }
    }

    /**
     * Called after a workout request id has been saved; the timer bounds how long that request may
     * stay in progress before a cancel marks it failed.
     */
    public synchronized static void startWorkoutRestoreTimer(Context context) {
        resetWorkoutRestoreTimer(context);
        mTimer = new Timer();
        // The single run is after 600000 ms (10 minutes) and queues a cancel intent. Any earlier
        // timer is cancelled first, so at most one exists.
        mTimer.schedule(new RestoreTimerTask(context)
                , 600000L);
    }

    public synchronized static void resetWorkoutRestoreTimer(Context context) {
        // The field is swapped to null before cancelling, so the mTimer check in restoreWorkouts
        // stops blocking at once; cancel drops the pending task and purge clears it from the
        // queue.
        Timer tempTimer = mTimer;
        mTimer = null;
        if (tempTimer != null) {
            tempTimer.cancel();
            tempTimer.purge();
        }
    }

    public static long getCurrentWorkoutsRestore(Context context) {
        // Returns the saved workout request id, or -1 when none is stored. processWorkoutsResponse
        // saves a new id, and updateWorkoutPrefs and the null-response path reset it to -1.
        SharedPreferences prefs = context.getSharedPreferences("com.motorola.omni.CloudUtils.RESTORE_PREFERENCES", Context.MODE_PRIVATE);
        return prefs.getLong("com.motorola.omni.Pref.CURRENT_WORKOUT_REQUEST", -1);
    }

    public static boolean isMoreWorkoutsAvailableInCloud(Context context) {
        // Same test as for steps against the workouts table: true only when a fetched cloud time
        // exists and is older than the first local workout.
        long oldestTimeStamp = getOldestWorkoutTimeInCloud(context);
        long oldestTimeStampInDB = CommonUtils
                .getFirstTimestampInDB(Database.getInstance(context),
                        "workouts");
        return oldestTimeStamp > 0 && oldestTimeStamp < oldestTimeStampInDB;
    }

    /**
     * Auto trigger for restore
     *
     * @return true when auto restore has not run yet, or has failed fewer than three times
     */
    public static boolean isAutoRestorePending(Context context) {
        Context applicationContext = context.getApplicationContext();
        boolean autoRestorePending = true;
        int value = RestoreService
                .getRestorePrefStatus(applicationContext,
                        "com.motorola.omni.Pref.AUTO_RESTORE_STATUS");
        // Trace: status 0 gives true; status 3 with retry count 2 gives true, and with count 3
        // gives false; status 1 or 2 gives false. onHandleIntent applies the same limit of 3
        // before retrying.
        if (value != 0) {
            if (value == 3) {
                int retryCount = RestoreService.getRestorePrefStatus(applicationContext,
                        "com.motorola.omni.Pref.AUTO_RESTORE_RETRY_COUNT");

                if (retryCount >= 3) {
                    autoRestorePending = false;
                }
            } else {
                autoRestorePending = false;
            }
        }
        return autoRestorePending;
    }

    @Override
    public void onCreate() {
        // IntentService calls onCreate before the first onHandleIntent, so the helper exists for
        // every intent this instance handles.
        super.onCreate();
        mWebServiceHelper = new WebServiceHelper(
                this,
                WebServiceHelper.ConnectMode.SYNC);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context appContext = getApplicationContext();
        // The pref type selects the table: 1 steps, 3 averages, 6 workouts, 0 oldest cloud times,
        // -1 the overall auto restore; any other type, such as goals, changes nothing here.
        if (intent.getBooleanExtra("extra_pref_update", false)) {
            boolean status = intent.getBooleanExtra("extra_status", false);
            // Missing time extras read as 0, so an update queued without them, such as the
            // zero-workouts one, gives a duration of 0.
            mRestoreDuration = intent.getLongExtra("extra_end_time", 0)
                    - intent.getLongExtra("extra_start_time", 0);
            switch (intent.getIntExtra("extra_pref_type",
                    0)) {
                case 3:
                    updateAvgsPreference(status);
                    break;
                case 1:
                    // The start time doubles as the restored-steps point; a missing extra reads as
                    // -1, which updateStepsPreferences skips.
                    long timeStamp = intent.getLongExtra("extra_start_time", -1);
                    updateStepsPreferences(status, timeStamp);
                    break;
                case 6:
                    updateWorkoutPrefs(status);
                    break;
                case 0:
                    // Only a successful fetch overwrites the oldest cloud times, and a missing
                    // extra writes 0, which readers treat as not fetched.
                    if (status) {
                        long wellnessOldTimeStamp = intent.getLongExtra("wellnessDataOldTime", 0);
                        long workoutOldTimeStamp = intent.getLongExtra("workoutDataOldTime", 0);
                        setRestorePrefTime("com.motorola.omni.Pref.OLDEST_WELLNESS_TIMESTAMP", wellnessOldTimeStamp);
                        setRestorePrefTime("com.motorola.omni.Pref.OLDEST_WORKOUT_TIMESTAMP", workoutOldTimeStamp);
                    }
                    break;
                // updateRestoreFailure also sends type -1 for goal, bests and oldest-time
                // failures, so any of those sets the overall auto status to 3 here, whatever it
                // was before.
                case -1:
                    if (status) {
                        setRestorePrefStatus("com.motorola.omni.Pref.AUTO_RESTORE_STATUS",
                                2);
                    } else {
                        setRestorePrefStatus("com.motorola.omni.Pref.AUTO_RESTORE_STATUS",
                                3);
                    }
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(
                            "com.motorola.omni.internal.action_auto_restore_status"));
                    // Reports the overall result as 2 or 3 with the duration taken from this
                    // update's extras.
                    checkinRestoreStatus("auto", "all", status ? 2 : 3, mRestoreDuration);
                    break;
            }
        } else if (intent.getBooleanExtra("extra_cancel", false)) {
            // Passing false turns each started (1) steps, averages and workout status into 3, so
            // the next restoreAll treats them as retryable; the timestamp -1 leaves the
            // restored-steps point unchanged.
            updateStepsPreferences(false, -1);
            updateAvgsPreference(false);
            updateWorkoutPrefs(false);
        } else {
            // Only starting a restore needs a signed-in account; status updates and cancels above
            // run without one.
            String motoId = getMotoId(getApplicationContext());
            if (motoId == null || motoId.isEmpty()) {
                Log.e(LOGTAG, "MotoId is null");
                return;
            }
            // Connectivity is checked again because the intent may have waited in the queue after
            // the caller's own check.
            boolean success = Utils.isOnline(this);
            if (success) {
                String tableName = intent.getStringExtra("extra_table_name");
                long startTs = intent.getLongExtra("extra_start_time", 0);
                long endTs = intent.getLongExtra("extra_end_time", 0);
                boolean ignoreBestRestoreVersion = intent.getBooleanExtra("extra_retry", false);
                mRestoreDuration = endTs - startTs;
                if (tableName == null) { // Happen when this is called from restoreAll
                    int autoRestoreStatus =
                            getRestorePrefStatus(appContext,
                                    "com.motorola.omni.Pref.AUTO_RESTORE_STATUS");
                    // Only off (0) or failed (3) starts a run, so a restoreAll repeated while the
                    // status is 1 or 2 does nothing.
                    if (autoRestoreStatus == 0
                            || autoRestoreStatus == 3) {
                        if (autoRestoreStatus == 3) {
                            // The earlier failure is checked in before the retry, with the
                            // duration of the current intent.
                            checkinRestoreStatus("auto", "all", autoRestoreStatus, mRestoreDuration);
                            int retryCount = getRestorePrefStatus(appContext,
                                    "com.motorola.omni.Pref.AUTO_RESTORE_RETRY_COUNT");

                            // Trace: the first failure leaves the count at 0, and each retry
                            // raises it, to 1, 2 and 3; on the next entry with status 3 the count
                            // is 3, so nothing starts and the status stays 3.
                            if (retryCount >= 3) {
                                return;
                            }

                            setRestorePrefStatus("com.motorola.omni.Pref.AUTO_RESTORE_RETRY_COUNT",
                                    ++retryCount);
                        }
                        // Set before the sub-restores so their failure handlers, which act only
                        // while this is 1, can roll a failure into it; setRestorePrefStatus also
                        // registers the application's receiver for the value 1.
                        setRestorePrefStatus("com.motorola.omni.Pref.AUTO_RESTORE_STATUS",
                                1);
                        // The steps run in order on this thread: oldest cloud times, steps,
                        // averages, goals, notification registration, workout bests, workouts. A
                        // failure in one sets the overall status to 3 but does not stop the later
                        // calls.
                        restoreOldestTimeInCloud(appContext);
                        restoreOmniDaily(appContext, true, ignoreBestRestoreVersion, startTs, endTs);
                        restoreAverages(appContext, ignoreBestRestoreVersion, startTs, endTs);
                        // Goals pass true for ignoreRestoreVersion whatever extra_retry held, and
                        // a goal request carries no time range.
                        restoreGoals(appContext, true);
                        CloudUtils.registerForGcmNotifications(appContext);
                        restoreWorkoutsBest(appContext);
                        restoreWorkouts(appContext, true, ignoreBestRestoreVersion, startTs, endTs);
                    }
                } else {
                    // Table names other than steps and workouts match no case and nothing happens.
                    switch (tableName) {
                        case "steps":
                            // A user steps restore already at 1 is not started again, so repeated
                            // requests do not send duplicate calls.
                            if (getRestorePrefStatus(appContext,
                                    "com.motorola.omni.Pref.USER_STEPS_RESTORE_STATUS")
                                    != 1) {
                                setRestorePrefStatus(
                                        "com.motorola.omni.Pref.USER_STEPS_RESTORE_STATUS",
                                        1);
                                LocalBroadcastManager.getInstance(appContext).sendBroadcast(
                                        new Intent("com.motorola.omni.internal.action_steps"));
                                // After a failed auto restore the oldest cloud times may be
                                // missing, so they are requested again; restoreOldestTimeInCloud
                                // skips the fetch when either stored time is already nonzero.
                                if (getRestorePrefStatus(appContext, "com.motorola.omni.Pref.AUTO_RESTORE_STATUS")
                                        == 3) {
                                    restoreOldestTimeInCloud(appContext);
                                }
                                restoreOmniDaily(appContext, false, ignoreBestRestoreVersion, startTs, endTs);
                            }
                            break;
                        case "workouts":
                            // Same guard as steps, using the user-triggered workout status.
                            if (getRestorePrefStatus(appContext,
                                    "com.motorola.omni.Pref.USER_FITNESS_RESTORE_STATUS")
                                    != 1) {
                                setRestorePrefStatus(
                                        "com.motorola.omni.Pref.USER_FITNESS_RESTORE_STATUS",
                                        1);
                                LocalBroadcastManager.getInstance(appContext).sendBroadcast(
                                        new Intent("com.motorola.omni.internal.action_workouts"));
                                if (getRestorePrefStatus(appContext, "com.motorola.omni.Pref.AUTO_RESTORE_STATUS")
                                        == 3) {
                                    restoreOldestTimeInCloud(appContext);
                                }
                                restoreWorkouts(appContext, false, ignoreBestRestoreVersion, startTs, endTs);
                            }
                            break;
                    }
                }
            } else {
                // Offline at handling time: statuses are left unchanged.
                Log.e(LOGTAG, "Data connectivity is not available");
                String tableName = intent.getStringExtra(
                        "extra_table_name");
                // Only a full restore in the off or failed state is rescheduled; a single-table
                // request found offline here is dropped.
                if (tableName == null) {
                    int autoRestoreStatus = getRestorePrefStatus(appContext,
                            "com.motorola.omni.Pref.AUTO_RESTORE_STATUS");
                    if (autoRestoreStatus == 0
                            || autoRestoreStatus == 3) {

                        // Schedule a job to start auto restore when there is network connectivity
                        Utils.enableJobScheduler(appContext, true);
                    }
                }
            }
        }
    }

    private void checkinRestoreStatus(String type, String dataType, int status, long duration) {
        // The status uses the same 0 to 3 values as the preferences; the type is "auto" or
        // "user_triggred", and the data type names the table or "all".
        RestoreCheckinDetails details = new RestoreCheckinDetails();
        details.setType(type);
        details.setDataType(dataType);
        details.setStatus(status);
        details.setDuration(duration);
        CheckinManager.getInstance(getApplicationContext()).logRestoreStatus(details);
    }

    private void updateAvgsPreference(boolean status) {
        // The boolean maps to 2 on success or 3 on failure. Only a started (1) averages restore is
        // updated and checked in, and the overall status changes only on failure, so a successful
        // averages result never completes the auto restore by itself.
        Context context = getApplicationContext();
        int result = 3;
        if (status) {
            result = 2;
        }
        if (getRestorePrefStatus(context,
                "com.motorola.omni.Pref.AUTO_AVG_RESTORE_STATUS")
                == 1) {
            setRestorePrefStatus("com.motorola.omni.Pref.AUTO_AVG_RESTORE_STATUS",
                    result);
            checkinRestoreStatus("auto",
                    "averages", result, mRestoreDuration);
        }

        if (getRestorePrefStatus(context,
                "com.motorola.omni.Pref.AUTO_RESTORE_STATUS")
                == 1 && !status) {
            setRestorePrefStatus("com.motorola.omni.Pref.AUTO_RESTORE_STATUS",
                    result);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                    "com.motorola.omni.internal.action_auto_restore_status"));
        }
    }

    private void updateWorkoutPrefs(boolean status) {
        // Reads the in-progress range before the reset at the end, so both check-ins can report
        // end minus start. Example: a month-long auto range gives about 30 days in ms, while a
        // cancel with the range already at -1 gives 0.
        Context context = getApplicationContext();
        int result = 3;
        long restoredTimeStamp = getRestorePrefTime(context,
                "com.motorola.omni.Pref.FITNESS_RESTORE_IN_PROGRESS_TIMESTAMP");
        long endTimeStamp = getRestorePrefTime(context,
                "com.motorola.omni.Pref.FITNESS_RESTORE_IN_PROGRESS_ENDTIMESTAMP");

        if (status) {
            result = 2;
        }
        // The pending request id is cleared on every workout result, success or failure.
        saveCurrentWorkoutsRestore(context, -1);
        // When both the auto and user statuses are 1, both blocks run and two check-ins are sent.
        if (getRestorePrefStatus(context,
                "com.motorola.omni.Pref.AUTO_FITNESS_RESTORE_STATUS")
                == 1) {
            setRestorePrefStatus("com.motorola.omni.Pref.AUTO_FITNESS_RESTORE_STATUS",
                    result);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                    "com.motorola.omni.internal.action_workouts"));
            if (status) {
                // Only success records the range start as the point workouts are restored back to.
                setRestorePrefTime("com.motorola.omni.Pref.RESTORED_FITNESS_TIMESTAMP",
                        restoredTimeStamp);
            }
            checkinRestoreStatus("auto",
                    "workouts",
                    result, endTimeStamp - restoredTimeStamp);
        }

        if (getRestorePrefStatus(context,
                "com.motorola.omni.Pref.USER_FITNESS_RESTORE_STATUS")
                == 1) {
            setRestorePrefStatus("com.motorola.omni.Pref.USER_FITNESS_RESTORE_STATUS",
                    result);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                    "com.motorola.omni.internal.action_workouts"));
            if (status) {
                setRestorePrefTime("com.motorola.omni.Pref.RESTORED_FITNESS_TIMESTAMP",
                        restoredTimeStamp);
            }
            checkinRestoreStatus("user_triggred",
                    "workouts",
                    result, endTimeStamp - restoredTimeStamp);
        }
        // The range is reset whatever the result, so a later update with no new request reads -1
        // for both times and reports a duration of 0.
        setRestorePrefTime("com.motorola.omni.Pref.FITNESS_RESTORE_IN_PROGRESS_TIMESTAMP",
                -1);
        setRestorePrefTime("com.motorola.omni.Pref.FITNESS_RESTORE_IN_PROGRESS_ENDTIMESTAMP",
                -1);

        // Unlike steps and averages, a workout result sets the overall status on success too, so
        // it is one of the updates that can move a running full restore to 2.
        if (getRestorePrefStatus(context,
                "com.motorola.omni.Pref.AUTO_RESTORE_STATUS")
                == 1) {
            setRestorePrefStatus("com.motorola.omni.Pref.AUTO_RESTORE_STATUS",
                    result);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                    "com.motorola.omni.internal.action_auto_restore_status"));
        }
    }

    private void updateStepsPreferences(boolean status, long timeStamp) {
        // Same pattern as averages, plus broadcasts and the restored-steps point; a timeStamp of
        // -1 (a cancel or a missing extra) leaves RESTORED_STEPS_TIMESTAMP as it was.
        Context context = getApplicationContext();
        int result = 3;
        if (status) {
            result = 2;
        }
        if (getRestorePrefStatus(context,
                "com.motorola.omni.Pref.AUTO_STEPS_RESTORE_STATUS")
                == 1) {
            setRestorePrefStatus("com.motorola.omni.Pref.AUTO_STEPS_RESTORE_STATUS",
                    result);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                    "com.motorola.omni.internal.action_steps"));
            // The restored point is written only on success with a real start time, so a failed
            // request does not move it.
            if (status && timeStamp != -1) {
                setRestorePrefTime("com.motorola.omni.Pref.RESTORED_STEPS_TIMESTAMP",
                        timeStamp);
            }
            checkinRestoreStatus("auto",
                    "steps",
                    result, mRestoreDuration);
        }
        if (getRestorePrefStatus(context,
                "com.motorola.omni.Pref.USER_STEPS_RESTORE_STATUS")
                == 1) {
            setRestorePrefStatus("com.motorola.omni.Pref.USER_STEPS_RESTORE_STATUS",
                    result);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                    "com.motorola.omni.internal.action_steps"));
            if (status && timeStamp != -1) {
                setRestorePrefTime("com.motorola.omni.Pref.RESTORED_STEPS_TIMESTAMP",
                        timeStamp);
            }
            checkinRestoreStatus("user_triggred",
                    "steps",
                    result, mRestoreDuration);
        }

        if (getRestorePrefStatus(context,
                "com.motorola.omni.Pref.AUTO_RESTORE_STATUS")
                == 1 && !status) {
            setRestorePrefStatus("com.motorola.omni.Pref.AUTO_RESTORE_STATUS",
                    result);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                    "com.motorola.omni.internal.action_auto_restore_status"));
        }
    }

    private void restoreAverages(Context context, boolean ignoreRestoreVersion, long startTime, long endTime) {
        // The status is read first but used only on the good path: 0 or 3 starts a type 3 request,
        // while 1 or 2 leaves it alone.
        int status = getRestorePrefStatus(context,
                "com.motorola.omni.Pref.AUTO_AVG_RESTORE_STATUS");
        // Short-circuit order means the bind is attempted only when online, and the upload setting
        // is read only after a successful bind. Any failure resets averages to 0 rather than 3 and
        // fails the whole auto restore.
        if (!Utils.isOnline(context)
                || !connectToWebService()
                || !SettingsManager.getInstance().isUploadOn(context)) {
            setRestorePrefStatus("com.motorola.omni.Pref.AUTO_AVG_RESTORE_STATUS",
                    0);
            setRestorePrefStatus("com.motorola.omni.Pref.AUTO_RESTORE_STATUS",
                    3);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                    "com.motorola.omni.internal.action_auto_restore_status"));
        } else if (status == 0
                || status == 3) {
            setRestorePrefStatus("com.motorola.omni.Pref.AUTO_AVG_RESTORE_STATUS",
                    1);

            CloudUtils.restoreData(context,
                    mWebServiceHelper.getWebService(),
                    3,
                    ignoreRestoreVersion, startTime, endTime);
        }
    }

    private void restoreGoals(Context context, boolean ignoreRestoreVersion) {
        boolean uploadOn = SettingsManager.getInstance().isUploadOn(context);
        // Upload off sends a type -1 failure, which onHandleIntent turns into a failed overall
        // auto status.
        if (!uploadOn) {
            updateRestoreFailure(-1, -1, -1);
        } else {
            SharedPreferences prefs
                    = context.getSharedPreferences(
                    "com.motorola.omni.CloudUtils.RESTORE_PREFERENCES",
                    Context.MODE_PRIVATE);
            long lastChanged = prefs.getLong(
                    "com.motorola.omni.common.Key.LastChanged", -1);
            // Any LastChanged already stored in the restore preferences, meaning anything but -1,
            // skips the goal restore entirely.
            if (lastChanged == -1) {
                // Missing bundle entries fall back to the same values tested below, so an empty
                // goals bundle counts as unchanged defaults. Example: steps changed to 8000 keeps
                // local goals and sends no request.
                Bundle goals =
                        Utils.getWellnessGoals(context);
                boolean setByUser =
                        goals.getBoolean("com.motorola.omni.common.Key.SetByUser", false);
                lastChanged =
                        goals.getLong("com.motorola.omni.common.Key.LastChanged", 0);
                int steps = goals.getInt("com.motorola.omni.common.Key.Steps",
                        10000);
                int distance = goals.getInt("com.motorola.omni.common.Key.Distance",
                        7620);
                int calories =
                        goals.getInt("com.motorola.omni.common.Key.Calories",
                                250);
                int minutes = goals.getInt(
                        "com.motorola.omni.common.Key.HealthyMinutes",
                        30);
                // Only restore goals the user has never changed from the defaults
                if (!setByUser && lastChanged == 0
                        && steps == 10000 && distance == 7620
                        && calories == 250
                        && minutes == 30) {
                    // A failed bind here fails the whole auto restore through type -1, though the
                    // log line names averages.
                    if (!connectToWebService()) {
                        Log.e(LOGTAG,
                                "failed to connect to web service, restoring averages failed");
                        updateRestoreFailure(-1, -1, -1);
                    } else {
                        CloudUtils.restoreData(context,
                                mWebServiceHelper.getWebService(),
                                4,
                                ignoreRestoreVersion, -1, -1);
                    }
                }
            }
        }
    }

    private void restoreWorkouts(Context context,
                                 boolean isAutoRestore, boolean ignoreRestoreVersion, long startTs, long endTs) {
        // Every path that does not return early passes its response, or null, to
        // processWorkoutsResponse, which treats null as a failure of each started workout status.
        JSONObject workoutResponse = null;
        Date temp = new Date();
        if (isAutoRestore) {
            // Offline, unbound or upload off resets auto workouts to 0 rather than 3, broadcasts,
            // fails the whole auto restore and skips response handling.
            if (!Utils.isOnline(context)
                    || !connectToWebService()
                    || !SettingsManager.getInstance().isUploadOn(context)) {
                setRestorePrefStatus("com.motorola.omni.Pref.AUTO_FITNESS_RESTORE_STATUS",
                        0);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                        "com.motorola.omni.internal.action_workouts"));
                setRestorePrefStatus("com.motorola.omni.Pref.AUTO_RESTORE_STATUS",
                        3);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                        "com.motorola.omni.internal.action_auto_restore_status"));
                return;
            }
            int status = getRestorePrefStatus(context,
                    "com.motorola.omni.Pref.AUTO_FITNESS_RESTORE_STATUS");
            // Only off (0) or failed (3) starts an auto workout request; the startTs from the
            // intent is not used on this path.
            if (status == 0
                    || status == 3) {
                temp.setTime(endTs);
                setRestorePrefStatus("com.motorola.omni.Pref.AUTO_FITNESS_RESTORE_STATUS",
                        1);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                        "com.motorola.omni.internal.action_workouts"));
                // Auto restore fetches only the last month of workouts
                Calendar cal = Calendar.getInstance();
                // Example: an endTs in the middle of a month gives a start on the same day one
                // calendar month earlier.
                cal.setTimeInMillis(endTs);
                cal.add(Calendar.MONTH, -1);
                long startTime = cal.getTimeInMillis();
                temp.setTime(startTime);
                // The range is stored because results arrive after this call returns, and
                // updateWorkoutPrefs and processWorkoutsResponse read it for durations and the
                // next range.
                setRestorePrefTime("com.motorola.omni.Pref.FITNESS_RESTORE_IN_PROGRESS_TIMESTAMP",
                        startTime);
                setRestorePrefTime("com.motorola.omni.Pref.FITNESS_RESTORE_IN_PROGRESS_ENDTIMESTAMP",
                        endTs);
                workoutResponse = CloudUtils.restoreData(context,
                        mWebServiceHelper.getWebService(),
                        6,
                        ignoreRestoreVersion, startTime, endTs);
            } else if (status == 2 || mTimer != null) {
                // A restore still running in this process is left to its response or timer; a
                // started status left by an earlier process fails below so the next retry asks again.
                if (status == 2 && getRestorePrefStatus(context,
                        "com.motorola.omni.Pref.AUTO_RESTORE_STATUS") == 1) {
                    // Workouts already at 2 while the overall status is 1 moves the overall status
                    // to 2 and broadcasts, as a successful workout update would.
                    setRestorePrefStatus("com.motorola.omni.Pref.AUTO_RESTORE_STATUS",
                            2);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                            "com.motorola.omni.internal.action_auto_restore_status"));
                }
                return;
            }
        } else {
            // A user request made while the auto workout restore is at 1 resets the user status to
            // 0, rather than 3, and sends no request.
            if (isFitnessAutoRestoreInProgress(context)) {
                setRestorePrefStatus("com.motorola.omni.Pref.USER_FITNESS_RESTORE_STATUS",
                        0);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                        "com.motorola.omni.internal.action_workouts"));
                return;
            }
            // A failed bind only logs; the null response then marks the user status, which
            // onHandleIntent set to 1, as failed.
            if (!connectToWebService()) {
                Log.e(LOGTAG,
                        "failed to connect to web service, workout restore failed");
            } else {
                temp.setTime(startTs);
                temp.setTime(endTs);
                // The user range is stored exactly as the caller passed it, and on a zero-workouts
                // result it becomes the point that the next month-back step starts from.
                setRestorePrefTime("com.motorola.omni.Pref.FITNESS_RESTORE_IN_PROGRESS_TIMESTAMP",
                        startTs);
                setRestorePrefTime("com.motorola.omni.Pref.FITNESS_RESTORE_IN_PROGRESS_ENDTIMESTAMP",
                        endTs);
                workoutResponse = CloudUtils.restoreData(context,
                        mWebServiceHelper.getWebService(),
                        6,
                        ignoreRestoreVersion, startTs, endTs);

            }
        }

        processWorkoutsResponse(workoutResponse);
    }

    private void processWorkoutsResponse(JSONObject workoutResponse) {
        // A null response marks each started workout status as 3, clears the request id and range,
        // and fails a running full restore.
        if (workoutResponse == null) {
            if (getRestorePrefStatus(getApplicationContext(),
                    "com.motorola.omni.Pref.AUTO_FITNESS_RESTORE_STATUS")
                    == 1) {
                setRestorePrefStatus("com.motorola.omni.Pref.AUTO_FITNESS_RESTORE_STATUS",
                        3);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(
                        "com.motorola.omni.internal.action_workouts"));
            }
            if (getRestorePrefStatus(getApplicationContext(),
                    "com.motorola.omni.Pref.USER_FITNESS_RESTORE_STATUS")
                    == 1) {
                setRestorePrefStatus("com.motorola.omni.Pref.USER_FITNESS_RESTORE_STATUS",
                        3);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(
                        "com.motorola.omni.internal.action_workouts"));
            }
            saveCurrentWorkoutsRestore(getApplicationContext(), -1);
            if (getRestorePrefStatus(getApplicationContext(),
                    "com.motorola.omni.Pref.AUTO_RESTORE_STATUS")
                    == 1) {
                setRestorePrefStatus("com.motorola.omni.Pref.AUTO_RESTORE_STATUS",
                        3);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(
                        "com.motorola.omni.internal.action_auto_restore_status"));
            }
            setRestorePrefTime("com.motorola.omni.Pref.FITNESS_RESTORE_IN_PROGRESS_TIMESTAMP",
                    -1);
            setRestorePrefTime("com.motorola.omni.Pref.FITNESS_RESTORE_IN_PROGRESS_ENDTIMESTAMP",
                    -1);
        } else {
            try {
                // getJSONObject and getString throw JSONException when a key is missing, and the
                // catch calls this method again with null, so a malformed response counts as a
                // failure.
                JSONObject response = workoutResponse.getJSONObject("response");
                JSONObject queryParams = workoutResponse.getJSONObject("queryParams");
                String workoutsSsoUid = queryParams.getString("userid");
                String ssoUid = getMotoId(getApplicationContext());
                // A response whose userid differs from the current account id is dropped, and
                // every status stays as it was.
                if (!workoutsSsoUid.equals(ssoUid)) {
                    Log.e(LOGTAG, "different moto id. ignoring response");
                    return;
                }
                if (response.has("payload")) {
                    // The payload is a JSON string nested inside the response object and is parsed
                    // a second time.
                    JSONObject payload = new JSONObject(response.getString("payload"));
                    if (payload.has("numberOfworkouts")) {
                        int numberOfworkouts = payload.getInt("numberOfworkouts");
                        if (numberOfworkouts == 0) {
                            long restoredTimeStamp = getRestorePrefTime(getApplicationContext(),
                                    "com.motorola.omni.Pref.FITNESS_RESTORE_IN_PROGRESS_TIMESTAMP");
                            // Auto case: a success update of type 6 is queued rather than applied,
                            // so it runs after intents already waiting; it has no time extras, so
                            // the duration in onHandleIntent is 0.
                            if (getRestorePrefStatus(getApplicationContext(),
                                    "com.motorola.omni.Pref.AUTO_FITNESS_RESTORE_STATUS")
                                    == 1) {
                                Intent serviceIntent = new Intent(this, RestoreService.class);
                                serviceIntent.putExtra("extra_pref_type", 6);
                                serviceIntent.putExtra("extra_pref_update", true);
                                serviceIntent.putExtra("extra_status", true);
                                startService(serviceIntent);
                            } else {
                                long oldestTimeStamp = getOldestWorkoutTimeInCloud(getApplicationContext());
                                // User case: acts only when the oldest cloud workout time is known
                                // and a user workout restore is still at 1.
                                if (oldestTimeStamp > 0 && getRestorePrefStatus(getApplicationContext(),
                                        "com.motorola.omni.Pref.USER_FITNESS_RESTORE_STATUS")
                                        == 1) {
                                    // The empty range already reached the oldest cloud workout, so
                                    // the search ends as complete. Example: oldest 1000 and range
                                    // start 900 completes; a start of 5000 steps further back.
                                    if (restoredTimeStamp > 0 && restoredTimeStamp <= oldestTimeStamp) {
                                        setRestorePrefStatus("com.motorola.omni.Pref.USER_FITNESS_RESTORE_STATUS",
                                                2);
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(
                                                "com.motorola.omni.internal.action_workouts"));
                                        if (restoredTimeStamp > 0) {
                                            setRestorePrefTime("com.motorola.omni.Pref.RESTORED_FITNESS_TIMESTAMP",
                                                    restoredTimeStamp);
                                        }
                                        setRestorePrefTime("com.motorola.omni.Pref.FITNESS_RESTORE_IN_PROGRESS_TIMESTAMP",
                                                -1);
                                        setRestorePrefTime("com.motorola.omni.Pref.FITNESS_RESTORE_IN_PROGRESS_ENDTIMESTAMP",
                                                -1);
                                    } else {
                                        // Nothing in this range, step one month further back
                                        long time;
                                        // With no stored range start, the search steps back from
                                        // the current time instead.
                                        if (restoredTimeStamp > 0) {
                                            time = restoredTimeStamp;
                                        } else {
                                            time = System.currentTimeMillis();
                                        }
                                        Calendar cal = Calendar.getInstance();
                                        cal.setTimeInMillis(time);
                                        cal.add(Calendar.MONTH, -1);
                                        long newTime = cal.getTimeInMillis();
                                        // The new start is the later of one month before the range
                                        // start and the oldest cloud time, so a request never
                                        // reaches past the oldest workout.
                                        if (newTime > oldestTimeStamp) {
                                            oldestTimeStamp = newTime;
                                        }
                                        // The user status goes back to 0 first, because
                                        // onHandleIntent ignores a workouts request while the user
                                        // status is 1.
                                        setRestorePrefStatus("com.motorola.omni.Pref.USER_FITNESS_RESTORE_STATUS",
                                                0);
                                        setRestorePrefTime("com.motorola.omni.Pref.FITNESS_RESTORE_IN_PROGRESS_TIMESTAMP",
                                                -1);
                                        setRestorePrefTime("com.motorola.omni.Pref.FITNESS_RESTORE_IN_PROGRESS_ENDTIMESTAMP",
                                                -1);
                                        // Goes through the static restore, so it needs
                                        // connectivity and the upload setting; each empty month
                                        // queues the next, until a month with workouts is found or
                                        // the oldest time is reached.
                                        restore(getApplicationContext(), "workouts", false, oldestTimeStamp, time);
                                    }
                                }
                            }
                        } else if (queryParams != null && queryParams.has("workout_req_id")) {
                            // The workouts themselves are not in this response; only the request
                            // id is saved, and the ten-minute timer bounds the wait for its
                            // result.
                            String requestId = queryParams.getString("workout_req_id");
                            saveCurrentWorkoutsRestore(getApplicationContext(), Long.valueOf(requestId));
                            startWorkoutRestoreTimer(getApplicationContext());
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                processWorkoutsResponse(null);
            }
        }
    }

    private void restoreOldestTimeInCloud(Context appContext) {
        // Upload off or a failed bind sends a type -1 failure. The fetch runs only when both
        // stored times are 0, and its result arrives later as a type 0 update.
        boolean uploadOn = SettingsManager.getInstance().isUploadOn(appContext);
        if (!uploadOn) {
            updateRestoreFailure(-1, -1, -1);
        } else {
            long oldestWellnessTimeInCloud = getOldestWellnessTimeInCloud(appContext);
            long oldestWorkoutTimeInCloud = getOldestWorkoutTimeInCloud(appContext);
            if (oldestWellnessTimeInCloud == 0 && oldestWorkoutTimeInCloud == 0) {
                if (connectToWebService()) {
                    CloudUtils.getOldestTimeInCloudForUser(appContext,
                            mWebServiceHelper.getWebService());
                } else {
                    updateRestoreFailure(-1, -1, -1);
                }
            }
        }
    }

    private void restoreWorkoutsBest(Context appContext) {
        // Bests are synced only when no local bests exist or they lack a remote entry, so bests
        // already restored are not fetched again. A parse error only logs and reports no failure.
        String oldStats = CommonUtils.getBestStats(Database.getInstance(getApplicationContext()));
        // The bind is attempted before the upload setting is read, and either failing sends a type
        // -1 failure.
        if (!connectToWebService()
                || !SettingsManager.getInstance().isUploadOn(appContext)) {
            updateRestoreFailure(-1, -1, -1);
        } else if (oldStats == null) {
            CloudUtils.syncWorkoutBests(appContext,
                    mWebServiceHelper.getWebService(),
                    1);
        } else {
            try {
                JSONObject stats = new JSONObject(oldStats);
                if (!stats.has("remote")) {
                    CloudUtils.syncWorkoutBests(appContext,
                            mWebServiceHelper.getWebService(),
                            1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        // IntentService stops itself once the queue drains, and this releases the binding made
        // through the helper built in onCreate.
        disconnectWebService();
        super.onDestroy();
    }

    protected void setRestorePrefStatus(String key, int stat) {
        // Besides storing the int, a change to the overall auto status registers the application's
        // receiver on 1 and unregisters it on 2 or 3, while 0 leaves it alone. The cast requires
        // the application object to be an OmniApplication.
        Context appContext = getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(
                "com.motorola.omni.CloudUtils.RESTORE_PREFERENCES",
                Context.MODE_PRIVATE);
        prefs.edit().putInt(key, stat).apply();
        if (key == "com.motorola.omni.Pref.AUTO_RESTORE_STATUS") {
            OmniApplication application = (OmniApplication) appContext;
            if (stat == 1) {
                application.registerReceiver();
            } else if (stat == 3
                    || stat == 2) {
                application.unregisterReceiver();
            }
        }
    }

    protected void setRestorePrefTime(String key, long time) {
        // Uses apply like the status writer, so later reads in the same process see the value at
        // once.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "com.motorola.omni.CloudUtils.RESTORE_PREFERENCES",
                Context.MODE_PRIVATE);
        prefs.edit().putLong(key, time).apply();
    }

    private void restoreOmniDaily(Context context,
                                  boolean isAutoRestore, boolean ignoreRestoreVersion, long startTs, long endTs) {
        // Four cases: an auto run that is offline, unbound or has upload off resets auto steps to
        // 0 and fails the whole run; an auto run in state 0 or 3 sends a type 1 request; a user
        // request while auto steps are at 1 resets the user status to 0; any other user request is
        // sent or fails as type 1.
        Date temp = new Date();
        if (isAutoRestore) {
            if (!Utils.isOnline(context)
                    || !connectToWebService()
                    || !SettingsManager.getInstance().isUploadOn(context)) {
                setRestorePrefStatus("com.motorola.omni.Pref.AUTO_STEPS_RESTORE_STATUS",
                        0);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                        "com.motorola.omni.internal.action_steps"));
                setRestorePrefStatus("com.motorola.omni.Pref.AUTO_RESTORE_STATUS",
                        3);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                        "com.motorola.omni.internal.action_auto_restore_status"));
                return;
            }
            int status = getRestorePrefStatus(context,
                    "com.motorola.omni.Pref.AUTO_STEPS_RESTORE_STATUS");
            if (status == 0
                    || status == 3) {
                temp.setTime(startTs);
                temp.setTime(endTs);
                setRestorePrefStatus("com.motorola.omni.Pref.AUTO_STEPS_RESTORE_STATUS",
                        1);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                        "com.motorola.omni.internal.action_steps"));

                CloudUtils.restoreData(context,
                        mWebServiceHelper.getWebService(),
                        1,
                        ignoreRestoreVersion, startTs, endTs);
            }
        } else if (isStepsAutoRestoreInProgress(context)) {
            setRestorePrefStatus("com.motorola.omni.Pref.USER_STEPS_RESTORE_STATUS",
                    0);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                    "com.motorola.omni.internal.action_steps"));
        } else {
            temp.setTime(startTs);
            temp.setTime(endTs);
            // For a user request the bind is the only check here, because onHandleIntent already
            // checked connectivity and the static restore checked the upload setting.
            if (connectToWebService()) {
                CloudUtils.restoreData(context,
                        mWebServiceHelper.getWebService(),
                        1,
                        ignoreRestoreVersion, startTs, endTs);
            } else {
                Log.e(LOGTAG, "failed to bind to web service");
                // The failure carries the range, so updateStepsPreferences marks the started user
                // steps status 3 and checks in the range length as the duration.
                updateRestoreFailure(1, startTs, endTs);
            }
        }
    }

    public void saveCurrentWorkoutsRestore(Context context, long requestId) {
        // -1 is the no-request value that getCurrentWorkoutsRestore returns by default; a real id
        // comes from the server's workout_req_id.
        SharedPreferences prefs = context.getSharedPreferences("com.motorola.omni.CloudUtils.RESTORE_PREFERENCES", Context
                .MODE_PRIVATE);
        prefs.edit().putLong("com.motorola.omni.Pref.CURRENT_WORKOUT_REQUEST", requestId).apply();
    }

    private boolean connectToWebService() {
        // Returns false when connectSync throws IllegalAccessException, and callers treat false as
        // a failed restore.
        boolean connected = false;
        try {
            connected = mWebServiceHelper.connectSync();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return connected;
    }

    private void disconnectWebService() {
        try {
            mWebServiceHelper.disconnect();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private void updateRestoreFailure(int type, long startTs, long endTs) {
        // The failure is reported through the queue instead of directly, so it runs after the
        // current intent finishes; type -1 fails the whole auto restore, and type 1 fails started
        // steps statuses.
        Intent serviceIntent = new Intent(this, RestoreService.class);
        serviceIntent.putExtra("extra_status", false);
        serviceIntent.putExtra("extra_pref_type", type);
        serviceIntent.putExtra("extra_pref_update", true);
        serviceIntent.putExtra("extra_start_time", startTs);
        serviceIntent.putExtra("extra_end_time", endTs);
        startService(serviceIntent);
    }

    private static class RestoreTimerTask extends TimerTask {
        /**
         * Holds only the application context, and only weakly, so a pending timer does not keep it
         * alive.
         */
        private WeakReference<Context> mContextRef = null;

        private RestoreTimerTask(Context context) {
            mContextRef = new WeakReference<>(context.getApplicationContext());
        }

        @Override
        public void run() {
            Context context = mContextRef.get();
            // A reference that has been cleared skips the cancel, and the started statuses stay as
            // they were.
            if (context != null) {
                RestoreService.cancelRestore(context);
            }
        }
    }
}
