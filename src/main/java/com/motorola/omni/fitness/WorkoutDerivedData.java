/*
 * Collects the derived series and summary figures for one workout while it is being captured. Each
 * add*Entry method creates its list on first use and appends a (timestamp, value) point. The
 * heart-rate and pace adders also update running totals and extremes as they go. Distance points
 * are written to both a Vector and an ArrayList backup that share the same point objects. The
 * get*String methods turn a series into newline-separated "timestamp|value" text. clearAllPlotData
 * empties the lists but leaves the two distance Vectors and every summary number as they are.
 */
package com.motorola.omni.fitness;

import com.motorola.omni.fitness.model.WorkoutPlotData;

import java.util.ArrayList;
import java.util.Vector;

/*
 * This is a data store for derived data used while capturing a workout session.
 * The final derived data can be stored into this data store.
 */
public class WorkoutDerivedData {
    private static final String TAG = WorkoutDerivedData.class.getSimpleName();

    /**
     * Sum of positive heart-rate readings only; together with mNonZeroHRCount it lets a caller
     * form a mean that ignores zero readings, e.g. 120 and 130 give 250 over a count of 2, which
     * is 125.
     */
    private int mTotalHR;
    private int mNonZeroHRCount = 0;
    private int mAvgHR;
    private int mAvgPace;
    private int mMaxHR;
    /**
     * Despite the name, addPaceEntry keeps the smallest positive pace seen here, so a lower pace
     * value wins.
     */
    private int mMaxPace;
    /**
     * Kept by addGpsPaceEntry with the same smallest-positive rule as mMaxPace, and preferred by
     * getMaxPace whenever it is non-zero.
     */
    private int mMaxGpsPace;

    /**
     * Read back by getDistancePlot, while getDistancePlotsString reads the backup list;
     * setDistancePlot replaces only this Vector, so the two can diverge.
     */
    private Vector<WorkoutPlotData> mDistancePlot;
    private ArrayList<WorkoutPlotData> mBackupDistancePlot;

    private Vector<WorkoutPlotData> mGpsDistancePlot;
    private ArrayList<WorkoutPlotData> mBackupGpsDistancePlot;

    private ArrayList<WorkoutPlotData> mCalPlot;
    private ArrayList<WorkoutPlotData> mHRPlot;
    private ArrayList<WorkoutPlotData> mStepPlot;
    private ArrayList<WorkoutPlotData> mPacePlot;
    private ArrayList<WorkoutPlotData> mGpsSpeedBasedPacePlot;
    private ArrayList<Long> mKeyTimes;

    public int getAvgHR() {
        return mAvgHR;
    }

    public void setAvgHR(int avgHR) {
        mAvgHR = avgHR;
    }

    public int getAvgPace() {
        return mAvgPace;
    }

    public void setAvgPace(int avgPace) {
        mAvgPace = avgPace;
    }

    public int getMaxHR() {
        return mMaxHR;
    }

    public void setMaxHR(int maxHR) {
        mMaxHR = maxHR;
    }

    public int getMaxPace() {
        // Returns the GPS-based figure when one has been recorded and otherwise falls back to the
        // sensor-based mMaxPace.
        return (mMaxGpsPace != 0) ? mMaxGpsPace : mMaxPace;
    }

    public void setMaxPace(int mMaxPace) {
        this.mMaxPace = mMaxPace;
    }

    public void setMaxGpsPace(int maxGpsPace) {
        mMaxGpsPace = maxGpsPace;
    }

    public ArrayList<Long> getKeyTimes() {
        return mKeyTimes;
    }

    /**
     * Stores the caller's list itself, so later addKeyTimes calls append to that same list.
     */
    public void setKeyTimes(ArrayList<Long> keyTimes) {
        mKeyTimes = keyTimes;
    }

    public void setHRPlot(ArrayList<WorkoutPlotData> hrPlot) {
        mHRPlot = hrPlot;
    }

    public Vector<WorkoutPlotData> getDistancePlot() {
        return mDistancePlot;
    }

    public void setDistancePlot(Vector<WorkoutPlotData> distancePlot) {
        mDistancePlot = distancePlot;
    }

    public void setGpsDistancePlot(Vector<WorkoutPlotData> distancePlot) {
        mGpsDistancePlot = distancePlot;
    }

    public void setStepPlot(ArrayList<WorkoutPlotData> stepPlot) {
        mStepPlot = stepPlot;
    }

    public void setCalPlot(ArrayList<WorkoutPlotData> calPlot) {
        mCalPlot = calPlot;
    }

    public ArrayList<WorkoutPlotData> getPacePlot() {
        return mPacePlot;
    }

    public void setPacePlot(ArrayList<WorkoutPlotData> pacePlot) {
        mPacePlot = pacePlot;
    }

