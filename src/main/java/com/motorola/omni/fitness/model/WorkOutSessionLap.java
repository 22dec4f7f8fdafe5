/*
 * Holds one workout lap as public mutable fields that callers write directly; the lap tracker
 * fills duration, distance and pace, and caps a finished lap's distance at 1609.
 */
package com.motorola.omni.fitness.model;

/*
* This class is used for storing data related to Lap in workout session.
*
*/
public class WorkOutSessionLap {
    public int mId;
    public long mDuration;
    public long mDistance;
    public long mAvgPace;
    public LapState mState;

    public WorkOutSessionLap(int id) {
        mId = id;
        mState = LapState.COMPLETED;
    }

    public enum LapState {
        ONGOING,
        COMPLETED
    }

    @Override
    public String toString() {
        // Prints every field on one line for logging, with the state labelled status.
        return "WorkOutSessionLap{" +
                "mId=" + mId +
                ", mDuration=" + mDuration +
                ", mDistance=" + mDistance +
                ", mAvgPace=" + mAvgPace +
                ", status=" + mState +
                '}';
    }
}
