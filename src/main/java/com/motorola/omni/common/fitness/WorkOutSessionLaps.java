package com.motorola.omni.common.fitness;

import android.content.Context;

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

    /**
     * Live laps for a new session: auto mile laps, then auto kilometre laps, the order create()
     * reads them back in.
     */
    public static WorkOutSessionLaps getAutoLapInstance() {
        WorkOutSessionLaps laps = new WorkOutSessionLaps();
        for (WorkoutSessionTypedLap.LapType type : new WorkoutSessionTypedLap.LapType[] {
                WorkoutSessionTypedLap.LapType.AUTO_MILE_LAP,
                WorkoutSessionTypedLap.LapType.AUTO_KM_LAP}) {
            WorkoutSessionTypedLap typedLap = new WorkoutSessionTypedLap();
            typedLap.setType(type);
            laps.typedLaps.add(typedLap);
        }
        return laps;
    }

    /**
     * Moves the laps of every type on to the session totals. Returns the lap of the given type that
     * this call completed, or null.
     */
    public WorkOutSessionLap updateLap(Context context, long duration, int distance,
            WorkoutSessionTypedLap.LapType type) {
        WorkOutSessionLap completed = null;
        for (WorkoutSessionTypedLap tLap : typedLaps) {
            WorkOutSessionLap lap = tLap.updateLap(duration, distance);
            if (tLap.getType() == type) {
                completed = lap;
            }
        }
        return completed;
    }

    public WorkOutSessionLap getCurrentLap(WorkoutSessionTypedLap.LapType type) {
        for (WorkoutSessionTypedLap tLap : typedLaps) {
            if (tLap.getType() == type) return tLap.getCurrentLap();
        }
        return null;
    }

    public void addIncompleteLaps() {
        for (WorkoutSessionTypedLap tLap : typedLaps) {
            tLap.addIncompleteLap();
        }
    }

    /**
     * The laps of each type joined by ';', the string create() parses. includeCurrentLap adds the
     * laps in progress. An empty string when no type has a lap.
     */
    public String getAllTypeLapsString(boolean includeCurrentLap) {
        StringBuilder laps = new StringBuilder();
        boolean empty = true;
        for (int i = 0; i < typedLaps.size(); i++) {
            String str = typedLaps.get(i).getLapsString(includeCurrentLap);
            if (i > 0) {
                laps.append(';');
            }
            empty = empty && str.isEmpty();
            laps.append(str);
        }
        return empty ? "" : laps.toString();
    }
}
