// Stand-in for Google Play services' DataMapItem (not served here): a data item read as a DataMap.
package com.google.android.gms.wearable;

public class DataMapItem {
    private final DataMap mDataMap;

    private DataMapItem(DataMap dataMap) {
        mDataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem item) {
        return new DataMapItem(DataMap.fromByteArray(item.mData));
    }

    public DataMap getDataMap() {
        return mDataMap;
    }
}
