package com.motorola.omni.fitness;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.motorola.omni.Database;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The watch as the workout tests need it: fresh workout singletons, its step and heart-rate sensors. */
public class WorkoutWatch {
    private final ShadowSensorManager mSensors;
    private final Sensor mPedometer = ShadowSensor.newInstance(65537);
    private final Sensor mHeartRate = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);
    private long mEventTime;
    private int mSteps = 1000;
    private int mMeters = 800;

    /** stepCalibration adds the step adjustment sensor, which turns on the distance calibration. */
    public WorkoutWatch(Application app, boolean stepCalibration) {
        // these singletons outlive a test's application
        ReflectionHelpers.setStaticField(WorkoutManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkoutBackupRestore.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SensorBackgroundThread.class, "sBackThread", null);
        ReflectionHelpers.setStaticField(Calibration.class, "mInstance", null);
        ReflectionHelpers.setStaticField(GPSLocationListener.class, "sGPSLocationListener", null);
        ReflectionHelpers.setStaticField(Database.class, "sSelf", null);
        SamplingFrequency.clear();
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        mSensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        mSensors.addSensor(mPedometer);
        mSensors.addSensor(mHeartRate);
        if (stepCalibration) {
            mSensors.addSensor(ShadowSensor.newInstance(65546));
        }
    }

    /** A pedometer reading of these running totals, the walk/run activity (0 = still) and the cadence. */
    public void steps(int steps, int meters, int activity, int cadence) {
        mSteps = steps;
        mMeters = meters;
        mEventTime += 1000000000L;
        mSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mPedometer)
                .setTimestamp(mEventTime)
                .setValues(new float[] {steps, meters, 0, activity, steps / 10, 0, steps / 20, cadence, 12000})
                .build());
    }

    /** Walks (cadence 180) for the given seconds, with a step reading and a heart rate each second. */
    public void run(int seconds, int metersPerSecond, int bpm) {
        for (int i = 0; i < seconds; i++) {
            steps(mSteps + 3, mMeters + metersPerSecond, 1, 180);
            mSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mHeartRate)
                    .setTimestamp(mEventTime).setValues(new float[] {bpm}).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Stands still for the given seconds: the same totals each second. */
    public void stand(int seconds) {
        for (int i = 0; i < seconds; i++) {
            steps(mSteps, mMeters, 0, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    public int steps() {
        return mSteps;
    }

    /** Lets the sensor and workout threads finish and the main thread handle what they posted. */
    public static void settle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }
}
