// Stand-in for Google Play services' fitness DataPoint (not served here): a time or interval with field values.
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DataPoint {

    public static class Value {
        private float mValue;

        public void setFloat(float value) {
            mValue = value;
        }
    }

    private long mStartMillis;
    private long mEndMillis;
    private final Map<Field, Value> mValues = new HashMap<Field, Value>();

    DataPoint() {
    }

    public DataPoint setTimestamp(long timestamp, TimeUnit unit) {
        mStartMillis = mEndMillis = unit.toMillis(timestamp);
        return this;
    }

    public DataPoint setTimeInterval(long start, long end, TimeUnit unit) {
        mStartMillis = unit.toMillis(start);
        mEndMillis = unit.toMillis(end);
        return this;
    }

    /**
     * Any field gets a value here, made on first use; Play services throws for a field outside the
     * point's data type.
     */
    public Value getValue(Field field) {
        Value value = mValues.get(field);
        if (value == null) {
            value = new Value();
            mValues.put(field, value);
        }
        return value;
    }
}
