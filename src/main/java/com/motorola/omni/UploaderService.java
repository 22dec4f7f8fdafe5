/*
 * Uploads the day's fitness data to a web service once a day and retries failed uploads.
 * configureUploads sets or clears an alarm whose intent has no action. When that alarm fires,
 * onHandleIntent uploads and reschedules: for the next night after success, or an hour later after
 * failure. The static helpers share preferences that hold the next upload time, the retry count
 * and a daily-failed flag, and tryFailedUploads uses these to start a RETRY_UPLOADS pass. A
 * DELETE_WORKOUT intent removes one workout remotely and resyncs bests.
 */
package com.motorola.omni;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.motorola.blur.service.blur.IMMApiWebService;
import com.motorola.omni.debug.FeedbackManager;
import com.motorola.omni.fitness.WorkoutManager;

import java.util.Calendar;

public class UploaderService extends IntentService {
    private static final String LOGTAG = UploaderService.class.getSimpleName();

    public UploaderService() {
        // Name the worker thread
        super(UploaderService.class.getName());
    }

    /**
     * Every call uses the same component, no action and request code 0, so it yields a matching
     * PendingIntent. That lets scheduleUpload and cancelUpload cancel the earlier alarm.
     */
    private static PendingIntent getScheduleIntent(Context context) {
        Intent schedIntent = new Intent(context, UploaderService.class);
        int requestCode = 0;
        PendingIntent stepSync = PendingIntent.getService(context,
                requestCode,
                schedIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return stepSync;
    }

    public static void tryFailedUploads(Context context) {
        // A retry runs only while a future upload is still scheduled and the last daily run gave
        // up after its retries.
        if (isUploadScheduled(context) && getDailyUploadFailed(context)) {
            Intent retryIntent = new Intent(context, UploaderService.class);
            retryIntent.setAction("com.motorola.omni.UploaderService.RETRY_UPLOADS");
            context.startService(retryIntent);
        }
    }

    /**
     * With forceRetry, the next upload is set one hour ahead and the retry is counted. After three
     * counted retries it falls back to the next nightly slot and marks the day as failed. Trace:
     * failures raise the count 0 to 1 to 2 to 3, each with an hourly retry. A fourth failure sees
     * 3 and schedules the next night, which resets the count to 0.
     */
    private static void scheduleUpload(Context context, boolean forceRetry) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Calendar scheduleTime = Calendar.getInstance();
        if (forceRetry) {
            int retryCount = sharedPref.getInt("com.motorola.omni.Pref.UploaderService.RETRY_COUNT", 0);
            if (retryCount >= 3) {
                scheduleUpload(context, false);
                setDailyUploadFailed(context, true);
                return;
            }
            sharedPref.edit().putInt("com.motorola.omni.Pref.UploaderService.RETRY_COUNT", ++retryCount).apply();
            //schedule for 1 hour later
            scheduleTime.add(Calendar.HOUR_OF_DAY, 1);
        } else {
            sharedPref.edit().putInt("com.motorola.omni.Pref.UploaderService.RETRY_COUNT", 0).apply();
            //for next day, at a random minute between 00:10 and 00:20
            scheduleTime.set(Calendar.HOUR_OF_DAY, 0);
            // Math.random returns a value in [0, 1), so the minute is 10 to 19.
            scheduleTime.set(Calendar.MINUTE, (int) (10 + Math.random() * 10));
            scheduleTime.set(Calendar.SECOND, 0);
            scheduleTime.set(Calendar.MILLISECOND, 0);
            // A day is always added, so even a call at 00:05 schedules the following night, not
            // the slot a few minutes away.
            scheduleTime.add(Calendar.DAY_OF_MONTH, 1);
        }

        long schedInMillis = scheduleTime.getTimeInMillis();

        //Now schedule next upload
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent stepsSync = getScheduleIntent(context);
        // Cancelling first leaves at most one pending upload alarm.
        alarmManager.cancel(stepsSync); // remove any previous
        // RTC_WAKEUP wakes the device so the upload runs on time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, schedInMillis, stepsSync);
        //Store future schedule time for any check later
        sharedPref.edit().putLong("com.motorola.omni.Pref.UploaderService.UPLOAD_TIME", schedInMillis).apply();
    }

    private static void handleUploadStatus(Context context, boolean uploadStatus) {
        // A failed upload leaves the flag unchanged. Only scheduleUpload sets it, once the retries
        // run out.
        if (uploadStatus) setDailyUploadFailed(context, false);
    }

