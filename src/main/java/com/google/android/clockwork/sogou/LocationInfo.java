/*
 * Wraps a Bundle sent by the location service and reads typed fields from it, each getter giving
 * zero when its key is absent. Instances come only from fromBundle, which keeps the given bundle
 * reference rather than building a new one.
 */
package com.google.android.clockwork.sogou;

import android.os.Bundle;

/** An immutable snapshot of location information. */
public class LocationInfo {
    private final Bundle mBundle;

    private LocationInfo(Bundle bundle) {
        mBundle = bundle;
    }

    public double getLatitude() {
        return mBundle.getDouble("latitude", 0.0);
    }

    public double getLongitude() {
        return mBundle.getDouble("longitude", 0.0);
    }

    public double getAltitude() {
        return mBundle.getDouble("altitude", 0.0);
    }

    public float getAccuracy() {
        return mBundle.getFloat("accuracy", 0.0f);
    }

    public float getSpeed() {
        return mBundle.getFloat("speed", 0.0f);
    }

    public float getBearing() {
        return mBundle.getFloat("bearing", 0.0f);
    }

    /**
     * Read as a long; SogouLocationListener passes it unchanged to Location.setTime.
     */
    public long getCreateTime() {
        return mBundle.getLong("create_time", 0L);
    }

    static LocationInfo fromBundle(Bundle bundle) {
        return new LocationInfo(bundle);
    }

    @Override
    public String toString() {
        return mBundle.toString();
    }
}
