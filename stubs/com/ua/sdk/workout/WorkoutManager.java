// Stand-in for the Under Armour SDK's WorkoutManager (not served here): creating a workout needs a signed-in client; created workouts are kept and listed from here.
package com.ua.sdk.workout;

import com.ua.sdk.Ua;
import com.ua.sdk.UaException;

import java.util.ArrayList;
import java.util.List;

public class WorkoutManager {
    private final Ua mUa;
    private final List<Workout> mWorkouts = new ArrayList<Workout>();

    public WorkoutManager(Ua ua) {
        mUa = ua;
    }

    public WorkoutBuilder getWorkoutBuilderCreate() {
        return new WorkoutBuilder();
    }

    public Workout createWorkout(Workout workout) throws UaException {
        if (!mUa.isAuthenticated()) {
            throw new UaException(UaException.Code.NOT_AUTHENTICATED, "Not signed in");
        }
        mWorkouts.add(workout);
        return workout;
    }

    public List<Workout> getWorkouts() {
        return mWorkouts;
    }
}
