// Stand-in for Google Play services' fitness Field (not served here): a named value of a data point.
package com.google.android.gms.fitness.data;

public class Field {
    public static final Field FIELD_BPM = new Field("bpm");
    public static final Field FIELD_CALORIES = new Field("calories");
    public static final Field FIELD_DISTANCE = new Field("distance");
    public static final Field FIELD_HEIGHT = new Field("height");
    public static final Field FIELD_WEIGHT = new Field("weight");
    public static final Field FIELD_LATITUDE = new Field("latitude");
    public static final Field FIELD_LONGITUDE = new Field("longitude");
    public static final Field FIELD_ACCURACY = new Field("accuracy");
    public static final Field FIELD_AVERAGE = new Field("average");
    public static final Field FIELD_MAX = new Field("max");
    public static final Field FIELD_MIN = new Field("min");

    /**
     * Only the name is kept, without the value format Play services fields carry.
     */
    final String mName;

    private Field(String name) {
        mName = name;
    }
}
