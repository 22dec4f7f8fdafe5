package com.google.android.clockwork.sogou;

/**
 * Receives what SgLocationClient gets from the location service for a listener's request.
 */
public interface SgLocationListener {
    void onLocationChanged(LocationInfo location);

    void onLocationError(int errorCode, String errorMessage);
}
