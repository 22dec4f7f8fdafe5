// Stand-in for Google Play services' PutDataRequest (not served here): a path and the bytes to put there.
package com.google.android.gms.wearable;

public class PutDataRequest {
    final String mPath;
    final byte[] mData;

    PutDataRequest(String path, byte[] data) {
        mPath = path;
        mData = data;
    }
}
