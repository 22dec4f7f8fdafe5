/*
 * Process-wide holder for the sampling interval in seconds and the auto-stop timeout in
 * milliseconds, switched between two fixed presets by setBatterySaverMode.
 */
package com.motorola.omni.fitness;

public class SamplingFrequency {

    private int mSamplingFrequency = 1; // One sample every X seconds
    private int mAutoStopWorkoutTimeout = 7 * 60 * 60 * 1000;
    private static SamplingFrequency sInstance = null;

    public static synchronized SamplingFrequency getInstance() {
        if (sInstance == null) {
            sInstance = new SamplingFrequency();
        }
        return sInstance;
    }

    /**
     * Dropping the instance means the next getInstance builds a fresh one with the default preset,
     * losing any battery-saver setting.
     */
    public static void clear() {
        sInstance = null;
    }

    public void setBatterySaverMode(boolean isBatterySaverModeOn) {
        if (isBatterySaverModeOn) {
            // Saver mode samples every 3 s and triples the timeout to 75,600,000 ms.
            mSamplingFrequency = 3;
            mAutoStopWorkoutTimeout = 21 * 60 * 60 * 1000;
        } else {
            mSamplingFrequency = 1;
            mAutoStopWorkoutTimeout = 7 * 60 * 60 * 1000;
        }
    }

    public int getSamplingFrequency() {
        return mSamplingFrequency;
    }

    public int getSamplingFrequencyInMillis() {
        return mSamplingFrequency * 1000;
    }

    public int getAutoStopWorkoutTime() {
        return mAutoStopWorkoutTimeout;
    }
}
