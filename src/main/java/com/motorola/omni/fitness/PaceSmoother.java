/*
 * Turns cumulative time and distance readings into a smoothed pace, measured as time per unit
 * distance and reported as a rounded int by getPace. Each updateTimeDistance call compares the
 * reading against a stored baseline and recomputes only once the elapsed time reaches the current
 * averaging interval. It then blends the new pace into the previous one and moves the interval
 * index according to whether this window covered more or less distance than the last. pause and
 * resume both clear the baseline, so the first update after either only re-seeds it.
 */
package com.motorola.omni.fitness;

import android.content.Context;

import com.motorola.omni.debug.LogManager;

public class PaceSmoother {
    /**
     * Averaging windows, in the same time units as the readings; moving to a lower index gives an
     * equal or longer window.
     */
    public static final int[] SENSOR_AVERAGE_INTERVALS = new int[] {15000, 15000, 10000, 10000};

    private final int[] mAverageIntervals;
    private final int mInitialIntervalIndex;
    private final String mTag;

    private long mLastTime;
    private long mLastDistance;
    private long mLastDistanceDelta;
    private double mCurrentPace;
    private double mLastPace;
    private int mCurrentAverageIntervalIndex;
    private LogManager mLogManager;

    // 1 = in progress, 2 = paused
    private int mState;

    public PaceSmoother(Context context, int[] averageIntervals, int initialIntervalIndex,
            String tag) {
        mAverageIntervals = averageIntervals;
        mInitialIntervalIndex = initialIntervalIndex;
        mTag = tag;

        mLogManager = LogManager.getInstance(context);
        init();
    }

    public int getPace() {
        return (int) Math.round(mCurrentPace);
    }

    public void pause() {
        reset();
        mState = 2;
    }

    public void resume() {
        reset();
        mState = 1;
    }

    public void updateTimeDistance(long time, long distance, float paceSmoothFactor) {
        if (mState == 2) {
            return;
        }

        double newPace = -1;
        double pace = mLastPace;

        // A zero mLastTime means no baseline yet, and a distance below the baseline is handled the
        // same way: both cases just store the reading as the new baseline.
        if (mLastTime != 0 && distance >= mLastDistance) {
            long deltaTime = time - mLastTime;
            long deltaDistance = distance - mLastDistance;
            // Until the current window has elapsed the baseline stays put, so the measured span
            // keeps growing across calls.
            if (deltaTime >= mAverageIntervals[mCurrentAverageIntervalIndex]) {
                if (deltaDistance > 0) {
                    // Example: with a baseline at time 1000 and distance 100, a call at time 16000
                    // and distance 130 with index 0 gives 15000/30 = 500; with a previous pace of
                    // 0 and factor 0.5, the stored pace becomes 250.
                    pace = deltaTime / (double) deltaDistance;
                } else {
                    // When no distance is covered over a full window the pace is 0, and the
                    // smoothing below is skipped, so the pace drops straight to 0.
                    pace = 0.0;
                }

                // newPace is used only for the log line; it stays -1 when the raw pace equals the
                // previous one.
                if (pace != mLastPace) {
                    newPace = pace;
                }

                if ((pace != 0.0) && (pace != mLastPace)) {
                    double delta =  pace - mLastPace;

                    pace = mLastPace + paceSmoothFactor * delta;
                }

                // The index moves toward the start of the array when this window covered less
                // distance than the last one and toward the end otherwise, clamped to the array
                // bounds.
                if (deltaDistance < mLastDistanceDelta) {
                    if (mCurrentAverageIntervalIndex > 0) {
                        mCurrentAverageIntervalIndex -= 1;
                    }
                } else {
                    if (mCurrentAverageIntervalIndex < mAverageIntervals.length - 1) {
                        mCurrentAverageIntervalIndex += 1;
                    }
                }

                mLastDistanceDelta = deltaDistance;
                mLastDistance = distance;
                mLastTime = time;
                mLastPace = pace;
            }
        } else {
            mLastTime = time;
            mLastDistance = distance;
        }

        // When no window completed, this re-reports the previous smoothed pace unchanged.
        mCurrentPace = pace;
        logLine("update time=" + time
                + ",distance=" + distance
                + ",newPace=" + newPace
                + ",pace=" + mCurrentPace);
    }

    private void logLine(String log) {
        mLogManager.logToSession(mTag, log);
    }

    private void init() {
        reset();
        mState = 1;
    }

    private void reset() {
        mLastTime = 0;
        mLastDistance = 0;
        mLastDistanceDelta = 0;
        mCurrentPace = 0.0;
        mLastPace = 0.0;

        mCurrentAverageIntervalIndex = mInitialIntervalIndex;
    }

    /**
     * Overrides the reported pace only until the next update outside pause, which overwrites it
     * with the stored pace.
     */
    public void setCurrentPace(double currentPace) {
        this.mCurrentPace = currentPace;
    }
}
