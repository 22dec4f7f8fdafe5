/*
 * Plays vibration cues for workout events from one shared instance. Each public method posts a
 * Runnable to a background-priority HandlerThread started in the constructor, so callers return at
 * once and vibrations run in order on that thread. Patterns use the Android Vibrator format:
 * durations in milliseconds alternating wait and vibrate, starting with the wait, played once.
 */
package com.motorola.omni.fitness;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.Vibrator;

public class HapticFeedback {
    private static HapticFeedback sHapticFeedback;
    private static final String TAG = HapticFeedback.class.getSimpleName();
    /**
     * Zero wait, then four 200 ms pulses separated by 200 ms gaps.
     */
    private static final long START_PATTERN[] = new long[] {
            0, 200, 200, 200, 200, 200, 200, 200
    };
    /**
     * Two 400 ms pulses with 200 ms gaps.
     */
    private static final long PAUSE_PATTERN[] = new long[] {
            0, 400, 200, 400, 200
    };
    private static final long RESUME_PATTERN[] = new long[] {
            0, 200, 200, 200, 200
    };
    /**
     * Two 800 ms pulses with 400 ms gaps.
     */
    private static final long GOAL_REACHED_PATTERN[] = new long[] {
            0, 800, 400, 800, 400
    };
    private static final long GOAL_HALF_PATTERN[] = new long[] {
            0, 400, 200, 400, 200
    };
    /**
     * Three 800 ms pulses with 400 ms gaps.
     */
    private static final long GOAL_DOUBLED_PATTERN[] = new long[] {
            0, 800, 400, 800, 400, 800, 400
    };
    private static final long GOAL_TRIPPLED_PATTERN[] = new long[] {
            0, 800, 400, 800, 400, 800, 400
    };
    private Context mContext;
    private Handler mBackgroundHandler;

    private HapticFeedback(Context context) {
        mContext = context;
        HandlerThread bgThread = new HandlerThread("Haptic-Background", Process.THREAD_PRIORITY_BACKGROUND);
        bgThread.start();
        mBackgroundHandler = new Handler(bgThread.getLooper());
    }

    /**
     * Only the first caller's context is kept; later contexts are ignored.
     */
    public static synchronized HapticFeedback getInstance(Context context) {
        if (sHapticFeedback == null) {
            sHapticFeedback = new HapticFeedback(context);
        }
        return sHapticFeedback;
    }

    private void vibrate(long[] pattern) {
        if (pattern != null) {
            Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            // Repeat index -1 plays the pattern once; a null pattern is skipped above, so no call
            // is made.
            v.vibrate(pattern, -1);
        }
    }

    private void vibrate(long duration) {
        Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(duration);
    }

    public void vibrateTipsShown() {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                vibrate(250);
            }
        });
    }

    public void vibrateWhileWorkoutStateChanged(final SessionState state) {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // INIT plays the start pattern and CAPTURING the resume pattern, while STOPPED and
                // COMPLETED both give a single one-second pulse; other states do nothing.
                switch (state) {
                    case INIT:
                        vibrate(START_PATTERN);
                        break;
                    case PAUSED:
                        vibrate(PAUSE_PATTERN);
                        break;
                    case CAPTURING:
                        vibrate(RESUME_PATTERN);
                        break;
                    case STOPPED:
                        vibrate(1000);
                        break;
                    case COMPLETED:
                        vibrate(1000);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public void vibrateForLapCompleted() {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                vibrate(200);
            }
        });
    }

    public void vibrateForGoalReached(final int goalType) {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // Goal types 1 to 4 pick the half, reached, doubled and tripled patterns; any
                // other value leaves pattern null, so nothing vibrates.
                long[] pattern = null;
                if (goalType == 1) {
                    pattern = GOAL_HALF_PATTERN;
                } else if (goalType == 2) {
                    pattern = GOAL_REACHED_PATTERN;
                } else if (goalType == 3) {
                    pattern = GOAL_DOUBLED_PATTERN;
                } else if (goalType == 4) {
                    pattern = GOAL_TRIPPLED_PATTERN;
                }
                vibrate(pattern);
            }
        });
    }
}
