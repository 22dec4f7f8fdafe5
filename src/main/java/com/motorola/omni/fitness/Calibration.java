/*
 * Learns per-step-frequency correction factors for a pedometer by comparing its distance with a
 * separately measured distance. addData buffers samples in temporary tables, and
 * updateTablesFromBuffer moves them into the session tables only while calibration is not paused;
 * GPS callbacks pause calibration and discard the buffer, then resume it. process scales each
 * frequency's factor by the ratio of actual to pedometer distance, weighted by that bin's share of
 * the busiest bin, splits the result between walk and run tables, and saves everything to
 * calibration.txt and preferences. setupCalibration reads that file back through setup into the
 * shared singleton.
 */
package com.motorola.omni.fitness;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.omni.common.FileStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;

public class Calibration implements GPSLocationListener.GPSLocationStateListener {
    private static Calibration mInstance = null;
    private static final String TAG = Calibration.class.getSimpleName();
    private RunActivityAdjustmentTable mRunAdjustmentTable = new RunActivityAdjustmentTable();
    private RunActivityCountTable mRunActivityTable = new RunActivityCountTable();
    /**
     * Temporary tables hold samples from addData until updateTablesFromBuffer commits them or
     * flushTempTables drops them.
     */
    private RunActivityCountTable mTempRunTable = new RunActivityCountTable();
    /**
     * The total count tables survive clear(), are saved and loaded with the factors, and weight
     * the average step lengths.
     */
    private RunActivityCountTable mTotalRunCountTable = new RunActivityCountTable();
    private WalkActivityAdjustmentTable mWalkAdjustmentTable = new WalkActivityAdjustmentTable();
    private WalkActivityCountTable mWalkActivityTable = new WalkActivityCountTable();
    private WalkActivityCountTable mTempWalkTable = new WalkActivityCountTable();
    private WalkActivityCountTable mTotalWalkCountTable = new WalkActivityCountTable();
    private AdjustmentFactorTable mAdjustmentFactorTable = new AdjustmentFactorTable();
    private FreqCountTable mFreqCountTable = new FreqCountTable();
    private FreqCountTable mTempFreqTable = new FreqCountTable();
    private boolean mCalibrationPaused;
    /**
     * The latest pedometer distance passed to addData, treated as a running total.
     */
    private float mCurrentPedometerDistance;
    private boolean mHasCalibrationData;
    /**
     * The sum of committed distance increments, each being the current distance minus the
     * watermark.
     */
    private float mPedometerDistance;
    private boolean mSetupComplete = false;
    /**
     * The pedometer distance at the last commit or flush; the next commit counts only the distance
     * beyond it.
     */
    private float mWatermarkDistance;

    /**
     * Holds arrays parsed from calibration.txt; setup loads each one only if it has exactly 400
     * entries.
     */
    private class CalibrationSetupData {
        public float[] mAdjArray;
        public float[] mRunAdjArray;
        public int[] mRunTotalArray;
        public float[] mWalkAdjArray;
        public int[] mWalkTotalArray;

        private CalibrationSetupData() {
        }
    }

    private Calibration() {
    }

    /**
     * Lazily creates the single shared instance under the Calibration.class lock, which both the
     * static synchronized method and the inner block take.
     */
    public static synchronized Calibration getInstance() {
        Calibration calibration;
        synchronized (Calibration.class) {
            if (mInstance == null) {
                mInstance = new Calibration();
            }
            calibration = mInstance;
        }
        return calibration;
    }

    public boolean isSetupComplete() {
        return this.mSetupComplete;
    }

    public void init() {
        clear();
    }

    /**
     * Resets session counts, buffers and distances but keeps the learned adjustment and total
     * tables, which only reset() clears.
     */
    public void clear() {
        this.mFreqCountTable.clear();
        this.mRunActivityTable.clear();
        this.mWalkActivityTable.clear();
        this.mTempFreqTable.clear();
        this.mTempWalkTable.clear();
        this.mTempRunTable.clear();
        this.mCalibrationPaused = false;
        this.mWatermarkDistance = 0.0f;
        this.mPedometerDistance = 0.0f;
        this.mCurrentPedometerDistance = 0.0f;
    }

