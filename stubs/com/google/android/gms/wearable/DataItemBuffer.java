// Stand-in for Google Play services' DataItemBuffer (not served here): the data items a query found.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Status;

import java.util.List;

public class DataItemBuffer {
    private final List<DataItem> mItems;

    DataItemBuffer(List<DataItem> items) {
        mItems = items;
    }

    public Status getStatus() {
        return new Status(0);
    }

    public int getCount() {
        return mItems.size();
    }

    public DataItem get(int index) {
        return mItems.get(index);
    }

    public void release() {
    }
}
