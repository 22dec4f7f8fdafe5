/*
 * Field holder for a workout's log path and upload and sync status.
 */
package com.motorola.omni.debug;

public class WorkoutLog {
    public String workoutUid;
    public String deviceUid;
    public String logPath;
    public int uploadStatus;
    public int syncStatus;
}
