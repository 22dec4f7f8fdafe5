/*
 * Mutable holder for one history week, filled by its caller through setters. Nothing here derives
 * the totals from the workouts, so the two agree only if the caller keeps them in step.
 */
package com.motorola.omni.fitness;

import com.motorola.omni.common.fitness.Workout;

import java.util.List;

/**
 * One week of the workout history: its label, bounds, totals and workouts.
 */
public class WeeklyStat {

    private String name;
    private long weekStartTime;
    private long weekEndTime;
    /**
     * Totals are longs here, while a single Workout keeps distance and pace as ints.
     */
    private long distance;
    private long pace;
    private long time;
    /**
     * Stored and returned as the same list reference; it stays null until set.
     */
    private List<Workout> workouts;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getWeekStartTime() {
        return weekStartTime;
    }

    public void setWeekStartTime(long weekStartTime) {
        this.weekStartTime = weekStartTime;
    }

    public long getWeekEndTime() {
        return weekEndTime;
    }

    public void setWeekEndTime(long weekEndTime) {
        this.weekEndTime = weekEndTime;
    }

    public long getDistance() {
        return distance;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public long getPace() {
        return pace;
    }

    public void setPace(long pace) {
        this.pace = pace;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public List<Workout> getWorkouts() {
        return workouts;
    }

    public void setWorkouts(List<Workout> workouts) {
        this.workouts = workouts;
    }
}
