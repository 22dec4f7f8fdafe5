/*
 * Turns Android sensor events into updates on one WorkoutActiveData object, which callers read
 * through getSensorData. Heart-rate events set only the heart rate. Vendor pedometer events copy
 * steps, distance, calories and healthy minutes from fixed value indexes, and stamp both the
 * wall-clock receive time and the event's own timestamp. Each event overwrites the previous values
 * in place.
 */
package com.motorola.omni.fitness;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class WorkoutSensorEventListener implements SensorEventListener {

    private static final String TAG = WorkoutSensorEventListener.class.getSimpleName();

    /**
     * A single object is updated on every event, so the reference returned by getSensorData always
     * reflects the latest readings.
     */
    private WorkoutActiveData sensorData = new WorkoutActiveData();;

    public WorkoutActiveData getSensorData() {
        return sensorData;
    }

    public void onSensorChanged(SensorEvent event) {

        switch (event.sensor.getType()) {
            case Sensor.TYPE_HEART_RATE:
                // The cast truncates, e.g. 72.9 becomes 72.
                int hr = (int)event.values[0];
                sensorData.setHeartRate(hr);
                break;
            // Vendor pedometer sensor type
            case 65537:
                // Requires the event to carry at least seven values, since index 6 is read below.
                float steps = event.values[0];;
                float sensorLastDistance = event.values[1];
                float sensorLastCalories = event.values[6];
                float sensorLastTotalCals = event.values[4];
                float healthyMinutes = event.values[5];

                // Wall-clock receive time is stored alongside event.timestamp, which comes from
                // the sensor event's own clock.
                sensorData.setReceivedTime(System.currentTimeMillis());
                sensorData.setSteps(steps);
                sensorData.setDistance(sensorLastDistance);
                sensorData.setRawSensorDistance(sensorLastDistance);
                sensorData.setSensorActiveCalories(sensorLastCalories);
                sensorData.setSensorTotalCals(sensorLastTotalCals);
                // The derived active and total calories are reset to 0.0 while the raw sensor
                // figures go to their own setters.
                sensorData.setActiveCalories(0.0);
                sensorData.setTotalCals(0.0);
                sensorData.setHealthyMinutes(healthyMinutes);
                sensorData.setEventTimestamp(event.timestamp);
            default:
                break;
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
