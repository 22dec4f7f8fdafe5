/*
 * Keeps two vendor sensors registered from a long-running started service and turns their readings
 * into database rows. Passive-data events are inserted into the passive_data table on a background
 * executor, then handed to the Google Fit upload and live sync. Step-sensor events arrive as raw
 * counters. The service subtracts a per-field offset from each one and keeps those offsets,
 * together with the last raw reading, in SharedPreferences. Each reading then either updates the
 * current hourly steps row, or uploads that row and inserts a new one. Screen and app-visibility
 * broadcasts, plus a one-hour wake-up alarm, turn the steps listener on and off, while
 * onStartCommand rebuilds the baseline from the latest row or starts a fresh row after boot.
 */
package com.motorola.omni;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.motorola.omni.common.CommonUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class SensorListenerService extends Service implements SensorEventListener {

    /**
     * Both receivers listen for this action, and the wake-up alarm's PendingIntent carries it.
     */
    public static final String ACTION_UPDATE_STEPS =
        SensorListenerService.class.getName() + ".Action.UpdateSteps";
    /**
     * When a start intent carries this action, the resume path marks the app as on screen, so step
     * callbacks keep the listener registered.
     */
    public static final String ACTION_START_FROM_UI =
        SensorListenerService.class.getName() + ".Action.StartFromUI";

    // Vendor sensor types
    private static final int SENSOR_TYPE_STEPS = 65537;
    private static final int SENSOR_TYPE_PASSIVE_DATA = 65538;

    /**
     * Built once and reused, so the alarm set in scheduleDelayedPedometerRegistration can be
     * cancelled with an equal PendingIntent.
     */
    private static PendingIntent sUpdateStepsIntent = null;
    /**
     * Set in onCreate and cleared in onDestroy; read through isRunning.
     */
    private static boolean sIsRunning = false;

    /**
     * Created only when the availability check returns 0; its observer is unregistered in
     * onDestroy.
     */
    private PlayStoreAvailabilityListener mPlayStoreListener;
    /**
     * Set in onDestroy so that an availability check finishing later on the main thread does not
     * create a listener for a dead service.
     */
    private boolean mDestroyed = false;

    private DisplayReceiver mDisplayReceiver = null;

    /**
     * Registered with the system through registerReceiver, so it gets screen on/off broadcasts and
     * the alarm's ACTION_UPDATE_STEPS broadcast. It holds the service weakly and ignores
     * broadcasts once the service has been collected.
     */
    public static class DisplayReceiver extends BroadcastReceiver {
        private WeakReference<SensorListenerService> mServiceRef = null;

        public DisplayReceiver(SensorListenerService service) {
            mServiceRef = new WeakReference<>(service);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            SensorListenerService service = mServiceRef.get();
            if (null == service) {
                return;
            }

            String action = intent.getAction();
            // Screen on drops any pending wake-up alarm and listens for steps at once; screen off
            // stops listening and relies on the alarm to sample again an hour later.
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                CommonUtils.LogD("Display is ON");
                service.cancelDelayedPedometerRegistration();
                service.registerSensorListener(SENSOR_TYPE_STEPS);
                NotificationUtils.postScreenOnNotificationsIfRequired(context);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                CommonUtils.LogD("Display is OFF");
                service.unregisterSensorListener(SENSOR_TYPE_STEPS);
                service.scheduleDelayedPedometerRegistration();
            } else if (ACTION_UPDATE_STEPS.equals(action)) {
                CommonUtils.LogD("Delayed steps sensor registration");
                service.registerSensorListener(SENSOR_TYPE_STEPS);
            }
        }

        /**
         * Matches the actions handled in onReceive; the receiver is registered once, in
         * onStartCommand.
         */
        public static IntentFilter getFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(ACTION_UPDATE_STEPS);
            return filter;
        }
    }

    private AppStatusReceiver mAppStatusReceiver = null;

    /**
     * Registered through LocalBroadcastManager, so it only sees broadcasts sent through that
     * manager inside the app, not the system-delivered alarm broadcast. The flag it sets decides
     * whether step callbacks keep the listener registered.
     */
    public static class AppStatusReceiver extends BroadcastReceiver {
        private WeakReference<SensorListenerService> mServiceRef = null;

        public AppStatusReceiver(SensorListenerService service) {
            mServiceRef = new WeakReference<>(service);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            SensorListenerService service = mServiceRef.get();
            if (null == service) {
                return;
            }

            String action = intent.getAction();
            if (Utils.ACTION_APP_ON_SCREEN.equals(action)) {
                CommonUtils.LogD("Application is on screen");
                // Read by onSensorChanged: while true, step callbacks leave the steps listener
                // registered.
                service.mAppOnScreen = true;
                service.cancelDelayedPedometerRegistration();
                service.registerSensorListener(SENSOR_TYPE_STEPS);
            } else if (Utils.ACTION_APP_OFF_SCREEN.equals(action)) {
                CommonUtils.LogD("Application is off screen");
                service.mAppOnScreen = false;
                service.unregisterSensorListener(SENSOR_TYPE_STEPS);
                service.scheduleDelayedPedometerRegistration();
            } else if (ACTION_UPDATE_STEPS.equals(action)) {
                CommonUtils.LogD("Delayed or explicitly requested steps sensor registration");
                service.registerSensorListener(SENSOR_TYPE_STEPS);
            }
        }

        public static IntentFilter getFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Utils.ACTION_APP_ON_SCREEN);
            filter.addAction(Utils.ACTION_APP_OFF_SCREEN);
            filter.addAction(ACTION_UPDATE_STEPS);
            return filter;
        }
    }

    /**
     * Maps a sensor type to whether this service currently holds a listener for it; a missing key
     * reads as false.
     */
    private final SparseBooleanArray mSensorStatus = new SparseBooleanArray();
    private boolean mAppOnScreen = false;
    /**
     * Wall-clock time of the last steps row write, used with mCurrentStepsRecordId to choose
     * between update and insert; 0 means no row yet.
     */
    private long mLastStepsUpdateTime = 0;
    /**
     * Id of the steps row being filled for the current hour; 0 makes the next write insert a new
     * row.
     */
    private long mCurrentStepsRecordId = 0;
    /**
     * When true, the next steps reading becomes the baseline for every adjusted field,
     * healthy_minutes included.
     */
    private boolean mFirstReading = false;
    /**
     * When true, the next steps reading rebaselines steps, distance and calories but keeps the
     * healthy_minutes offset.
     */
    private boolean mStepsDropped = false;

    /**
     * Last raw step-sensor values plus the time they were seen, mirrored to the sensor_last_feed
     * preferences. Empty after a boot start until the first reading is stored.
     */
    private ContentValues mLastReadings = new ContentValues();
    /**
     * Per-field offsets subtracted from raw readings before they are written; mirrored to the
     * sensor_adjustments preferences.
     */
    private final Map<String,Integer> mAdjustments = new HashMap<>();

    /**
     * Starts without an action, which onStartCommand handles as a resume from the latest stored
     * row.
     */
    public static void start(Context context) {
        start(context, null);
    }

    /**
     * Sends the start to UpgradeService instead until UpgradeService reports the upgrade complete;
     * a null or empty action leaves the intent without one.
     */
    public static void start(Context context, String action) {
        Intent serviceIntent = new Intent();
        if (!TextUtils.isEmpty(action)) {
            serviceIntent.setAction(action);
        }
        serviceIntent.setClass(context, UpgradeService.isUpgradeComplete(context)
            ? SensorListenerService.class
            : UpgradeService.class);
        context.startService(serviceIntent);
    }

    public static boolean isRunning() {
        return sIsRunning;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sIsRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the microapp setting is off, the service stops itself and asks not to be restarted.
        SettingsManager sm = SettingsManager.getInstance();
        if (!sm.isMicroappEnabled(getApplicationContext())) {
            stopSelf();
            return START_NOT_STICKY;
        }

        Database db = Database.getInstance(this);

        // A boot start inserts a zero row marked fresh_boot and makes the first reading the
        // baseline; stored adjustments and the last feed are not loaded on this path.
        if (null != intent && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            mFirstReading = true;
            mStepsDropped = false;
            mLastStepsUpdateTime = System.currentTimeMillis();

            ContentValues values = new ContentValues();
            values.put("timestamp", mLastStepsUpdateTime);
            values.put("steps", 0);
            values.put("distance", 0);
            values.put("calories", 0);
            values.put("healthy_minutes", 0);
            values.put("fresh_boot", 1);
            values.put("device_id", Utils.getDeviceId());

            // The new row becomes the current hourly record, so readings in the same hour update
            // it.
            mCurrentStepsRecordId = db.insert("steps", values);
            CommonUtils.LogD("Service initial start, inserting new record and scheduling DB cleanup");

            CleanupService.scheduleCleanup(this);
        } else {
            // Any other start resumes from the latest stored row, including the null intent the
            // system passes when it recreates a START_STICKY service.
            if (null != intent && ACTION_START_FROM_UI.equals(intent.getAction())) {
                mAppOnScreen = true;
            }

            mFirstReading = false;
            // Reads only the newest row with a positive timestamp, judged by the highest _id.
            Cursor c = db.query("steps", new String[] {"_id",
                "timestamp", "steps", "distance",
                "calories"},
                "timestamp > 0 ORDER BY _id DESC LIMIT 1");
            long id = 0;
            long timestamp = 0;
            // A null cursor leaves id at 0 and takes the no-row path below.
            if (null != c) {
                if (c.moveToFirst()) {
                    id = c.getLong(c.getColumnIndex("_id"));
                    timestamp = c.getLong(c.getColumnIndex(
                        "timestamp"));
                    // If the latest row's steps, distance or calories hold Integer.MIN_VALUE, the
                    // row counts as dropped and the next reading resets those offsets.
                    mStepsDropped =
                        Integer.MIN_VALUE == c.getInt(c.getColumnIndex(
                            "steps"))
                        || Integer.MIN_VALUE == c.getInt(c.getColumnIndex(
                            "distance")) ||
                            Integer.MIN_VALUE == c.getInt(c.getColumnIndex(
                                "calories"));
                }
                c.close();
            }
            // With no row found, for example after the app data was cleared, both fields are
            // zeroed so the next write inserts, and the next reading becomes the baseline.
            if (0 != id) {
                mLastStepsUpdateTime = timestamp;
                mCurrentStepsRecordId = id;
            } else {
                mLastStepsUpdateTime = 0;
                mCurrentStepsRecordId = 0;
                mFirstReading = true;
                CommonUtils.LogD("Service restart after clearing the app data, setting curent " +
                    "sensor readings as baseline");
            }
            // Restores the raw values and offsets saved by the previous instance, so the next
            // reading is compared against them.
            mLastReadings = loadSensorLastFeed();
            loadAdjustments();
        }

        // This setup runs on every start command; the register helpers and the null checks below
        // prevent double registration.
        checkForPlayStoreAvailability(this);
        HeartUtils.updateUserProfileAge(this);
        registerSensorListener(SENSOR_TYPE_PASSIVE_DATA);
        registerSensorListener(SENSOR_TYPE_STEPS);
        NotificationUtils.postScreenOnNotificationsIfRequired(getApplicationContext());
        // Receivers are created once per service instance, and later start commands leave them in
        // place.
        if (null == mDisplayReceiver) {
            mDisplayReceiver = new DisplayReceiver(this);
            registerReceiver(mDisplayReceiver, DisplayReceiver.getFilter());
        }
        if (null == mAppStatusReceiver) {
            mAppStatusReceiver = new AppStatusReceiver(this);
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            lbm.registerReceiver(mAppStatusReceiver, AppStatusReceiver.getFilter());
        }
        NotificationUtils.startNotificationAlarms(getApplicationContext());
        // Asks the system to recreate the service after it is killed; the recreated start sees a
        // null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        CommonUtils.LogD("Destroying the listener service");
        // Set before teardown so a pending availability check sees it in onPostExecute.
        mDestroyed = true;

        if (null != mAppStatusReceiver) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            lbm.unregisterReceiver(mAppStatusReceiver);
            mAppStatusReceiver = null;
        }
        if (null != mDisplayReceiver) {
            unregisterReceiver(mDisplayReceiver);
            mDisplayReceiver = null;
        }
        if (null != mPlayStoreListener) {
            mPlayStoreListener.unregisterContentObserver();
            mPlayStoreListener = null;
        }
        // Removes the wake-up alarm so it does not fire for a destroyed service.
        cancelDelayedPedometerRegistration();

        unregisterSensorListener(-1); // -1 means unregister all
        sIsRunning = false;
        super.onDestroy();
    }

    /**
     * Runs the availability check on the thread pool and handles the result on the main thread,
     * where mDestroyed and mPlayStoreListener are also changed, so onPostExecute reads current
     * values.
     */
    private void checkForPlayStoreAvailability(final Context context) {
        new AsyncTask<Context, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Context... params) {
                final Context context = params[0];
                return Utils.isPlayStoreAvailable(context) == 0;
            }

            @Override
            protected void onPostExecute(Boolean storeStateUnknown) {
                // A result of 0 from Utils.isPlayStoreAvailable starts a listener, unless the
                // service was destroyed meanwhile or a listener already exists.
                if (storeStateUnknown && !mDestroyed && null == mPlayStoreListener) {
                    mPlayStoreListener = new PlayStoreAvailabilityListener(context);
                    mPlayStoreListener.registerObserver();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This service does not support binding
        return null;
    }

    /**
     * Registers only when the type is not already marked, and stores what registerListener
     * returned, so a failed attempt is retried by the next call.
     */
    private void registerSensorListener(int sensorType) {
        if (!mSensorStatus.get(sensorType, false)) {
            SensorManager sm = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
            Sensor s = sm.getDefaultSensor(sensorType);
            boolean status = sm.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
            mSensorStatus.put(sensorType, status);
            CommonUtils.LogD("Registering " + Integer.toHexString(sensorType) + " sensor listener, status: " + status);
        } else {
            CommonUtils.LogD("Sensor " + Integer.toHexString(sensorType) + " listener is already registered");
        }
    }

    /**
     * Passing -1 removes every listener of this service and clears all status entries; otherwise
     * only a type marked as registered is removed.
     */
    private void unregisterSensorListener(int sensorType) {
        SensorManager sm = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        if (-1 == sensorType) { // -1 means unregister all
            CommonUtils.LogD("Unregistering all sensors");
            sm.unregisterListener(this);
            mSensorStatus.clear();
        } else {
            if (mSensorStatus.get(sensorType, false)) {
                CommonUtils.LogD("Unregistering sensor " + Integer.toHexString(sensorType) + " listener");
                sm.unregisterListener(this, sm.getDefaultSensor(sensorType));
                mSensorStatus.put(sensorType, false);
            } else {
                CommonUtils.LogD("Sensor " + Integer.toHexString(sensorType) + " listener is already " +
                        "unregistered or was never registered");
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Both sensor types call back here on the main thread, and each uses its own layout of the
        // values array.
        switch (event.sensor.getType()) {
            case SENSOR_TYPE_PASSIVE_DATA:
                // event.timestamp is in nanoseconds; dividing by 1,000,000 gives milliseconds, so
                // 5,000,000,000 becomes 5000.
                long timestamp = event.timestamp / 1000000;
                int steps = (int)event.values[0];
                int calories = (int)event.values[1];
                int hr = (int)event.values[2];
                int hrConfidence = (int)event.values[3];
                int healtyMinutes = (int)event.values[4];

                // An event whose time is under one millisecond truncates to 0 and is dropped.
                if (0 == timestamp) {
                    CommonUtils.LogD("Ignoring invalid passive sensor data");
                    break;
                }

                CommonUtils.LogD("Passive data sensor callback\n"
                        + "Time: "               + timestamp     + "\n"
                        + "Steps: "              + steps         + "\n"
                        + "Calories: "           + calories      + "\n"
                        + "HeartRate: "          + hr            + "\n"
                        + "HRConfidence: "       + hrConfidence  + "\n"
                        + "HealthyMinutes: "     + healtyMinutes);

                ContentValues cv = new ContentValues();
                cv.put("timestamp", timestamp);
                cv.put("steps", steps);
                cv.put("calories", calories);
                cv.put("heart_rate", hr);
                cv.put("heart_rate_confidence", hrConfidence);
                cv.put("healthy_minutes", healtyMinutes);
                cv.put("device_id", Utils.getDeviceId());
                // The insert, Fit upload and live sync run on Utils.SERIAL_EXECUTOR, the same
                // executor the steps writes use.
                new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        Database db = (Database)params[0];
                        ContentValues values = (ContentValues)params[1];
                        long id = db.insert("passive_data", values);
                        GoogleFitUploadService.uploadPassiveHrToGoogleFit(getApplicationContext(), id);
                        Utils.syncLiveDBUpdate(SensorListenerService.this, "passive_data", id);
                        return null;
                    }
                }.executeOnExecutor(Utils.SERIAL_EXECUTOR, Database.getInstance(this), cv);
                break;
            case SENSOR_TYPE_STEPS:
                // The steps event uses other slots: index 6 is stored as calories, while index 4
                // is only logged.
                int stepCount = (int)event.values[0];
                int distance = (int)event.values[1];
                int totalCalories = (int)event.values[4];
                calories = (int)event.values[6];
                healtyMinutes = (int)event.values[5];

                CommonUtils.LogD("Step sensor callback\n"
                        + "Steps: "              + stepCount       + "\n"
                        + "Active calories: "    + calories        + "\n"
                        + "Total calories: "     + totalCalories   + "\n"
                        + "Distance: "           + distance        + "\n"
                        + "HealthMinutes: "      + healtyMinutes, null);

                // Unless the app is on screen, the listener is dropped after this callback and a
                // new registration is scheduled an hour ahead; this reading is still processed
                // below.
                if (!mAppOnScreen) {
                    CommonUtils.LogD("Application is off screen, no longer need steps sensor");
                    unregisterSensorListener(SENSOR_TYPE_STEPS);
                    scheduleDelayedPedometerRegistration();
                }

                long now = System.currentTimeMillis();

                // In the baseline case the current raw values become the offsets, so the adjusted
                // values written below start at 0: raw steps 8000 become offset 8000, and the row
                // gets 0 steps.
                if (mFirstReading || mStepsDropped) {
                    mAdjustments.put("steps", stepCount);
                    mAdjustments.put("distance", distance);
                    mAdjustments.put("calories", calories);
                    if (mFirstReading) {
                        mAdjustments.put("healthy_minutes", healtyMinutes);
                        CommonUtils.LogD("First callback after reboot or app data clearing, setting received " +
                            "values as baseline");
                    } else {
                        CommonUtils.LogD("Dropped record detected in the DB, seeting current sensor values " +
                            "as baseline");
                    }
                    // Both flags are cleared, so later readings go through the reset check
                    // instead.
                    mFirstReading = false;
                    mStepsDropped = false;
                    storeAdjustments();
                } else {
                    // Relies on mLastReadings holding timestamp and steps, which an earlier
                    // reading or loadSensorLastFeed provides.
                    long elapsedTime = now - mLastReadings.getAsLong("timestamp");
                    int elapsedSteps = stepCount - mLastReadings.getAsInteger("steps");
                    // A drop in the raw count, or a rate above 10 steps per second, is treated as
                    // a counter reset. For example, 100 steps in 2000 ms gives 100*1000/2000 = 50,
                    // above 10, while 10 steps in 1000 ms gives exactly 10 and passes. A zero or
                    // negative elapsed time skips the rate test.
                    if (elapsedSteps < 0 || 0 < elapsedTime &&
                            10 < elapsedSteps * 1000 / elapsedTime) {
                        CommonUtils.LogE((elapsedSteps < 0)
                                ? "Sensor readings dropped down; assuming HAL reset and " +
                                    "adjusting the signal to compensate"
                                : "Unexpected surge in sensor readings; assuming HAL failure and " +
                                    "adjusting the signal to compensate");
                        Map<String, Integer> readings = new HashMap<>();
                        readings.put("steps", stepCount);
                        readings.put("distance", distance);
                        readings.put("calories", calories);
                        readings.put("healthy_minutes", healtyMinutes);
                        // Each offset moves by the jump between the previous and the new raw
                        // value, so the adjusted series carries on from where it was. With last
                        // raw 1200, new raw 50 and old offset 100, the new offset is 50 - 1200 +
                        // 100 = -1050, and the written value is 50 - (-1050) = 1100, the same as
                        // 1200 - 100 before the reset.
                        for (String key : readings.keySet()) {
                            int prevReading = mLastReadings.getAsInteger(key);
                            int reading = readings.get(key);
                            int i = mAdjustments.containsKey(key) ? mAdjustments.get(key) : 0;
                            mAdjustments.put(key, reading - prevReading + i);
                        }
                        storeAdjustments();
                    }
                }

                // If the signal is the same as the last one - don't update DB
                boolean sameSignal =
                    mLastReadings.containsKey("steps") &&
                    mLastReadings.getAsInteger("steps") == stepCount &&
                    mLastReadings.containsKey("distance") &&
                    mLastReadings.getAsInteger("distance") == distance &&
                    mLastReadings.containsKey("calories") &&
                    mLastReadings.getAsInteger("calories") == calories &&
                    mLastReadings.containsKey("healthy_minutes") &&
                    mLastReadings.getAsInteger("healthy_minutes") == healtyMinutes;

                // An unchanged reading writes nothing and keeps the stored timestamp, so the next
                // rate check measures from the last changed reading; offsets may already have been
                // updated above.
                if (sameSignal) {
                    CommonUtils.LogD("Sensor signal hasn't changed, no need to update DB", null);
                    break;
                }

                // Raw, unadjusted values are saved, so the next reading's drop and rate tests
                // compare raw against raw.
                mLastReadings.put("timestamp", now);
                mLastReadings.put("steps", stepCount);
                mLastReadings.put("distance", distance);
                mLastReadings.put("calories", calories);
                mLastReadings.put("healthy_minutes", healtyMinutes);
                storeSensorLastFeed(mLastReadings);

                ContentValues values = new ContentValues();
                values.put("steps", stepCount);
                values.put("distance", distance);
                values.put("calories", calories);
                values.put("healthy_minutes", healtyMinutes);

                // Offsets are subtracted field by field and results below 0 are clamped: raw 30
                // with offset 50 would give -20 and is written as 0. A field with no offset is
                // written raw.
                for (String key : values.keySet()) {
                    if (mAdjustments.containsKey(key)) {
                        int value = values.getAsInteger(key) - mAdjustments.get(key);
                        if (value < 0) {
                            CommonUtils.LogD(key + " value is negative after adjustment, setting to 0\n" +
                                    "\toriginal value: " + values.getAsInteger(key) + "\n" +
                                    "\tadjustment: " + mAdjustments.get(key));
                            value = 0;
                        }
                        values.put(key, value);
                    }
                }

                // The hour of day of now and of the last write feed the update-or-insert choice
                // passed to the task.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(now);
                int thisHour = calendar.get(Calendar.HOUR_OF_DAY);
                calendar.setTimeInMillis(mLastStepsUpdateTime);
                int lastHour = calendar.get(Calendar.HOUR_OF_DAY);

                // The second task argument chooses update only when a current row exists and the
                // last write is not in the future. The last write must also lie within the past
                // hour and fall in the same hour of day. Last write 10:05 with now 10:40 updates,
                // while 10:59 then 11:01 inserts. Likewise, 10:05 yesterday then 10:40 today fails
                // the one-hour test and inserts.
                new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        Database db = (Database)params[0];
                        boolean update = (boolean)params[1];
                        long id = (long)params[2];
                        ContentValues values = (ContentValues)params[3];

                        // A task queued before an earlier insert finished still carries the
                        // previous id, so it updates the newly inserted record instead.
                        if (!update && id != mCurrentStepsRecordId) {
                            update = true;
                            id = mCurrentStepsRecordId;
                        }

                        // The row's timestamp is the time of the write, not of the sensor event.
                        long timestamp = System.currentTimeMillis();
                        values.put("timestamp", timestamp);

                        if (update) {
                            db.update("steps",
                                    values,
                                    "_id = " + Long.toString(id));

                            CommonUtils.LogD("Updating current record, id: " + id);
                        } else {
                            // Only inserted rows get fresh_boot 0 and the device id; updates leave
                            // those columns as they were.
                            values.put("fresh_boot", 0);
                            values.put("device_id", Utils.getDeviceId());

                            // Hour completed: upload the finished record to Google Fit
                            // before inserting a new one
                            uploadToFit(id);
                            id = db.insert("steps", values);
                            mCurrentStepsRecordId = id;
                            CommonUtils.LogD("Inserting new record because an hour has passed. Last updated: " +
                                mLastStepsUpdateTime);
                        }

                        // Runs in both branches, with the id that was updated or inserted.
                        Utils.syncLiveDBUpdate(SensorListenerService.this, "steps", id);

                        return new long[] {timestamp, id};
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        // These fields change here, on the main thread, after the write
                        // finishes; an insert also records its new id in doInBackground. The
                        // update/insert decision and the record id passed to the task are taken
                        // when it is queued, so a reading that arrives before this point is
                        // decided with the previous record's id and time, and doInBackground
                        // turns such a stale insert into an update of the new record.
                        mLastStepsUpdateTime = ((long[])result)[0];
                        mCurrentStepsRecordId = ((long[])result)[1];
                    }
                }.executeOnExecutor(Utils.SERIAL_EXECUTOR, Database.getInstance(this),
                        (0 < mCurrentStepsRecordId &&
                                mLastStepsUpdateTime <= now &&
                                now - 3600000 <= mLastStepsUpdateTime && // (currentTimeOfDeviceInMillis - 60min)
                                thisHour == lastHour ? true : false),
                        mCurrentStepsRecordId, values);
                break;
        }
    }

    /**
     * Uploads the hour ending at the given row's timestamp: it reads that time, asks
     * CommonUtils.getHourlyStepsData for the totals up to it, and sends distance and calories for
     * the span starting at CommonUtils.getHourStartTimeStamp of that time.
     */
    private void uploadToFit(long id) {
        long endTime = 0;
        Database db = Database.getInstance(this);
        // If no row matches (for example id 0), endTime stays 0 and nothing is uploaded. It also
        // returns early when hourly data is requested and comes back null.
        Cursor c = db.query("steps", null,
                "_id = " + Long.toString(id));
        if (null != c) {
            if (c.moveToFirst()) {
                endTime = c.getLong(c.getColumnIndex(
                    "timestamp"));
            }
            c.close();
            CommonUtils.LogD("uploadToFit Endtime: " + endTime);
            ContentValues values = null;

            int calories = 0;
            int distance = 0;

            if (endTime > 0) {
                values = CommonUtils.getHourlyStepsData(db, endTime);
                CommonUtils.LogD("values == null: " + (values == null));
                if (values == null) return;
                calories = values.getAsInteger("calories");
                distance = values.getAsInteger("distance");
            } else {
                return;
            }

            GoogleFitUploadService.uploadStepsToGoogleFit(getApplicationContext(),
                    CommonUtils.getHourStartTimeStamp(endTime), endTime,
                    distance, calories);
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        // Debug builds print two settings flags instead of the default dump output.
        if (CommonUtils.isDebugBuild()) {
            SettingsManager sm = SettingsManager.getInstance();
            pw.println("Workout feedback enabled state is:" + sm.isWorkoutFeedbackEnabled(
                    SensorListenerService.this) + ", hrm debug enabled state is:" +
                    sm.isDebugHrmOn(SensorListenerService.this));
        } else {
            super.dump(fd, pw, args);
        }
    }

    /**
     * Merges every entry of the sensor_adjustments preferences into mAdjustments, casting each to
     * Integer, which matches the ints storeAdjustments writes.
     */
    private void loadAdjustments() {
        SharedPreferences prefs = getSharedPreferences("sensor_adjustments", 0);
        Map<String,?> prefMap = prefs.getAll();
        for (String key : prefMap.keySet()) {
            mAdjustments.put(key, (Integer)prefMap.get(key));
        }
    }

    /**
     * Writes every current offset; apply returns before the values reach disk.
     */
    private void storeAdjustments() {
        SharedPreferences prefs = getSharedPreferences("sensor_adjustments", 0);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : mAdjustments.keySet()) {
            editor.putInt(key, mAdjustments.get(key));
        }
        editor.apply();
    }

    /**
     * The same action and request code 0 give an equal PendingIntent each time, which lets cancel
     * match an alarm set earlier.
     */
    private PendingIntent getUpdateStepsIntent() {
        if (null == sUpdateStepsIntent) {
            Intent intent = new Intent(ACTION_UPDATE_STEPS);
            sUpdateStepsIntent = PendingIntent.getBroadcast(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return sUpdateStepsIntent;
    }

    /**
     * Cancels first, then sets an exact wall-clock alarm 60 minutes ahead that can wake the
     * device; its broadcast reaches DisplayReceiver, which registers the steps listener.
     */
    private void scheduleDelayedPedometerRegistration() {
        cancelDelayedPedometerRegistration();
        CommonUtils.LogD("Scheduling delayed pedometer registration");
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 60);
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), getUpdateStepsIntent());
    }

    /**
     * Cancelling when no alarm is pending has no effect, so callers invoke it without checking.
     */
    private void cancelDelayedPedometerRegistration() {
        CommonUtils.LogD("Canceling delayed pedometer registration");
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        am.cancel(getUpdateStepsIntent());
    }

    /**
     * Missing keys default to 0, so on a first run the comparison baseline is all zeros with
     * timestamp 0.
     */
    private ContentValues loadSensorLastFeed() {
        SharedPreferences prefs = getSharedPreferences("sensor_last_feed", 0);
        ContentValues values = new ContentValues();
        values.put("timestamp", prefs.getLong("timestamp", 0));
        values.put("steps", prefs.getInt("steps", 0));
        values.put("distance", prefs.getInt("distance", 0));
        values.put("calories", prefs.getInt("calories", 0));
        values.put("healthy_minutes", prefs.getInt("healthy_minutes", 0));
        return values;
    }

    /**
     * Expects all five keys to be present; the only caller fills mLastReadings just before.
     */
    private void storeSensorLastFeed(ContentValues values) {
        SharedPreferences prefs = getSharedPreferences("sensor_last_feed", 0);
        prefs
            .edit()
            .putLong("timestamp", values.getAsLong("timestamp"))
            .putInt("steps", values.getAsInteger("steps"))
            .putInt("distance", values.getAsInteger("distance"))
            .putInt("calories", values.getAsInteger("calories"))
            .putInt("healthy_minutes", values.getAsInteger("healthy_minutes"))
            .apply();
    }
}
