/*
 * Enumerates the five states a workout session can report.
 */
package com.motorola.omni.fitness;

public enum SessionState {
    INIT,
    CAPTURING,
    PAUSED,
    STOPPED,
    COMPLETED,
}
