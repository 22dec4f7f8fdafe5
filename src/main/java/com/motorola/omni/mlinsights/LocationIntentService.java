package com.motorola.omni.mlinsights;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * IntentService class that is responsible for fetching the location information and broadcast it
 * locally.
 */
@SuppressLint("MissingPermission")
public class LocationIntentService extends IntentService implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String LOGTAG = LocationIntentService.class.getSimpleName();

    /**
     * A fix is wanted about every 30 s, but fixes requested by other apps may be delivered as
     * often as every 3 s.
     */
    private long UPDATE_INTERVAL_MS = 30000;
    private long FASTEST_INTERVAL_MS = 3000;

    /**
     * A stored fix older than this counts as stale: 15 * 60 * 1000 = 900000 ms.
     */
    private static final long LOCATION_TIME_THRESHOLD = 15 * 60 * 1000; //15 minutes

    private GoogleApiClient mLocationGoogleApiClient;
    private LocationRequest mLocationRequest;

    private Location mLastLocation;
    /**
     * Starting at 0 makes the age check report stale until a first fix has been stored.
     */
    private Long mLastUpdateTime = 0L;
    private double mLatitude;
    private double mLongitude;

    public LocationIntentService() {
        super(LocationIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // connect() returns at once; the location work and cleanup happen later in onConnected, or
        // cleanup runs in onConnectionFailed.
        buildGoogleApiClient();
        stopTracking();
    }

    /**
     * get a LocationRequest to set up the parameters for location updates
     */
    protected void createLocationRequest() {
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_LOW_POWER)
                .setInterval(UPDATE_INTERVAL_MS)
                .setFastestInterval(FASTEST_INTERVAL_MS);
    }

    /**
     * requests location updates.
     * If changes are adequately in location, callback is called with updated values.
     */
    private void requestLocationUpdates() {
        // get location info using FusedLocationApi which periodically updates location.
        createLocationRequest();
        LocationServices.FusedLocationApi.requestLocationUpdates(mLocationGoogleApiClient,
                mLocationRequest, this).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                // This status reports whether the update request was registered, not whether a new
                // fix arrived, so only an already stored fix is copied here.
                if (status.getStatus().isSuccess()) {
                    if (mLastLocation != null) {
                        updateCurrentLocation(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                    }
                } else {
                    Log.e(LOGTAG,"Failed in requesting location updates, "
                        + "status code: "
                        + status.getStatusCode() + ", message: " + status.getStatusMessage());
                }
            }
        });
    }

    /**
     * Every caller stores mLastLocation, so the stamp is that fix's own time and staleness is the
     * age of the fix.
     */
    private void updateCurrentLocation(double latitude, double longitude) {
        mLongitude = longitude;
        mLatitude = latitude;
        mLastUpdateTime = mLastLocation.getTime();
    }

    /*
     * Explicitly send broadcast using Local Broadcast Manager so that only receivers
     * inside this app would be able to receive this broadcast.
     */
    private void sendLocationData() {
        // Receivers match on this action string and read EXTRA_LOCATION_DATA_STATUS, latitude and
        // longitude from it.
        Intent locationDataIntent = new Intent("com.motorola.omni.mlsurveys.action_location_service_broadcast");
        if (mLastLocation != null) {
            locationDataIntent.putExtra("EXTRA_LOCATION_DATA_STATUS", true);

            if (isLastKnownLocationOld(mLastUpdateTime, LOCATION_TIME_THRESHOLD)) {

                requestLocationUpdates();

                if (isLastKnownLocationOld(mLastUpdateTime, LOCATION_TIME_THRESHOLD)) {
                    locationDataIntent.putExtra("EXTRA_LOCATION_DATA_STATUS", false);
                }
            }

            // Coordinates are cut toward zero to at most two decimals, e.g. 41.8789 -> "41.87" and
            // -87.6359 -> "-87.63", and trailing zeros are dropped (41.80 -> "41.8"). The decimal
            // separator follows the default locale.
            DecimalFormat df = new DecimalFormat("#.##");
            df.setRoundingMode(RoundingMode.DOWN);
            locationDataIntent.putExtra("latitude", df.format(mLatitude));
            locationDataIntent.putExtra("longitude", df.format(mLongitude));
        } else {
            locationDataIntent.putExtra("EXTRA_LOCATION_DATA_STATUS", false);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(locationDataIntent);
    }

    protected synchronized void buildGoogleApiClient() {
        mLocationGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
        mLocationGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        obtainLocationInfo();
    }

    /**
     * Called only after a successful connect. getLastLocation gives null when no fix is cached; a
     * broadcast is still sent, with status false.
     */
    private void obtainLocationInfo() {
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationGoogleApiClient);
        if (mLastLocation != null) {
            updateCurrentLocation(mLastLocation.getLatitude(), mLastLocation.getLongitude());
        } else {
            Log.e(LOGTAG, "Error in getting last known location ");
        }
        sendLocationData();
        stopTracking();
        cleanUpGoogleApiData();
    }

    /**
     * Suspension and failure both drop the client, so a later stopTracking finds a null field and
     * does nothing.
     */
    @Override
    public void onConnectionSuspended(int i) {
        cleanUpGoogleApiData();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        cleanUpGoogleApiData();
    }

    /*
     * Clean up Google API Client related data.
     */
    private void cleanUpGoogleApiData() {
        Log.e(LOGTAG, "cleanup api client");
        if (mLocationGoogleApiClient != null && mLocationGoogleApiClient.isConnected()) {
            mLocationGoogleApiClient.disconnect();
        }
        mLocationGoogleApiClient = null;
    }

    /**
     * In response to a request for location updates, this callback is called every
     * {@link #UPDATE_INTERVAL_MS} milliseconds
     */
    @Override
    public void onLocationChanged(Location location) {
        // Keeps mLastLocation and the stored coordinates in step, so the next broadcast reports
        // this fix.
        mLastLocation = location;
        updateCurrentLocation(location.getLatitude(), location.getLongitude());
    }

    /**
     * remove location updates
     */
    public void stopTracking() {
        // Skipped when the client is null or not connected.
        if (mLocationGoogleApiClient != null && mLocationGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mLocationGoogleApiClient, this);
        }
    }

    /*
     * Determine if timeStamp is more than thresholdMs older than current system time.
     * @return true if timeStamp is more than thresholdMs ago, false otherwise.
     */
    private boolean isLastKnownLocationOld(long timeStamp, long thresholdMs) {
        long now = System.currentTimeMillis();
        // Strictly greater: a timestamp exactly thresholdMs old still counts as fresh. With
        // timeStamp 0, the result is true for any current clock.
        return now - timeStamp > thresholdMs;
    }
}
