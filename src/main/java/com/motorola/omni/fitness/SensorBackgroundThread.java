/*
 * Runs sensor registration and unregistration on one dedicated background-priority HandlerThread.
 * The calls therefore leave the caller's thread and execute one at a time, in the order they were
 * posted. A single instance is created lazily and keeps the Context passed on that first call.
 */
package com.motorola.omni.fitness;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

public class SensorBackgroundThread {

    private static final String TAG = SensorBackgroundThread.class.getSimpleName();

    private static SensorBackgroundThread sBackThread = null;
    private Handler mBackgroundHandler;
    private Context mContext;

    private SensorBackgroundThread(Context ctx) {
        HandlerThread backThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        backThread.start();
        mBackgroundHandler = new Handler(backThread.getLooper());
        mContext = ctx;
    }

    public static synchronized SensorBackgroundThread getInstance(Context ctx) {
        if (sBackThread == null) {
            // Later calls ignore their ctx argument and return the existing instance with its
            // original Context.
            sBackThread = new SensorBackgroundThread(ctx);
        }
        return sBackThread;
    }

    public void registerAllSensors(final WorkoutSession.SessionSensorEventListener sensorListener) {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                WorkoutSessionUtils.registerAllSensors(mContext, sensorListener);
            }
        });
    }

    public void unregisterAllSensors(final WorkoutSession.SessionSensorEventListener sensorListener) {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // The null check runs inside the posted task, so a null listener still posts a
                // task that does nothing.
                if (sensorListener != null) {
                    WorkoutSessionUtils.unregisterSensor(mContext, sensorListener);
                }
            }
        });
    }
}
