// Stand-in for Google Play services' Node (not served here): a device (a run) of the data layer.
package com.google.android.gms.wearable;

public class Node {
    private final String mId;

    Node(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
