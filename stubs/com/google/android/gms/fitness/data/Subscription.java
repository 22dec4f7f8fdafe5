// Stand-in for Google Play services' fitness Subscription (not served here): a data type being recorded.
package com.google.android.gms.fitness.data;

public class Subscription {
    private final DataType mDataType;

    public Subscription(DataType dataType) {
        mDataType = dataType;
    }

    public DataType getDataType() {
        return mDataType;
    }
}
