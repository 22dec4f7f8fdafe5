/*
 * Plain mutable holder for three int values about run calibration; the fields are package-private,
 * so same-package code can read or write them without the accessors.
 */
package com.motorola.omni.fitness.model;

public class WorkoutCheckinRunCalibration {
    int launched;
    int calibrated;
    int deviation;

    public int getLaunched() {
        return launched;
    }

    public void setLaunched(int launched) {
        this.launched = launched;
    }

    public int getCalibrated() {
        return calibrated;
    }

    public void setCalibrated(int calibrated) {
        this.calibrated = calibrated;
    }

    public int getDeviation() {
        return deviation;
    }

    public void setDeviation(int deviation) {
        this.deviation = deviation;
    }
}
