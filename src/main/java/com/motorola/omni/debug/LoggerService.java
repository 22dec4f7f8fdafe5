/*
 * Runs as a started service that answers debug and logging commands sent as intents. It relays
 * device properties, workout stats, log files, charge state and heart-rate sensor samples to
 * connected wearable nodes through the Wearable message and data APIs. Each command is posted to
 * one background work thread, where tasks connect a shared GoogleApiClient with blocking calls and
 * send their payload on a common message path. Sensor logging runs on a separate static HRM
 * thread: the start task registers listeners, onSensorChanged batches values into a shared DataMap
 * that is sent every 25 raw events, and the stop task unregisters and resets the buffers. A life
 * counter rises with each start command and falls with each done call, and the service disconnects
 * the client and stops when it reaches zero. Node connection state is kept in two preference slots
 * that getConnectedNodeStatus reads.
 */
package com.motorola.omni.debug;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.motorola.omni.Database;
import com.motorola.omni.SettingsManager;
import com.motorola.omni.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SensorEventListener itself, so once StartHRMLog registers it, this same instance
 * receives heart-rate, raw and pedometer events; all state written by those callbacks lives in the
 * fields below.
 */
public class LoggerService extends Service implements SensorEventListener {
    /**
     * Parsed form of one stored slot value "nodeId,connected,time", returned by
     * getConnectedNodeStatus.
     */
    static public final class NodeStatus {
        public String nodeId;
        /**
         * 1 when the stored entry records a connect and 0 for a disconnect; statusTime is the
         * wall-clock millisecond value written by NodeStateChangeTask.
         */
        public int connected;
        public long statusTime;
    }

    static private final String TAG = LoggerService.class.getSimpleName();

    static private final String PREFERENCES_FILE_NAME = "logger_preferences.xml";
    /**
     * Followed by a slot index of 0 or 1, giving the only two keys that getConnectedNodeStatus and
     * NodeStateChangeTask read and write.
     */
    static private final String NODE_STATUS_PREFIX = "wear.node.status.";

    /**
     * Static, so one HRM looper thread is shared by every instance of this service in the process;
     * it is created lazily by ensureHrmThreadExists.
     */
    private static Looper sHrmLooper;
    /**
     * Posts to sHrmLooper; both the sensor callbacks and SendToDataLayerTask run there, so the
     * sample buffers are touched from that one thread.
     */
    private Handler mHrmHandler;
    private GoogleApiClient mApiClient;
    private Handler mMainHandler;
    /**
     * Runs every intent task in order on one background thread, which is what lets the tasks make
     * blocking API client calls.
     */
    private Handler mWorkHandler;
    /**
     * Count of outstanding start commands: onStartCommand adds one and each run of
     * mStopServiceTask removes one. For example, start.hrm.log then stop.hrm.log raise it to 2,
     * and StopHRMLog's two done calls bring it back to 0.
     */
    private int mLives;
    private Sensor mHeartRateSensor;
    private Sensor mRawPpgSensor;
    private Sensor mDetailedPedometer;
    /**
     * Accumulates the latest heart rate, raw batch, current values and pedometer figures; it is
     * reused across batches, so a key set by one sensor stays until it is overwritten.
     */
    private DataMap mDataMap = new DataMap();
    /**
     * Counts raw events since the last batch was posted; reaching 25 triggers a send.
     */
    private int mRawSensorEventCounter = 0;
    private ArrayList<Integer> mRawList = new ArrayList<>();
    private ArrayList<Integer> mRawListTwo = new ArrayList<>();
    private ArrayList<Integer> mAccelXlist = new ArrayList<>();
    private ArrayList<Integer> mAccelYlist = new ArrayList<>();
    private ArrayList<Integer> mAccelZlist = new ArrayList<>();
    private int mSteps;
    private int mDistance;
    private int mCal;
    private int mSpeed;
    private int mStepFreqValue;
    private int mStrLength;
    private int mLedCurrentValue;
    private int mIcanCurrentValue;
    private int mRfCurrentValue;
    /**
     * Pedometer readings from the first event after logging starts. They are subtracted from each
     * later reading so that reported steps, distance and calories start at zero.
     */
    private int mFirstSteps;
    private int mFirstDistance;
    private int mFirstCalories;
    /**
     * Set by StartHRMLog and cleared by the first pedometer event, which captures the baseline.
     */
    private boolean mFirstReading;
    /**
     * Counts pedometer events while mPedCounterEnabled is true; reported values stay zero until it
     * exceeds 12.
     */
    private int mPedCounter = 0;
    private boolean mPedCounterEnabled = true;
    /**
     * Runs on the main handler. Only the run that brings mLives to zero or below disconnects the
     * client and stops the service; earlier runs just give up one life.
     */
    private Runnable mStopServiceTask = new Runnable() {
        @Override
        public void run() {
            LoggerService.this.mLives--;
            if (LoggerService.this.mLives <= 0) {
                // The client is disconnected and nulled before stopSelf so no connection outlives
                // the service.
                cleanupClient();

                LoggerService.this.stopSelf();
            }
        }
    };

