// Stand-in for Google Play services' GoogleMap (not served here): keeps the polylines, markers and camera it is given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    final List<PolylineOptions> mPolylines = new ArrayList<PolylineOptions>();
    final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
    CameraUpdateFactory.CameraUpdate mCamera;
    private final UiSettings mUiSettings = new UiSettings();

    GoogleMap() {
    }

    public void addPolyline(PolylineOptions options) {
        mPolylines.add(options);
    }

    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
    }

    public void moveCamera(CameraUpdateFactory.CameraUpdate update) {
        mCamera = update;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }
}
