/*
 * Mutable record of how a run was set up, with a goal type and value, a latch time, a run-started
 * flag and location and store options, all written through setters and read back through getters.
 */
package com.motorola.omni.fitness.model;

public class WorkoutCheckinRunSetup {
    int goalType;
    /**
     * Paired with goalType; the value only has meaning together with it.
     */
    long goalValue;
    long latchTime;
    /**
     * An int flag rather than a boolean, like inOut and isAppStoreAvailable; all fields are
     * package-private, so same-package code may set them without the setters.
     */
    int  runStarted;
    int gpsFromWatchorPhone;
    int inOut;
    int isAppStoreAvailable;

    public int getIsAppStoreAvailable() {
        return isAppStoreAvailable;
    }

    public void setIsAppStoreAvailable(int isAppStoreAvailable) {
        this.isAppStoreAvailable = isAppStoreAvailable;
    }

    public int getGoalType() {
        return goalType;
    }

    public void setGoalType(int goalType) {
        this.goalType = goalType;
    }

    public long getGoalValue() {
        return goalValue;
    }

    public void setGoalValue(long goalValue) {
        this.goalValue = goalValue;
    }

    public long getLatchTime() {
        return latchTime;
    }

    public void setLatchTime(long latchTime) {
        this.latchTime = latchTime;
    }

    public int getRunStarted() {
        return runStarted;
    }

    public void setRunStarted(int runStarted) {
        this.runStarted = runStarted;
    }

    public int getGpsFromWatchorPhone() {
        return gpsFromWatchorPhone;
    }

    public void setGpsFromWatchorPhone(int gpsFromWatchorPhone) {
        this.gpsFromWatchorPhone = gpsFromWatchorPhone;
    }

    public int getInOut() {
        return inOut;
    }

    public void setInOut(int inOut) {
        this.inOut = inOut;
    }
}
