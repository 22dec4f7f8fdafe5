/*
 * Estimates running speed from location fixes and step sensor data, and learns a calibration table
 * for it. Callers feed sensor speed and stride frequency through addSensorSpeed and
 * addSensorStrideFreq, then pass each fix to compensate. compensate runs two one-dimensional
 * Kalman filters, takes the larger estimate, counts it in the table bin for the current stride
 * frequency, blends it with that row's learned average and smooths it. When fixes stop, the
 * no-argument getCalibratedSpeed derives speed from the sensor alone. The table must be loaded by
 * initializePSE before calibration does anything; savePSETable writes it out and drops it.
 */
package com.motorola.omni.fitness;

import android.content.Context;
import android.location.Location;

import com.motorola.omni.debug.LogManager;

public class GPSSpeedCompensator {

    private double mCurrentSpeed;
    public static final String TAG = GPSSpeedCompensator.class.getSimpleName();
    Location prevLocation;
    private final int CALIBRATION_SPEED_RESOLUTION = 1;
    private final int CALIBRATION_MAX_SPEED = 800;
    /**
     * Stride frequencies are compared after PSEUtil.formatDouble, so 40 and 199 mean 0.40 and
     * 1.99.
     */
    private final int CALIBRATION_MIN_STRIDE_FREQUENCY = 40;
    private final int CALIBRATION_MAX_STRIDE_FREQUENCY = 199;
    private final int CALIBRATION_STRIDE_FREQUENCY_RESOLUTION = 1;
    /**
     * 800 speed bins of one hundredth each, so formatted speeds 0 to 799 fit; with 159 frequency
     * rows and 3 elevation columns this gives the 381600 entries that PSEUtil.readPSETable
     * allocates.
     */
    private final int CALIBRATION_NUM_SPEEDS = (CALIBRATION_MAX_SPEED / CALIBRATION_SPEED_RESOLUTION);
    private final int CALIBRATION_NUM_FREQS = 159;
    /**
     * Last locSpeed passed to compensate, the input of the second filter (xx, PP, RR).
     */
    double positionBasedSpeed = 0.0;
    double mspCurrSpeed = 0.0;
    double sampleRate = 1.0;
    double mspStrideFreq = 0.0;
    /**
     * Table index last incremented by calibrate.
     */
    int calibrationTrainingIndex = 0;
    private Context mContext;
    /**
     * getCalibratedSpeed sets this to its input speed, then replaces it with the row's learned
     * average in m/s when the row has hits.
     */
    double calibratedSpeedForLogging = -1;
    /**
     * R and RR are measurement noise terms divided by the sampling rate, so a rate of 2 halves
     * them and raises each filter's gain, making it follow new readings faster.
     */
    public GPSSpeedCompensator() {
        sampleRate = SamplingFrequency.getInstance().getSamplingFrequency();
        dataWindow = GPS_SPEED_COMPENSATING_WINDOW_LENGTH;
        data = new double[dataWindow];
        dataCount = 0;
        insertionPoint = 0;
        dataSum = 0;
        x = 0.0;
        xx = 0.0;
        P = 2;
        PP = 2;
        Q = 0.01;
        QQ = 0.01;
        R = 0.3835/sampleRate;
        RR = 0.586/sampleRate;
        mSpeedSmoother = new SpeedSmoother(SPEED_SMOOTHING_AVG_THRESHOLD,
                SPEED_SMOOTHING_DISPLAY_THRESHOLD,
                SPEED_AVERAGE_WEIGHTS,
                15.0);
    }

