/*
 * Keeps the step and passive heart-rate sensors registered while the micro-app is enabled and its
 * launch permissions are granted, and rate-limits the data-change notifications that follow.
 * Sensor results enter through mMotoSensorCallback, which posts throttled update notifications
 * through the two UpdateHandler instances and uploads hourly step totals. When the app is off
 * screen, the same callback unregisters the pedometer and sets an alarm to re-register it about an
 * hour later. Several dynamically registered receivers share the mAppOnScreen flag and the sensor
 * collector, and DisplayStatusDelegate counts requests to keep screen on/off tracking alive.
 * onCreate registers the delegate before onStartCommand sets up everything else, and onDestroy
 * tears all of it down.
 */
package com.motorola.omni;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.complications.WellnessDataManager;
import com.motorola.omni.fitness.WorkoutBackupRestore;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * sIsRunning is set at the start of onCreate and cleared at the end of onDestroy;
 * DisplayStatusDelegate reads it to ignore requests that arrive after teardown.
 */
public class WellnessService extends Service {
    private static final String TAG = WellnessService.class.getSimpleName();

    /**
     * Each action is the fully qualified class name plus a suffix, for example
     * com.motorola.omni.WellnessService.Action.UpdateSteps; ACTION_UPDATE_STEPS serves both as the
     * alarm PendingIntent action and as a local broadcast that AppStatusReceiver handles.
     */
    public static final String ACTION_UPDATE_STEPS =
            WellnessService.class.getName() + ".Action.UpdateSteps";
    public static final String ACTION_START_FROM_UI =
            WellnessService.class.getName() + ".Action.StartFromUI";
    public static final String ACTION_REG_DISPLAY_UPDATES =
            WellnessService.class.getName() + ".Action.RegisterDisplayUpdates";
    public static final String ACTION_UNREG_DISPLAY_UPDATES =
            WellnessService.class.getName() + ".Action.UnregisterDisplayUpdates";
    public static final String ACTION_CHECK_NOTIFICATIONS =
            WellnessService.class.getName() + ".Action.CheckNotifications";

    /**
     * needDisplayUpdates reads this preference key in onStart, and an external display-update
     * registration resets it to false.
     */
    public static final String SETTING_PENDING_DISPLAY_REG =
            WellnessService.class.getName() + ".Setting.PendingDisplayReg";

    /**
     * Static, so the PendingIntent is built once per process and the same instance is handed to
     * AlarmManager for both setExact and cancel.
     */
    private static PendingIntent sUpdateStepsIntent = null;

    private SensorDataCollector mDataCollector;
    private UpdateHandler mStepsUpdater;
    private UpdateHandler mHrUpdater;

    /**
     * Each receiver keeps its own registration flag, so it can be created eagerly here and
     * registered or unregistered later without double calls reaching the system.
     */
    private DisplayReceiver mDisplayReceiver = new DisplayReceiver();
    private DisplayStatusDelegate mDisplayDelegate = new DisplayStatusDelegate();
    private AppStatusReceiver mAppStatusReceiver = new AppStatusReceiver();
    private TimeLocaleChangedReceiver mTimeChangeReceiver = new TimeLocaleChangedReceiver();
    private PlayStoreAvailabilityListener mPlayStoreListener;
    /**
     * Becomes true on a start-from-UI intent or an app-on-screen broadcast; while it is true,
     * pedometer updates leave the sensor registered instead of deferring it for an hour.
     */
    private boolean mAppOnScreen = false;
    /**
     * Checked by the Play Store availability task, whose result can arrive after onDestroy has
     * run.
     */
    private boolean mDestroyed = false;
    /**
     * Created while the service is being constructed, so it is bound to the main thread's looper;
     * pedometer follow-up work is posted here.
     */
    private Handler mMainHandler = new Handler();

    private static boolean sIsRunning = false;

    public static void start(Context context) {
       start(context, null);
    }

    /**
     * Until UpgradeService reports the upgrade complete, the intent is sent to UpgradeService
     * instead; a null or empty action leaves the intent without one.
     */
    public static void start(Context context, String action) {
        Intent intent = new Intent();
        if (!TextUtils.isEmpty(action)) {
            intent.setAction(action);
        }
        intent.setClass(context, UpgradeService.isUpgradeComplete(context) ?
                WellnessService.class : UpgradeService.class);
        context.startService(intent);
    }

