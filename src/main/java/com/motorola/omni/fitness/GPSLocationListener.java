/*
 * Gathers location fixes for a fitness session from one of two sources and passes them to a
 * collector, kept as one shared instance created through getInstance. When location mode is on, a
 * looper thread takes GPS-provider updates from LocationManager, and a check three minutes later
 * switches to the fused provider of a GoogleApiClient if no fix has come in. When location mode is
 * off, the fused provider is used from the start, with updates requested on a second looper thread
 * once the client connects. The first fix goes to a one-shot connected listener and later fixes go
 * to the collector. stopLocationUpdates tears down both threads, the handler, the wake lock and
 * the client; debug builds also log GPS satellite status on a third looper thread.
 */
package com.motorola.omni.fitness;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.Wearable;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.debug.LogManager;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

@SuppressLint("MissingPermission")
public class GPSLocationListener implements
        GpsStatus.Listener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static final String TAG = GPSLocationListener.class
            .getSimpleName();
    /**
     * Shared instance, replaced or cleared by getInstance and by mGpsStopRunnable under the class
     * lock.
     */
    private static GPSLocationListener sGPSLocationListener;
    private GoogleApiClient mGoogleApiClient;
    private boolean mIsGoogleLocConnected = false;
    private PowerManager.WakeLock mWakeLock;
    private LocationListenerThread mGpsThread;
    private Handler mHandler = null;
    private Context mContext;
    private GPSLocationCollector mGPSLocationCollector;
    private GPSConnectedCallbackListener mGPSConnectedListener;
    private GPSLostCallbackListener mGPSLossListener;
    private LocationManager mGPSReceiver;
    private Looper mGpsStatusLopper;
    private int mTimeToFirstFix = 0;
    private boolean mLocManagerUpdates = false;
    private LocationManagerTh mLocManagerTh;
    /**
     * 1 while the LocationManager source is in use, 0 once the fused provider is chosen, either at
     * construction or by the three-minute check.
     */
    private int isGpsFromWatchorPhone = 1;
    private boolean mIsInResolution;

    public void setGPSConnectedListener(GPSConnectedCallbackListener listener) {
        mGPSConnectedListener = listener;
    }

    public interface GPSConnectedCallbackListener {
        void onGPSConnected();
    }

    public interface GPSLostCallbackListener {
        void onGPSLost();

        void onGPSAcquired();
    }

    public void setGPSLostCallbackListener(GPSLostCallbackListener listener) {
        mGPSLossListener = listener;
        // The collector may be set before or after this listener, so the loss listener is handed
        // on here when a collector already exists.
        if (mGPSLocationCollector != null) {
            mGPSLocationCollector.setGPSLostListener(mGPSLossListener);
        }
    }

    public void setGPSCollector(GPSLocationCollector collector) {
        mGPSLocationCollector = collector;
    }

    /**
     * Field initializers have already built the runnables and mLocationListener, so the handler
     * posts below can use them.
     */
    private GPSLocationListener(Context context) {
        stopLocationUpdates();
        mContext = context;
        // The Handler binds to the looper of the thread calling getInstance, so the delayed
        // runnables run on that thread and it must have a looper.
        mHandler = new Handler();
        if ((GpsLocationUtils.getInstance().isLocationOff(mContext))) {
            //Use google api to get location if location mode is off.
            connectGoogleLocClient(context);
            isGpsFromWatchorPhone = 0;
        } else {
            isGpsFromWatchorPhone = 1;
            //Set location manager for 3 minutes.
            if (mLocManagerTh == null) {
                mLocManagerTh = new LocationManagerTh();
                mLocManagerTh.start();
                if (mHandler != null) {
                    // After 180000 ms (three minutes), mLocManagerRunnable checks whether any
                    // LocationManager fix arrived and otherwise falls back to the fused provider.
                    mHandler.postDelayed(mLocManagerRunnable, 180000L);
                }
            }
        }
        // Satellite status is only logged on debug builds; stopLocationUpdates checks the same
        // flag when unregistering.
        if (CommonUtils.isDebugBuild() && mGPSReceiver == null) {
            mGPSReceiver = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            registerGpsStatusUpdates();
        }
    }

    /**
     * With newInstance true, the old instance is stopped and a fresh one is built; with false, an
     * existing instance is returned and one is built only if none exists.
     */
    public static synchronized GPSLocationListener getInstance(boolean newInstance,
                                                               Context context) {
        if (newInstance) {
            if (sGPSLocationListener != null) {
                sGPSLocationListener.stopLocationUpdates();
            }
            sGPSLocationListener = null;
        } else if (sGPSLocationListener != null) {
            return sGPSLocationListener;
        }
        sGPSLocationListener = new GPSLocationListener(context);
        return sGPSLocationListener;
    }

    public int getisGpsFromWatchorPhone() {
        return isGpsFromWatchorPhone;
    }

    /**
     * Releasing any held lock first means repeated calls hold at most one partial wake lock, which
     * keeps the CPU running until the delayed stop; stopLocationUpdates releases it.
     */
    private synchronized void acquireWakelock() {
        if (mWakeLock != null) {
            mWakeLock.release();
        }
        PowerManager pm = (PowerManager) mContext
                .getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mWakeLock.acquire();
    }

    private synchronized void releaseWakelock() {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    private void connectGoogleLocClient(Context context) {
        // The client is built once and kept after disconnect, so later calls only reconnect the
        // same object.
        if (mGoogleApiClient == null) {
            // Create the GoogleApiClient object
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            mGoogleApiClient.connect();
        } else {
            if (!mGoogleApiClient.isConnected()
                    || !mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * GooglePlayServices callback
     */
    @Override
    public void onConnected(Bundle arg0) {
        Log.i(TAG, "GoogleApiClient onConnected thread");
        mIsGoogleLocConnected = true;
        // Start thread to get gps updates.
        if (mGpsThread == null) {
            mGpsThread = new LocationListenerThread(this, mGoogleApiClient);
            mGpsThread.start();
        }
    }

    public void startLocationUpdates(Context context, long startTime) {
        Log.i(TAG, "startLocationUpdates");
        //Set the start time on the collector.
        if (mGPSLocationCollector != null) {
            mGPSLocationCollector.setStartTime(startTime);
        }
        //Dont use location manager if the phone is in location mode off.
        if (!useLocationManager()) {
            //Add check here if the google client is not connected - connect again.
            if (!mIsGoogleLocConnected) {
                connectGoogleLocClient(context);
            }
        } else {
            //Start even here.
            if (mLocManagerTh == null) {
                mLocManagerTh = new LocationManagerTh();
                mLocManagerTh.start();
            }
        }
    }

    /*
        Listen for mLocationListener updates.
        Use location manager if the phone is not in location mode off.
    */
    private android.location.LocationListener mLocationListener = new android.location.LocationListener() {
        // Runs on the LocationManagerTh looper; setting mLocManagerUpdates tells the three-minute
        // check that this source works.
        @Override
        public void onLocationChanged(Location location) {
            mLocManagerUpdates = true;
            locChanged(location);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "GoogleApiClient connection suspended");
        // Reconnects the same client; onConnected then starts a new listener thread only if the
        // old one was cleared.
        retryConnecting();
    }

    @Override
    public void onLocationChanged(Location location) {
        locChanged(location);
    }

    /**
     * Posted once from the constructor; if no LocationManager fix arrived in three minutes it
     * cancels that thread, marks the source as 0 and connects the fused client.
     */
    private Runnable mLocManagerRunnable = new Runnable() {

        @Override
        public void run() {
            if (!mLocManagerUpdates) {
                isGpsFromWatchorPhone = 0;
                if (mLocManagerTh != null) {
                    //remove the callback and set th to null
                    mLocManagerTh.cancel();
                    mLocManagerTh = null;
                }
                //set the google client if no location manager updates
                connectGoogleLocClient(mContext);
            }
        }
    };

    //Called for location updates from location manager and google services.
    private void locChanged(Location location) {
        //Notify the connected listener once, otherwise pass the location to the collector.
        GPSConnectedCallbackListener connectedListener = mGPSConnectedListener;
        // The first fix after a connected listener is set only fires that callback and is not
        // passed to the collector; clearing the field makes later fixes reach the collector.
        if (connectedListener != null) {
            connectedListener.onGPSConnected();
            mGPSConnectedListener = null;
        } else if (mGPSLocationCollector != null) {
            mGPSLocationCollector.addAndProcessLocation(location);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i(TAG, "GoogleApiClient connection failed: " + result.toString());
        // A failed connection stops everything, including nulling the handler, so a new instance
        // is needed to restart.
        stopLocationUpdates();
    }

    /**
     * Try connecting to the API client.
     */
    private void retryConnecting() {
        mIsInResolution = false;
        if (mGoogleApiClient != null && (!mGoogleApiClient.isConnecting())) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Each step checks for null, so this can run repeatedly and even from the constructor, before
     * any state exists.
     */
    public void stopLocationUpdates() {
        Log.i(TAG, "stopLocationUpdates");
        if (mGpsThread != null) {
            mGpsThread.cancel();
            mGpsThread = null;
        }
        if (mLocManagerTh != null) {
            mLocManagerTh.cancel();
            mLocManagerTh = null;
        }
        if (mGPSLocationCollector != null) {
            //should not stop gps loss runnable on pause
            mGPSLocationCollector.stopGpsLossRunnable();
        }
        //Stop the status listener only on debug builds.
        if (CommonUtils.isDebugBuild()) {
            unregisterGpsStatusUpdates();
        }
        // Once the handler is null, stopGpsAcquisition(false) can no longer post a delayed stop
        // and the pending fallback and stop runnables are removed here.
        if (mHandler != null) {
            mHandler.removeCallbacks(mLocManagerRunnable);
            mHandler.removeCallbacks(mGpsStopRunnable);
            releaseWakelock();
            mHandler = null;
        }
        // The client is only disconnected, not dropped, so connectGoogleLocClient can reuse it.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        mIsGoogleLocConnected = false;
    }

    public void pauseLocationUpdates() {
        Log.i(TAG, "PauseLocationUpdates");
        if (mGPSLocationCollector != null) {
            mGPSLocationCollector.pause();
        }
    }

    public void resumeLocationUpdates() {
        Log.i(TAG, "resumeLocationUpdates");
        //Restart only if the collector is there.
        if (mGPSLocationCollector != null) {
            mGPSLocationCollector.resume();
        }
    }


    /**
     * A thread implementation to listen to location changes.
     */
    static class LocationListenerThread extends Thread {

        /**
         * The outer listener receives the fused updates, and the client passed in is the same
         * object as the outer mGoogleApiClient, so cancel also disconnects that shared client.
         */
        private GPSLocationListener mGoogleGpsListener;
        private GoogleApiClient mLocThGoogleApiClient;
        private Handler mHandler;
        private volatile Looper mLocLooper;
        //Indicate that this thread is cancelled.
        private volatile boolean mCanceled;

        public LocationListenerThread(
                GPSLocationListener locationListener,
                GoogleApiClient googleApiClient) {
            mGoogleGpsListener = locationListener;
            mLocThGoogleApiClient = googleApiClient;
        }

        /**
         * Safe to call before run has set the looper: mCanceled then makes run skip Looper.loop,
         * and otherwise the quit is posted to the looper thread.
         */
        public void cancel() {
            Log.i(TAG, "Cancel Location thread");
            //Remove if requested.
            if (mLocThGoogleApiClient != null && mLocThGoogleApiClient.isConnected()) {
                // Updates are removed before the disconnect, because removal needs a
                // connected client. The looper is then quit on the looper thread itself.
                LocationServices.FusedLocationApi.removeLocationUpdates(mLocThGoogleApiClient, mGoogleGpsListener);
            }
            //Disconnect the client, then quit the looper on the looper thread.
            mLocThGoogleApiClient.disconnect();
            mCanceled = true;
            if (mLocLooper == null) {
                return;
            }
            mHandler = new Handler(mLocLooper);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mLocLooper != null) {
                        try {
                            mLocLooper.quit();
                        } catch (Exception e) {

                        }
                    }
                }
            });
        }

        @Override
        public void run() {
            Log.i(TAG, "run Location thread");
            Looper.prepare();
            resumeRun();
            mLocLooper = Looper.myLooper();
            if (!mCanceled) {
                Looper.loop();
            }
        }

        /**
         * Request fused location updates.
         */
        public void resumeRun() {
            Log.i(TAG, "Resume Location thread");
            try {
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                // The sampling frequency is in seconds; for example 5 gives 5000 ms for both the
                // normal and the fastest interval, so updates are not batched faster than the
                // sampling rate.
                long locUpdateInterval = TimeUnit.SECONDS.toMillis(SamplingFrequency.getInstance().getSamplingFrequency());
                locationRequest.setInterval(locUpdateInterval);
                locationRequest.setFastestInterval(locUpdateInterval);
                // Fixes closer than 2 metres to the last one are not delivered, the same threshold
                // the LocationManager request uses.
                locationRequest.setSmallestDisplacement(2.0F);

                PendingResult<Status> result = LocationServices.FusedLocationApi.requestLocationUpdates(
                        mLocThGoogleApiClient, locationRequest, mGoogleGpsListener);
                result.setResultCallback(new ResultCallback<Status>() {

                    @Override
                    public void onResult(Status result) {
                        if (result.getStatus().isSuccess()) {
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posted by stopGpsAcquisition(false); if a collector was set during the minute the stop is
     * skipped and GPS keeps running.
     */
    private Runnable mGpsStopRunnable = new Runnable() {

        @Override
        public void run() {
            if (mGPSLocationCollector == null) {
                stopLocationUpdates();
                // Clearing the shared instance under the class lock keeps it consistent with the
                // synchronized getInstance.
                synchronized (GPSLocationListener.class) {
                    sGPSLocationListener = null;
                }
            }
        }
    };

    /**
     * With stopNow false the stop waits 60 * 1000 = 60000 ms under a wake lock, and with true it
     * happens at once; either way nothing stops while a collector is attached.
     */
    public void stopGpsAcquisition(boolean stopNow) {
        if (!stopNow) {
            if (mHandler != null) {
                acquireWakelock();
                //stop gps after 1 minute.
                mHandler.postDelayed(mGpsStopRunnable, 60 * 1000);
            }
        } else {
            if (mGPSLocationCollector == null) {
                stopLocationUpdates();
            }
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            // Time to first fix is in milliseconds and divided by 1000 with integer division, so
            // 12500 is logged as 12 sec.
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                logLine("GpsStatus: GPS_EVENT_FIRST_FIX");
                if (mGPSReceiver != null) {
                    GpsStatus gpsStatusForFix = mGPSReceiver.getGpsStatus(null);
                    mTimeToFirstFix = gpsStatusForFix.getTimeToFirstFix();
                    if (mTimeToFirstFix > 0) {
                        logLine("Gps Status: loc time to fix " + gpsStatusForFix.getTimeToFirstFix() / 1000 + " sec");
                    } else {
                        logLine("Gps Status: loc time to fix less than 0" + gpsStatusForFix.getTimeToFirstFix());
                    }
                }
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                logLine("GpsStatus: GPS_EVENT_SATELLITE_STATUS");
                // Every satellite in the current status is logged with its signal, position and
                // whether it was used in the fix.
                if (mGPSReceiver != null) {
                    GpsStatus gpsStatus = mGPSReceiver.getGpsStatus(null);
                    Iterator<GpsSatellite> satelliteIterator = gpsStatus.getSatellites()
                            .iterator();
                    while (satelliteIterator.hasNext()) {
                        GpsSatellite gpsSatellite = satelliteIterator.next();
                        logLine("GpsStatus: Satellite Prn:"
                                + gpsSatellite.getPrn() + " used in fix:"
                                + gpsSatellite.usedInFix() + " Snr:"
                                + (int) gpsSatellite.getSnr() + " Azimuth:"
                                + (int) gpsSatellite.getAzimuth() + " Elevation:"
                                + (int) gpsSatellite.getElevation()
                                + " hasAlmanac:" + gpsSatellite.hasAlmanac()
                                + " hasEphemeris" + gpsSatellite.hasEphemeris());
                    }
                }
                break;
            case GpsStatus.GPS_EVENT_STARTED:
                logLine("GpsStatus: GPS_EVENT_STARTED");
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                logLine("GpsStatus: GPS_EVENT_STOPPED");
                break;
            default:
                logLine("GpsStatus: default state");
        }
    }

    /**
     * Logs only once a context is set, which the constructor does before any status callback is
     * registered.
     */
    private void logLine(String message) {
        if (mContext != null) {
            LogManager.getInstance(mContext).logToSession(TAG, message);
        }
    }

    /**
     * The status listener is registered from a new looper thread so its callbacks arrive there;
     * the looper is kept so unregisterGpsStatusUpdates can quit it.
     */
    private void registerGpsStatusUpdates() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                mGpsStatusLopper = Looper.myLooper();
                if (mGPSReceiver != null) {
                    mGPSReceiver.addGpsStatusListener(GPSLocationListener.this);
                }
                Looper.loop();
            }
        }).start();
    }

    /**
     * Nulling the receiver means a repeated call skips removal, and the constructor checks it to
     * register again on the next instance.
     */
    private void unregisterGpsStatusUpdates() {
        if (mGPSReceiver != null) {
            mGPSReceiver.removeGpsStatusListener(this);
            mGPSReceiver = null;
        }
        if (mGpsStatusLopper != null) {
            mGpsStatusLopper.quit();
        }
    }

    public int getTimeToFirstFix() {
        return mTimeToFirstFix;
    }

    //Returns the collector, or null if none is set.
    public GPSLocationCollector getGPSLocCollector() {
        return mGPSLocationCollector;
    }

    public interface GPSLocationStateListener {
        void onLocationFoundForDistance();

        void onLocationReset();
    }

    /*
    Use location manager only while location mode is on and its thread is alive.
     */
    private boolean useLocationManager() {
        // All three conditions must hold; once the fallback nulls the thread this stays false even
        // if location mode is on.
        return (!GpsLocationUtils.getInstance().isLocationOff(mContext)) && mLocManagerTh != null && mLocManagerTh.isAlive();
    }

    /*
       A thread implementation to listen to location changes.
       */
    class LocationManagerTh extends Thread {

        /**
         * Set before startLocationManager so the request is tied to this thread's looper.
         */
        private Looper mLocManagerLooper;
        //Indicate that this thread is cancelled.
        private boolean mCanceled;

        @Override
        public void run() {
            Looper.prepare();
            mLocManagerLooper = Looper.myLooper();
            startLocationManager();
            if (!mCanceled) {
                Looper.loop();
            }
        }

        /**
         * Removes updates before quitting the looper; Looper.quit may be called from any thread,
         * so no post is needed here.
         */
        public void cancel() {
            stopLocationManager();
            if (mLocManagerLooper != null) {
                try {
                    mLocManagerLooper.quit();
                } catch (Exception e) {
                    //Ignore
                }
            }
        }

        private void stopLocationManager() {
            try {
                // Locking on the thread with the start method means a cancel before the request
                // prevents it, and a cancel after it removes it.
                synchronized (this) {
                    mCanceled = true;
                    LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                    locationManager.removeUpdates(mLocationListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void startLocationManager() {
            try {
                synchronized (this) {
                    if (!mCanceled) {
                        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                        long updatesInterval = TimeUnit.SECONDS.toMillis(SamplingFrequency.getInstance().getSamplingFrequency());
                        // GPS provider updates at the sampling interval and a minimum of 2 metres,
                        // delivered to mLocationListener on this thread's looper.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                updatesInterval, 2.0F, mLocationListener, mLocManagerLooper);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
