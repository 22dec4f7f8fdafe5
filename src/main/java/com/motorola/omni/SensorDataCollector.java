/*
 * Defines a sensor collector that starts and stops collection by SensorType and reports updates to
 * a single callback. Each update is given as a path plus start and end values.
 */
package com.motorola.omni;

public interface SensorDataCollector {
    enum SensorType {PEDOMETER, PASSIVE_HR, ALL}

    void registerSensor(SensorType type);
    void unregisterSensor(SensorType type);
    void setDataCallback(DataUpdateCallback callback);

    public interface DataUpdateCallback {
        void onDataUpdated(SensorType type, String path, long start, long end);
    }
}