    /**
     * The buffer is dropped and the watermark is moved to the current distance, so distance
     * covered before the pause never reaches mPedometerDistance.
     */
    private void pauseCalibration() {
        this.mCalibrationPaused = true;
        flushTempTables();
    }

    private synchronized void flushTempTables() {
        this.mTempFreqTable.clear();
        this.mTempWalkTable.clear();
        this.mTempRunTable.clear();
        this.mWatermarkDistance = this.mCurrentPedometerDistance;
    }

    /**
     * The flag must be cleared first, or updateTablesFromBuffer would discard the buffer instead
     * of committing it.
     */
    private void resumeCalibration() {
        this.mCalibrationPaused = false;
        updateTablesFromBuffer();
    }

    /**
     * When gpsPaused is true the pending buffer is discarded; otherwise it is committed, unless
     * calibration is currently paused.
     */
    public void stopCalibration(boolean gpsPaused) {
        if (gpsPaused) {
            flushTempTables();
        } else {
            updateTablesFromBuffer();
        }
    }

    /**
     * If the main array is not exactly 400 long, nothing is loaded and false is returned. Each of
     * the other four arrays is loaded only when it is 400 long; otherwise that table keeps its
     * current values.
     */
    public Boolean setup(CalibrationSetupData setup_data) {
        if (setup_data.mAdjArray.length != 400) {
            return Boolean.valueOf(false);
        }
        this.mAdjustmentFactorTable.setup(setup_data.mAdjArray);
        if (setup_data.mWalkAdjArray.length == 400) {
            this.mWalkAdjustmentTable.setup(setup_data.mWalkAdjArray);
        }
        if (setup_data.mRunAdjArray.length == 400) {
            this.mRunAdjustmentTable.setup(setup_data.mRunAdjArray);
        }
        if (setup_data.mWalkTotalArray.length == 400) {
            this.mTotalWalkCountTable.setup(setup_data.mWalkTotalArray);
        }
        if (setup_data.mRunTotalArray.length == 400) {
            this.mTotalRunCountTable.setup(setup_data.mRunTotalArray);
        }
        this.mSetupComplete = true;
        // Becomes true when any loaded main factor differs from exactly 1.0.
        this.mHasCalibrationData = hasCalibrationData(setup_data.mAdjArray);
        return Boolean.valueOf(true);
    }

    public boolean hasCalibrationData() {
        return this.mHasCalibrationData;
    }

    public float getAdjustmentFactor(int freq) {
        return this.mAdjustmentFactorTable.getAdjFactor(freq);
    }

    /**
     * Every sample goes into the frequency buffer. Activity 1 also feeds the walk buffer and
     * activity 2 the run buffer, and any other value feeds only the frequency buffer. The distance
     * replaces the previous reading rather than adding to it.
     */
    public synchronized void addData(int stepFrequency, int activity, int steps, float distance) {
        this.mTempFreqTable.addData(stepFrequency, steps);
        this.mCurrentPedometerDistance = distance;
        switch (activity) {
            case 1:
                this.mTempWalkTable.addData(stepFrequency, steps);
                break;
            case 2:
                this.mTempRunTable.addData(stepFrequency, steps);
                break;
        }
    }

    public ArrayList<String> print() {
        ArrayList<String> debugOutput = new ArrayList();
        debugOutput.addAll(this.mFreqCountTable.print());
        debugOutput.addAll(this.mAdjustmentFactorTable.print());
        debugOutput.addAll(this.mRunActivityTable.print());
        debugOutput.addAll(this.mWalkActivityTable.print());
        debugOutput.addAll(this.mRunAdjustmentTable.print());
        debugOutput.addAll(this.mWalkAdjustmentTable.print());
        debugOutput.addAll(this.mTotalRunCountTable.print());
        debugOutput.addAll(this.mTotalWalkCountTable.print());
        return debugOutput;
    }