    private static GPSSpeedCompensator sGpsSpeedCompensator;
    public static final double SPEED_AVERAGE_WEIGHTS[] = new double[] { 10, 9, 8, 7, 6, 5, 4, 3, 2, 1 };
    public static float SPEED_SMOOTHING_AVG_THRESHOLD = 0.3f;
    public static float SPEED_SMOOTHING_DISPLAY_THRESHOLD = 0f;
    public static  int GPS_SPEED_COMPENSATING_WINDOW_LENGTH = 3;//the window length for preprocessing sensor data
    /**
     * Static; calibrate sets it from every fix it sees, even rejected ones, and the GPS-loss path
     * forces it to 50; getCalibratedSpeed reads it to weight the sensor speed against the table.
     */
    static  double gpsAccuracy = 0;//accuracy of gps data as returned by Android's Location provider
    SpeedSmoother mSpeedSmoother;
    /**
     * Lazily creates the shared instance; reset clears it, so the next call builds a new object
     * with no calibration table or context.
     */
    public static synchronized GPSSpeedCompensator getInstance() {
        if (sGpsSpeedCompensator == null) {
            sGpsSpeedCompensator = new GPSSpeedCompensator();
        }
        return sGpsSpeedCompensator;
    }

    /**
     * Selects one of the three columns in each speed bin of the table.
     */
    int elevationGrade = 0;
    private double curMovingAvgMSP = 0.0;
    private double prevMovingAvgMSP = 0.0;
    private int dataWindow;
    /**
     * Circular buffer of the latest dataWindow sensor speeds; dataSum is their running total and
     * insertionPoint the slot to overwrite next.
     */
    private double data[];
    private int dataCount;
    private int insertionPoint;
    private double dataSum;
    /**
     * Keeps a running mean of the latest three sensor speeds without re-summing: once the buffer
     * is full, the oldest value at insertionPoint is subtracted before being overwritten. E.g.
     * inputs 1, 2, 3 give a mean of 2; a fourth input 6 replaces the 1, the sum becomes 11 and the
     * mean about 3.67.
     */
    public void addSensorSpeed(double currMSPSpeed) {
        logLine("addSensor speed=" + currMSPSpeed);
        // compensate reports zero speed while this is zero or less, and the GPS-loss path
        // calibrates it directly.
        mspCurrSpeed = currMSPSpeed;
        prevMovingAvgMSP = curMovingAvgMSP;
        if (dataCount == dataWindow) {
            dataSum -= data[insertionPoint];
            dataSum += currMSPSpeed;
        } else {
            dataSum += currMSPSpeed;
            dataCount++;
        }

        data[insertionPoint++] = currMSPSpeed;

        if (insertionPoint == dataWindow) {
            insertionPoint = 0;
        }
        curMovingAvgMSP = dataSum/dataCount;


    }

    /**
     * Scales the raw value by 1e7/4096 before storing; e.g. a raw 0.0004096 becomes 1.0, which
     * formatDouble turns into 100, row 60 of the table.
     */
    public void addSensorStrideFreq(double mspStrideFreqData) {
        logLine("addStrideFreq=" + mspStrideFreqData);
        mspStrideFreq = mspStrideFreqData*1e7/4096.0;

    }


    private double P;
    private double PP;
    private double Q;
    private double QQ;
    private double R;
    private double RR;

    private double x;
    private double xx;

    /**
     * Flat hit-count table indexed by frequency row, speed bin and elevation column; null until
     * initializePSE and again after savePSETable.
     */
    private long[] mCalibrationTable = null;

    /**
     * Counts one sample of gpsSpeed in the bin for strideFreq and returns whether it was recorded.
     * The accuracy is stored for getCalibratedSpeed before fixes worse than 20 are rejected. E.g.
     * strideFreq 1.00 and gpsSpeed 2.5 give row 60 and speed bin 250, so index 60*2400 + 250*3 + 0
     * = 144750.
     */
    public boolean calibrate(double strideFreq, double gpsSpeed, float accuracy) {
        logLine("calibrate, gps speed=" + gpsSpeed + " accuracy=" + accuracy);
        if (mCalibrationTable == null) {
            logLine("Calibration failed : table is null");
            return false;
        } else {
            gpsAccuracy = accuracy;
            if (!(accuracy <= 20)) {
                return false;//ignore the gps sample for calibration purposes
            }
        }
        int formattedFreq = PSEUtil.formatDouble(strideFreq);
        int gpsSpeedInt = PSEUtil.formatDouble(gpsSpeed);

        int freqRow = (formattedFreq - CALIBRATION_MIN_STRIDE_FREQUENCY)/CALIBRATION_STRIDE_FREQUENCY_RESOLUTION;
        int speedIndex = gpsSpeedInt/CALIBRATION_SPEED_RESOLUTION;
        int index = freqRow*CALIBRATION_NUM_SPEEDS*3 + speedIndex*3 + elevationGrade;
        // speeds or frequencies outside the table can't be recorded
        if (speedIndex >= CALIBRATION_NUM_SPEEDS || index < 0 || index >= mCalibrationTable.length) {
            return false;
        }

        calibrationTrainingIndex = index;
        mCalibrationTable[index]++;
        return true;
    }

