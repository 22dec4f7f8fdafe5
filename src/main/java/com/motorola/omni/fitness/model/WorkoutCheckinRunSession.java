/*
 * Accumulates per-session run statistics as ints and longs: counters that only move up through
 * their increment methods, plus values that callers overwrite through setters. Nothing here resets
 * a counter, so one instance reflects a single session from creation onward, and callers read the
 * totals back through the getters.
 */
package com.motorola.omni.fitness.model;

public class WorkoutCheckinRunSession {
    private int endCount; // number of activity ends
    private int pauseCount; // number of activity pauses
    /**
     * Replaced by setEndContext, not counted.
     */
    private int endContext;
    private int gpsDropCount; // number of GPS drops
    /**
     * Kept as an int rather than a boolean, so isAmbiActive returns the stored number as-is and
     * callers decide what a non-zero value means.
     */
    private int isAmbiActive;
    private int ambiActiveCount;
    /**
     * Also an int flag, returned unchanged by isMusicOn.
     */
    private int musicOn;
    private int lapScreenLaunchCount; // number of lap screen launches
    private int hrzScreenLaunchCount; // number of heart rate zone screen launches
    private int musicScreenLaunchCount; // number of music screen launches
    private int controlScreenLaunchCount; // number of control screen launches
    private int metricScreenLaunchCount; // number of metric screen launches
    private int doubleTapCount;
    private int batteryConsumed; // battery consumed across the session
    private long screenOnTime; // total amount of time screen was kept on during a session
    /**
     * Replaced wholesale by its setter, as phoneConnected is; autoPauseCount, by contrast, only
     * increments.
     */
    private int gpsFromWatchorPhone;
    private int phoneConnected;
    private int autoPauseCount;

    public int isAmbiActive() {
        return isAmbiActive;
    }

    public void setAmbiActive(int ambiActive) {
        isAmbiActive = ambiActive;
    }

    public int isMusicOn() {
        return musicOn;
    }

    public void setMusicOn(int musicOn) {
        this.musicOn = musicOn;
    }

    public int getPauseCount() {
        return pauseCount;
    }

    /**
     * Every counter method in this class adds exactly one per call and has no matching setter or
     * decrement, so the only way back to zero is a new instance.
     */
    public void incrementPauseCount() {
        pauseCount++;
    }

    public int getEndCount() {
        return endCount;
    }

    public void incrementEndCount() {
        endCount++;
    }

    public int getEndContext() {
        return endContext;
    }

    public void setEndContext(int endContext) {
        this.endContext = endContext;
    }

    public int getGpsDropCount() {
        return gpsDropCount;
    }

    public void incrementGpsDropCount() {
        gpsDropCount++;
    }

    public int getAmbiActiveCount() {
        return ambiActiveCount;
    }

    public void incrementAmbiActiveCount() {
        ambiActiveCount++;
    }

    public int getLapScreenLaunchCount() {
        return lapScreenLaunchCount;
    }

    public void incrementLapScreenLaunchCount() {
        lapScreenLaunchCount++;
    }

    public int getHrzScreenLaunchCount() {
        return hrzScreenLaunchCount;
    }

    public void incrementHrzScreenLaunchCount() {
        hrzScreenLaunchCount++;
    }

    public int getMusicScreenLaunchCount() {
        return musicScreenLaunchCount;
    }

    public void incrementMusicScreenLaunchCount() {
        musicScreenLaunchCount++;
    }

    public int getCtrlScreenLaunchCount() {
        return controlScreenLaunchCount;
    }

    public void incrementCtrlScreenLaunchCount() {
        controlScreenLaunchCount++;
    }

    public int getMetricScreenLaunchCount() {
        return metricScreenLaunchCount;
    }
    public void incrementMetricScreenLaunchCount() {
        metricScreenLaunchCount++;
    }

    public int getDoubleTapCount() {
        return doubleTapCount;
    }

    public int getBatteryConsumed() {
        return batteryConsumed;
    }

    /**
     * Stored exactly as given; no difference between battery levels is computed here, so the
     * caller passes the consumed amount.
     */
    public void setBatteryConsumed(int batteryConsumed) {
        this.batteryConsumed = batteryConsumed;
    }

    public long getScreenOnTime() {
        return screenOnTime;
    }

    /**
     * Replaces rather than adds, so a caller tracking several screen-on spans must sum them before
     * calling.
     */
    public void setScreenOnTime(long screenOnTime) {
        this.screenOnTime = screenOnTime;
    }

    public int getGpsFromWatchorPhone() {
        return gpsFromWatchorPhone;
    }

    public void setGpsFromWatchorPhone(int gpsFromWatchorPhone) {
        this.gpsFromWatchorPhone = gpsFromWatchorPhone;
    }

    public int getPhoneConnected() {
        return phoneConnected;
    }

    public void setPhoneConnected(int phoneConnected) {
        this.phoneConnected = phoneConnected;
    }

    public int getAutoPauseCount() {
        return autoPauseCount;
    }

    /**
     * Counted apart from pauseCount; incrementing one leaves the other untouched.
     */
    public void incrementAutoPauseCount() {
        autoPauseCount++;
    }
}
