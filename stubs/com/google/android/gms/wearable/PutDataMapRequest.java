// Stand-in for Google Play services' PutDataMapRequest (not served here): a DataMap to put under a path.
package com.google.android.gms.wearable;

public class PutDataMapRequest {
    private final String mPath;
    private final DataMap mDataMap = new DataMap();

    private PutDataMapRequest(String path) {
        mPath = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return mDataMap;
    }

    /** Every put reaches the shared folder at once, so urgency changes nothing here. */
    public PutDataMapRequest setUrgent() {
        return this;
    }

    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(mPath, mDataMap.toByteArray());
    }
}
