/*
 * Turns feedback and debug-log events into commands for a background worker service. Each handle
 * method packs its arguments into an explicit Intent for FeedbackWorkerService, tags it with an
 * action string and string-keyed extras, and starts the service; none of the work itself happens
 * here. The receiving side must use the same action names and extra keys, and several keys
 * ("device.id", "workout.id", "workout.time", "workout.stats") are shared across actions. Creating
 * an instance also queues a log cleanup command.
 */
package com.motorola.omni.debug;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.wearable.Asset;

public class FeedbackManager {

    /**
     * Process-wide instance, created by the first getInstance call.
     */
    private static FeedbackManager sMe;

    /**
     * Application context, so the long-lived instance keeps no reference to a caller's activity or
     * service.
     */
    private final Context mContext;

    /**
     * Throws, so the no-argument constructor can never produce an instance without a context.
     */
    private FeedbackManager() {
        throw new RuntimeException("illegal construction");
    }

    /**
     * Every construction queues another cleanup command, including one made directly instead of
     * through getInstance.
     */
    public FeedbackManager(Context ctx) {
        mContext = ctx.getApplicationContext();
        cleanupLogs();
    }

    /**
     * The context from the first call wins; contexts passed later are ignored once the instance
     * exists.
     */
    public static synchronized FeedbackManager getInstance(Context ctx) {
        if (sMe == null) {
            sMe = new FeedbackManager(ctx);
        }
        return sMe;
    }

    /**
     * when travels as a long extra under "workout.time", the same key that handleWorkoutFeedback
     * uses.
     */
    public void handleWorkoutCompleted(
            final String devUid, final String workoutUid, long when, final String workoutStats) {
        Intent svcIntent = new Intent(mContext, FeedbackWorkerService.class);
        svcIntent.setAction("com.motorola.omni.debug.feedback.workout.complete");
        svcIntent.putExtra("device.id", devUid);
        svcIntent.putExtra("workout.id", workoutUid);
        svcIntent.putExtra("workout.time", when);
        svcIntent.putExtra("workout.stats", workoutStats);
        mContext.startService(svcIntent);
    }

    /**
     * Carries only the device id; it differs from handleWearableDischarging only in its action.
     */
    public void handleWearableCharging(final String devUid) {
        Intent svcIntent = new Intent(mContext, FeedbackWorkerService.class);
        svcIntent.setAction("com.motorola.omni.debug.feedback.wearable.charging");
        svcIntent.putExtra("device.id", devUid);
        mContext.startService(svcIntent);
    }

    public void handleWearableDischarging(final String devUid) {
        Intent svcIntent = new Intent(mContext, FeedbackWorkerService.class);
        svcIntent.setAction("com.motorola.omni.debug.feedback.wearable.discharging");
        svcIntent.putExtra("device.id", devUid);
        mContext.startService(svcIntent);
    }

    /**
     * Passes the properties JSON on unparsed and attaches no device id.
     */
    public void handleWearableProperties(final String wearablePropsJson) {
        Intent svcIntent = new Intent(mContext, FeedbackWorkerService.class);
        svcIntent.setAction("com.motorola.omni.debug.feedback.wearable.properties");
        svcIntent.putExtra("wearable.properties", wearablePropsJson);
        mContext.startService(svcIntent);
    }

    public void handleWorkoutStats(
            final String devUid, final String workoutUid, final String workoutStats) {
        Intent svcIntent = new Intent(mContext, FeedbackWorkerService.class);
        svcIntent.setAction("com.motorola.omni.debug.feedback.workout.stats");
        svcIntent.putExtra("device.id", devUid);
        svcIntent.putExtra("workout.id", workoutUid);
        svcIntent.putExtra("workout.stats", workoutStats);
        mContext.startService(svcIntent);
    }

    /**
     * The Asset is attached to the intent as an extra under "workout.log" next to the two ids.
     */
    public void handleWorkoutLogs(
            final String devUid, final String workoutUid, final Asset workoutLog) {
        Intent svcIntent = new Intent(mContext, FeedbackWorkerService.class);
        svcIntent.setAction("com.motorola.omni.debug.feedback.workout.logs");
        svcIntent.putExtra("device.id", devUid);
        svcIntent.putExtra("workout.id", workoutUid);
        svcIntent.putExtra("workout.log",
                workoutLog);
        mContext.startService(svcIntent);
    }

    /**
     * feedback is serialized to a JSON string before sending, so a null feedback throws
     * NullPointerException before the service is started. isFeedbackReplace travels as a boolean
     * under "feedback.replace".
     */
    public void handleWorkoutFeedback(
            final String devUid, final String workoutUid, long when, WorkoutFeedback feedback,
            boolean isFeedbackReplace) {
        Intent svcIntent = new Intent(mContext, FeedbackWorkerService.class);
        svcIntent.setAction("com.motorola.omni.debug.feedback.workout.feedback");
        svcIntent.putExtra("device.id", devUid);
        svcIntent.putExtra("workout.id", workoutUid);
        svcIntent.putExtra("workout.time", when);
        svcIntent.putExtra("workout.feedback", feedback.toJson()
                .toString());
        svcIntent.putExtra("feedback.replace", isFeedbackReplace);
        mContext.startService(svcIntent);
    }

    /**
     * Same as handleUploadFeedback(false).
     */
    public void handleUploadFeedback() {
        handleUploadFeedback(false);
    }

    /**
     * isForce is sent under "workout.upload.force"; what it changes is decided by the receiving
     * service.
     */
    public void handleUploadFeedback(boolean isForce) {
        Intent svcIntent = new Intent(mContext, FeedbackWorkerService.class);
        svcIntent.setAction("com.motorola.omni.debug.feedback.feedback.upload");
        svcIntent.putExtra("workout.upload.force", isForce);
        mContext.startService(svcIntent);
    }

    /**
     * Sends only the action, with no extras.
     */
    public void handleUploadUserProfile() {
        Intent svcIntent = new Intent(mContext, FeedbackWorkerService.class);
        svcIntent.setAction("com.motorola.omni.debug.feedback.userprofile.upload");
        mContext.startService(svcIntent);
    }

    /**
     * Queued from the constructor, before this instance can send any other command.
     */
    private void cleanupLogs() {
        Intent svcIntent = new Intent(mContext, FeedbackWorkerService.class);
        svcIntent.setAction("com.motorola.omni.debug.feedback.logs.cleanup");
        mContext.startService(svcIntent);
    }
}
