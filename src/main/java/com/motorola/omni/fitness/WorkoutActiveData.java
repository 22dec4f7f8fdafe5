/*
 * Mutable record of one workout's activity figures: steps, distances from several sources,
 * calories, heart rate, duration, GPS pace and sample bookkeeping. The copy constructor duplicates
 * every field. append folds another record into this one, summing the cumulative figures while
 * taking heart rate and GPS pace from the newer record. A running total can thus be built by
 * copying one record and appending later ones.
 */
package com.motorola.omni.fitness;

public class WorkoutActiveData {
    /**
     * receivedTime and eventTimestamp are separate stamps, and append changes neither.
     */
    private long receivedTime;
    private float steps;
    private float distance;
    private float rawSensorDistance;
    /**
     * Held as an int while distance and rawSensorDistance are floats, so GPS distance sums in
     * append stay whole numbers.
     */
    private int gpsDistance;
    private double activeCalories;
    private double activeSensorCalories;
    private float healthyMinutes;
    private int heartRate;
    private long duration;
    private double totalCals;
    private double sensorTotalCals;
    private int gpsPace;
    private long eventTimestamp;
    private double rawSensorSpeed;
    /**
     * Raised only through incrementSampleCount or setSampleCount; append does not add the other
     * record's count.
     */
    private int sampleCount;


    /**
     * Every field starts at zero.
     */
    public WorkoutActiveData() {
    }
    /**
     * Copies all sixteen fields, all primitives, so later changes to either record do not affect
     * the other.
     */
    public WorkoutActiveData(WorkoutActiveData data) {
        this.receivedTime = data.receivedTime;
        this.steps = data.steps;
        this.distance = data.distance;
        this.activeCalories = data.activeCalories;
        this.activeSensorCalories = data.activeSensorCalories;
        this.healthyMinutes = data.healthyMinutes;
        this.heartRate = data.heartRate;
        this.duration = data.duration;
        this.totalCals = data.totalCals;
        this.gpsDistance = data.gpsDistance;
        this.rawSensorDistance = data.rawSensorDistance;
        this.gpsPace = data.gpsPace;
        this.eventTimestamp = data.eventTimestamp;
        this.rawSensorSpeed = data.rawSensorSpeed;
        this.sampleCount = data.sampleCount;
        this.sensorTotalCals = data.sensorTotalCals;
    }

    /**
     * Example: durations 60000 and 30000 give 90000, while heart rates of 120 then 135 leave 135.
     * receivedTime, eventTimestamp, rawSensorSpeed and sampleCount keep this record's values.
     */
    public void append(WorkoutActiveData data) {
        this.duration += data.getDuration();
        this.steps += data.getSteps();
        this.distance += data.getDistance();
        this.rawSensorDistance += data.getRawSensorDistance();
        this.gpsDistance += data.getGpsDistance();
        this.activeCalories += data.getActiveCalories();
        this.activeSensorCalories += data.getSensorActiveCalories();
        this.healthyMinutes += data.getHealthyMinutes();
        // These are replaced, not summed, so after an append heart rate and GPS pace reflect only
        // the last appended record.
        this.heartRate = data.getHeartRate();
        this.totalCals += data.getTotalCals();
        this.sensorTotalCals += data.getSensorTotalCals();
        this.gpsPace = data.getGpsPace();
    }

    public float getSteps() {
        return steps;
    }

    public void setSteps(float steps) {
        this.steps = steps;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(long receiveTime) {
        this.receivedTime = receiveTime;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public int getGpsDistance() {
        return gpsDistance;
    }

    public void setGpsDistance(int gpsDistance) {
        this.gpsDistance = gpsDistance;
    }

    public float getRawSensorDistance() {
        return rawSensorDistance;
    }

    public void setRawSensorDistance(float rawSensorDistance) {
        this.rawSensorDistance = rawSensorDistance;
    }

    public int getGpsPace() {
        return gpsPace;
    }

    public void setGpsPace(int pace) {
        this.gpsPace = pace;
    }

    public double getActiveCalories() {
        return activeCalories;
    }

    public void setActiveCalories(double activeCalories) {
        this.activeCalories = activeCalories;
    }

    public float getHealthyMinutes() {
        return healthyMinutes;
    }

    public void setHealthyMinutes(float healthyMinutes) {
        this.healthyMinutes = healthyMinutes;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public double getTotalCals() {
        return totalCals;
    }

    public void setTotalCals(double totalCals) {
        this.totalCals = totalCals;
    }

    public double getSensorTotalCals() {
        return sensorTotalCals;
    }

    /**
     * Writes sensorTotalCals, not totalCals, despite the parameter name.
     */
    public void setSensorTotalCals(double totalCals) {
        this.sensorTotalCals = totalCals;
    }

    @Override
    public String toString() {
        // eventTimestamp, rawSensorSpeed and sampleCount are left out of this text.
        return "ActiveWorkoutData{" +
                "receivedTime=" + receivedTime +
                ", steps=" + steps +
                ", distance=" + distance +
                ", rawSensorDistance=" + rawSensorDistance +
                ", gpsDistance=" + gpsDistance +
                ", activeCalories=" + activeCalories +
                ", activeSensorCalories =" + activeSensorCalories +
                ", totalCalories=" + totalCals +
                ", healthyMinutes=" + healthyMinutes +
                ", heartRate=" + heartRate +
                ", duration=" + duration +
                ", sentotalCalories=" + sensorTotalCals +
                ", gpsPace=" + gpsPace +
                '}';
    }

    public long getEventTimestamp() {
        return eventTimestamp;
    }

    public void setEventTimestamp(long eventTimestamp) {
        this.eventTimestamp = eventTimestamp;
    }

    public double getRawSensorSpeed() {
        return rawSensorSpeed;
    }

    public void setRawSensorSpeed(double rawSensorSpeed) {
        this.rawSensorSpeed = rawSensorSpeed;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    public void incrementSampleCount() {
        this.sampleCount++;
    }

    /**
     * Reads activeSensorCalories, the field append adds to from the other record's
     * getSensorActiveCalories.
     */
    public double getSensorActiveCalories() {
        return activeSensorCalories;
    }

    /**
     * Writes activeSensorCalories, not activeCalories, despite the parameter name.
     */
    public void setSensorActiveCalories(double activeCalories) {
        this.activeSensorCalories = activeCalories;
    }
}
