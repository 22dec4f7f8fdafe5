/*
 * Adds up workout distance from GPS fixes and fills the gaps when fixes stop, using the session's
 * own distance plot for those periods. Each fix goes through addAndProcessLocation, which sets up
 * state on first use, and then processLocation, which drops inaccurate fixes. It anchors the track
 * on the first fix, after a pause or after a loss, and otherwise adds a speed-capped distance for
 * each segment. A Handler runnable checks every 10 seconds for a loss and fills in the distance
 * for it. The two paths share mDistance and the time markers, and each reports through
 * updateSessionStats; setStartTime should come before the first fix.
 */
package com.motorola.omni.fitness;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.motorola.omni.debug.LogManager;
import com.motorola.omni.fitness.model.WorkoutPlotData;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

public class GPSLocationCollector {

    private static final String TAG = GPSLocationCollector.class
            .getSimpleName();
    // We discard any location above this accuracy of 50 meters
    private final int LOCATION_DISCARD_ACCURACY = 50;
    private final int LOCATION_DISTANCE_WITHIN_ACCURACY = 50;
    /**
     * A measured segment may be at most 1.5 times the distance its speed allows over the elapsed
     * time; anything longer is cut down to that allowance.
     */
    private final float LOCATION_DISTANCE_WITHIN_THRESHOLD = 1.5F;
    /**
     * Holds the last three non-zero location speeds at most; reportLocSpeed averages them into
     * mAverageLocSpeed.
     */
    private final LinkedList<Float> mQueue = new LinkedList<Float>();
    // Gps locations accepted during the workout
    private ArrayList<Location> mLocationList = new ArrayList<>();
    /**
     * Anchor for the next segment; null means the next accepted fix starts a new anchor instead of
     * adding a segment.
     */
    private Location mPrevLocation = null;
    private float mAverageLocSpeed = 0;
    private Location mStationaryLocation = null;
    private WorkoutSession mSession;
    private GPSLocationListener.GPSLocationStateListener mLocationStateListener;
    private GPSLocationListener.GPSLostCallbackListener mGpsLostListener = null;
    /**
     * Session time elapsed from mStartTime until the first location was delivered, set once on
     * lazy initialisation.
     */
    private long mLatchTime = 0L;
    private Context mContext;
    private PaceSmoother mGpsPaceSmoother;
    private long mStartTime = 0;
    /**
     * Session time of the last fix or of the last loss tick; loss detection and gap filling
     * measure from here.
     */
    private long mCurrLocFetchTime = 0;
    /**
     * Non-zero only after a loss tick; it holds that tick's time so the next fix can fill the gap
     * from there.
     */
    private long mGpsLocFetchTime = 0;
    /**
     * Sum of every time span passed to calculateGpsLossDistance, in session time units.
     */
    private long mGpsLossTime = 0;
    private GPSSpeedCompensator mGpsSpeedCompensator;

    // Consecutive zero speed reports
    private int mZeroCounter = 0;
    /**
     * Total distance in meters, covering both GPS segments and sensor-filled gaps.
     */
    private float mDistance = 0;
    private float mGpsOnlyDistance = 0;
    // Sensor distance at the last gps loss check, used to detect
    // movement while no location arrives
    private int mPrevSensorDist = 0;
    private Handler mHandler = null;
    private boolean mPaused = false;
    /**
     * Stays true until the first accepted fix starts the loss-check runnable; while true,
     * compensateSensorDistance adds nothing.
     */
    private boolean mbNoLocationFound = true;

    //====================================================================//
    //  Public Interfaces
    //====================================================================//

    public GPSLocationCollector(WorkoutSession session, Context context) {
        // reset() leaves mLocationList and mHandler null, so the first addAndProcessLocation call
        // runs initGPSLocationCollector.
        reset();
        mSession = session;
        mGpsPaceSmoother = new PaceSmoother(context,
                PaceSmoother.SENSOR_AVERAGE_INTERVALS,
                1, "GpsPaceSmoother");
        mContext = context;
        mGpsSpeedCompensator = GPSSpeedCompensator.getInstance();
    }