    public static boolean isRunning() {
        return sIsRunning;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sIsRunning = true;
        // Registers the local receiver for display-update requests already in onCreate, so
        // requests sent before onStartCommand finishes are still delivered.
        mDisplayDelegate.onCreate();
        mDataCollector = new MotoSensorListener(this);
        mDataCollector.setDataCallback(mMotoSensorCallback);
        // The steps updater notifies immediately and then at most once per 5000 ms; the heart-rate
        // updater waits until 5000 ms pass with no new post.
        mStepsUpdater = new UpdateHandler(this, "steps", 5000, true);
        mHrUpdater = new UpdateHandler(this, "passive_hr", 5000, false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stays START_NOT_STICKY on both stop paths so the system does not recreate a service that
        // stopped itself; only the fully started path returns START_STICKY.
        int startResult = Service.START_NOT_STICKY;
        SettingsManager sm = SettingsManager.getInstance();
        if (!sm.isMicroappEnabled(getApplicationContext())) {
            stopSelf();
        } else if (!Utils.hasLaunchPermissions(this)) {
            // Without launch permissions, a listener is scheduled to retry once they are granted,
            // and the service stops without registering any sensors.
            SensorPermissionListenerReceiver.scheduleSensorPermissionListener(this);
            stopSelf();
        } else {
            // Permissions are present, so any pending permission listener is no longer needed.
            SensorPermissionListenerReceiver.cancelSensorPermissionListener(this);
            // The intent is null when the system restarts a sticky service, so neither boot
            // cleanup nor the on-screen flag applies then.
            if (intent != null) {
                if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                    CleanupService.scheduleCleanup(this);
                } else if (ACTION_START_FROM_UI.equals(intent.getAction())) {
                    mAppOnScreen = true;
                }
            }

            // onStartCommand can run many times; a repeated register call on any DynamicReceiver
            // only logs a warning, and the Play Store listener is guarded so it is created once.
            checkForPlayStoreAvailability(this);
            HeartUtils.updateUserProfileAge(this);
            registerAllSensors();
            mDisplayDelegate.onStart();
            mAppStatusReceiver.register(this);
            mTimeChangeReceiver.register(this);
            WorkoutBackupRestore.getInstance(getApplicationContext()).restore();
            NotificationUtils.postScreenOnNotificationsIfRequired(
                getApplicationContext());
            NotificationUtils.startNotificationAlarms(getApplicationContext());
            startResult = Service.START_STICKY;
        }
        return startResult;
    }

    @Override
    public void onDestroy() {
        // Set first so a Play Store check that completes after this point will not create and
        // register a listener.
        mDestroyed = true;
        mDisplayDelegate.onStop();
        mAppStatusReceiver.unregister(this);
        mTimeChangeReceiver.unregister(this);
        if (mPlayStoreListener != null) {
            mPlayStoreListener.unregisterContentObserver();
        }

        // Cancels the hourly re-registration alarm before all sensors are unregistered, so nothing
        // re-registers the pedometer for a dead service.
        cancelDelayedPedometerRegistration();
        mDataCollector.unregisterSensor(SensorDataCollector.SensorType.ALL);

        sIsRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        // Debug builds print the workout feedback and HRM debug settings instead of the default
        // dump output.
        if (CommonUtils.isDebugBuild()) {
            SettingsManager sm = SettingsManager.getInstance();
            pw.println("Workout feedback enabled state is:" +
                    sm.isWorkoutFeedbackEnabled(this) +
                    ", hrm debug enabled state is:" +
                    sm.isDebugHrmOn(this));
        } else {
            super.dump(fd, pw, args);
        }
    }

    private void registerAllSensors() {
        mDataCollector.registerSensor(SensorDataCollector.SensorType.ALL);
    }

    private void registerSensorListener(SensorDataCollector.SensorType type) {
        mDataCollector.registerSensor(type);
    }

