package com.motorola.omni.common.fitness;

import android.text.TextUtils;

import java.util.ArrayList;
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

    /**
     * <p>Factory method to create WorkoutSessionTypedLap instance
     * from a pipe separated string of laps.</p>
     * <p>If the lap type cannot be derived from the first lap, defaultType is used.</p>
     */
    public static WorkoutSessionTypedLap create(final String laps, LapType defaultType) {
        String[] lap_split = laps.split(";");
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

}
