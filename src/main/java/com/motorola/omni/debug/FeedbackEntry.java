/*
 * Plain data holder pairing device and workout ids with timestamped workout feedback.
 */
package com.motorola.omni.debug;

public class FeedbackEntry {

    public String deviceUid;

    public String workoutUid;

    public long timestamp;

    public WorkoutFeedback workoutFeedback;
}