    /**
     * Takes the hit-weighted mean speed bin of the row for the current mspStrideFreq and mixes it
     * with sensorSpeed according to gpsAccuracy. The input comes back unchanged when there is no
     * table, the frequency or speed is out of range, or the row has no hits.
     */
    public double getCalibratedSpeed(double sensorSpeed) {
        logLine("getCalibratedSpeed, speed=" + sensorSpeed);
        calibratedSpeedForLogging = sensorSpeed;
        double returnVal = sensorSpeed;
        if (mCalibrationTable == null) {
            logLine("getCalibratedSpeed: table is null");
            return returnVal;
        }
        int formattedFreq = PSEUtil.formatDouble(mspStrideFreq);
        if (formattedFreq < CALIBRATION_MIN_STRIDE_FREQUENCY ||
                formattedFreq > CALIBRATION_MAX_STRIDE_FREQUENCY ||
                sensorSpeed <= 0) {
            return returnVal;//can't calibrate if the frequency is out of range
        }

        int calibratedSpeed = 0;
        int numSamples = 0;
        int temp = 0;
        int freqRow = (formattedFreq - CALIBRATION_MIN_STRIDE_FREQUENCY)/CALIBRATION_STRIDE_FREQUENCY_RESOLUTION;
        int row = freqRow*CALIBRATION_NUM_SPEEDS*3;
        int col = elevationGrade;
        // the row for this frequency must lie inside the table
        if (row + CALIBRATION_NUM_SPEEDS*3 > mCalibrationTable.length) {
            // E.g. a formatted frequency of 199 gives row 159, and 159*2400 + 2400 exceeds a
            // 381600-entry table, so the input speed is returned.
            return returnVal;
        }
        // Sums the hits, and the hits times the bin number, across the row.
        for (int i = 0; i < CALIBRATION_NUM_SPEEDS; i++) {
            temp = (int)(mCalibrationTable[row + i*3 + col]);
            numSamples += temp;
            calibratedSpeed += (i*(CALIBRATION_SPEED_RESOLUTION)*temp);
        }

        if (numSamples != 0) {
            // Integer division truncates the mean bin before conversion; e.g. 2 hits at bin 250
            // and 1 at bin 260 give 760/3 = 253, then 2.53.
            calibratedSpeedForLogging = calibratedSpeed / numSamples;
            calibratedSpeedForLogging = calibratedSpeedForLogging/100.0;//the calibration table is in cm/s, convert to m/s
            // with poor gps accuracy only the calibrated value is used
            if (gpsAccuracy > 15) {
                return calibratedSpeedForLogging;
            }

            // Accuracy 0 trusts the input speed fully and 15 trusts the table fully; e.g. accuracy
            // 6 gives weights 0.6 and 0.4, so 3.0 and 2.53 blend to 2.812.
            double gpsWeight = 1.0 - gpsAccuracy/15.0;
            double calibrationWeight = 1.0 - gpsWeight;
            returnVal = gpsWeight*sensorSpeed + calibrationWeight*calibratedSpeedForLogging;
        }
        return returnVal;
    }