    /**
     * Creates or clears the list, zeroes the distance and makes the Handler, which is bound to the
     * looper of the calling thread. It also records the latch time and the sensor distance that
     * the first loss check compares against. It needs mSession to be set.
     */
    private void initGPSLocationCollector() {
        if (mLocationList == null) {
            mLocationList = new ArrayList<>();
        } else {
            synchronized (mLocationList) {
                mLocationList.clear();
            }
            mbNoLocationFound = true;
        }
        mDistance = 0;
        if (mHandler == null) {
            mHandler = new Handler();
        }
        mLatchTime = mSession.getCurrentTime() - mStartTime;

        mPrevSensorDist = mSession.getCurrentSensorDistance();
    }

    /**
     * Runs fetchGpsDistForLoss and then reschedules itself 10000 ms later for as long as a Handler
     * exists. It stores the sensor distance after the check, so each tick compares against the
     * value from the tick before.
     */
    private Runnable mCheckGpsLossDistRunnable = new Runnable() {
        @Override
        public void run() {
            fetchGpsDistForLoss();
            if (mHandler != null) {
                mHandler.postDelayed(mCheckGpsLossDistRunnable, 10000);
            }
            mPrevSensorDist = mSession.getCurrentSensorDistance();
        }
    };

    /**
     * Entry point for each new fix; the lazy initialisation runs before the accuracy filter, so
     * even a discarded first fix sets the latch time.
     */
    public void addAndProcessLocation(Location location) {
        if (mLocationList == null) {
            initGPSLocationCollector();
        }
        processLocation(location);
    }

    public void setPreviousLocation(Location prevLocation){
        this.mPrevLocation = prevLocation;
    }

    public ArrayList<Location> getLocationList() {
        return mLocationList;
    }

