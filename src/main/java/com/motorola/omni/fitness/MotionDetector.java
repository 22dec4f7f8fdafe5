/*
 * Classifies the user as moving or stationary from step sensor events, reading a step count from
 * values[0] and an activity value from values[3]. An event with activity, or with more steps than
 * the previous event, stamps the motion time and switches to IN_MOTION. Otherwise, and on every
 * onTick, the state becomes STATIONARY once more than mStationaryThreshold milliseconds have
 * passed since that stamp. The callback fires only on a real change of state.
 */
package com.motorola.omni.fitness;

import android.hardware.SensorEvent;
import android.os.SystemClock;

public class MotionDetector {
    private static final String TAG = MotionDetector.class.getSimpleName();

    public enum State {
        UNKNOWN,
        STATIONARY,
        IN_MOTION,
    }

    private State mState = State.UNKNOWN;
    private MotionCallback mCallback;
    private long mLastMotionEventTime;
    private long mStationaryThreshold;
    private Event mLastEvent;

    public interface MotionCallback {
        void onStateChanged(State state);
    }

    private static class Event {
        public int steps;
        public int activity;
    }

    public MotionDetector(long stationaryThreshold) {
        mStationaryThreshold = stationaryThreshold;
    }

    public void setMotionCallback(MotionCallback callback) {
        mCallback = callback;
    }

    public void setStationaryThreshold(long stationaryThreshold) {
        mStationaryThreshold = stationaryThreshold;
    }

    public void onSensorEvent(SensorEvent event) {
        boolean hasMotion = false;
        boolean noMotion = false;
        if (mLastEvent != null) {
            // values[0] holds the steps, values[3] the activity
            int steps = (int) event.values[0];
            int activity = (int) event.values[3];
            // Both flags can be true, e.g. activity 0 with a rising step count; motion is checked
            // first, so it wins.
            if ((activity != 0) || (steps > mLastEvent.steps)) {
                hasMotion = true;
            }
            if ((activity == 0) || (steps == mLastEvent.steps)) {
                noMotion = true;
            }

            if (hasMotion) {
                forceMotion();
            } else if (noMotion) {
                checkStationary();
            }
        } else {
            // no last event, i.e. first one
            // force motion at first event
            forceMotion();
        }
        storeEvent(event);
    }

    public void forceMotion() {
        mLastMotionEventTime = SystemClock.elapsedRealtime();
        changeStateTo(State.IN_MOTION);
    }

    public State getState() {
        return mState;
    }

    public void onTick() {
        checkStationary();
    }

    /**
     * A zero stamp means no motion was ever seen, so the state is left alone; e.g. with a
     * threshold of 30000 the state turns STATIONARY on the first check more than 30 s after the
     * last motion.
     */
    private void checkStationary() {
        if (mLastMotionEventTime != 0) {
            long now = SystemClock.elapsedRealtime();
            if ((now - mLastMotionEventTime) > mStationaryThreshold) {
                if (changeStateTo(State.STATIONARY)) {
                }
            }
        }
    }

    /**
     * Returns whether the state changed; repeated requests for the current state never reach the
     * callback.
     */
    private boolean changeStateTo(State state) {
        boolean hasChanged = false;
        if (mState != state) {
            hasChanged = true;
            mState = state;
            if (mCallback != null) {
                mCallback.onStateChanged(state);
            }
        }
        return hasChanged;
    }

    /**
     * Reuses one Event to hold the previous reading for the next comparison.
     */
    private void storeEvent(SensorEvent event) {
        if (mLastEvent == null) {
            mLastEvent = new Event();
        }
        mLastEvent.steps = (int)event.values[0];
        mLastEvent.activity = (int)event.values[3];
    }
}
