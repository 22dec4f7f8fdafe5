// Stand-in for Google Play services' fused location provider (not served here): hands on to Android's LocationManager
// (GPS for PRIORITY_HIGH_ACCURACY, the network provider otherwise); updates come on the calling thread's looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> mListeners =
                new HashMap<LocationListener, android.location.LocationListener>();

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        /**
         * Takes the newest last-known fix from enabled LocationManager providers; the public call
         * returns the fused provider's own last location.
         */
        public Location getLastLocation(GoogleApiClient client) {
            Location last = null;
            for (String provider : manager(client).getProviders(true)) {
                Location location = manager(client).getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            return last;
        }

        public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client,
                LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            // High accuracy maps to GPS and every other priority to the network provider; the
            // public fused provider blends sources itself.
            String provider = request.mPriority == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            try {
                manager(client).requestLocationUpdates(provider, request.mInterval, request.mSmallestDisplacement,
                        forward, Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
            } catch (RuntimeException e) {
                return new PendingResult<Status>(new Status(8, e.toString()));
            }
            mListeners.put(listener, forward);
            return new PendingResult<Status>(new Status(0));
        }

        public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = mListeners.remove(listener);
            if (forward != null) {
                manager(client).removeUpdates(forward);
            }
            return new PendingResult<Status>(new Status(0));
        }
    }
}