    public void setGpsSpeedBasedPacePlot(ArrayList<WorkoutPlotData> gpsSpeedPlot) {
        mGpsSpeedBasedPacePlot = gpsSpeedPlot;
    }

    public int getTotalHR() {
        return mTotalHR;
    }

    public int getNonZeroHRCount() {
        return mNonZeroHRCount;
    }

    /**
     * Both collections receive the same WorkoutPlotData instance, so one point appears in each.
     */
    public void addDistanceEntry(int distance, long timestamp) {
        if (mDistancePlot == null) {
            mDistancePlot = new Vector<>();
        }
        if (mBackupDistancePlot == null) {
            mBackupDistancePlot = new ArrayList<>();
        }
        WorkoutPlotData plotData = new WorkoutPlotData(timestamp, distance);
        mDistancePlot.add(plotData);
        mBackupDistancePlot.add(plotData);
    }

    public void addGpsDistanceEntry(int distance, long timestamp) {
        if (mGpsDistancePlot == null) {
            mGpsDistancePlot = new Vector<>();
        }
        if (mBackupGpsDistancePlot == null) {
            mBackupGpsDistancePlot = new ArrayList<>();
        }
        WorkoutPlotData plotData = new WorkoutPlotData(timestamp, distance);
        mGpsDistancePlot.add(plotData);
        mBackupGpsDistancePlot.add(plotData);
    }

    /**
     * Every reading is plotted, including zero or negative ones.
     */
    public void addHREntry(int hr, long timestamp) {
        if (mHRPlot == null) {
            mHRPlot = new ArrayList<>();
        }
        // mMaxHR is compared against whatever value it currently holds, including one passed to
        // setMaxHR.
        if (hr > mMaxHR) {
            mMaxHR = hr;
        }
        // Non-positive readings are left out of the total and the count, so they do not pull the
        // mean down.
        if (hr > 0) {
            mNonZeroHRCount ++;
            mTotalHR += hr;
        }
        mHRPlot.add(new WorkoutPlotData(timestamp, hr));
    }

    public void addStepEntry(int step, long timestamp) {
        if (mStepPlot == null) {
            mStepPlot = new ArrayList<>();
        }
        mStepPlot.add(new WorkoutPlotData(timestamp, step));
    }

    public void addCalEntry(int calories, long timestamp) {
        if (mCalPlot == null) {
            mCalPlot = new ArrayList<>();
        }
        mCalPlot.add(new WorkoutPlotData(timestamp, calories));
    }

    public void addPaceEntry(int pace, long timestamp) {
        if (mPacePlot == null) {
            mPacePlot = new ArrayList<>();
        }
        // The first positive pace seeds the value while it is still 0; without this, the "<
        // mMaxPace" test below could never pass.
        if (mMaxPace == 0 && pace > mMaxPace) {
            mMaxPace = pace;
        }
        // A later positive pace replaces the value only if it is lower. For the inputs 0, 400,
        // 350, 0, 380 the value goes 0, 400, 350, 350, 350.
        if (pace > 0 && pace < mMaxPace) {
            mMaxPace = pace;
        }
        mPacePlot.add(new WorkoutPlotData(timestamp, pace));
    }

    public void addGpsPaceEntry(int pace, long timestamp) {
        if (mGpsSpeedBasedPacePlot == null) {
            mGpsSpeedBasedPacePlot = new ArrayList<>();
        }
        // Same seeding and minimum rule as addPaceEntry, kept separately for the GPS speed-based
        // series.
        if (mMaxGpsPace == 0 && pace > mMaxGpsPace) {
            mMaxGpsPace = pace;
        }
        if (pace > 0 && pace < mMaxGpsPace) {
            mMaxGpsPace = pace;
        }
        mGpsSpeedBasedPacePlot.add(new WorkoutPlotData(timestamp, pace));
    }

    public void addKeyTimes(long timestamp) {
        if (mKeyTimes == null) {
            mKeyTimes = new ArrayList<>();
        }
        mKeyTimes.add(timestamp);
    }

    /**
     * Produces one "timestamp|distance" line per point, e.g. (1000, 5) and (2000, 12) give
     * "1000|5\n2000|12". It returns null if no GPS distance was ever added and "" if the list was
     * emptied by clearAllPlotData.
     */
    public String getGPSDistancePlotsString() {
        String plotString = null;

        if (mBackupGpsDistancePlot != null) {
            StringBuilder plots = new StringBuilder();
            int distance;
            long timeStamp;
            for (WorkoutPlotData data : mBackupGpsDistancePlot) {
                distance = data.getPlotPoint();
                timeStamp = data.getTimestamp();
                // The separator goes in only before the second and later entries, so the text has
                // no leading or trailing newline.
                if (plots.length() != 0) {
                    plots.append("\n");
                }
                plots.append(timeStamp).append("|");
                plots.append(distance);
            }
            plotString = plots.toString();
        }
        return plotString;
    }

