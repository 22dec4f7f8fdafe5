/*
 * Plain data holder tying a workout id to a log file's name and path.
 */
package com.motorola.omni.debug;

public class DebugHrmLog {

    public String workoutUid;

    public String fileName;

    public String logPath;
}
