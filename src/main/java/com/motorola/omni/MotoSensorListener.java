package com.motorola.omni;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.fitness.WorkoutManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link MotoSensorListener} listens to the wearable pedometer and passive heart rate sensors
 * and stores their readings in the database.
 */
public class MotoSensorListener implements SensorEventListener, SensorDataCollector {

    private static final String TAG = MotoSensorListener.class.getSimpleName();

    /**
     * Shared by every instance. It is created once in initLooper, and all database work is posted
     * to it, so readings are handled one at a time and in arrival order.
     */
    private static Looper sBgLooper;

    /**
     * Records, per sensor type value, whether registerListener succeeded. This stops double
     * registration and skips unregistering a sensor that never registered.
     */
    private final SparseBooleanArray mSensorStatus = new SparseBooleanArray();
    private final Handler mHandler;
    private final Context mContext;

    /**
     * Every SensorType passed to registerSensor or unregisterSensor needs an entry here. ALL lists
     * the values of both single types.
     */
    private static final HashMap<SensorDataCollector.SensorType, Integer[]> sSensorIdMap;

    static {
        sSensorIdMap = new HashMap<>();
        sSensorIdMap.put(SensorType.PEDOMETER, new Integer[]{
                65537
        });
        sSensorIdMap.put(SensorType.PASSIVE_HR, new Integer[]{
                65538
        });
        sSensorIdMap.put(SensorType.ALL, new Integer[]{
                65537,
                65538
        });
    }

    /**
     * The last raw feed from the sensor. It is reloaded from preferences on every pedometer event,
     * so it survives a process restart.
     */
    private ContentValues mLastReadings = new ContentValues();

    /*
     * Keeps track of adjustments to be made to the values received from sensors.
     * Eg: whenever the phone goes through power cycle, the sensor hardware resets and there is a
     * huge jump in sensor data which would seem like a huge number of steps/calories taken but
     * actually it's due to power cycle, so we calculate this difference and subtract this
     * difference from all future sensor readings so as to make the readings smooth instead of a
     * sudden jump
     */
    private final Map<String, Float> mAdjustments = new HashMap<>();
    private DataUpdateCallback mDataCallback;

    private SharedPreferences mSensorFeedPreferences;
    private SharedPreferences mAdjustmentPreferences;

    private static final String PREF_LAST_FEED = "sensor_last_feed";
    private static final String PREF_ADJUSTMENTS = "sensor_adjustments";

    public MotoSensorListener(Context context) {
        mContext = context;
        initLooper();
        // Every posted Runnable runs on the shared background thread, never on the sensor callback
        // thread.
        mHandler = new Handler(sBgLooper);
    }

    @Override
    public void registerSensor(SensorType type) {
        for (Integer sensorType : sSensorIdMap.get(type)) {
            registerSensorListener(sensorType);
        }
    }

    @Override
    public void unregisterSensor(SensorType type) {
        for (Integer sensorType : sSensorIdMap.get(type)) {
            unregisterSensorListener(sensorType);
        }
    }

