// Stand-in for Google Play services' CameraUpdateFactory (not served here): a camera fitted to bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {

    public static class CameraUpdate {
        final LatLngBounds mBounds;
        final int mPadding;

        CameraUpdate(LatLngBounds bounds, int padding) {
            mBounds = bounds;
            mPadding = padding;
        }
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds, padding);
    }
}
