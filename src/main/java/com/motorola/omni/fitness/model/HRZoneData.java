/*
 * Holds heart-rate figures for one zone id: a time total, the latest reading, a running sum of
 * heart-rate values, and separate display copies of heart rate and duration. Instances sort by
 * zone id, so sorting a collection of them lists zones in ascending id order.
 */
package com.motorola.omni.fitness.model;

public class HRZoneData implements Comparable<HRZoneData> {
    private int mZoneId;
    private long mDuration;
    private int mCurrentHR;
    private int mAvgHR;
    private int mHRSum;
    private int mDisplayHR;
    private long mDisplayDuration;

    public int getZoneId() {
        return mZoneId;
    }

    public void setZoneId(int zoneId) {
        this.mZoneId = zoneId;
    }

    public long getDuration() {
        return  mDuration;
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    public int getCurrentHR() {
        return mCurrentHR;
    }

    public void setCurrentHR(int heartRate) {
        this.mCurrentHR = heartRate;
    }

    /**
     * Adds to the running sum instead of replacing it, and nothing here resets it.
     */
    public void updateHRSum(int intervalHRSum) {
        this.mHRSum += intervalHRSum;
    }

    public int getDisplayHR() {
        return mDisplayHR;
    }

    public void setDisplayHR(int hr) {
        mDisplayHR = hr;
    }

    public long getDisplayDuration() {
        return mDisplayDuration;
    }

    public void setDisplayDuration(long duration) {
        mDisplayDuration = duration;
    }

    /**
     * Recomputes the cached average whenever the sum is positive, dividing by mDuration in whole
     * thousands with truncation: a sum of 1200 over a duration of 10000 gives 1200 / 10 = 120, and
     * 10999 also divides by 10. With a zero sum, whatever setAvgHR last stored is returned.
     */
    public int getAvgHR() {
        if(mHRSum > 0) {
            mAvgHR = (int)(mHRSum / (mDuration / 1000));
        }
        return mAvgHR;
    }

    public void setAvgHR(int avgHR) {
        mAvgHR = avgHR;
    }

    @Override
    public String toString() {
        return "HRZoneData{" +
                " mZoneId=" + mZoneId +
                ", mDuration=" + mDuration +
                ", mCurrentHR=" + mCurrentHR +
                ", mAvgHR=" + mAvgHR +
                ", mHRSum=" + mHRSum +
                '}';
    }

    @Override
    public int compareTo(HRZoneData another) {
        return getZoneId() - another.getZoneId();
    }
}