    /**
     * Returns false without saving if either distance is zero or no steps have been committed;
     * otherwise it updates every bin that has steps and saves the result.
     */
    public boolean process(Context context, float actualDistance, float pedoDistance) {
        boolean status;
        if (actualDistance == 0.0f || pedoDistance == 0.0f) {
            status = false;
        } else {
            status = true;
            // For example, an actual distance of 1100 against a pedometer distance of 1000 gives
            // 1.1.
            float distRatio = actualDistance / pedoDistance;
            // Inside the range 0.3 to 3 the ratio is remapped with a gain of 1.0, which leaves it
            // unchanged (1.1 becomes 1 + 0.1 × 1 = 1.1), and outside that range it passes through
            // as it is.
            if (distRatio > 1.0d && ((double) distRatio) < 3.0d) {
                distRatio = 1.0f + ((distRatio - 1.0f) * 1.0f);
            } else if (((double) distRatio) < 1.0d && distRatio > 0.3f) {
                distRatio = 1.0f - ((1.0f - distRatio) * 1.0f);
            }
            // The count of the busiest bin serves as the weighting denominator, so that bin
            // receives the full distance ratio.
            float maxCount = this.mFreqCountTable.getMaxCount();
            if (maxCount == 0.0f) {
                return false;
            }
            this.mFreqCountTable.getTotalFreqCount();
            int steps = 0;
            // Because steps stays 0, only bins with at least one committed step are adjusted.
            for (int freq = 100; freq < 500; freq++) {
                float freq_bin_count = this.mFreqCountTable.getFreqCount(freq);
                if (freq_bin_count > ((float) steps)) {
                    // With ratio 1.1, a bin count of 50 and a maximum of 200, the new factor is 1
                    // + 0.1 × 0.25 = 1.025.
                    float newAdjFactor = getAdjustedFactor(distRatio, freq_bin_count, maxCount);
                    float prev_factor = this.mAdjustmentFactorTable.getAdjFactor(freq);
                    // The factor compounds with earlier calibrations; a previous factor of 1.02
                    // gives 1.025 × 1.02 = 1.0455.
                    float adjFactor = newAdjFactor * prev_factor;
                    this.mAdjustmentFactorTable.setAdjFactor(freq, adjFactor);
                    if (adjFactor != 1.0f) {
                        this.mHasCalibrationData = true;
                    }
                    // The bin's combined walk and run steps are the denominator that splits this
                    // bin's new factor between the two activities.
                    float cumulativeActivityCount = ((float) this.mWalkActivityTable.getFreqCount(freq)) + ((float) this.mRunActivityTable.getFreqCount(freq));
                    // Each threshold is a tenth of that table's getTotalFreqCount(), using integer
                    // division, so a total of 95 gives 9.
                    int minWalkCount = this.mWalkActivityTable.getTotalFreqCount() / 10;
                    int minRunCount = this.mRunActivityTable.getTotalFreqCount() / 10;
                    if (((float) this.mWalkActivityTable.getFreqCount(freq)) > ((float) minWalkCount)) {
                        // Adds this bin's session walk steps to the saved total that weights
                        // getAvgWalkStepLength.
                        this.mTotalWalkCountTable.addData(freq, this.mWalkActivityTable.getFreqCount(freq));
                        // The walk share pulls the factor toward 1; with newAdjFactor 1.025 and 30
                        // of 40 steps walking, the result is 1 + 0.025 × 0.75 = 1.01875.
                        float walkAdjFactor = getAdjustedFactor(newAdjFactor, (float) this.mWalkActivityTable.getFreqCount(freq), cumulativeActivityCount);
                        float prevWalkAdjFactor = this.mWalkAdjustmentTable.getAdjFactor(freq);
                        // A stored factor of zero or below is replaced rather than compounded.
                        if (prevWalkAdjFactor > 0.0f) {
                            walkAdjFactor *= prevWalkAdjFactor;
                        }
                        this.mWalkAdjustmentTable.setAdjFactor(freq, walkAdjFactor);
                    }
                    // The run table follows the same rule, using its own threshold, count and
                    // share.
                    if (((float) this.mRunActivityTable.getFreqCount(freq)) > ((float) minRunCount)) {
                        this.mTotalRunCountTable.addData(freq, this.mRunActivityTable.getFreqCount(freq));
                        float runAdjFactor = getAdjustedFactor(newAdjFactor, (float) this.mRunActivityTable.getFreqCount(freq), cumulativeActivityCount);
                        float prevRunAdjFactor = this.mRunAdjustmentTable.getAdjFactor(freq);
                        if (prevRunAdjFactor > 0.0f) {
                            runAdjFactor *= prevRunAdjFactor;
                        }
                        this.mRunAdjustmentTable.setAdjFactor(freq, runAdjFactor);
                    }
                }
            }
        }
        if (status) {
            saveCalibrationData(context);
        }
        return status;
    }

