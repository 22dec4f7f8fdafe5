// Stand-in for Google Play services' fitness DataSet (not served here): the data points of one data source.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

public class DataSet {
    private final DataSource mSource;
    private final List<DataPoint> mPoints = new ArrayList<DataPoint>();

    public DataSet(DataSource source) {
        mSource = source;
    }

    public static DataSet create(DataSource source) {
        return new DataSet(source);
    }

    public DataType getDataType() {
        return mSource.getDataType();
    }

    public DataPoint createDataPoint() {
        return new DataPoint();
    }

    public void add(DataPoint point) {
        mPoints.add(point);
    }

    public List<DataPoint> getDataPoints() {
        return mPoints;
    }
}
