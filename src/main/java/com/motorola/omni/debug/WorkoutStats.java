/*
 * Field holder pairing a workout and device id with stats text.
 */
package com.motorola.omni.debug;

public class WorkoutStats {
    public String workoutUid;
    public String deviceUid;
    public String stats;
}
