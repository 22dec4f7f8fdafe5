/*
 * Turns one recorded workout's pace, heart-rate, calorie and distance plot strings into chart
 * entries, X-axis labels and a goal marker. The constructor fixes the unit system and the workout.
 * generateGraphEntries then makes two passes over the samples, thinning them to at most 7200
 * plotted points. The first pass builds raw heart-rate and per-minute calorie series, labels and
 * the goal index; the second, once the mean pace has set the pace axis maximum, builds each series
 * rescaled onto the pace, heart-rate (0–220) and calorie (0–15) scales. WorkoutGraphData holds the
 * result, and its event-based getters pick the version of each series drawn on one scale.
 */
package com.motorola.omni.charts;

import android.content.Context;
import android.text.TextUtils;

import com.github.mikephil.charting.data.Entry;
import com.motorola.omni.R;
import com.motorola.omni.Utils;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.fitness.WorkOutsDBObject;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class WorkoutGraphHelper {

    private static final String LOGTAG = WorkoutGraphHelper.class.getSimpleName();

    /**
     * Application context, used to read strings and the unit setting and to format duration
     * labels.
     */
    private Context mContext;

    /**
     * Set once from the device's metric setting and passed to every pace conversion and validity
     * check.
     */
    private boolean bImperialUnit = false;
    /**
     * Supplies the plot strings, goal settings and sampling rate read by generateGraphEntries.
     */
    private WorkOutsDBObject mWorkoutData;

    /**
     * Result container. Each series holds one Entry per plotted point at x = graph offset + point
     * index, except the calorie-derived series, which only get an entry at points where a minute
     * of calories is closed.
     */
    public static class WorkoutGraphData {
        /**
         * Pace in minutes, capped at the pace axis maximum; a recorded pace of 0 is drawn at that
         * maximum.
         */
        private ArrayList<Entry> mPaceEntries = new ArrayList<Entry>();
        /**
         * Pace moved onto the 0–220 heart-rate scale, flipped so that pace 0 lands at 220.
         */
        private ArrayList<Entry> mHRPaceEntries = new ArrayList<Entry>();
        /**
         * Pace moved onto the 0–15 calorie scale, flipped so that pace 0 lands at 15.
         */
        private ArrayList<Entry> mCaloriePaceEntries = new ArrayList<Entry>();
        /**
         * Raw heart-rate values, one per plotted point.
         */
        private ArrayList<Entry> mHREntries = new ArrayList<Entry>();
        /**
         * Heart rate multiplied by 15/220 so that it fits the calorie scale.
         */
        private ArrayList<Entry> mCalorieHREntries = new ArrayList<Entry>();
        /**
         * Calories gained per minute, capped at 15.
         */
        private ArrayList<Entry> mCalorieEntries = new ArrayList<Entry>();
        /**
         * Per-minute calories multiplied by 220/15 so that they fit the heart-rate scale.
         */
        private ArrayList<Entry> mHRCalorieEntries = new ArrayList<Entry>();
        /**
         * Heart rate on the pace scale, flipped: 0 maps to the pace maximum and 220 maps to 0.
         */
        private ArrayList<Entry> mPaceHREntries = new ArrayList<Entry>();
        /**
         * Per-minute calories on the pace scale, flipped in the same way as heart rate.
         */
        private ArrayList<Entry> mPaceCalEntries = new ArrayList<Entry>();
        /**
         * X labels: offset + 1 blanks, one duration per plotted point, then eleven trailing
         * durations.
         */
        private ArrayList<String> mXVals = new ArrayList<String>();
        /**
         * After generateGraphEntries this holds twice the mean pace, not the mean itself.
         */
        private float mMeanPaceInMinutes = 0;
        private long mGoalXIndex = 0;
        private long mGoalValue = 0;
        private int mMaxLabel = 0;
        /**
         * Number of blank x positions placed before the first plotted point.
         */
        private int mGraphXOffset = 0;
        private int mGoalType;
        private int mGoalMet;
        private boolean bImperialUnit = false;
        /**
         * Seconds between samples, derived as samplingRate / 1000.
         */
        private int sampleFrequency;

        /**
         * Event 1 selects the calorie scale, event 2 the heart-rate scale, and any other value the
         * pace scale; the pace series is returned in the version drawn on that scale.
         */
        public ArrayList<Entry> getPaceEntries(int event) {
            if(event == 1)
                return mCaloriePaceEntries;
            else if(event == 2)
                return mHRPaceEntries;
            else
                return mPaceEntries;
        }

        /**
         * Same event-to-scale mapping for the calorie series; the calorie-scale version holds the
         * raw capped per-minute values.
         */
        public ArrayList<Entry> getCalEntries(int event) {
            if(event == 1)
                return mCalorieEntries;
            else if(event == 2)
                return mHRCalorieEntries;
            else
                return mPaceCalEntries;
        }

        /**
         * Same event-to-scale mapping for the heart-rate series; the heart-rate-scale version
         * holds the raw values.
         */
        public ArrayList<Entry> getHREntries(int event) {
            if(event == 1)
                return mCalorieHREntries;
            else if(event == 2)
                return mHREntries;
            else
                return mPaceHREntries;
        }


        /**
         * These direct getters return the same lists the event getters choose from;
         * generateGraphEntries fills the lists through them.
         */
        public ArrayList<Entry> getPaceEntries() {
            return mPaceEntries;
        }

        public ArrayList<Entry> getHREntries() {
            return mHREntries;
        }

        public ArrayList<Entry> getCalorieEntries() {
            return mCalorieEntries;
        }

        public ArrayList<Entry> getCalorieHREntries() {
            return mCalorieHREntries;
        }

        public ArrayList<Entry> getCaloriePaceEntries() {
            return mCaloriePaceEntries;
        }

        public ArrayList<Entry> getHRPaceEntries() {
            return mHRPaceEntries;
        }

        public ArrayList<Entry> getHRCalorieEntries() {
            return mHRCalorieEntries;
        }

        public ArrayList<Entry> getPaceHREntries() {
            return mPaceHREntries;
        }

        public ArrayList<Entry> getPaceCalEntries() {
            return mPaceCalEntries;
        }


        public ArrayList<String> getXVals() {
            return mXVals;
        }

        public float getMeanPaceInMinutes() {
            return mMeanPaceInMinutes;
        }

        public void setMeanPaceInMinutes(float mMeanPaceInMinutes) {
            this.mMeanPaceInMinutes = mMeanPaceInMinutes;
        }

        public long getGoalXIndex() {
            return mGoalXIndex;
        }

        public void setGoalXIndex(long mGoalXIndex) {
            this.mGoalXIndex = mGoalXIndex;
        }

        public int getMaxLabel() {
            return mMaxLabel;
        }

        public void setMaxLabel(int mMaxLabel) {
            this.mMaxLabel = mMaxLabel;
        }

        public int getGraphXOffset() {
            return mGraphXOffset;
        }

        public void setGraphXOffset(int mGraphXOffset) {
            this.mGraphXOffset = mGraphXOffset;
        }

        public long getGoalValue() {
            return mGoalValue;
        }

        public void setGoalValue(long mGoalValue) {
            this.mGoalValue = mGoalValue;
        }

        public void setGoalType(int mGoalType) {
            this.mGoalType = mGoalType;
        }

        public int getGoalMet() {
            return mGoalMet;
        }

        public void setGoalMet(int mGoalMet) {
            this.mGoalMet = mGoalMet;
        }

        public boolean isImperialUnit() {
            return bImperialUnit;
        }

        public void setImperialUnit(boolean bImperialUnit) {
            this.bImperialUnit = bImperialUnit;
        }

        public int getSampleFrequency() {
            return sampleFrequency;
        }

        public void setSampleFrequency(int sampleFrequency) {
            this.sampleFrequency = sampleFrequency;
        }
    }

    public static String convertPaceString(Context mContext, float fPace) {

        String sPace = "";
        String sPaceSejoin = "'";
        String sPaceMinJoin = "\"";

        // Values at or below 0, or at 9999 and above, show the zero-pace string instead of a
        // number.
        if ((fPace <= 0) || (fPace >= 9999)) {
            sPace = mContext.getString(R.string.zero_pace);
        } else {

            DecimalFormat df = new DecimalFormat("00");

            // The whole part becomes the minutes and the fractional part times ten becomes the
            // second field, each padded to two digits: 7.5 gives 07' 05".
            double sec = fPace - Math.floor(fPace);
            sec = sec * 10.0;
            double min = Math.floor(fPace);

            String sMinutes = df.format(min);
            String sSecond = df.format(sec);

            if (min == 0 && sec == 0) {
                sPace = mContext.getString(R.string.empty_string);
            } else {
                sPace = sMinutes + sPaceSejoin + " " + sSecond + sPaceMinJoin;
            }
        }
        return (sPace);
    }

    /**
     * Event 3, the pace scale, formats the value as a pace string; any other event truncates it to
     * an integer string, so 12.9 gives 12.
     */
    public static String axisValueFormatter(Context mContext, int event, float value) {
        String sPace = "";

        if (event == 3)
            sPace = convertPaceString(mContext, value);
        else
            sPace = String.valueOf((int) value);

        return sPace;
    }

    /**
     * Keeps the application context rather than the one passed in, and reads the unit system only
     * once, so a later change to that setting needs a new helper.
     */
    public WorkoutGraphHelper(Context context, WorkOutsDBObject workOutsDBObject) {
        this.mContext = context.getApplicationContext();
        this.bImperialUnit = !Utils.isMetricSystem(mContext);

        mWorkoutData = workOutsDBObject;
    }

    /**
     * Generates graph entries(pace, HR, Cal), X labels,
     * Goal X value and graph Max label to display on the graph.
     */
    public WorkoutGraphData generateGraphEntries() {

        WorkoutGraphData workoutGraphData = null;

        String plotValuesPace = mWorkoutData.plotPace;
        String plotValuesHR = mWorkoutData.plotHR;
        String plotValuesCal = mWorkoutData.plotCals;
        String plotValuesDistance = mWorkoutData.plotDistance;

        // Parsed before the plot strings are checked, so a non-numeric goal value throws
        // NumberFormatException even for a workout that would return null.
        Long goalValue = Long.parseLong(mWorkoutData.goalValue);
        int goalType = mWorkoutData.goalType;
        int goalMet = mWorkoutData.goalMet;

        // If any of the four series is missing there is nothing to plot and null is returned, so
        // callers must handle null.
        if (TextUtils.isEmpty(plotValuesPace) ||
                TextUtils.isEmpty(plotValuesHR) ||
                TextUtils.isEmpty(plotValuesCal) ||
                TextUtils.isEmpty(plotValuesDistance)) {
            return workoutGraphData;
        }
        workoutGraphData = new WorkoutGraphData();
        workoutGraphData.setImperialUnit(bImperialUnit);

        workoutGraphData.setGoalMet(mWorkoutData.goalMet);
        workoutGraphData.setGoalType(mWorkoutData.goalType);

        // input data format
        String[] paceValues = CommonUtils.getPlotValues(mContext, plotValuesPace);
        String[] hrValues = CommonUtils.getPlotValues(mContext, plotValuesHR);
        String[] calValues = CommonUtils.getPlotValues(mContext, plotValuesCal);
        String[] distanceValues = CommonUtils.getPlotValues(mContext, plotValuesDistance);
        // separated values
        ArrayList<String[]> splitPaceValues = new ArrayList<String[]>();
        // These lists hold the split records of plotted points only, so index j in them is the
        // j-th plotted point, not sample j. Each record is split on '|' and only its second field
        // is read.
        ArrayList<String[]> splitHrValues = new ArrayList<String[]>();
        ArrayList<String[]> splitCalValues = new ArrayList<String[]>();
        ArrayList<String[]> splitDistanceValues = new ArrayList<String[]>();

        long highestPaceValue = 0;
        long lowestPaceValue = 9999;
        // Top of the heart-rate scale; the calorie scale tops out at 15 and the pace scale at
        // fMaxPaceInMinutes.
        long range = 220;
        // Last plotted point index that still lies within the goal.
        long goalXIndex = 0;
        // Running sum of the valid raw pace values; it is divided by paceCount after the loop.
        long meanPace = 0;
        long paceCount = 0;

        // The pace series sets the sample count, and the other series are indexed alongside it.
        int noOfRecordings = paceValues.length;
        int currentInd = 0;
        // Samples skipped after each plotted one, so the stride between plotted samples is
        // noOfPlotsToSkip + 1.
        int noOfPlotsToSkip = 0;
        // True when the stride in seconds divides 60. Then every minute boundary falls on a
        // plotted sample, and the calorie code only needs currentInd % 60 == 0.
        boolean sampledMinuteMultiple = true;

        workoutGraphData.setGraphXOffset(0);
        workoutGraphData.setMaxLabel(noOfRecordings);
        workoutGraphData.setSampleFrequency((mWorkoutData.samplingRate / 1000));

        //If goal is time then convert the goal value into a sample index
        long thresholdGoalValue = 0;
        if (goalType == 1) {
            // Example: a goal value of 1800000 with a sampling rate of 5000 gives sample index
            // 360.
            thresholdGoalValue = goalValue / mWorkoutData.samplingRate;
        }

        // Above 7200 samples the data is thinned. For example, 15000 samples give noOfPlotsToSkip
        // 2, a stride of 3 and 5000 labels, so no more than 7200 points are ever plotted.
        if (mWorkoutData.samplingRate == 1000) {
            if (workoutGraphData.getMaxLabel() > 7200) {
                noOfPlotsToSkip = workoutGraphData.getMaxLabel() / 7200;
                workoutGraphData.setMaxLabel(workoutGraphData.getMaxLabel() / (noOfPlotsToSkip + 1));
                // At one second per sample the stride in seconds is just noOfPlotsToSkip + 1; a
                // stride of 3 divides 60, but a stride of 7 does not.
                if (60 % (noOfPlotsToSkip + 1) == 0) {
                    sampledMinuteMultiple = true;
                } else {
                    sampledMinuteMultiple = false;
                }
            }
        } else {

            if (workoutGraphData.getMaxLabel() > 7200) {
                noOfPlotsToSkip = workoutGraphData.getMaxLabel() / 7200;
                workoutGraphData.setMaxLabel(workoutGraphData.getMaxLabel() / (noOfPlotsToSkip + 1));
                // Here the stride in seconds is the sample period times the stride; 5-second
                // samples with a stride of 3 give 15 seconds, which divides 60.
                if (60 % (workoutGraphData.getSampleFrequency() * (noOfPlotsToSkip + 1)) == 0) {
                    sampledMinuteMultiple = true;
                } else {
                    sampledMinuteMultiple = false;
                }
            } else if (60 % workoutGraphData.getSampleFrequency() == 0) {
                sampledMinuteMultiple = true;
            } else {
                sampledMinuteMultiple = false;
            }
        }

        //Initial offset to create empty space in graph
        workoutGraphData.setGraphXOffset(Math.round(workoutGraphData.getMaxLabel() / 3) - 1);

        // The offset is about a third of the label count minus one; 5000 labels give 1665, because
        // the integer division runs before Math.round. This loop adds offset + 1 blank labels, and
        // fewer than 3 labels give an offset of -1, which adds none.
        for (int k = 0; k <= workoutGraphData.getGraphXOffset(); k++)
            workoutGraphData.getXVals().add("");

        // Cumulative calorie reading at the last plotted minute, so each calorie entry is the
        // increase over one minute.
        long previousMinuteCalValue = 0;
        // Number of minute boundaries already plotted; the next boundary awaited is at
        // currentMinute * 60 seconds.
        int currentMinute = 0;

        int k = 0;
        int j = 0;
        // k walks the recorded samples, j the plotted points
        while (k < noOfRecordings) {

            // Records are appended only while each series still has sample k, so get(j) below
            // reads the record for sample k.
            splitPaceValues.add(paceValues[k].split("\\|"));

            if (k < hrValues.length)
                splitHrValues.add(hrValues[k].split("\\|"));

            if (k < calValues.length)
                splitCalValues.add(calValues[k].split("\\|"));

            if (k < distanceValues.length)
                splitDistanceValues.add(distanceValues[k].split("\\|"));

            // Pace is parsed as a long, while heart rate, calories and distance are parsed as int
            // and must fit in an int.
            long plotPaceValueY = Long.parseLong(splitPaceValues.get(j)[1]);
            long plotHrValueY = Integer.parseInt(splitHrValues.get(j)[1]);
            long plotCalValueY = Integer.parseInt(splitCalValues.get(j)[1]);
            long plotDistanceValueY = Integer.parseInt(splitDistanceValues.get(j)[1]);

            if (plotPaceValueY >= highestPaceValue) {
                highestPaceValue = plotPaceValueY;
            }

            if (plotPaceValueY <= lowestPaceValue && plotPaceValueY != 0) {
                lowestPaceValue = plotPaceValueY;
            }

            // Only paces accepted by Utils.isValidPace count towards the mean.
            if (Utils.isValidPace(plotPaceValueY, bImperialUnit)) {
                meanPace += plotPaceValueY;
                paceCount++;
            }

            // Elapsed seconds at sample k; a multiple of 60 marks a minute boundary.
            currentInd = k * workoutGraphData.getSampleFrequency();

            Entry cell_hr = new Entry(plotHrValueY, workoutGraphData.getGraphXOffset() + j);
            workoutGraphData.getHREntries().add(cell_hr);

            // At a minute boundary the entry is the calories gained since the previous boundary,
            // capped at 15: a cumulative reading of 48 after 40 gives 8.
            if ((currentInd % 60) == 0) {
                long diff = plotCalValueY - previousMinuteCalValue;
                if (diff > 15)
                    diff = 15;
                Entry cell_cal = new Entry(diff, workoutGraphData.getGraphXOffset() + j);
                workoutGraphData.getCalorieEntries().add(cell_cal);
                previousMinuteCalValue = plotCalValueY;
                currentMinute++;
            } else if (k + noOfPlotsToSkip >= noOfRecordings - 1) {
                int offset = (noOfRecordings - 1) * workoutGraphData.getSampleFrequency() % 60;

                plotCalValueY = Integer.parseInt(calValues[noOfRecordings - 1].split("\\|")[1]);
                long diff = plotCalValueY - previousMinuteCalValue;
                diff = 60 * diff / offset;
                if (diff > 15)
                    diff = 15;
                previousMinuteCalValue = plotCalValueY;
                Entry cell_cal = new Entry(diff, workoutGraphData.getGraphXOffset() + j);
                workoutGraphData.getCalorieEntries().add(cell_cal);
            } else {
                // When the stride does not divide 60, a boundary can fall between two plotted
                // points. If minute currentMinute lies strictly between this point's time and the
                // next one's, the record at that minute supplies the calories. With 7-second
                // samples, point 8 spans 56 s to 63 s, so minute 1 reads record 60/7*1 = 8.
                if (sampledMinuteMultiple == false) {
                    int currentiMinute = k * workoutGraphData.getSampleFrequency(),
                        nextiMinute = (k + noOfPlotsToSkip + 1) * workoutGraphData.getSampleFrequency(),
                        currentMinuteMS = currentMinute * 60;
                    if (currentiMinute < currentMinuteMS && nextiMinute > currentMinuteMS) {
                        int currentiMinuteInd = (60 / workoutGraphData.getSampleFrequency() * currentMinute);
                        if (currentiMinuteInd < noOfRecordings) {
                            String calValueStr = calValues[currentiMinuteInd];
                            plotCalValueY = Integer.parseInt(calValueStr.split("\\|")[1]);
                            long diff = plotCalValueY - previousMinuteCalValue;
                            if (diff > 15)
                                diff = 15;
                            Entry cell_cal = new Entry(diff, workoutGraphData.getGraphXOffset() + j);
                            workoutGraphData.getCalorieEntries().add(cell_cal);
                            previousMinuteCalValue = plotCalValueY;
                            currentMinute++;
                        }
                    }
                }
            }
            // One duration label per plotted point, taken from the elapsed milliseconds of sample
            // k.
            workoutGraphData.getXVals().add(Utils.generateDurationString(workoutGraphData.getSampleFrequency() * k * 1000L, false, mContext));
            // goalXIndex ends as the last point still at or below the goal. For a calorie goal it
            // uses plotCalValueY, which the calorie branches above may have replaced with a reread
            // record.
            if (goalMet > 0) {
                if (goalType == 3) {
                    if (plotCalValueY <= goalValue) {
                        goalXIndex = j;
                    }
                } else if (goalType == 2) {
                    if (plotDistanceValueY <= goalValue) {
                        goalXIndex = j;
                    }
                } else {
                    // Time goals compare the sample index with the threshold derived from the
                    // sampling rate.
                    if (k <= thresholdGoalValue) {
                        goalXIndex = j;
                    }
                }
            }

            k = k + noOfPlotsToSkip + 1;
            j++;
        }

        // totalPlotSize is the number of plotted points. Eleven more labels continue the same
        // timeline after the last point.
        int totalPlotSize = splitPaceValues.size();
        for (k = totalPlotSize; k <= ( totalPlotSize+ 10 ); k++)
            workoutGraphData.getXVals().add(Utils.generateDurationString(workoutGraphData.getSampleFrequency() * k * (noOfPlotsToSkip + 1) * 1000L, false, mContext));

        float highestPace = Utils.generatePace(highestPaceValue, bImperialUnit);

        float lowestPace = Utils.generatePace(lowestPaceValue, bImperialUnit);

        if (lowestPace >= 1) {
        }

        // The integer mean of the valid raw paces is converted to minutes; with no valid pace, or
        // a mean of 0, 10 minutes is used instead.
        boolean bValidPace = false;
        if (paceCount > 0) {
            meanPace = (meanPace / paceCount);
            if (meanPace > 0) {
                workoutGraphData.setMeanPaceInMinutes((float) Utils.generatePace(meanPace, bImperialUnit));
                bValidPace = true;
            }
        }
        if (!bValidPace) {
            //Default mean pace when no valid pace was recorded
            workoutGraphData.setMeanPaceInMinutes(10);
        }
        // The pace axis spans 0 to twice the mean pace, capped at 60.
        float fMaxPaceInMinutes = workoutGraphData.getMeanPaceInMinutes() * 2;
        if (fMaxPaceInMinutes > 60) {
            //Limit the pace axis range
            fMaxPaceInMinutes = 60;
        }
        float workoutGraphMinLimit = 0;
        // These factors move values between the three scales: pace 0–fMax, heart rate 0–220 and
        // calories 0–15. Mappings between pace and the other two flip direction, while heart rate
        // and calories map directly. With fMax 12, a heart rate of 110 maps to 12 - 110*12/220 = 6
        // on the pace scale.
        float hrFactor = (fMaxPaceInMinutes - workoutGraphMinLimit) / range;
        float calFactor = (fMaxPaceInMinutes - workoutGraphMinLimit) / 15;
        float paceCalFactor = 15 / (fMaxPaceInMinutes - workoutGraphMinLimit);
        float hrCalFactor = range / 15f;
        float calHrFactor = 15f / range;
        float paceHrFactor = range / fMaxPaceInMinutes;

        // reset the calorie and minute tracking for the combined-axis entries
        previousMinuteCalValue = 0;
        // The second pass repeats the minute logic, so the rescaled calorie series get entries at
        // the same points as the raw calorie series.
        currentMinute = 0;

        // k is recomputed with the same stride, so each j pairs with the same sample as in the
        // first pass; j bounds the loop.
        for (j = 0, k = 0; j < splitPaceValues.size() && k < noOfRecordings; j++) {
            long plotPaceValueY = Integer.parseInt(splitPaceValues.get(j)[1]);
            long plotHrValueY = Integer.parseInt(splitHrValues.get(j)[1]);
            long plotCalValueY = Integer.parseInt(splitCalValues.get(j)[1]);
            float pace = 0;

            Entry entry2;
            Entry entry4;
            Entry entry5;

            // A pace of 0 is drawn at the pace maximum and at 0 on the heart-rate and calorie
            // scales, which are the points a pace of fMax maps to.
            if(plotPaceValueY == 0)
            {
                entry2 = new Entry(fMaxPaceInMinutes, workoutGraphData.getGraphXOffset() + j);
                entry4 = new Entry(0, workoutGraphData.getGraphXOffset() + j);
                entry5 = new Entry(0, workoutGraphData.getGraphXOffset() + j);
            }
            else
            {
                // Pace is capped at the axis maximum and then rescaled. With fMax 12, pace 3 gives
                // 220 - 3*220/12 = 165 on the heart-rate scale and 15 - 3*15/12 = 11.25 on the
                // calorie scale.
                pace = Utils.generatePace(plotPaceValueY, bImperialUnit);

                if (pace > fMaxPaceInMinutes) {
                    pace = fMaxPaceInMinutes;
                }
                entry2 = new Entry(pace, workoutGraphData.getGraphXOffset() + j);
                entry4 = new Entry(220 - ((pace - workoutGraphMinLimit) * paceHrFactor), workoutGraphData.getGraphXOffset() + j);
                entry5 = new Entry(15 - ((pace - workoutGraphMinLimit) * paceCalFactor), workoutGraphData.getGraphXOffset() + j);
            }



            // Heart rate on the pace scale, flipped: 0 maps to fMax and 220 maps to 0.
            Entry entry3 = new Entry(fMaxPaceInMinutes - ((plotHrValueY - workoutGraphMinLimit) * hrFactor), workoutGraphData.getGraphXOffset() + j);
            workoutGraphData.getPaceEntries().add(entry2);
            workoutGraphData.getHRPaceEntries().add(entry4);
            workoutGraphData.getCaloriePaceEntries().add(entry5);
            workoutGraphData.getPaceHREntries().add(entry3);

            currentInd = k * workoutGraphData.getSampleFrequency();
            // Same boundary, last-point and in-between cases as the first pass. Each calorie
            // increase is emitted times 220/15 on the heart-rate scale and flipped on the pace
            // scale.
            if ((currentInd % 60) == 0) {
                long diff = plotCalValueY - previousMinuteCalValue;
                if (diff > 15)
                    diff = 15;
                Entry cell_cal1 = new Entry(diff * hrCalFactor, workoutGraphData.getGraphXOffset() + j);
                workoutGraphData.getHRCalorieEntries().add(cell_cal1);
                Entry cell_cal2 = new Entry(fMaxPaceInMinutes - (diff * calFactor), workoutGraphData.getGraphXOffset() + j);
                workoutGraphData.getPaceCalEntries().add(cell_cal2);
                previousMinuteCalValue = plotCalValueY;
                currentMinute++;
            } else if (k + noOfPlotsToSkip >= noOfRecordings - 1) {

                int offset = (noOfRecordings - 1) * workoutGraphData.getSampleFrequency() % 60;
                plotCalValueY = Integer.parseInt(calValues[noOfRecordings - 1].split("\\|")[1]);
                long diff = plotCalValueY - previousMinuteCalValue;
                diff = 60 * diff / offset;
                if (diff > 15)
                    diff = 15;
                Entry cell_cal1 = new Entry(diff * hrCalFactor, workoutGraphData.getGraphXOffset() + j);
                workoutGraphData.getHRCalorieEntries().add(cell_cal1);
                Entry cell_cal2 = new Entry(fMaxPaceInMinutes - (diff * calFactor), workoutGraphData.getGraphXOffset() + j);
                workoutGraphData.getPaceCalEntries().add(cell_cal2);
            } else {
                if (sampledMinuteMultiple == false) {
                    int currentiMinute = k * workoutGraphData.getSampleFrequency(),
                        nextiMinute = (k + noOfPlotsToSkip + 1) * workoutGraphData.getSampleFrequency(),
                        currentMinuteMS = currentMinute * 60;
                    if (currentiMinute < currentMinuteMS && nextiMinute > currentMinuteMS) {
                        int currentiMinuteInd = (60 / workoutGraphData.getSampleFrequency() * currentMinute);
                        if (currentiMinuteInd < noOfRecordings) {
                            String calValueStr = calValues[currentiMinuteInd];
                            plotCalValueY = Integer.parseInt(calValueStr.split("\\|")[1]);
                            long diff = plotCalValueY - previousMinuteCalValue;
                            if (diff > 15)
                                diff = 15;
                            Entry cell_cal1 = new Entry(diff * hrCalFactor, workoutGraphData.getGraphXOffset() + j);
                            workoutGraphData.getHRCalorieEntries().add(cell_cal1);
                            Entry cell_cal2 = new Entry(fMaxPaceInMinutes - (diff * calFactor), workoutGraphData.getGraphXOffset() + j);
                            workoutGraphData.getPaceCalEntries().add(cell_cal2);
                            previousMinuteCalValue = plotCalValueY;
                            currentMinute++;
                        }
                    }
                }
            }
            // Heart rate on the calorie scale, so that 220 maps to 15.
            Entry entry6 = new Entry(plotHrValueY * calHrFactor, workoutGraphData.getGraphXOffset() + j);
            workoutGraphData.getCalorieHREntries().add(entry6);
            // Once the stride would pass the end, k is held at the last record, and the j bound
            // then ends the loop.
            if ((k + noOfPlotsToSkip + 1) <= noOfRecordings) {
                k = k + noOfPlotsToSkip + 1;
            } else {
                k = noOfRecordings - 1;
            }
        }

        // The stored value becomes twice the mean pace, which matches the pace axis maximum when
        // the mean is positive. A mean of 0 becomes 10 and then 20, and a mean above 30 becomes 30
        // and then 60.
        if (workoutGraphData.getMeanPaceInMinutes() == 0) {
            workoutGraphData.setMeanPaceInMinutes(10);
        } else if (workoutGraphData.getMeanPaceInMinutes() * 2 > 60) {
            workoutGraphData.setMeanPaceInMinutes(30);
        }
        workoutGraphData.setMeanPaceInMinutes(workoutGraphData.getMeanPaceInMinutes() * 2);
        // Both goal types shift the index by the blank offset. Time goals keep the raw goal value,
        // while the other goal types store the goal point index times 1000.
        if (goalMet > 0) {

            if (goalType == 1) {
                workoutGraphData.setGoalXIndex(workoutGraphData.getGraphXOffset() + goalXIndex);

                workoutGraphData.setGoalValue(goalValue);
            } else {
                workoutGraphData.setGoalXIndex(workoutGraphData.getGraphXOffset() + goalXIndex);
                workoutGraphData.setGoalValue(goalXIndex * 1000);
            }

        }
        // Example: an offset of 1665 with 5000 plotted points gives a max label of 1665 + 5000 +
        // 10 = 6675.
        workoutGraphData.setMaxLabel( workoutGraphData.getGraphXOffset() + totalPlotSize + 10);


        return workoutGraphData;
    }
}
