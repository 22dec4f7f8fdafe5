/*
 * Uploads locally stored workouts to the UA SDK as a background IntentService. The static
 * uploadWorkoutToUA starts the service only while ThirdPartyUtils reports UA authentication. Each
 * intent then sets up the SDK once and reads the pending workouts from the Database. For each
 * workout it builds one UA Workout from the stored time, steps, calorie, heart-rate, distance, GPS
 * and pace plots, creates it, and removes it from the pending list on success. The mTotalDistance
 * field is shared: buildWorkoutDistance writes it and buildWorkoutPace reads it, so distance must
 * be built before pace. An authentication failure clears the stored login and posts a notification
 * that leads back to UaAuthActivity.
 */
package com.motorola.omni.thirdparty.ua;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.omni.Database;
import com.motorola.omni.R;
import com.motorola.omni.Utils;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.fitness.WorkOutsDBObject;
import com.motorola.omni.thirdparty.ThirdPartyUtils;
import com.ua.sdk.Ua;
import com.ua.sdk.UaException;
import com.ua.sdk.activitytype.ActivityTypeRef;
import com.ua.sdk.internal.UaProviderImpl;
import com.ua.sdk.internal.net.v7.UrlBuilderImpl;
import com.ua.sdk.privacy.Privacy;
import com.ua.sdk.workout.Workout;
import com.ua.sdk.workout.WorkoutBuilder;
import com.ua.sdk.workout.WorkoutManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class UAUploadService extends IntentService {

    private static final String TAG = "UAUploadService";

    /**
     * The same id and secret are passed both to the Ua builder and to the UaProviderImpl in
     * initUA.
     */
    static final String UA_CLIENT_ID = "YOUR_UA_CLIENT_ID";
    static final String UA_CLIENT_SECRET = "YOUR_UA_CLIENT_SECRET";


    /**
     * Total of the positive distance increments for the workout being built. buildWorkoutDistance
     * resets and fills it, then buildWorkoutPace reads it. It is 0 when the workout has no usable
     * distance plot, and pace aggregates are then skipped.
     */
    private double mTotalDistance = 0;

    /**
     * Returned by the provider's overridden getUrlBuilder, so the SDK always uses this service's
     * instance.
     */
    UrlBuilderImpl urlBuilderImpl;

    /**
     * Created lazily by initUA and reused for later intents while this service instance is alive.
     */
    Ua ua;
    WorkoutManager uaWorkoutManager;


    public UAUploadService() {

        super(TAG);
    }

    /**
     * Entry point for callers. When UA is not authenticated, getServiceIntent returns null and
     * nothing is started. The extra value 1 is the only request type that onHandleIntent acts on.
     */
    static public void uploadWorkoutToUA(Context context) {

        Intent intent = getServiceIntent(context);

        if (intent != null) {
            intent.putExtra("upload_request", 1);
            context.startService(intent);
        }
    }

    /**
     * Returns null unless ThirdPartyUtils reports UA authentication. handleUaUploadError clears
     * that flag, so after an auth failure no further uploads start until the user logs in again.
     */
    static private Intent getServiceIntent(Context context) {

        return (ThirdPartyUtils.isUaAuthenticated(context)) ?
                new Intent(context, UAUploadService.class) : null;

    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. The order is: online check,
     * SDK setup, dispatch on the request type, then the job-scheduler call.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (!Utils.isOnline(getApplicationContext())) {
                Log.e(TAG,"Not online, will be uploaded later");
                // Called on both the offline path and the normal path. Workouts are only removed
                // from the pending list after a successful upload, so the ones skipped here stay
                // queued for a later run.
                Utils.enableJobScheduler(this, false);
                return;
            }

            initUA();

            // A missing extra reads as -1 and falls to the default branch.
            int uaRequestType = intent.getIntExtra("upload_request", -1);
            switch (uaRequestType) {
                case 1:
                    uploadWorkouts();
                    break;

                default:
                    Log.e(TAG,"Invalid request!!");
                    break;
            }

            // Reached even when uploadWorkouts returns early because the device went offline
            // partway through the list.
            Utils.enableJobScheduler(this, false);
        }
    }

    private void initUA() {

        // Rebuilds the SDK when either field is null. The anonymous provider reads urlBuilderImpl
        // at call time, so the field must be set before build() runs.
        if (ua == null || urlBuilderImpl == null) {
            urlBuilderImpl = new UrlBuilderImpl();
            //Creates a new UA SDK instance
            ua = Ua.getBuilder()
                    .setClientId(UA_CLIENT_ID)
                    .setClientSecret(UA_CLIENT_SECRET)
                    .setContext(getApplicationContext())
                    .setProvider(new UaProviderImpl(UA_CLIENT_ID, UA_CLIENT_SECRET, getApplicationContext(), false) {
                        @Override
                        public UrlBuilderImpl getUrlBuilder() {
                            return UAUploadService.this.urlBuilderImpl;
                        }
                    })
                    .setDebug(false)
                    .build();
            // uploadWorkout uses this manager for every builder and create call, so initUA must
            // run before uploadWorkouts.
            uaWorkoutManager = ua.getWorkoutManager();
        }
    }


    /**
     * Loads only the workouts on the UA pending list. Each one is uploaded in turn while
     * checkinHlpr counts the results.
     */
    private void uploadWorkouts() {
        Database database = Database.getInstance(this);
        List<WorkOutsDBObject> workoutList = CommonUtils.getAllWorkOuts(
                getApplicationContext(), database, ThirdPartyUtils.getUaPendingList(getApplicationContext()));

        // A null list means nothing is uploaded and no check-in happens.
        if (workoutList == null) {
            return;
        }

        // Sized to the full list, so the check-in fires only after every workout has reported a
        // result.
        UACheckinHelper checkinHlpr = new UACheckinHelper(workoutList.size());

        for (WorkOutsDBObject workoutObj : workoutList) {
            // Connectivity is checked again before each workout. Stopping here leaves the helper's
            // count above zero, so no check-in is sent for this run.
            if (!Utils.isOnline(getApplicationContext())) {
                Log.e(TAG,"Not online, will be uploaded later");
                return;
            }
            uploadWorkout(workoutObj, checkinHlpr);
        }
    }

    /**
     * Counts down the workouts of one run and records the successes in a single check-in. Example:
     * with 3 workouts of which 2 succeed, the third call brings totalCount to 0 and checks in with
     * successCount 2. If all 3 fail, no check-in happens.
     */
    class UACheckinHelper {
        private int totalCount = 0;
        private int successCount = 0;

        public UACheckinHelper(int totalCount) {
            this.totalCount = totalCount;
        }

        // status 0 means the workout was uploaded successfully
        public void setWorkoutProcessed(int status) {
            // totalCount counts down whatever the status is. Any status other than 0 counts as a
            // failure.
            totalCount--;
            if (status == 0) {
                successCount++;
            }

            // Requires at least one success, so a run in which every upload fails sends nothing.
            if (totalCount == 0 && successCount > 0) {
                ThirdPartyUtils.checkin(UAUploadService.this,
                        getResources().getString(R.string.uarecord),
                        1, successCount);

            }

        }
    }


    /**
     * Builds one UA Workout from a stored workout and creates it through the SDK. A created
     * workout updates the latest-upload markers and leaves the pending list. A null result or a
     * UaException becomes a failure passed to handleUaUploadError, and the workout stays pending.
     */
    private void uploadWorkout(WorkOutsDBObject workoutObj, UACheckinHelper checkinHlpr) {

        UaException uaException = null;
        // The workout's id is the key used for the latest-uploaded marker and for removal from the
        // pending list.
        long uaUploadedWkTimestamp = workoutObj.id;

        // keyTimes is stored as a bracketed, comma-separated list of millisecond timestamps.
        // Removing the brackets and splitting on commas gives the workout start at index 0,
        // followed by pause/resume pairs that buildWorkoutTime reads.
        String keyTimes = workoutObj.keyTimes.replace("[", "").replace("]", "");
        String keyTimesList[] = keyTimes.split(",");

        long endWorkoutTimestamp = workoutObj.timeStamp;
        // The start comes from the first key time and the end from the record's timeStamp. Every
        // build step below drops plot points outside this range.
        long startWorkoutTimestamp = Long.parseLong(keyTimesList[0].trim());

        // An inout value of 0 selects the indoor name and activity type 25. Any other value keeps
        // the outdoor defaults.
        boolean isIndoor = (workoutObj.inout == 0);

        String workoutName = getResources().getString(R.string.ua_outdoor_workout_name);
        int activityTypeId = 16; //UA activity type for outdoor workouts, 25 for indoor ones
        if (isIndoor) {
            activityTypeId = 25;
            workoutName = getResources().getString(R.string.ua_indoor_workout_name);
        }

        WorkoutBuilder builder = uaWorkoutManager.getWorkoutBuilderCreate();

        //Assign workout notes as workout time using start and end time.
        builder.setNotes(getWorkoutNotes(startWorkoutTimestamp, endWorkoutTimestamp));

        //Assign workout activity Name using type and location.
        builder.setName(workoutName);

        // The create time is the moment of upload, not the workout start. The start time is set in
        // buildWorkoutTime.
        builder.setCreateTime(new Date(System.currentTimeMillis()));

        //Source describes where the workout came from.
        builder.setSource(getResources().getString(R.string.ua_datasource));

        //Privacy level of the uploaded workout.
        builder.setPrivacy(Privacy.Level.PRIVATE);

        ActivityTypeRef activityTypeRef = ActivityTypeRef.getBuilder()
                .setActivityTypeId(String.valueOf(activityTypeId))
                .build();
        builder.setActivityType(activityTypeRef);


        buildWorkoutTime(builder, workoutObj, startWorkoutTimestamp, endWorkoutTimestamp, keyTimesList);

        buildWorkoutSteps(builder, workoutObj, startWorkoutTimestamp, endWorkoutTimestamp);

        buildWorkoutEnergyBurnt(builder, workoutObj, startWorkoutTimestamp, endWorkoutTimestamp);

        buildWorkoutHeartRate(builder, workoutObj, startWorkoutTimestamp, endWorkoutTimestamp);

        // Must stay ahead of buildWorkoutPace, which reads the mTotalDistance this call computes.
        buildWorkoutDistance(builder, workoutObj, startWorkoutTimestamp, endWorkoutTimestamp);

        buildWorkoutLocation(builder, workoutObj, startWorkoutTimestamp, endWorkoutTimestamp);

        buildWorkoutPace(builder, workoutObj, startWorkoutTimestamp, endWorkoutTimestamp);

        Workout workout = builder.build();

        try {
            Workout createdWorkout = uaWorkoutManager.createWorkout(workout);
            // A null result is treated the same as a thrown UaException: a codeless exception is
            // created so the failure path below runs.
            if (createdWorkout == null) {
                uaException = new UaException();
            } else {
                // The success is counted before the bookkeeping calls, so on the last workout the
                // check-in happens before its removal from the pending list.
                checkinHlpr.setWorkoutProcessed(0);

                ThirdPartyUtils.setUaLatestUploadedWorkout(
                        getApplicationContext(), uaUploadedWkTimestamp);
                ThirdPartyUtils.setUaLatestUploadTime(
                        getApplicationContext(), System.currentTimeMillis());

                // Removal only on success is what makes failed or skipped workouts retry on a
                // later run.
                ThirdPartyUtils.removeFromUaPendingList(
                        getApplicationContext(), uaUploadedWkTimestamp);
            }
        } catch (UaException e) {
            uaException = e;
        }

        if (uaException != null) {
            checkinHlpr.setWorkoutProcessed(-1);
            handleUaUploadError(uaException);
        }
    }

    /**
     * Formats the start and end as "MM/dd/yy HH:mm", using the default locale and time zone, and
     * joins them with " - ".
     */
    private String getWorkoutNotes(long startWorkoutTimestamp, long endWorkoutTimestamp) {

        SimpleDateFormat workoutTiming =
                new SimpleDateFormat("MM/dd/yy HH:mm");

        return workoutTiming.format(new Date(startWorkoutTimestamp)) + " - " +
                workoutTiming.format(new Date(endWorkoutTimestamp));
    }
    /**
     * Only NOT_AUTHENTICATED changes state. It notifies the user, logs out of the SDK with a
     * callback that does nothing, and sets the stored flags so that getServiceIntent refuses
     * further uploads until the user reconnects. Network errors and all other errors are only
     * logged.
     */
    private void handleUaUploadError(UaException uaException) {

        if (uaException.getCode() == UaException.Code.NOT_AUTHENTICATED) {
            notifyUaAuthReLogin();

            ua.logout(new Ua.LogoutCallback() {
                @Override
                public void onLogout(UaException e) {
                }
            });

            ThirdPartyUtils.setUaAuthenticated(getApplicationContext(), false);
            ThirdPartyUtils.setUaReconnectReqd(getApplicationContext(), true);
        } else if (uaException.getCode() == UaException.Code.NETWORK) {
            Log.e(TAG, "UA Upload error: " + uaException.getMessage());
        } else {
            Log.e(TAG, "UA Upload error: " + uaException.getMessage());
        }
    }

    /**
     * Cancelling and then posting with the same tag and id replaces any earlier re-login
     * notification, so at most one is shown. Tapping it opens the login activity through
     * getUaAuthPendingIntent.
     */
    @TargetApi(21)
    private void notifyUaAuthReLogin() {
        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNM.cancel(TAG, -559035650);

        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(getText(R.string.ua_login_notify_title))
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setOngoing(false)
                .setSmallIcon(R.drawable.icon_notification_status_bar_moto_body)
                .setStyle(new Notification.BigTextStyle().bigText(getString(R.string.ua_login_notify_detail)))
                .setPriority(Notification.PRIORITY_HIGH);

        // setColor and setLocalOnly are applied only on Lollipop or later. Older devices get the
        // notification without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(getResources().getColor(R.color.feedback_notif_color));
            builder.setLocalOnly(true);
        }

        builder.setContentIntent(getUaAuthPendingIntent());

        Notification notificationObj = builder.build();
        mNM.notify(TAG, -559035650, notificationObj);
    }

    /**
     * FLAG_CANCEL_CURRENT with request code 1 cancels any earlier pending intent with the same
     * request code, so the ua_login_request extra is always current.
     */
    private PendingIntent getUaAuthPendingIntent() {
        Intent notifyIntent = new Intent(this, UaAuthActivity.class);
        notifyIntent.putExtra("ua_login_request", true);
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(
                this,
                1,
                notifyIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        return notifyPendingIntent;
    }

    /**
     * Sets the start time, the time zone and two durations in seconds. The first is end minus
     * start and the second is the stored duration. Pause and resume key times become timer-stop
     * events.
     */
    private void buildWorkoutTime(WorkoutBuilder builder,
                                  WorkOutsDBObject workOutsDBObject,
                                  long startWorkoutTimestamp,
                                  long endWorkoutTimestamp,
                                  String keyTimesList[]) {

        // Clamps an end before the start, so the active time is 0 instead of negative.
        if (endWorkoutTimestamp < startWorkoutTimestamp) {
            endWorkoutTimestamp = startWorkoutTimestamp;
        }

        long activeTime = endWorkoutTimestamp - startWorkoutTimestamp;
        long totalTime = workOutsDBObject.duration;

        //set the total and time zone
        builder.setStartTime(new Date(startWorkoutTimestamp))
                .setTotalTime(milliToSec(activeTime), milliToSec(totalTime))
                .setTimeZone(TimeZone.getDefault());

        //Marking pause and resume events for the workout to obtain idle time
        if (keyTimesList.length > 2) {
            // Pairs are read as (pause, resume) starting at index 1, and the bound keeps i + 1
            // inside the array. A trailing unpaired key time is ignored.
            for (int i = 1; i < keyTimesList.length - 1; i += 2) {
                long pauseTimestamp = Long.parseLong(keyTimesList[i].trim());
                long resumeTimestamp = Long.parseLong(keyTimesList[i + 1].trim());

                // Example: key times 1000, 61000 and 91000 give one stop event at 60.0 s lasting
                // 30.0 s.
                long timeDiffFromWkStart = pauseTimestamp - startWorkoutTimestamp;

                long pauseDuration = resumeTimestamp - pauseTimestamp;

                builder.addTimerStopEvent(milliToSec(timeDiffFromWkStart),
                        milliToSec(pauseDuration));
            }
        }
    }

    /**
     * The steps plot holds "timestamp|cumulative steps" entries. Each in-range rise over the last
     * accepted value becomes a steps event for that interval, and the sum of the rises becomes the
     * steps total.
     */
    private void buildWorkoutSteps(WorkoutBuilder builder,
                                   WorkOutsDBObject workOutsDBObject,
                                   long startWorkoutTimestamp,
                                   long endWorkoutTimestamp) {

        if (!TextUtils.isEmpty(workOutsDBObject.plotSteps)) {

            String stepsPlotSplit[] = CommonUtils.getPlotValues(getApplicationContext(), workOutsDBObject.plotSteps);

            // prevSteps starts at 0, so the first accepted point counts its whole cumulative value
            // as its interval.
            int totalSteps = 0, currIntervalSteps = 0, prevSteps = 0;

            for (String stepsWithTime : stepsPlotSplit) {

                String stepsTimePair[] = stepsWithTime.split("\\|");

                long stepTimeStamp = 0;
                int currSteps = 0;
                try {
                    stepTimeStamp = Long.parseLong(stepsTimePair[0]);
                    currSteps = Integer.parseInt(stepsTimePair[1]);

                    if (stepTimeStamp < startWorkoutTimestamp || stepTimeStamp > endWorkoutTimestamp) {
                        continue;
                    }

                    // Example: cumulative 100, 250, 250 and 400 give intervals 100, 150, skipped
                    // and 150, for a total of 400. A drop or a repeat is skipped without updating
                    // prevSteps, so later points are still measured against the highest accepted
                    // value.
                    currIntervalSteps = currSteps - prevSteps;

                    //Even if one of the intermediate entries is missing, last entry
                    //shows the total number of steps that will be uploaded.

                    if (currIntervalSteps <= 0) {
                        continue;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

                long timeDiffFromWkStart = stepTimeStamp - startWorkoutTimestamp;

                //Record the steps for this interval
                builder.addStepsEvent(milliToSec(timeDiffFromWkStart), currIntervalSteps);

                // prevSteps is updated only for accepted points. Out-of-range, unparsable and
                // non-increasing entries never move the baseline.
                prevSteps = currSteps;

                totalSteps += currIntervalSteps;
            }
            builder.setStepsTotal(totalSteps);
        }
    }

    /**
     * The distance plot holds "timestamp|cumulative distance" entries. The filtering works as for
     * steps, but each event records the cumulative distance while the total adds up the interval
     * rises. The result is left in mTotalDistance for buildWorkoutPace.
     */
    private void buildWorkoutDistance(WorkoutBuilder builder,
                                      WorkOutsDBObject workOutsDBObject,
                                      long startWorkoutTimestamp,
                                      long endWorkoutTimestamp) {

        // The reset happens before the emptiness checks, so a workout without distance data cannot
        // reuse the previous workout's total.
        mTotalDistance = 0;
        if (!TextUtils.isEmpty(workOutsDBObject.plotDistance)) {

            String distPlotSplit[] = CommonUtils.getPlotValues(
                    getApplicationContext(),
                    workOutsDBObject.plotDistance);

            // Returns with no distance events and a total of 0.
            if (distPlotSplit.length == 0) {
                //Distance entry not valid in plot so not recording empty distance plots
                return;
            }

            int currDistance = 0, currIntervalDistance = 0, prevDistance = 0;
            mTotalDistance = 0;

            for (String distWithTime : distPlotSplit) {

                String distTimePair[] = distWithTime.split("\\|");

                long distTimeStamp = 0;
                try {
                    distTimeStamp = Long.parseLong(distTimePair[0]);
                    currDistance = Integer.parseInt(distTimePair[1]);

                    if (distTimeStamp < startWorkoutTimestamp || distTimeStamp > endWorkoutTimestamp) {
                        continue;
                    }

                    // Example: cumulative 0, 400, 350 and 900 give events at 400 and 900 and a
                    // total of 900. The 0 and the 350 are skipped because they do not rise above
                    // the last accepted value.
                    currIntervalDistance = (int) (currDistance - prevDistance);

                    //Even if one of the intermediate entries is missing, last entry
                    //shows the total distance that will be uploaded.

                    if (currIntervalDistance <= 0) {
                        continue;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

                long timeDiffFromWkStart = distTimeStamp - startWorkoutTimestamp;

                //Record the cumulative distance at this point
                builder.addDistanceEvent(milliToSec(timeDiffFromWkStart), currDistance);

                prevDistance = currDistance;

                mTotalDistance += currIntervalDistance;
            }
            builder.setTotalDistance(mTotalDistance);
        }
    }

    /**
     * Adds a position event for each in-range GPS point, stored as "timestamp|latitude|longitude".
     */
    private void buildWorkoutLocation(WorkoutBuilder builder,
                                      WorkOutsDBObject workOutsDBObject,
                                      long startWorkoutTimestamp,
                                      long endWorkoutTimestamp) {
        if (!TextUtils.isEmpty(workOutsDBObject.gpsPoints)) {

            // With one entry or none, the loop below adds no positions.
            String gpsPoints[] = CommonUtils.getPlotValues(getApplicationContext(), workOutsDBObject.gpsPoints);


            double latitude = 0, longitude = 0, altitude = 0;

            // The last line of gpsPoints holds the GPS info JSON, not a point, so it is skipped.
            // Altitude is never read from the points and stays 0.
            for (int i = 0; i < gpsPoints.length - 1; i++) {

                String gpsPoint[] = gpsPoints[i].split("\\|");

                // Unlike the other plot builders, this loop has no try/catch around its parsing.
                long gpsTimeStamp = Long.parseLong(gpsPoint[0]);

                if (gpsTimeStamp < startWorkoutTimestamp || gpsTimeStamp > endWorkoutTimestamp) {
                    continue;
                }

                // The coordinates are parsed only after the time filter passes, so out-of-range
                // points are never parsed beyond their timestamp.
                latitude = Double.parseDouble(gpsPoint[1]);
                longitude = Double.parseDouble(gpsPoint[2]);

                long timeDiffFromWkStart = gpsTimeStamp - startWorkoutTimestamp;

                builder.addPositionEvent(milliToSec(timeDiffFromWkStart),
                        altitude,
                        latitude,
                        longitude);
            }
        }
    }

    /**
     * Records a speed event for each in-range positive speed and tracks the peak and the minimum.
     * Speed aggregates are set only when there is a positive peak and mTotalDistance from
     * buildWorkoutDistance is positive.
     */
    private void buildWorkoutPace(WorkoutBuilder builder,
                                  WorkOutsDBObject workOutsDBObject,
                                  long startWorkoutTimestamp,
                                  long endWorkoutTimestamp) {

        if (!TextUtils.isEmpty(workOutsDBObject.plotPace)) {

            String paceValues[] = CommonUtils.getPlotValues(getApplicationContext(), workOutsDBObject.plotPace);

            if (paceValues.length == 0) {
                //Pace entry not valid!!!
                return;
            }

            int currSpeed = 0;
            double peakSpeed = 0, minimumSpeed = 0;
            for (String paceWithTime : paceValues) {

                String speedTimPair[] = paceWithTime.split("\\|");

                long speedTimeStamp = 0;
                try {
                    speedTimeStamp = Long.parseLong(speedTimPair[0]);
                    currSpeed = Integer.parseInt(speedTimPair[1]);

                    if (speedTimeStamp < startWorkoutTimestamp || speedTimeStamp > endWorkoutTimestamp
                            || currSpeed <= 0) {
                        continue;
                    }

                    if (currSpeed > peakSpeed) {
                        peakSpeed = currSpeed;
                    }
                    // A minimum of 0 means no value yet, so the first positive speed always
                    // becomes the minimum. Zero and negative speeds were already skipped above.
                    if (minimumSpeed == 0 || currSpeed < minimumSpeed) {
                        minimumSpeed = currSpeed;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

                long timeDiffFromWkStart = speedTimeStamp - startWorkoutTimestamp;

                //Record the speed at this point
                builder.addSpeedEvent(milliToSec(timeDiffFromWkStart),
                        currSpeed);
            }

            // Average speed is distance per second of duration, e.g. 5000 over 1,800,000 ms
            // gives 5000 / 1800 = 2.78. The mTotalDistance check skips workouts without distance.
            if (peakSpeed > 0 && mTotalDistance > 0) {
                // The divisor is the stored duration in seconds. The distance itself comes from
                // the earlier buildWorkoutDistance call.
                Log.e(TAG, "pace average: " + (mTotalDistance / milliToSec(workOutsDBObject.duration)));
                builder.setSpeedAggregates(peakSpeed,
                        minimumSpeed,
                        mTotalDistance / milliToSec(workOutsDBObject.duration));
            } else {
                Log.e(TAG, "Pace plots having all 0, ignoring pace upload!!!");
            }
        }
    }

    /**
     * Records a heart-rate event for each in-range non-zero reading, then sets the max, min and
     * integer average. With no such readings, all three aggregates are 0.
     */
    private void buildWorkoutHeartRate(WorkoutBuilder builder,
                                       WorkOutsDBObject workOutsDBObject,
                                       long startWorkoutTimestamp,
                                       long endWorkoutTimestamp) {

        if (!TextUtils.isEmpty(workOutsDBObject.plotHR)) {

            float minHRate = 0;
            float maxHRate = 0;
            float totalHRate = 0;
            int numHRateEntries = 0;


            String hrPlotSplit[] =
                    CommonUtils.getPlotValues(getApplicationContext(), workOutsDBObject.plotHR);

            for (String hrTimePair : hrPlotSplit) {

                String hrWithTime[] = hrTimePair.split("\\|");

                long hrTimeStamp = 0;
                int currHR = 0;

                try {
                    hrTimeStamp = Long.parseLong(hrWithTime[0].trim());
                    currHR = Integer.parseInt(hrWithTime[1].trim());

                    if (hrTimeStamp < startWorkoutTimestamp || hrTimeStamp > endWorkoutTimestamp) {
                        continue;
                    }

                    // While no reading has been accepted, the minimum is reset to each in-range
                    // value. A leading 0 is therefore replaced by the first non-zero reading.
                    if (numHRateEntries == 0) {
                        minHRate = currHR;
                    }

                    // Zero readings add no event, are left out of the total and do not raise the
                    // count, so they do not pull the average down.
                    if (currHR == 0) {
                        continue; //Not updating for 0 HR values...
                    }

                    totalHRate += currHR;

                    if (currHR > maxHRate) {
                        maxHRate = currHR;
                    }

                    if (currHR < minHRate) {
                        minHRate = currHR;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception!!!");
                    e.printStackTrace();
                    continue;
                }

                long timeDiffFromWkStart = hrTimeStamp - startWorkoutTimestamp;

                //Record the heart rate at this point
                builder.addHeartRateEvent(milliToSec(timeDiffFromWkStart),
                        currHR);

                numHRateEntries++;
            }

            int avgHRate = 0;
            if (numHRateEntries > 0) {
                // The cast applies to totalHRate before the division, so the division is between
                // integers. Example: a total of 250 over 3 readings gives 83.
                avgHRate = (int) totalHRate / numHRateEntries;
            }

            builder.setHeartRateAggregates((int) maxHRate,
                    (int) minHRate,
                    avgHRate);
        }
    }

    /**
     * The calorie plot holds cumulative values. Only the positive in-range rises over the last
     * accepted value are summed, and the total is converted to joules.
     */
    private void buildWorkoutEnergyBurnt(WorkoutBuilder builder,
                                         WorkOutsDBObject workOutsDBObject,
                                         long startWorkoutTimestamp,
                                         long endWorkoutTimestamp) {

        if (!TextUtils.isEmpty(workOutsDBObject.plotCals)) {

            double peakCalorie = 0, minimumCalorie = 0, totalCalorie = 0;
            double currIntervalCal = 0, count = 0;
            int currCalorie = 0, prevCalorie = 0;

            String calorieValues[] =
                    CommonUtils.getPlotValues(getApplicationContext(), workOutsDBObject.plotCals);

            for (String calorieWithTime : calorieValues) {

                String calorieTimePair[] = calorieWithTime.split("\\|");

                long calorieTimeStamp = 0;
                try {

                    calorieTimeStamp = Long.parseLong(calorieTimePair[0]);
                    currCalorie = Integer.parseInt(calorieTimePair[1]);

                    if (calorieTimeStamp < startWorkoutTimestamp || calorieTimeStamp > endWorkoutTimestamp) {
                        continue;
                    }

                    // Example: cumulative 10, 25, 25 and 40 give rises of 10, 15, 0 (skipped) and
                    // 15, for a total of 40, which calorieToJoule turns into 167360.0.
                    currIntervalCal = currCalorie - prevCalorie;
                    if (currIntervalCal > 0) {
                        if (currCalorie > peakCalorie) {
                            peakCalorie = currCalorie;
                        }

                        if (currCalorie < minimumCalorie) {
                            minimumCalorie = currCalorie;
                        }

                        prevCalorie = currCalorie;
                        totalCalorie += currIntervalCal;
                        count++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Only the total is passed to the builder. Peak, minimum and count are computed in the
            // loop but not sent.
            builder.setMetabolicEnergyTotal(calorieToJoule(totalCalorie));
        }
    }

    /**
     * Uses 4184 joules per kilocalorie, so the plot values are treated as kilocalories.
     */
    private Double calorieToJoule(double calorie) {
        return 4184.0 * calorie;
    }

    /**
     * Floating-point division keeps fractions. For example, 1500 ms becomes 1.5.
     */
    private Double milliToSec(long milliSec) {
        return Double.valueOf((double) milliSec / 1000);
    }
}
