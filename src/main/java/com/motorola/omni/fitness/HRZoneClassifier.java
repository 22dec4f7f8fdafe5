package com.motorola.omni.fitness;

import com.motorola.omni.HeartUtils;
import com.motorola.omni.fitness.model.HRZoneData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton. Call setAge and then calculateZonesRange before getZoneId, because the
 * bounds are not recomputed when the age changes. A workout session makes its own instance with
 * HRZoneClassifier(int), which also keeps the time spent in each zone.
 */
public class HRZoneClassifier {
    private static HRZoneClassifier sInstance = null;
    private final float mHRMinimum = 40.0f;
    private final float mHRMaximum = 220.0f;
    private float mAge;

    // Lower bound for heart rate classification
    private float mRestingLowerBound = mHRMinimum;
    private float mRestingUpperBound;
    private float mNormalLowerBound;
    private float mNormalUpperBound;
    private float mActiveLowerBound;
    private float mActiveUpperBound;
    // Range values for different zones
    private float mRestingRange;
    private float mNormalRange;
    private float mActiveRange;

    private float mZoneWarmUpMin;
    private float mZoneLightMin;
    private float mZoneModerateMin;
    private float mZoneVigourosMin;
    private float mZoneMaxMin;
    private float mZoneMaxMax;

    // Per-session zone records by zone id, -1 holding the time below the warm-up minimum
    private final Map<Integer, HRZoneData> mZones = new HashMap<Integer, HRZoneData>();
    // Per-zone part of the heart-rate sum below one whole unit, in heart rate × ms
    private final Map<Integer, Integer> mHRSumRemainders = new HashMap<Integer, Integer>();
    private HRZoneData mCurrentHRZData;
    private HRZoneData mLastHRZData;
    private int mRefreshRate;
    private boolean mPaused;

    private HRZoneClassifier(){};

    /**
     * Per-session classifier. Its bounds follow the age the HeartUtils bounds were set from, and
     * every updateHRZData call counts as refreshRate ms.
     */
    public HRZoneClassifier(int refreshRate) {
        mRefreshRate = refreshRate;
        setAge(mHRMaximum - HeartUtils.HR_ACTIVE_UPPERBOUND);
        calculateZonesRange();
    }

    public static synchronized HRZoneClassifier getInstance() {
        if (null == sInstance) {
            sInstance = new HRZoneClassifier();
        }
        return sInstance;
    }

    public void setAge(float age) {
        mAge = age;
    }

    /**
     * Calculates the bounds and ranges used in heart rate zone classification
     * from the age set with setAge.
     */
    public void calculateZonesRange() {
        // calculate upper bound for zone classification
        mActiveUpperBound = mHRMaximum - mAge;
        // For example, age 30 gives a top of 190, warm-up from 95, light 114, moderate 133,
        // vigorous 152, and the max zone from 171 to 190.
        mNormalLowerBound = mActiveUpperBound * 0.5f;
        mActiveLowerBound = mActiveUpperBound * 0.7f;

        mRestingUpperBound = mNormalLowerBound;
        mNormalUpperBound = mActiveLowerBound;
        // ranges between the lower and upper bounds
        mRestingRange = mRestingUpperBound - mRestingLowerBound;
        mNormalRange = mNormalUpperBound - mNormalLowerBound;
        mActiveRange = mActiveUpperBound - mActiveLowerBound;


        mZoneWarmUpMin = mNormalLowerBound;
        mZoneLightMin = mActiveUpperBound * 0.6f;
        mZoneModerateMin = mActiveUpperBound * 0.7f;
        mZoneVigourosMin = mActiveUpperBound * 0.8f;
        mZoneMaxMin = mActiveUpperBound * 0.9f;
        mZoneMaxMax = mActiveUpperBound;
    }

    /*
     * Classify Heart Rate Zones
     */ 
    public int getZoneId(int heartRate){
        // Returns 1 to 5, or -1 below the warm-up minimum. After the cap, rates above the top fall
        // into zone 5.
        int zoneId = -1;

        // Cap the heart rate at the top of the highest zone
        if(heartRate > mZoneMaxMax){
            heartRate = (int)mZoneMaxMax;
        }
        if((heartRate < mZoneWarmUpMin) || (heartRate > mZoneMaxMax)){
            zoneId = -1;
        } else if (heartRate >= mZoneMaxMin) {
            zoneId = 5;
        } else if (heartRate >= mZoneVigourosMin) {
            zoneId = 4;
        } else if (heartRate >= mZoneModerateMin) {
            zoneId = 3;
        } else if (heartRate >= mZoneLightMin) {
            zoneId = 2;
        } else if (heartRate >= mZoneWarmUpMin) {
            zoneId = 1;
        }
        return zoneId;
    }

    /**
     * Adds one refresh interval to the zone of this heart rate, and heartRate × interval seconds to
     * its sum, so the zone's average is a time-weighted mean. A rate of 0 (no reading) counts in
     * zone -1. Nothing is counted while paused.
     */
    public synchronized void updateHRZData(int heartRate) {
        if (mPaused) {
            return;
        }
        int zoneId = getZoneId(heartRate);
        HRZoneData data = mZones.get(zoneId);
        if (data == null) {
            data = new HRZoneData();
            data.setZoneId(zoneId);
            mZones.put(zoneId, data);
        }
        data.setDuration(data.getDuration() + mRefreshRate);
        Integer carried = mHRSumRemainders.get(zoneId);
        int weighted = heartRate * mRefreshRate + (carried == null ? 0 : carried);
        data.updateHRSum(weighted / 1000);
        mHRSumRemainders.put(zoneId, weighted % 1000);
        data.setCurrentHR(heartRate);
        data.setDisplayHR(heartRate);
        data.setDisplayDuration(data.getDuration());
        mCurrentHRZData = data;
        if (zoneId != -1) {
            mLastHRZData = data;
        }
    }

    // The zone of the latest update (possibly -1), or null before the first one
    public synchronized HRZoneData getCurrentHRZData() {
        return mCurrentHRZData;
    }

    // The latest zone other than -1, or null if there was none
    public synchronized HRZoneData getLastHRZData() {
        return mLastHRZData;
    }

    // Every zone reached so far, lowest zone id first
    public synchronized List<HRZoneData> getAllHRZData() {
        List<HRZoneData> zones = new ArrayList<HRZoneData>(mZones.values());
        Collections.sort(zones);
        return zones;
    }

    public synchronized void pause() {
        mPaused = true;
    }

    public synchronized void resume() {
        mPaused = false;
    }
}
