/*
 * Tracks one numbered lap of a workout: duration, distance, average pace and an ONGOING or
 * COMPLETED state. A new lap starts ONGOING. The package-private update replaces the running
 * duration and distance, and complete sets the final distance and pace and marks the lap
 * COMPLETED. create rebuilds a lap from comma-separated text.
 */
package com.motorola.omni.common.fitness;

public class WorkOutSessionLap {

    private static String LOGTAG = WorkOutSessionLap.class.getSimpleName();

    public enum LapState {ONGOING, COMPLETED}

    private int mId;
    private long mDuration;
    private long mDistance;
    private long mAvgPace;
    private LapState mState;

    public WorkOutSessionLap(int id) {
        mId = id;
        mState = LapState.ONGOING;
    }

    /**
     * Parses "id,duration,distance,avgPace"; for "2,600,1000,300" it gives id 2, duration 600,
     * distance 1000, pace 300. The state stays ONGOING. Fewer than four fields throws
     * ArrayIndexOutOfBoundsException, non-numbers throw NumberFormatException, and extra fields
     * are ignored.
     */
    public static WorkOutSessionLap create(String str) {
        String[] strs = str.split(",");
        WorkOutSessionLap lap = new WorkOutSessionLap(Integer.parseInt(strs[0]));
        lap.mDuration = Long.parseLong(strs[1]);
        lap.mDistance = Long.parseLong(strs[2]);
        lap.mAvgPace = Long.parseLong(strs[3]);
        return lap;
    }

    public int getId() {
        return mId;
    }

    public long getDuration() {
        return mDuration;
    }

    public long getDistance() {
        return mDistance;
    }

    public long getAvgPace() {
        return mAvgPace;
    }

    // Progress of a lap in a live session
    void update(long duration, long distance) {
        mDuration = duration;
        mDistance = distance;
    }

    /**
     * Keeps the duration from the last update call; only the distance and pace are replaced here.
     */
    void complete(long distance, long avgPace) {
        mDistance = distance;
        mAvgPace = avgPace;
        mState = LapState.COMPLETED;
    }

    @Override
    public String toString() {
        return "WorkOutSessionLap{" +
                "mId=" + mId +
                ", mDuration=" + mDuration +
                ", mDistance=" + mDistance +
                ", mAvgPace=" + mAvgPace +
                ", status=" + mState +
                '}';
    }
}
