/*
 * Saves an in-progress workout into backup tables and plot files, and later turns each backed-up
 * workout into a row of the workouts table. backup and restore post their work to WorkoutManager's
 * background handler, so the database and file writes run on that handler's thread in the order
 * they were posted. A backup inserts full rows the first time a workout is saved and afterwards
 * updates only the changing columns, matched by start_time. restore reads every backup row and
 * rebuilds its plot data from the plot backup table. It repairs a key time list with an odd count,
 * inserts the workout and deletes the backup rows.
 */
package com.motorola.omni.fitness;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import com.motorola.omni.Database;
import com.motorola.omni.GoogleFitUploadService;
import com.motorola.omni.Utils;
import com.motorola.omni.common.CommonUtils;

import java.util.UUID;

public class WorkoutBackupRestore {

    private static final String TAG = WorkoutBackupRestore.class.getSimpleName();
    /**
     * Created on the first getInstance call and kept for the process, so it keeps that first
     * Context; contexts passed later are ignored.
     */
    private static WorkoutBackupRestore sInstance;
    private Context mContext;
    private Database mDatabase;

    private WorkoutBackupRestore(Context context) {
        mContext = context;
        mDatabase = Database.getInstance(mContext.getApplicationContext());
    }

    public static synchronized WorkoutBackupRestore getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new WorkoutBackupRestore(ctx);
        }
        return sInstance;
    }

    public void resetBackup() {
    }
    
    /**
     * data is read only when the posted task runs, so any changes made to it before then are what
     * get stored.
     */
    public void backup(final WorkoutBackupData data) {
        Handler backgroundhandler = WorkoutManager.getInstance(mContext).getBackgroundHandler();
        backgroundhandler.post(new Runnable() {
            
            @Override
            public void run() {
                backupWorkout(data);
            }
        });
    }
    
    private void backupWorkout(WorkoutBackupData data) {
        // isFirstTime picks insert or update; an update writes only duration, goal_met, summary,
        // laps and key_times, leaving type, goal, lap length, location and sampling rate as first
        // inserted. The where clause is plain concatenation, e.g. "start_time =1500".
        if (data.isFirstTime()) {
            ContentValues values = new ContentValues();
            values.put("start_time", data.getStartTime());
            values.put("type", data.getType());
            values.put("goal_type", data.getGoalType());
            values.put("goal_value", data.getGoalValue());
            values.put("lap_length", data.getLapLength());
            values.put("inout", data.getLocType());
            values.put("sampling_rate", data.getSamplingRate());
            values.put("duration", data.getDuration());
            values.put("goal_met", data.getGoalMet());
            values.put("summary", data.getSummary());
            values.put("laps", data.getLaps());
            values.put("key_times", data.getKeyTimes());
            mDatabase.insert("workouts_backup", values);
        } else {
            ContentValues values = new ContentValues();
            values.put("start_time", data.getStartTime());
            values.put("duration", data.getDuration());
            values.put("goal_met", data.getGoalMet());
            values.put("summary", data.getSummary());
            values.put("laps", data.getLaps());
            values.put("key_times", data.getKeyTimes());
            mDatabase.update("workouts_backup", values, "start_time =" + data.getStartTime());
        }

        // Plot files and the plot row are saved after the workout row on both the insert and the
        // update path.
        backupWorkoutPlots(data);
    }

    /**
     * Each write uses the startTime getter, so the first backup fixes names such as
     * "workout_plotDist_1500" and every later backup of the same workout writes to the same files.
     */
    private void backupWorkoutPlots(WorkoutBackupData data) {
        long startTime = data.getStartTime();

        // First save the plots to their files
        CommonUtils.writeToPlotFile(mContext, data.getPlotData().getHrPlotFile(startTime),
                data.getPlotData().getHrPlot(), true);
        CommonUtils.writeToPlotFile(mContext, data.getPlotData().getDistancePlotFile(startTime),
                data.getPlotData().getDistancePlot(), true);
        CommonUtils.writeToPlotFile(mContext, data.getPlotData().getStepPlotFile(startTime),
                data.getPlotData().getStepPlot(), true);
        CommonUtils.writeToPlotFile(mContext, data.getPlotData().getPacePlotFile(startTime),
                data.getPlotData().getmPacePlot(), true);
        CommonUtils.writeToPlotFile(mContext, data.getPlotData().getCalPlotFile(startTime),
                data.getPlotData().getCalPlot(), true);

        // location type 1 is an outdoor workout with GPS data
        if (data.getLocType() == 1)
            CommonUtils.writeToPlotFile(mContext, data.getPlotData().getGPSPointsFile(startTime),
                    data.getPlotData().getGPSPoints(), true);

        // The first backup stores file names, not plot contents; later backups touch only
        // timestamp and, for outdoor workouts, gps_info, since the file names do not change.
        ContentValues values = new ContentValues();
        if (data.isFirstTime()) {
            values.put("start_time", startTime);
            values.put("timestamp", data.getPlotData().getTimeStamp());

            values.put("plot_hr", data.getPlotData().getHrPlotFile(startTime));
            values.put("plot_steps", data.getPlotData().getStepPlotFile(startTime));
            values.put("plot_cal", data.getPlotData().getCalPlotFile(startTime));
            values.put("plot_distance", data.getPlotData().getDistancePlotFile(startTime));
            values.put("plot_pace", data.getPlotData().getPacePlotFile(startTime));

            if (data.getLocType() == 1) {
                values.put("gps_points", data.getPlotData().getGPSPointsFile(startTime));
                values.put("gps_info", data.getPlotData().getGPSInfo());
            }

            mDatabase.insert("workouts_plot_backup", values);

        } else {
            values.put("timestamp", data.getPlotData().getTimeStamp());

            if (data.getLocType() == 1) {
                values.put("gps_info", data.getPlotData().getGPSInfo());
            }
            mDatabase.update("workouts_plot_backup", values, "start_time =" + startTime);
        }
    }
    
    public void restore() {
        Handler backgroundhandler = WorkoutManager.getInstance(mContext).getBackgroundHandler();
        backgroundhandler.post(new Runnable() {
            
            @Override
            public void run() {
                restoreWorkoutFromBackup();
            }
        });
    }

    private void restoreWorkoutFromBackup(){
        String[] columns = {"start_time", "type", "goal_type", "goal_value", "lap_length", "inout",
                "duration", "goal_met", "summary", "laps", "key_times", "sampling_rate"};
        // Rows are read in ascending start_time order, so older workouts are restored first.
        Cursor cursor = mDatabase.query("workouts_backup", columns, null, "start_time asc ");
        // A null cursor skips the loop; column indexes follow the columns array above, e.g. index
        // 11 is sampling_rate.
        while (cursor != null && cursor.moveToNext()) {
            WorkoutBackupData data = new WorkoutBackupData();
            long startTime = cursor.getLong(0);
            data.setStartTime(startTime);
            data.setType(cursor.getInt(1));
            data.setGoalType(cursor.getInt(2));
            data.setGoalValue(cursor.getInt(3));
            data.setLapLength(cursor.getInt(4));
            data.setLocType(cursor.getInt(5));
            data.setDuration(cursor.getLong(6));
            data.setGoalMet(cursor.getInt(7));
            data.setSummary(cursor.getString(8));
            data.setLaps(cursor.getString(9));
            data.setKeyTimes(cursor.getString(10));;
            data.setSamplingRate(cursor.getInt(11));
            // getWorkoutBackupPlots always returns an object, so with no plot row its timestamp is
            // 0 and its file names are null.
            data.setPlotData(getWorkoutBackupPlots(data.getStartTime()));
            
            //Validate if the Key time list is valid,if not do the corrections here itself
            if (data.getKeyTimes() != null)
            {
                String keyTimes = data.getKeyTimes();
                String[] tokens = keyTimes.split(",");
                // Key times are read as start/stop pairs, so an odd count means the last stop is
                // missing and the plot timestamp is added as that stop. Both inserts land before
                // the final character: "100,200,300]" with timestamp 900 becomes "100,200,300,]"
                // and then "100,200,300,900]".
                if ((tokens.length % 2) != 0)
                {
                    //We need to append the stop time for the key time list
                    final StringBuilder builder = new StringBuilder(keyTimes);
                    builder.insert(builder.length() - 1, "," );
                    builder.insert(builder.length() - 1, data.getPlotData().getTimeStamp());
                    keyTimes = builder.toString();
                    data.setKeyTimes(keyTimes);
                }
            }
            createWorkoutFromBackup(data);
        }
        if (cursor != null) {
            cursor.close();
        }
    }


    /**
     * Returns the new row id, or -1 if an exception is thrown before the insert returns;
     * exceptions are printed and swallowed, so restore goes on with the next row.
     */
    private long createWorkoutFromBackup(WorkoutBackupData data) {
        long id = -1;
        try {
            ContentValues values = new ContentValues();

            values.put("type", data.getType());
            values.put("goal_type", data.getGoalType());
            // goal_value is written here as its decimal string, while the backup table got the
            // int.
            values.put("goal_value", String.valueOf(data.getGoalValue()));
            values.put("inout", data.getLocType());
            values.put("sampling_rate", data.getSamplingRate());
            values.put("is_favorite", 0);
            values.put("goal_met", data.getGoalMet());
            values.put("timestamp", data.getPlotData().getTimeStamp());
            values.put("duration", data.getDuration());
            values.put("lap_length", data.getLapLength());
            values.put("summary", data.getSummary());
            values.put("device_id", Utils.getDeviceId());
            // The device id gives the UUID's high 64 bits and the plot timestamp its low 64 bits,
            // so the same device and timestamp always yield the same uuid.
            values.put("uuid", new UUID(Utils.getDeviceId(),
                    data.getPlotData().getTimeStamp()).toString());

            if (data.getKeyTimes() != null)
                values.put("key_times", data.getKeyTimes());
            if (data.getLaps() != null) {
                values.put("laps", data.getLaps());
            }

            // put the plot file name instead of plot data to the input values
            values.put("plot_hr", data.getPlotData().getHrPlotFile());
            // The plain getters are used, so these names come only from the plot backup row and
            // are null when no such row existed.
            values.put("plot_steps", data.getPlotData().getStepPlotFile());
            values.put("plot_cal", data.getPlotData().getCalPlotFile());
            values.put("plot_distance", data.getPlotData().getDistancePlotFile());
            values.put("plot_pace", data.getPlotData().getPacePlotFile());

            if (data.getLocType() == 1) {
                // For outdoor workouts the gps_info string read from the plot backup row is
                // written to the GPS points file named in that row.
                CommonUtils.writeToPlotFile(mContext, data.getPlotData().getGPSPointsFile(),
                        data.getPlotData().getGPSInfo(), true);
                values.put("gps_points", data.getPlotData().getGPSPointsFile());
            }

            // The backup rows for this start time are deleted before the workout insert, so a
            // later restore does not pick this workout up again; getInstance returns this same
            // singleton.
            getInstance(mContext).deleteBackup(data.getStartTime());

            id = mDatabase.insert("workouts", values);

            // Listeners are notified and the upload is started only after the insert, using the id
            // it returned.
            Utils.postDataUpdateNotification(mContext, "workouts");
            GoogleFitUploadService.uploadWorkoutToGoogleFit(mContext, id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }
    
    /**
     * Both backup tables are keyed by start time; the where clause is concatenated, e.g.
     * "start_time=1500".
     */
    public void deleteBackup(long workoutStartTime) {
        mDatabase.delete("workouts_backup", "start_time=" + workoutStartTime);
        mDatabase.delete("workouts_plot_backup", "start_time=" + workoutStartTime);
    }

    /**
     * Fills only the timestamp, file names and GPS info, so the plot string getters return null
     * and getGPSPoints returns "". If several rows match, each overwrites the last, so the row
     * with the largest timestamp wins; with none, an empty object with timestamp 0 is returned.
     */
    public WorkoutBackupPlotData getWorkoutBackupPlots(long startTime) {
        String[] columns = {"timestamp", "plot_hr", "plot_steps", "plot_cal", "plot_distance",
                "plot_pace", "gps_points" , "gps_info"};
        Cursor cursor = mDatabase.query("workouts_plot_backup",columns, "start_time="+startTime,"timestamp asc");
        WorkoutBackupPlotData data = new WorkoutBackupPlotData();

        while (cursor != null && cursor.moveToNext()) {
            data.setTimeStamp(cursor.getLong(0));
            data.setHrPlotFile(cursor.getString(1));
            data.setStepPlotFile(cursor.getString(2));
            data.setCalPlotFile(cursor.getString(3));
            data.setDistancePlotFile(cursor.getString(4));
            data.setPacePlotFile(cursor.getString(5));
            data.setGPSPointsFile(cursor.getString(6)); //GPS points plot
            data.setGPSInfo(cursor.getString(7));
        }
        if (cursor != null) {
            cursor.close();
        }
        return data;
    }
}