    public void compensate(Location currLocation, double locSpeed) {
        // filters the gps and location speeds, calibrates and smooths the result
        logLine("compensate: location=" + currLocation + " locSpeed=" + locSpeed);

        // A null fix zeroes the speed but keeps prevLocation and the filter state.
        if (currLocation == null) {
            mCurrentSpeed = 0.0;
        } else if (prevLocation == null){
            prevLocation = currLocation;
            mCurrentSpeed = 0.0;
            WorkoutDetails.getInstance().updateGpsSpeedParams(currLocation.getSpeed(), 0.0, 0.0, 0.0, 0.0, mspStrideFreq);
        } else {
            double currGPSSpeed = currLocation.getSpeed();

            double timeDist = (currLocation.getElapsedRealtimeNanos() - prevLocation.getElapsedRealtimeNanos())/1e9;
            double posDist = prevLocation.distanceTo(currLocation);
            positionBasedSpeed = locSpeed;
            if (timeDist > 0) {
                double speedFromPosition = posDist / timeDist;
            }

            // Kalman update for the location based speed
            if (positionBasedSpeed > 0) {
                // Scalar Kalman step: the variance grows by QQ, the gain PP/(PP+RR) sets how far
                // the estimate moves toward the reading, and the variance shrinks by that gain.
                // Non-positive readings skip the step and leave the estimate as it was.
                PP += QQ;
                double pK = PP/(PP+RR);
                xx = xx + pK*(positionBasedSpeed - xx);
                PP = (1 - pK)*PP;
            }

            // Kalman update for the gps speed
            if (currGPSSpeed > 0) {
                // Same step for Location.getSpeed: from the initial P of 2 at a sample rate of 1,
                // P becomes 2.01 and K = 2.01/2.3935 ≈ 0.84, so a first reading of 3 moves x from
                // 0 to about 2.52 and P drops to about 0.32.
                P = P + Q;
                double K = P/(P + R);
                x = x + K*(currGPSSpeed - x);
                P = (1-K)*P;

            }
            prevLocation = currLocation;
            double gpsSpeed = 0.0;
            // Speed is reported only when both the fix and the step sensor show motion; then the
            // larger filter output is taken, and values of 0.1 or less become 0.
            if (currGPSSpeed <= 0 || mspCurrSpeed <= 0) {
                gpsSpeed = 0;//velocities are less than or equal to 0, so return 0
            } else {
                gpsSpeed = x > xx? x:xx;
                gpsSpeed = gpsSpeed > 0.1 ? gpsSpeed : 0;
            }


            boolean calibrateSpeed = false;
            double speedBeforeCalibration = gpsSpeed;
            int formattedFreq = PSEUtil.formatDouble(mspStrideFreq);
            if (formattedFreq >= CALIBRATION_MIN_STRIDE_FREQUENCY &&
                    formattedFreq <= CALIBRATION_MAX_STRIDE_FREQUENCY &&
                    gpsSpeed > 0) {//we won't calibrate when the gps speed is 0, since we're not in motion anyway
                // calibrate runs before getCalibratedSpeed, so the current sample is already
                // counted in the row average and gpsAccuracy holds this fix's accuracy.
                calibrateSpeed = calibrate(mspStrideFreq, gpsSpeed, currLocation.getAccuracy());
            }


            logLine("PosDist=" + posDist +" mspStrideFreq=" + mspStrideFreq + " kalmanOutput=" + gpsSpeed + " timeDelta=" + timeDist + " currGPSSpeed=" + currGPSSpeed + " calibResult=" + calibrateSpeed + " positionBasedSpeed=" + positionBasedSpeed + " PP=" + PP + " xx=" + xx + " P=" + P + " x=" + x + " currentMSPSpeed=" + mspCurrSpeed + " speed before calibration=" + speedBeforeCalibration);
            double calibratedSpeedValue = 0.0;
            // Only a recorded sample leads to calibration; otherwise the filtered speed goes
            // straight to the smoother and calibratedSpeedValue stays 0 in the report.
            if (calibrateSpeed) {
                if (mContext != null) {
                    LogManager.getInstance(mContext).logToSession(TAG, "Speed before calibration="+speedBeforeCalibration);
                }

                double calibratedSpeed = getCalibratedSpeed(speedBeforeCalibration);
                gpsSpeed = calibratedSpeed;
                calibratedSpeedValue = calibratedSpeed;
                if (mContext != null) {
                    LogManager.getInstance(mContext).logToSession(TAG, "Speed after calibration=" + calibratedSpeed);
                }

                logLine("speed after calibration=" + gpsSpeed);
            }

            if (mSpeedSmoother != null) {

                gpsSpeed = mSpeedSmoother.addAndReport(gpsSpeed);
                logLine("speed after smoothing=" + gpsSpeed);
            }

            mCurrentSpeed = gpsSpeed;
            logLine("GPSSpeedCompensator: current speed compensated gps speed=" + mCurrentSpeed + " timestamp=" + System.currentTimeMillis());

            // Reports the fix speed, locSpeed, the filtered speed, the calibrated value and the
            // final smoothed speed.
            WorkoutDetails.getInstance().updateGpsSpeedParams(currGPSSpeed, positionBasedSpeed, speedBeforeCalibration, calibratedSpeedValue, gpsSpeed, mspStrideFreq);

        }
    }