    /**
     * Synchronized so that a fix and the handler-driven loss fill cannot update the distance and
     * markers at the same time.
     */
    private synchronized void processLocation(Location currLocation) {
        if (mPaused) {
            return;
        }
        long timestampMs = System.currentTimeMillis();
        logLine("Location at time=" + timestampMs + " is=" + currLocation);
        // Fixes with accuracy worse than 50 m are ignored entirely and never enter the list.
        if (currLocation.getAccuracy() > LOCATION_DISCARD_ACCURACY) {
            logLine("location discarded due to accuracy");
            return;
        }
        boolean firstLocationFound=false;
        logLocation(currLocation);
        float distance = 0;
        float locSpeed;
        float deltaTime;
        String path = "norm";
        double cDistance = 0, spDistance = 0, gpsDistance = 0;
        synchronized (mLocationList) {
            mLocationList.add(currLocation);
            if (mLocationList.size() == 1)
                firstLocationFound = true;
        }
        // First fix, or first fix after pause(): setGpsAcquired stamps mCurrLocFetchTime with the
        // current time. The plot distance from mStartTime up to now is then added at half pace
        // weight, and no segment is measured.
        if(mPrevLocation == null) {
            setGpsAcquired();
            //handle gps for the 1st entry to the list
            if (mbNoLocationFound && firstLocationFound && mHandler != null) {
                // The loss-check loop is started only once, on the first entry added to an empty
                // list, while a Handler exists.
                mHandler.post(mCheckGpsLossDistRunnable);
                mbNoLocationFound = false;
            }
            if(mSession != null) {
                mGpsPaceSmoother.setCurrentPace(mSession.getCurrentPace());
                mGpsSpeedCompensator.setCurrentSpeed(mSession.getCurrentPace());
            }
            if(mLocationStateListener != null)
                mLocationStateListener.onLocationReset();

            logLine("Prev Location null");
            // A copy is kept, so later changes to the caller's Location cannot move the anchor.
            mPrevLocation = new Location(currLocation);
            distance = calculateGpsLossDistance(mStartTime, mCurrLocFetchTime);
            mDistance += distance;
            updateSessionStats(mCurrLocFetchTime, 0.5F);
            WorkoutDetails.getInstance().updateGpsDistanceParams(0, 0, 0, "init");
            return;
        }

        // A loss tick happened before this fix. The fix becomes the new anchor and the plot
        // distance from that tick to now is added. Clearing the marker afterwards makes the
        // following fixes use the normal path.
        if(mGpsLocFetchTime > 0) {
            setGpsAcquired();
            if(mLocationStateListener != null)
                mLocationStateListener.onLocationReset();
            logLine("On Loc change, Gps loss " +
                    String.valueOf(mCurrLocFetchTime - mGpsLocFetchTime));
            mPrevLocation = new Location(currLocation);
            distance = calculateGpsLossDistance(mGpsLocFetchTime, mCurrLocFetchTime);
            mDistance += distance;
            updateSessionStats(mCurrLocFetchTime, 0.5F);
            mGpsLocFetchTime = 0;
            WorkoutDetails.getInstance().updateGpsDistanceParams(0, 0, 0, "loss");
            return;
        }

        if(mPrevLocation != null && mPrevLocation.getAccuracy() <= LOCATION_DISCARD_ACCURACY
                && currLocation.getAccuracy() <= LOCATION_DISCARD_ACCURACY) {
            // Seconds between the two fixes, taken from the elapsed-realtime clock of each fix.
            deltaTime = (currLocation.getElapsedRealtimeNanos() -
                    mPrevLocation.getElapsedRealtimeNanos()) / 1000000000.0f;
            if(currLocation.hasSpeed()) {
                logLine("Current loc has speed, curr loc speed="
                        + currLocation.getSpeed() + " prev loc speed=" + mPrevLocation.getSpeed());
                setGpsAcquired();
                if(mLocationStateListener != null) {
                    mLocationStateListener.onLocationFoundForDistance();
                }

                // A segment is measured only if either end reports motion. For example, with
                // speeds of 2 and 3 m/s, an average of 2.5 and dt of 2 s, the allowance is 3 × 2 =
                // 6 m. A raw 12 m is over 9 m (1.5 × 6), so it is cut to 6 m and locSpeed comes
                // out at 3 m/s.
                if(currLocation.getSpeed() > 0 || mPrevLocation.getSpeed() > 0) {
                    distance = mPrevLocation.distanceTo(currLocation);
                    cDistance = distance;
                    float curLocSpeed = Math.max(currLocation.getSpeed(), mPrevLocation.getSpeed());
                    spDistance = Math.max(curLocSpeed, mAverageLocSpeed) * deltaTime;
                    if(spDistance != 0 && distance > LOCATION_DISTANCE_WITHIN_THRESHOLD * spDistance)
                        distance = (float)spDistance;
                    locSpeed = distance / deltaTime;
                    logLine("gps inst speed from location: " + currLocation.getSpeed() +
                            " gps speed = locSpeed=dist/time: " + locSpeed + " distance="
                            + distance + " delta time=" + deltaTime + " timestamp=" + timestampMs);
                    reportLocSpeed(locSpeed);
                    mGpsSpeedCompensator.compensate(currLocation, locSpeed);
                } else {
                    path = "zerospeed";
                    logLine("loc:speed zero cSpeed= " + currLocation.getSpeed()
                            + " pSpeed= " + mPrevLocation.getSpeed() + " dist = " +
                            mPrevLocation.distanceTo(currLocation) + " cLoc= " + currLocation);
                    reportLocSpeed(0);
                }
                // The first zero-distance segment records where the stop began; any movement
                // clears it.
                if (distance == 0 && mPrevLocation != null && mStationaryLocation == null) {
                    mStationaryLocation = new Location(mPrevLocation);
                } else if (distance > 0) {
                    mStationaryLocation = null;
                }

                mDistance += distance;
                // This assigns the reference, not a copy, unlike the anchor paths above.
                mPrevLocation = currLocation;
                mGpsOnlyDistance += distance;
                gpsDistance = distance;
                updateSessionStats(mCurrLocFetchTime, 1);

            } else {
                // A fix without speed stays in the list but leaves the anchor and the distance
                // unchanged, so the next fix with speed measures from the older anchor.
                path = "nospeed";
                logLine("Location not used since loc does not have speed");
            }
        }
        logLine("Distance is mDistance = " + mDistance);
        WorkoutDetails.getInstance().updateGpsDistanceParams(cDistance, spDistance,
                gpsDistance, path);
    }

    private void logLocation(Location location) {
        WorkoutDetails wd = WorkoutDetails.getInstance();
        wd.gpsCount++;
        wd.latitude = location.getLatitude();
        wd.longitude = location.getLongitude();
        wd.accuracy = location.hasAccuracy() ? location.getAccuracy() : -1;
        wd.altitude = location.hasAltitude() ? location.getAltitude() : -1;
        wd.bearing = location.hasBearing() ? location.getBearing() : -1;
        wd.speed = location.hasSpeed() ? location.getSpeed() : -1;
    }

