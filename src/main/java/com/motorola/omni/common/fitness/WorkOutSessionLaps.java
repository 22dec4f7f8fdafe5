package com.motorola.omni.common.fitness;

import java.util.ArrayList;
import java.util.List;

public class WorkOutSessionLaps {

    private static final String TAG = WorkOutSessionLaps.class.getSimpleName();

    private List<WorkoutSessionTypedLap> typedLaps = new ArrayList<>();

    /**
     * Segments are split on ';'. The first becomes AUTO_MILE_LAP and every later one AUTO_KM_LAP,
     * so "a;b" gives mile a and km b.
     */
    public static WorkOutSessionLaps create(String mDetails) {

        String[] types = mDetails.split(";");

        WorkOutSessionLaps laps = new WorkOutSessionLaps();
        WorkoutSessionTypedLap.LapType type = WorkoutSessionTypedLap.LapType.AUTO_MILE_LAP;
        for(String data : types) {
            laps.typedLaps.add(WorkoutSessionTypedLap.create(data, type));
            type = WorkoutSessionTypedLap.LapType.AUTO_KM_LAP;
        }

        return laps;
    }

    /**
     * Uses the first entry of the requested type, and returns null when none has that type.
     */
    public WorkOutSessionLap getMaxLap(WorkoutSessionTypedLap.LapType type) {
        for(WorkoutSessionTypedLap tLap :typedLaps) {
            if (tLap.getType() == type) return tLap.getMaxLap();
        }
        return null;
    }

    public List<WorkOutSessionLap> getCompletedLaps(WorkoutSessionTypedLap.LapType type) {
        for(WorkoutSessionTypedLap tLap :typedLaps) {
            if (tLap.getType() == type) return tLap.getCompletedLaps();
        }
        return null;
    }
}
