/*
 * Runs one workout from start to completion: it registers a sensor listener, turns cumulative
 * pedometer and heart-rate readings into per-workout values by subtracting a watermark baseline,
 * and on every refresh tick updates duration, calories, goals, laps and plot series. Data sits in
 * three buckets: the watermark, the open segment (latest reading minus watermark) and the workout
 * totals, to which each segment is appended on pause or stop. The getCurrent* methods add the open
 * segment only while capturing. Pause and resume come from the user or from a motion detector
 * through a handler on the main looper, and an auto-resume credits the movement seen at the moment
 * motion returned. The workout is backed up every five minutes and, on stop, written to the
 * database on a background handler.
 */
package com.motorola.omni.fitness;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.omni.Database;
import com.motorola.omni.GoogleFitUploadService;
import com.motorola.omni.PhoneConnectionHelper;
import com.motorola.omni.SettingsManager;
import com.motorola.omni.Utils;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.fitness.WorkOutSessionLap;
import com.motorola.omni.common.fitness.WorkOutSessionLaps;
import com.motorola.omni.common.fitness.WorkoutSessionTypedLap;
import com.motorola.omni.debug.LogManager;
import com.motorola.omni.debug.StatsCollector;
import com.motorola.omni.fitness.model.HRZoneData;
import com.motorola.omni.fitness.model.WorkoutCheckinRunSession;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moves through INIT, CAPTURING, PAUSED, STOPPED and COMPLETED. start() acts only in INIT or
 * COMPLETED, stop() only in CAPTURING or PAUSED, and pause/resume toggling only between CAPTURING
 * and PAUSED, so a call made in any other state does nothing.
 */
public class WorkoutSession {
    private static final String TAG = WorkoutSession.class.getSimpleName();
    /**
     * Written by finalizeMetrics from getGoalMetStatus and stored as the goal_met column when the
     * workout is persisted; read it only after finalizeMetrics has run.
     */
    public int mGoalMet;
    /**
     * Stored unchanged in the is_favorite column by persist; nothing in this class sets it.
     */
    public boolean mIsFavorite;
    /**
     * Row id returned by the insert in persist, set on the background thread once persisting
     * finishes; persistCalibratedDistance updates the row with this id, so it must run after that.
     */
    private long mWorkoutId;
    /**
     * UUID string of the saved row, taken from the values just inserted; null until persist
     * reaches that point.
     */
    private String mWorkoutUid;
    /**
     * Taken from the static counter at construction, so sessions created in one process are
     * numbered 1, 2, 3 and so on; start() passes it to the service as the id extra.
     */
    private int mSessionId;
    /**
     * One-shot milestone flags: each is set the first time updateGoalStatus fires that milestone
     * and is never cleared, so each celebration happens at most once per session.
     */
    private boolean mGoalHalfReached;
    private boolean mGoalReached;
    private boolean mGoalDoubleReached;
    private boolean mGoalTripleReached;
    /**
     * Running MET-based calorie total; it only grows in debug builds and only appears in debug
     * summaries.
     */
    private double mCalBurnUsingMets;
    /**
     * Wall time of the previous MET calculation; 0 means the next plot update seeds it with the
     * current time, so the first interval contributes nothing.
     */
    private long mStartMetTime;
    /**
     * Starts as the shared auto-lap instance; updateCurrentActiveData advances it with duration
     * and distance on every update and stopCapture adds the partial laps.
     */
    private WorkOutSessionLaps mLaps;
    /**
     * User-entered corrected distance, written into summaries as calibratedDistance; it is never
     * derived in this class.
     */
    private int mUserCalibratedDistance;

    private WorkoutActiveData mActiveSensorData; // for active session
    private WorkoutActiveData mWorkoutData; //final (cumulative) workout metrics
    /**
     * Cumulative sensor counters at the start of the current segment; open-segment values are the
     * latest reading minus these. A receivedTime of 0 means no baseline yet, and the first reading
     * or startCapture then fills it. Its activeCalories and totalCals hold the derived cumulative
     * calorie totals at that moment rather than sensor values.
     */
    private WorkoutActiveData mSensorWatermark;
    /**
     * elapsedRealtime at which the current segment began; segment duration is now minus this.
     * Resume resets it, so paused time is never counted.
     */
    private long mWaterMarkTime;
    /**
     * Sample count of the open segment before the latest update, so the difference logged in
     * updatePlotData is the number of sensor events received in the last interval.
     */
    private int mSensorSampleCount;

    private WorkoutDerivedData mWorkoutDerivedData;
    private StatsCollector mStatsCollector;

    /**
     * Shared by every session in the process and only ever incremented.
     */
    private static int id = 0;

    /**
     * Refresh loop that runs every mRefreshRate ms on mHandler: it recomputes the open segment
     * without notifying, appends plot points, then notifies listeners once. It posts itself again
     * only while still capturing, so pauseCapture and stopCapture end it by removing the callback
     * and changing state.
     */
    private Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            requestDataUpdate(false);
            updatePlotData();
            notifyAllDataChanged();

