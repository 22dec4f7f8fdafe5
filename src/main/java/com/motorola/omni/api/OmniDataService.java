/*
 * Bound service that gives other processes wellness history, goals and the user profile through an
 * IOmniDataService binder. Binding asks for display-update registration and unbinding cancels it.
 * Each request goes either by local broadcast to WellnessService when it is running, or by writing
 * a pending flag to default shared preferences. Each binder call gets the live service through a
 * weak reference and forwards to a private helper, which reads the Database through CommonUtils or
 * a goal value from Utils.
 */
package com.motorola.omni.api;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.motorola.omni.Database;
import com.motorola.omni.SettingsManager;
import com.motorola.omni.Utils;
import com.motorola.omni.WellnessService;
import com.motorola.omni.common.CommonUtils;

import java.lang.ref.WeakReference;

public class OmniDataService extends Service {
    private static final String TAG = OmniDataService.class.getSimpleName();

    /**
     * Created once per service instance; it holds only a weak reference back, so the service can
     * be collected while remote clients still hold the binder.
     */
    private final RemoteBinder mBinder = new RemoteBinder(this);

    @Override
    public IBinder onBind(Intent intent) {
        triggerRegistration();
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called for later clients.
        cancelRegistration();
        return false;
    }

    /**
     * Returns one entry per ContentValues row from CommonUtils, read under key. When the micro app
     * setting is off, every entry is -1, so callers get the array length but no values; e.g. three
     * rows give [-1, -1, -1].
     */
    private int[] getDailyHistory(String key, long startTime, int numReq) {
        Database database = Database.getInstance(this);
        ContentValues[] values = CommonUtils.getDailyStepsHistory(this, database, startTime, numReq);

        int ret[] = new int[values.length];
        if (isMicroAppEnabled()) {
            for (int i = 0; i < ret.length; i++) {
                ret[i] = values[i].getAsInteger(key).intValue();
            }
        } else {
            for (int i = 0; i < ret.length; i++) {
                ret[i] = -1;
            }
        }

        return ret;
    }

    private int getStepsGoal() {
        return Utils.getMaxSteps(this);
    }

    private int getCaloriesGoal() {
        return Utils.getMaxCalories(this);
    }

    private int getDistanceGoal() {
        return Utils.getMaxDistance(this);
    }

    private int getHeartActivityGoal() {
        return Utils.getMaxHealthyMinutes();
    }

    /**
     * The setting is read on each call, so a change applies to the next history request.
     */
    private boolean isMicroAppEnabled() {
        SettingsManager sm = SettingsManager.getInstance();
        return sm.isMicroappEnabled(getApplicationContext());
    }

    /**
     * Remote callers rely on this fixed order: index 0 gender, 1 age, 2 height, 3 weight.
     */
    private int[] getUserProfile() {
        int retProfile[] = new int[]{CommonUtils.getUserProfile(this, "gender"), CommonUtils.getUserProfile(this,
            "age"), CommonUtils.getUserProfile(this,
            "height"), CommonUtils.getUserProfile(this,
            "weight")};

        return retProfile;
    }

    /**
     * Acts only when display updates can be configured. A running WellnessService gets the
     * register request at once; otherwise the pending flag is set to true in default shared
     * preferences, so the request is stored rather than dropped.
     */
    private void triggerRegistration() {
        if (Utils.canConfigDisplayUpdates()){
            if (WellnessService.isRunning()){
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent(WellnessService.ACTION_REG_DISPLAY_UPDATES));
            }else{
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor ed = sp.edit();
                ed.putBoolean(WellnessService.SETTING_PENDING_DISPLAY_REG, true).apply();
            }
        }
    }

    /**
     * Mirror of triggerRegistration: it sends the unregister broadcast, or sets the same pending
     * flag to false when WellnessService is not running.
     */
    private void cancelRegistration() {
        if (Utils.canConfigDisplayUpdates()){
            if (WellnessService.isRunning()){
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent(WellnessService.ACTION_UNREG_DISPLAY_UPDATES));
            }else{
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor ed = sp.edit();
                ed.putBoolean(WellnessService.SETTING_PENDING_DISPLAY_REG, false).apply();
            }
        }
    }

    /**
     * Binder stub whose methods return a fallback once the service has been collected: null for
     * arrays, -1 for goals and false for the flag. Remote callers must treat these as no data.
     */
    private static class RemoteBinder extends IOmniDataService.Stub {
        private WeakReference<OmniDataService> mServiceRef = null;

        private RemoteBinder(OmniDataService service) {
            mServiceRef = new WeakReference<>(service);
        }

        /**
         * The key passed to getDailyHistory here and in the methods below must match a column that
         * CommonUtils fills.
         */
        @Override
        public int[] getDailyStepsHistory(long startTime, int numElements) {
            OmniDataService service = mServiceRef.get();
            if (service == null) return null;

            return service.getDailyHistory("steps", startTime, numElements);
        }

        @Override
        public int[] getDailyDistanceHistory(long startTime, int numElements) {
            OmniDataService service = mServiceRef.get();
            if (service == null) return null;

            return service.getDailyHistory("distance", startTime, numElements);
        }

        @Override
        public int[] getDailyCaloriesHistory(long startTime, int numElements) {
            OmniDataService service = mServiceRef.get();
            if (service == null) return null;

            return service.getDailyHistory("calories", startTime, numElements);
        }

        @Override
        public int[] getDailyHealthyMinutesHistory(long startTime, int numElements) {
            OmniDataService service = mServiceRef.get();
            if (service == null) return null;

            return service.getDailyHistory("healthy_minutes", startTime, numElements);
        }

        @Override
        public int[] getUserProfile() {
            OmniDataService service = mServiceRef.get();
            if (service == null) return null;

            return service.getUserProfile();
        }

        @Override
        public int getStepsGoal() {
            OmniDataService service = mServiceRef.get();
            if (service == null) return -1;

            return service.getStepsGoal();
        }

        @Override
        public int getCaloriesGoal() {
            OmniDataService service = mServiceRef.get();
            if (service == null) return -1;

            return service.getCaloriesGoal();
        }

        @Override
        public int getDistanceGoal() {
            OmniDataService service = mServiceRef.get();
            if (service == null) return -1;

            return service.getDistanceGoal();
        }

        @Override
        public int getHeartActivityGoal() {
            OmniDataService service = mServiceRef.get();
            if (service == null) return -1;

            return service.getHeartActivityGoal();
        }

        @Override
        public boolean isMicroAppEnabled() {
            OmniDataService service = mServiceRef.get();
            if (service == null) return false;

            return service.isMicroAppEnabled();
        }
    }
}
