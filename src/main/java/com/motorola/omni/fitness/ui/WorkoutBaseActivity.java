/*
 * Keeps the window awake with FLAG_KEEP_SCREEN_ON for a limited time. The timer is restarted on
 * start and on every touch-down. A delayed Runnable on mHandler clears the flag when time runs
 * out, and onStop removes that Runnable and clears the flag itself. mHandler is created in
 * onCreate, so keepScreenOn must not run earlier.
 */
package com.motorola.omni.fitness.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.motorola.omni.PermissionsCompliantActivity;

/**
 * Defines an activity which would take the responsibility to keep the screen on.
 */
public abstract class WorkoutBaseActivity extends PermissionsCompliantActivity {
    private static final String TAG = WorkoutBaseActivity.class.getSimpleName();
    // Screen on timeout runnable
    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
    }

    @Override
    protected void onStart() {
        super.onStart();
        keepScreenOn();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the callback stops a pending timeout from running after the activity has
        // stopped.
        mHandler.removeCallbacks(mRunnable);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Keep the screen on for two minutes.
     */
    protected void keepScreenOn() {
        // Removing the pending Runnable first leaves a single timeout, so each call restarts the
        // 120000 ms countdown; e.g. a touch 90 s after start moves the timeout to 210 s.
        mHandler.removeCallbacks(mRunnable);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mHandler.postDelayed(mRunnable, 60 * 2 * 1000);
    }

    /**
     * Keep the screen on for the given time.
     *
     * @param time ms.
     */
    protected void keepScreenOn(int time) {
        // Same restart as above, with the caller's delay in milliseconds.
        mHandler.removeCallbacks(mRunnable);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mHandler.postDelayed(mRunnable, time);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN restarts the timer; moves and lifts don't, and every event is still
        // dispatched normally.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                keepScreenOn();
                return super.dispatchTouchEvent(event);
            default:
                return super.dispatchTouchEvent(event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
