/*
 * Callback that WorkoutSettings uses to report which setting replaced an earlier value.
 */
package com.motorola.omni.fitness;

public interface WorkoutSettingsChangeListener {
    public void refreshSetupSettings(int setting);
}
