/*
 * Holds vibration patterns and three separate sets of static latches, one for steps, one for
 * calories and one named HA. Each check method returns a condition code from 0 to 3 and sets its
 * latches so that each goal multiple fires only once until the value drops below a third of the
 * goal. A caller turns the code into a pattern with getPatternPerCondition and plays it with
 * vibrate; a null pattern from code 0 makes vibrate do nothing.
 */
package com.motorola.omni;

import android.content.Context;
import android.os.Vibrator;

public class HapticUtils {
    /**
     * Each array follows the Vibrator pattern layout: an initial delay, then alternating on and
     * off times in milliseconds. MEDIUM gives two 400 ms pulses with a 400 ms gap.
     */
    public final static long[] PATTERN_MEDIUM = new long[] {0, 400, 400, 400};
    public final static long[] PATTERN_LONG = new long[] {0, 800, 400, 800, 400, 800};
    public final static long[] PATTERN_NOTIF = new long[] {0, 200};

    private static boolean sStepGoalMet = false;
    private static boolean sStepGoalDoubled = false;
    private static boolean sStepGoalTripled = false;
    private static boolean sCalGoalMet = false;
    private static boolean sCalGoalDoubled = false;
    private static boolean sCalGoalTripled = false;
    private static boolean sHAGoalMet = false;
    private static boolean sHAGoalDoubled = false;
    private static boolean sHAGoalTripled = false;

    public static void vibrate(Context context, long[] pattern) {
        if (pattern == null || context == null) {
            return;
        }

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // The -1 index plays the pattern once with no repeat.
        vibrator.vibrate(pattern, -1); //-1 == no repeat
    }

    // Maps a condition code from the check*Condtion methods to a vibration pattern.
    //
    //   condition 0: Don't play vibration
    //   condition 1: Goal is reached for the first time.
    //   condition 2: Goal*2 is reached for the first time.
    //   condition 3: Goal*3 is reached for the first time.
    //
    // The flags are reset once the value drops below a third of the goal.

    public static long[] getPatternPerCondition(final int condition) {
        // Any code other than 1, 2 or 3 returns null, which vibrate treats as "do nothing".
        if (condition == 1) {
            return PATTERN_MEDIUM;
        }

        if (condition == 2 || condition == 3) {
            return PATTERN_LONG;
        }

        return null;
    }

    /**
     * Comparisons are strict. With maxValue 10000, 10001 returns 1 the first time, and 20001
     * returns 2 while also setting the met flag, so a later drop to 15000 returns 0. Values from
     * 3333 (10000/3 with integer division) up to 10000 leave the flags unchanged; values below
     * 3333 reset them.
     */
    public static int checkStepsCondtion(final int currentValue, final int maxValue) {
        if (currentValue > 3 * maxValue) {
            sStepGoalMet = true;
            sStepGoalDoubled = true;
            if(!sStepGoalTripled) {
                sStepGoalTripled = true;
                return 3;
            }
        } else if (currentValue > 2 * maxValue) {
            sStepGoalMet = true;
            if(!sStepGoalDoubled) {
                sStepGoalDoubled = true;
                return 2;
            }
        } else if (currentValue > maxValue) {
            if(!sStepGoalMet) {
                sStepGoalMet = true;
                return 1;
            }
        } else if (currentValue < maxValue/3) {
            sStepGoalMet = false;
            sStepGoalDoubled = false;
            sStepGoalTripled = false;
        }
        return 0;
    }

    /**
     * Same thresholds and latching as checkStepsCondtion, but on the calorie flags, so calorie and
     * step alerts fire independently.
     */
    public static int checkCalsCondtion(final int currentValue, final int maxValue) {
        if (currentValue > 3 * maxValue) {
            sCalGoalMet = true;
            sCalGoalDoubled = true;
            if(!sCalGoalTripled) {
                sCalGoalTripled = true;
                return 3;
            }
        } else if (currentValue > 2 * maxValue) {
            sCalGoalMet = true;
            if(!sCalGoalDoubled) {
                sCalGoalDoubled = true;
                return 2;
            }
        } else if (currentValue > maxValue) {
            if(!sCalGoalMet) {
                sCalGoalMet = true;
                return 1;
            }
        } else if (currentValue < maxValue/3) {
            sCalGoalMet = false;
            sCalGoalDoubled = false;
            sCalGoalTripled = false;
        }
        return 0;
    }

    /**
     * Same logic again on the HA flags, which are independent of the steps and calorie flags.
     */
    public static int checkHACondtion(final int currentValue, final int maxValue) {
        if (currentValue > 3 * maxValue) {
            sHAGoalMet = true;
            sHAGoalDoubled = true;
            if(!sHAGoalTripled) {
                sHAGoalTripled = true;
                return 3;
            }
        } else if (currentValue > 2 * maxValue) {
            sHAGoalMet = true;
            if(!sHAGoalDoubled) {
                sHAGoalDoubled = true;
                return 2;
            }
        } else if (currentValue > maxValue) {
            if(!sHAGoalMet) {
                sHAGoalMet = true;
                return 1;
            }
        } else if (currentValue < maxValue/3) {
            sHAGoalMet = false;
            sHAGoalDoubled = false;
            sHAGoalTripled = false;
        }
        return 0;
    }
}