    @Override
    public void setDataCallback(DataUpdateCallback cb) {
        mDataCallback = cb;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Any sensor type value other than the two handled here is ignored.
        switch (event.sensor.getType()) {
            case 65537: {
                // The pedometer reports cumulative totals since the sensor last reset, not
                // per-event increments.
                final float stepCount = event.values[0];
                final float distance = event.values[1];
                final float totalCalories = event.values[4];
                final float calories = event.values[6];
                final float healthyMinutes = event.values[5];

                // Both clocks are read here on the callback thread, so they record when the event
                // arrived rather than when the background thread gets to it.
                final long now = System.currentTimeMillis();
                final long nowTimeSinceBoot = SystemClock.elapsedRealtime();

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Database db = Database.getInstance(mContext);

                        // Load the last reading in the database for comparison (if any)
                        final String query = "timestamp > 0 ORDER BY _id DESC LIMIT 1";
                        String[] projection = {
                                "_id",
                                "timestamp",
                                "steps",
                                "distance",
                                "calories"
                        };
                        Cursor cursor = db.query("steps", projection, query);
                        // These stay 0 when the steps table has no row, which forces the new-boot
                        // path.
                        long id = 0, dbTimestamp = 0;
                        long dataId = 0;
                        boolean invalidValues = false;
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                id = cursor.getLong(cursor.getColumnIndex("_id"));
                                dbTimestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

                                // A latest row holding Integer.MIN_VALUE in steps, distance or
                                // calories is treated the same as an empty table.
                                if (cursor.getInt(cursor.getColumnIndex("steps")) == Integer.MIN_VALUE
                                        || cursor.getInt(cursor.getColumnIndex("distance")) == Integer.MIN_VALUE
                                        || cursor.getInt(cursor.getColumnIndex("calories")) == Integer.MIN_VALUE) {
                                    invalidValues = true;
                                }
                            }
                            cursor.close();
                        }

                        boolean isNewBoot = (id == 0 || invalidValues);

                        // Load the last feed from the sensor
                        mLastReadings = loadSensorLastFeed();

                        // Check if this is stale data form the sensor that we received at boot time
                        long lastSensorFeedTimeSinceBoot = mLastReadings.getAsLong("time_since_boot");
                        // Both are 0 when no feed has ever been stored.
                        long lastSensorFeedTimestamp = mLastReadings.getAsLong("timestamp");

                        if (!isNewBoot) {
                            long diff;
                            // Calculate the difference in time from now and the last received reading
                            if (lastSensorFeedTimeSinceBoot == 0) {
                                // We are using the wall clock to calculate the difference in time, this
                                // can be faulty in case the user has changed the time setting on the phone
                                diff = now - lastSensorFeedTimestamp;
                            } else {
                                // We are using the boot elapsed time to calculate the difference in time
                                // from the last sensor feed stored in our preferences and now
                                diff = nowTimeSinceBoot - lastSensorFeedTimeSinceBoot;
                            }
                            // Treat it as a new boot if the clock went backwards, if more than
                            // 86,400,000 ms (24 h) passed since the last feed, or if no feed was
                            // ever stored.
                            isNewBoot = (diff < 0) || (diff > 24 * 60 * 60 * 1000)
                                    || (lastSensorFeedTimestamp == 0 && lastSensorFeedTimeSinceBoot == 0);
                        }

                        // Check if there is a reset in data received thanks to a power cycle
                        // and adjust the same
                        long stepDiff = (long) (stepCount - mLastReadings.getAsFloat("steps"));

                        // Same elapsed time as diff above, kept for the step-rate check.
                        long timeElapsed = 0;
                        if (!isNewBoot) {
                            if (lastSensorFeedTimeSinceBoot == 0) {
                                // We are using the wall clock to calculate the difference in time,
                                // this can be faulty in case the user has changed the time setting on the phone
                                timeElapsed = now - lastSensorFeedTimestamp;
                            } else {
                                // We are using the boot elapsed time to calculate the difference in time
                                // from the last sensor feed stored in our preferences and now
                                timeElapsed = nowTimeSinceBoot - lastSensorFeedTimeSinceBoot;
                            }
                        }

                        if (!isNewBoot) {
                            //check if new step count is lesser than the previously recorded value
                            //OR if the steps recorded between previous and current reading
                            //are more than 10 per second.
                            //Either scenario is indicative that the sensor has been rebooted
                            if (stepDiff < 0 || (timeElapsed > 0 && ((stepDiff * 1000) / timeElapsed) > 10)) {
                                isNewBoot = true;
                            }
                        }

                        // Truncation to long means a drop of less than one unit, such as -0.5,
                        // casts to 0 and is not seen as a reset.
                        long calorieDiff = (long) (calories - mLastReadings.getAsFloat("calories"));
                        long healthyMinutesDiff = (long) (healthyMinutes - mLastReadings.getAsFloat("healthy_minutes"));

                        float newCalories = calories;
                        float newHealthyMinutes = healthyMinutes;

                        // A falling calorie or healthy-minute total without a step reset keeps the
                        // previous value, so these stored totals never go down between boots.
                        if (!isNewBoot) {
                            if (stepDiff >= 0) {
                                //Calorie reset check
                                if (calorieDiff < 0) {
                                    newCalories = mLastReadings.getAsFloat("calories");
                                    Log.w(TAG, "calorie reset detected, falling back to last value");
                                }
                                //Healthy minutes reset check
                                if (healthyMinutesDiff < 0) {
                                    newHealthyMinutes = mLastReadings.getAsFloat("healthy_minutes");
                                    Log.w(TAG, "Healthy minutes reset detected, falling back to last value");
                                }
                            }
                        }

                        // The new row is zeroed and marked fresh_boot = 1. The current raw values
                        // become the adjustments, so later readings count from zero. dbTimestamp =
                        // now makes the update below overwrite this same row.
                        if (isNewBoot) {
                            ContentValues data = new ContentValues();

                            data.put("timestamp", now);
                            data.put("utc_timestamp", CommonUtils.convertToUtcTimestamp(null, now));
                            data.put("steps", 0);
                            data.put("distance", 0);
                            data.put("calories", 0);
                            data.put("healthy_minutes", 0);

                            // Fresh boot, so this needs to be added as a new entry in db
                            data.put("fresh_boot", 1);
                            data.put("device_id", Utils.getDeviceId());
                            id = db.insert("steps", data);
                            dataId = id;
                            dbTimestamp = now;

                            // On a fresh start we remember the current sensor values so we can
                            // adjust all future entries
                            mAdjustments.put("steps", stepCount);
                            mAdjustments.put("distance", distance);
                            mAdjustments.put("calories", newCalories);
                            mAdjustments.put("healthy_minutes", newHealthyMinutes);
                            // apply() updates the in-memory preferences at once, so
                            // loadAdjustments below reads these values back.
                            storeAdjustments();
                        }

                        // Exact float comparison with the stored feed. After a new boot,
                        // mLastReadings still holds the previous feed.
                        boolean isSameSignal = (mLastReadings.getAsFloat("steps") == stepCount
                                && mLastReadings.getAsFloat("distance") == distance
                                && mLastReadings.getAsFloat("calories") == newCalories
                                && mLastReadings.getAsFloat("healthy_minutes") == newHealthyMinutes);

                        if (isSameSignal) {
                            Log.v(TAG, "same signal from sensor as last time");
                            // An unchanged signal was received from sensor, we do nothing,
                            // just store the feed info
                            mLastReadings.put("timestamp", now);
                            mLastReadings.put("time_since_boot", nowTimeSinceBoot);
                            storeSensorLastFeed(mLastReadings);

                            DataUpdateCallback cb = mDataCallback;
                            if (cb != null) {
                                // Only a freshly inserted entry is reported here, otherwise 0
                                cb.onDataUpdated(SensorType.PEDOMETER, "steps", dataId, now - dbTimestamp);
                            }
                            // No row is written. Only the feed times move forward, so the next
                            // diff is measured from this event.
                            return;
                        }

                        // Preference keys overwrite map entries. Keys absent from preferences keep
                        // their in-memory values.
                        loadAdjustments();
                        // Store the last feed
                        mLastReadings.put("timestamp", now);
                        mLastReadings.put("steps", stepCount);
                        mLastReadings.put("distance", distance);
                        mLastReadings.put("calories", newCalories);
                        mLastReadings.put("healthy_minutes", newHealthyMinutes);
                        mLastReadings.put("time_since_boot", nowTimeSinceBoot);
                        storeSensorLastFeed(mLastReadings);

                        //Get the pending active calories recorded in workout manager.
                        //This is to account for the unaccounted active calories during workout.
                        WorkoutManager wm = WorkoutManager.getInstance(mContext);
                        // Workout calories are added before the adjustment is subtracted, so they
                        // count toward the stored total.
                        int pendingUnaccountedCaloriesFromWorkout = wm.getPendingActiveCalories();

                        ContentValues data = new ContentValues();
                        data.put("steps", (long) stepCount);
                        data.put("distance", (long) distance);
                        data.put("calories", (long) (pendingUnaccountedCaloriesFromWorkout + newCalories));
                        data.put("healthy_minutes", (long) newHealthyMinutes);

                        for (String col : data.keySet()) {
                            if (mAdjustments.containsKey(col)) {
                                // Example: raw steps 1,250 with a steps adjustment of 1,000 stores
                                // 250. A negative result is stored as 0.
                                long adjustedValue = (long) (data.getAsFloat(col) - mAdjustments.get(col));
                                if (adjustedValue < 0) {
                                    Log.w(TAG, col + " value is negative after adjustment," +
                                            "setting to 0, original value: " + data.getAsFloat(col) +
                                            ",adjustment: " + mAdjustments.get(col));
                                    adjustedValue = 0;
                                }
                                data.put(col, adjustedValue);
                            }
                        }

                        // Calendar uses the default time zone, so rows are bucketed by local hour.
                        // A row from 10:55 and a reading at 11:05 fall in different hours and give
                        // a new row.
                        Calendar c = Calendar.getInstance();
                        c.setTimeInMillis(now);
                        final int nowHour = c.get(Calendar.HOUR_OF_DAY);
                        final int nowYearDay = c.get(Calendar.YEAR);
                        final int nowYear = c.get(Calendar.DAY_OF_YEAR);

                        c.setTimeInMillis(dbTimestamp);
                        final int dbHour = c.get(Calendar.HOUR_OF_DAY);
                        final int dbYearDay = c.get(Calendar.YEAR);
                        final int dbYear = c.get(Calendar.DAY_OF_YEAR);

                        // Update the last entry if it was written within the same hour
                        boolean updateDb = (id > 0 && dbTimestamp <= now
                                && dbTimestamp >= now - DateUtils.HOUR_IN_MILLIS
                                && nowYearDay == dbYearDay
                                && nowYear == dbYear
                                && nowHour == dbHour);

                        data.put("timestamp", now);
                        data.put("utc_timestamp", CommonUtils.convertToUtcTimestamp(null, now));
                        // The id comes from the database, so the concatenated selection holds only
                        // a number.
                        if (updateDb) {
                            // Update the existing entry for increment with the new values
                            db.update("steps", data, "_id = " + Long.toString(id));
                        } else {
                            // Save the increment as a separate entry in db
                            data.put("fresh_boot", 0);
                            data.put("device_id", Utils.getDeviceId());
                            id = db.insert("steps", data);
                        }

                        DataUpdateCallback cb = mDataCallback;
                        if (cb != null) {
                            // The last argument is the time since the previous latest row. It is 0
                            // after a new boot, because dbTimestamp was set to now.
                            cb.onDataUpdated(SensorType.PEDOMETER, "steps", id, now - dbTimestamp);
                        }
                    }
                });
                break;
            }
            case 65538: {
                // Nanoseconds to milliseconds: 5,000,000,000 ns becomes 5,000 ms. A reading with a
                // zero timestamp is dropped.
                long time_ms = (event.timestamp / 1000000L);
                // The value layout differs from the pedometer's. Index 2 is heart rate here.
                int heartRate = (int) event.values[2];
                int steps = (int) event.values[0];
                int calories = (int) event.values[1];
                int healthMinutes = (int) event.values[4];
                int confidence = (int) event.values[3];

                if (0 != time_ms) {
                    // Values are built on the callback thread. Only the insert is posted.
                    final ContentValues values = new ContentValues();
                    values.put("timestamp", time_ms);
                    values.put("steps", steps);
                    values.put("calories", calories);
                    values.put("heart_rate", heartRate);
                    values.put("heart_rate_confidence", confidence);
                    values.put("healthy_minutes", healthMinutes);
                    values.put("device_id", Utils.getDeviceId());
                    values.put("utc_timestamp", CommonUtils.convertToUtcTimestamp
                            (null, time_ms));
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Database db = Database.getInstance(mContext);

                            long id = db.insert("passive_data", values);
                            DataUpdateCallback cb = mDataCallback;
                            if (cb != null) {
                                cb.onDataUpdated(SensorType.PASSIVE_HR, "passive_data", id, 0);
                            }
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.v(TAG, "accuracy changed to:" + accuracy + " for sensor:" + sensor.getName());

    }

    /**
     * Lazy and synchronized, so concurrent callers share one instance.
     */
    private synchronized SharedPreferences getSensorFeedPreferences() {
        if (mSensorFeedPreferences == null) {
            mSensorFeedPreferences = mContext.getSharedPreferences(PREF_LAST_FEED, Context.MODE_PRIVATE);
        }
        return mSensorFeedPreferences;
    }

    private synchronized SharedPreferences getAdjustmentPreferences() {
        if (mAdjustmentPreferences == null) {
            mAdjustmentPreferences = mContext.getSharedPreferences(PREF_ADJUSTMENTS, Context.MODE_PRIVATE);
        }
        return mAdjustmentPreferences;
    }

    /**
     * Adds or overwrites entries only. It never removes entries from mAdjustments.
     */
    private void loadAdjustments() {
        SharedPreferences sp = getAdjustmentPreferences();
        Map<String,?> adjustments = sp.getAll();
        for (String key : adjustments.keySet()) {
            mAdjustments.put(key, loadFloatValue(sp, key, 0));
        }
    }

    private void storeAdjustments() {
        SharedPreferences sp = getAdjustmentPreferences();
        SharedPreferences.Editor editor = sp.edit();
        for (String key : mAdjustments.keySet()) {
            editor.putFloat(key, mAdjustments.get(key));
        }
        // apply() writes to disk asynchronously.
        editor.apply();
    }

    /**
     * Missing keys default to 0. Both times being 0 makes a later check treat the next reading as
     * a new boot.
     */
    private ContentValues loadSensorLastFeed() {
        SharedPreferences sp = getSensorFeedPreferences();
        ContentValues data = new ContentValues();
        data.put("timestamp", sp.getLong("timestamp", 0));
        data.put("steps", loadFloatValue(sp, "steps", 0));
        data.put("distance", loadFloatValue(sp, "distance", 0));
        data.put("calories", loadFloatValue(sp, "calories", 0));
        data.put("healthy_minutes", loadFloatValue(sp, "healthy_minutes", 0));
        data.put("time_since_boot", sp.getLong("time_since_boot", 0));
        return data;
    }

    /**
     * A key may have been stored as an int. getFloat then throws ClassCastException, and the int
     * is read instead.
     */
    private float loadFloatValue(SharedPreferences sp, String key, float defaultValue) {
        float result;
        try {
            result = sp.getFloat(key, defaultValue);
        } catch (ClassCastException ccEx) {
            result = sp.getInt(key, (int) defaultValue);
        }
        return result;
    }

    private void storeSensorLastFeed(ContentValues data) {
        SharedPreferences sp = getSensorFeedPreferences();
        sp.edit()
                .putLong("timestamp", data.getAsLong("timestamp"))
                .putFloat("steps", getFloatValue(data, "steps", 0))
                .putFloat("distance", getFloatValue(data, "distance", 0))
                .putFloat("calories", getFloatValue(data, "calories", 0))
                .putFloat("healthy_minutes", getFloatValue(data, "healthy_minutes", 0))
                .putLong("time_since_boot", data.getAsLong("time_since_boot"))
                .apply();
    }

    /**
     * getAsFloat returns null when the key is absent or not convertible. The integer form is tried
     * next, and the default is used when both fail.
     */
    private float getFloatValue(ContentValues data, String key, float defaultValue) {
        float result = defaultValue;
        Float tempData = data.getAsFloat(key);
        if (tempData == null) {
            Integer tempInt = data.getAsInteger(key);
            if (tempInt != null) {
                result = tempInt;
            }
        } else {
            result = tempData;
        }
        return result;
    }

    /**
     * Class-level lock, so the first constructor across all instances creates the single thread.
     * The thread is never quit.
     */
    private void initLooper() {
        synchronized (MotoSensorListener.class) {
            if (sBgLooper == null) {
                HandlerThread handlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
                handlerThread.start();
                sBgLooper = handlerThread.getLooper();
            }
        }
    }

    private void registerSensorListener(int sensorType) {
        // Skipped while registered. A failed registration is stored as false, so a later call
        // tries again.
        if (!mSensorStatus.get(sensorType, false)) {
            SensorManager manager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            boolean status = (manager.registerListener(this,
                    manager.getDefaultSensor(sensorType), SensorManager.SENSOR_DELAY_UI));
            mSensorStatus.put(sensorType, status);
        }
    }

    /**
     * Only sensors recorded as registered are unregistered.
     */
    private void unregisterSensorListener(int sensorType) {
        SensorManager manager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorStatus.get(sensorType, false)) {
            manager.unregisterListener(this,
                    manager.getDefaultSensor(sensorType));
            mSensorStatus.put(sensorType, false);
        }
    }
}
