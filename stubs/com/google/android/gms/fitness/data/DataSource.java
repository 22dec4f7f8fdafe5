// Stand-in for Google Play services' fitness DataSource (not served here): who produced a data set, and its type.
package com.google.android.gms.fitness.data;

import android.content.Context;

public class DataSource {
    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;

    private String mPackageName;
    private DataType mDataType;
    private String mName;
    private int mType;

    public DataType getDataType() {
        return mDataType;
    }

    public static class Builder {
        private final DataSource mSource = new DataSource();

        public Builder setAppPackageName(Context context) {
            return setAppPackageName(context.getPackageName());
        }

        public Builder setAppPackageName(String packageName) {
            mSource.mPackageName = packageName;
            return this;
        }

        public Builder setDataType(DataType dataType) {
            mSource.mDataType = dataType;
            return this;
        }

        public Builder setName(String name) {
            mSource.mName = name;
            return this;
        }

        public Builder setType(int type) {
            mSource.mType = type;
            return this;
        }

        /**
         * Returns the one object built on, unchecked; Play services requires the data type and
         * source type to be set.
         */
        public DataSource build() {
            return mSource;
        }
    }
}
