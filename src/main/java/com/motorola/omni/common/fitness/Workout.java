/*
 * Mutable value holder for one workout: each field has a getter and a setter, nothing is validated
 * or derived, and a new instance starts with zeros and isVisited false.
 */
package com.motorola.omni.common.fitness;

/**
 * One workout as shown in the history and dashboard lists.
 */
public class Workout {

    private int workoutId;
    private int workoutType;
    private long duration;
    /**
     * Unlike duration and the two times, distance and pace are ints.
     */
    private int distance;
    private int pace;
    private long startTime;
    /**
     * Nothing ties endTime to startTime or to duration; each value is stored exactly as given.
     */
    private long endTime;
    /**
     * A plain flag with no effect inside this class; it changes only through setIsVisited.
     */
    private boolean isVisited;

    public int getWorkoutId() {
        return workoutId;
    }

    public void setWorkoutid(int workoutId) {
        this.workoutId = workoutId;
    }

    public int getWorkoutType() {
        return workoutType;
    }

    public void setWorkoutType(int workoutType) {
        this.workoutType = workoutType;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getPace() {
        return pace;
    }

    public void setPace(int pace) {
        this.pace = pace;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public boolean isVisited() {
        return isVisited;
    }

    public void setIsVisited(boolean isVisited) {
        this.isVisited = isVisited;
    }
}
