// Stand-in for Google Play services' fitness DataType (not served here): a named kind of fitness data.
package com.google.android.gms.fitness.data;

public class DataType {
    public static final DataType TYPE_HEART_RATE_BPM = new DataType("com.google.heart_rate.bpm");
    public static final DataType TYPE_CALORIES_EXPENDED = new DataType("com.google.calories.expended");
    public static final DataType TYPE_DISTANCE_DELTA = new DataType("com.google.distance.delta");
    public static final DataType TYPE_HEIGHT = new DataType("com.google.height");
    public static final DataType TYPE_WEIGHT = new DataType("com.google.weight");
    public static final DataType TYPE_LOCATION_TRACK = new DataType("com.google.location.track");
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta");
    public static final DataType AGGREGATE_HEART_RATE_SUMMARY = new DataType("com.google.heart_rate.summary");

    /**
     * Only a name is kept; Play services data types also list their fields.
     */
    private final String mName;

    private DataType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