    /**
     * Moves 1.0 toward distRatio in proportion to freq_bin_count / maxCount, and a ratio of
     * exactly 1 yields 1. For example, 0.9 with 100 of 400 gives 1 - 0.1 × 0.25 = 0.975. The
     * callers only reach this with a positive maxCount.
     */
    private float getAdjustedFactor(float distRatio, float freq_bin_count, float maxCount) {
        float newAdjFactor = 1.0f;
        float distRatio2 = distRatio;
        if (distRatio2 > 1.0f) {
            newAdjFactor = 1.0f + ((distRatio2 - 1.0f) * (freq_bin_count / maxCount));
        } else if (distRatio2 < 1.0f) {
            newAdjFactor = 1.0f - ((1.0f - distRatio2) * (freq_bin_count / maxCount));
        }
        return newAdjFactor;
    }

    /**
     * Builds the calibration.txt layout. The main factors come first, one per line with no header,
     * and each of the other four tables follows its marker line. setupCalibration reads the
     * sections back in exactly this order.
     */
    public StringBuilder getCalibrationDataForBackup() {
        StringBuilder calDataString = new StringBuilder();
        calDataString.append(getStringData(this.mAdjustmentFactorTable.getData()));
        calDataString.append("WalkActivityFactor").append("\n");
        calDataString.append(getStringData(this.mWalkAdjustmentTable.getData()));
        calDataString.append("RunActivityFactor").append("\n");
        calDataString.append(getStringData(this.mRunAdjustmentTable.getData()));
        calDataString.append("WalkCounter").append("\n");
        calDataString.append(getStringData(this.mTotalWalkCountTable.getData()));
        calDataString.append("RunCounter").append("\n");
        calDataString.append(getStringData(this.mTotalRunCountTable.getData()));
        return calDataString;
    }

