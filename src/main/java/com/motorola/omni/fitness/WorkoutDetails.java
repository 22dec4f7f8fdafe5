/*
 * Holds one process-wide snapshot of the latest step, distance, speed, location, heart-rate and
 * calorie values for the running workout. Other code writes the public fields directly or through
 * the two grouped update methods. log() turns the whole snapshot into a single comma-separated
 * key=value line in the session log. clear() resets every field and is also run by the private
 * constructor. The instance methods synchronize on the singleton, so a log line cannot interleave
 * with a grouped update.
 */
package com.motorola.omni.fitness;

import com.motorola.omni.debug.LogManager;

/**
 * WorkoutDetails is used to log workout session details
 * which are updated dynamically while running a fitness workout
 */

public class WorkoutDetails {

    private static final String TAG = WorkoutDetails.class.getSimpleName();

    /**
     * Public fields are written directly by callers; those writes do not take the instance lock
     * that the update, clear and log methods use.
     */
    public int sensorSteps;
    public double sensorStrideFreq;

    public double sensorDistance;
    public double averagedSensorSpeed;
    public double rawSensorSpeed;
    public double smoothedGpsSpeed;
    public double calibratedGpsSpeed;
    public double kalmanGpsSpeed;
    public double averagedGpsSpeed;
    public double gpsDistance;
    public double predictGpsDistance;
    public double rawGpsDistance;
    public double speed;
    public double accuracy;
    public double bearing;
    public double altitude;
    public double longitude;
    public double latitude;
    public int hrBpm;
    public int sensorCalories;
    public int workoutCalories;
    public int sensorCount;
    public int gpsCount;
    public double rawGpsSpeed;
    public int distanceSource;
    public int speedSource;
    public int calorieSource;
    public String gpsPath;

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static WorkoutDetails sMe;

    /**
     * Running clear() here means a new instance starts with the same values as a reset one,
     * including rawGpsSpeed at -1.0 and gpsPath as "unknown".
     */
    private WorkoutDetails() {
        clear();
    }

    /**
     * Synchronized on the class so that concurrent first calls create only one instance.
     */
    public static synchronized WorkoutDetails getInstance() {
        if (sMe == null) {
            sMe = new WorkoutDetails();
        }

        return sMe;
    }

    public synchronized void clear() {

        sensorStrideFreq = 0;

        sensorDistance = 0.0;
        averagedSensorSpeed = 0.0;

        rawSensorSpeed = 0;
        gpsCount = 0;
        sensorCount = 0;

        sensorCalories = 0;
        sensorSteps = 0;
        smoothedGpsSpeed = 0;
        calibratedGpsSpeed = 0;
        kalmanGpsSpeed = 0;
        averagedGpsSpeed = 0;
        gpsDistance = 0;
        predictGpsDistance = 0;
        rawGpsDistance = 0;
        speed = 0;
        accuracy = 0;
        bearing = 0;
        altitude = 0;
        longitude = 0;
        latitude = 0;
        hrBpm = 0;
        workoutCalories = 0;
        // Unlike the other numeric fields this resets to -1.0, so log lines after a clear show
        // -1.0 until a new raw GPS speed is written.
        rawGpsSpeed = -1.0;

        // Clear the sources
        calorieSource = 0;
        distanceSource = 0;
        speedSource = 0;
        gpsPath = "unknown";
    }

    /**
     * Writes the four distance values under one lock, so log() sees either all old or all new
     * values.
     */
    public synchronized void updateGpsDistanceParams(double rawGpsDistance, double predictGpsDistance,
            double gpsDistance, String gpsPath) {
        this.rawGpsDistance = rawGpsDistance;
        this.predictGpsDistance = predictGpsDistance;
        this.gpsDistance = gpsDistance;
        this.gpsPath = gpsPath;
    }

    /**
     * The stride frequency is set here together with the GPS speed values, even though it comes
     * from the sensor side.
     */
    public synchronized void updateGpsSpeedParams(double rawGpsSpeed, double averagedGpsSpeed,
            double kalmanGpsSpeed, double calibratedGpsSpeed, double smoothedGpsSpeed,
            double sensorStrideFreq) {
        this.rawGpsSpeed = rawGpsSpeed;
        this.averagedGpsSpeed = averagedGpsSpeed;
        this.kalmanGpsSpeed = kalmanGpsSpeed;
        this.calibratedGpsSpeed = calibratedGpsSpeed;
        this.smoothedGpsSpeed = smoothedGpsSpeed;
        this.sensorStrideFreq = sensorStrideFreq;
    }

    /**
     * Reuses the caller's buffer to avoid building a new one per line; setLength(0) throws away
     * whatever it held before. The output starts like "timestamp=123,steps=0,sensorDist=0.0,...".
     */
    public synchronized void log(LogManager logManager, StringBuilder sb, long timestamp) {

        sb.setLength(0);
        sb.append("timestamp=").append(timestamp)
                .append(",steps=").append(sensorSteps)
                .append(",sensorDist=").append(sensorDistance)
                .append(",rawGpsDist=").append(rawGpsDistance)
                .append(",predictGpsDist=").append(predictGpsDistance)
                .append(",gpsDist=").append(gpsDistance)
                .append(",gpsPath=").append(gpsPath)
                .append(",distSource=").append(distanceSource)
                .append(",rawSensorSpeed=").append(rawSensorSpeed)
                .append(",avgSensorSpeed=").append(averagedSensorSpeed)
                .append(",strideFreq=").append(sensorStrideFreq)
                .append(",rawGpsSpeed=").append(rawGpsSpeed)
                .append(",avgGpsSpeed=").append(averagedGpsSpeed)
                .append(",kalmanGpsSpeed=").append(kalmanGpsSpeed)
                .append(",calibGpsSpeed=").append(calibratedGpsSpeed)
                .append(",smoothGpsSpeed=").append(smoothedGpsSpeed)
                .append(",speedSource=").append(speedSource)
                .append(",lat=").append(latitude)
                .append(",long=").append(longitude)
                .append(",speed=").append(speed)
                .append(",acc=").append(accuracy)
                .append(",alt=").append(altitude)
                .append(",bear=").append(bearing)
                .append(",hr=").append(hrBpm)
                .append(",cals=").append(sensorCalories)
                .append(",workoutCals=").append(workoutCalories)
                .append(",calorieSource=").append(calorieSource)
                .append(",sensorCount=").append(sensorCount)
                .append(",gpsCount=").append(gpsCount);

        String log = sb.toString();
        logManager.logToSession(TAG, log);
    }
}