    private static void setDailyUploadFailed(Context context, boolean isFailed) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putBoolean("com.motorola.omni.UploaderService.UPLOAD_FAILED", isFailed).apply();
        // This is called with true whether the flag is being set or cleared.
        Utils.enableJobScheduler(context, true);
    }

    public static boolean getDailyUploadFailed(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean uploadFailed = sharedPref.getBoolean("com.motorola.omni.UploaderService.UPLOAD_FAILED", false);
        return uploadFailed;
    }

    private static boolean isUploadScheduled(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        long schedTime = sharedPref.getLong("com.motorola.omni.Pref.UploaderService.UPLOAD_TIME", 0);
        // A stored time of 0, as after cancelUpload, or a time already passed counts as not
        // scheduled.
        return schedTime > System.currentTimeMillis();
    }

    private static void cancelUpload(Context context) {
        //sanity : cancel upload and failed upload schedule
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getScheduleIntent(context));
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Zeroing the time makes isUploadScheduled false, so tryFailedUploads stops retrying and a
        // later enable schedules afresh.
        sharedPref.edit().putLong("com.motorola.omni.Pref.UploaderService.UPLOAD_TIME", 0).apply();
    }

    /**
     * On a system boot the schedule is always rebuilt, because alarms do not survive a reboot
     * while the stored time may still lie in the future. Otherwise an existing future schedule is
     * kept.
     */
    public static void configureUploads(Context context, boolean enable, boolean isSystemBoot) {
        if (enable) {
            // initialise upload only on either a system boot or if schedule is not set
            if (isSystemBoot || !isUploadScheduled(context))
                scheduleUpload(context, false);
        } else {
            cancelUpload(context);
            setDailyUploadFailed(context, false);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * This is the part that does the work asynchronously
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();

        // A RETRY_UPLOADS pass runs a non-normal upload and does not reschedule. When it fails, it
        // calls Utils.enableJobScheduler with false instead.
        if ("com.motorola.omni.UploaderService.RETRY_UPLOADS".equals(intent.getAction())) {
            boolean uploadStatus = tryUploads(false);
            Log.e(LOGTAG, "retrying uploads status:" + uploadStatus);
            handleUploadStatus(context, uploadStatus);
            if (!uploadStatus) {
                Log.e(LOGTAG, "retry upload failed, schedule a retry later");
                Utils.enableJobScheduler(context, false);
            }
        } else if ("com.motorola.omni.UploaderService.DELETE_WORKOUT".equals(intent.getAction())) {
            long timeStamp = intent.getLongExtra("com.motorola.omni.UploaderService.DELETE_WORKOUT_EXTRA", 0);
            deleteAndComputeBests(timeStamp);
        } else {
            // An intent with no action, as from the scheduled alarm, runs a normal upload followed
            // by rescheduling.
            boolean uploadStatus = tryUploads(true);
            handleUploadStatus(context, uploadStatus);
            //reschedule with a bit of delay if current trial erred out
            scheduleUpload(context, uploadStatus ? false : true);
        }
    }

    /**
     * Bests are recomputed only when the remote delete succeeds. The connection is closed only on
     * the connected path, and a bind failure is just logged.
     */
    private void deleteAndComputeBests(long timeStamp) {
        WebServiceHelper wsHelper = new WebServiceHelper(this, WebServiceHelper.ConnectMode.SYNC);
        try {
            boolean connected = wsHelper.connectSync();
            if (connected) {
                IMMApiWebService wsApi = wsHelper.getWebService();
                if (CloudUtils.deleteWorkout(getApplicationContext(), wsApi, timeStamp))
                    CloudUtils.syncWorkoutBests(getApplicationContext(), wsApi, 1);
                wsHelper.disconnect();
            } else {
                Log.e(LOGTAG, "binding to web service failed");
            }
        } catch (IllegalAccessException e) {
            Log.e(LOGTAG, "failed to bind to web service", e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private boolean tryUploads(boolean isNormalUpload) {
        // When offline, no attempt is made and false is returned.
        boolean isSuccess = Utils.isOnline(this);
        if (isSuccess) {
            Context context = getApplicationContext();
            WebServiceHelper wsHelper = new WebServiceHelper(context, WebServiceHelper.ConnectMode.SYNC);
            boolean connected = false;
            try {
                connected = wsHelper.connectSync();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            }
            if (connected) {
                IMMApiWebService wsApi = wsHelper.getWebService();

                // upload steps data before uploading user averages
                boolean isStepDataUploaded =
                        CloudUtils.uploadStepsData(context, wsApi, isNormalUpload);
                boolean isPassiveDataUploaded =
                        CloudUtils.uploadPassiveData(context, wsApi, isNormalUpload);
                boolean isAveragesDataUploaded =
                        CloudUtils.uploadAverages(context, wsApi, isNormalUpload);
                // upload any workout summary or details, delete any workouts, sync any bests
                boolean isWorkoutDataUploaded =
                        CloudUtils.uploadWorkoutData(context, wsApi, isNormalUpload);
                boolean workoutDeleted =
                        CloudUtils.deleteWorkouts(context, wsApi);
                // Stays true when bests are pulled after a delete, because that call's result is
                // not checked.
                boolean isWorkoutBestsSynced = true;
                // After a deletion that needs bests restored, bests are fetched from the service.
                // Otherwise the local bests are uploaded.
                if (workoutDeleted && WorkoutManager.getInstance(context).getRestoreBestsDelete()) {
                    CloudUtils.syncWorkoutBests(context, wsApi, 1);
                } else {
                    isWorkoutBestsSynced =
                            CloudUtils.uploadWorkoutBests(context, wsApi, isNormalUpload);
                }

                // callback for workout feedback
                FeedbackManager.getInstance(context).handleUploadFeedback();
                UserProfileService.start(this);
                // Every step above runs even if an earlier one failed. The pass succeeds only if
                // all six report success.
                isSuccess =
                        isStepDataUploaded && isPassiveDataUploaded && isAveragesDataUploaded
                                && isWorkoutDataUploaded && workoutDeleted && isWorkoutBestsSynced;
                try {
                    wsHelper.disconnect();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(LOGTAG, "failed to bind to web service");
                //binding failed, treat it as a failed upload
                isSuccess = false;
            }
        } else {
            Log.e(LOGTAG, "Data connectivity is not available");
        }
        return isSuccess;
    }
}
