// Stand-in for Google Play services' DataItem (not served here): the bytes a node put under a path; uri wear://<node><path>.
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {
    final String mNode;
    final String mPath;
    final byte[] mData;

    DataItem(String node, String path, byte[] data) {
        mNode = node;
        mPath = path;
        mData = data;
    }

    public Uri getUri() {
        return new Uri.Builder().scheme("wear").authority(mNode).path(mPath).build();
    }
}
