/*
 * Feeds locations to a GPSLocationCollector from one of two sources: the platform GPS provider on
 * a dedicated looper thread, or the clockwork sogou SgLocationClient. getInstance keeps one
 * process-wide instance; building it picks the platform provider when location is on and schedules
 * a 180-second check that switches to the client if no platform fix arrived by then. Fixes from
 * either source go through locChanged, where the first one only fires the connected callback and
 * later ones reach the collector. stopLocationUpdates tears down both sources, the handler and the
 * wake lock, and debug builds also log satellite status to a session log.
 */
package com.motorola.omni.fitness.china;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.clockwork.sogou.LocationInfo;
import com.google.android.clockwork.sogou.LocationRequest;
import com.google.android.clockwork.sogou.SgLocationClient;
import com.google.android.clockwork.sogou.SgLocationListener;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.debug.LogManager;
import com.motorola.omni.fitness.GPSLocationCollector;
import com.motorola.omni.fitness.GPSLocationListener;
import com.motorola.omni.fitness.GpsLocationUtils;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Helper class that listen to GPS events such as changes in location.
 */
@SuppressLint("MissingPermission")
public class SogouLocationListener implements
        GpsStatus.Listener, SgLocationListener {

    public interface GPSConnectedCallbackListener {
        void onGPSConnected();
    }

    /**
     * Extends the GPSLocationListener callback type; setGPSLostCallbackListener forwards it to the
     * collector.
     */
    public interface GPSLostCallbackListener extends GPSLocationListener.GPSLostCallbackListener {
        void onGPSLost();

        void onGPSAcquired();
    }

    public interface GPSLocationStateListener {
        void onLocationFoundForDistance();

        void onLocationReset();
    }

    private static final String TAG = SogouLocationListener.class.getSimpleName();

    /**
     * Replaced or cleared only while holding the class lock, shared by the synchronized
     * getInstance and mGpsStopRunnable.
     */
    private static SogouLocationListener sGPSLocationListener;

    private GPSLocationCollector mGPSLocationCollector;
    private Context mContext;
    private SgLocationClient mSgclient;
    private LocationManager mGPSReceiver;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Created on the constructing thread's Looper and set to null by stopLocationUpdates, after
     * which no delayed fallback or delayed stop can be posted.
     */
    private Handler mHandler = null;
    /**
     * Set by the first platform fix and never cleared; mLocManagerRunnable checks it to decide
     * whether to switch to the client.
     */
    private boolean mLocManagerUpdates = false;
    /**
     * Keeps this object from being registered twice with the client; stopLocationUpdates resets it
     * so a later connect registers again.
     */
    private boolean mListenerAdded = false;
    private Looper mGpsStatusLopper;
    private GPSConnectedCallbackListener mGPSConnectedListener;
    private GPSLostCallbackListener mGPSLossListener;

    /**
     * Thread with its own Looper so requestLocationUpdates can deliver callbacks on it. mCanceled,
     * guarded by this thread object's lock, covers a cancel that arrives before run() requests
     * updates: startLocationManager then sees the flag and quits the looper instead.
     */
    class LocationManagerTh extends Thread {
        private boolean mCanceled;
        private Looper mLocManagerLooper;

        @Override
        public void run() {
            // Needed for LocationManager requestLocationUpdates
            Looper.prepare();
            // Stored before requesting updates so that cancel() can quit this looper and end the
            // thread.
            mLocManagerLooper = Looper.myLooper();
            startLocationManager();
            Looper.loop();
        }

        public void cancel() {
            stopLocationManager();
            if (mLocManagerLooper != null) {
                try {
                    mLocManagerLooper.quit();
                } catch (Exception e) {
                }
            }
        }

        private void stopLocationManager() {
            try {
                synchronized (this) {
                    mCanceled = true;
                    LocationManager locationManager =
                            (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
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
                        LocationManager locationManager =
                                (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                        // GPS provider only, at most one update per 1000 ms and only after 2 m of
                        // movement, delivered on this thread's looper.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                TimeUnit.SECONDS.toMillis(1L),
                                2.0f,
                                mLocationListener,
                                mLocManagerLooper);
                    } else {
                        // Quitting before loop() runs makes loop() return at once, so the thread
                        // ends even when cancel() found no looper to quit.
                        mLocManagerLooper.quit();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private LocationManagerTh mLocManagerTh;

    /**
     * Runs 180 s after construction: with no platform fix yet, it marks the source as 0, cancels
     * the GPS thread and connects the client; once a fix has arrived it does nothing and the
     * platform source stays.
     */
    private Runnable mLocManagerRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mLocManagerUpdates) {
                isGpsFromWatchorPhone = 0;
                if (mLocManagerTh != null) {
                    mLocManagerTh.cancel();
                    mLocManagerTh = null;
                }
                connectSogouLocClient(mContext);
            }
        }
    };

    /**
     * Runs 60 s after a successful stopGpsAcquisition: always releases the wake lock, but stops
     * the sources and clears the singleton only when no collector is attached.
     */
    private Runnable mGpsStopRunnable = new Runnable() {
        @Override
        public void run() {
            releaseWakelock();
            if (mGPSLocationCollector == null) {
                stopLocationUpdates();
                synchronized (SogouLocationListener.class) {
                    sGPSLocationListener = null;
                }
            }
        }
    };

    /***
     * 1 - Use Gps from the LocationManager
     * 0 - Use Sogou gps
     */
    private int isGpsFromWatchorPhone = 1;

    /**
     * 180 sec to wait for LocationManager updates before falling back to Sogou.
     */
    private static final long GPS_INTERVAL = 180 * 1000;

    private SogouLocationListener(Context context) {
        // On a new object every source field is still null, so this only logs, releases no wake
        // lock and resets mListenerAdded.
        stopLocationUpdates();
        mContext = context;
        mHandler = new Handler();
        // With location off, the client is used at once and no fallback check is scheduled;
        // otherwise the platform thread starts with the 180-second fallback.
        if (GpsLocationUtils.getInstance().isLocationOff(mContext)) {
            connectSogouLocClient(context);
            isGpsFromWatchorPhone = 0;
        } else {
            isGpsFromWatchorPhone = 1;
            if (mLocManagerTh == null) {
                mLocManagerTh = new LocationManagerTh();
                mLocManagerTh.start();
                if (mHandler != null) {
                    mHandler.postDelayed(mLocManagerRunnable, GPS_INTERVAL);
                }
            }
        }
        // mGPSReceiver is always null here on a new object, so debug builds always register the
        // status listener.
        if (CommonUtils.isDebugBuild() && mGPSReceiver == null) {
            mGPSReceiver = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            registerGpsStatusUpdates();
        }
    }

    /**
     * createNew stops the previous instance's sources before replacing it; otherwise an existing
     * instance is returned and the context argument is ignored.
     */
    public static synchronized SogouLocationListener getInstance(boolean createNew, Context context) {
        if (createNew) {
            if (sGPSLocationListener != null) {
                sGPSLocationListener.stopLocationUpdates();
            }
            sGPSLocationListener = null;
        } else if (sGPSLocationListener != null) {
            return sGPSLocationListener;
        }
        sGPSLocationListener = new SogouLocationListener(context);
        return sGPSLocationListener;
    }

    @Override
    public void onLocationError(int errorCode, String errorMessage) {
        Log.e(TAG, "Locatoin error: " + errorCode + ", " + errorMessage);
    }

    /**
     * 1 while the platform provider is the source, 0 once the client is in use.
     */
    public int getisGpsFromWatchorPhone() {
        return isGpsFromWatchorPhone;
    }

    /**
     * Releases any lock already held first, so at most one wake lock is held; the partial lock
     * keeps the CPU running through the delayed stop.
     */
    private synchronized void acquireWakelock() {
        if (mWakeLock != null) {
            mWakeLock.release();
        }
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mWakeLock.acquire();
    }

    private synchronized void releaseWakelock() {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * Reuses an existing client and asks for updates every 30000 ms; mListenerAdded makes repeated
     * calls from the constructor, the fallback runnable and startLocationUpdates register only
     * once.
     */
    private void connectSogouLocClient(Context context) {
        if (mSgclient == null) {
            mSgclient = SgLocationClient.create(context);
        }
        if (!mListenerAdded) {
            mListenerAdded = true;
            LocationRequest locationRequest =
                    LocationRequest.create().setIntervalMillis(30 * 1000);

            mSgclient.addListener(locationRequest, this);
        }
    }

    public void setGPSConnectedListener(GPSConnectedCallbackListener listener) {
        mGPSConnectedListener = listener;
    }

    /**
     * Also forwards to a collector already set; setGPSCollector does not forward a listener set
     * earlier.
     */
    public void setGPSLostCallbackListener(GPSLostCallbackListener listener) {
        mGPSLossListener = listener;
        if (mGPSLocationCollector != null) {
            mGPSLocationCollector.setGPSLostListener(mGPSLossListener);
        }
    }

    public void setGPSCollector(GPSLocationCollector gpsLocationUtils) {
        mGPSLocationCollector = gpsLocationUtils;
    }

    /**
     * Stops the location updates now, or after a delay while holding a wake lock.
     */
    public void stopGpsAcquisition(boolean acquisitionFailed) {
        Log.i(TAG, "stopGpsAcquisition :" + acquisitionFailed);
        if (!acquisitionFailed) {
            if (mHandler != null) {
                acquireWakelock();
                mHandler.postDelayed(mGpsStopRunnable, 60000L);
            }
        } else if (mGPSLocationCollector == null) {
            stopLocationUpdates();
        }
    }

    /**
     * Start the location updates.
     */
    public void startLocationUpdates(Context context, long timeOfEvent) {
        Log.i(TAG, "startLocationUpdates");
        if (mGPSLocationCollector != null) {
            mGPSLocationCollector.setStartTime(timeOfEvent);
        }
        if (!useLocationManager()) {
            if (!mListenerAdded) {
                connectSogouLocClient(context);
            }
        } else if (mLocManagerTh == null) {
            mLocManagerTh = new LocationManagerTh();
            mLocManagerTh.start();
        }
    }

    /**
     * Handles changes in location.
     *
     * @param location The new location.
     */
    @Override
    public void onLocationChanged(LocationInfo location) {
        locChanged(location);
    }

    /**
     * Platform fixes arrive on the LocationManagerTh looper thread.
     */
    private void locChanged(Location location) {
        if (mGPSConnectedListener != null) {
            mGPSConnectedListener.onGPSConnected();
            mGPSConnectedListener = null;
        } else if (mGPSLocationCollector != null) {
            mGPSLocationCollector.addAndProcessLocation(location);
        }
    }

    /**
     * Copies each field into a platform Location with provider name Sogou, so the collector sees
     * one type from both sources; fields the service omitted arrive as zero.
     */
    private void locChanged(LocationInfo location) {
        if (mGPSConnectedListener != null) {
            mGPSConnectedListener.onGPSConnected();
            mGPSConnectedListener = null;
        } else if (mGPSLocationCollector != null) {
            Location loc = new Location("Sogou");
            loc.setLatitude(location.getLatitude());
            loc.setLongitude(location.getLongitude());
            loc.setAltitude(location.getAltitude());
            loc.setAccuracy(location.getAccuracy());
            loc.setBearing(location.getBearing());
            loc.setSpeed(location.getSpeed());
            loc.setTime(location.getCreateTime());
            mGPSLocationCollector.addAndProcessLocation(loc);
        }
    }

    /**
     * Stop the location updates.
     */
    public void stopLocationUpdates() {
        Log.i(TAG, "stopLocationUpdates");
        if (mSgclient != null) {
            mSgclient.removeListener(this);
            mSgclient.close();
            mSgclient = null;
        }
        if (mLocManagerTh != null) {
            mLocManagerTh.cancel();
            mLocManagerTh = null;
        }
        if (mGPSLocationCollector != null) {
            mGPSLocationCollector.stopGpsLossRunnable();
        }
        if (CommonUtils.isDebugBuild()) {
            unregisterGpsStatusUpdates();
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mLocManagerRunnable);
            mHandler.removeCallbacks(mGpsStopRunnable);
            mHandler = null;
        }
        releaseWakelock();
        mListenerAdded = false;
    }

    /**
     * Only the collector is paused; both location sources keep delivering fixes.
     */
    public void pauseLocationUpdates() {
        Log.i(TAG, "PauseLocationUpdates");
        if (mGPSLocationCollector != null) {
            mGPSLocationCollector.pause();
        }
    }

    public void resumeLocationUpdates() {
        Log.i(TAG, "resumeLocationUpdates");
        if (mGPSLocationCollector != null) {
            mGPSLocationCollector.resume();
        }
    }

    /**
     * Registered only in debug builds; events are written to the session log.
     */
    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                logLine("GpsStatus: GPS_EVENT_STARTED");
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                logLine("GpsStatus: GPS_EVENT_STOPPED");
                break;
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                logLine("GpsStatus: GPS_EVENT_FIRST_FIX");
                if (mGPSReceiver != null) {
                    GpsStatus gpsStatus = mGPSReceiver.getGpsStatus(null);
                    // Reported in milliseconds and logged in whole seconds by integer division, so
                    // 4500 is logged as 4 sec.
                    mTimeToFirstFix = gpsStatus.getTimeToFirstFix();
                    if (mTimeToFirstFix > 0) {
                        logLine("Gps Status: loc time to fix " +
                                gpsStatus.getTimeToFirstFix() / 1000 + " sec");
                    } else {
                        logLine("Gps Status: loc time to fix less than 0"
                                + gpsStatus.getTimeToFirstFix());
                    }
                }
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                logLine("GpsStatus: GPS_EVENT_SATELLITE_STATUS");
                if (mGPSReceiver != null) {
                    GpsStatus gpsStatus = mGPSReceiver.getGpsStatus(null);
                    // Logs one line per satellite on every satellite status event.
                    Iterator<GpsSatellite> ite = gpsStatus.getSatellites().iterator();
                    while (ite.hasNext()) {
                        GpsSatellite satellite = ite.next();
                        logLine("GpsStatus: Satellite Prn:" + satellite.getPrn() +
                                " used in fix:" + satellite.usedInFix() +
                                " Snr:" + (int) satellite.getSnr() +
                                " Azimuth:" + (int) satellite.getAzimuth() +
                                " Elevation:" + (int) satellite.getElevation() +
                                " hasAlmanac:" + satellite.hasAlmanac() +
                                " hasEphemeris" + satellite.hasEphemeris()
                        );
                    }
                }
                break;
            default:
                logLine("GpsStatus: default state");
                break;
        }
    }

    private void logLine(String log) {
        if (mContext != null) {
            LogManager.getInstance(mContext).logToSession(TAG, log);
        }
    }

    /**
     * addGpsStatusListener delivers callbacks on the calling thread's Looper, so a dedicated
     * thread prepares one and keeps looping until unregisterGpsStatusUpdates quits it.
     */
    private void registerGpsStatusUpdates() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Needed for LocationManager addGpsStatusListener
                Looper.prepare();
                mGpsStatusLopper = Looper.myLooper();
                if (mGPSReceiver != null) {
                    mGPSReceiver.addGpsStatusListener(SogouLocationListener.this);
                }
                Looper.loop();
            }
        }).start();
    }

    /**
     * Removes the listener, drops the receiver reference and quits the status thread's looper so
     * that thread ends.
     */
    private void unregisterGpsStatusUpdates() {
        if (mGPSReceiver != null) {
            mGPSReceiver.removeGpsStatusListener(SogouLocationListener.this);
            mGPSReceiver = null;
        }
        if (mGpsStatusLopper != null) {
            mGpsStatusLopper.quit();
        }
    }

    public int getTimeToFirstFix() {
        return mTimeToFirstFix;
    }

    /**
     * Stays 0 until a first-fix event arrives, which only happens in debug builds.
     */
    private int mTimeToFirstFix = 0;

    public GPSLocationCollector getGPSLocCollector() {
        return mGPSLocationCollector;
    }

    /**
     * Runs on the LocationManagerTh looper; each fix sets mLocManagerUpdates, which keeps the
     * fallback runnable from switching to the client.
     */
    private LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            mLocManagerUpdates = true;
            locChanged(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    };

    /**
     * True only while location is on and the GPS thread exists and is still running.
     */
    private boolean useLocationManager() {
        return !GpsLocationUtils.getInstance().isLocationOff(mContext) && mLocManagerTh != null && mLocManagerTh.isAlive();
    }

}
