/*
 * Holds one workout's setup choices, with -1 meaning that the location, goal type or goal target
 * is unset. Replacing an already-set location or goal type first notifies the listener, then
 * clears the dependent setting, and only then stores the new value. A new location clears the goal
 * type, and a new goal type clears the goal target.
 */
package com.motorola.omni.fitness;

public class WorkoutSettings {
    private int mType = 0;
    private int mLocation = -1;
    /**
     * No setter exists, so every instance reports this default.
     */
    private int mLapLength = 1609;
    private int mGoalType = -1;
    private int mGoalValue = -1;
    private WorkoutSettingsChangeListener mListener;

    public void setListener (WorkoutSettingsChangeListener listener) {
        mListener = listener;
    }

    public WorkoutSettings() {
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getLocation() {
        return mLocation;
    }

    public void setLocation(int location) {
        // Notifies only when one set value replaces another, even an equal one; a first value or a
        // clear to -1 is silent. The listener still sees the old value through getLocation.
        if (location != -1 && mLocation != -1) {
            updateListener(1);
        }
        mLocation = location;
    }

    public int getLapLength() {
        return mLapLength;
    }

    public int getGoalType() {
        return mGoalType;
    }

    public void setGoalType(int type) {
        if (type != -1 && mGoalType != -1) {
            updateListener(2);
        }
        mGoalType = type;
    }

    public int getGoalTarget() {
        return mGoalValue;
    }

    public void setGoalTarget(int target) {
        if (target != -1 && mGoalValue != -1) {
            updateListener(3);
        }
        mGoalValue = target;
    }

    // setting: 1 = location changed, 2 = goal type changed, 3 = goal target changed
    private void updateListener(int setting){
        if(mListener != null){
            mListener.refreshSetupSettings(setting);
        }

        switch(setting){
            case 1:
                // Passing -1 stores it without another notification, so clearing the goal type
                // leaves the goal target unchanged.
                setGoalType(-1);
                break;
            case 2:
                setGoalTarget(-1);
                break;
            default:
                break;
        }
    }

    @Override
    public String toString() {
        String outString = new String();
        outString += "Session Settings Object:";
        outString += "   WorkoutType: " + mType+"\n";
        outString += "   Location: " + mLocation+"\n";
        outString += "   Lap Length: " + mLapLength+"\n";
        outString += "   Goal Type: " + mGoalType+"\n";
        outString += "   Goal Value: " + mGoalValue;
        return outString;
    }
}
