/*
 * Keeps the personal-best statistics (longest duration, farthest distance, best pace, highest
 * heart rate, most calories) and the watch's current workout session. The bests are stored as JSON
 * through CommonUtils, parsed into WorkoutBests, compared against each workout's summary JSON, and
 * written back. Most recomputation is posted to one background thread, so inserts, updates and
 * deletes are applied one after another. The lastBestsUpdated preference holds the timestamp of
 * the last workout folded in, which is passed to the summary query on insert. Besides the bests,
 * the class starts and rebuilds sessions, feeds the step calibration and holds a running calorie
 * offset.
 */
package com.motorola.omni.fitness;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.omni.Database;
import com.motorola.omni.UploaderService;
import com.motorola.omni.Utils;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.fitness.WorkOutSessionLaps;
import com.motorola.omni.common.fitness.WorkOutsDBObject;
import com.motorola.omni.common.fitness.WorkoutBest;
import com.motorola.omni.common.fitness.WorkoutBests;
import com.motorola.omni.fitness.model.HRZoneData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutManager {

    private static final String TAG = WorkoutManager.class.getSimpleName();

    /**
     * Created lazily under the lock of getInstance and never replaced.
     */
    private static WorkoutManager sInstance;

    private Context mContext;

    /**
     * Bound to a single HandlerThread, so every posted job runs in posting order, one at a time,
     * off the caller's thread.
     */
    private Handler mBackgroundHandler;

    private Database mDb;

    private SharedPreferences mPrefs;

    // Watch side: the session in progress, or the last one, which its summary screens still read
    private volatile WorkoutSession mCurrentWorkoutSession;

    // Workout calorie estimates minus the sensor's own count over the same intervals
    private double mPendingActiveCalories;

    private WorkoutManager(Context ctx) {
        // The application context is kept because the singleton outlives any activity that first
        // asks for it.
        mContext = ctx.getApplicationContext();
        HandlerThread backThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper is called, since the looper exists only once
        // the thread is running.
        backThread.start();
        mBackgroundHandler = new Handler(backThread.getLooper());
        mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        mDb = Database.getInstance(mContext);
    }

    /**
     * Synchronized so that concurrent first calls build only one manager; the context passed by
     * later calls is ignored.
     */
    public static synchronized WorkoutManager getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new WorkoutManager(ctx);
        }
        return sInstance;
    }

    /**
     * Marks the workout deleted on the phone, handles the case where it held a remote best, tells
     * the watch or posts a data update, and finally recomputes local bests. Everything runs on the
     * background thread.
     */
    public void deleteWorkout(final WorkOutsDBObject workout) {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                CommonUtils.updateIsDeletedForPhone(mDb, workout.timeStamp);
                if (checkIfDeletedIsRestoreBest(workout)) {
                    // The flag records that a remote best is gone, and the uploader service is
                    // asked to delete the same workout by timestamp.
                    updateRestoreBestsDelete(true);
                    Intent intent = new Intent(mContext, UploaderService.class);
                    intent.setAction("com.motorola.omni.UploaderService.DELETE_WORKOUT");
                    intent.putExtra("com.motorola.omni.UploaderService.DELETE_WORKOUT_EXTRA", workout.timeStamp);
                    mContext.startService(intent);
                }
                // A restored workout is flagged deleted for the watch as well; any other deletion
                // is only announced through a data-update notification.
                if (CommonUtils.isRestoredWorkout(mDb, workout.timeStamp))
                    CommonUtils.updateIsDeletedForWatch(mContext, mDb, workout.timeStamp);
                else
                    Utils.postDataUpdateNotification(mContext, "workout_delete_ops");
                // This posts a second job to the same thread, so it runs after the current one and
                // sees the workout already marked deleted.
                updateBestsStatsOnDelete(workout.uuid);
            }
        });
    }

    /**
     * Rewrites the stored bests array as {"local": [...]}, giving each entry a workoutTime equal
     * to the low 64 bits of its workoutUid. It works on the given database on the caller's thread,
     * not on the background handler.
     */
    public void appendLocal(SQLiteDatabase db) {
        String bests = CommonUtils.getBestStats(db);
        JSONArray srcArray;
        JSONObject mainObj = new JSONObject();
        if (bests != null) {
            try {
                srcArray = new JSONArray(bests);
                for (int i = 0; i < srcArray.length(); i++) {
                    JSONObject obj = srcArray.getJSONObject(i);
                    UUID uuid = UUID.fromString(obj.getString("workoutUid"));
                    if (uuid != null) {
                        // Example: a workoutUid whose low 64 bits equal 1500 gets workoutTime
                        // 1500.
                        obj.put("workoutTime", uuid.getLeastSignificantBits());
                    }
                }
                mainObj.put("local", srcArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CommonUtils.updateBestsTable(db, mainObj.toString());
        }
    }

    /**
     * Returns null when no bests are stored or the stored text is empty, which the callers below
     * treat as having no bests yet.
     */
    public WorkoutBests readCurrentBestsStats() {
        String bests = CommonUtils.getBestStats(mDb);
        Log.v(TAG, "current bests stats are=" + bests);
        return !TextUtils.isEmpty(bests) ? WorkoutBests.create(bests) : null;
    }

    /**
     * Recomputes only when the deleted workout's uuid holds one of the local bests. In that case
     * all workouts that are not deleted are reloaded and the local bests are rebuilt from scratch
     * on the delete path.
     */
    public void updateBestsStatsOnDelete(final String uuid) {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                WorkoutBests allBests = readCurrentBestsStats();
                if (checkIfDeletedIsBest(allBests, uuid)) {
                    String selection = "is_deleted = 0";
                    List<WorkOutsDBObject> allWorkOuts = CommonUtils.getWorkOutsSummary(mContext,
                            mDb, selection, true, true);
                    if ((allBests != null) && (allBests.getAllLocalBests() != null)) {
                        // Without this step updateBests would start from the old bests. Because it
                        // replaces a value only when a workout matches or beats it, the deleted
                        // workout's record would survive the rebuild.
                        allBests.setAllLocalBests(null);
                    }
                    parseAllWorkoutsAndDeriveBests(allWorkOuts, allBests, true);
                }
            }
        });
    }

    /**
     * Replaces the whole stored bests text, with no merge, on the background thread.
     */
    public void updateBestsStatsOnRestore(final String bests) {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                CommonUtils.updateBestsTable(mDb, bests);
            }
        });
    }

    /**
     * Returns true as soon as any of the given workouts has a timestamp equal to the workoutTime
     * of one of the five remote bests. Since && binds tighter than ||, each null check pairs only
     * with its own comparison.
     */
    public boolean checkIfDeletedIsRestoreBest(List<WorkOutsDBObject> workouts) {
        WorkoutBests allBests = readCurrentBestsStats();
            if (allBests != null) {
                WorkoutBest durBest = allBests.getRemoteBest("bestDuration");
                WorkoutBest distBest = allBests.getRemoteBest("bestDistance");
                WorkoutBest paceBest = allBests.getRemoteBest("bestPace");
                WorkoutBest hrBest = allBests.getRemoteBest("bestHR");
                WorkoutBest calBest = allBests.getRemoteBest("bestCalBurnt");
                for (int i = 0; i < workouts.size(); i++) {
                    if ((durBest != null) && (durBest.getWorkoutTime() == workouts.get(i).timeStamp)
                            || ((distBest != null) && (distBest.getWorkoutTime() == workouts.get(i).timeStamp))
                            || ((paceBest != null)
                            && (paceBest.getWorkoutTime() == workouts.get(i).timeStamp)) || (
                            (hrBest != null) && (hrBest.getWorkoutTime() == workouts.get(i).timeStamp))
                            || ((calBest != null) && (calBest.getWorkoutTime()
                            == workouts.get(i).timeStamp))) {
                        Log.v(TAG, "remote best stats deleted=" + workouts.get(i).timeStamp);
                        return true;
                    }
                }
            }
        return false;
    }

    /**
     * Same test as the list form, applied to a single workout.
     */
    public boolean checkIfDeletedIsRestoreBest(WorkOutsDBObject workout) {
        WorkoutBests allBests = readCurrentBestsStats();
            if (allBests != null) {
                WorkoutBest durBest = allBests.getRemoteBest("bestDuration");
                WorkoutBest distBest = allBests.getRemoteBest("bestDistance");
                WorkoutBest paceBest = allBests.getRemoteBest("bestPace");
                WorkoutBest hrBest = allBests.getRemoteBest("bestHR");
                WorkoutBest calBest = allBests.getRemoteBest("bestCalBurnt");
                if ((durBest != null) && (durBest.getWorkoutTime() == workout.timeStamp)
                        || ((distBest != null) && (distBest.getWorkoutTime() == workout.timeStamp))
                        || ((paceBest != null)
                        && (paceBest.getWorkoutTime() == workout.timeStamp)) || (
                        (hrBest != null) && (hrBest.getWorkoutTime() == workout.timeStamp))
                        || ((calBest != null) && (calBest.getWorkoutTime()
                        == workout.timeStamp))) {
                    Log.v(TAG, "remote best stats deleted=" + workout.timeStamp);
                    return true;
                }
            }
        return false;
    }

    /**
     * Local bests are matched by uuid against workoutId, unlike the remote checks above, which
     * match by timestamp.
     */
    private boolean checkIfDeletedIsBest(WorkoutBests allBests, String uuid) {
        if (allBests != null) {
            WorkoutBest durBest = allBests.getLocalBest("bestDuration");
            WorkoutBest distBest = allBests.getLocalBest("bestDistance");
            WorkoutBest paceBest = allBests.getLocalBest("bestPace");
            WorkoutBest hrBest = allBests.getLocalBest("bestHR");
            WorkoutBest calBest = allBests.getLocalBest("bestCalBurnt");
            if ((durBest != null) && (durBest.getWorkoutId().equals(uuid))
                    || ((distBest != null) && (distBest.getWorkoutId().equals(uuid)))
                    || ((paceBest != null) && (paceBest.getWorkoutId().equals(uuid)))
                    || ((hrBest != null) && (hrBest.getWorkoutId().equals(uuid)))
                    || ((calBest != null) && (calBest.getWorkoutId().equals(uuid)))) {
                Log.v(TAG, "best stats deleted=" + uuid);
                return true;
            }
        }
        return false;
    }

    /**
     * Passes the stored lastBestsUpdated timestamp (0 before any update) to the summary query and
     * folds the returned workouts into the existing bests. An empty result leaves the table
     * untouched.
     */
    public void updateBestsStatsOnInsert() {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                WorkoutBests allBests = readCurrentBestsStats();
                List<WorkOutsDBObject> allWorkOuts = CommonUtils.getWorkOutsSummary(mContext, mDb,
                        mPrefs.getLong("lastBestsUpdated", 0), true, true);
                if (allWorkOuts.size() > 0) {
                    parseAllWorkoutsAndDeriveBests(allWorkOuts, allBests, false);
                } else {
                    Log.v(TAG, "no new workouts, bests update not needed");
                }
            }
        });
    }

    /**
     * When the updated workout holds a local best, all workouts are reloaded (timestamp 0) and the
     * local bests are rebuilt from nothing.
     */
    public void updateBestsStatsOnUpdate(final String uuid) {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                WorkoutBests allBests = readCurrentBestsStats();
                if (checkIfUpdatedIsBest(allBests, uuid)) {
                    List<WorkOutsDBObject> allWorkOuts = CommonUtils.getWorkOutsSummary(mContext,
                            mDb, 0L, true, true);
                    if ((allBests != null) && (allBests.getAllLocalBests() != null)) {
                        allBests.setAllLocalBests(null);
                    }
                    // This branch is needed because parseAllWorkoutsAndDeriveBests returns early
                    // for a single workout when there are neither local nor restored bests, and
                    // the local bests were just cleared. So with one workout and no restored
                    // bests, the bests are built and saved here directly.
                    if ((allBests != null) && (allBests.getAllRestoreBests() == null)
                            && (allWorkOuts.size() == 1)) {
                        updateBests(allWorkOuts, allBests);
                        CommonUtils.updateBestsTable(mDb, allBests.getAllBests().toString());
                        lastBestsStatsUpdated(allWorkOuts.get(0).timeStamp);
                    } else {
                        parseAllWorkoutsAndDeriveBests(allWorkOuts, allBests, false);
                    }
                }
            }
        });
    }

    /**
     * Same uuid match as checkIfDeletedIsBest, only the log text differs.
     */
    private boolean checkIfUpdatedIsBest(WorkoutBests allBests, String uuid) {
        if (allBests != null) {
            WorkoutBest durBest = allBests.getLocalBest("bestDuration");
            WorkoutBest distBest = allBests.getLocalBest("bestDistance");
            WorkoutBest paceBest = allBests.getLocalBest("bestPace");
            WorkoutBest hrBest = allBests.getLocalBest("bestHR");
            WorkoutBest calBest = allBests.getLocalBest("bestCalBurnt");
            if ((durBest != null) && (durBest.getWorkoutId().equals(uuid)) || (
                    (distBest != null) && (distBest.getWorkoutId().equals(uuid))) || (
                    (paceBest != null) && (paceBest.getWorkoutId().equals(uuid))) || (
                    (hrBest != null) && (hrBest.getWorkoutId().equals(uuid))) || (
                    (calBest != null) && (calBest.getWorkoutId().equals(uuid)))) {
                Log.v(TAG, "best stats updated=" + uuid);
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses between clearing, resetting and recomputing the stored bests, then writes the result
     * and moves the lastBestsUpdated marker.
     */
    private void parseAllWorkoutsAndDeriveBests(List<WorkOutsDBObject> workouts, WorkoutBests allBests, boolean deleteCase) {
        Log.v(TAG, "parseAllWorkoutsAndDeriveBests");

        if (deleteCase) {
            // On delete with at most one workout left: without restored bests the table is
            // deleted; with restored bests and no workouts the table is reset to the remote JSON
            // alone; with restored bests and one workout it falls through to recompute. When
            // allBests is null nothing is written. In all of these cases the marker is reset to 0.
            if (workouts.size() <= 1) {
                Log.v(TAG, "parseAllWorkoutsAndDeriveBests on delete");
                // set when a single workout remains alongside restored bests and must be recomputed
                boolean skip = false;
                if (allBests != null) {
                    if (allBests.getAllRestoreBests() == null) {
                        CommonUtils.deleteBests(mDb);
                    } else {
                        if (workouts.size() == 0) {
                            CommonUtils.updateBestsTable(mDb, allBests.getAllRemoteJson().toString());
                        } else {
                            skip = true;
                        }
                    }
                }
                lastBestsStatsUpdated(0);
                if (!skip) {
                    return;
                }
            }
        } else {
            // A null allBests counts as having neither local nor restored bests.
            boolean nolocalBests = (allBests == null) || (allBests.getAllLocalBests() == null);
            boolean norestoreBests = (allBests == null) || (allBests.getAllRestoreBests() == null);
            if (workouts.size() == 0) {
                return;
            }
            // A single workout with no bests of either kind is not written here.
            // updateBestsStatsOnUpdate covers that case itself.
            if (norestoreBests && nolocalBests && (workouts.size() <= 1)) {
                return;
            }
        }
        if (allBests == null) {
            allBests = new WorkoutBests();
        }
        updateBests(workouts, allBests);
        CommonUtils.updateBestsTable(mDb, allBests.getAllBests().toString());
        // The timeStamp of the list's last element becomes the marker that the next insert passes
        // to its query.
        lastBestsStatsUpdated(workouts.get(workouts.size() - 1).timeStamp);
    }

    /**
     * Folds each workout into the five bests. Duration, distance, heart rate and calories keep the
     * largest value. Pace keeps the smallest positive value, with 0 meaning not yet set.
     */
    private void updateBests(List<WorkOutsDBObject> workouts, WorkoutBests allBests) {
        WorkoutBest durBest, distBest, paceBest, hrBest, calBest;
        // Without local bests, fresh WorkoutBest objects are used as starting points; otherwise
        // the stored local bests are updated in place.
        if (allBests.getAllLocalBests() == null) {
            durBest = new WorkoutBest();
            distBest = new WorkoutBest();
            paceBest = new WorkoutBest();
            hrBest = new WorkoutBest();
            calBest = new WorkoutBest();
        } else {
            durBest = allBests.getLocalBest("bestDuration");
            distBest = allBests.getLocalBest("bestDistance");
            paceBest = allBests.getLocalBest("bestPace");
            hrBest = allBests.getLocalBest("bestHR");
            calBest = allBests.getLocalBest("bestCalBurnt");
        }

        long distance;
        long maxPace;
        long maxHR;
        long totalCalorie;
        for (int i = 0; i < workouts.size(); i++) {
            // The <= test lets a tie move the best to the later workout in the list.
            if (durBest.getStatValue() <= (workouts.get(i).duration)) {
                durBest.setStatValue(workouts.get(i).duration);
                durBest.setWorkoutId(workouts.get(i).uuid);
                durBest.setStatName("bestDuration");
                durBest.setWorkoutTime(workouts.get(i).timeStamp);
            }
            distance = extractSummary(workouts.get(i), "distance");
            if ((distBest.getStatValue() <= distance)) {
                distBest.setStatValue(distance);
                distBest.setWorkoutId(workouts.get(i).uuid);
                distBest.setStatName("bestDistance");
                distBest.setWorkoutTime(workouts.get(i).timeStamp);
            }

            maxPace = extractSummary(workouts.get(i), "maxPace");
            // Lower pace wins. Example: a stored 300 against a workout's 280 becomes 280, while
            // 320 leaves it at 300. A maxPace of 0 or less is never taken.
            if ((maxPace > 0) && (paceBest != null) && (paceBest.getStatValue() > maxPace)) {
                paceBest.setStatValue(maxPace);
                paceBest.setWorkoutId(workouts.get(i).uuid);
                paceBest.setStatName("bestPace");
                paceBest.setWorkoutTime(workouts.get(i).timeStamp);
            } else {
                if ((paceBest != null) && (paceBest.getStatValue() == 0) && maxPace > 0) {
                    paceBest.setStatValue(maxPace);
                    paceBest.setWorkoutId(workouts.get(i).uuid);
                    paceBest.setStatName("bestPace");
                    paceBest.setWorkoutTime(workouts.get(i).timeStamp);
                } else {
                    // Local bests can exist without a pace entry, so one is created at the first
                    // workout with a positive maxPace.
                    if ((paceBest == null) && (maxPace > 0)) {
                        paceBest = new WorkoutBest();
                        paceBest.setStatValue(maxPace);
                        paceBest.setWorkoutId(workouts.get(i).uuid);
                        paceBest.setStatName("bestPace");
                        paceBest.setWorkoutTime(workouts.get(i).timeStamp);
                    }
                }
            }

            maxHR = extractSummary(workouts.get(i), "maxHR");
            // Negative heart rate and calorie readings are clamped to 0 before they are compared.
            maxHR = (maxHR < 0) ? 0 : maxHR;
            if (hrBest.getStatValue() <= maxHR) {
                hrBest.setStatValue(maxHR);
                hrBest.setWorkoutId(workouts.get(i).uuid);
                hrBest.setStatName("bestHR");
                hrBest.setWorkoutTime(workouts.get(i).timeStamp);
            }

            totalCalorie = extractSummary(workouts.get(i), "totalCalorie");
            totalCalorie = (totalCalorie < 0) ? 0 : totalCalorie;
            if ((calBest.getStatValue() <= totalCalorie)) {
                calBest.setStatValue(totalCalorie);
                calBest.setWorkoutId(workouts.get(i).uuid);
                calBest.setStatName("bestCalBurnt");
                calBest.setWorkoutTime(workouts.get(i).timeStamp);
            }
        }
        // The local list is emptied and refilled. A best whose stat name was never set, such as a
        // fresh pace best when no workout had a positive maxPace, is left out.
        if (allBests.getAllLocalBests() != null) {
            allBests.getAllLocalBests().clear();
        }
        if ((durBest != null) && (!TextUtils.isEmpty(durBest.getStatName()))) {
            allBests.addBestLocal(durBest);
        }
        if ((distBest != null) && (!TextUtils.isEmpty(distBest.getStatName()))) {
            allBests.addBestLocal(distBest);
        }
        if ((paceBest != null) && (!TextUtils.isEmpty(paceBest.getStatName()))) {
            allBests.addBestLocal(paceBest);
        }
        if ((hrBest != null) && (!TextUtils.isEmpty(hrBest.getStatName()))) {
            allBests.addBestLocal(hrBest);
        }
        if ((calBest != null) && (!TextUtils.isEmpty(calBest.getStatName()))) {
            allBests.addBestLocal(calBest);
        }
    }

    /**
     * Returns the named int from the workout's summary JSON, or 0 when the summary can't be parsed
     * or a needed key is missing. For distance this includes a missing one of the three distance
     * keys.
     */
    private int extractSummary(WorkOutsDBObject workout, String type) {
        String summary = workout.summary;
        int value = 0;
        try {
            JSONObject sumObj = new JSONObject(summary);
            if (type.equals("distance")) {
                int calibratedDistance = sumObj.getInt("calibratedDistance");
                int gpsDistance = sumObj.getInt("gpsDistance");
                int sensorDistance = sumObj.getInt("sensorDistance");
                // Calibrated distance wins over GPS, and GPS over sensor. Example: calibrated 0,
                // GPS 5200, sensor 5000 gives 5200.
                value = calibratedDistance > 0 ? calibratedDistance : gpsDistance > 0
                        ? gpsDistance : sensorDistance;
            } else {
                value = sumObj.getInt(type);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    private void lastBestsStatsUpdated(long value) {
        // commit writes synchronously, so the marker is stored before the background job goes on.
        mPrefs.edit().putLong("lastBestsUpdated", value).commit();
    }

    /**
     * Set when a deleted workout held a remote best, as in deleteWorkout.
     */
    public void updateRestoreBestsDelete(boolean value) {
        mPrefs.edit().putBoolean("restoreBestsDeleted", value).commit();
    }

    public boolean getRestoreBestsDelete() {
        return mPrefs.getBoolean("restoreBestsDeleted", false);
    }

    /**
     * Callers who post to this handler are queued in order with the bests jobs on the same thread.
     */
    public Handler getBackgroundHandler() {
        return mBackgroundHandler;
    }

    public WorkoutSession getCurrentWorkoutSession() {
        return mCurrentWorkoutSession;
    }

    // A session counts as active from its start until it is completed
    public boolean isAnyActiveWorkout() {
        // The volatile field is read once, so the null check and isActive apply to the same
        // session even if another thread swaps it.
        WorkoutSession session = mCurrentWorkoutSession;
        return session != null && session.isActive();
    }

    /**
     * Makes and starts the current session, refreshed every samplingPeriodMs. The reading taken
     * during setup becomes the sensor base; one with received time 0 lets the session take its
     * own. An outdoor session gets the GPS listener the setup screens started, with a collector.
     */
    public void startNewWorkout(WorkoutSettings settings, int samplingPeriodMs,
            WorkoutActiveData sensorWatermark) {
        // The calibration is set up before the session is built.
        Calibration.getInstance().setupCalibration(mContext);
        WorkoutSession session = new WorkoutSession(mContext, settings, samplingPeriodMs,
                sensorWatermark, SystemClock.elapsedRealtime());
        // Location 1 takes the GPS path, and only when location permission is held; otherwise the
        // session has no GPS listener.
        if (settings.getLocation() == 1 && Utils.hasLocationPermission(mContext)) {
            GPSLocationListener gps = GPSLocationListener.getInstance(false, mContext);
            // the fixes of this session go to its own collector, which turns them into distance
            gps.setGPSCollector(new GPSLocationCollector(session, mContext));
            session.setGpsLocListener(gps);
        }
        // The field is assigned before start(), so readers can see the new session before it has
        // started.
        mCurrentWorkoutSession = session;
        session.start();
    }

    /**
     * Rebuilds a stored workout for the summary screen: settings, the totals and averages of its
     * summary, heart-rate zones and laps. Null when the row can't be read.
     */
    public WorkoutSession fetchWorkoutSession(long id) {
        WorkOutsDBObject workout = new WorkOutsDBObject();
        try {
            // Fills the listed columns of the row with this id into the workout object; an
            // IOException makes the whole fetch return null.
            CommonUtils.updateWorkoutRecord(mContext, mDb.getReadableDatabase(), new String[] {
                    "type", "goal_type", "goal_value", "inout", "duration", "summary", "laps"},
                    id, workout);
        } catch (IOException e) {
            Log.e(TAG, "failed to read workout: " + id, e);
            return null;
        }
        WorkoutSession session = new WorkoutSession(mContext);
        session.setWorkoutId(id);
        WorkoutSettings settings = session.getSettings();
        settings.setType(workout.type);
        settings.setLocation(workout.inout);
        settings.setGoalType(workout.goalType);
        // The goal value is stored as text, parsed to a long and narrowed to int.
        settings.setGoalTarget((int) Utils.parseLong(workout.goalValue));
        session.getWorkoutData().setDuration(workout.duration);

        List<HRZoneData> zones = new ArrayList<HRZoneData>();
        if (!TextUtils.isEmpty(workout.summary)) {
            try {
                JSONObject summary = new JSONObject(workout.summary);
                WorkoutActiveData data = session.getWorkoutData();
                // optInt gives 0 for any missing key, so an older or partial summary still builds
                // a session.
                data.setSteps(summary.optInt("totalSteps"));
                data.setTotalCals(summary.optInt("totalCalorie"));
                data.setDistance(summary.optInt("sensorDistance"));
                data.setRawSensorDistance(summary.optInt("rawSensorDistance"));
                data.setGpsDistance(summary.optInt("gpsDistance"));
                session.setUserCalibratedDistance(summary.optInt("calibratedDistance"));
                WorkoutDerivedData derived = session.getWorkoutDerivedData();
                derived.setAvgHR(summary.optInt("avgHR"));
                derived.setAvgPace(summary.optInt("avgPace"));
                derived.setMaxHR(summary.optInt("maxHR"));
                derived.setMaxPace(summary.optInt("maxPace"));
                JSONArray hrzData = summary.optJSONArray("HRZData");
                // The null check sits in the loop condition, so a summary without HRZData yields
                // no zones.
                for (int i = 0; hrzData != null && i < hrzData.length(); i++) {
                    JSONObject obj = hrzData.getJSONObject(i);
                    HRZoneData zone = new HRZoneData();
                    zone.setZoneId(obj.getInt("zoneId"));
                    zone.setDuration(obj.getLong("duration"));
                    zone.setAvgHR(obj.getInt("avgHR"));
                    zones.add(zone);
                }
            } catch (JSONException e) {
                // A zone missing one of its keys ends parsing here. Values and zones read before
                // the error are kept.
                Log.e(TAG, "failed to parse summary of workout: " + id, e);
            }
        }
        // The zone list is set even when empty, so the session never holds a null list from this
        // path.
        session.setHrZoneData(zones);
        // A workout with no stored laps gets the auto-lap instance instead.
        session.setLaps(TextUtils.isEmpty(workout.laps) ? WorkOutSessionLaps.getAutoLapInstance()
                : WorkOutSessionLaps.create(workout.laps));
        return session;
    }

    /**
     * Feeds the distance the user set on the summary screen, against the pedometer distance the
     * session measured, into the step calibration, and stores it in the workout's summary. Runs
     * on the background thread after the session's own persist, which sets the row id.
     */
    public void processCalibration(final WorkoutSession session) {
        // Posted to the background queue, so it runs after any job already posted there.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                Calibration calibration = Calibration.getInstance();
                calibration.process(mContext, session.getUserCalibratedDistance(),
                        calibration.getPedometerDistance());
                session.persistCalibratedDistance();
            }
        });
    }

    /**
     * add false replaces the total instead of adding to it.
     */
    public synchronized void updatePendingActiveCalories(double calories, boolean add) {
        // Synchronized with the getter. Example: a total of 12.7 with add true and 3.5 gives 16.2;
        // add false with 5 gives 5.
        mPendingActiveCalories = add ? mPendingActiveCalories + calories : calories;
    }

    /**
     * Whole calories of the running total. The step recorder adds them to the sensor's cumulative
     * count on every reading, so the total is kept, not consumed.
     */
    public synchronized int getPendingActiveCalories() {
        // The cast truncates toward zero: 16.2 gives 16, and -2.7 gives -2.
        return (int) mPendingActiveCalories;
    }

    // The auto-pause setting synced from the phone applies at once to an active session
    public void setWorkoutAutoPauseEnabled(Boolean on) {
        // The field is read once for the same reason as in isAnyActiveWorkout. A completed or
        // missing session ignores the setting.
        WorkoutSession session = mCurrentWorkoutSession;
        if (session != null && session.isActive()) {
            session.setAutoPauseEnabled(on);
        }
    }
}
