package com.motorola.omni.common.fitness;

import android.text.TextUtils;

import com.motorola.omni.common.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects laps of one workout, tracks the fastest lap, and holds a lap type derived from lap
 * distance.
 */
public class WorkoutSessionTypedLap {

    private static final String LOGTAG = WorkoutSessionTypedLap.class.getSimpleName();

    public enum LapType {
        AUTO_MILE_LAP(1, 1609),
        AUTO_KM_LAP(2, 1000),
        MANUAL_LAP(3, 1000);

        private int type;
        private long distanceInMtrs;

        LapType(int type, long distanceInMtrs) {
            this.type = type;
            this.distanceInMtrs = distanceInMtrs;
        }

        public long getDistanceInMtrs() {
            return distanceInMtrs;
        }

        /**
         * Exact-match lookup on distance in declaration order, or null when nothing matches.
         * Because AUTO_KM_LAP comes first, 1000 always yields AUTO_KM_LAP and this lookup never
         * returns MANUAL_LAP.
         */
        public static LapType getInstance(long laplength) {
            LapType result = null;
            for (LapType value : values()) {
                if(value.getDistanceInMtrs() == laplength) {
                    result = value;
                    break;
                }
            }
            return result;
        }
    }

    private LapType type = LapType.AUTO_MILE_LAP;
    private List<WorkOutSessionLap> mCompletedLaps = new ArrayList<WorkOutSessionLap>();
    private WorkOutSessionLap mMaxLap;
    private int mStartingLapId = 0;
    // Live session: the lap in progress and the time of the laps closed so far
    private WorkOutSessionLap mCurrentLap;
    private long mCompletedLapsDuration;

    /**
     * <p>Factory method to create WorkoutSessionTypedLap instance
     * from a pipe separated string of laps.</p>
     * <p>If the lap type cannot be derived from the first lap, defaultType is used.</p>
     */
    public static WorkoutSessionTypedLap create(final String laps, LapType defaultType) {
        String[] lap_split = laps == null ? new String[0] : laps.split(";");
        WorkoutSessionTypedLap workOutSessionLaps = new WorkoutSessionTypedLap();
        // The type comes from the first lap whose distance matches a LapType. It falls back to
        // defaultType only when no lap matches.
        LapType lapType1 = workOutSessionLaps.addLaps(laps);
        if(lapType1 == null) {
            lapType1 = defaultType;
        }
        workOutSessionLaps.setType(lapType1);
        return workOutSessionLaps;
    }

    public LapType getType() {
        return type;
    }

    public void setType(LapType type) {
        this.type = type;
    }

    public List<WorkOutSessionLap> getCompletedLaps() {
        return mCompletedLaps;
    }

    public WorkOutSessionLap getMaxLap() {
        return mMaxLap;
    }

    /**
     * mMaxLap keeps the lap with the smallest positive average pace. Laps with pace 0 or less are
     * still recorded but never become mMaxLap.
     */
    public void addLap(WorkOutSessionLap lap) {
        if(mMaxLap == null && lap.getAvgPace() > 0L) {
            mMaxLap = lap;
        } else if (lap.getAvgPace() > 0L &&  mMaxLap.getAvgPace() > lap.getAvgPace()) {
            mMaxLap = lap;
        }
        mCompletedLaps.add(lap);
    }

    public LapType addLaps(final String laps) {
        LapType lapType = null;
        if (!TextUtils.isEmpty(laps)) {
            // split takes a regex, so the pipe has to be escaped.
            String[] split = laps.split("\\|");
            for (int i = 0; i < split.length; i++) {
                WorkOutSessionLap lap1 = WorkOutSessionLap.create(split[i]);
                // Lookups continue until one lap matches; after that, later laps never change the
                // type.
                if(lapType == null) {
                    lapType = LapType.getInstance(lap1.getDistance());
                }
                addLap(lap1);
            }
        }
        return lapType;
    }

    public WorkOutSessionLap getCurrentLap() {
        if (mCurrentLap == null) {
            mCurrentLap = new WorkOutSessionLap(++mStartingLapId);
        }
        return mCurrentLap;
    }

    /**
     * duration and distance are session totals; the lap in progress gets what exceeds the closed
     * laps. When it reaches the lap length it is closed at exactly that length, put first in the
     * completed list (newest lap first) and returned; otherwise null. For example, mile laps at
     * 3500 m after two closed laps leave 282 m in lap 3. At most one lap closes per call.
     */
    public WorkOutSessionLap updateLap(long duration, long distance) {
        WorkOutSessionLap lap = getCurrentLap();
        long lapLength = type.getDistanceInMtrs();
        lap.update(duration - mCompletedLapsDuration, distance - mCompletedLaps.size() * lapLength);
        if (lap.getDistance() < lapLength) {
            return null;
        }
        lap.complete(lapLength, CommonUtils.getPacePerMeter(lap.getDuration(), (int) lapLength));
        mCompletedLapsDuration += lap.getDuration();
        addLap(lap);
        Collections.rotate(mCompletedLaps, 1);
        mCurrentLap = new WorkOutSessionLap(++mStartingLapId);
        return lap;
    }

    /**
     * At the end of a session: a lap in progress with some distance is closed at its own length
     * and added after the other laps.
     */
    public void addIncompleteLap() {
        WorkOutSessionLap lap = getCurrentLap();
        if (lap.getDistance() > 0) {
            lap.complete(lap.getDistance(),
                    CommonUtils.getPacePerMeter(lap.getDuration(), (int) lap.getDistance()));
            addLap(lap);
            mCurrentLap = new WorkOutSessionLap(++mStartingLapId);
        }
    }

    /**
     * The laps as "id,duration,distance,avgPace" joined by '|', the form addLaps reads. With
     * includeCurrentLap a lap in progress with some distance is added last.
     */
    public String getLapsString(boolean includeCurrentLap) {
        List<WorkOutSessionLap> laps = new ArrayList<WorkOutSessionLap>(mCompletedLaps);
        if (includeCurrentLap && mCurrentLap != null && mCurrentLap.getDistance() > 0) {
            laps.add(mCurrentLap);
        }
        StringBuilder str = new StringBuilder();
        for (WorkOutSessionLap lap : laps) {
            if (str.length() > 0) {
                str.append('|');
            }
            str.append(lap.getId()).append(',').append(lap.getDuration()).append(',')
                    .append(lap.getDistance()).append(',').append(lap.getAvgPace());
        }
        return str.toString();
    }
}
