/*
 * Holds the options bundle attached to a subscribe message: create() starts with a 2000 ms
 * interval, and setIntervalMillis overwrites that single key and returns this for chaining.
 */
package com.google.android.clockwork.sogou;

import android.os.Bundle;

/**  A set of preferences for the location service. */
public class LocationRequest {
    private Bundle mBundle = new Bundle();

    private LocationRequest() {
        setIntervalMillis(2000);
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setIntervalMillis(int intervalMillis) {
        mBundle.putInt("UPDATE_FREQUENCY_MILLIS", intervalMillis);
        return this;
    }

    /**
     * Returns the internal bundle itself; ListenerHandler attaches it to each subscribe message.
     */
    Bundle asBundle() {
        return mBundle;
    }

    @Override
    public String toString() {
        return mBundle.toString();
    }
}