    /**
     * Turns PowerStatusReceiver on or off in the package manager to follow the workout feedback
     * setting; DONT_KILL_APP keeps the running process alive while the component state changes.
     */
    public static void handleFeedbackSettingChange(Context context, boolean enabled) {
        ComponentName receiver = new ComponentName(context, PowerStatusReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                (enabled)
                        ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Reads both slots and returns the connected entry with the greatest time, or null when no
     * well-formed slot reports a connection. For example, "a,1,100" and "b,1,200" return node b,
     * while "a,1,100" and "b,0,300" return a, because disconnected entries are skipped.
     */
    public static NodeStatus getConnectedNodeStatus(Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(
                PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        NodeStatus status = null;
        for (int i = 0; i < 2; ++i) {
            String key = NODE_STATUS_PREFIX + i;
            String stat = sp.getString(key, null);
            if (stat != null) {
                String[] array = stat.split(",");
                // Only entries with exactly three comma-separated parts are parsed; any other
                // stored value is ignored here.
                if (array != null && array.length == 3) {
                    int connected = Integer.parseInt(array[1]);
                    long time = Long.parseLong(array[2]);
                    if (connected == 1 && (status == null || time > status.statusTime)) {
                        status = new NodeStatus();
                        status.nodeId = array[0];
                        status.connected = connected;
                        status.statusTime = time;
                    }
                }
            }
        }

        return status;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started with intents, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created on the thread that runs onCreate, which for a service is the main thread, so
        // mStopServiceTask and the done delays run there.
        mMainHandler = new Handler();
        // Background priority keeps the blocking network and file work off the main thread.
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mWorkHandler = new Handler(thread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Counted before the intent is handled, so even a command rejected by preprocessIntent has
        // a life for its done call to remove.
        mLives++;

        handleIntent(intent);

        // With START_NOT_STICKY the service is not recreated after its process is killed until
        // another start command arrives.
        return START_NOT_STICKY;
    }

    private void handleIntent(Intent intent) {
        // A rejected command still balances mLives by posting an immediate done.
        if (preprocessIntent(intent)) {
            done();

            return;
        }

        // Every case only posts a task, and the work and its done call happen on the work thread.
        // StartHRMLog is the one task that calls no done; its life is released by StopHRMLog.
        switch (intent.getAction()) {
            case "com.motorola.omni.debug.LoggerService.sync.properties":
                mWorkHandler.post(new SyncPropertiesTask());
                break;

            case "com.motorola.omni.debug.LoggerService.sync.stats": {
                String workoutId = intent.getStringExtra("workout.id");
                mWorkHandler.post(new SyncStatsTask(workoutId));
                break;
            }

            case "com.motorola.omni.debug.LoggerService.sync.logs": {
                String workoutId = intent.getStringExtra("workout.id");
                mWorkHandler.post(new SyncLogsTask(workoutId));
                break;
            }

            case "com.motorola.omni.debug.LoggerService.notify.workout": {
                String workoutId = intent.getStringExtra("workout.id");
                String stats = intent.getStringExtra("stats.value");
                mWorkHandler.post(new NotifyWorkoutTask(workoutId, stats));
                break;
            }

            case "com.motorola.omni.debug.LoggerService.notify.charging":
                mWorkHandler.post(new NotifyChargingTask());
                break;

            case "com.motorola.omni.debug.LoggerService.notify.discharging":
                mWorkHandler.post(new NotifyDischargingTask());
                break;

            case "com.motorola.omni.debug.LoggerService.log.enable": {
                boolean enabled = intent.getBooleanExtra("log.enabled", false);
                mWorkHandler.post(new LogEnableTask(enabled));
                break;
            }

            case "com.motorola.omni.debug.LoggerService.node.connected": {
                String nodeId = intent.getStringExtra("node.id");
                mWorkHandler.post(new NodeStateChangeTask(nodeId, true));
                break;
            }

            case "com.motorola.omni.debug.LoggerService.node.disconnected": {
                String nodeId = intent.getStringExtra("node.id");
                mWorkHandler.post(new NodeStateChangeTask(nodeId, false));
                break;
            }

            case "com.motorola.omni.debug.LoggerService.device.bootup":
                mWorkHandler.post(new BootupTask());
                break;

            case "start.hrm.log": {
                mWorkHandler.post(new StartHRMLog());
                break;
            }

            case "stop.hrm.log": {
                mWorkHandler.post(new StopHRMLog(intent));
                break;
            }
        }
    }

    /**
     * Returns true to drop the command. Every action except log.enable is refused while workout
     * feedback is disabled, so log.enable is the only way to turn it back on.
     */
    private boolean preprocessIntent(Intent intent) {
        // this is the first check for any action, every log action MUST pass this
        if (!intent.getAction().equals("com.motorola.omni.debug.LoggerService.log.enable")) {
            SettingsManager sm = SettingsManager.getInstance();
            if (!sm.isWorkoutFeedbackEnabled(LoggerService.this)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Treats the workout as local when the high 64 bits of its UUID equal Utils.getDeviceId().
     */
    private boolean isWorkoutFromThisDevice(String workoutId) {
        boolean thisDevice = false;
        UUID uuid = UUID.fromString(workoutId);
        if (uuid != null) {
            long deviceId = Utils.getDeviceId();
            if (deviceId == uuid.getMostSignificantBits()) {
                thisDevice = true;
            }
        } else {
            Log.e(TAG, "failed to parse as a uid:" + workoutId);
        }

        return thisDevice;
    }

    /**
     * Placeholder stats sent when no log session exists, serialized as an object with empty
     * batteryStats and versionStats fields; an empty string is returned if building the JSON
     * fails.
     */
    private String getDummyStats() {
        String resp = "";
        try {
            JSONObject stat = new JSONObject();
            stat.put("batteryStats", "");
            stat.put("versionStats", "");
            resp = stat.toString();
        } catch (JSONException e) {
        }

        return resp;
    }

    /**
     * Builds a JSON object with the device id, local node id, bluetooth name, product name and
     * charging flag. getLocalNodeId blocks, so this must run on the work thread, as it does in
     * SyncPropertiesTask. On JSONException it returns an empty JSON object.
     */
    private String getProperties() {
        String resp;
        try {
            JSONObject properties = new JSONObject();
            properties.put("deviceUid", String.valueOf(Utils.getDeviceId()));
            properties.put("nodeId", getLocalNodeId());
            properties.put("name", getDisplayName());
            properties.put("productName", Build.PRODUCT);
            properties.put("charging", getChargingStatus());
            resp = properties.toString();
        } catch (JSONException e) {
            Log.e(TAG, "failed to read device properties", e);
            resp = new JSONObject().toString();
        }

        return resp;
    }

    /**
     * Returns an empty string when the client cannot connect or the local node lookup does not
     * succeed.
     */
    private String getLocalNodeId() {
        String id = "";
        if (ensureApiClientConnected()) {
            NodeApi.GetLocalNodeResult localNodeResult =
                    Wearable.NodeApi.getLocalNode(mApiClient).await();

            if (localNodeResult.getStatus().isSuccess()) {
                Node node = localNodeResult.getNode();
                id = node.getId();
            }
        }

        return id;
    }

    private String getDisplayName() {
        // Reads the device's bluetooth_name secure setting as the display name.
        return Settings.Secure.getString(this.getContentResolver(), "bluetooth_name");
    }

    /**
     * Calling registerReceiver with a null receiver returns the last sticky battery broadcast
     * without registering anything. Any nonzero EXTRA_PLUGGED value, whatever the power source,
     * yields 1.
     */
    private int getChargingStatus() {
        int status = 0;
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = registerReceiver(null, ifilter);

        if (batteryStatus != null) {
            int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            if (plugged != 0) {
                status = 1;
            }
        }

        return status;
    }

    /**
     * A new LogSettings is built on each call; callers treat a null session as having no log.
     */
    private LogSettings.Session getLogSession(final String workoutId) {
        LogSettings settings = new LogSettings(this.getApplicationContext());

        return settings.getSession(workoutId);
    }

    /**
     * Opens the session's log file from the app's files directory read-only; returns null for a
     * null session or a missing file.
     */
    private ParcelFileDescriptor createFd(LogSettings.Session session) {
        ParcelFileDescriptor fd = null;
        if (session != null) {
            try {
                fd = ParcelFileDescriptor.open(new File(getFilesDir(), session.logFile),
                        ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "could not create fd for log file", e);
            }
        }

        return fd;
    }

    /**
     * Looks up the workouts row whose uuid matches, escaping the id as a SQL literal, and returns
     * its timestamp, or -1 when the cursor is null or empty. The finally block closes the cursor
     * on the early return as well.
     */
    private long getWorkoutEndTime(final String workoutId) {
        Database db = Database.getInstance(this.getApplicationContext());
        Cursor c = db.query("workouts", new String[]{"timestamp"},
                "uuid=" + DatabaseUtils.sqlEscapeString(String.valueOf(workoutId)));
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    return c.getLong(0);
                }
            } finally {
                c.close();
            }
        }

        return -1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // quitSafely lets messages already due finish on the work thread and drops delayed ones.
        mWorkHandler.getLooper().quitSafely();
    }

    /**
     * Nulling the field makes the next ensureApiClientConnected call build a fresh client instead
     * of reusing a disconnected one.
     */
    private void cleanupClient() {
        if (mApiClient != null && (mApiClient.isConnected() || mApiClient.isConnecting())) {
            mApiClient.disconnect();
        }

        mApiClient = null;
    }

    /**
     * Releases one life after timeoutMs. The delay keeps the service and its connected client
     * alive, so a command arriving within the window adds a life before this one is taken.
     */
    private void done(long timeoutMs) {
        mMainHandler.postDelayed(mStopServiceTask, timeoutMs);
    }

    private void done() {
        done(0);
    }

    /**
     * Lazily creates the client and connects it with blockingConnect, which waits on the calling
     * thread; the callers run on the work thread. Returns whether the client is connected
     * afterwards.
     */
    private boolean ensureApiClientConnected() {
        if (mApiClient == null) {
            mApiClient = createApiClient();
        }

        if (mApiClient.isConnected()) {
            return true;
        }

        ConnectionResult res = mApiClient.blockingConnect();

        return res.isSuccess();
    }

    /**
     * The client is configured with Wearable.API and no connection callbacks, because connecting
     * is done synchronously.
     */
    private GoogleApiClient createApiClient() {
        GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient
                .Builder(this.getApplicationContext());
        apiClientBuilder.addApi(Wearable.API);
        return apiClientBuilder.build();
    }

    /**
     * Queries the connected nodes and sends the same path and payload to each in turn, waiting on
     * every send. With no connected nodes nothing is sent, and a failed node query is only logged.
     */
    private void sendMessage(GoogleApiClient apiClient, String path, byte[] data) {
        NodeApi.GetConnectedNodesResult result =
                Wearable.NodeApi.getConnectedNodes(apiClient).await();
        if (result != null && result.getStatus() != null && result.getStatus().isSuccess()) {
            List<Node> nodes = result.getNodes();
            for (Node node : nodes) {
                MessageApi.SendMessageResult messageResult = Wearable.MessageApi.sendMessage(
                        apiClient, node.getId(), path, data).await();
                if (messageResult != null && messageResult.getStatus() != null &&
                        messageResult.getStatus().isSuccess()) {
                }
            }
        } else {
            Log.e(TAG, "failed to get connected nodes:" + result);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Heart-rate samples of zero or less are dropped, leaving the previous watchHr value in
        // the map.
        if (event.sensor.getType() == Sensor.TYPE_HEART_RATE) {
            int heartRate = (int) event.values[0];
            if (heartRate > 0) {
                mDataMap.putInt("watchHr", heartRate);
            }
        } else if (event.sensor.getType() == 65545) {
            // vendor raw PPG sensor: two raw values followed by accelerometer x, y, z
            int mRawDataOne = (int) event.values[0];
            int mRawDataTwo = (int) event.values[1];
            int valueX = (int) event.values[2];
            int valueY = (int) event.values[3];
            int valueZ = (int) event.values[4];

            // Five parallel buffers grow by one entry per event, so index i in each list belongs
            // to the same event.
            ++mRawSensorEventCounter;
            mRawList.add(mRawDataOne);
            mRawListTwo.add(mRawDataTwo);
            mAccelXlist.add(valueX);
            mAccelYlist.add(valueY);
            mAccelZlist.add(valueZ);

            // Every 25th raw event puts the five buffers into the map and posts a send. The
            // buffers are cleared when SendToDataLayerTask runs, which is on this same HRM thread.
            if (mRawSensorEventCounter == 25) {
                mDataMap.putIntegerArrayList("watchRaw", mRawList);
                mDataMap.putIntegerArrayList("watchRawTwo", mRawListTwo);
                mDataMap.putIntegerArrayList("valueX", mAccelXlist);
                mDataMap.putIntegerArrayList("valueY", mAccelYlist);
                mDataMap.putIntegerArrayList("valueZ", mAccelZlist);

                ensureHrmThreadExists();
                mHrmHandler.post(new SendToDataLayerTask(mDataMap));
                mRawSensorEventCounter = 0;
            }

            // Splits the second raw value into its top three bytes. For example, 0x12345678 gives
            // 0x12 (18), 0x34 (52) and 0x56 (86). The unsigned shift keeps the top byte in the
            // range 0 to 255 when the value is negative, and the other masks already clear the
            // sign bits.
            mLedCurrentValue = (mRawDataTwo & 0xFF000000) >>> 24;
            mIcanCurrentValue = (mRawDataTwo & 0x00FF0000) >> 16;
            mRfCurrentValue = (mRawDataTwo & 0x0000FF00) >> 8;

            mDataMap.putInt("ledValue", mLedCurrentValue);
            mDataMap.putInt("icanValue", mIcanCurrentValue);
            mDataMap.putInt("rfValue", mRfCurrentValue);
        } else if (event.sensor.getType() == 65537) {
            // vendor detailed pedometer sensor
            if (mFirstReading) {
                // Indexes 0, 1 and 4 are baselined as running totals; speed, step frequency and
                // stride length at indexes 2, 7 and 8 are used as reported.
                mFirstSteps = (int) event.values[0];
                mFirstDistance = (int) event.values[1];
                mFirstCalories = (int) event.values[4];

                mFirstReading = false;
            }

            mSteps = (int) event.values[0] - mFirstSteps;
            mDistance = (int) event.values[1] - mFirstDistance;
            mCal = (int) event.values[4] - mFirstCalories;
            mSpeed = (int) event.values[2];
            mStepFreqValue = (int) event.values[7];
            // The cast binds before the division, so integer division truncates: 7550.9 becomes
            // 7550 and then 75.
            mStrLength = (int) event.values[8] / 100;

            // The counter stops at 13: the 13th event disables further increments. Events 1 to 12
            // report zeros, and every event from the 13th on reports real figures.
            if (mPedCounterEnabled) {
                ++mPedCounter;
            }

            if (mPedCounter > 12) {
                mDataMap.putInt("steps", mSteps);
                mDataMap.putInt("distance", mDistance);
                mDataMap.putInt("calories", mCal);
                mDataMap.putInt("speed", mSpeed);
                mDataMap.putInt("stepFrequency", mStepFreqValue);
                mDataMap.putInt("strideLength", mStrLength);

                mPedCounterEnabled = false;
            } else {
                mDataMap.putInt("steps", 0);
                mDataMap.putInt("distance", 0);
                mDataMap.putInt("calories", 0);
                mDataMap.putInt("speed", 0);
                mDataMap.putInt("stepFrequency", 0);
                mDataMap.putInt("strideLength", 0);
            }
        }
    }

    /**
     * Creates the shared HRM thread once per process and this instance's handler once. Both sensor
     * registration and batch posting call it, so either can come first.
     */
    private void ensureHrmThreadExists() {
        if (sHrmLooper == null) {
            HandlerThread handlerThread = new HandlerThread("Hrm Thread",
                    Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
            sHrmLooper = handlerThread.getLooper();
        }
        if (mHrmHandler == null) {
            mHrmHandler = new Handler(sHrmLooper);
        }
    }

    /**
     * Runs on the work thread; if the client cannot connect, no start message is sent and no
     * sensor is registered.
     */
    private class StartHRMLog implements Runnable {
        @Override
        public void run() {
            if (ensureApiClientConnected()) {
                // notify connected nodes that logging has started
                DataMap dataMap = new DataMap();
                dataMap.putString("com.motorola.omni.common.Key.DebugInfoId", "START_HRM_LOG");
                sendMessage(mApiClient, "/com.motorola.omni.common.Message/DebugInfoRequestResponse",
                        dataMap.toByteArray());
                // Reset before the listeners are registered so the first pedometer event sets a
                // new baseline.
                mFirstReading = true;

                SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

                mHeartRateSensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
                mRawPpgSensor = sensorManager.getDefaultSensor(65545);
                mDetailedPedometer = sensorManager.getDefaultSensor(65537);

                // The handler must exist before registerListener so callbacks are delivered on the
                // HRM thread rather than the main thread.
                ensureHrmThreadExists();

                if (sensorManager != null) {
                    if (mHeartRateSensor != null) {
                        sensorManager.registerListener(LoggerService.this, mHeartRateSensor,
                                SensorManager.SENSOR_DELAY_NORMAL, mHrmHandler);
                    }
                    if (mRawPpgSensor != null) {
                        sensorManager.registerListener(LoggerService.this, mRawPpgSensor,
                                SensorManager.SENSOR_DELAY_NORMAL, mHrmHandler);
                    }
                    if (mDetailedPedometer != null) {
                        sensorManager.registerListener(LoggerService.this, mDetailedPedometer,
                                SensorManager.SENSOR_DELAY_NORMAL, mHrmHandler);
                    }
                }
            }
        }
    }

    /**
     * Holds the stop intent so its uuid extra can be forwarded in the stop message.
     */
    private class StopHRMLog implements Runnable {
        private Intent intent;

        StopHRMLog(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            // Unregisters first so no new samples arrive while the stop message is sent and the
            // buffers are reset.
            SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            if (sensorManager != null) {
                if (mHeartRateSensor != null) {
                    sensorManager.unregisterListener(LoggerService.this, mHeartRateSensor);
                }
                if (mRawPpgSensor != null) {
                    sensorManager.unregisterListener(LoggerService.this, mRawPpgSensor);
                }
                if (mDetailedPedometer != null) {
                    sensorManager.unregisterListener(LoggerService.this, mDetailedPedometer);
                }
            }

            if (ensureApiClientConnected()) {
                // notify connected nodes that logging has stopped
                String workoutId = intent.getStringExtra("uuid");

                DataMap dataMap = new DataMap();
                dataMap.putString("uuid", workoutId);
                dataMap.putString("com.motorola.omni.common.Key.DebugInfoId", "STOP_HRM_LOG");
                sendMessage(mApiClient, "/com.motorola.omni.common.Message/DebugInfoRequestResponse",
                        dataMap.toByteArray());
            }

            if (mHrmHandler != null) {
                // Drops any batch sends still queued, then clears the buffers on the HRM thread,
                // where they are written.
                mHrmHandler.removeCallbacksAndMessages(null);
                mHrmHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mRawSensorEventCounter = 0;
                        mRawList.clear();
                        mRawListTwo.clear();
                        mAccelXlist.clear();
                        mAccelYlist.clear();
                        mAccelZlist.clear();
                    }
                });
            }

            // Two lives are released: one for this stop command, and one, after 5000 ms, for the
            // start.hrm.log command, whose task calls no done.
            done();
            done(5000);
        }
    }

    /**
     * Sends one batch from the HRM thread. It never connects the client itself and skips the send
     * when the client is not already connected.
     */
    private class SendToDataLayerTask implements Runnable {
        private DataMap dataMap;

        public SendToDataLayerTask(DataMap data) {
            dataMap = data;
            // Tags the shared map in the constructor, so every later send of that map carries the
            // HRM_DATA id.
            dataMap.putString("com.motorola.omni.common.Key.DebugInfoId", "HRM_DATA");
        }

        @Override
        public void run() {
            if (mApiClient != null && mApiClient.isConnected())
                sendMessage(mApiClient, "/com.motorola.omni.common.Message/DebugInfoRequestResponse",
                        dataMap.toByteArray());
            // The buffers are cleared whether or not the send happened, so a batch taken while
            // disconnected is dropped rather than carried into the next one.
            mRawList.clear();
            mRawListTwo.clear();
            mAccelXlist.clear();
            mAccelYlist.clear();
            mAccelZlist.clear();
        }
    }

    /**
     * Wipes every node status slot, so getConnectedNodeStatus returns null until a new node event
     * is recorded.
     */
    private class BootupTask implements Runnable {
        @Override
        public void run() {
            SharedPreferences sp = LoggerService.this.getApplication().getSharedPreferences(
                    PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            ed.clear();
            // commit writes synchronously before the life is released.
            ed.commit();

            done();
        }
    }

    /**
     * Records a connect or disconnect for one node in the two-slot store.
     */
    private class NodeStateChangeTask implements Runnable {
        private String nodeId;
        private int connected;

        public NodeStateChangeTask(String nodeId, boolean connected) {
            this.nodeId = nodeId;
            this.connected = connected ? 1 : 0;
        }

        @Override
        public void run() {
            SharedPreferences sp = LoggerService.this.getApplication().getSharedPreferences(
                    PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();

            // try to find an existing log entry for this node id, or fallback to the oldest existing
            int existingMatchKey = -1;
            int oldestKey = -1;
            int freeKey = -1;
            long oldestTime = Long.MAX_VALUE;
            // One pass finds either a slot holding this node (stopping at the first match), or an
            // empty slot and the oldest well-formed entry; malformed entries are queued for
            // removal.
            for ( int i = 0; i < 2; ++i ) {
                String key = NODE_STATUS_PREFIX + i;
                String status = sp.getString(key, null);
                if (status != null) {
                    String [] array = status.split(",");
                    if (array != null && array.length == 3) {
                        if (nodeId.equals(array[0])) {
                            existingMatchKey = i;
                            break;
                        }

                        long time = Long.parseLong(array[2]);
                        if (time < oldestTime) {
                            oldestTime = time;
                            oldestKey = i;
                        }

                    } else {
                        ed.remove(key);
                    }

                } else {
                    freeKey = i;
                }
            }

            // The order of preference is the node's own slot, then an empty slot, then the oldest
            // entry. For example, with slots "a,1,100" and "b,0,200", an event for c overwrites
            // slot 0 and an event for b reuses slot 1.
            int bestKey = -1;
            if (existingMatchKey != -1) {
                bestKey = existingMatchKey;

            } else if (freeKey != -1) {
                bestKey = freeKey;

            } else {
                bestKey = oldestKey;
            }

            // Only reached when neither slot matches, is empty or holds a well-formed entry, that
            // is when both held malformed values that are removed in this pass.
            if (bestKey == -1) {
                Log.e(TAG, "could not find slot to add node status");

            } else {
                String key = NODE_STATUS_PREFIX + bestKey;
                // Stored as "nodeId,connected,millis", the three-part form that
                // getConnectedNodeStatus parses.
                String status = nodeId + "," + connected + "," + System.currentTimeMillis();
                ed.putString(key, status);
            }

            // One synchronous commit applies both the removal of malformed entries and the new
            // value.
            ed.commit();

            done();
        }
    }

    /**
     * Handles the one action that preprocessIntent lets through while feedback is off.
     */
    private class LogEnableTask implements Runnable {
        private boolean enabled;

        public LogEnableTask(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void run() {
            SettingsManager sm = SettingsManager.getInstance();
            // Saves the setting, then toggles the receiver to match it.
            sm.setWorkoutFeedbackEnabled(LoggerService.this, enabled);
            handleFeedbackSettingChange(LoggerService.this, enabled);

            done();
        }
    }

    /**
     * Answers a stats request only for workouts created on this device; other workouts are ignored
     * but still release their life.
     */
    private class SyncStatsTask implements Runnable {
        private String workoutId;

        public SyncStatsTask(String workoutId) {
            this.workoutId = workoutId;
        }

        @Override
        public void run() {
            if (isWorkoutFromThisDevice(workoutId)) {
                String stats;
                LogSettings.Session session = getLogSession(workoutId);
                // A missing session gets placeholder stats rather than no reply.
                if (session == null) {
                    stats = getDummyStats();

                } else {
                    stats = session.stats;
                }

                if (ensureApiClientConnected()) {
                    Bundle data = new Bundle();
                    data.putString("com.motorola.omni.common.Key.DebugInfoId", "STATS");
                    data.putString("response.deviceId", String.valueOf(Utils.getDeviceId()));
                    data.putString("workout.id", workoutId);
                    data.putString("response.stats", stats);

                    sendMessage(mApiClient, "/com.motorola.omni.common.Message/DebugInfoRequestResponse",
                            DataMap.fromBundle(data).toByteArray());
                }
            }

            done(5000);
        }
    }

    /**
     * Sends the getProperties JSON to the connected nodes, tagged PROPERTIES.
     */
    private class SyncPropertiesTask implements Runnable {
        @Override
        public void run() {
            if (ensureApiClientConnected()) {
                String properties = getProperties();
                Bundle data = new Bundle();
                data.putString("com.motorola.omni.common.Key.DebugInfoId", "PROPERTIES");
                data.putString("response.deviceId", String.valueOf(Utils.getDeviceId()));
                data.putString("response.properties", properties);
                sendMessage(mApiClient, "/com.motorola.omni.common.Message/DebugInfoRequestResponse",
                        DataMap.fromBundle(data).toByteArray());
            }

            done(5000);
        }
    }

    /**
     * Sends a workout's log file as an asset through the data layer.
     */
    private class SyncLogsTask implements Runnable {
        private String workoutId;

        public SyncLogsTask(String workoutId) {
            this.workoutId = workoutId;
        }

        @Override
        public void run() {
            if (ensureApiClientConnected() && isWorkoutFromThisDevice(workoutId)) {
                LogSettings.Session session = getLogSession(workoutId);
                // createFd returns null for a missing session or file; the fallback asset then
                // carries a short error text so the requester still gets a reply.
                ParcelFileDescriptor fd = createFd(session);

                Asset asset = null;
                if (fd != null) {
                    asset = Asset.createFromFd(fd);

                } else {
                    String msg = "Failure retrieving logs from device";
                    asset = Asset.createFromBytes(msg.getBytes());
                }

                if (asset != null) {
                    // assets must be sent through the data layer
                    PutDataMapRequest dataReq = PutDataMapRequest
                            .create("/com.motorola.omni.common.Data/debug/WorkoutLog/" + workoutId);
                    // The path ends with the workout id, so each workout's log is a separate data
                    // item.
                    DataMap dataMap = dataReq.getDataMap();

                    dataMap.putAsset("com.motorola.omni.common.Asset.WorkoutLog", asset);
                    dataMap.putString("response.deviceId",
                            String.valueOf(Utils.getDeviceId()));

                    // Waited on so the descriptor stays open until the put completes; it is closed
                    // below.
                    DataApi.DataItemResult result = Wearable.DataApi.putDataItem(
                            mApiClient, dataReq.asPutDataRequest()).await();
                }

                if (fd != null) {
                    try {
                        fd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            done(5000);
        }
    }

    /**
     * Reports a finished workout with its stats extra and the timestamp from the workouts table,
     * which is -1 when no row matches.
     */
    private class NotifyWorkoutTask implements Runnable {
        private String workoutId;
        private String stats;

        public NotifyWorkoutTask(String workoutId, String stats) {
            this.workoutId = workoutId;
            this.stats = stats;
        }

        @Override
        public void run() {
            // Read before connecting, so the database lookup happens even when the message cannot
            // be sent.
            long timestamp = getWorkoutEndTime(workoutId);
            if (ensureApiClientConnected()) {
                Bundle data = new Bundle();
                data.putString("com.motorola.omni.common.Key.DebugInfoId", "WORKOUT_COMPLETE");
                data.putString("response.deviceId", String.valueOf(Utils.getDeviceId()));
                data.putString("workout.id", workoutId);
                data.putLong("workout.time", timestamp);
                data.putString("response.stats", stats);

                sendMessage(mApiClient, "/com.motorola.omni.common.Message/DebugInfoRequestResponse",
                        DataMap.fromBundle(data).toByteArray());
            }

            done(5000);
        }
    }

    /**
     * Sends CHARGE_STATUS with charging.state false; NotifyChargingTask sends the same message
     * with true.
     */
    private class NotifyDischargingTask implements Runnable {
        @Override
        public void run() {
            if (ensureApiClientConnected()) {
                Bundle data = new Bundle();
                data.putString("com.motorola.omni.common.Key.DebugInfoId", "CHARGE_STATUS");
                data.putBoolean("charging.state", false);
                data.putString("response.deviceId", String.valueOf(Utils.getDeviceId()));

                sendMessage(mApiClient, "/com.motorola.omni.common.Message/DebugInfoRequestResponse",
                        DataMap.fromBundle(data).toByteArray());
            }

            done(5000);
        }
    }

    /**
     * Counterpart of NotifyDischargingTask, reporting charging.state as true.
     */
    private class NotifyChargingTask implements Runnable {
        @Override
        public void run() {
            if (ensureApiClientConnected()) {
                Bundle data = new Bundle();
                data.putString("com.motorola.omni.common.Key.DebugInfoId", "CHARGE_STATUS");
                data.putBoolean("charging.state", true);
                data.putString("response.deviceId", String.valueOf(Utils.getDeviceId()));

                sendMessage(mApiClient, "/com.motorola.omni.common.Message/DebugInfoRequestResponse",
                        DataMap.fromBundle(data).toByteArray());
            }

            done(5000);
        }
    }
}
