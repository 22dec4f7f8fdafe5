// Stand-in for Google Play services' FitnessActivities (not served here): activity names.
package com.google.android.gms.fitness;

public class FitnessActivities {
    public static final String RUNNING = "running";
    public static final String RUNNING_TREADMILL = "running.treadmill";
}
