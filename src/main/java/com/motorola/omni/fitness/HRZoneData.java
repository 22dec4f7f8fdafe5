/*
 * Holds the summary of one heart-rate zone: its id, the time spent in it, the average heart rate
 * there and that time as a whole-number percentage. Each value sits in a field with a plain getter
 * and setter that do no checking.
 */
package com.motorola.omni.fitness;

public class HRZoneData {
    private long mDuration;
    private int mZoneId;
    private int mAvgHR;
    private int mDurationPercentage;

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public int getZoneId() {
        return mZoneId;
    }

    public void setZoneId(int zoneId) {
        mZoneId = zoneId;
    }

    public int getAvgHR() {
        return mAvgHR;
    }

    public void setAvgHR(int avgHR) {
        mAvgHR = avgHR;
    }

    public int getDurationPercentage() {
        return mDurationPercentage;
    }

    public void setDurationPercentage(int durationPercentage) {
        mDurationPercentage = durationPercentage;
    }

    @Override
    public String toString() {
        // Prints the zone id before the duration, which differs from the field order.
        return "HRZoneData{" +
                "mZoneId=" + mZoneId +
                ", mDuration=" + mDuration +
                ", mAvgHR=" + mAvgHR +
                ", mDurationPercentage=" + mDurationPercentage +
                '}';
    }
}