    /**
     * Marks a fix as arriving now; both the loss check and the gap filling measure from this time.
     */
    private void setGpsAcquired() {
        mCurrLocFetchTime = mSession.getCurrentTime();
        if(mGpsLostListener!= null)
            mGpsLostListener.onGPSAcquired();
    }

    private void reportLocSpeed(float gps_loc_speed) {
        // Logic for Gps speed calculation
        // This lists calculates the avg speed
        // The queue size and special logic for speed zero
        // cater for speed drop due to complete stop
        if (gps_loc_speed == 0) {
            // Three zero speeds in a row discard the history, so a full stop drops the average to
            // 0 instead of letting it fall slowly.
            mZeroCounter++;
            if (mZeroCounter == 3) {
                mQueue.clear();
                mAverageLocSpeed = 0;
                mZeroCounter = 0;
            }
        } else {
            mZeroCounter = 0;
            mQueue.add(gps_loc_speed);
            // Keeps a sliding window: with speeds 2, 3 and 4 in the queue, adding 5 drops the 2
            // and the average becomes 4.
            if (mQueue.size() > 3) {
                mQueue.remove();
            }
            float sum = 0;
            for (int i = mQueue.size() - 1; i >= 0; i--) {
                sum = sum + mQueue.get(i);
            }
            mAverageLocSpeed = sum / mQueue.size();
        }
    }

    //====================================================================//
    //  Reset interfaces
    //====================================================================//

    private void reset() {
        // Clears every accumulated value and drops the session and Handler; the constructor calls
        // it before assigning the new session.
        if (mLocationList != null) {
            synchronized (mLocationList) {
                mLocationList.clear();
            }
            mLocationList = null;
            mbNoLocationFound = true;
        }
        mStationaryLocation = null;
        mAverageLocSpeed = 0;
        mZeroCounter = 0;
        mQueue.clear();
        mDistance = 0;
        mGpsOnlyDistance = 0;
        mLatchTime = 0;
        mPrevLocation = null;

        mGpsLossTime = 0;
        mGpsLocFetchTime = 0;
        mCurrLocFetchTime = 0;
        mStartTime = 0;
        mSession = null;
        mHandler = null;
    }

    public int getGpsOnlyDistance() {
        return Math.round(mGpsOnlyDistance);
    }

    public int getSensorOnlyDistance() {
        // The share of the total that did not come from measured GPS segments: for example, 1000.4
        // − 800.6 rounds to 200.
        return Math.round(mDistance - mGpsOnlyDistance);
    }

    public long getGpsLossTime() {
        return mGpsLossTime;
    }

    public long getLatchTime() {
        return mLatchTime;
    }

    //================================================================//
    // Set interfaces
    //================================================================//

    public void setStartTime(long startTime) {
        this.mStartTime = startTime;
    }

    public void pause() {
        // With the anchor cleared, the first fix after resuming goes through the new-anchor branch
        // and fills the plot distance from mStartTime.
        setPreviousLocation(null);
        mPaused = true;
        if(mLocationStateListener != null)
            mLocationStateListener.onLocationReset();
        mGpsPaceSmoother.pause();
    }

    public void resume() {
        mPaused = false;
        long currentTime = mSession.getCurrentTime();
        // The start time moves to the resume time only once some distance exists; with none yet,
        // the first fix still fills from the original start.
        if (mDistance > 0) {
            setStartTime(currentTime);
        }
        // Restarts the 10-second loss window from the moment of resuming.
        mCurrLocFetchTime = currentTime;
        if(mLocationStateListener != null)
            mLocationStateListener.onLocationReset();
        mGpsPaceSmoother.resume();
    }

    //====================================================================//
    //  helper methods
    //====================================================================//

