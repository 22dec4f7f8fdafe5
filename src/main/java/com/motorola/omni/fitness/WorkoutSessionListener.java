/*
 * Callbacks through which a workout session reports state changes, data updates, reached goals and
 * completed laps.
 */
package com.motorola.omni.fitness;

import com.motorola.omni.common.fitness.WorkOutSessionLap;

public interface WorkoutSessionListener {

    void onStateChanged();

    void onDataChanged();

    void onGoalReached(WorkoutSession.CelebrationType type, int status, long value);

    void onLapsCompleted(WorkOutSessionLap lap);
}
