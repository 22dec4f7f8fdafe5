/*
 * Keeps a local store of workout feedback in step with a paired wearable and pushes it to a
 * server. Each incoming intent names an action; handleIntent turns it into a Runnable posted to
 * one background HandlerThread, so all storage, Wearable API and HTTP work runs serially off the
 * main thread. Tasks record device properties and charging status, workout stats, copied log files
 * and user feedback in FeedbackStorage, ask the wearable for any missing stats or logs through
 * MessageApi, and upload feedback as JSON over HTTP POST and logs through CloudStorageManager.
 * Every task ends with done(), which balances the start counter mLives on the main thread; when it
 * reaches zero the Wearable client is disconnected and the service stops.
 */
package com.motorola.omni.debug;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.motorola.blur.service.blur.IMMApiWebService;
import com.motorola.ccc.sso.accounts.AccountNotFoundException;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.omni.CloudUtils;
import com.motorola.omni.Database;
import com.motorola.omni.R;
import com.motorola.omni.SettingsManager;
import com.motorola.omni.Utils;
import com.motorola.omni.WebServiceHelper;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.Feedback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackWorkerService extends Service {

    /**
     * Used as the HandlerThread name, the log tag and the notification tag.
     */
    private static final String TAG = FeedbackWorkerService.class.getSimpleName();

    /**
     * Created in onCreate on the main thread, so mStopServiceTask runs on the same thread as
     * onStartCommand and mLives is only read and written there.
     */
    private Handler mMainHandler;
    /**
     * Bound to the background HandlerThread; tasks run one at a time in post order, which lets
     * them use blocking calls such as await(), blockingConnect() and HTTP requests.
     */
    private Handler mWorkHandler;
    private FeedbackStorage mStorage;
    private SharedPreferences mPreferences;
    private CloudStorageManager mCloudStorageManager;
    /**
     * Created lazily by ensureApiClientConnected and reset to null by cleanupClient, so a client
     * is rebuilt after each stop.
     */
    private GoogleApiClient mApiClient;

    @Override
    public void onCreate() {
        super.onCreate();
        mMainHandler = new Handler();
        // Background priority keeps storage and network work from competing with the UI; the
        // looper is quit in onDestroy.
        HandlerThread t = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        t.start();
        mWorkHandler = new Handler(t.getLooper());
        mStorage = FeedbackStorage.getInstance(this);
        // Holds "device.id", the uid of the last device whose properties were stored, and the
        // "device.connected" flag.
        mPreferences = getSharedPreferences("feedback_preferences.xml", MODE_PRIVATE);
        mCloudStorageManager = new CloudStorageManager((Application) getApplicationContext());
    }

    /**
     * Number of started commands not yet balanced by a done(). For example two intents arriving
     * close together raise it to 2; the first done() brings it to 1 and the service keeps running,
     * the second brings it to 0 and stops it.
     */
    private int mLives;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Incremented before dispatch so that even an ignored intent, which calls done() straight
        // away, is balanced.
        mLives++;
        handleIntent(intent);
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // its process is killed; unfinished work is picked up by later intents.
        return START_NOT_STICKY;
    }

    /**
     * Posted by done(); each run undoes one onStartCommand increment and stops the service only
     * once no other start is still outstanding.
     */
    private Runnable mStopServiceTask = new Runnable() {
        @Override
        public void run() {
            mLives--;
            if (mLives <= 0) {
                cleanupClient();
                stopSelf();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null; /* not bindable */
    }

    /**
     * Dropped intents are balanced at once; for the rest the matching task is posted to the worker
     * thread and that task calls done() when it finishes. Extras are read here on the main thread
     * and copied into the task objects.
     */
    private void handleIntent(Intent intent) {
        if (preprocessIntent(intent)) {
            done();
            return;
        }

        String action = intent.getAction();
        switch (action) {
        case "com.motorola.omni.debug.feedback.wearable.properties":
            String properties = intent.getStringExtra("wearable.properties");
            mWorkHandler.post(new WearablePropertiesTask(properties));
            break;
        case "com.motorola.omni.debug.feedback.workout.stats":
            String deviceUid = intent.getStringExtra("device.id");
            String workoutUid = intent.getStringExtra("workout.id");
            String stats = intent.getStringExtra("workout.stats");
            mWorkHandler.post(new WearableStatsTask(deviceUid, workoutUid, stats));
            break;
        case "com.motorola.omni.debug.feedback.workout.logs":
            deviceUid = intent.getStringExtra("device.id");
            workoutUid = intent.getStringExtra("workout.id");
            Asset asset = intent.getParcelableExtra("workout.log");
            mWorkHandler.post(new WearableLogsTask(deviceUid, workoutUid, asset));
            break;
        case "com.motorola.omni.debug.feedback.workout.feedback":
            String workoutId = intent.getStringExtra("workout.id");
            deviceUid = intent.getStringExtra("device.id");
            // -1 is stored as the timestamp when the sender gives no time.
            long timestamp = intent.getLongExtra("workout.time", -1);
            String feedback = intent.getStringExtra("workout.feedback");
            // Defaults to true, so feedback for a workout overwrites an earlier entry unless the
            // sender asks otherwise.
            boolean replace = intent.getBooleanExtra("feedback.replace", true);
            mWorkHandler.post(new WorkoutFeedbackTask(workoutId, deviceUid, timestamp, feedback,
                    replace));
            break;
        case "com.motorola.omni.debug.feedback.wearable.charging":
            String deviceId = intent.getStringExtra("device.id");
            mWorkHandler.post(new WearableChargingTask(deviceId));
            break;
        case "com.motorola.omni.debug.feedback.wearable.discharging":
            deviceUid = intent.getStringExtra("device.id");
            mWorkHandler.post(new WearableDischargingTask(deviceUid));
            break;
        case "com.motorola.omni.debug.feedback.workout.complete":
            String uid = intent.getStringExtra("device.id");
            workoutId = intent.getStringExtra("workout.id");
            stats = intent.getStringExtra("workout.stats");
            long time = intent.getLongExtra("workout.time", -1);
            mWorkHandler.post(new WorkoutCompleteTask(uid, workoutId, time, stats));
            break;
        case "com.motorola.omni.debug.feedback.wearable.disconnected":
            mWorkHandler.post(new WearableDisconnectedTask());
            break;
        case "com.motorola.omni.debug.feedback.wearable.connected":
            mWorkHandler.post(new WearableConnectedTask());
            break;
        case "com.motorola.omni.debug.feedback.logs.cleanup":
            mWorkHandler.post(new CleanupLogsTask());
            break;
        case "com.motorola.omni.debug.feedback.logs.forcesync":
            mWorkHandler.post(new ForceSyncLogsTask());
            break;
        case "com.motorola.omni.debug.feedback.feedback.upload":
            // Without the extra the task uploads only feedback and logs and skips the web service
            // sync.
            mWorkHandler.post(new WorkoutUploadTask(
                    intent.getBooleanExtra("workout.upload.force", false)));
            break;
        case "com.motorola.omni.debug.feedback.userprofile.upload":
            mWorkHandler.post(new UserProfileUploadTask());
            break;
        case "com.motorola.omni.debug.feedback.feedback.enable":
            mWorkHandler.post(new FeedbackEnableTask(
                    intent.getBooleanExtra("feedback.enable", false)));
            break;
        }
    }

    /**
     * Returns true when the intent must be dropped. The enable action is exempt from the setting
     * check so feedback can be switched back on while it is off.
     */
    private boolean preprocessIntent(Intent intent) {
        /* all actions but the feedback enable action are ignored while workout feedback
           is disabled */
        boolean ignore = false;
        if (intent.getAction().equals("com.motorola.omni.debug.feedback.feedback.enable")) {
            ignore = false;
        } else {
            SettingsManager sm = SettingsManager.getInstance();
            if (!sm.isWorkoutFeedbackEnabled(this)) {
                ignore = true;
            }
        }
        return ignore;
    }

    /**
     * Sends a GET_PROPERTIES request to every connected node; nothing is sent when the client
     * cannot connect.
     */
    private void requestDeviceProperties() {
        if (!ensureApiClientConnected()) {
            return;
        }

        Bundle b = new Bundle();
        b.putString("com.motorola.omni.common.Key.DebugInfoId", "GET_PROPERTIES");
        DataMap m = DataMap.fromBundle(b);
        sendMessage(mApiClient, "/com.motorola.omni.common.Message"
                + "/DebugInfoRequestResponse", m.toByteArray());
    }

    /**
     * Returns true only when the client is connected after this call. blockingConnect() waits
     * until connection succeeds or fails, so this must only be called from the worker thread,
     * never from the main thread.
     */
    private boolean ensureApiClientConnected() {
        if (mApiClient == null) {
            mApiClient = createApiClient();
        }
        boolean ret;
        if (mApiClient.isConnected()) {
            ret = true;
        } else {
            ConnectionResult res = mApiClient.blockingConnect();
            ret = res.isSuccess();
        }
        return ret;
    }

    private GoogleApiClient createApiClient() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getApplicationContext());
        builder.addApi(Wearable.API);
        return builder.build();
    }

    /**
     * Looks up the connected nodes and sends the same payload to each one in turn, waiting for
     * every send. If the node query fails nothing is sent; an empty node list also sends nothing.
     * Per-node send results are not acted on and no retry is made.
     */
    private void sendMessage(GoogleApiClient client, String path, byte[] msg) {
        NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(
                client).await();
        if (nodes == null || nodes.getStatus() == null || !nodes.getStatus().isSuccess()) {
            Log.e(TAG, "failed to get connected nodes:" + nodes);
            return;
        }
        List<Node> connectedNodes = nodes.getNodes();
        MessageApi.SendMessageResult result;
        for (Node n : connectedNodes) {
            result = Wearable.MessageApi.sendMessage(client, n.getId(), path, msg).await();
            if (result == null || result.getStatus() == null || !result.getStatus().isSuccess()) {
            }
        }
    }

    /**
     * Requests stats for only the first feedback entry that has none, then stops.
     * WearableStatsTask calls this again after storing stats, so missing stats are pulled one
     * workout at a time: with entries A, B and C where B and C lack stats, B is requested first
     * and C only once stats for B have been stored.
     */
    private void requestPendingStats() {
        List<FeedbackEntry> entries = mStorage.getFeedbackEntries();
        for (FeedbackEntry e : entries) {
            WorkoutStats ws = mStorage.getWorkoutStats(e.workoutUid);
            if (ws == null) {
                requestStats(e.workoutUid);
                break;
            }
        }
    }

    /**
     * Requests stats for one workout only when none are stored for it yet.
     */
    private void requestPendingStats(String workoutUid) {
        WorkoutStats ws = mStorage.getWorkoutStats(workoutUid);
        if (ws == null) {
            requestStats(workoutUid);
        }
    }

    /**
     * The request carries the workout id so that the reply can be matched to its workout.
     */
    private void requestStats(String workoutUid) {
        if (!ensureApiClientConnected()) {
            // dont wanna send message to nobody listening
            return;
        }
        Bundle b = new Bundle();
        b.putString("com.motorola.omni.common.Key.DebugInfoId", "GET_STATS");
        b.putString("workout.id", workoutUid);
        DataMap m = DataMap.fromBundle(b);
        sendMessage(mApiClient, "/com.motorola.omni.common.Message"
                + "/DebugInfoRequestResponse", m.toByteArray());
    }

    /**
     * Finds workouts whose log has no record or whose syncStatus is still 0 and asks the wearable
     * for them. Feedback entries are checked first, then pending entries, both from the end of the
     * list backwards, then every stored log record. With all=false only one request is sent: for
     * entries [A synced, B unsynced] B is found first from the end and the scan stops. With
     * all=true every list is scanned in full and every unsynced workout is requested.
     */
    private void requestPendingLogs(boolean all) {
        boolean reqSent = false;
        List<FeedbackEntry> entries = mStorage.getFeedbackEntries();
        for (int i = entries.size() - 1; i >= 0; i--) {
            FeedbackEntry e = entries.get(i);
            WorkoutLog wl = mStorage.getWorkoutLogById(e.workoutUid);
            if (wl == null || wl.syncStatus == 0) {
                requestLogs(e.workoutUid);
                reqSent = true;
                if (!all) break;
            }
        }

        // The pending list is only consulted when the feedback list produced no request, unless
        // every workout is wanted.
        if (!reqSent || all) {
            List<PendingFeedbackEntry> pendList = mStorage.getPendingFeedbackEntries();
            for (int i = pendList.size() - 1; i >= 0; i--) {
                PendingFeedbackEntry e = pendList.get(i);
                WorkoutLog wl = mStorage.getWorkoutLogById(e.workoutUid);
                if (wl == null || wl.syncStatus == 0) {
                    requestLogs(e.workoutUid);
                    reqSent = true;
                    if (!all) break;
                }
            }

            // The log table is the last fallback; reqSent is not updated here since nothing checks
            // it afterwards.
            if (!reqSent || all) {
                List<WorkoutLog> logs = mStorage.getWorkoutLogs();
                for (WorkoutLog l : logs) {
                    if (l.syncStatus == 0) {
                        requestLogs(l.workoutUid);
                        if (!all) break;
                    }
                }
            }
        }
    }

    /**
     * Requests the log of one workout unless it is already synced.
     */
    private void requestPendingLogs(String workoutUid) {
        WorkoutLog wl = mStorage.getWorkoutLogById(workoutUid);
        if (wl == null || wl.syncStatus == 0) {
            requestLogs(workoutUid);
        }
    }

    /**
     * Sends GET_LOGS for the given workout; skipped entirely when the client cannot connect.
     */
    private void requestLogs(String workoutUid) {
        if (!ensureApiClientConnected()) {
            return;
        }
        Bundle b = new Bundle();
        b.putString("com.motorola.omni.common.Key.DebugInfoId", "GET_LOGS");
        b.putString("workout.id", workoutUid);
        DataMap m = DataMap.fromBundle(b);
        sendMessage(mApiClient, "/com.motorola.omni.common.Message"
                + "/DebugInfoRequestResponse", m.toByteArray());
    }

    /**
     * All four keys are required: a missing key or malformed JSON throws before updateDevice, so
     * nothing is stored and null is returned. On success the uid is also saved as "device.id",
     * which marks the device as known for haveDeviceProperties and guessDeviceId.
     */
    private Device storeDeviceProperties(String propsJson) {
        Device device = null;
        try {
            device = new Device();
            JSONObject props = new JSONObject(propsJson);
            device.deviceUid = props.getString("deviceUid");
            device.nodeId = props.getString("nodeId");
            device.name = props.getString("name");
            device.productName = props.getString("productName");
            mStorage.updateDevice(device);
            mPreferences.edit().putString("device.id", device.deviceUid).apply();
        } catch (JSONException e) {
            Log.e(TAG, "could not store device properties");
            device = null;
        }
        return device;
    }

    /**
     * Parses the same properties JSON and marks the device valid and connected, taking charging
     * from its int field. A missing "charging" key skips the update and returns null.
     */
    private DeviceStatus storeDeviceStatus(String propsJson) {
        DeviceStatus status = null;
        try {
            status = new DeviceStatus();
            JSONObject props = new JSONObject(propsJson);
            status.deviceUid = props.getString("deviceUid");
            status.valid = 1;
            status.connected = 1;
            status.charging = props.getInt("charging");
            mStorage.updateDeviceStatus(status);
        } catch (JSONException e) {
            Log.e(TAG, "could not update device status");
            status = null;
        }
        return status;
    }

    /**
     * Streams the wearable asset into files/workout_log_<workoutUid> in 4096-byte chunks and
     * returns the file's absolute path, or null when the id leads outside the files dir, the
     * client cannot connect, the asset fd cannot be obtained, or a read or write fails. The file
     * check runs before connecting so an unusable id costs no connection.
     */
    private String copyLogToLocalStorage(String workoutUid, Asset asset) {
        File logFile = new File(getFilesDir(), "workout_log_" + workoutUid);
        if (!isInsideFilesDir(logFile)) {
            Log.e(TAG, "invalid workout id for log file");
            return null;
        }
        if (!ensureApiClientConnected()) {
            return null;
        }
        DataApi.GetFdForAssetResult r = Wearable.DataApi.getFdForAsset(
                mApiClient, asset).await();

        // The result is released on every path: inside the try on success, otherwise at the end of
        // the method.
        if (r.getStatus().isSuccess()) {
            FileOutputStream fos = null;
            InputStream is = r.getInputStream();
            try {
                byte[] buff = new byte[4096];
                int len;
                fos = new FileOutputStream(logFile);
                while ((len = is.read(buff)) != -1) {
                    fos.write(buff, 0, len);
                }
                fos.flush();
                r.release();
                return logFile.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                Feedback.FileUtils.closeSilently(fos);
                Feedback.FileUtils.closeSilently(is);
            }
        }

        r.release();
        return null;
    }

    /**
     * The separator is appended so a sibling directory sharing the prefix does not match: with
     * base ".../files/", a canonical path ".../files2/x" fails the test while
     * ".../files/workout_log_1" passes. An id such as "../x" resolves outside the base and is
     * rejected. Any IOException from canonicalisation also yields false.
     */
    private boolean isInsideFilesDir(File file) {
        try {
            String base = getFilesDir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes the workout's log data items on every node (the "*" host) once the log has been
     * copied locally; a failed delete is only logged.
     */
    private void deleteAsset(String workoutId) {
        if (!ensureApiClientConnected()) {
            return;
        }
        String uriStr = "wear://*/com.motorola.omni.common.Data/debug/WorkoutLog/" + workoutId;
        Uri uri = Uri.parse(uriStr);
        DataApi.DeleteDataItemsResult res = Wearable.DataApi.deleteDataItems(mApiClient,
                uri).await();
        if (!res.getStatus().isSuccess()) {
            Log.e(TAG, "failed to delete data item:" + res);
        }
    }

    /**
     * Cancels any pending alarm and sets a new one 60 seconds ahead, so repeated feedback keeps
     * pushing the upload back: feedback at 0 s and 30 s gives a single broadcast at about 90 s. An
     * RTC alarm does not wake the device; it fires at the next wake-up after the time has passed.
     */
    private void scheduleUpload() {
        Intent intent = new Intent(this, FeedbackUploadReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(pending);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 60000L,
                pending);
    }

    /**
     * Keeps the given uid when not null; otherwise falls back to the pending entry's uid, then the
     * stored "device.id", then the first stored device, and finally the empty string.
     */
    private String guessDeviceId(String uid, PendingFeedbackEntry pending) {
        if (uid == null) {
            if (pending != null) {
                uid = pending.deviceUid;
            } else if (mPreferences.getString("device.id", null) != null) {
                uid = mPreferences.getString("device.id", null);
            } else {
                List<Device> devices = mStorage.getDevices();
                if (devices.size() > 0) {
                    uid = devices.get(0).deviceUid;
                } else {
                    uid = "";
                }
            }
        }
        return uid;
    }

    /**
     * Returns true only when the server answered HTTP 200, so the caller removes the entry only
     * then. Without stored stats the entry cannot be completed, so stats are requested and false
     * returned, keeping the entry for a later run. A missing sign-in or a JSON failure also
     * returns false.
     */
    private boolean uploadFeedback(FeedbackEntry entry) {
        WorkoutStats ws = mStorage.getWorkoutStats(entry.workoutUid);
        if (ws == null) {
            requestPendingStats(entry.workoutUid);
            return false;
        }
        WorkoutFeedback feedback = entry.workoutFeedback;
        mergeFeedbackStats(feedback, ws);
        try {
            String uid = getMotoUid();
            final String data = wrapRequest(feedback);
            if (data != null) {
                // The account's user id is sent as the "userid" query parameter.
                String url = getUrl("/_ah/api/workoutApis/v1/insertWktFeedBack", "userid", uid);
                return sendDataToServer(url, data);
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "failed to read sso", e);
        }
        return false;
    }

    /**
     * Copies the version, battery and calibration values out of the stats JSON into the feedback
     * before it is serialised; each getter has a fallback so a bad stats string still allows
     * upload.
     */
    private void mergeFeedbackStats(WorkoutFeedback feedback, WorkoutStats ws) {
        feedback.versions = getVersions(ws);
        feedback.batteryStats = getBatteryStats(ws);
        feedback.hasCalibration = getCalibrationStatus(ws);
    }

    /**
     * The stats hold "batteryStats" as a string that is itself JSON; its "calibrated" int is
     * returned. -1 means the key is absent or either level fails to parse.
     */
    private int getCalibrationStatus(WorkoutStats ws) {
        try {
            JSONObject js = new JSONObject(ws.stats);
            String battStats = js.getString("batteryStats");
            js = new JSONObject(battStats);
            int ret = -1;
            if (js.has("calibrated")) {
                ret = js.getInt("calibrated");
            }
            return ret;
        } catch (JSONException e) {
            Log.e(TAG, "could not read calibration stats from stats", e);
        }
        return -1;
    }

    /**
     * Builds {"entitiesList":[feedback]}; returns null on a JSON error, which makes uploadFeedback
     * skip the request.
     */
    private String wrapRequest(WorkoutFeedback feedback) {
        String buff = null;
        try {
            JSONObject js = new JSONObject();
            JSONObject feedbackJs = feedback.toJson();
            JSONArray arr = new JSONArray();
            arr.put(feedbackJs);
            js.put("entitiesList", arr);
            buff = js.toString();
        } catch (JSONException e) {
            Log.e(TAG, "error creating server payload", e);
        }
        return buff;
    }

    /**
     * Returns the "versionStats" value, or "" when the stats do not parse or lack the key.
     */
    private String getVersions(WorkoutStats ws) {
        try {
            JSONObject js = new JSONObject(ws.stats);
            String versions = js.getString("versionStats");
            return versions;
        } catch (JSONException e) {
            Log.e(TAG, "could not read versions from stats", e);
        }
        return "";
    }

    /**
     * Returns the raw "batteryStats" string, or "" when the stats do not parse or lack the key.
     */
    private String getBatteryStats(WorkoutStats ws) {
        try {
            JSONObject js = new JSONObject(ws.stats);
            String battStats = js.getString("batteryStats");
            return battStats;
        } catch (JSONException e) {
            Log.e(TAG, "could not read battery stats from stats", e);
        }
        return "";
    }

    /**
     * An already uploaded log returns true so the caller can still try to remove it; a log not yet
     * copied from the wearable returns false. Success marks uploadStatus 1 and saves the record.
     */
    private boolean uploadLog(WorkoutLog log) {
        if (log.uploadStatus == 1) {
            return true;
        }

        if (log.syncStatus != 1) {
            Log.e(TAG, "workout log is not yet synced:" + log.workoutUid);
            return false;
        }

        try {
            /* first copy over any preceding log in this workout
             * and delete that log before uploading the workout log
             */
            DebugHrmLog hrmLog = mStorage.getDebugHrmLogById(log.workoutUid);
            // The debug HRM log is appended to the workout log and deleted only when the result
            // has exactly the combined size: a 1000-byte log and a 200-byte HRM file must give
            // 1200 bytes, otherwise the HRM record and file are kept.
            if (hrmLog != null && hrmLog.fileName != null) {
                File dbgFile = new File(getFilesDir(), hrmLog.fileName);
                File logFile = new File(log.logPath);
                long expected = logFile.length() + dbgFile.length();
                appendFile(dbgFile, logFile);
                if (logFile.length() == expected) {
                    deleteDebugHrmLog(hrmLog);
                }
            }

            // The cloud object key is built from the account uid and workout timestamp; a null
            // path counts as failure and leaves uploadStatus unchanged.
            String path = mCloudStorageManager.store(new File(log.logPath), generateKey(
                    log.workoutUid));
            if (path != null) {
                log.uploadStatus = 1;
                mStorage.updateWorkoutLog(log);
                return true;
            }
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "failed to upload workout log", e);
        } catch (IOException e) {
            Log.e(TAG, "failed to upload workout log", e);
        } catch (IllegalStateException e) {
            Log.e(TAG, "failed to upload workout log", e);
        }

        return false;
    }

    /**
     * Builds "<ssoUid>_<workout timestamp>", e.g. uid "u1" and timestamp 1500 give "u1_1500". The
     * timestamp comes from the first "workouts" row whose uuid matches, with the id escaped for
     * SQL. When no row matches, -1 remains and IllegalStateException is thrown, which uploadLog
     * catches.
     */
    private String generateKey(String workoutUid) throws IllegalStateException {
        final String uid = getMotoUid();
        long timestamp = -1L;
        Database db = Database.getInstance(getApplicationContext());
        Cursor c = db.query("workouts",
                new String[] { "timestamp" },
                "uuid=" + DatabaseUtils.sqlEscapeString(String.valueOf(workoutUid)));
        if (c != null) {
            if (c.moveToNext()) {
                timestamp = c.getLong(0);
            }
            c.close();
        }

        if (timestamp == -1) {
            throw new IllegalStateException("no workout in db with uid:" +
                    workoutUid);
        }

        return uid + "_" + timestamp;
    }

    /**
     * Throws IllegalStateException when no account is signed in, the account lookup fails or its
     * user id is null; callers catch it and treat the upload as failed.
     */
    private String getMotoUid() throws IllegalStateException {
        MotoAccountManager mam = MotoAccountManager.get(getApplicationContext());
        MotoAccount ma = mam.getAccount();
        if (ma == null) {
            throw new IllegalStateException("Not signed in into a Moto Account");
        }

        String ssoUid;
        try {
            ssoUid = ma.getUserId();
        } catch (AccountNotFoundException ex) {
            throw new IllegalStateException("Failed to authenticate: " +
                                            ex.getMessage());
        }

        if (ssoUid == null) {
            throw new IllegalStateException("ssoUid is null");
        }
        return ssoUid;
    }

    /**
     * Deletes an uploaded log only once no feedback entry and no pending entry still names its
     * workout.
     */
    private void removeWorkoutLogIfComplete(WorkoutLog log) {
        if (log.uploadStatus != 1) {
            return;
        }

        List<FeedbackEntry> feedbackList = mStorage.getFeedbackEntries();
        boolean syncComplete = true;
        for (FeedbackEntry e : feedbackList) {
            if (e.workoutUid.equals(log.workoutUid)) {
                syncComplete = false;
                break;
            }
        }

        if (!syncComplete) {
            return;
        }

        List<PendingFeedbackEntry> pendingList = mStorage.getPendingFeedbackEntries();
        for (PendingFeedbackEntry e : pendingList) {
            if (e.workoutUid.equals(log.workoutUid)) {
                syncComplete = false;
                break;
            }
        }

        if (syncComplete) {
            deleteWorkoutLog(log);
        }
    }

    /**
     * Deletes stored stats once no feedback entry names the workout; pending entries are not
     * consulted here.
     */
    private void removeWorkoutStatsIfComplete(String workoutUid) {
        WorkoutStats stats = mStorage.getWorkoutStats(workoutUid);
        if (stats == null) {
            return;
        }

        List<FeedbackEntry> feedbackList = mStorage.getFeedbackEntries();
        boolean syncComplete = true;
        for (FeedbackEntry e : feedbackList) {
            if (e.workoutUid.equals(workoutUid)) {
                syncComplete = false;
                break;
            }
        }

        if (syncComplete) {
            mStorage.removeWorkoutStats(stats);
        }
    }

    /**
     * Removes a workout's stats regardless of remaining entries; used when an expired pending
     * entry is dropped.
     */
    private void removeWorkoutStats(String workoutUid) {
        WorkoutStats stats = mStorage.getWorkoutStats(workoutUid);
        if (stats == null) {
            return;
        }
        mStorage.removeWorkoutStats(stats);
    }

    /**
     * Deletes the log record and file only after the log was uploaded; unknown or unuploaded logs
     * are kept.
     */
    private void removeWorkoutLog(String workoutUid) {
        WorkoutLog log = mStorage.getWorkoutLogById(workoutUid);
        if (log == null || log.uploadStatus != 1) {
            return;
        }

        deleteWorkoutLog(log);
    }

    /**
     * Removes the storage record first, then the file; the result of the file delete is not
     * checked.
     */
    private void deleteWorkoutLog(WorkoutLog log) {
        mStorage.removeWorkoutLog(log);
        new File(log.logPath).delete();
    }

    private void deleteDebugHrmLog(DebugHrmLog hrmLog) {
        mStorage.removeHrmLog(hrmLog);
        new File(hrmLog.logPath).delete();
    }

    /**
     * The stored "device.id" doubles as the marker that properties were received;
     * WearableDisconnectedTask clears it.
     */
    private boolean haveDeviceProperties() {
        return mPreferences.getString("device.id", null) != null;
    }

    /**
     * Both readUserProfile (through readEmail) and getMotoUid may throw IllegalStateException,
     * which aborts the upload with a log line. The send result is not checked and no retry is
     * scheduled.
     */
    private void uploadUserProfile() {
        try {
            UserProfile up = readUserProfile();
            String uid = getMotoUid();
            String url = getUrl("/_ah/api/workoutApis/v1/updateWktUserProfile", "userid", uid);
            sendDataToServer(url, up.toJson().toString());
        } catch (IllegalStateException e) {
            Log.e(TAG, "failed to send user profile to server", e);
        }
    }

    /**
     * Metric is sent as 1 or 0; both stride lengths are always 0.
     */
    private UserProfile readUserProfile() {
        UserProfile up = new UserProfile();
        up.weight = CommonUtils.getUserProfile(this, "weight");
        up.height = CommonUtils.getUserProfile(this, "height");
        up.gender = CommonUtils.getUserProfile(this, "gender");
        up.yearOfBirth = CommonUtils.getUserProfile(this, "year_of_birth");
        up.metricSystem = SettingsManager.getInstance().isMetricSystem(getApplication()) ? 1 : 0;
        up.runStrideLength = 0;
        up.walkStrideLength = 0;
        up.email = readEmail();
        return up;
    }

    private String readEmail() {
        MotoAccountManager mam = MotoAccountManager.get(getApplicationContext());
        MotoAccount ma = mam.getAccount();
        if (ma == null) {
            throw new IllegalStateException("Not signed into a Moto Account");
        }

        String email;
        try {
            email = ma.getLogin();
        } catch (AccountNotFoundException ex) {
            throw new IllegalStateException("Failed to authenticate: " +
                                            ex.getMessage());
        }

        if (email == null) {
            throw new IllegalStateException("email is null");
        }
        return email;
    }

    /**
     * Every request is a JSON POST with 20-second connect and read timeouts and no caching.
     */
    private HttpURLConnection getConnection(String serverUrl) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl).openConnection();
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);

        conn.setUseCaches(false);

        return conn;
    }

    /**
     * The base comes from the "omni.feedback.url" system property, falling back to a built-in
     * default. The uid is URI-encoded: api "/x" and uid "a b" give base + "/x?userid=a%20b".
     */
    private String getUrl(String apiName, String userIdField, String uid) {
        StringBuilder sb = new StringBuilder(System.getProperty("omni.feedback.url", "https://abc.xyz"));
        sb.append(apiName);
        sb.append("?").append(userIdField).append("=").append(Uri.encode(uid));
        return sb.toString();
    }

    /**
     * Writes the payload bytes in the platform default charset and returns true only for response
     * code 200. Any IOException yields false, and the connection is disconnected on every path.
     */
    private boolean sendDataToServer(String url, String payload) {
        HttpURLConnection conn = null;
        boolean ok = false;
        try {
            conn = getConnection(url);
            OutputStream ss = conn.getOutputStream();
            ss.write(payload.getBytes());
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ok = true;
            } else {
                ok = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return ok;
    }

    private void addWorkoutStats(String deviceUid, String workoutId, String stats) {
        WorkoutStats ws = new WorkoutStats();
        ws.deviceUid = deviceUid;
        ws.workoutUid = workoutId;
        ws.stats = stats;
        mStorage.addWorkoutStats(ws);
    }

    /**
     * Besides the pending entry a log record is created with no path, so the workout is known in
     * the log table before its file arrives.
     */
    private void addToPendingList(String deviceUid, String workoutId, long workoutTime) {
        PendingFeedbackEntry pe = new PendingFeedbackEntry();
        pe.deviceUid = deviceUid;
        pe.workoutUid = workoutId;
        pe.timestamp = workoutTime;
        mStorage.addPendingFeedback(pe);

        WorkoutLog wl = new WorkoutLog();
        wl.deviceUid = deviceUid;
        wl.workoutUid = workoutId;
        mStorage.addWorkoutLog(wl);
    }

    /**
     * Disconnects only a client that is connected or connecting, then drops it so the next
     * ensureApiClientConnected builds a fresh one.
     */
    private void cleanupClient() {
        if (mApiClient != null && (mApiClient.isConnected() || mApiClient.isConnecting())) {
            mApiClient.disconnect();
        }
        mApiClient = null;
    }

    /**
     * Posts the stop task on the main thread after the delay. Tasks that just asked the wearable
     * for something pass 5 seconds, so the service and its client stay up at least that long.
     */
    private void done(long delay) {
        mMainHandler.postDelayed(mStopServiceTask, delay);
    }

    private void done() {
        done(0L);
    }

    /**
     * Cancelling the previous notification first keeps only one on screen; tag TAG and id 1
     * identify it. The workout time appears in "MM-dd HH:mm" form, and colour and local-only flag
     * are set only from Lollipop on.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void notifyUser(String workoutId, long workoutTime) {
        NotificationManager nm = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        /* one notification at a time */
        nm.cancel(TAG, 1);

        SimpleDateFormat workoutTimeFormat = new SimpleDateFormat("MM-dd HH:mm");
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(getText(R.string.notification_title))
                .setContentText(getString(R.string.notification_detail,
                        workoutTimeFormat.format(new Date(workoutTime))))
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_notify_running)
                .setPriority(Notification.PRIORITY_HIGH);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(getResources().getColor(R.color.feedback_notif_color));
            builder.setLocalOnly(true);
        }

        PendingIntent pi = getFeedbackPendingIntent(workoutId, workoutTime);
        builder.setContentIntent(pi);

        Notification n = builder.build();
        nm.notify(TAG, 1, n);
    }

    private PendingIntent getFeedbackPendingIntent(String id, long workoutTime) {
        Intent i = new Intent(this, WorkoutFeedbackActivity.class);
        i.putExtra("uid", id);
        i.putExtra("time", workoutTime);
        // Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent, so the
        // notification always opens the latest workout's feedback screen.
        PendingIntent cont = PendingIntent.getActivity(this, 1, i, PendingIntent.FLAG_CANCEL_CURRENT);
        return cont;
    }

    /**
     * Deletes the workout's log whether or not it was uploaded; used by expiry cleanup.
     */
    private void deleteLog(String workoutUid) {
        WorkoutLog l = mStorage.getWorkoutLogById(workoutUid);
        if (l != null) {
            deleteWorkoutLog(l);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages already due run before the worker looper stops.
        mWorkHandler.getLooper().quitSafely();
    }

    /**
     * Appends srcFile to the end of dstFile in 4096-byte chunks. A failing write is logged and the
     * loop moves on to the next chunk, so the result may be short; uploadLog's length comparison
     * is what detects that.
     */
    private void appendFile(File srcFile, File dstFile) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            byte[] buff = new byte[4096];
            int len;
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(dstFile, true);
            while ((len = fis.read(buff)) != -1) {
                try {
                    fos.write(buff, 0, len);
                    fos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "File not found:", e);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "IOException:", e);
        } finally {
            Feedback.FileUtils.closeSilently(fis);
            Feedback.FileUtils.closeSilently(fos);
        }
    }

    /**
     * Marks the device connected and asks it for its properties, then stops after 5 seconds.
     */
    private class WearableConnectedTask implements Runnable {

        @Override
        public void run() {
            mPreferences.edit().putBoolean("device.connected", true).apply();
            requestDeviceProperties();
            done(5 * 1000L);
        }
    }

    /**
     * Stores the reported device and its status, asks for the first missing stats, and, when the
     * stored status of this device is valid and charging, asks for one pending log. The status is
     * read back from storage because storeDeviceStatus may have failed to parse.
     */
    private class WearablePropertiesTask implements Runnable {

        private String properties;

        public WearablePropertiesTask (String properties) {
            this.properties = properties;
        }

        @Override
        public void run() {
            Device device = storeDeviceProperties(properties);
            storeDeviceStatus(properties);
            requestPendingStats();
            DeviceStatus status = device != null ? mStorage.getDeviceStatusByUid(device.deviceUid) : null;
            if (status != null && status.valid != 0 && status.charging != 0) {
                requestPendingLogs(false);
            }
            done(5 * 1000L);
        }
    }

    /**
     * Stores the incoming stats, then requests the next workout still lacking stats so stats
     * arrive one workout at a time.
     */
    private class WearableStatsTask implements Runnable {
        private String deviceUid;
        private String workoutId;
        private String stats;
        public WearableStatsTask(String deviceUid, String workoutUid, String stats) {
            this.deviceUid = deviceUid;
            this.workoutId = workoutUid;
            this.stats = stats;
        }

        @Override
        public void run() {
            WorkoutStats ws = new WorkoutStats();
            ws.deviceUid = deviceUid;
            ws.workoutUid = workoutId;
            ws.stats = stats;
            mStorage.addWorkoutStats(ws);

            requestPendingStats();
            done(5 * 1000L);
        }
    }

    /**
     * Copies a received log file locally, removes it from the wearable and records it as synced.
     * While the device is charging, each stored log triggers a request for the next pending one,
     * so logs are pulled one after another only during charging.
     */
    private class WearableLogsTask implements Runnable {
        private String deviceUid;
        private String workoutUid;
        private Asset asset;

        public WearableLogsTask(String deviceUid, String workoutId, Asset asset) {
            this.deviceUid = deviceUid;
            this.workoutUid = workoutId;
            this.asset = asset;
        }

        @Override
        public void run() {
            String logPath = copyLogToLocalStorage(workoutUid, asset);
            if (logPath != null) {
                deleteAsset(workoutUid);
                WorkoutLog wl = mStorage.getWorkoutLogById(workoutUid);
                // An existing record, such as the placeholder from addToPendingList, is updated;
                // otherwise a new synced record is added.
                if (wl != null) {
                    wl.logPath = logPath;
                    wl.syncStatus = 1;
                    mStorage.updateWorkoutLog(wl);
                } else {
                    wl = new WorkoutLog();
                    wl.deviceUid = deviceUid;
                    wl.workoutUid = workoutUid;
                    wl.logPath = logPath;
                    wl.syncStatus = 1;
                    mStorage.addWorkoutLog(wl);
                }

                DeviceStatus device = mStorage.getDeviceStatusByUid(deviceUid);
                if (device != null && device.valid != 0 && device.charging != 0) {
                    requestPendingLogs(false);
                }
            } else {
                Log.e(TAG, "failed to copy log to local storage");
            }
            done(5 * 1000L);
        }
    }

    /**
     * Marks the device charging, creating a status entry when none is tracked, then asks for one
     * pending log; further logs follow through WearableLogsTask.
     */
    private class WearableChargingTask implements Runnable {

        private String deviceUid;

        public WearableChargingTask(String deviceUid) {
            this.deviceUid = deviceUid;
        }

        @Override
        public void run() {
            DeviceStatus status = mStorage.getDeviceStatusByUid(deviceUid);
            if (status == null) {
                Log.e(TAG, "could not find " + deviceUid + " in tracked list");
                status = new DeviceStatus();
                status.deviceUid = deviceUid;
            }

            status.valid = 1;
            status.charging = 1;
            status.connected = 1;

            mStorage.updateDeviceStatus(status);

            requestPendingLogs(false);
            done(5 * 1000L);
        }
    }

    /**
     * Marks the device as not charging, which stops WearableLogsTask and WearablePropertiesTask
     * from requesting more logs.
     */
    private class WearableDischargingTask implements Runnable {

        private String deviceUid;

        public WearableDischargingTask(String deviceUid) {
            this.deviceUid = deviceUid;
        }

        @Override
        public void run() {
            DeviceStatus status = mStorage.getDeviceStatusByUid(deviceUid);
            if (status == null) {
                Log.e(TAG, "could not find " + deviceUid + " in tracked list");
                status = new DeviceStatus();
                status.deviceUid = deviceUid;
            }

            status.valid = 1;
            status.charging = 0;
            status.connected = 1;

            mStorage.updateDeviceStatus(status);
            done(5 * 1000L);
        }
    }

    /**
     * On a finished workout the user is notified, the workout is queued as pending with a
     * placeholder log record, and its stats are stored. Properties are requested only when no
     * device id is stored, and only then does the service wait 5 seconds before stopping.
     */
    private class WorkoutCompleteTask implements Runnable {
        private String deviceId;
        private String workoutId;
        private long workoutTime;
        private String stats;

        public WorkoutCompleteTask(String deviceId, String workoutId, long workoutTime, String stats) {
            this.deviceId = deviceId;
            this.workoutId = workoutId;
            this.workoutTime = workoutTime;
            this.stats = stats;
        }

        @Override
        public void run() {
            long delay = 0L;
            notifyUser(workoutId, workoutTime);
            addToPendingList(deviceId, workoutId, workoutTime);
            addWorkoutStats(deviceId, workoutId, stats);

            if (!haveDeviceProperties()) {
                requestDeviceProperties();
                delay = 5L * 1000L;
            }
            done(delay);
        }
    }

    /**
     * Marks the remembered device invalid and clears "device.id"; commit writes synchronously, so
     * haveDeviceProperties sees the cleared value straight away.
     */
    private class WearableDisconnectedTask implements Runnable {

        public WearableDisconnectedTask() {}

        @Override
        public void run() {
            mPreferences.edit().putBoolean("device.connected", false).apply();

            String deviceUid = mPreferences.getString("device.id", null);
            if (deviceUid != null) {
                DeviceStatus status = mStorage.getDeviceStatusByUid(deviceUid);
                if (status == null) {
                    Log.e(TAG, "could not find status for device:" + deviceUid);
                    status = new DeviceStatus();
                    status.deviceUid = deviceUid;
                }
                status.valid = 0;
                mStorage.updateDeviceStatus(status);
            }

            mPreferences.edit().putString("device.id", null).commit();
            done();
        }
    }

    /**
     * Removes data older than 604800000 ms, that is 7 * 24 * 3600 * 1000, or seven days. Pending
     * and feedback entries are aged by their workout timestamp, HRM and synced workout logs by
     * file modification time. A missing file reports lastModified 0 and so counts as expired.
     */
    private class CleanupLogsTask implements Runnable {

        @Override
        public void run() {
            long now = System.currentTimeMillis();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date date = new Date();
            List<PendingFeedbackEntry> pendingList = mStorage.getPendingFeedbackEntries();
            for (PendingFeedbackEntry e : pendingList) {
                if (now - e.timestamp > 604800000L) {
                    date.setTime(e.timestamp);
                    mStorage.removePendingFeedback(e);
                    deleteLog(e.workoutUid);
                    // Stats of an expired pending entry are removed unconditionally, while those
                    // of expired feedback are kept while other feedback still names the workout.
                    removeWorkoutStats(e.workoutUid);
                }
            }

            List<FeedbackEntry> feedbackList = mStorage.getFeedbackEntries();
            for (FeedbackEntry e : feedbackList) {
                if (now - e.timestamp > 604800000L) {
                    date.setTime(e.timestamp);
                    mStorage.removeFeedback(e);
                    deleteLog(e.workoutUid);
                    removeWorkoutStatsIfComplete(e.workoutUid);
                }
            }

            List<DebugHrmLog> hrmLogs = mStorage.getDebugHrmLogs();
            for (DebugHrmLog log : hrmLogs) {
                File f = new File(log.logPath);
                long lastMod = f.lastModified();
                if (now - lastMod > 604800000L) {
                    date.setTime(lastMod);
                    deleteDebugHrmLog(log);
                }
            }

            List<WorkoutLog> logs = mStorage.getWorkoutLogs();
            for (WorkoutLog l : logs) {
                if (l.syncStatus == 1 && l.logPath != null) {
                    File f = new File(l.logPath);
                    long lastMod = f.lastModified();
                    if (now - lastMod > 604800000L) {
                        date.setTime(lastMod);
                        deleteWorkoutLog(l);
                    }
                }
            }
            done();
        }
    }

    /**
     * Requests every unsynced log at once instead of one at a time.
     */
    private class ForceSyncLogsTask implements Runnable {

        @Override
        public void run() {
            requestPendingLogs(true);
            done(5 * 1000L);
        }
    }

    /**
     * Uploads all feedback first and removes each accepted entry, so the later log pass finds
     * fewer references and can delete logs whose feedback is gone. Each log is then uploaded and
     * deleted once nothing refers to it. Only with the force flag and a network connection is
     * workout data also sent through the bound web service.
     */
    private class WorkoutUploadTask implements Runnable {

        private boolean forceUpload;

        public WorkoutUploadTask(boolean forceUpload) {
            this.forceUpload = forceUpload;
        }

        @Override
        public void run() {
            List<FeedbackEntry> feedback = mStorage.getFeedbackEntries();
            for (FeedbackEntry e : feedback) {
                if (uploadFeedback(e)) {
                    mStorage.removeFeedback(e);
                    removeWorkoutStatsIfComplete(e.workoutUid);
                    removeWorkoutLog(e.workoutUid);
                }
            }

            List<WorkoutLog> logFiles = mStorage.getWorkoutLogs();
            for (WorkoutLog l : logFiles) {
                if (uploadLog(l)) {
                    removeWorkoutLogIfComplete(l);
                }
            }
            if (forceUpload && Utils.isOnline(FeedbackWorkerService.this)) {
                WebServiceHelper wsHelper = new WebServiceHelper(FeedbackWorkerService.this,
                        WebServiceHelper.ConnectMode.SYNC);
                try {
                    if (wsHelper.connectSync()) {
                        IMMApiWebService webService = wsHelper.getWebService();
                        CloudUtils.uploadWorkoutData(FeedbackWorkerService.this, webService);
                        wsHelper.disconnect();
                    } else {
                        Log.e("FeedbackWorkerServ", "failed to bind to web service");
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            done();
        }
    }

    private class UserProfileUploadTask implements Runnable {
        @Override
        public void run() {
            uploadUserProfile();
            done();
        }
    }

    /**
     * Moves a workout from the pending list into feedback, then asks for its missing stats and log
     * and schedules an upload a minute later.
     */
    private class WorkoutFeedbackTask implements Runnable {

        private String workoutId;
        private String deviceUid;
        private long timestamp;
        private String feedback;
        private boolean replace;

        public WorkoutFeedbackTask(String workoutId, String deviceUid, long timestamp,
                String feedback, boolean replace) {
            this.workoutId = workoutId;
            this.deviceUid = deviceUid;
            this.timestamp = timestamp;
            this.feedback = feedback;
            this.replace = replace;
        }

        @Override
        public void run() {
            try {
                FeedbackEntry entry = new FeedbackEntry();
                PendingFeedbackEntry pendingEntry = mStorage.getPendingFeedbackById(workoutId);

                entry.deviceUid = guessDeviceId(deviceUid, pendingEntry);

                entry.workoutUid = workoutId;
                entry.timestamp = timestamp;
                // Malformed feedback JSON throws here, before anything is stored, so neither the
                // pending entry is removed nor an upload scheduled; done() is still called.
                entry.workoutFeedback = WorkoutFeedback.fromJson(new JSONObject(feedback));
                mStorage.addFeedback(entry, replace);

                if (pendingEntry != null) {
                    mStorage.removePendingFeedback(pendingEntry);
                }

                requestPendingStats(workoutId);
                requestPendingLogs(workoutId);

                scheduleUpload();
            } catch (JSONException e) {
                Log.e(TAG, "failed to add feedback to storage");
            }
            done(5 * 1000L);
        }
    }

    /**
     * Saves the new setting, applies it, and tells connected wearables with an ENABLE_FEEDBACK
     * message carrying the flag; if the client cannot connect only the local setting changes.
     */
    private class FeedbackEnableTask implements Runnable {

        private boolean enabled;

        public FeedbackEnableTask(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void run() {
            SettingsManager sm = SettingsManager.getInstance();
            sm.persistWorkoutFeedbackEnabled(FeedbackWorkerService.this, enabled);

            sm.setWorkoutFeedbackEnabled(FeedbackWorkerService.this, enabled);

            if (ensureApiClientConnected()) {
                Bundle b = new Bundle();
                b.putString("com.motorola.omni.common.Key.DebugInfoId", "ENABLE_FEEDBACK");
                b.putBoolean("feedback.enable", enabled);
                DataMap m = DataMap.fromBundle(b);
                sendMessage(mApiClient, "/com.motorola.omni.common.Message"
                        + "/DebugInfoRequestResponse", m.toByteArray());
            }
            done();
        }
    }

}