    /**
     * Restores the filters and ring buffer to their constructor values, rereading the sampling
     * rate so R and RR follow a new rate. The calibration table, elevationGrade and gpsAccuracy
     * are kept. Clearing sGpsSpeedCompensator makes the next getInstance create a new object,
     * which needs initializePSE before it calibrates.
     */
    public void reset() {

        sampleRate = SamplingFrequency.getInstance().getSamplingFrequency();
        dataCount = 0;
        insertionPoint = 0;
        dataSum = 0;
        prevLocation = null;
        positionBasedSpeed = 0.0;
        mspCurrSpeed = 0.0;
        mCurrentSpeed = 0.0;
        mspStrideFreq = 0;

        x = 0.0;
        xx = 0.0;
        P = 2;
        PP = 2;
        Q = 0.01;
        QQ = 0.01;
        R = 0.3835/sampleRate;
        RR = 0.586/sampleRate;
        mSpeedSmoother.reset();
        sGpsSpeedCompensator = null;

    }

    public double getCurrentSpeed() {
        return mCurrentSpeed;
    }

    // Restore speed from pace
    public void setCurrentSpeed(double pace) {
        // A zero pace is ignored and the previous speed kept; otherwise speed is 1000/pace, e.g.
        // pace 400 gives 2.5.
        if (pace != 0d) {
            mCurrentSpeed = 1000 / pace;
        }
    }

    /**
     * Drops the table whether or not the write succeeded; calibration stays inactive until
     * initializePSE loads it again.
     */
    public void savePSETable(Context context) {
        PSEUtil.writePSETable(context, mCalibrationTable);
        mCalibrationTable = null;

    }

    /**
     * Keeps the context for logging and loads the table only when none is held, so repeated calls
     * keep the in-memory counts.
     */
    public void initializePSE(Context context) {
        mContext = context;
        if (mCalibrationTable == null) {
            mCalibrationTable = PSEUtil.readPSETable(context);
        }
    }

    /**
     * Forcing gpsAccuracy to 50, above the limit of 15, makes getCalibratedSpeed return the table
     * average alone when the row has hits, otherwise the raw sensor speed; the result is then
     * smoothed. The 50 remains until calibrate stores the next fix's accuracy.
     */
    public void getCalibratedSpeed() {//gps signal was lost
        logLine("getCalibratedSpeed in case of gps loss, mspSpeed= " + mspCurrSpeed);
        gpsAccuracy = 50;
        if (mContext != null) {
            LogManager.getInstance(mContext).logToSession(TAG, "Gps loss: Speed before calibration="+mspCurrSpeed);
        }
        double interimSpeed = getCalibratedSpeed(mspCurrSpeed);
        mCurrentSpeed = interimSpeed;
        if (mContext != null) {
            LogManager.getInstance(mContext).logToSession(TAG, "Gps loss: Speed after calibration="+mCurrentSpeed);
        }

        if (mSpeedSmoother != null) {
            mCurrentSpeed = mSpeedSmoother.addAndReport(interimSpeed);
            logLine("speed after smoothing=" + mCurrentSpeed + " speed before smoothing=" + interimSpeed);
        }
        logLine("GPSSpeedCompensator: current speed (gps loss) = sensor speed= " + mCurrentSpeed + " timestamp=" + System.currentTimeMillis());

    }




    /**
     * Logs through the context set by initializePSE, which is null before that call.
     */
    private void logLine(String logLine) {
        LogManager.getInstance(mContext).logToSession(TAG, logLine);
    }
}
