/*
 * Holds one workout's plot data as strings, the names of the files those plots are saved under, a
 * timestamp and a GPS info string. The getters that take a start time build a file name from a
 * per-plot prefix and that start time the first time they are called, then keep it. The plain
 * getters and setters only read or overwrite the stored name, so a name set from a database row
 * wins over a derived one. toString prints the timestamp and plot strings but none of the file
 * names or the GPS info.
 */
package com.motorola.omni.fitness;

import android.text.TextUtils;

public class WorkoutBackupPlotData {

	private long mTimeStamp;
	private String mHrPlot;
	private String mStepPlot;
	private String mDistancePlot;
	private String mPacePlot;
	private String mCalPlot;
	private String mGPSPoints;
	private String mGPSInfo;
	
	/**
	 * These file names stay null until a setter stores one or a startTime getter derives one; once
	 * non-null, the startTime getters return them unchanged.
	 */
	private String mHrPlotFile;
	private String mPacePlotFile;
	private String mCalPlotFile;
	private String mDistancePlotFile;
	private String mStepPlotFile;
	private String mGPSPointsFile;

    public long getTimeStamp() {
        return mTimeStamp;
    }
    
    public void setTimeStamp(long timeStamp) {
        mTimeStamp = timeStamp;
    }
    
    public String getHrPlot() {
        return mHrPlot;
    }
    
    public void setHrPlot(String hrPlot) {
        mHrPlot = hrPlot;
    }

    public String getDistancePlot() {
        return mDistancePlot;
    }

    public void setDistancePlot(String distancePlot) {
        mDistancePlot = distancePlot;
    }

    public String getmPacePlot() {
        return mPacePlot;
    }

    public void setmPacePlot(String mPacePlot) {
        this.mPacePlot = mPacePlot;
    }

    public String getCalPlot() {
        return mCalPlot;
    }

    public void setCalPlot(String calPlot) {
        mCalPlot = calPlot;
    }

    public String getStepPlot() {
        return mStepPlot;
    }

    public void setStepPlot(String stepPlot) {
        mStepPlot = stepPlot;
    }

    /**
     * Unlike the other plot getters this never returns null: TextUtils.isEmpty is true for both
     * null and "", and either case yields "".
     */
    public String getGPSPoints() {

        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(mGPSPoints)) {
            builder.append(mGPSPoints);
        }
        return builder.toString();
    }

    public void setGPSPoints(String gpsPoints) {
        mGPSPoints = gpsPoints;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("WorkoutBackupPlotData{");
        sb.append(" mTimeStamp=").append(mTimeStamp);
        sb.append(", mHrPlot='").append(mHrPlot).append('\'');
        sb.append(", mStepPlot='").append(mStepPlot).append('\'');
        sb.append(", mDistancePlot='").append(mDistancePlot).append('\'');
        sb.append(", mPacePlot='").append(mPacePlot).append('\'');
        sb.append(", mCalPlot='").append(mCalPlot).append('\'');
        sb.append(", mGPSPoints='").append(mGPSPoints).append('\'');
        sb.append('}');
        return sb.toString();
    }

	public String getGPSInfo() {
		return mGPSInfo;
	}

	public void setGPSInfo(String gpsInfo) {
		this.mGPSInfo = gpsInfo;
	}

    /**
     * The name is derived once and cached: startTime 1500 gives "workout_plotHR_1500", and a later
     * call with any other start time still returns that name. With startTime 0 and nothing cached
     * it returns null and caches nothing, so a later non-zero call can still derive the name.
     */
    public String getHrPlotFile(long startTime) {
        if (mHrPlotFile == null) {
            if (startTime != 0) {
                mHrPlotFile = "workout_plotHR_" + String.valueOf(startTime);
            }
        }
        return mHrPlotFile;
    }

    public String getStepPlotFile(long startTime) {
        if (mStepPlotFile == null) {
            if (startTime != 0) {
                mStepPlotFile = "workout_plotSteps_" + String.valueOf(startTime);
            }
        }
        return mStepPlotFile;
    }

    /**
     * Same caching rule as the heart rate file, with the "workout_plotDist_" prefix.
     */
    public String getDistancePlotFile(long startTime) {
        if (mDistancePlotFile == null) {
            if (startTime != 0) {
                mDistancePlotFile = "workout_plotDist_" + String.valueOf(startTime);
            }
        }
        return mDistancePlotFile;

    }

    public String getPacePlotFile(long startTime) {
        if (mPacePlotFile == null) {
            if (startTime != 0) {
                mPacePlotFile = "workout_plotPace_" + String.valueOf(startTime);
            }
        }
        return mPacePlotFile;
    }

    public String getCalPlotFile(long startTime) {
        if (mCalPlotFile == null) {
            if (startTime != 0) {
                mCalPlotFile = "workout_plotCal_" + String.valueOf(startTime);
            }
        }
        return mCalPlotFile;
    }

    /**
     * Same caching rule; the GPS points name is derived only when a caller asks for it, which the
     * backup code does only for location type 1.
     */
    public String getGPSPointsFile(long startTime) {
        if (mGPSPointsFile == null) {
            if (startTime != 0) {
                mGPSPointsFile = "workout_plotGPS_" + String.valueOf(startTime);
            }
        }
        return mGPSPointsFile;
    }

    /**
     * Never derives a name; it returns null unless a setter or an earlier startTime getter filled
     * the field, as happens when a row is read from the plot backup table.
     */
    public String getHrPlotFile() {
        return mHrPlotFile;
    }

    public void setHrPlotFile(String hrPlotFile) {
        mHrPlotFile = hrPlotFile;
    }

    public String getPacePlotFile() {
        return mPacePlotFile;
    }

    public void setPacePlotFile(String pacePlotFile) {
        mPacePlotFile = pacePlotFile;
    }

    public String getCalPlotFile() {
        return mCalPlotFile;
    }

    public void setCalPlotFile(String calPlotFile) {
        mCalPlotFile = calPlotFile;
    }

    public String getDistancePlotFile() {
        return mDistancePlotFile;
    }

    public void setDistancePlotFile(String distancePlotFile) {
        mDistancePlotFile = distancePlotFile;
    }

    public String getStepPlotFile() {
        return mStepPlotFile;
    }

    public void setStepPlotFile(String stepPlotFile) {
        mStepPlotFile = stepPlotFile;
    }

    public String getGPSPointsFile() {
        return mGPSPointsFile;
    }

    public void setGPSPointsFile(String GPSPointsFile) {
        mGPSPointsFile = GPSPointsFile;
    }
}