    private void unregisterSensorListener(SensorDataCollector.SensorType type) {
        mDataCollector.unregisterSensor(type);
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT; the intent targets StepsUpdateReceiver explicitly.
     */
    private PendingIntent getUpdateStepsIntent() {
        if (sUpdateStepsIntent == null) {
            Intent intent = new Intent(ACTION_UPDATE_STEPS);
            intent.setClass(this, StepsUpdateReceiver.class);
            sUpdateStepsIntent =  PendingIntent.getBroadcast(this, 0,
                    intent,  PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return sUpdateStepsIntent;
    }

    private void scheduleDelayedPedometerRegistration() {
        // Cancelling first leaves at most one pending alarm. Example: called at 10:15:42.500,
        // adding 60 minutes gives 11:15:42.500, and zeroing seconds and milliseconds gives
        // 11:15:00.000.
        cancelDelayedPedometerRegistration();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 60);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // RTC fires on wall-clock time and does not wake the device, so the broadcast may arrive
        // later if the device is asleep.
        am.setExact(AlarmManager.RTC,
                calendar.getTimeInMillis(), getUpdateStepsIntent());
    }

    private void cancelDelayedPedometerRegistration() {
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        am.cancel(getUpdateStepsIntent());
    }

    private void onTimeOrLocaleChanged() {
       clearGoalNotifications();
    }

    /**
     * Clears a fixed set of notification ids and then broadcasts that notifications changed; it
     * runs on every time, time zone or locale change.
     */
    private void clearGoalNotifications() {
        NotificationUtils.clearNotification(this, 102);
        NotificationUtils.clearNotification(this, 103);
        NotificationUtils.clearNotification(this, 104);
        NotificationUtils.clearNotification(this, 100);
        NotificationUtils.clearNotification(this, 101);
        NotificationUtils.clearNotification(this, 30);
        NotificationUtils.clearNotification(this, 31);
        Utils.broadcastNotificationsChanged(this);
    }

    /**
     * The check runs on a background thread; the observer is registered once, on the main
     * thread, only when isAppStoreAvailable returns 0.
     */
    private void checkForPlayStoreAvailability(final Context context) {
        // isAppStoreAvailable runs on the thread pool, and onPostExecute runs on the main thread,
        // where mPlayStoreListener and mDestroyed are read and written.
        new AsyncTask<Context, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Context... params) {
                Context context = params[0];
                return Utils.isAppStoreAvailable(context) == 0;
            }

            @Override
            protected void onPostExecute(Boolean storeStateUnknown) {
                // The listener is created only when the check returned 0, none exists yet, and the
                // service has not been destroyed.
                if (storeStateUnknown && mPlayStoreListener == null && !mDestroyed) {
                    mPlayStoreListener = new PlayStoreAvailabilityListener(context);
                    mPlayStoreListener.registerObserver();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    /**
     * Reads the timestamp of one row in the steps table, then uploads the hourly aggregate that
     * CommonUtils builds for that time, spanning from the hour's start to the row's timestamp.
     */
    private void uploadToGoogleFit(long id) {
        long timestamp = 0L;
        Database db = Database.getInstance(this);
        Cursor cursor = db.query("steps", null,
                "_id = " + Long.toString(id));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                timestamp = cursor.getLong(
                        cursor.getColumnIndex("timestamp"));
            }
            // The cursor is closed before aggregation runs; a missing row leaves timestamp at 0,
            // and then nothing is uploaded.
            cursor.close();

            if (timestamp > 0) {
                ContentValues data = CommonUtils.getHourlyStepsData(db, timestamp);
                if (data != null) {
                    int calories = data.getAsInteger("calories");
                    int distance = data.getAsInteger("distance");
                    GoogleFitUploadService.uploadStepsToGoogleFit(getApplicationContext(),
                            CommonUtils.getHourStartTimeStamp(timestamp), timestamp,
                            distance, calories);
                }
            }
        }
    }

    /**
     * Turns stored sensor rows into uploads and throttled update notifications; a rowId of zero or
     * less skips both the upload and the notification.
     */
    private SensorDataCollector.DataUpdateCallback mMotoSensorCallback = new
            SensorDataCollector.DataUpdateCallback() {
        @Override
        public void onDataUpdated(SensorDataCollector.SensorType type, String tableName,
                                  long rowId, long timeSinceLastUpdate) {
            if (type == SensorDataCollector.SensorType.PASSIVE_HR) {
                if (rowId > 0) {
                    GoogleFitUploadService.uploadPassiveHrToGoogleFit(
                        getApplicationContext(), rowId);
                    mHrUpdater.postUpdate();
                }
            } else if (type == SensorDataCollector.SensorType.PEDOMETER) {
                // Sensor registration, alarms and the stats check run on the main thread, the same
                // thread the receivers use, because they are posted here.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // While off screen, every pedometer update unregisters the sensor and
                        // defers re-registration by about an hour, so the next counts arrive only
                        // after the alarm or a screen or app event.
                        if (!mAppOnScreen) {
                            unregisterSensorListener(SensorDataCollector.SensorType.PEDOMETER);
                            scheduleDelayedPedometerRegistration();
                        }

                        mDisplayDelegate.onStatsUpdated();
                    }
                });

                if (rowId > 0) {
                    mStepsUpdater.postUpdate();
                    // Uploads only when at least 3,600,000 ms passed since the previous update.
                    // Example: 3,700,000 uploads, while 1,200,000 only posts the notification.
                    if (timeSinceLastUpdate >= 1 * 3600000L) {
                        uploadToGoogleFit(rowId);
                    }
                }
            }
        }
    };

    /**
     * Rate-limits Utils.postDataUpdateNotification for one data id; its messages run on the looper
     * of the thread that created it, which is the main thread here.
     */
    private static class UpdateHandler extends Handler {
        private final Context mContext;
        private final String mDataId;

        private final long mDelayMs;
        private final boolean mSendFirstUpdateImmediately;
        private long mLastUpdateTime;
        /**
         * Counts posts since the last notification; it is incremented only in immediate mode.
         */
        private AtomicInteger mUpdateReq;

        public UpdateHandler(Context context, String dataId, long delayMs,
                boolean sendFirstUpdateImmediate) {
            mContext = context.getApplicationContext();
            mDataId = dataId;
            mDelayMs = delayMs;
            mSendFirstUpdateImmediately = sendFirstUpdateImmediate;
            mLastUpdateTime = 0;
            mUpdateReq = new AtomicInteger(0);
        }

        /**
         * Immediate mode sends a message on every post and lets handleMessage throttle. Delayed
         * mode drops any pending message and restarts the delay, so a burst of posts yields a
         * single notification 5000 ms after the last one.
         */
        public void postUpdate() {
            if (mSendFirstUpdateImmediately) {
                mUpdateReq.incrementAndGet();
                sendEmptyMessage(1);
            } else {
                removeMessages(1);
                sendEmptyMessageDelayed(1, mDelayMs);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            long now = SystemClock.uptimeMillis();
            switch (msg.what) {
                case 1:
                    // The first message always notifies. In delayed mode mLastUpdateTime stays 0,
                    // so every message notifies here and the throttling below is never reached.
                    if (mLastUpdateTime == 0) {
                        Utils.postDataUpdateNotification(mContext, mDataId);
                        if (mSendFirstUpdateImmediately) {
                            mLastUpdateTime = now;
                            mUpdateReq.set(0);
                        }
                        break;
                    }

                    // Example for immediate mode with a 5000 ms delay: after a notification at t,
                    // a post at t+2000 reschedules for t+5000, and that message then notifies and
                    // resets the count.
                    int count = mUpdateReq.get();
                    if (count != 0) {
                        long timeFromLastUpdate = now - mLastUpdateTime;
                        if (timeFromLastUpdate >= mDelayMs) {
                            Utils.postDataUpdateNotification(mContext, mDataId);
                            mLastUpdateTime = now;
                            mUpdateReq.set(0);
                        } else {
                            removeMessages(1);
                            sendEmptyMessageDelayed(1, mDelayMs - timeFromLastUpdate);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Wraps register and unregister with a flag so repeated calls only log a warning; local
     * receivers use LocalBroadcastManager and receive only broadcasts from inside this app's
     * process.
     */
    private abstract class DynamicReceiver extends BroadcastReceiver {
        protected boolean mRegistered;
        protected boolean mIsLocal;

        protected DynamicReceiver(boolean isLocal) {
            mIsLocal = isLocal;
        }

        public void register(Context context) {
            if (!mRegistered) {
                if (mIsLocal) {
                    LocalBroadcastManager.getInstance(context)
                            .registerReceiver(this, getFilter());
                } else {
                    context.registerReceiver(this, getFilter());
                }
                mRegistered = true;
            } else {
                Log.w(getTag(), "Receiver already registered");
            }
        }

        public void unregister(Context context) {
            if (mRegistered) {
                if (mIsLocal) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                } else {
                    context.unregisterReceiver(this);
                }
                mRegistered = false;
            } else {
                Log.w(getTag(), "Receiver not registered yet");
            }
        }

        public boolean isActive() {
            return mRegistered;
        }

        public abstract IntentFilter getFilter();
        public abstract String getTag();
    }

    /**
     * Local receiver through which the app reports on-screen and off-screen changes and
     * step-update requests.
     */
    private class AppStatusReceiver extends DynamicReceiver {
        public AppStatusReceiver() {
            super(true);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Utils.ACTION_APP_ON_SCREEN.equals(action)) {
                mAppOnScreen = true;
                cancelDelayedPedometerRegistration();
                registerSensorListener(SensorDataCollector.SensorType.PEDOMETER);
            } else if (Utils.ACTION_APP_OFF_SCREEN.equals(action)) {
                WellnessDataManager wdManager = WellnessDataManager.getInstance(context);
                // The pedometer stays registered, and mAppOnScreen stays unchanged, while any
                // wellness complication is active.
                if (wdManager.getActiveWellnessComplications() <= 0) {
                    mAppOnScreen = false;
                    unregisterSensorListener(SensorDataCollector.SensorType.PEDOMETER);
                    scheduleDelayedPedometerRegistration();
                }
            } else if (ACTION_UPDATE_STEPS.equals(action)) {
                // Registers the pedometer without touching mAppOnScreen, so the next off-screen
                // pedometer update defers it again.
                registerSensorListener(SensorDataCollector.SensorType.PEDOMETER);
            }
        }

        @Override
        public IntentFilter getFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Utils.ACTION_APP_ON_SCREEN);
            filter.addAction(Utils.ACTION_APP_OFF_SCREEN);
            filter.addAction(ACTION_UPDATE_STEPS);
            return filter;
        }

        @Override
        public String getTag() {
            return AppStatusReceiver.class.getSimpleName();
        }
    }

    /**
     * Screen on/off broadcasts are delivered only to receivers registered at runtime; this one is
     * registered and unregistered only through DisplayStatusDelegate.
     */
    private class DisplayReceiver extends DynamicReceiver {
        public DisplayReceiver() {
            super(false);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                cancelDelayedPedometerRegistration();
                registerSensorListener(SensorDataCollector.SensorType.PEDOMETER);
                NotificationUtils.postScreenOnNotificationsIfRequired(context);
            }  else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Screen off defers the pedometer for an hour even while mAppOnScreen is true.
                unregisterSensorListener(SensorDataCollector.SensorType.PEDOMETER);
                scheduleDelayedPedometerRegistration();
            }
        }

        @Override
        public IntentFilter getFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            return filter;
        }

        @Override
        public String getTag() {
            return DisplayReceiver.class.getSimpleName();
        }
    }

    /**
     * Any of the three actions clears the goal notifications; the messages are logged at error
     * level.
     */
    private class TimeLocaleChangedReceiver extends DynamicReceiver {
        public TimeLocaleChangedReceiver() {
            super(false);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
                Log.e(TAG, "A new time has been set");
            } else if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                Log.e(TAG, "Device timezone has changed");
            } else if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
                Log.e(TAG, "Device locale has changed");
            }
            onTimeOrLocaleChanged();
        }

        @Override
        public IntentFilter getFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_LOCALE_CHANGED);
            return filter;
        }

        @Override
        public String getTag() {
            return TimeLocaleChangedReceiver.class.getSimpleName();
        }
    }

    /**
     * Local receiver that counts requests to keep DisplayReceiver registered: each external
     * request adds one to mExternalClientCount, while internal use is a 0 or 1 flag.
     */
    private class DisplayStatusDelegate extends DynamicReceiver {
        private int mExternalClientCount;
        private int mInternalClientCount;
        private long mLastUpdateTime;

        public DisplayStatusDelegate() {
            super(true);
        }

        public void onCreate() {
            register(WellnessService.this);
        }

        public void onStart() {
            // If display updates cannot be configured, screen tracking is always kept on through
            // the internal flag; otherwise it is turned on only when the pending-registration
            // preference is set.
            if (!Utils.canConfigDisplayUpdates()) {
                registerForDisplayUpdates(false);
            } else if (needDisplayUpdates()) {
                registerForDisplayUpdates(true);
            }
        }

        public void onStop() {
            // Forces DisplayReceiver off regardless of the counts, then stops listening for
            // requests; the counts themselves are not reset.
            unregisterDisplayUpdates(false, true);
            unregister(WellnessService.this);
        }

        /**
         * mLastUpdateTime starts at 0 and is compared to time since boot. Example: a first call
         * 1,800,000 ms after boot does not post, because 1,800,000 is not above 3,600,000.
         */
        public void onStatsUpdated() {
            long now = SystemClock.elapsedRealtime();
            // Check that at least one hour has passed since the last stats
            // update and that the app is really off screen.
            if (Utils.canConfigDisplayUpdates() &&
                    (now - mLastUpdateTime) > 3600000L &&
                    !mAppOnScreen && !isDisplayUpdatesOn()) {
                NotificationUtils.postScreenOnNotificationsIfRequired(
                        WellnessService.this);
            }

            // Updated on every call, so a post needs more than an hour between two consecutive
            // pedometer updates.
            mLastUpdateTime = now;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isRunning()) {
                Log.e(getTag(), "got request for:" + intent.getAction() + " after service is dead");
                return;
            }

            if (ACTION_REG_DISPLAY_UPDATES.equals(intent.getAction())) {
                registerForDisplayUpdates(true);
            } else if (ACTION_UNREG_DISPLAY_UPDATES.equals(intent.getAction())) {
                unregisterDisplayUpdates(true, false);
            } else if (ACTION_CHECK_NOTIFICATIONS.equals(intent.getAction())) {
                registerUpdatesIfNeeded();
            }
        }

        @Override
        public IntentFilter getFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_REG_DISPLAY_UPDATES);
            filter.addAction(ACTION_UNREG_DISPLAY_UPDATES);
            filter.addAction(ACTION_CHECK_NOTIFICATIONS);
            return filter;
        }

        @Override
        public String getTag() {
            return DisplayStatusDelegate.class.getSimpleName();
        }

        private  void registerForDisplayUpdates(boolean fromExternalSource) {
            if (fromExternalSource) {
                mExternalClientCount++;
                SharedPreferences sp = PreferenceManager.
                        getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor ed = sp.edit();
                // An external registration fulfils the pending request, so the preference is
                // cleared and onStart will not register again for it.
                ed.putBoolean(SETTING_PENDING_DISPLAY_REG, false).apply();
            } else if (mInternalClientCount == 0){
                mInternalClientCount = 1;
            }
            mDisplayReceiver.register(WellnessService.this);
        }

        private void unregisterDisplayUpdates(boolean fromExternalSource, boolean force) {
            if (fromExternalSource) {
                // The external count can go below zero on unmatched unregisters; the <= 0 test
                // still treats that as no external clients.
                mExternalClientCount--;
            } else {
                mInternalClientCount = 0;
            }
            // Example: with one external client and the internal flag set, an external unregister
            // leaves the receiver on; a later internal unregister turns it off.
            if (force || (mExternalClientCount <= 0 && mInternalClientCount == 0)) {
                mDisplayReceiver.unregister(WellnessService.this);
            }
        }

        private boolean needDisplayUpdates() {
            SharedPreferences sp = PreferenceManager.
                    getDefaultSharedPreferences(getApplicationContext());
            return sp.getBoolean(SETTING_PENDING_DISPLAY_REG, false);
        }

        private boolean isDisplayUpdatesOn() {
            return mDisplayReceiver.isActive();
        }

        /**
         * Keeps screen tracking on through the internal flag only while a goal notification is
         * showing.
         */
        private void registerUpdatesIfNeeded() {
            if (haveGoalNotifications()) {
                registerForDisplayUpdates(false);
            } else {
                unregisterDisplayUpdates(false, false);
            }
        }

        /**
         * getActiveNotifications needs API 23 or higher and lists only this app's notifications;
         * older versions always return false. The search matches untagged ids 100, 102 and 103 and
         * stops at the first match.
         */
        @TargetApi(Build.VERSION_CODES.M)
        private boolean haveGoalNotifications() {
            boolean result = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationManager nm = (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);
                StatusBarNotification[] notifications = nm.getActiveNotifications();
                if (notifications != null) {
                    for (StatusBarNotification n : notifications) {
                        if (n != null && n.getTag() == null) {
                            switch (n.getId()) {
                                case 100:
                                case 102:
                                case 103:
                                    result = true;
                                    break;
                            }
                        }
                        if (result) {
                            break;
                        }
                    }
                }
            }
            return result;
        }
    }
}