    /**
     * Returns true at the first entry that is not exactly 1.0, and false for null, for an empty
     * array and for an array of all ones.
     */
    private boolean hasCalibrationData(float[] adjArray) {
        if (adjArray == null) {
            return false;
        }
        int length = adjArray.length;
        int i = 0;
        while (i < length) {
            if (adjArray[i] == 1.0f) {
                i++;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the backup text to calibration.txt through FileStore. It then stores the average step
     * lengths multiplied by 100 and truncated, so 1.0375 becomes 103, and pushes the data to the
     * sensor.
     */
    private void saveCalibrationData(Context context) {
        StringBuilder calDataString = getCalibrationDataForBackup();
        if (calDataString != null) {
            FileStore file = new FileStore(context, "calibration.txt");
            file.write(calDataString.toString());
            file.close();
        }
        int walkStepLength = (int) (100.0f * getAvgWalkStepLength());
        int runStepLength = (int) (100.0f * getAvgRunStepLength());
        WorkoutSessionUtils.setCalibrationPref(context, walkStepLength, runStepLength);
        WorkoutSessionUtils.sendCalibrationDataToSensor(context);
    }

    /**
     * Writes one value per line in Float's string form, such as "1.0", which getFloatArray later
     * accepts.
     */
    private StringBuilder getStringData(float[] floatData) {
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < floatData.length; i++) {
            data.append(Float.valueOf(floatData[i])).append("\n");
        }
        return data;
    }

    private StringBuilder getStringData(int[] intData) {
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < intData.length; i++) {
            data.append(Integer.valueOf(intData[i])).append("\n");
        }
        return data;
    }

    /**
     * Returns the count-weighted mean of the walk factors that have moved away from 1.0, or 1.0 if
     * none have.
     */
    public float getAvgWalkStepLength() {
        return getActivityAdjFactor(this.mWalkAdjustmentTable, this.mTotalWalkCountTable);
    }

    public float getAvgRunStepLength() {
        return getActivityAdjFactor(this.mRunAdjustmentTable, this.mTotalRunCountTable);
    }

    /**
     * Unlike clear(), this also wipes the learned factors and totals and marks setup incomplete,
     * so setupCalibration will load again.
     */
    public void reset() {
        this.mSetupComplete = false;
        clear();
        this.mAdjustmentFactorTable.clear();
        this.mRunAdjustmentTable.clear();
        this.mWalkAdjustmentTable.clear();
        this.mTotalWalkCountTable.clear();
        this.mTotalRunCountTable.clear();
        this.mHasCalibrationData = false;
    }

    /**
     * Bins whose factor is exactly 1.0 are ignored. For example, 1.05 over 100 steps and 0.95 over
     * 300 steps give (105 + 285) / 400 = 0.975. The result is 1.0 when no counted bin has steps.
     */
    private float getActivityAdjFactor(AdjustmentFactorTable adjFactTable, FreqCountTable totalCountTable) {
        float adjFactorSum = 0.0f;
        int newState = 0;
        for (int freq = 100; freq < 500; freq++) {
            float adjFactor = adjFactTable.getAdjFactor(freq);
            if (adjFactor != 1.0f) {
                newState += totalCountTable.getFreqCount(freq);
                adjFactorSum += ((float) totalCountTable.getFreqCount(freq)) * adjFactor;
            }
        }
        if (newState == 0 || adjFactorSum == 0.0f) {
            return 1.0f;
        }
        return adjFactorSum / newState;
    }

    /**
     * Does nothing once setup has succeeded. On the first run the preference is missing and
     * defaults to true, so calibration is reset and sent to the sensor before the flag is stored
     * as false.
     */
    public void setupCalibration(Context context) {
        if (!isSetupComplete()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean isResetNeeded = preferences.getBoolean("calibration_clear_data", true);
            if (isResetNeeded) {
                WorkoutSessionUtils.resetCalibration(context);
                WorkoutSessionUtils.sendCalibrationDataToSensor(context);
                preferences.edit().putBoolean("calibration_clear_data", false).apply();
            }
            File calFile = context.getFileStreamPath("calibration.txt");
            Reader reader = null;
            if (calFile.exists()) {
                try {
                    FileInputStream fis = context.openFileInput("calibration.txt");
                    reader = new InputStreamReader(fis);
                    BufferedReader br = new BufferedReader(reader);
                    ArrayList<String> calAdjStrArray = new ArrayList();
                    ArrayList<String> calWalkAdjStrArray = new ArrayList();
                    ArrayList<String> calRunAdjStrArray = new ArrayList();
                    ArrayList<String> calRunTotalStrArray = new ArrayList();
                    ArrayList<String> calWalkTotalStrArray = new ArrayList();
                    // Sections follow the order and markers written by getCalibrationDataForBackup()
                    while (true) {
                        String calDataLine = br.readLine();
                        // Each loop reads until its section's marker line or end of file, and the
                        // marker itself is consumed but not stored.
                        if (calDataLine == null || "WalkActivityFactor".equals(calDataLine)) {
                            break;
                        }
                        calAdjStrArray.add(calDataLine);
                    }
                    while (true) {
                        String calDataLine = br.readLine();
                        if (calDataLine == null || "RunActivityFactor".equals(calDataLine)) {
                            break;
                        }
                        calWalkAdjStrArray.add(calDataLine);
                    }
                    while (true) {
                        String calDataLine = br.readLine();
                        if (calDataLine == null || "WalkCounter".equals(calDataLine)) {
                            break;
                        }
                        calRunAdjStrArray.add(calDataLine);
                    }
                    while (true) {
                        String calDataLine = br.readLine();
                        if (calDataLine == null || "RunCounter".equals(calDataLine)) {
                            break;
                        }
                        calWalkTotalStrArray.add(calDataLine);
                    }
                    // The last section has no closing marker and runs to end of file.
                    while (true) {
                        String calDataLine = br.readLine();
                        if (calDataLine == null) {
                            break;
                        }
                        calRunTotalStrArray.add(calDataLine);
                    }
                    CalibrationSetupData setupData = new CalibrationSetupData();
                    setupData.mAdjArray = getFloatArray(calAdjStrArray);
                    setupData.mWalkAdjArray = getFloatArray(calWalkAdjStrArray);
                    setupData.mRunAdjArray = getFloatArray(calRunAdjStrArray);
                    setupData.mWalkTotalArray = getIntArray(calWalkTotalStrArray);
                    setupData.mRunTotalArray = getIntArray(calRunTotalStrArray);
                    // The result is ignored; if the main array is not 400 entries long,
                    // mSetupComplete stays false and the next call tries again.
                    setup(setupData).booleanValue();
                } catch (IOException e2) {
                    // An unreadable calibration file is ignored
                } catch (Throwable th) {
                    // On any other Throwable the reader is closed and the error rethrown; on
                    // success or IOException it is closed below.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e4) {
                        }
                    }
                    throw th;
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * The array is sized to the number of lines, but only lines of digits, a dot and digits are
     * parsed and packed to the front. Skipped lines therefore leave zeros at the end; "1.0"
     * matches, while "-0.5" and "1.0E-4" do not.
     */
    private float[] getFloatArray(ArrayList<String> strArray) {
        float[] calDataFloatArray = new float[strArray.size()];
        int i = 0;
        Iterator it = strArray.iterator();
        while (it.hasNext()) {
            String calData = (String) it.next();
            if (calData.matches("[0-9]+\\.[0-9]+")) {
                int i2 = i + 1;
                calDataFloatArray[i] = Float.parseFloat(calData);
                i = i2;
            }
        }
        return calDataFloatArray;
    }

    /**
     * Only unsigned digit strings are parsed and packed to the front, and the unused tail stays 0.
     */
    private int[] getIntArray(ArrayList<String> strArray) {
        int[] calDataIntArray = new int[strArray.size()];
        int i = 0;
        Iterator it = strArray.iterator();
        while (it.hasNext()) {
            String calData = (String) it.next();
            if (calData.matches("[0-9]+")) {
                int i2 = i + 1;
                calDataIntArray[i] = Integer.parseInt(calData);
                i = i2;
            }
        }
        return calDataIntArray;
    }

    /**
     * On a GPS location reset, calibration pauses and the buffered samples are discarded.
     */
    @Override
    public void onLocationReset() {
        pauseCalibration();
    }

    /**
     * When a location fix is found again, calibration resumes and the buffer is committed.
     */
    @Override
    public void onLocationFoundForDistance() {
        resumeCalibration();
    }

    /**
     * Commits only when calibration is not paused and the buffer holds steps, but it always clears
     * the buffers and moves the watermark. For example, a watermark of 120 and a current distance
     * of 180 add 60.
     */
    private synchronized void updateTablesFromBuffer() {
        if (!this.mCalibrationPaused && this.mTempFreqTable.getTotalFreqCount() > 0) {
            this.mFreqCountTable.append(this.mTempFreqTable.getData());
            this.mWalkActivityTable.append(this.mTempWalkTable.getData());
            this.mRunActivityTable.append(this.mTempRunTable.getData());
            this.mPedometerDistance += this.mCurrentPedometerDistance - this.mWatermarkDistance;
        }
        this.mTempFreqTable.clear();
        this.mTempWalkTable.clear();
        this.mTempRunTable.clear();
        this.mWatermarkDistance = this.mCurrentPedometerDistance;
    }

    public float getPedometerDistance() {
        return this.mPedometerDistance;
    }
}
