/*
 * Immutable pair of a timestamp and an int plot value, both fixed at construction, with getters
 * and no setters.
 */
package com.motorola.omni.fitness.model;

public class WorkoutPlotData {

    private long mTimestamp;
    private int mPlotPoint;

    public WorkoutPlotData(long timestamp, int plotPoint) {
        mTimestamp = timestamp;
        mPlotPoint = plotPoint;
    }

    public int getPlotPoint() {
        return mPlotPoint;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
}