    /**
     * Serializes the backup list rather than mDistancePlot, so points set through setDistancePlot
     * do not appear here.
     */
    public String getDistancePlotsString() {
        String plotString = null;

        if (mBackupDistancePlot != null) {
            StringBuilder plots = new StringBuilder();
            int distance;
            long timeStamp;
            for (WorkoutPlotData data : mBackupDistancePlot) {
                distance = data.getPlotPoint();
                timeStamp = data.getTimestamp();
                if (plots.length() != 0) {
                    plots.append("\n");
                }
                plots.append(timeStamp).append("|");
                plots.append(distance);
            }
            plotString = plots.toString();
        }
        return plotString;
    }

    /**
     * Same format and null/empty behaviour as the distance string, over the step series.
     */
    public String getStepsPlotString() {
        String plotString = null;

        if (mStepPlot != null) {
            StringBuilder plots = new StringBuilder();
            int steps;
            long timeStamp;
            for (WorkoutPlotData data : mStepPlot) {
                steps = data.getPlotPoint();
                timeStamp = data.getTimestamp();
                if (plots.length() != 0) {
                    plots.append("\n");
                }
                plots.append(timeStamp).append("|");
                plots.append(steps);
            }
            plotString = plots.toString();
        }
        return plotString;
    }

    public String getCalsPlotString() {
        String plotString = null;

        if (mCalPlot != null) {
            StringBuilder plots = new StringBuilder();
            int cals;
            long timeStamp;
            for (WorkoutPlotData data : mCalPlot) {
                cals = data.getPlotPoint();
                timeStamp = data.getTimestamp();
                if (plots.length() != 0) {
                    plots.append("\n");
                }
                plots.append(timeStamp).append("|");
                plots.append(cals);
            }
            plotString = plots.toString();
        }
        return plotString;
    }

    /**
     * Same format as the other plot strings, over the sensor pace series.
     */
    public String getPacePlotString() {
        String plotString = null;

        if (mPacePlot != null){
            StringBuilder plots = new StringBuilder();
            int pace;
            long timestamp;
            for (WorkoutPlotData data : mPacePlot) {
                pace = data.getPlotPoint();
                timestamp = data.getTimestamp();
                if (plots.length() != 0) {
                    plots.append("\n");
                }
                plots.append(timestamp).append("|");
                plots.append(pace);
            }
            plotString = plots.toString();
        }

        return plotString;
    }

    /**
     * Includes zero heart-rate readings, since addHREntry plots every value.
     */
    public String getHRPlotString() {
        String plotString = null;

        if (mHRPlot != null){
            StringBuilder plots = new StringBuilder();
            int hr;
            long timestamp;
            for (WorkoutPlotData data : mHRPlot) {
                hr = data.getPlotPoint();
                timestamp = data.getTimestamp();
                if (plots.length() != 0) {
                    plots.append("\n");
                }
                plots.append(timestamp).append("|");
                plots.append(hr);
            }
            plotString = plots.toString();
        }

        return plotString;
    }

    /**
     * The local variable named distance holds the pace value of each GPS speed-based point.
     */
    public String getGPSPacePlotString() {
        String plotString = null;

        if (mGpsSpeedBasedPacePlot != null) {
            StringBuilder pacePlot = new StringBuilder();
            int distance;
            long timestamp;
            for (WorkoutPlotData data : mGpsSpeedBasedPacePlot) {
                distance = data.getPlotPoint();
                timestamp = data.getTimestamp();
                if (pacePlot.length() != 0) {
                    pacePlot.append("\n");
                }
                pacePlot.append(timestamp).append("|");
                pacePlot.append(distance);
            }
            plotString = pacePlot.toString();
        }
        return plotString;
    }

    /**
     * Empties the lists in place, so later get*String calls return "" rather than null.
     * mDistancePlot, mGpsDistancePlot, mKeyTimes and the HR/pace summary fields are left
     * unchanged.
     */
    public void clearAllPlotData() {
        if (mPacePlot != null) {
            mPacePlot.clear();
        }
        if (mCalPlot != null) {
            mCalPlot.clear();
        }
        if (mStepPlot != null) {
            mStepPlot.clear();
        }
        if (mHRPlot != null) {
            mHRPlot.clear();
        }
        if (mBackupDistancePlot != null) {
            mBackupDistancePlot.clear();
        }
        if (mGpsSpeedBasedPacePlot != null) {
            mGpsSpeedBasedPacePlot.clear();
        }
        if (mBackupGpsDistancePlot != null) {
            mBackupGpsDistancePlot.clear();
        }
    }
}
