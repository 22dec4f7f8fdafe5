package com.motorola.omni.fitness;

import android.content.Context;

import com.motorola.omni.fitness.model.WorkOutSessionLap;

import java.util.ArrayList;
import java.util.List;

/*
 * This class is used to keep track of workout session laps.
 */
public class WorkOutSessionLaps {
    private static final String TAG = WorkOutSessionLaps.class.getSimpleName();

    private long mCompletedLapsDuration;
    private int mStartingLapId = 0;
    private WorkOutSessionLap mCurrentLap = null;
    private List<WorkOutSessionLap> mCompletedLaps = new ArrayList<WorkOutSessionLap>();


    public WorkOutSessionLaps() {
        mStartingLapId = 0;
        mCurrentLap = new WorkOutSessionLap(++mStartingLapId);
    }

    /*
     * This method take latest duration and distance as an argument and updates the current lap
     * with the new values received, if current lap is completed WorkOutSessionLap is created and
     * former current lap is added to completed laps list.
     */
    public WorkOutSessionLap updateLap(Context context, long duration, long distance) {
        // Duration is a session total, so the lap gets what exceeds the completed laps. For
        // example, 700 s after laps of 300 s and 320 s gives 80 s.
        mCurrentLap.mDuration = duration - mCompletedLapsDuration;
        // Note: present implementation assumes 1 Mile (i.e. 1609 meters) as criteria for Lap
        // completion.
        mCurrentLap.mDistance = distance - (mCompletedLaps.size() * 1609);

        WorkOutSessionLap lap = null;
        // Each completed lap holds exactly 1609 m, so 3500 m after two laps leaves 282 m. At most
        // one lap completes per call.
        if (mCurrentLap.mDistance >= 1609) {
            mCurrentLap.mState = WorkOutSessionLap.LapState.COMPLETED;
            mCurrentLap.mDistance = 1609;
            mCompletedLapsDuration += mCurrentLap.mDuration;
            mCurrentLap.mAvgPace = WorkoutSessionUtils.getPacePerMeter(mCurrentLap.mDuration,
                    (int) mCurrentLap.mDistance);
            // The newest completed lap goes first in the list.
            mCompletedLaps.add(0, mCurrentLap);
            lap = mCurrentLap;
            mCurrentLap = new WorkOutSessionLap(++mStartingLapId);
            mCurrentLap.mDistance = distance - (mCompletedLaps.size() * 1609);
            HapticFeedback.getInstance(context).vibrateForLapCompleted();
            WorkoutLog.v(TAG, "lap completed:" + mCompletedLaps);
        }
        // Null unless a lap completed in this call.
        return lap;
    }

    public WorkOutSessionLap getCurrentLap() {
        return mCurrentLap;
    }

    public List<WorkOutSessionLap> getCompletedLaps() {
        return mCompletedLaps;
    }
}