            // Auto-stop: once the combined duration reaches the sampling configuration's limit the
            // session stops itself, and stop() removes the callbacks, so no further tick follows.
            if (mState == SessionState.CAPTURING && getCurrentDuration() >=
                    SamplingFrequency.getInstance().getAutoStopWorkoutTime()) {
                stop();
            } else if(mHandler != null && mState == SessionState.CAPTURING) {
                mHandler.postDelayed(mRefreshRunnable, mRefreshRate);
                // Ticked after rescheduling so the detector's timing advances even when no step
                // events arrive.
                mMotionDetector.onTick();
            }
        }
    };
    /**
     * elapsedRealtime of the last calorie interval; each update uses the gap since this value as
     * its interval, so start and resume reset it to keep the time before them out of the next
     * interval.
     */
    private long mLastReadingProcessedTime;
    private WorkoutSettings mSettings;
    private Context mContext;
    private Handler mHandler;
    private boolean mIsCalibrationAvailable;

    /**
     * Called synchronously in registration order on whatever thread causes the change.
     */
    private List<WorkoutSessionListener> mListeners = new ArrayList<>();
    private SessionState mState;
    /**
     * Milliseconds between refresh ticks; the HR zone classifier is built with the same value.
     */
    private int mRefreshRate;
    /**
     * One buffer reused by WorkoutDetails.log on every plot update to avoid a new builder per
     * tick.
     */
    private StringBuilder mLogBuffer = new StringBuilder(1024);
    /**
     * Per-call accumulators for updateLastComputedCalories; zeroed at start, at stop and after
     * each report.
     */
    private double mLastSensorReadActiveCal;
    private double mLastActiveCalFromHr;
    /**
     * Turns cumulative sensor time and distance into a smoothed pace; its pace is the one shown
     * indoors and outdoors before any GPS distance exists.
     */
    private PaceSmoother mSensorPaceSmoother;
    /**
     * Only set for outdoor sessions and null otherwise, so each use is guarded by a location or
     * null check.
     */
    private GPSSpeedCompensator mGpsSpeedCompensator;
    /**
     * Provided from outside through setGpsLocListener; every GPS step is skipped while it is null.
     */
    private GPSLocationListener mGPSLocListener;
    /**
     * Created anew by registerAllSensors at each start; its latest reading is read under this
     * session's lock.
     */
    private SessionSensorEventListener mSensorListener;
    /**
     * Kept only for the getter and setter; summaries take zone data from mHRZoneClassifier
     * instead.
     */
    private List<HRZoneData> mHrZoneData;
    private WorkoutCheckinRunSession mSessionCheckin;
    private HRZoneClassifier mHRZoneClassifier;
    /**
     * Wall-clock start from getCurrentTime; it keys the backup entry and names the plot files, so
     * it stays fixed for the whole workout.
     */
    private long mStartTime;
    /**
     * Profile values loaded by initUserData at start and each resume and used by the calorie
     * formulas; mGender is used there as a 0/1 weight.
     */
    private int mAge;
    private int mGender;
    private int mWeight;
    /**
     * Cumulative workout-attributed calories over all segments since start; each new baseline
     * copies it into the watermark so the open segment's active calories restart at zero.
     */
    private double mCumulativeActiveCalFromHr;
    /**
     * Cumulative derived calories including the resting share, used the same way for total
     * calories.
     */
    private double mCumulativeTotalCalFromHr;
    /**
     * Wall time of the last backup; while it is 0 the next backup starts at mStartTime and is
     * flagged as the first.
     */
    private long mLastBackupTime = 0;
    /**
     * Captured together with mStartCalTime in the constructor; getCurrentTime adds elapsed
     * realtime since this point to that wall time.
     */
    private long mStartRealTime;
    private long mStartCalTime;
    /**
     * Resting calories per day from the profile; an update interval gets the share rmr ×
     * intervalMs / 86,400,000.
     */
    private double mDailyRmrCalories = 0;
    /**
     * Shared calibration instance fetched in start(); stopCapture stops it, so stopping relies on
     * start having run first.
     */
    private Calibration mCalibration;

    /**
     * Set after a motion-triggered pause; only then may a later motion event resume the session
     * and credit the recorded diff. Every manual pause, resume and stop clears it.
     */
    private boolean mAutoResumeAllowed;
    /**
     * Read and written on the main looper by PauseResumeHandler; setAutoPauseEnabled goes through
     * the handler so changes stay in order with motion messages.
     */
    private boolean mAutoPauseEnabled;
    private PauseResumeHandler mPauseResumeHandler;
    /**
     * Sensor progress recorded when motion returns during an auto pause; an event timestamp of 0
     * marks it invalid. The object is also the lock shared by the sensor listener and
     * resumeCapture.
     */
    private WorkoutActiveData mResumeDiffData;
    /**
     * Reports IN_MOTION and STATIONARY changes through its callback, which become handler
     * messages.
     */
    private MotionDetector mMotionDetector;
    private PhoneConnectionHelper mPhoneConnectionHelper;

    /**
     * MET multipliers keyed by speed in mph rounded to one decimal, from 0.1 to 20.2;
     * computeTotalMetsCalories uses 1 for any key not found, including speeds above the last key.
     * The values level off at 26.0 from 16.3 upward.
     */
    private static final HashMap<Float, Float> sMetsMap = new HashMap<Float, Float>();
    static {
        sMetsMap.put((float) 0.1, (float) 1.2);
        sMetsMap.put((float) 0.2, (float) 1.3);
        sMetsMap.put((float) 0.3, (float) 1.5);
        sMetsMap.put((float) 0.4, (float) 1.6);
        sMetsMap.put((float) 0.5, (float) 1.8);
        sMetsMap.put((float) 0.6, (float) 1.9);
        sMetsMap.put((float) 0.7, (float) 2.1);
        sMetsMap.put((float) 0.8, (float) 2.2);
        sMetsMap.put((float) 0.9, (float) 2.4);
        sMetsMap.put((float) 1.0, (float) 2.5);
        sMetsMap.put((float) 1.1, (float) 2.7);
        sMetsMap.put((float) 1.2, (float) 2.8);
        sMetsMap.put((float) 1.3, (float) 3.0);
        sMetsMap.put((float) 1.4, (float) 3.1);
        sMetsMap.put((float) 1.5, (float) 3.3);
        sMetsMap.put((float) 1.6, (float) 3.5);
        sMetsMap.put((float) 1.7, (float) 3.6);
        sMetsMap.put((float) 1.8, (float) 3.8);
        sMetsMap.put((float) 1.9, (float) 3.9);
        sMetsMap.put((float) 2.0, (float) 4.1);
        sMetsMap.put((float) 2.1, (float) 4.2);
        sMetsMap.put((float) 2.2, (float) 4.4);
        sMetsMap.put((float) 2.3, (float) 4.5);
        sMetsMap.put((float) 2.4, (float) 4.7);
        sMetsMap.put((float) 2.5, (float) 4.8);
        sMetsMap.put((float) 2.6, (float) 5.0);
        sMetsMap.put((float) 2.7, (float) 5.1);
        sMetsMap.put((float) 2.8, (float) 5.3);
        sMetsMap.put((float) 2.9, (float) 5.4);
        sMetsMap.put((float) 3.0, (float) 5.6);
        sMetsMap.put((float) 3.1, (float) 5.7);
        sMetsMap.put((float) 3.2, (float) 5.9);
        sMetsMap.put((float) 3.3, (float) 6.1);
        sMetsMap.put((float) 3.4, (float) 6.2);
        sMetsMap.put((float) 3.5, (float) 6.4);
        sMetsMap.put((float) 3.6, (float) 6.5);
        sMetsMap.put((float) 3.7, (float) 6.7);
        sMetsMap.put((float) 3.8, (float) 6.8);
        sMetsMap.put((float) 3.9, (float) 7.0);
        sMetsMap.put((float) 4.0, (float) 7.1);
        sMetsMap.put((float) 4.1, (float) 7.3);
        sMetsMap.put((float) 4.2, (float) 7.4);
        sMetsMap.put((float) 4.3, (float) 7.6);
        sMetsMap.put((float) 4.4, (float) 7.7);
        sMetsMap.put((float) 4.5, (float) 7.9);
        sMetsMap.put((float) 4.6, (float) 8.0);
        sMetsMap.put((float) 4.7, (float) 8.2);
        sMetsMap.put((float) 4.8, (float) 8.4);
        sMetsMap.put((float) 4.9, (float) 8.5);
        sMetsMap.put((float) 5.0, (float) 8.7);
        sMetsMap.put((float) 5.1, (float) 8.8);
        sMetsMap.put((float) 5.2, (float) 9.0);
        sMetsMap.put((float) 5.3, (float) 9.1);
        sMetsMap.put((float) 5.4, (float) 9.3);
        sMetsMap.put((float) 5.5, (float) 9.4);
        sMetsMap.put((float) 5.6, (float) 9.6);
        sMetsMap.put((float) 5.7, (float) 9.7);
        sMetsMap.put((float) 5.8, (float) 9.9);
        sMetsMap.put((float) 5.9, (float) 10.0);
        sMetsMap.put((float) 6.0, (float) 10.2);
        sMetsMap.put((float) 6.1, (float) 10.3);
        sMetsMap.put((float) 6.2, (float) 10.5);
        sMetsMap.put((float) 6.3, (float) 10.6);
        sMetsMap.put((float) 6.4, (float) 10.8);
        sMetsMap.put((float) 6.5, (float) 11.0);
        sMetsMap.put((float) 6.6, (float) 11.1);
        sMetsMap.put((float) 6.7, (float) 11.3);
        sMetsMap.put((float) 6.8, (float) 11.4);
        sMetsMap.put((float) 6.9, (float) 11.6);
        sMetsMap.put((float) 7.0, (float) 11.7);
        sMetsMap.put((float) 7.1, (float) 11.9);
        sMetsMap.put((float) 7.2, (float) 12.0);
        sMetsMap.put((float) 7.3, (float) 12.2);
        sMetsMap.put((float) 7.4, (float) 12.3);
        sMetsMap.put((float) 7.5, (float) 12.5);
        sMetsMap.put((float) 7.6, (float) 12.6);
        sMetsMap.put((float) 7.7, (float) 12.8);
        sMetsMap.put((float) 7.8, (float) 12.9);
        sMetsMap.put((float) 7.9, (float) 13.1);
        sMetsMap.put((float) 8.0, (float) 13.3);
        sMetsMap.put((float) 8.1, (float) 13.4);
        sMetsMap.put((float) 8.2, (float) 13.6);
        sMetsMap.put((float) 8.3, (float) 13.7);
        sMetsMap.put((float) 8.4, (float) 13.9);
        sMetsMap.put((float) 8.5, (float) 14.0);
        sMetsMap.put((float) 8.6, (float) 14.2);
        sMetsMap.put((float) 8.7, (float) 14.3);
        sMetsMap.put((float) 8.8, (float) 14.5);
        sMetsMap.put((float) 8.9, (float) 14.6);
        sMetsMap.put((float) 9.0, (float) 14.8);
        sMetsMap.put((float) 9.1, (float) 14.9);
        sMetsMap.put((float) 9.2, (float) 15.1);
        sMetsMap.put((float) 9.3, (float) 15.2);
        sMetsMap.put((float) 9.4, (float) 15.4);
        sMetsMap.put((float) 9.5, (float) 15.5);
        sMetsMap.put((float) 9.6, (float) 15.7);
        sMetsMap.put((float) 9.7, (float) 15.9);
        sMetsMap.put((float) 9.8, (float) 16.0);
        sMetsMap.put((float) 9.9, (float) 16.2);
        sMetsMap.put((float) 10.0, (float) 16.3);
        sMetsMap.put((float) 10.1, (float) 16.5);
        sMetsMap.put((float) 10.2, (float) 16.6);
        sMetsMap.put((float) 10.3, (float) 16.8);
        sMetsMap.put((float) 10.4, (float) 16.9);
        sMetsMap.put((float) 10.5, (float) 17.1);
        sMetsMap.put((float) 10.6, (float) 17.2);
        sMetsMap.put((float) 10.7, (float) 17.4);
        sMetsMap.put((float) 10.8, (float) 17.5);
        sMetsMap.put((float) 10.9, (float) 17.7);
        sMetsMap.put((float) 11.0, (float) 17.8);
        sMetsMap.put((float) 11.1, (float) 18.0);
        sMetsMap.put((float) 11.2, (float) 18.2);
        sMetsMap.put((float) 11.3, (float) 18.3);
        sMetsMap.put((float) 11.4, (float) 18.5);
        sMetsMap.put((float) 11.5, (float) 18.6);
        sMetsMap.put((float) 11.6, (float) 18.8);
        sMetsMap.put((float) 11.7, (float) 18.9);
        sMetsMap.put((float) 11.8, (float) 19.1);
        sMetsMap.put((float) 11.9, (float) 19.2);
        sMetsMap.put((float) 12.0, (float) 19.4);
        sMetsMap.put((float) 12.1, (float) 19.5);
        sMetsMap.put((float) 12.2, (float) 19.7);
        sMetsMap.put((float) 12.3, (float) 19.8);
        sMetsMap.put((float) 12.4, (float) 20.0);
        sMetsMap.put((float) 12.5, (float) 20.1);
        sMetsMap.put((float) 12.6, (float) 20.3);
        sMetsMap.put((float) 12.7, (float) 20.4);
        sMetsMap.put((float) 12.8, (float) 20.6);
        sMetsMap.put((float) 12.9, (float) 20.8);
        sMetsMap.put((float) 13.0, (float) 20.9);
        sMetsMap.put((float) 13.1, (float) 21.1);
        sMetsMap.put((float) 13.2, (float) 21.2);
        sMetsMap.put((float) 13.3, (float) 21.4);
        sMetsMap.put((float) 13.4, (float) 21.5);
        sMetsMap.put((float) 13.5, (float) 21.7);
        sMetsMap.put((float) 13.6, (float) 21.8);
        sMetsMap.put((float) 13.7, (float) 22.0);
        sMetsMap.put((float) 13.8, (float) 22.1);
        sMetsMap.put((float) 13.9, (float) 22.3);
        sMetsMap.put((float) 14.0, (float) 22.4);
        sMetsMap.put((float) 14.1, (float) 22.6);
        sMetsMap.put((float) 14.2, (float) 22.7);
        sMetsMap.put((float) 14.3, (float) 22.9);
        sMetsMap.put((float) 14.4, (float) 23.1);
        sMetsMap.put((float) 14.5, (float) 23.2);
        sMetsMap.put((float) 14.6, (float) 23.4);
        sMetsMap.put((float) 14.7, (float) 23.5);
        sMetsMap.put((float) 14.8, (float) 23.7);
        sMetsMap.put((float) 14.9, (float) 23.8);
        sMetsMap.put((float) 15.0, (float) 24.0);
        sMetsMap.put((float) 15.1, (float) 24.1);
        sMetsMap.put((float) 15.2, (float) 24.3);
        sMetsMap.put((float) 15.3, (float) 24.4);
        sMetsMap.put((float) 15.4, (float) 24.6);
        sMetsMap.put((float) 15.5, (float) 24.7);
        sMetsMap.put((float) 15.6, (float) 24.9);
        sMetsMap.put((float) 15.7, (float) 25.0);
        sMetsMap.put((float) 15.8, (float) 25.2);
        sMetsMap.put((float) 15.9, (float) 25.3);
        sMetsMap.put((float) 16.0, (float) 25.5);
        sMetsMap.put((float) 16.1, (float) 25.7);
        sMetsMap.put((float) 16.2, (float) 25.8);
        sMetsMap.put((float) 16.3, (float) 26.0);
        sMetsMap.put((float) 16.4, (float) 26.0);
        sMetsMap.put((float) 16.5, (float) 26.0);
        sMetsMap.put((float) 16.6, (float) 26.0);
        sMetsMap.put((float) 16.7, (float) 26.0);
        sMetsMap.put((float) 16.8, (float) 26.0);
        sMetsMap.put((float) 16.9, (float) 26.0);
        sMetsMap.put((float) 17.0, (float) 26.0);
        sMetsMap.put((float) 17.1, (float) 26.0);
        sMetsMap.put((float) 17.2, (float) 26.0);
        sMetsMap.put((float) 17.3, (float) 26.0);
        sMetsMap.put((float) 17.4, (float) 26.0);
        sMetsMap.put((float) 17.5, (float) 26.0);
        sMetsMap.put((float) 17.6, (float) 26.0);
        sMetsMap.put((float) 17.7, (float) 26.0);
        sMetsMap.put((float) 17.8, (float) 26.0);
        sMetsMap.put((float) 17.9, (float) 26.0);
        sMetsMap.put((float) 18.0, (float) 26.0);
        sMetsMap.put((float) 18.1, (float) 26.0);
        sMetsMap.put((float) 18.2, (float) 26.0);
        sMetsMap.put((float) 18.3, (float) 26.0);
        sMetsMap.put((float) 18.4, (float) 26.0);
        sMetsMap.put((float) 18.5, (float) 26.0);
        sMetsMap.put((float) 18.6, (float) 26.0);
        sMetsMap.put((float) 18.7, (float) 26.0);
        sMetsMap.put((float) 18.8, (float) 26.0);
        sMetsMap.put((float) 18.9, (float) 26.0);
        sMetsMap.put((float) 19.0, (float) 26.0);
        sMetsMap.put((float) 19.1, (float) 26.0);
        sMetsMap.put((float) 19.2, (float) 26.0);
        sMetsMap.put((float) 19.3, (float) 26.0);
        sMetsMap.put((float) 19.4, (float) 26.0);
        sMetsMap.put((float) 19.5, (float) 26.0);
        sMetsMap.put((float) 19.6, (float) 26.0);
        sMetsMap.put((float) 19.7, (float) 26.0);
        sMetsMap.put((float) 19.8, (float) 26.0);
        sMetsMap.put((float) 19.9, (float) 26.0);
        sMetsMap.put((float) 20.0, (float) 26.0);
        sMetsMap.put((float) 20.1, (float) 26.0);
        sMetsMap.put((float) 20.2, (float) 26.0);
    }

    /**
     * Builds a session in INIT without touching sensors; nothing is captured until start().
     * sensorWatermark and watermarkTime let a caller carry over a baseline and segment start; a
     * watermark whose receivedTime is 0 is filled from the first reading instead.
     */
    public WorkoutSession(Context context, WorkoutSettings settings, int rate,
            WorkoutActiveData sensorWatermark, long watermarkTime) {
        mContext = context;
        mSessionId = ++id;
        mState = SessionState.INIT;
        mSettings = settings;
        mRefreshRate = rate;
        mSensorWatermark = sensorWatermark;
        mWaterMarkTime = watermarkTime;
        mActiveSensorData = new WorkoutActiveData();
        mWorkoutData = new WorkoutActiveData();
        mWorkoutDerivedData = new WorkoutDerivedData();

        // Laps come from a shared auto-lap instance rather than a new object; setLaps can replace
        // it.
        mLaps = WorkOutSessionLaps.getAutoLapInstance();
        mSensorPaceSmoother = new PaceSmoother(mContext,
                PaceSmoother.SENSOR_AVERAGE_INTERVALS, 1, "SensorPaceSmoother");
        mStatsCollector = new StatsCollector(mContext);

        // Checked once per session; it decides whether the listener replaces pedometer distance
        // with stride-based calibrated distance.
        mIsCalibrationAvailable = WorkoutSessionUtils.isCalibrationAvailable(mContext);

        // location 1 is an outdoor (GPS) session
        if (mSettings.getLocation() == 1) {
            mGpsSpeedCompensator = GPSSpeedCompensator.getInstance();
            // PSE setup runs on a minimum-priority thread and the constructor returns without
            // waiting for it.
            Thread pseInitThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    mGpsSpeedCompensator.initializePSE(mContext);
                }
            });
            pseInitThread.setPriority(Thread.MIN_PRIORITY);
            pseInitThread.start();
        }
        mSessionCheckin = new WorkoutCheckinRunSession();
        // The classifier is built with the refresh rate, matching the one-entry-per-tick updates
        // from updatePlotData.
        mHRZoneClassifier = new HRZoneClassifier(mRefreshRate);
        // Both clocks are read back to back so getCurrentTime can map elapsed realtime to wall
        // time.
        mStartCalTime = System.currentTimeMillis();
        mStartRealTime = SystemClock.elapsedRealtime();

        // Motion pause/resume state
        mAutoPauseEnabled = SettingsManager.getInstance().isWorkoutAutoPauseOn(context);
        // Built on the context's main looper, so motion-driven pause and resume always run on the
        // main thread whatever thread delivers sensor events.
        mPauseResumeHandler = new PauseResumeHandler(context.getMainLooper());
        mResumeDiffData = new WorkoutActiveData();
        mMotionDetector = new MotionDetector(20000L);
        // Detector state changes are turned into handler messages instead of acting directly,
        // keeping every state change on the main looper.
        mMotionDetector.setMotionCallback(new MotionDetector.MotionCallback() {
            @Override
            public void onStateChanged(MotionDetector.State newState) {
                if (newState == MotionDetector.State.IN_MOTION) {
                    mPauseResumeHandler.sendEmptyMessage(PauseResumeHandler.MSG_ENTER_MOTION);
                } else if (newState == MotionDetector.State.STATIONARY) {
                    mPauseResumeHandler.sendEmptyMessage(PauseResumeHandler.MSG_STABLE);
                }
            }
        });
        mPhoneConnectionHelper = new PhoneConnectionHelper(mContext);
    }

    /**
     * Convenience form: default settings, a 1000 ms refresh, an empty watermark filled by the
     * first reading and the current time as segment start.
     */
    public WorkoutSession(Context context) {
        this(context, new WorkoutSettings(), 1000, new WorkoutActiveData(),
                SystemClock.elapsedRealtime());
    }

    public WorkoutCheckinRunSession getSessionCheckin() {
        return mSessionCheckin;
    }

    public void start() {
        switch (getState()) {
        case INIT:
        case COMPLETED:
            // Set to motion state to prevent unnecessary pause when we register
            // with the step counter sensor, then clear the flag
            mMotionDetector.forceMotion();
            // Cleared so the forced motion state cannot be mistaken for motion returning after an
            // auto pause.
            mAutoResumeAllowed = false;
            // Starting the interval here keeps the first calorie update from treating time before
            // the start as one long interval.
            mLastReadingProcessedTime = SystemClock.elapsedRealtime();
            // Calibration must be fetched before capture begins, since stopCapture later calls
            // stopCalibration on this reference.
            initializeCalibration();

            // Registering creates a fresh listener, which seeds its baselines from
            // mSensorWatermark when that already holds a reading.
            registerAllSensors();
            HapticFeedback.getInstance(mContext).vibrateWhileWorkoutStateChanged(mState);
            startCapture();

            // The service is started after capture is running, with the session id as the id
            // extra.
            Intent intent = new Intent(mContext, WorkoutSessionService.class);
            intent.putExtra("id", getSessionId());
            mContext.startService(intent);
            break;
        default:
            break;
        }
    }

    private void initializeCalibration() {
        mCalibration = Calibration.getInstance();
        mCalibration.init();
    }

    /**
     * The list accepts duplicates, so a listener added twice is called twice per event until
     * removed twice.
     */
    public void registerListener(WorkoutSessionListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(WorkoutSessionListener listener) {
        mListeners.remove(listener);
    }

    public int getSessionId() {
        return mSessionId;
    }

    public WorkoutSettings getSettings() {
        return mSettings;
    }

    public SessionState getState() {
        return mState;
    }

    public boolean isCompleted() {
        return mState == SessionState.COMPLETED;
    }

    // helper function
    public boolean isActive() {
        return !(mState == SessionState.COMPLETED);
    }

    /**
     * Holds only appended segments; during capture it lacks the open segment, which the
     * getCurrent* methods add.
     */
    public WorkoutActiveData getWorkoutData() {
        return mWorkoutData;
    }

    public WorkoutDerivedData getWorkoutDerivedData() {
        return mWorkoutDerivedData;
    }

    public void setWorkoutId(long workoutId) {
        mWorkoutId = workoutId;
    }

    public int getUserCalibratedDistance() {
        return mUserCalibratedDistance;
    }

    public void setUserCalibratedDistance(int mUserCalibratedDistance) {
        this.mUserCalibratedDistance = mUserCalibratedDistance;
    }

    public WorkOutSessionLaps getLaps() {
        return mLaps;
    }

    public void setLaps(WorkOutSessionLaps laps) {
        this.mLaps = laps;
    }

    /**
     * Public form: recomputes when capturing and always notifies listeners.
     */
    public void requestDataUpdate() {
        requestDataUpdate(true);
    }

    /**
     * Outside CAPTURING nothing is recomputed, so values stay at the last append; listeners are
     * still notified when asked.
     */
    private void requestDataUpdate(boolean shouldNotify) {
        if (mState == SessionState.CAPTURING) {
            updateCurrentDuration();
            updateCurrentActiveData();
        }
        if (shouldNotify) {
            notifyAllDataChanged();
        }
    }

    /**
     * Iterates the live list; a listener that registers or unregisters from inside onDataChanged
     * makes the loop throw ConcurrentModificationException.
     */
    private void notifyAllDataChanged() {
        for (WorkoutSessionListener listener : mListeners) {
            listener.onDataChanged();
        }
    }

    // GPS distance for outdoor sessions once available, sensor distance otherwise
    public int getCurrentDistance() {
        // Example: an outdoor workout with GPS distance 0 reports the sensor distance; once GPS
        // reports 850 it reports 850 whatever the sensor says.
        return ((mSettings.getLocation() == 1) && (mWorkoutData.getGpsDistance() > 0)) ?
                mWorkoutData.getGpsDistance() : getCurrentSensorDistance();
    }

    public int getCurrentGPSDistance() {
        return mWorkoutData.getGpsDistance();
    }

    /**
     * Each getCurrent* adds the open segment to the appended totals only while CAPTURING; when
     * paused the segment is already inside mWorkoutData, so adding it again would count it twice.
     */
    public int getCurrentRawSenorDistance() {
        return (int) (mState == SessionState.CAPTURING ?
                (mWorkoutData.getRawSensorDistance() + mActiveSensorData.getRawSensorDistance()) :
                mWorkoutData.getRawSensorDistance());
    }

    public int getCurrentSensorDistance() {
        return (int) (mState == SessionState.CAPTURING ?
                (mWorkoutData.getDistance() + mActiveSensorData.getDistance()) :
                mWorkoutData.getDistance());
    }

    public int getCurrentSteps() {
        return ((int) (mState == SessionState.CAPTURING ?
                (mWorkoutData.getSteps() + mActiveSensorData.getSteps()) :
                mWorkoutData.getSteps()));
    }

    public long getCurrentDuration() {
        return mState == SessionState.CAPTURING ?
                (mWorkoutData.getDuration() + mActiveSensorData.getDuration()) :
                mWorkoutData.getDuration();
    }

    /**
     * Heart rate is a momentary value, so it comes from the open segment while capturing and is
     * never summed.
     */
    public int getCurrentHeartRate() {
        return mState == SessionState.CAPTURING ?
                mActiveSensorData.getHeartRate() : mWorkoutData.getHeartRate();
    }

    public int getCurrentActiveCalories() {
        return (int) (mState == SessionState.CAPTURING ?
                (mWorkoutData.getActiveCalories() + mActiveSensorData.getActiveCalories()) :
                mWorkoutData.getActiveCalories());
    }

    public int getSensorCurrentActiveCalories() {
        return (int) (mState == SessionState.CAPTURING ?
                (mWorkoutData.getSensorActiveCalories() + mActiveSensorData.getSensorActiveCalories()) :
                mWorkoutData.getSensorActiveCalories());
    }

    public int getSensorTotalCalories() {
        return (int) (mState == SessionState.CAPTURING ?
                (mWorkoutData.getSensorTotalCals() + mActiveSensorData.getSensorTotalCals()) :
                mWorkoutData.getSensorTotalCals());
    }

    public int getCurrentTotalCalories() {
        return (int) (mState == SessionState.CAPTURING ?
                (mWorkoutData.getTotalCals() + mActiveSensorData.getTotalCals()) :
                mWorkoutData.getTotalCals());
    }

    /**
     * Pace is in ms per meter. Outdoors with GPS distance the time/distance GPS pace is only
     * logged; the returned value is 1000 divided by the compensator's speed, so speed 2.5 gives
     * 400, and speed 0 gives 0. Otherwise the smoothed sensor pace is returned.
     */
    public int getCurrentPace() {
        int pace;
        // Used only to stamp the log lines.
        long timeStamp = System.currentTimeMillis();
        if ((mSettings.getLocation() == 1)
                && (mWorkoutData.getGpsDistance() > 0)) {
            pace = mWorkoutData.getGpsPace();
            logLine("getCurrentPace: gpsPace from T/D algo="
                            + pace
                            + " Speed from GPS Kalman algo="
                            + mGpsSpeedCompensator.getCurrentSpeed()
                            + " Pace from GPS Speed Kalman algo="
                            + ((mGpsSpeedCompensator.getCurrentSpeed() == 0.0) ? "Infinity" : (1000 / mGpsSpeedCompensator
                                    .getCurrentSpeed()))
                            + " pace shown to the user=" + pace + " timestamp="
                            + timeStamp);
            if (mGpsSpeedCompensator.getCurrentSpeed() != 0) {
                pace = (int) (1000 / mGpsSpeedCompensator.getCurrentSpeed());
            } else {
                pace = 0;
            }
        } else {
            pace = mSensorPaceSmoother.getPace();
            logLine("pace shown to the user=" + pace + " timestamp=" + timeStamp);
        }
        return pace;
    }

    /**
     * Zone data is tracked by the classifier from the per-tick heart rates fed in updatePlotData.
     */
    public HRZoneData getCurrentHRZData() {
        return mHRZoneClassifier.getCurrentHRZData();
    }

    public HRZoneData getLastHRZData() {
        return mHRZoneClassifier.getLastHRZData();
    }

    public List<HRZoneData> getAllHRZoneData() {
        return mHRZoneClassifier.getAllHRZData();
    }

    /**
     * Stored only for the getter; summaries read zone data from the classifier.
     */
    public void setHrZoneData(List<HRZoneData> hrZoneData) {
        mHrZoneData = hrZoneData;
    }

    public List<HRZoneData> getHRZoneData() {
        return mHrZoneData;
    }

    // Called from the refresh timer
    private void updatePlotData() {
        if (mState == SessionState.CAPTURING) {
            long systemTime = getCurrentTime();
            int hrBpm = getCurrentHeartRate();
            mWorkoutDerivedData.addHREntry(hrBpm, systemTime);
            // The same heart rate feeds both the plot and the zone classifier, so zone durations
            // advance once per tick.
            mHRZoneClassifier.updateHRZData(hrBpm);
            int sensorDistance = getCurrentSensorDistance();
            int sensorSteps = getCurrentSteps();
            int sensorCalories = getCurrentTotalCalories();
            double sensorActiveCalories = getCurrentActiveCalories();
            double powerScalingSensorCalories = getSensorCurrentActiveCalories();
            long sensorDuration = getCurrentDuration();

            mWorkoutDerivedData.addDistanceEntry(sensorDistance, systemTime);
            mWorkoutDerivedData.addStepEntry(sensorSteps, systemTime);
            mWorkoutDerivedData.addCalEntry(sensorCalories, systemTime);

            // The smoother receives cumulative duration and distance each tick; its pace becomes
            // the sensor pace series and the indoor displayed pace.
            mSensorPaceSmoother.updateTimeDistance(sensorDuration, sensorDistance, 1.0f);
            int averagedSensorPace = mSensorPaceSmoother.getPace();
            // For debug: 1 = sensor, 2 = GPS
            int distanceSource = 1;
            int speedSource = 1;
            // Outdoors the GPS distance series takes sensor distance until the first GPS distance
            // exists, so the chart starts without a gap.
            if (mSettings.getLocation() == 1) {
                if (mWorkoutData.getGpsDistance() > 0) {
                    mWorkoutDerivedData.addGpsDistanceEntry(mWorkoutData.getGpsDistance(),
                            systemTime);
                    distanceSource = 2;
                    speedSource = 2;
                } else {
                    // Switching the Gps Distance plot to Sensor distance.
                    mWorkoutDerivedData.addGpsDistanceEntry(sensorDistance, systemTime);
                }
                // Pace from the GPS speed compensator
                if (mGpsSpeedCompensator != null) {
                    // Zero speed is plotted as pace 0 rather than dividing by zero.
                    if (mGpsSpeedCompensator.getCurrentSpeed() == 0) {
                        mWorkoutDerivedData.addGpsPaceEntry(0, systemTime);
                    } else {
                        int GpsSpeedBasedPace = (int)(1000 / mGpsSpeedCompensator.getCurrentSpeed());
                        mWorkoutDerivedData.addGpsPaceEntry(GpsSpeedBasedPace, systemTime);
                    }
                }
            }
            // Seeds the MET clock on the first tick so the first MET interval has zero length.
            if (mStartMetTime == 0) {
                mStartMetTime = systemTime;
            }
            mWorkoutDerivedData.addPaceEntry(averagedSensorPace, systemTime);
            // MET calories are only computed in debug builds, where they end up in the summary for
            // comparison.
            if (CommonUtils.isDebugBuild()) {
                computeTotalMetsCalories(getCurrentPace(), systemTime);
            }

            // WorkoutDetails is a shared instance that is filled, logged and cleared within this
            // call, so it carries nothing between ticks.
            WorkoutDetails details = WorkoutDetails.getInstance();
            details.hrBpm = hrBpm;
            details.sensorSteps = sensorSteps;
            details.sensorCalories = sensorCalories;
            details.calorieSource = 1;
            details.sensorDistance = sensorDistance;
            details.rawSensorSpeed = mActiveSensorData.getRawSensorSpeed();
            details.averagedSensorSpeed = averagedSensorPace;
            // Difference between the sample count now and before the latest update, i.e. sensor
            // events received during the last interval.
            details.sensorCount = mActiveSensorData.getSampleCount() - mSensorSampleCount;
            details.distanceSource = distanceSource;
            details.speedSource = speedSource;

            details.log(LogManager.getInstance(mContext), mLogBuffer,
                    System.currentTimeMillis());
            details.clear();
        }
    }

    /**
     * Called on resume so the next segment's duration starts from zero.
     */
    private void updateWaterMarkTime() {
        mWaterMarkTime = SystemClock.elapsedRealtime();
    }

    /**
     * Synchronized on the session, the lock the listener holds while writing readings, so the
     * baseline comes from one consistent reading. Example: a reading of 1200 steps with a resume
     * diff of 15 gives a baseline of 1185, so the new segment opens at 15 steps. Does nothing
     * before the first reading.
     */
    private synchronized void updateWatermarkSensorData(boolean applyResumeDiffData) {
        if (mSensorListener.getSensorData() != null) {
            mSensorWatermark.setReceivedTime(System.currentTimeMillis());
            // Apply the manual resume correction to the new base values that
            // we are about to set
            mSensorWatermark.setSteps(mSensorListener.getSensorData().getSteps()
                    - (applyResumeDiffData ? mResumeDiffData.getSteps() : 0));
            mSensorWatermark.setDistance(mSensorListener.getSensorData().getDistance()
                    - (applyResumeDiffData ? mResumeDiffData.getDistance() : 0));
            mSensorWatermark.setRawSensorDistance(mSensorListener.getSensorData()
                    .getRawSensorDistance()
                    - (applyResumeDiffData ? mResumeDiffData.getRawSensorDistance() : 0));
            mSensorWatermark.setSensorActiveCalories(mSensorListener.getSensorData()
                    .getSensorActiveCalories()
                    - (applyResumeDiffData ? mResumeDiffData.getSensorActiveCalories() : 0));
            mSensorWatermark.setSensorTotalCals(mSensorListener.getSensorData()
                    .getSensorTotalCals()
                    - (applyResumeDiffData ? mResumeDiffData.getSensorTotalCals() : 0));
            mSensorWatermark.setHealthyMinutes(mSensorListener.getSensorData()
                    .getHealthyMinutes()
                    - (applyResumeDiffData ? mResumeDiffData.getHealthyMinutes() : 0));
            // Calorie baselines come from the derived cumulative totals, not the sensor, so
            // derived calories in the new segment restart at zero.
            mSensorWatermark.setActiveCalories(mCumulativeActiveCalFromHr);
            mSensorWatermark.setTotalCals(mCumulativeTotalCalFromHr);

        }
    }

    /**
     * Example: a segment start of 100000 and now 160000 give 60000 ms; the appended totals already
     * hold earlier segments.
     */
    private void updateCurrentDuration() {
        long now = SystemClock.elapsedRealtime();
        long sessionDuration = now - mWaterMarkTime;
        mActiveSensorData.setDuration(sessionDuration);
    }

    /**
     * Recomputes the open segment from the latest reading minus the watermark, estimates calories
     * for the interval since the previous call, then checks goals and laps. It runs under the
     * session lock and does nothing until the listener has a reading.
     */
    private synchronized void updateCurrentActiveData() {
        if (mSensorListener.getSensorData() != null) {
            long nowms = SystemClock.elapsedRealtime();
            double intervalMillis = nowms - mLastReadingProcessedTime;
            // A negative gap is replaced by one second.
            if (intervalMillis < 0) {
                intervalMillis = 1000;
            }
            mLastReadingProcessedTime = nowms;
            // Example: a daily RMR of 1728 over a 1000 ms interval gives 0.02 resting calories.
            double newRMR = mDailyRmrCalories * intervalMillis / 86400000.0;
            double hrActiveCalorie = 0;
            mActiveSensorData.setSteps(mSensorListener.getSensorData().getSteps()
                    - mSensorWatermark.getSteps());
            mActiveSensorData.setDistance(mSensorListener.getSensorData().getDistance()
                    - mSensorWatermark.getDistance());
            mActiveSensorData.setRawSensorDistance(mSensorListener.getSensorData()
                    .getRawSensorDistance() - mSensorWatermark.getRawSensorDistance());
            double latestSensorActiveCal = (mSensorListener.getSensorData()
                    .getSensorActiveCalories() - mSensorWatermark.getSensorActiveCalories());
            // Growth in sensor active calories since the previous update, taken before the stored
            // value is overwritten; it feeds updateLastComputedCalories.
            double sensorReadActiveCaldiff = latestSensorActiveCal
                    - mActiveSensorData.getSensorActiveCalories();
            // Non-positive readings are skipped, so the stored value keeps its last positive
            // level.
            if (latestSensorActiveCal > 0) {
                mActiveSensorData.setSensorActiveCalories(latestSensorActiveCal);
            }
            mActiveSensorData.setHeartRate(mSensorListener.getSensorData().getHeartRate());

            // Calories burnt in this interval, estimated from the current pace
            double pace = getCurrentPace();
            if (pace > 0) {
                // Example: pace 400 gives 150 m/min (running); pace 1000 gives 60 m/min (walking).
                double speedMetersPerMinute = 1 / pace * 60000.0;
                if (speedMetersPerMinute <= 125.0) { //walking threshold
                    double VO2perMinuteWhenWalking = computeRelativeVO2Walking(0, speedMetersPerMinute);
                    double workperMinuteWhenWalking = computeEstimatedWorkPerMinuteWithoutAnyEquipment(VO2perMinuteWhenWalking);
                    double caloriesburntperMinuteWhenWalking = computeCalorieBurntFromEstimatedWork(workperMinuteWhenWalking);
                    // Example at 60 m/min with weight 70: VO2 9.5, work about 13.9, about 3.3
                    // calories a minute, about 0.055 for a 1000 ms interval.
                    hrActiveCalorie = caloriesburntperMinuteWhenWalking / 60 * intervalMillis / 1000.0;
                }
                else {
                    // Example at 150 m/min, weight 70, no heart rate: VO2 33.5, work about 49.1,
                    // about 11.7 calories a minute, about 0.195 for 1000 ms. With a heart rate the
                    // work comes from the regression instead.
                    double VO2perMinuteWhenRunning = computeRelativeVO2Running(0, speedMetersPerMinute);
                    double workperMinuteWhenRunning;
                    if (getCurrentHeartRate() > 0) {
                        workperMinuteWhenRunning = estimatedWorkPerMinuteWithHeartrate(getCurrentHeartRate(), VO2perMinuteWhenRunning);
                    }
                    else {
                        workperMinuteWhenRunning = computeEstimatedWorkPerMinuteWithoutAnyEquipment(VO2perMinuteWhenRunning);
                    }
                    double caloriesburntperMinuteWhenRunning = computeCalorieBurntFromEstimatedWork(workperMinuteWhenRunning);
                    hrActiveCalorie = caloriesburntperMinuteWhenRunning / 60 * intervalMillis / 1000.0;
                }
            }

            // Flooring at the resting share keeps the workout part non-negative; with the running
            // example, 0.195 minus 0.02 leaves 0.175 for the workout.
            if (hrActiveCalorie < newRMR) {
                hrActiveCalorie = newRMR;
            }
            double latestHrActiveCal = hrActiveCalorie - newRMR; // Calorie Burnt due to workout
            // total cumulative calories burnt due to workout since the beginning
            double rawHrActiveCal = (mCumulativeActiveCalFromHr + latestHrActiveCal
                    - mSensorWatermark.getActiveCalories());
            // rawHrActiveCal was computed before this addition but already includes the interval,
            // so it equals the new cumulative total minus the segment baseline.
            if (latestHrActiveCal > 0) {
                mCumulativeActiveCalFromHr += latestHrActiveCal;
            }
            // Active calories are stored, and pending calories reported, only when the segment
            // total is positive.
            if (rawHrActiveCal > 0) {
                mActiveSensorData.setActiveCalories(rawHrActiveCal);
                updateLastComputedCalories(sensorReadActiveCaldiff, latestHrActiveCal);
            }
            // Healthy minutes are not clamped here; the listener already keeps them from falling
            // while steps rise.
            mActiveSensorData.setHealthyMinutes(mSensorListener.getSensorData()
                    .getHealthyMinutes()
                            - mSensorWatermark
                    .getHealthyMinutes());

            double latestTotalCal = (mSensorListener.getSensorData().getSensorTotalCals()
                    - mSensorWatermark.getSensorTotalCals());
            // Same rule as active sensor calories: non-positive readings leave the stored value
            // unchanged.
            if (latestTotalCal > 0) {
                mActiveSensorData.setSensorTotalCals(latestTotalCal);
            }
            // Unlike the active figure, the total uses the whole interval estimate including the
            // resting share.
            double derivedTotalCal = mCumulativeTotalCalFromHr + hrActiveCalorie // Total
                                                                               // calculated
                                                                               // calories burnt
                    - mSensorWatermark.getTotalCals();
            if (hrActiveCalorie > 0) {
                mCumulativeTotalCalFromHr += hrActiveCalorie;
            }
            if (derivedTotalCal > 0) {
                mActiveSensorData.setTotalCals(derivedTotalCal);
            }
            // Saved before the overwrite below so updatePlotData can log how many events arrived
            // since the previous update.
            mSensorSampleCount = mActiveSensorData.getSampleCount();
            // Sensor Reading
            mActiveSensorData.setSampleCount(mSensorListener.getSensorData().getSampleCount());
            mActiveSensorData.setRawSensorSpeed(
                    mSensorListener.getSensorData().getRawSensorSpeed());

            // Runs on every update with the combined current values, so a goal is noticed within
            // one refresh of being passed.
            updateGoalStatus();

            WorkOutSessionLap lap = null;
            // The unit follows the metric setting at each update: kilometre laps when metric, mile
            // laps otherwise. updateLap returns a lap only when one completes.
            boolean isUnitMetric = SettingsManager.getInstance().isMetricSystem(mContext);
            WorkoutSessionTypedLap.LapType lapType = isUnitMetric
                    ? WorkoutSessionTypedLap.LapType.AUTO_KM_LAP
                    : WorkoutSessionTypedLap.LapType.AUTO_MILE_LAP;
            lap = mLaps.updateLap(mContext, getCurrentDuration(), getCurrentDistance(), lapType);
            if (lap != null) {
                notifyLapCompleted(lap);
            }
        }
    }


    /**
     * Reports this interval's gap between derived and sensor-read active calories to
     * WorkoutManager as pending. Only positive parts are added and both accumulators are zeroed
     * afterwards, so nothing carries into the next call. Example: sensor growth 0.1 and derived
     * 0.175 report 0.075.
     */
    private synchronized void updateLastComputedCalories(double latestSensorActiveCalPersec,
            double latestHrActiveCalPersec) {
        if (latestSensorActiveCalPersec > 0) {
            mLastSensorReadActiveCal += latestSensorActiveCalPersec;
        }
        if (latestHrActiveCalPersec > 0) {
            mLastActiveCalFromHr += latestHrActiveCalPersec;
        }
        double lastCalPersec = mLastActiveCalFromHr - mLastSensorReadActiveCal;
        WorkoutManager.getInstance(mContext).updatePendingActiveCalories(lastCalPersec, true);
        mLastActiveCalFromHr = mLastSensorReadActiveCal = 0;
    }

    // goal types: 1 = duration, 2 = distance, 3 = calories
    public void updateGoalStatus() {
        // Goal type 0 or below means no goal and nothing is checked; a type other than 1 to 3
        // leaves the current value at 0.
        int goalType = getSettings().getGoalType();
        if (goalType > 0) {
            int goalValue = getSettings().getGoalTarget();
            long currentValue = 0;
            switch (goalType) {
            case 1:
                currentValue = getCurrentDuration();
                break;
            case 2:
                currentValue = getCurrentDistance();
                break;
            case 3:
                currentValue = getCurrentTotalCalories();
                break;
            default:
                break;
            }
            // At most one milestone fires per call, checked in the order half, full, double,
            // triple; a jump past several produces them on successive updates. Example: a 5000 m
            // goal fires half at 2600 m, full once 5000 is reached, double at 10000 and triple at
            // 15000. Integer division puts the half of a goal of 5 at 2.
            if (currentValue >= goalValue / 2 && !mGoalHalfReached) {
                mGoalHalfReached = true;
                HapticFeedback.getInstance(mContext).vibrateForGoalReached(1);
                notifyGoalCelebration(CelebrationType.GOAL_HALFREACHED, goalType, currentValue);
            } else if (currentValue >= goalValue && !mGoalReached) {
                mGoalReached = true;
                HapticFeedback.getInstance(mContext).vibrateForGoalReached(2);
                notifyGoalCelebration(CelebrationType.GOAL_REACHED, goalType, currentValue);
            } else if (currentValue >= 2 * goalValue && !mGoalDoubleReached) {
                mGoalDoubleReached = true;
                HapticFeedback.getInstance(mContext).vibrateForGoalReached(3);
                notifyGoalCelebration(CelebrationType.GOAL_DOUBLED, goalType, currentValue);
            } else if (currentValue >= 3 * goalValue && !mGoalTripleReached) {
                mGoalTripleReached = true;
                HapticFeedback.getInstance(mContext).vibrateForGoalReached(4);
                notifyGoalCelebration(CelebrationType.GOAL_TRIPLED, goalType, currentValue);
            }
        }
    }

    /**
     * The first argument carries which milestone was reached.
     */
    private void notifyGoalCelebration(CelebrationType percentage, int goalType,
            long currentValue) {
        for (WorkoutSessionListener listener : mListeners) {
            listener.onGoalReached(percentage, goalType, currentValue);
        }
    }

    /**
     * Vibrates once per completed lap before any listener is told.
     */
    private void notifyLapCompleted(WorkOutSessionLap lap) {
        HapticFeedback.getInstance(mContext).vibrateForLapCompleted();
        for (WorkoutSessionListener listener : mListeners) {
            listener.onLapsCompleted(lap);
        }
    }

    public String getWorkoutUid() {
        return mWorkoutUid;
    }

    public enum CelebrationType {
        GOAL_REACHED, GOAL_HALFREACHED, GOAL_DOUBLED, GOAL_TRIPLED,
    }

    // Wall-clock time derived from the elapsed realtime since the session was created
    public long getCurrentTime() {

        // Both time bases are set from the clocks in the constructor.
        if (mStartRealTime == 0 || mStartCalTime == 0) {
            throw new IllegalStateException("time base isn't setup, state is:" + mState);
        }

        // Example: created at wall time W with elapsed 5000; at elapsed 65000 this returns W +
        // 60000. Using elapsed realtime keeps the timeline steady if the wall clock is changed
        // mid-workout.
        long systemTime = SystemClock.elapsedRealtime();
        return systemTime - mStartRealTime + mStartCalTime;
    }

    /**
     * User data is loaded before the first calorie update needs it, and the state becomes
     * CAPTURING before the timers are posted because the refresh loop only reposts itself while
     * capturing. The handler is created lazily with new Handler(), which binds it to the calling
     * thread's looper and needs that thread to have one.
     */
    private void startCapture() {
        mStartTime = getCurrentTime();
        mStartMetTime = 0;
        mCalBurnUsingMets = 0;
        mLastSensorReadActiveCal = mLastActiveCalFromHr = 0;

        initUserData();

        LogManager logManager = LogManager.getInstance(mContext);
        logManager.startLogSession();
        logManager.handleWorkoutStart();
        mStatsCollector.start();

        logLine("startCapture");
        mWorkoutDerivedData.addKeyTimes(mStartTime);

        // time to first fix
        if (mSettings.getLocation() == 1 &&
                mGPSLocListener != null) {
            mGPSLocListener.startLocationUpdates(mContext, mStartTime);
            logLine("Gps Status: time to first fix=" +
                    mGPSLocListener.getTimeToFirstFix());
        }

        // A watermark that already holds a reading (passed in, or set by the listener's first
        // event) is kept; otherwise the current reading, if any, becomes the baseline.
        if (mSensorWatermark.getReceivedTime() == 0) {
            updateWatermarkSensorData(false);
        }

        updateState(SessionState.CAPTURING, true);

        if (mHandler == null) {
            mHandler = new Handler();
        }

        if (CommonUtils.isDebugBuild()) {
            // start ppg for debug mode
            startPpgService();
        }
        // First refresh after one refresh interval; first backup after 300000 ms, five minutes.
        mHandler.postDelayed(mRefreshRunnable, mRefreshRate);
        mHandler.postDelayed(mBackupRunnable, 300000L);
        // Start Phone Connection Detector Heart Beat
        mPhoneConnectionHelper.startDetection();

    }

    /**
     * Re-read at every start and resume, so profile changes take effect from the next segment.
     */
    private void initUserData() {
        mDailyRmrCalories = CommonUtils.getDailyRmrCalories(mContext);
        mAge = CommonUtils.getUserProfile(mContext, "age");
        mGender = CommonUtils.getUserProfile(mContext, "gender");
        mWeight = CommonUtils.getUserProfile(mContext, "weight");
    }

    /**
     * Debug-only companion service, started by explicit component with the user's profile values
     * as extras.
     */
    private void startPpgService() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.motorola.xclock.ppgtest",
                "com.motorola.xclock.ppgtest.PPGTestService"));
        intent.putExtra("username", "MotoBody");
        intent.putExtra("activity", "run");
        intent.putExtra("age", CommonUtils.getUserProfile(mContext, "age"));
        intent.putExtra("gender", CommonUtils.getUserProfile(mContext, "gender"));
        intent.putExtra("height", CommonUtils.getUserProfile(mContext, "height"));
        intent.putExtra("weight", CommonUtils.getUserProfile(mContext, "weight"));
        intent.putExtra("enableSensors", true);
        mContext.startService(intent);
    }

    /**
     * Stops the same component that startPpgService starts.
     */
    private void stopPpgService() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.motorola.xclock.ppgtest",
                "com.motorola.xclock.ppgtest.PPGTestService"));
        mContext.stopService(intent);
    }

    // When resuming from a motion pause, resumeDiffAlreadyVerified tells whether the
    // resume diff data should be appended to the GPS session and the watermark
    private void resumeCapture(boolean resumeDiffAlreadyVerified) {
        // The state returns to CAPTURING before the new baseline is taken; resetting the watermark
        // and segment time makes the new segment open at zero, plus any verified diff, so the
        // paused interval is left out.
        logLine("resumeCapture");
        long systemTime = getCurrentTime();
        initUserData();
        updateState(SessionState.CAPTURING, false);
        // Restarts the calorie interval so the pause is not counted as one interval.
        mLastReadingProcessedTime = SystemClock.elapsedRealtime();

        mStatsCollector.resume();
        if (mSettings.getLocation() == 1 &&
                mGPSLocListener != null) {
            mGPSLocListener.resumeLocationUpdates();
        }
        mSensorPaceSmoother.resume();

        mWorkoutDerivedData.addKeyTimes(systemTime);
        mHRZoneClassifier.resume();

        if (mHandler == null) {
            mHandler = new Handler();
        }

        // Locked on mResumeDiffData, the lock the listener holds while recording it, so the diff
        // cannot change between the check and its use.
        synchronized(mResumeDiffData) {
            // Only apply diff data if there is valid diff data available
            resumeDiffAlreadyVerified = resumeDiffAlreadyVerified &&
                    mResumeDiffData.getEventTimestamp() > 0;
            if (resumeDiffAlreadyVerified) {
                appendDiffToGpsSession();
            }
            // With a verified diff the baseline is lowered by the movement recorded when motion
            // returned, crediting it to the new segment; otherwise the current reading becomes the
            // baseline.
            updateWatermarkSensorData(resumeDiffAlreadyVerified);
        }
        // Invalidate the resume diff data since it has been applied
        invalidateDiffData();
        updateWaterMarkTime();
        // Both loops restart from now, so the next backup is again five minutes away.
        mHandler.postDelayed(mRefreshRunnable, mRefreshRate);
        mHandler.postDelayed(mBackupRunnable, 300000L);
        // Forcing motion keeps the detector from reporting stationary right away and pausing
        // again.
        mMotionDetector.forceMotion();
        mAutoResumeAllowed = false;
    }

    /**
     * Pauses without stopping while a stop is confirmed; auto-resume is cleared so motion cannot
     * resume the session, and resumeFromConfirmStop resumes without crediting any diff.
     */
    public void confirmStop() {
        switch(mState) {
        case CAPTURING:
            pauseCapture();
            break;
        default:
            break;
        }
        mAutoResumeAllowed = false;
        HapticFeedback.getInstance(mContext).vibrateWhileWorkoutStateChanged(mState);
    }

    public void resumeFromConfirmStop() {
        resumeCapture(false);
    }

    /**
     * The final update runs before the state changes because the getters used by goal and lap
     * checks include the open segment only while CAPTURING. After the append, PAUSED makes them
     * return mWorkoutData alone, which now contains the segment, so nothing is counted twice.
     */
    private void pauseCapture() {
        mWorkoutDerivedData.addKeyTimes(getCurrentTime());
        mStatsCollector.pause();

        logLine("pauseCapture");
        if (mSettings.getLocation() == 1 &&
                mGPSLocListener != null) {
            mGPSLocListener.pauseLocationUpdates();
        }
        mSensorPaceSmoother.pause();
        mHRZoneClassifier.pause();

        // Removing both callbacks stops the refresh and backup loops for the pause; resumeCapture
        // posts them again.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRefreshRunnable);
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mBackupRunnable);
        }

        updateCurrentDuration();
        updateCurrentActiveData();
        // merge the active data into the workout totals
        mWorkoutData.append(mActiveSensorData);
        updateState(SessionState.PAUSED, false);
    }

    /**
     * Listeners hear only real transitions; setting the current state again is silent.
     */
    private void updateState(SessionState state, boolean isActiveCollectionMode) {
        if (mState != state) {
            mState = state;
            notifyAllStateChanged();
        }
        mState = state;
    }

    private void notifyAllStateChanged() {
        for (WorkoutSessionListener listener : mListeners) {
            listener.onStateChanged();
        }
    }

    /**
     * stopCapture leaves the state COMPLETED before persist is posted to the background handler,
     * so the saved row uses the final totals; the service is then told to stop the session.
     */
    public void stop() {
        switch (mState) {
        case CAPTURING:
        case PAUSED:
            stopCapture();
            persistDataInBackground();
            HapticFeedback.getInstance(mContext).vibrateWhileWorkoutStateChanged(mState);
            Intent intent = new Intent(mContext, WorkoutSessionService.class);
            intent.putExtra("stop_session", true);
            mContext.startService(intent);
            break;
        default:
            break;
        }
    }

    public void togglePauseResumeState() {
        togglePauseResumeState(false);
    }

    /**
     * fromMotionPause tells resumeCapture it may apply the recorded diff; a pause ignores it.
     */
    private void togglePauseResumeState(boolean fromMotionPause) {
        switch (mState) {
        case PAUSED:
            resumeCapture(fromMotionPause);
            HapticFeedback.getInstance(mContext).vibrateWhileWorkoutStateChanged(mState);
            break;
        case CAPTURING:
            pauseCapture();
            HapticFeedback.getInstance(mContext).vibrateWhileWorkoutStateChanged(mState);
            break;
        default:
            break;
        }
    }

    /**
     * Timers and sensors are stopped first so no refresh or reading lands during finalization. The
     * open segment is appended only when capturing, since a pause already appended it. The state
     * passes through STOPPED to COMPLETED, so listeners get two state changes.
     */
    private void stopCapture() {
        mAutoResumeAllowed = false;
        if (mSettings.getLocation() == 1 &&
                mGPSLocListener != null) {
            mGPSLocListener.stopLocationUpdates();
            // The GPS source is read after updates stop and stored in the check-in record.
            int isGpsfromWatchorPhone = mGPSLocListener.getisGpsFromWatchorPhone();
            mSessionCheckin.setGpsFromWatchorPhone(isGpsfromWatchorPhone);
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mRefreshRunnable);
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mBackupRunnable);
        }
        unregisterAllSensors();
        mCalibration.stopCalibration(false);

        if (mState == SessionState.CAPTURING) {
            long systemTime = getCurrentTime();
            mWorkoutDerivedData.addKeyTimes(systemTime);
            updateCurrentDuration();
            updateCurrentActiveData();
            mWorkoutData.append(mActiveSensorData);
        }
        logLine("stopCapture");
        // Clearing the calorie accumulators and interval start lets a later start() begin from a
        // clean state.
        mLastSensorReadActiveCal = mLastActiveCalFromHr = 0;
        mLastReadingProcessedTime = 0;
        mStartMetTime = 0;

        mStatsCollector.stop();

        if (CommonUtils.isDebugBuild()) {
            stopPpgService();
        }

        // Finalizing before COMPLETED means averages and goal status are ready when listeners
        // react to the state change.
        finalizeMetrics();
        updateState(SessionState.STOPPED, false);
        updateState(SessionState.COMPLETED, false);
        // Laps left unfinished at the stop are added after completion so they are included when
        // the laps are saved.
        getLaps().addIncompleteLaps();
        mSessionCheckin.setPhoneConnected(mPhoneConnectionHelper.getConnectionState() ==
                PhoneConnectionHelper.ConnectionState.CONNECTED ? 1 : 0);
        mSessionCheckin.setBatteryConsumed(mStatsCollector.getTotalBatteryConsumed());
        mSessionCheckin.setScreenOnTime(mStatsCollector.getTotalScreenOnTime());
        mSessionCheckin.setAmbiActive(mStatsCollector.getmAmbientEnabled());
        // Stop Phone connection detection
        mPhoneConnectionHelper.stopDetection();
    }

    /**
     * Debug-only estimate: pace in ms per meter becomes mph rounded to 0.1, looked up in sMetsMap,
     * then resting calories per second times METs times the seconds since the previous call.
     * Example: pace 400 gives 9 km/h, about 5.59 mph, key 5.6 and 9.6 METs; with daily RMR 1728
     * (0.02 a second) and 1000 ms elapsed it adds 0.192.
     */
    private void computeTotalMetsCalories(double pace, long systemTime) {
        float mets = 1;
        double singleIntervalMets;

        if (pace > 0) {
            double currentSpeedMPS = 1 / pace; // in m/ms, pace is in ms per meter
            float speedMph = (float) (currentSpeedMPS * 3.6e6 * 0.00062137);
            speedMph = (float) Math.round(speedMph * 10) / 10; // get a one
                                                               // point
                                                               // precision
            Float mapValue = new Float(speedMph);
            if (sMetsMap.containsKey(mapValue)) {
                 mets = sMetsMap.get(mapValue);
            }
            else {
                mets = 1;
            }
        } else {
            mets = 1;
        }
        double mCaloriesToBeCalc =  ( (mDailyRmrCalories / (24*60*60) ) * (mets)
                * (systemTime-(mStartMetTime))/1000 );
        singleIntervalMets = mCaloriesToBeCalc;
        mCalBurnUsingMets += singleIntervalMets;
        // Moving the clock forward makes each call cover only the time since the previous one.
        mStartMetTime = systemTime;
    }

    // 0 = goal not met, 1 = goal met exactly, 2 = goal exceeded
    private int getGoalMetStatus() {
        // Reads mWorkoutData, so during capture it covers only appended segments; after
        // stopCapture it covers the whole workout. Example: a 5000 m goal with 5000 gives 1, with
        // 5100 gives 2, with 4900 gives 0.
        int status = 0;
        int currentValue = 0;
        int goalValue = mSettings.getGoalTarget();

        // A target of -1 leaves the status at 0.
        if (goalValue != -1) {
            switch (mSettings.getGoalType()) {
            case 1:
                currentValue = (int) mWorkoutData.getDuration();
                break;
            case 2:
                if (mSettings.getLocation() == 1) {
                    if (mWorkoutData.getGpsDistance() > 0) {
                        currentValue = mWorkoutData.getGpsDistance();
                    } else {
                        currentValue = (int) mWorkoutData.getDistance();
                    }
                } else {
                    currentValue = (int) mWorkoutData.getDistance();
                }
                break;
            case 3:
                currentValue = (int) mWorkoutData.getTotalCals();
                break;
            default:
                break;
            }
            if (currentValue == goalValue) {
                status = 1;
            } else if (currentValue > goalValue) {
                status = 2;
            }
        }
        return status;
    }

    /**
     * Average heart rate divides the total by the count of non-zero entries, so zero readings do
     * not lower it, and is skipped when there are none. Average pace uses total duration and
     * distance, preferring GPS distance outdoors once it exists.
     */
    public void finalizeMetrics() {
        if (mWorkoutDerivedData.getNonZeroHRCount() > 0) {
            mWorkoutDerivedData.setAvgHR(mWorkoutDerivedData.getTotalHR() /
                    mWorkoutDerivedData.getNonZeroHRCount());
        }

        // Pace in ms/m
        int distance = (int) mWorkoutData.getDistance();
        if (mSettings.getLocation() == 1 &&
                mWorkoutData.getGpsDistance() > 0) {
            distance =  mWorkoutData.getGpsDistance();
        }
        long pace = WorkoutSessionUtils
                .getPacePerMeter(mWorkoutData.getDuration(), distance);
        mWorkoutDerivedData.setAvgPace((int) pace);

        logLine("avgHR=" + mWorkoutDerivedData.getAvgHR() +
                ",maxHR=" + mWorkoutDerivedData.getMaxHR() +
                ",avgPace=" + mWorkoutDerivedData.getAvgPace() +
                ",maxPace=" + mWorkoutDerivedData.getMaxPace());
        logLine("mDuration=" + mWorkoutData.getDuration() +
                " mDistance=" + mWorkoutData.getDistance() +
                " mGpsDistance=" + mWorkoutData.getGpsDistance());

        mGoalMet = getGoalMetStatus();
    }

    /**
     * Sensor callbacks log through this so nothing is written to the session log while paused or
     * stopped.
     */
    private void logLineIfActive(String line) {
        if (getState() == SessionState.CAPTURING) {
            LogManager.getInstance(mContext).logToSession(TAG, line);
        }
    }

    private void logLine(String line) {
        LogManager.getInstance(mContext).logToSession(TAG, line);
    }

    /**
     * Runs persist on WorkoutManager's background handler; the id is set there once persist
     * returns, so it stays unset until then.
     */
    public void persistDataInBackground() {
        WorkoutManager.getInstance(mContext).getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                long id = persist();
                setWorkoutId(id);
                if (mSettings.getLocation() == 1 &&
                        mGpsSpeedCompensator != null) {
                    // The PSE table is saved and the compensator reset only after the row is
                    // written.
                    mGpsSpeedCompensator.savePSETable(mContext);
                    mGpsSpeedCompensator.reset();
                }
                // The shared sampling configuration is cleared after persist has read its rate.
                SamplingFrequency.clear();
            }
        });
    }

    /**
     * Writes settings, summary and plot file names as one workouts row, then uploads it and closes
     * the log session. Plot data is cleared in finally whether or not the insert succeeded, so a
     * second call has no plots to write. Returns the row id, or -1 when an exception is thrown
     * before the insert.
     */
    private long persist() {
        Database db = Database.getInstance(mContext.getApplicationContext());
        ContentValues values;
        long id = -1;
        try {
            long systemTime = getCurrentTime();
            values = new ContentValues();

            //WorkoutSettings
            values.put("type", mSettings.getType());
            values.put("goal_type", mSettings.getGoalType());
            values.put("goal_value", String.valueOf(mSettings.getGoalTarget()));
            values.put("inout", mSettings.getLocation());
            values.put("sampling_rate", SamplingFrequency.getInstance()
                    .getSamplingFrequencyInMillis());
            values.put("is_favorite", mIsFavorite);
            values.put("goal_met", mGoalMet);
            values.put("timestamp", systemTime);
            values.put("duration", mWorkoutData.getDuration());
            values.put("lap_length", mSettings.getLapLength());

            // Workout Summary
            values.put("summary", generateWorkoutSummary().toString());
            values.put("device_id", Utils.getDeviceId());
            // deviceId is the high 64 bits, the saving time the low 64 bits
            values.put("uuid", new UUID(Utils.getDeviceId(), systemTime).toString());
            if (mWorkoutDerivedData.getKeyTimes() != null) {
                values.put("key_times", mWorkoutDerivedData.getKeyTimes().toString());
            }

            String laps = getLaps().getAllTypeLapsString(false);
            if (!TextUtils.isEmpty(laps)) {
                values.put("laps", laps);
            }

            String hrFile, plotCalFile, stepFile, paceFile,distFile;
            /**
             * Plot file names are taken from an existing backup when there is one,
             * the data not yet backed up is appended to those files
             */
            WorkoutBackupRestore wbr = WorkoutBackupRestore.getInstance(mContext);
            // A backup for this start time supplies the file names already in use; missing names
            // are generated from mStartTime, so the final data lands in the files earlier backups
            // wrote.
            WorkoutBackupPlotData plotData =
                    wbr.getWorkoutBackupPlots(mStartTime);
            WorkoutBackupPlotData currentPlotData = getCurrentWorkoutPlotData();

            // heart rate plot
            hrFile = plotData.getHrPlotFile();
            if (hrFile == null) {
                hrFile = currentPlotData.getHrPlotFile(mStartTime);
            }
            plotCalFile = plotData.getCalPlotFile();
            if (plotCalFile == null) {
                plotCalFile = currentPlotData.getCalPlotFile(mStartTime);
            }
            stepFile = plotData.getStepPlotFile();
            if (stepFile == null) {
                stepFile = currentPlotData.getStepPlotFile(mStartTime);
            }
            distFile = plotData.getDistancePlotFile();
            if (distFile == null) {
                distFile = currentPlotData.getDistancePlotFile(mStartTime);
            }
            paceFile = plotData.getPacePlotFile();
            if (paceFile == null) {
                paceFile = currentPlotData.getPacePlotFile(mStartTime);
            }
            CommonUtils.writeToPlotFile(mContext, hrFile, currentPlotData.getHrPlot(), true);
            CommonUtils.writeToPlotFile(mContext, plotCalFile, currentPlotData.getCalPlot(), true);
            CommonUtils.writeToPlotFile(mContext, stepFile, currentPlotData.getStepPlot(), true);
            CommonUtils.writeToPlotFile(mContext, paceFile, currentPlotData.getmPacePlot(), true);
            CommonUtils.writeToPlotFile(mContext, distFile, currentPlotData.getDistancePlot(),
                    true);

            if (mSettings.getLocation() == 1) {
                String gpsFile = plotData.getGPSPointsFile();
                if (gpsFile == null) {
                    gpsFile = currentPlotData.getGPSPointsFile(mStartTime);
                }
                CommonUtils.writeToPlotFile(mContext, gpsFile, currentPlotData.getGPSPoints(), true);
                // Points and GPS info go to the same file, one after the other.
                CommonUtils.writeToPlotFile(mContext, gpsFile, currentPlotData.getGPSInfo(), true);
                // gps_points is set only when the file exists after writing.
                File file = mContext.getFileStreamPath(gpsFile);
                if (file.exists()) {
                    values.put("gps_points", gpsFile);
                }
            }
            values.put("plot_hr", hrFile);
            values.put("plot_cal", plotCalFile);
            values.put("plot_steps", stepFile);
            values.put("plot_pace", paceFile);
            values.put("plot_distance", distFile);

            // The backup entry for this start time is removed once its files have been completed.
            wbr.deleteBackup(mStartTime);

            id = db.insert("workouts", values);
            Utils.postDataUpdateNotification(mContext, "workouts");
            GoogleFitUploadService.uploadWorkoutToGoogleFit(mContext, id);

            // The uuid is read back from the inserted values so logs and check-ins refer to the
            // saved row.
            mWorkoutUid = values.getAsString("uuid");
            LogManager logManager = LogManager.getInstance(mContext);
            logManager.handleWorkoutStop(mWorkoutUid);
            logManager.stopLogSession(mWorkoutUid, true, mStatsCollector.getStats());
        } catch (Exception e){
            Log.e(TAG, "SOMETHING WENT WRONG WITH DB" + e.getMessage());
            e.printStackTrace();
        } finally {
            mWorkoutDerivedData.setCalPlot(null);
            mWorkoutDerivedData.setDistancePlot(null);
            mWorkoutDerivedData.setHRPlot(null);
            mWorkoutDerivedData.setGpsDistancePlot(null);
            mWorkoutDerivedData.setGpsSpeedBasedPacePlot(null);
            mWorkoutDerivedData.setPacePlot(null);
            mWorkoutDerivedData.setStepPlot(null);
            mWorkoutDerivedData.setKeyTimes(null);
        }
        return id;
    }

    /**
     * JSON of GPS collector figures; an empty object when there is no listener or collector.
     * gpsOnlyDistTime is the duration minus the time without GPS, and sensorOnlyDistTime is that
     * time. A JSON error leaves whatever was already added.
     */
    private String generateGPSInfo() {
        GPSLocationCollector dw = null;
        if (null != mGPSLocListener) {
            dw = mGPSLocListener.getGPSLocCollector();
        }
        JSONObject obj = new JSONObject();
        if (dw != null) {
            try {
                obj.put("latchTime", dw.getLatchTime());
                obj.put("gpsOnlyDist", dw.getGpsOnlyDistance());
                obj.put("gpsOnlyDistTime",
                        mWorkoutData.getDuration() - dw.getGpsLossTime());
                obj.put("sensorOnlyDist", dw.getSensorOnlyDistance());
                obj.put("sensorOnlyDistTime", dw.getGpsLossTime());
            } catch (JSONException e) {
            }
        }
        return obj.toString();
    }


    /**
     * One line per location as time|latitude|longitude, separated by newlines with no trailing
     * newline; null entries are skipped and an empty string results when there is no collector or
     * list.
     */
    private String generateGPSPoints() {
        GPSLocationCollector dw = null;
        if (null != mGPSLocListener) {
            dw = mGPSLocListener.getGPSLocCollector();
        }
        StringBuilder builder = new StringBuilder();
        if (dw != null) {
            ArrayList<Location> list =  dw.getLocationList();
            if (list != null) {
                //Synchronize because of multi-threaded access
                synchronized(list) {
                    for (Location loc : list) {
                        if (loc != null) {
                            if (!TextUtils.isEmpty(builder)) {
                                builder.append("\n");
                            }
                            builder.append(loc.getTime()).append("|");
                            builder.append(loc.getLatitude()).append("|");
                            builder.append(loc.getLongitude());
                        }
                    }
                }
            }
        }
        return builder.toString();
    }

    /**
     * Rewrites only the summary of row mWorkoutId, for example after a calibrated distance is set,
     * and returns whether any row changed.
     */
    public boolean persistCalibratedDistance() {
        Database db = Database.getInstance(mContext);
        int rows;
        ContentValues values = new ContentValues();
        values.put("summary", generateWorkoutSummary().toString());
        rows = db.update("workouts", values, "_id = " + Long.toString(mWorkoutId));
        Utils.postDataUpdateNotification(mContext, "workouts");
        return rows > 0;
    }

    /**
     * Built from final totals; the keys match generateCurrentWorkoutSummary so backups and saved
     * rows read alike. HR zones appear only when the classifier has some, and debug builds add the
     * calorie-model figures. A JSON error leaves the fields already added.
     */
    private JSONObject generateWorkoutSummary() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("totalSteps", mWorkoutData.getSteps());
            obj.put("totalCalorie",(int) mWorkoutData.getTotalCals());
            obj.put("sensorDistance", mWorkoutData.getDistance());
            obj.put("rawSensorDistance", mWorkoutData.getRawSensorDistance());
            obj.put("calibratedDistance", getUserCalibratedDistance());
            obj.put("gpsDistance", mWorkoutData.getGpsDistance());
            obj.put("avgHR", mWorkoutDerivedData.getAvgHR());
            obj.put("avgPace", mWorkoutDerivedData.getAvgPace());
            obj.put("maxHR", mWorkoutDerivedData.getMaxHR());
            obj.put("maxPace", mWorkoutDerivedData.getMaxPace());

            JSONArray hrzData = new JSONArray();
            List<HRZoneData> zones = mHRZoneClassifier.getAllHRZData();
            if (zones != null && !zones.isEmpty()) {
                for(HRZoneData data : zones) {
                    JSONObject temp = new JSONObject();
                    temp.put("zoneId", data.getZoneId());
                    temp.put("duration", data.getDuration());
                    temp.put("avgHR", data.getAvgHR());
                    hrzData.put(temp);
                }
                obj.put("HRZData", hrzData);
            }
            if (CommonUtils.isDebugBuild()) {
                obj.put("actCalories",mWorkoutData.getActiveCalories()); //Hr sensor based
                obj.put("senTotCalories",mWorkoutData.getSensorTotalCals()); // Daily hw
                obj.put("senActCalories",mWorkoutData.getSensorActiveCalories()); // Daily hw
                obj.put("dailyRmr", mDailyRmrCalories); //rmr base value
                obj.put("metsTotCal", mCalBurnUsingMets); //mets based
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Live form for backups: it uses the getCurrent* values, so sensorDistance holds
     * getCurrentDistance, which is the GPS distance outdoors once available.
     */
    private JSONObject generateCurrentWorkoutSummary() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("totalSteps", getCurrentSteps());
            obj.put("totalCalorie",getCurrentTotalCalories());
            obj.put("sensorDistance", getCurrentDistance());
            obj.put("rawSensorDistance", getCurrentRawSenorDistance());
            obj.put("calibratedDistance", getUserCalibratedDistance());
            obj.put("gpsDistance", getCurrentGPSDistance());
            obj.put("avgHR", mWorkoutDerivedData.getAvgHR());
            obj.put("avgPace", mWorkoutDerivedData.getAvgPace());
            obj.put("maxHR", mWorkoutDerivedData.getMaxHR());
            obj.put("maxPace", mWorkoutDerivedData.getMaxPace());

            JSONArray hrzData = new JSONArray();
            List<HRZoneData> zones = mHRZoneClassifier.getAllHRZData();
            if (zones != null && !zones.isEmpty()) {
                for(HRZoneData data : zones) {
                    JSONObject temp = new JSONObject();
                    temp.put("zoneId", data.getZoneId());
                    temp.put("duration", data.getDuration());
                    temp.put("avgHR", data.getAvgHR());
                    hrzData.put(temp);
                }
                obj.put("HRZData", hrzData);
            }

            if (CommonUtils.isDebugBuild()) {
                obj.put("actCalories",getCurrentActiveCalories()); //Hr sensor based
                obj.put("senTotCalories",getSensorTotalCalories()); // Daily hw
                obj.put("senActCalories",getSensorCurrentActiveCalories()); // Daily hw
                obj.put("dailyRmr", mDailyRmrCalories); //rmr base value
                obj.put("metsTotCal", mCalBurnUsingMets); //mets based
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    private void registerAllSensors() {
        // A new listener per start, so baselines are reseeded from the watermark each time.
        mSensorListener = new SessionSensorEventListener();
        SensorBackgroundThread.getInstance(mContext).registerAllSensors(mSensorListener);
    }

    private void unregisterAllSensors() {
        // Safe to call before start: without a listener there is nothing to unregister.
        if (mSensorListener != null) {
            SensorBackgroundThread.getInstance(mContext).unregisterAllSensors(mSensorListener);
        }
    }

    public void setGpsLocListener(GPSLocationListener gpsLocListener) {
        mGPSLocListener = gpsLocListener;
    }

    /**
     * 0 when there is no listener or collector.
     */
    public int getGpsOnlyDistance() {
        return (null != mGPSLocListener && null != mGPSLocListener.getGPSLocCollector()) ?
                mGPSLocListener.getGPSLocCollector().getGpsOnlyDistance() : 0;
    }

    /**
     * Calls finalizeMetrics first so averages and goal status in the summary are current; the plot
     * snapshot is stamped with current.
     */
    public WorkoutBackupData getCurrentWorkoutData(long start, long current) {
        finalizeMetrics();
        WorkoutBackupData data = new WorkoutBackupData();
        data.setType(mSettings.getType());
        data.setGoalType(mSettings.getGoalType());
        data.setLocType(mSettings.getLocation());
        data.setGoalValue(mSettings.getGoalTarget());
        data.setLapLength(mSettings.getLapLength());
        data.setDuration(getCurrentDuration());
        data.setKeyTimes(mWorkoutDerivedData.getKeyTimes().toString());
        data.setLaps(getLaps().getAllTypeLapsString(true));
        data.setStartTime(mStartTime);

        data.setSamplingRate(SamplingFrequency.getInstance().getSamplingFrequencyInMillis());

        // Workout Summary
        JSONObject obj = generateCurrentWorkoutSummary();
        if (obj != null) {
            data.setSummary(obj.toString());
        }

        data.setPlotData(getCurrentWorkoutPlotData());
        data.getPlotData().setTimeStamp(current);
        return data;
    }

    /**
     * Snapshot of the plot strings gathered since the last clear. Outdoors the GPS distance and
     * pace series are used when non-empty, otherwise the sensor series.
     */
    public WorkoutBackupPlotData getCurrentWorkoutPlotData() {
        WorkoutBackupPlotData plotData = new WorkoutBackupPlotData();
        if (mSettings.getLocation() == 1) {
            plotData.setGPSInfo(generateGPSInfo());
            plotData.setGPSPoints(generateGPSPoints());

            String gpsDistancePlotString = mWorkoutDerivedData.getGPSDistancePlotsString();
            if (!TextUtils.isEmpty(gpsDistancePlotString)) {
                plotData.setDistancePlot(gpsDistancePlotString);
            } else {
                plotData.setDistancePlot(mWorkoutDerivedData.getDistancePlotsString());
            }
            String gpsPacePlotString = mWorkoutDerivedData.getGPSPacePlotString();
            if (!TextUtils.isEmpty(gpsPacePlotString)) {
                plotData.setmPacePlot(gpsPacePlotString);
            } else {
                plotData.setmPacePlot(mWorkoutDerivedData.getPacePlotString());
            }
        } else {
            plotData.setDistancePlot(mWorkoutDerivedData.getDistancePlotsString());
            plotData.setmPacePlot(mWorkoutDerivedData.getPacePlotString());
        }
        plotData.setCalPlot(mWorkoutDerivedData.getCalsPlotString());
        plotData.setStepPlot(mWorkoutDerivedData.getStepsPlotString());
        plotData.setHrPlot(mWorkoutDerivedData.getHRPlotString());
        return plotData;
    }

    /**
     * Backs up every 300000 ms and reposts only while capturing; pause and stop remove it and
     * resume posts it again, restarting the wait.
     */
    private Runnable mBackupRunnable = new Runnable() {
        @Override
        public void run() {
            backupCurrentWorkoutData();
            if (mHandler != null && mState == SessionState.CAPTURING) {
                mHandler.postDelayed(mBackupRunnable, 300000L);
            }
        }
    };

    /**
     * Each backup holds only data gathered since the previous one: after the snapshot the plot
     * series and GPS points are cleared, and persist later appends the rest to the same files.
     * Example: the first backup runs from mStartTime to now and is flagged first; the next one
     * starts at this backup's time.
     */
    public void backupCurrentWorkoutData() {
        finalizeMetrics();
        long current = getCurrentTime();
        long start = (mLastBackupTime > 0) ? mLastBackupTime : mStartTime;
        WorkoutBackupData data = getCurrentWorkoutData(start, current);
        data.setFirstTime(start == mStartTime);

        // Clear the plot data after its been saved
        mWorkoutDerivedData.clearAllPlotData();
        if (mSettings.getLocation() == 1) {
            GPSLocationCollector dw = null;
            if (null != mGPSLocListener) {
                dw = mGPSLocListener.getGPSLocCollector();
            }
            if (dw != null) {
                ArrayList<Location> list =  dw.getLocationList();
                if (list != null) {
                    synchronized (list) {
                        // Cleared under the list's own lock, matching generateGPSPoints.
                        list.clear();
                    }
                }
            }
        }

        WorkoutBackupRestore.getInstance(mContext).backup(data);
        mLastBackupTime = current;
    }

    /**
     * Posted rather than applied directly so mAutoPauseEnabled only changes on the main looper, in
     * order with motion messages; on is sent as arg1 1.
     */
    public void setAutoPauseEnabled(boolean on) {
        mPauseResumeHandler.obtainMessage(PauseResumeHandler.MSG_SET_AUTOPAUSE_ENABLE,
                on ? 1 : 0, 0).sendToTarget();
    }

    /**
     * Turns raw sensor events into cumulative readings in mSensorData, keeps values from going
     * backwards while steps rise, optionally replaces distance with calibrated distance, and
     * records the diff used by auto-resume. Readings are written under the session lock.
     */
    public class SessionSensorEventListener implements SensorEventListener {
        private final String TAG = SessionSensorEventListener.class.getSimpleName();
        private WorkoutActiveData mSensorData;
        /**
         * True until the first pedometer event seeds the calibration and speed baselines, unless
         * the constructor seeded them from the watermark.
         */
        private boolean mFirstReading;
        private float mFirstDistance;
        private float mCalibratedDistance;
        private float mPrevSteps;

        private float mDeltaSteps;
        /**
         * Speed over the last window of at least one second, in distance per millisecond.
         */
        private double mLastSecondSpeed;
        private float mLastSecondDistance;
        private long mLastSecondTimestamp;

        private Calibration mCalibration;

        // store last values to recover from spurious events
        private float mLastSteps;
        private float mLastDistance;
        private double mLastCalories;
        private float mLastSensorDistance;
        private double mLastActiveCalories;
        private float mLastHealthMinutes;
        /**
         * Last non-zero heart rate, used in place of zero readings.
         */
        private int mLastValidHr;

        /**
         * With a baseline already present, calibration, speed and clamp baselines are seeded from
         * it so the next event continues from there; otherwise the first event seeds them.
         */
        public SessionSensorEventListener() {
            mCalibration = Calibration.getInstance();
            if (mSensorWatermark.getReceivedTime() > 0) {
                mFirstDistance = mSensorWatermark.getDistance();
                mCalibratedDistance = 0;
                mPrevSteps = mSensorWatermark.getSteps();
                mFirstReading = false;
                mLastSecondDistance = mSensorWatermark.getDistance();
                mLastSecondTimestamp = mSensorWatermark.getEventTimestamp();

                mLastSteps = mSensorWatermark.getSteps();
                mLastDistance = mSensorWatermark.getDistance();
                mLastCalories = mSensorWatermark.getSensorTotalCals();
                mLastSensorDistance = mSensorWatermark.getRawSensorDistance();
                mLastActiveCalories = mSensorWatermark.getSensorActiveCalories();
                mLastHealthMinutes = mSensorWatermark.getHealthyMinutes();
            } else {
                mFirstReading = true;
            }
        }

        public WorkoutActiveData getSensorData() {
            return mSensorData;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            switch(event.sensor.getType()) {
            case 65537: // pedometer
                // Each value is truncated to an int before use, so fractional readings are
                // dropped.
                float steps = (int) event.values[0];
                float rawSensorDistance = (int) event.values[1];
                float distance = (int) event.values[1];
                float calories = (int) event.values[6];
                float totalCals = (int) event.values[4];
                float healthyMinutes = (int) event.values[5];
                int activityType = (int) event.values[3];

                // On the first event calibrated distance starts at 0 from this distance and step
                // count.
                if (mFirstReading) {
                    mFirstDistance = distance;
                    mCalibratedDistance = 0;
                    mPrevSteps = steps;
                    mLastSecondTimestamp = event.timestamp;
                    mLastSecondDistance = distance;
                    mFirstReading = false;
                }
                int cadence = (int) event.values[7];
                float strideLengthCm = event.values[8]/10000.0f;
                double strideFrequency = event.values[7]/2.0f; //  steps = 2*strides
                // With calibration, distance becomes the first distance plus the sum of step
                // deltas times stride times the cadence adjustment. Example: 10 new steps, stride
                // 0.8 and adjustment 1.0 add 8. Calibration data is recorded only while capturing
                // and only when steps rose.
                if (mIsCalibrationAvailable) {
                    mDeltaSteps = steps - mPrevSteps;
                    mCalibratedDistance +=
                            mDeltaSteps * strideLengthCm * mCalibration.getAdjustmentFactor(cadence);
                    mPrevSteps = steps;
                    if (getState() == SessionState.CAPTURING &&
                            mDeltaSteps > 0) {
                        mCalibration.addData(cadence, activityType, (int)mDeltaSteps, mCalibratedDistance);
                    }
                    // The calibrated sum is truncated to an int when added.
                    distance = mFirstDistance + (int)mCalibratedDistance;
                }
                // event.timestamp is in nanoseconds, so the window is at least one second; speed
                // divides distance gained by the window in milliseconds. Example: 3 over 1.5e9 ns
                // gives 1500 ms and 0.002, which ×1000 sends 2.0 to the compensator.
                long interval = event.timestamp - mLastSecondTimestamp;
                if(interval >= 1000 * 1000 * 1000) {
                    mLastSecondSpeed = (double) (distance - mLastSecondDistance) / (interval / 1000000L);
                    mLastSecondTimestamp = event.timestamp;
                    mLastSecondDistance = distance;
                }
                if (mSettings.getLocation() == 1) {
                    if (mGpsSpeedCompensator != null) {
                        mGpsSpeedCompensator.addSensorSpeed(mLastSecondSpeed*1000);
                        mGpsSpeedCompensator.addSensorStrideFreq(strideFrequency);
                    }
                }
                String line = "CALIB stepLength=" + strideLengthCm +
                        " stepFreq=" + cadence + " " +"mDeltaSteps=" + mDeltaSteps +
                        " mPrevSteps=" + mPrevSteps +
                        " mCalibratedDistance=" + mCalibratedDistance +
                        " mDistance=" + distance +
                        " rawSensorDistance=" + rawSensorDistance +
                        " getAdjustmentFactor=" + mCalibration.getAdjustmentFactor(cadence) +
                        " Activity=" + activityType + " speed=" + mLastSecondSpeed + " totalCals=" + totalCals;
                logLineIfActive(line);
                // If the step count dropped, the other values are taken as reported without
                // clamping.
                if (steps >= mLastSteps) {
                    // keep the other values from going back while the step count does not
                    distance = Math.max(distance, mLastDistance);
                    rawSensorDistance = Math.max(rawSensorDistance, mLastSensorDistance);
                    calories = Math.max(calories, (int) mLastActiveCalories);
                    totalCals = Math.max(totalCals, (int) mLastCalories);
                    healthyMinutes = Math.max(healthyMinutes, mLastHealthMinutes);
                }
                // Same lock as updateCurrentActiveData and updateWatermarkSensorData, so a reading
                // is never half-written when they read it.
                synchronized(WorkoutSession.this) {
                    if (mSensorData == null) {
                        mSensorData = new WorkoutActiveData();
                    }
                    mSensorData.setSteps(steps);
                    mSensorData.setDistance(distance);
                    mSensorData.setRawSensorDistance(rawSensorDistance);
                    mSensorData.setSensorActiveCalories(calories);
                    mSensorData.setSensorTotalCals(totalCals);
                    mSensorData.setHealthyMinutes(healthyMinutes);
                    mSensorData.setRawSensorSpeed(mLastSecondSpeed);
                    mSensorData.incrementSampleCount();
                    // Only update the watermark data before any other data has been collected since
                    // those numbers would contain the workout metrics.
                    if (mSensorWatermark.getReceivedTime() == 0) {
                        updateWatermarkSensorData(false);
                    }
                }
                    // Comparing detector states before and after one event finds the
                    // stationary-to-motion edge.
                    MotionDetector.State preState = mMotionDetector.getState();
                    mMotionDetector.onSensorEvent(event);
                    MotionDetector.State postState = mMotionDetector.getState();
                    // Only after an auto pause: stores this event's change over the previous
                    // event, floored at 0, and stamps it with the current time to mark it valid.
                    if (mAutoResumeAllowed && (preState == MotionDetector.State.STATIONARY)
                            && (postState == MotionDetector.State.IN_MOTION)) {
                        // Update in-motion values to be applied to watermark data when we resume
                        synchronized(mResumeDiffData) {
                            mResumeDiffData.setEventTimestamp(getCurrentTime());
                            mResumeDiffData.setSteps(Math.max(0, steps - mLastSteps));
                            mResumeDiffData.setDistance(Math.max(0,  distance - mLastDistance));
                            mResumeDiffData.setSensorTotalCals(Math.max(0, totalCals -
                                    mLastCalories));
                            mResumeDiffData.setRawSensorDistance(Math.max(0, rawSensorDistance -
                                    mLastSensorDistance));
                            mResumeDiffData.setSensorActiveCalories(Math.max(0, calories -
                                    mLastActiveCalories));
                            mResumeDiffData.setHealthyMinutes(Math.max(0, healthyMinutes -
                                    mLastHealthMinutes));
                        }
                    }
                    // The threshold is reset to 10 * 1000 each time the step count rises.
                    if (steps > mLastSteps) {
                        // Reset stationary detection period if we get more steps
                        mMotionDetector.setStationaryThreshold(10 * 1000);
                    }
                    // Saved after the diff so the next event compares against this one; they also
                    // serve as the clamp baselines.
                    mLastSteps = steps;
                    mLastDistance = distance;
                    mLastCalories = totalCals;
                    mLastSensorDistance = rawSensorDistance;
                    mLastActiveCalories = calories;
                    mLastHealthMinutes = healthyMinutes;
                break;
            case Sensor.TYPE_HEART_RATE:
                int hr = (int) event.values[0];
                int accuracy = event.accuracy;
                String hrLine = "HRLog:hr:" + hr + ",accuracy:" + accuracy + ",lastValidHr:" + mLastValidHr;
                logLineIfActive(hrLine);
                // Zeros become the last valid rate; before any valid reading a zero passes
                // through.
                if (hr == 0 && mLastValidHr != 0) {
                    hr = mLastValidHr;
                } else if (hr > 0) {
                    mLastValidHr = hr;
                }
                // The heart rate is also kept in the resume diff, under that object's lock.
                synchronized(mResumeDiffData) {
                    mResumeDiffData.setHeartRate(hr);
                }
                // Dropped until the first pedometer event has created mSensorData.
                synchronized(WorkoutSession.this) {
                    if (mSensorData != null) {
                        mSensorData.setHeartRate(hr);
                    }
                }
                break;
            default:
                break;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    /**
     * Runs on the main looper and is the only place motion turns into pause or resume.
     */
    private class PauseResumeHandler extends Handler {

        private static final int MSG_STABLE = 1;
        private static final int MSG_ENTER_MOTION = 2;
        private static final int MSG_SET_AUTOPAUSE_ENABLE = 3;

        public PauseResumeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The setting is handled even while auto-pause is off; motion messages are ignored
            // while it is off.
            if (msg.what == MSG_SET_AUTOPAUSE_ENABLE) {
                boolean enable = (msg.arg1 != 0);
                // If enabling, assume we are in motion, so we don't get an immediate pause
                if (enable && mState == SessionState.CAPTURING ) {
                    mMotionDetector.forceMotion();
                }
                mAutoPauseEnabled = enable;
            } else if (mAutoPauseEnabled) {
                switch (msg.what) {
                case MSG_ENTER_MOTION:
                    // Motion during a manual pause finds auto-resume not allowed, so the diff is
                    // discarded and the session stays paused.
                    if (mState == SessionState.PAUSED) {
                        // Only resume with diff data when auto resume is allowed
                        if (mAutoResumeAllowed) {
                            togglePauseResumeState(true);
                        } else {
                            // Invalidate the resume diff data if we are not resuming
                            invalidateDiffData();
                        }
                    }
                    break;
                case MSG_STABLE:
                    if (mState == SessionState.CAPTURING) {
                        // pauseCapture leaves mAutoResumeAllowed alone, so it is set here after
                        // the pause; resumeCapture clears it again.
                        togglePauseResumeState();
                        // Wait for step event to indicate we should resume...
                        mAutoResumeAllowed = true;
                        mSessionCheckin.incrementAutoPauseCount();
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * A timestamp of 0 is the invalid marker resumeCapture checks; the other fields stay until the
     * next motion edge overwrites them.
     */
    private void invalidateDiffData() {
        synchronized(mResumeDiffData) {
            mResumeDiffData.setEventTimestamp(0);
        }
    }

    // Adds the distance covered before the auto resume to the GPS session
    private void appendDiffToGpsSession() {
        // Outdoor only; the distance diff is truncated to an int before the collector adds it.
        if (mSettings.getLocation() == 1) {
            int diff = (int)mResumeDiffData.getDistance();
            GPSLocationCollector dw = null;
            if (null != mGPSLocListener) {
                dw = mGPSLocListener.getGPSLocCollector();
            }
            if (dw != null) {
                dw.compensateSensorDistance(diff);
            }
        }
    }

    /**
     * 0.2 × v + 0.9 × v × grade/100 + 3.5; callers pass grade 0, so 150 m/min gives 33.5.
     */
    private double computeRelativeVO2Running(double gradePercentage, double speedmetersperminute){
        double runningHorizontalWorkPerMinute = 0.2 * (speedmetersperminute);
        double runningVerticalWorkPerMinute = 0.9 * speedmetersperminute * (gradePercentage/100.0);
        return runningHorizontalWorkPerMinute + runningVerticalWorkPerMinute + 3.5;
    }

    /**
     * 0.1 × v + 1.8 × v × grade/100 + 3.5; callers pass grade 0, so 60 m/min gives 9.5.
     */
    private  double computeRelativeVO2Walking(double gradePercentage, double speedmetersperminute) {
        double walkingHorizontalWorkPerMinute = 0.1*speedmetersperminute;
        double walkingVerticalWorkPerMinute = 1.8 * speedmetersperminute * (gradePercentage/100.0);
        return walkingHorizontalWorkPerMinute + walkingVerticalWorkPerMinute + 3.5;
    }

    /**
     * weight × VO2 / 1000 × 5 × 4.184; weight 70 and VO2 33.5 give about 49.1.
     */
    private double computeEstimatedWorkPerMinuteWithoutAnyEquipment(double VO2max) {
        return 1.0 * mWeight * VO2max/1000.0 *5 * 4.184;
    }

    /**
     * mGender acts as a 0/1 weight: 1 selects the first coefficient set, 0 the second, and other
     * values blend them. Example with 0, age 30, weight 70, VO2 33.5 and 150 bpm: -59.3954 + 8.22
     * + 7.21 + 12.73 + 67.5 ≈ 36.3.
     */
    private double estimatedWorkPerMinuteWithHeartrate(double heartRateinbpm, double VO2max) {
        int weightinkg = mWeight;
        int ageinyears = mAge;
        int isMale = mGender;
        double workPerMinute = -59.3954 + isMale*(-36.3781 + 0.271*ageinyears + 0.394*weightinkg + 0.404* VO2max + 0.634*heartRateinbpm) + (1-isMale) * (0.274* ageinyears + 0.103 * weightinkg + 0.380*VO2max + 0.450 * heartRateinbpm);

        return workPerMinute;
    }

    /**
     * 49.1 gives about 11.7 per minute; since 0.239 × 4.184 ≈ 1.0, the no-equipment path comes
     * back to about weight × VO2 / 1000 × 5.
     */
    private double computeCalorieBurntFromEstimatedWork(double estimatedWork) {
        return 0.239*estimatedWork;
    }
}