    private synchronized int calculateGpsLossDistance(long startTime, long endTime) {
        int startDist = -1;
        int endDist = -1;
        boolean distFetch = false;

        // Adds nothing, and counts no loss time, unless endTime is set and later than startTime.
        // The start value is the first plot point at or after startTime, and the end value is the
        // last point at or before endTime; the loop relies on points in ascending time order. For
        // example, with points at (5000, 20), (10000, 45) and (15000, 70), the span 4000–12000
        // gives 45 − 20 = 25.
        if(mSession != null && endTime != 0 && endTime > startTime) {
            mGpsLossTime += endTime - startTime;
            Vector<WorkoutPlotData> data = mSession.getWorkoutDerivedData().getDistancePlot();
            if(data != null) {
                for (int count = 0; count < data.size(); count++) {
                    WorkoutPlotData distdata = data.get(count);
                    if(distdata.getTimestamp() >= startTime && !distFetch) {
                        startDist = distdata.getPlotPoint();
                        distFetch = true;
                    }
                    if(distdata.getTimestamp() > endTime)
                        break;
                    endDist = distdata.getPlotPoint();
                }
            }
        }
        logLine("calculateGpsLossDistance:startTime: " + startTime +
                " , endTime: " + endTime + ", startDist: " + startDist +
                " , endDist: " + endDist);
        // A missing point or a falling plot value gives 0, so the distance never goes backwards.
        return (startDist != -1 && endDist!= -1 && endDist >= startDist)?
                (endDist-startDist) : 0;
    }

    private boolean isGpsLost() {
        long timeSinceLocFetch = mSession.getCurrentTime() - mCurrLocFetchTime;
        // A loss means at least 10 s without a fix while the session is capturing and the sensor
        // distance has moved since the last tick, so standing still never counts as a loss.
        boolean lost = timeSinceLocFetch >= 10000 &&
                (mSession.getState() == SessionState.CAPTURING) &&
                mPrevSensorDist != mSession.getCurrentSensorDistance();
        if (lost && mGpsLostListener != null) {
            mGpsLostListener.onGPSLost();
        }
        return lost;
    }

    private void updateSessionStats(long currTime, float weightPaceValue) {
        // Weight 1 is used for measured GPS segments and 0.5 for sensor-derived distance; the
        // smoother always receives the update, but the session only gets it once some distance
        // exists.
        mGpsPaceSmoother.updateTimeDistance(currTime, Math.round(mDistance), weightPaceValue);
        if(mSession != null && mDistance > 0) {
            WorkoutActiveData mWorkoutData = mSession.getWorkoutData();
            mWorkoutData.setGpsDistance(Math.round(mDistance));
            mWorkoutData.setGpsPace(mGpsPaceSmoother.getPace());
            logLine("updated distance:" + mDistance + " and pace:" + mGpsPaceSmoother.getPace()
                    + " at time:" + currTime);
        }
    }

    /**
     * The given distance is added to the total and so counts as sensor-only distance, but only
     * after the first accepted fix.
     */
    public void compensateSensorDistance(float floatDistance) {
        long currTime;
        if(!mbNoLocationFound) {
            currTime = mSession.getCurrentTime();
            mDistance += floatDistance;
            updateSessionStats(currTime, 0.5F);
            if (mGpsSpeedCompensator != null) {
                mGpsSpeedCompensator.getCalibratedSpeed();
            }
        }
    }

    public void fetchGpsDistForLoss() {
        // On a loss, this adds the plot distance since the last fix or tick and then moves both
        // markers to now. The next tick then covers only the following interval, and a later fix
        // fills in from this tick.
        if(isGpsLost()) {
            long currTime = mSession.getCurrentTime();
            mDistance+= calculateGpsLossDistance(mCurrLocFetchTime, currTime);
            updateSessionStats(currTime, 0.5F);
            if (mGpsSpeedCompensator != null) {
                mGpsSpeedCompensator.getCalibratedSpeed();
            }
            mCurrLocFetchTime = currTime;
            mGpsLocFetchTime = currTime;
            logLine("fetchGpsDistForLoss: GPS Lost");
        } else {
            logLine("fetchGpsDistForLoss: No GPS Loss");
            // A tick without loss clears the marker only when no previous location is held, so a
            // fix after a loss still becomes the new anchor instead of measuring from the old one.
            if (mPrevLocation == null) {
                mGpsLocFetchTime = 0;
            }
        }
    }

    public void stopGpsLossRunnable() {
        // Clearing mHandler also stops the runnable from rescheduling itself if it is already
        // running.
        if(mHandler != null) {
            mHandler.removeCallbacks(mCheckGpsLossDistRunnable);
            mHandler = null;
        }
    }

    private void logLine(String logLine) {
        LogManager.getInstance(mContext).logToSession(TAG, logLine);
    }

    public void setGPSLostListener(GPSLocationListener.GPSLostCallbackListener listener) {
        mGpsLostListener = listener;
    }
}
