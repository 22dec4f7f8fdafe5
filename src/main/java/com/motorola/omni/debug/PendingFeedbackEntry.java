/*
 * A plain record linking a workout id and a device id with a timestamp.
 */
package com.motorola.omni.debug;

public class PendingFeedbackEntry {
    public String workoutUid;
    public String deviceUid;
    public long timestamp;
}
