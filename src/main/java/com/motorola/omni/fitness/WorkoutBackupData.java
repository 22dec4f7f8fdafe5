/*
 * Plain holder for the saved form of a workout: start time, type, sampling rate, goal, location
 * type, duration, lap length, three text blocks and plot data. Each field is set and read on its
 * own through its accessor pair, with no checks or derived values. A new instance starts with
 * zeros, nulls and false.
 */
package com.motorola.omni.fitness;

public class WorkoutBackupData {

    private long mStartTime;
    /**
     * mType, mGoalType, mLocType and mGoalMet are raw int codes, and nothing here checks them
     * against a set of allowed values.
     */
    private int mType;
    private int mSamplingRate;
    private int mGoalType;
    private int mGoalValue;
    private int mLocType;
    private int mGoalMet;
    private long mDuration;
    private int mLapLength;
    /**
     * Summary, key times and laps are kept as whatever strings the caller supplies, and nothing
     * here parses their format.
     */
    private String mSummary;
    private String mKeyTimes;
    private String mLaps;
    /**
     * Stored by reference, so getPlotData returns the same object passed to setPlotData, and
     * changes made to it show through.
     */
    private WorkoutBackupPlotData mPlotData;
    /**
     * Stays false until setFirstTime is called.
     */
    private boolean mFirstTime;

    public WorkoutBackupData() {
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        this.mStartTime = startTime;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public int getSamplingRate() {
        return mSamplingRate;
    }

    public void setSamplingRate(int samplingRate) {
        this.mSamplingRate = samplingRate;
    }

    public int getGoalType() {
        return mGoalType;
    }

    public void setGoalType(int goalType) {
        this.mGoalType = goalType;
    }

    public int getGoalValue() {
        return mGoalValue;
    }

    public void setGoalValue(int goalValue) {
        this.mGoalValue = goalValue;
    }

    public int getLocType() {
        return mLocType;
    }

    public void setLocType(int locType) {
        this.mLocType = locType;
    }

    public int getGoalMet() {
        return mGoalMet;
    }

    public void setGoalMet(int goalMet) {
        this.mGoalMet = goalMet;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    public int getLapLength() {
        return mLapLength;
    }

    public void setLapLength(int lapLength) {
        this.mLapLength = lapLength;
    }

    public String getSummary() {
        return mSummary;
    }

    public void setSummary(String summary) {
        this.mSummary = summary;
    }

    public String getKeyTimes() {
        return mKeyTimes;
    }

    public void setKeyTimes(String keyTimes) {
        this.mKeyTimes = keyTimes;
    }

    public String getLaps() {
        return mLaps;
    }

    public void setLaps(String laps) {
        this.mLaps = laps;
    }

    public WorkoutBackupPlotData getPlotData() {
        return mPlotData;
    }

    public void setPlotData(WorkoutBackupPlotData plotData) {
        this.mPlotData = plotData;
    }

    public boolean isFirstTime() {
        return mFirstTime;
    }

    public void setFirstTime(boolean firstTime) {
        this.mFirstTime = firstTime;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, and an unset one prints as 'null'. mPlotData
        // prints through its own toString, or as null when unset.
        return "WorkoutBackupData{" +
                "mStartTime=" + mStartTime +
                ", mType=" + mType +
                ", mSamplingRate=" + mSamplingRate +
                ", mGoalType=" + mGoalType +
                ", mGoalValue=" + mGoalValue +
                ", mLocType=" + mLocType +
                ", mGoalMet=" + mGoalMet +
                ", mDuration=" + mDuration +
                ", mLapLength=" + mLapLength +
                ", mSummary='" + mSummary + '\'' +
                ", mKeyTimes='" + mKeyTimes + '\'' +
                ", mLaps='" + mLaps + '\'' +
                ", mPlotData=" + mPlotData +
                ", mFirstTime=" + mFirstTime +
                '}';
    }
}
