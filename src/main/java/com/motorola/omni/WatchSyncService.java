/*
 * Keeps this device's sync state in step with connected wearable nodes through the Wearable Data
 * and Message APIs, one intent at a time on the IntentService worker thread. For each intent,
 * onHandleIntent connects the shared GoogleApiClient with a blocking call and then runs
 * initializeData. That step seeds SyncDb from WearableInfoStore, runs data init while the stored
 * version isn't 1, and republishes settings left pending by an earlier failed connection. It then
 * dispatches on the action. Sync requests, responses, updates and status requests are decoded from
 * bundles and handed to WatchSyncManager only when addressed to "all" or to this node. Incoming
 * workouts arrive as assets, are upserted into the workouts table with their plot files, and are
 * queued for third-party upload.
 */
package com.motorola.omni;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.fitness.WorkOutsDBObject;
import com.motorola.omni.common.sync.SyncContract;
import com.motorola.omni.common.sync.SyncDb;
import com.motorola.omni.common.sync.SyncStatus;
import com.motorola.omni.fitness.WorkoutManager;
import com.motorola.omni.sync.WatchSyncHandler;
import com.motorola.omni.sync.WatchSyncManager;
import com.motorola.omni.thirdparty.ThirdPartyUtils;
import com.motorola.omni.thirdparty.fitbit.FitbitUploadService;
import com.motorola.omni.thirdparty.strava.StravaUploadService;
import com.motorola.omni.thirdparty.ua.UAUploadService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every blocking await() here runs on the worker thread, so intents are processed one after
 * another. mApiClient and mSyncManager are created in onCreate and shared by all intents until
 * onDestroy.
 */
public class WatchSyncService
    extends IntentService
    implements GoogleApiClient.ConnectionCallbacks,
               GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = WatchSyncService.class.getSimpleName();
    private static final String PREFIX = WatchSyncService.class.getName();
    /**
     * Holds 1 once handleSyncDataInit has succeeded; a missing value reads as 0, which means data
     * init is still needed. reInitData resets it to 0 to force another run.
     */
    private static final String PREF_APP_DATA_VERSION = PREFIX + ".appDataVersion";

    /**
     * Built in onCreate and set to null in onDestroy; the same instance is given to
     * WatchSyncManager, so both use one connection.
     */
    private GoogleApiClient mApiClient = null;

    /**
     * Keys that getSettingsUpdates republishes after a failed connection. Each key needs a case in
     * getSetting, which throws IllegalArgumentException for any key it doesn't know.
     */
    private static final String[] SYNC_SETTINGS = {
        "MicroappEnabled",
        "MetricSystem",
        "AllNotificationsOn",
        "HeartNotificationsOn",
        "StepNotificationsOn",
        "CalorieNotificationsOn",
        "WorkoutFeedbackEnabled",

        "GoogleFitUploadEnabled",
        "DebugHrmOn",
        "PreferredMetric",
        "GoogleFitUploadAccount",
        "WorkoutAutoPauseOn",
        "WorkoutSaverEnabled"
    };

    /**
     * Types sent in a forced sync, in this order. It includes "device_id_map", which the type list
     * in populateSyncDb leaves out, so no SyncStatus row is seeded for it.
     */
    private static final String[] SYNC_DATA_TYPES =  {
        "device_id_map",
        "steps",
        "averages",
        "passive_hr",
        "workouts",
    };

    /**
     * Created in onCreate with this service and mApiClient; all sync protocol handling is
     * delegated to it.
     */
    private WatchSyncManager mSyncManager;

    /**
     * The name is passed to IntentService for its worker thread.
     */
    public WatchSyncService() {
        super(WatchSyncService.class.getName());
    }

    /**
     * On a first run the version reads as the default 0, so the init action is started. The
     * service also checks the version itself in initializeData, so an intent started here may find
     * init already done.
     */
    public static void startDataInitIfNeeded(Context context) {
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(context);
        int version = prefs.getInt(PREF_APP_DATA_VERSION, 0);
        if (version != 1) {
            Intent intent = new Intent(context, WatchSyncService.class);
            intent.setAction("com.motorola.omni.WatchSyncService.Action.DataSyncInit");
            context.startService(intent);
        }
    }

    /**
     * Because the DataSyncInit action calls handleSyncDataInit directly, init can run twice for
     * this intent: once in initializeData because the version is 0, then again from handleIntent.
     */
    public static void reInitData(Context context) {
        // Force re-init
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes synchronously, so the reset is stored before the service starts and
        // reads the version.
        prefs.edit().putInt(PREF_APP_DATA_VERSION, 0).commit();

        Intent intent = new Intent(context, WatchSyncService.class);
        intent.setAction("com.motorola.omni.WatchSyncService.Action.DataSyncInit");
        context.startService(intent);
    }

    /**
     * Returns true if there is at least one active source with data
     * synced up to the latest.
     */
    public static boolean isAnySourceInSync(Context context) {
        // The client is local to this call and is always disconnected in the finally block,
        // including after the early return from inside the loop.
        context = context.getApplicationContext();
        GoogleApiClient apiClient =
            new GoogleApiClient.Builder(context)
                               .addApi(Wearable.API)
                               .build();
        try {
            // blockingConnect holds the calling thread until the connection succeeds or fails, so
            // callers must not be on the main thread.
            ConnectionResult cr = apiClient.blockingConnect();
            if (cr.isSuccess()) {
                SyncDb db = SyncDb.getInstance(context);
                // Rows whose source is "all" are skipped, and only per-node steps rows are
                // checked. The first node found in sync returns true; a failed connection or an
                // empty list returns false.
                List<SyncStatus> statusList = db.getSyncStatusForType("steps");
                for (SyncStatus status : statusList) {
                    if (!"all".equals(status.getSource())) {
                        boolean inSync = isSourceInSync(context, apiClient, status.getSource());
                        if (inSync) {
                            return true;
                        }
                    }
                }
            }
        } finally {
            if (apiClient.isConnected() || apiClient.isConnecting()) {
                apiClient.disconnect();
            }
        }
        return false;
    }

    /**
     * Returns true if the data from the given source has been synced
     * up to the latest.
     */
    private static boolean isSourceInSync(
        Context context, GoogleApiClient apiClient, String source) {
        SyncDb db = SyncDb.getInstance(context);
        SyncStatus status = db.getSyncStatus(source, "steps");
        if (status != null) {
            long stored = Utils.parseLong(status.getDataMark());
            // readSyncTime returns -1 when the local node id or the data item can't be obtained,
            // so that case matches only a stored mark that parses to -1.
            long synced = readSyncTime(apiClient, context, source, "steps");
            boolean connected = isNodeConnected(apiClient, source);
            return ((stored == synced) && connected);
        }
        return false;
    }

    private static long readSyncTime(
        GoogleApiClient apiClient, Context context,
        String source, String type) {
        String localNodeId = WatchSyncHandler.getLocalNodeId(apiClient, context);
        if (localNodeId == null) {
            return -1;
        }
        String destination = localNodeId;
        String path = "wear://" + source +
            "/com.motorola.omni.common.Data/SyncDataUpdated/"
            + type + "/" + destination;

        Uri uri = Uri.parse(path);
        PendingResult<DataApi.DataItemResult> result =
            Wearable.DataApi.getDataItem(apiClient, uri);
        DataApi.DataItemResult dataItemResult = result.await();
        if (dataItemResult.getStatus().isSuccess()) {
            DataItem item = dataItemResult.getDataItem();
            if (item != null) {
                DataMapItem dmItem = DataMapItem.fromDataItem(item);
                // The sync fields are stored under a nested DataMap key. They are turned back into
                // a Bundle so SyncDataUpdate.fromBundle can decode them as it decodes intent
                // extras.
                DataMap dataMap = dmItem.getDataMap()
                    .getDataMap("com.motorola.omni.common.Key.SyncData");
                final Bundle bg = dataMap.toBundle();
                SyncContract.SyncDataUpdate update = SyncContract.SyncDataUpdate.fromBundle(bg);
                return Utils.parseLong(update.getSyncMark());
            }
        }
        return -1;
    }

    /**
     * Scans the currently connected nodes for an exact id match; a failed node query counts as not
     * connected.
     */
    private static boolean isNodeConnected(
        GoogleApiClient apiClient, String node) {
        PendingResult<NodeApi.GetConnectedNodesResult> result =
            Wearable.NodeApi.getConnectedNodes(apiClient);
        NodeApi.GetConnectedNodesResult dataItemResult = result.await();
        if (dataItemResult.getStatus().isSuccess()) {
            List<Node> nodes = dataItemResult.getNodes();
            for (Node n : nodes) {
                if (node.equals(n.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        // The client is built and its callbacks registered here but not connected. onHandleIntent
        // connects it on demand, and WatchSyncManager is given this same client.
        super.onCreate();
        mApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
        mApiClient.registerConnectionCallbacks(this);
        mApiClient.registerConnectionFailedListener(this);
        mSyncManager = new WatchSyncManager(this, mApiClient);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The connection is checked for every intent because it can drop between intents. After a
        // failed blockingConnect, only handleFailedTask sees the intent; for most actions the work
        // is simply dropped.
        if (!mApiClient.isConnected()) {
            ConnectionResult connectionResult = mApiClient.blockingConnect();
            if (!mApiClient.isConnected()) {
                Log.e(TAG, "WatchSyncService failed to connect");
                handleFailedTask(connectionResult, intent);
                return;
            }
        }
        // initializeData runs before every action, so seeding, data init and pending settings
        // publication happen no matter which action arrived.
        initializeData();
        handleIntent(intent);
    }

    @Override
    public void onDestroy() {
        // Callbacks are removed before the disconnect, so onConnectionSuspended, which calls
        // reconnect on mApiClient, is no longer registered while the client is torn down and
        // nulled.
        mApiClient.unregisterConnectionCallbacks(this);
        mApiClient.unregisterConnectionFailedListener(this);
        if (mApiClient.isConnecting() || mApiClient.isConnected()) {
            mApiClient.disconnect();
        }
        mApiClient = null;
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e(TAG, "Google API connection suspended:" + cause);
        // Asks for an asynchronous reconnect; each later intent still checks isConnected and
        // connects with blockingConnect if needed.
        mApiClient.reconnect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Only logs. Connection failures are acted on in onHandleIntent through the
        // ConnectionResult that blockingConnect returns.
        Log.e(TAG, "Google API connection failed:" + result);
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        // A switch on a String throws NullPointerException for a null action, so every intent sent
        // here must carry an action; an unknown action does nothing.
        switch (action) {
            case "com.motorola.omni.WatchSyncService.Action.StartSensorListener":
                startSensorListener();
                break;
            case "com.motorola.omni.WatchSyncService.Action.RequestDBSync":
                initiateSync();
                break;
            case "com.motorola.omni.WatchSyncService.Action.RequestDBSyncIfNeeded":
                initiateSyncIfNeeded();
                break;
            case "com.motorola.omni.WatchSyncService.Action.RequestLiveDBUpdate":
                requestLiveDBUpdate();
                break;
            case "com.motorola.omni.WatchSyncService.Action.SyncSetting": {
                Bundle data = intent.getBundleExtra(
                    "com.motorola.omni.common.CommonSettingsManager.Extra.Data");
                // Passing false makes syncSettings write a single data item, the one for the first
                // key of the bundle.
                syncSettings(data, false);
                break;
            }
            case "com.motorola.omni.WatchSyncService.Action.GetLocSettings": {
                // Defaults to -1 when the extra is missing, and -1 is then sent to the watch as
                // the setting.
                int setting = intent.getIntExtra("com.motorola.omni.WatchSyncService.Extra.Data", -1);
                sendLocSetting(setting);
                break;
            }
            case "com.motorola.omni.PhoneSyncService.Action.PhoneAppAvailable": {
                sendPhoneAppInfo();
                break;
            }
            case "com.motorola.omni.WatchSyncService.Action.IncomingWorkoutSync": {
                handleIncomingWorkoutSync(intent);
                break;
            }
            case "com.motorola.omni.WatchSyncService.Action.DataSyncRequest": {
                handleSyncRequest(intent);
                break;
            }
            case "com.motorola.omni.WatchSyncService.Action.DataSyncResponse": {
                handleSyncResponse(intent);
                break;
            }
            case "com.motorola.omni.WatchSyncService.Action.DataSyncUpdate": {
                handleSyncUpdate(intent);
                break;
            }
            case "com.motorola.omni.WatchSyncService.Action.DataSyncInit": {
                handleSyncDataInit();
                break;
            }
            case "com.motorola.omni.WatchSyncService.Action.DataSyncStatusRequest": {
                handleSyncStatusRequest(intent);
                break;
            }
        }
    }

    /**
     * Same version test as startDataInitIfNeeded, but init runs inline on the worker thread
     * instead of through a new intent.
     */
    private void initSyncDataIfNeeded() {
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(this);
        int version = prefs.getInt(PREF_APP_DATA_VERSION, 0);
        if (version != 1) {
            handleSyncDataInit();
        }
    }

    /**
     * The version is set to 1 only when init succeeds. After a failure it stays below 1, so
     * initializeData tries again on the next intent.
     */
    private void handleSyncDataInit() {
        boolean status = mSyncManager.handleSyncDataInit();
        if (!status) {
            Log.e(TAG, "failed to init sync data");
        } else {
            SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putInt(PREF_APP_DATA_VERSION, 1).commit();
        }
    }

    private void handleSyncStatusRequest(Intent intent) {
        Bundle resBundle =
            intent.getBundleExtra("com.motorola.omni.WatchSyncService.Extra.SyncStatusRequests");
        // Unlike the other handlers, status requests carry no Data extras bundle.
        SyncContract.SyncStatusRequest req = SyncContract.SyncStatusRequest.fromBundle(resBundle);
        if (shouldHandleRequest(req)) {
            boolean status = mSyncManager.handleSyncStatusRequest(req);
            if (!status) {
                Log.e(TAG, "failed to handle sync status request for:" + req.getId());
            }
        }
    }


    /**
     * The Data extras are attached after decoding, so WatchSyncManager gets both the sync fields
     * and the payload; requests for another node are ignored without a log.
     */
    private void handleSyncUpdate(Intent intent) {
        Bundle resBundle =
            intent.getBundleExtra("com.motorola.omni.WatchSyncService.Extra.SyncUpdates");
        Bundle extras = intent.getBundleExtra("com.motorola.omni.WatchSyncService.Extra.Data");
        SyncContract.SyncDataUpdate res = SyncContract.SyncDataUpdate.fromBundle(resBundle);
        res.setExtras(extras);
        if (shouldHandleRequest(res)) {
            boolean status = mSyncManager.handleSyncDataUpdate(res);
            if (!status) {
                Log.e(TAG, "failed to handle update for:" + res.getId());
            }
        }
    }

    /**
     * Same decode, attach extras and destination filter as handleSyncUpdate, but passed to
     * handleSyncRequest.
     */
    private void handleSyncRequest(Intent intent) {
        Bundle resBundle =
            intent.getBundleExtra("com.motorola.omni.WatchSyncService.Extra.SyncRequests");
        Bundle extras = intent.getBundleExtra("com.motorola.omni.WatchSyncService.Extra.Data");
        SyncContract.SyncRequest req = SyncContract.SyncRequest.fromBundle(resBundle);
        req.setExtras(extras);
        if (shouldHandleRequest(req)) {
            boolean status = mSyncManager.handleSyncRequest(req);
            if (!status) {
                Log.e(TAG, "failed to handle sync request for:" + req.getId());
            }
        }
    }

    /**
     * Same pattern for responses from other nodes, passed to handleSyncResponse.
     */
    private void handleSyncResponse(Intent intent) {
        Bundle resBundle =
            intent.getBundleExtra("com.motorola.omni.WatchSyncService.Extra.SyncResponses");
        Bundle extras = intent.getBundleExtra("com.motorola.omni.WatchSyncService.Extra.Data");
        SyncContract.SyncResponse res = SyncContract.SyncResponse.fromBundle(resBundle);
        res.setExtras(extras);
        if (shouldHandleRequest(res)) {
            boolean status = mSyncManager.handleSyncResponse(res);
            if (!status) {
                Log.e(TAG, "failed to handle sync response for:" + res.getId());
            }
        }
    }

    /**
     * Builds an urgent update for each type, with sync mark and key "0" and source and destination
     * "all", and passes it to handleSyncDataUpdate. A failure for one type is only logged, so the
     * remaining types are still sent.
     */
    private void initiateSync() {
        for (String dataType : SYNC_DATA_TYPES) {
            SyncContract.SyncDataUpdate req = new SyncContract.SyncDataUpdate();
            req.setId(dataType);
            req.setIsUrgent(true);
            req.setSyncMark("0");
            req.setSyncKey("0");
            req.setSource("all");
            req.setDestination("all");

            boolean status = mSyncManager.handleSyncDataUpdate(req);
            if (!status) {
                Log.e(TAG, "failed to send a force sync for:" + dataType);
            }
        }
    }

    /**
     * Rate-limited to one request per 30 minutes (1800000 ms). For example, a call 20 minutes
     * after the last stored request returns at once. Past that window, each node that isn't in
     * sync and whose steps data mark is more than 3 hours (10800000 ms) older than now gets a
     * forced sync.
     */
    private void initiateSyncIfNeeded() {
        long now = System.currentTimeMillis();

        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(this);
        long lastSync = prefs.getLong("com.motorola.omni.MainActivity.Pref.LastSyncReq", 0);
        if ((now - lastSync) < 1800000L) {
            // If a recent sync request has been made, ignore this one.
            return;
        }

        boolean didSync = false;
        SyncDb db = SyncDb.getInstance(this);
        List<SyncStatus> statusList = db.getSyncStatusForType("steps");
        for (SyncStatus status : statusList) {
            if (!"all".equals(status.getSource())) {
                boolean inSync = isSourceInSync(this, mApiClient, status.getSource());
                if (!inSync) {
                    // The data mark is compared with currentTimeMillis, so it is read as
                    // milliseconds since the epoch. Long.parseLong throws NumberFormatException
                    // unless the mark is a decimal number.
                    long sourceTime = Long.parseLong(status.getDataMark());
                    if ((now - sourceTime) > 10800000L) {
                        initiateSyncForSource(status.getSource());
                        didSync = true;
                    }
                }
            }
        }
        // The time is stored only when at least one node was asked to sync, so a check that found
        // nothing to do doesn't start the 30-minute window.
        if (didSync) {
            // Remember that a sync request has just been made.
            prefs.edit().putLong("com.motorola.omni.MainActivity.Pref.LastSyncReq", now).commit();
        }
    }

    /**
     * Same forced update as initiateSync, but with the source set to one node, so only that node's
     * data is asked for.
     */
    private void initiateSyncForSource(String node) {
        for (String dataType : SYNC_DATA_TYPES) {
            SyncContract.SyncDataUpdate req = new SyncContract.SyncDataUpdate();
            req.setId(dataType);
            req.setIsUrgent(true);
            req.setSyncMark("0");
            req.setSyncKey("0");
            req.setSource(node);
            req.setDestination("all");

            boolean status = mSyncManager.handleSyncDataUpdate(req);
            if (!status) {
                Log.e(TAG, "failed to send a force sync for:" + dataType +
                      " to:" + node);
            }
        }
    }

    /**
     * Accepts messages addressed to "all" or to this device's own node id; anything else is
     * dropped by the callers.
     */
    private boolean shouldHandleRequest(SyncContract.SyncParams syncParams) {
        return ("all".equals(syncParams.getDestination()) ||
                WatchSyncHandler.isLocalNodeId(mApiClient, this, syncParams.getDestination()));
    }

    /**
     * Order matters: SyncDb rows are seeded before data init runs. The sensor listener is started
     * before pending settings are published, and both happen only while the pending flag set by
     * handleFailedTask is true.
     */
    private void initializeData() {
        initializeSyncDb();
        initSyncDataIfNeeded();

        if (havePendingUpdates()) {
            startSensorListener();
            publishPendingUpdates();
        }
    }

    // Populate SyncDb with entries for the nodes known to WearableInfoStore
    private void initializeSyncDb() {
        SyncDb db = SyncDb.getInstance(this);
        WearableInfoStore infoStore = WearableInfoStore.getInstance(this);
        List<WearableInfoStore.NodeSyncStatus> syncStatusList = infoStore.loadNodeSyncStatus();
        for (WearableInfoStore.NodeSyncStatus syncStatus : syncStatusList) {
            // The "cloud" node is skipped, and any node that already has some SyncStatus is left
            // as it is, so repeated calls add rows only for newly known nodes.
            if (!"cloud".equals(syncStatus.nodeId) &&
                !db.hasSyncStatus(syncStatus.nodeId)) {
                populateSyncDb(db, syncStatus.nodeId, syncStatus.lastSyncTime);
            }
        }
    }

    /**
     * Adds only the missing rows for each of the four types, using lastSyncTime as a
     * decimal-string data mark; existing rows are not changed. For example, lastSyncTime 1500
     * stores "1500" for steps, averages, passive_hr and workouts.
     */
    private void populateSyncDb(SyncDb db, String nodeId, long lastSyncTime) {
        String[] DATA_TYPES = {
            "steps",
            "averages",
            "passive_hr",
            "workouts",
        };
        for (String dataType : DATA_TYPES) {
            SyncStatus status = db.getSyncStatus(nodeId, dataType);
            if (status == null) {
                status = new SyncStatus();
                status.setDataType(dataType);
                status.setSource(nodeId);
                status.setDataMark(Long.toString(lastSyncTime));
                boolean success = db.storeSyncStatus(status);
                if (!success) {
                    Log.e(TAG, "failed to init sync status for node:" + nodeId +
                          " for:" + dataType);
                }
            }
        }
    }

    /**
     * Sends an empty message on the LiveDBUpdateRequest path to each connected non-cloud node,
     * waiting for each send in turn; send results aren't checked.
     */
    private void requestLiveDBUpdate() {
        List<Node> nodes = getConnectedNodes();
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        for (Node node : nodes) {
            MessageApi.SendMessageResult result =
                    Wearable.MessageApi.sendMessage(
                            mApiClient, node.getId(),
                            "/com.motorola.omni.common.Message/LiveDBUpdateRequest",
                            null).await();
        }
    }

    /**
     * Starts the three third-party upload helpers with the application context. It is called only
     * after the pending lists for this workout have been updated.
     */
    private void uploadWorkoutToThirdParty() {
        UAUploadService.uploadWorkoutToUA(getApplicationContext());
        StravaUploadService.uploadWorkoutToStrava(getApplicationContext());
        FitbitUploadService.uploadWorkoutToFitbit(getApplicationContext());
    }


    /**
     * Same per-node messaging pattern as requestLiveDBUpdate, on the StartSensorListener path.
     */
    private void startSensorListener() {
        List<Node> nodes = getConnectedNodes();
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        for (Node node : nodes) {
            MessageApi.SendMessageResult result =
                    Wearable.MessageApi.sendMessage(
                            mApiClient, node.getId(),
                            "/com.motorola.omni.common.Message/StartSensorListener",
                            null).await();
        }
    }

    /**
     * Writes one data item per key at .../Setting/<key>, and each item holds the whole bundle plus
     * a LastChanged time. The new timestamp changes the item's contents, so the Data API still
     * reports a change when the setting values are the same. With batchSend false the loop stops
     * after the first key; for example, {MetricSystem: true} gives one item at
     * .../Setting/MetricSystem.
     */
    private void syncSettings(Bundle data, boolean batchSend) {
        for (String key : data.keySet()) {
            PutDataMapRequest req = PutDataMapRequest.create(
                    "/com.motorola.omni.common.Data/Setting/" + key);
            DataMap dm = DataMap.fromBundle(data);
            dm.putLong("com.motorola.omni.common.Key.LastChanged", System.currentTimeMillis());
            req.getDataMap().putAll(dm);
            DataApi.DataItemResult result =
                    Wearable.DataApi.putDataItem(mApiClient,
                                                 req.asPutDataRequest()).await();
            if (!batchSend) {
                break;
            }
        }
    }

    /**
     * The value is wrapped in a DataMap and sent as bytes to every connected non-cloud node.
     */
    private void sendLocSetting(int setting) {
        List<Node> nodes = getConnectedNodes();
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        for (Node node : nodes) {
            DataMap map = new DataMap();
            map.putInt("com.motorola.omni.common.Key.LocSettings", setting);
            MessageApi.SendMessageResult result =
                    Wearable.MessageApi.sendMessage(
                            mApiClient, node.getId(),
                            "/com.motorola.omni.common.Message/GetLocSettingResp",
                            map.toByteArray()).await();
        }
    }

    /**
     * The reply carries an empty DataMap; a node receiving a message on this path is the only
     * information sent.
     */
    private void sendPhoneAppInfo() {
        List<Node> nodes = getConnectedNodes();
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        for (Node node : nodes) {
            DataMap map = new DataMap();
            MessageApi.SendMessageResult result =
                    Wearable.MessageApi.sendMessage(
                            mApiClient, node.getId(),
                            "/com.motorola.omni.common.Message/GetPhoneAppInfoResp",
                            map.toByteArray()).await();
        }
    }


    /**
     * The Data asset holds one workout row as JSON text, and the other assets hold plot and GPS
     * files. The row is upserted by uuid, its plot files are written to the files directory, and a
     * newly inserted workout is queued for each third-party service that was connected before the
     * workout's timestamp.
     */
    private void handleIncomingWorkoutSync(Intent intent) {
        Asset databaseAsset = intent.getParcelableExtra("com.motorola.omni.WatchSyncService.Extra.Data");
        Asset plotCalAsset = intent.getParcelableExtra("com.motorola.omni.WatchSyncService.Extra.PlotCal");
        Asset plotHRAsset = intent.getParcelableExtra("com.motorola.omni.WatchSyncService.Extra.PlotHR");
        Asset plotDistAsset = intent.getParcelableExtra("com.motorola.omni.WatchSyncService.Extra.PlotDist");
        Asset plotStepsAsset = intent.getParcelableExtra("com.motorola.omni.WatchSyncService.Extra.PlotSteps");
        Asset plotPaceAsset = intent.getParcelableExtra("com.motorola.omni.WatchSyncService.Extra.PlotPace");
        Asset plotGPSPoints = intent.getParcelableExtra("com.motorola.omni.WatchSyncService.Extra.GPSPoints");
        DataApi.GetFdForAssetResult result =
            Wearable.DataApi.getFdForAsset(mApiClient,
                                           databaseAsset).await();
        InputStream in = result.getInputStream();
        // Without a stream from the main asset nothing can be imported, so the result is released
        // and the intent ends.
        if (in == null) {
            result.release();
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        String response = null;
        try {
            int len;
            while (-1 != (len = in.read(buffer))) {
                out.write(buffer, 0, len);
            }
            byte[] buf = out.toByteArray();
            // new String(byte[]) decodes with the platform default charset.
            response = new String(buf);
        } catch (IOException ex) {
            Log.e(TAG, "Error decoding DB data to JSON", ex);
        } finally {
            CommonUtils.closeQuietly(in);
            CommonUtils.closeQuietly(out);
            result.release();
        }

        if (response == null) {
            Log.e(TAG, "DB sync failed");
            return;
        }

        try {
            Database db = Database.getInstance(this);
            JSONObject json = new JSONObject(response);
            String tbl = "workouts";
            JSONArray names = json.names();
            ContentValues cv = new ContentValues();
            long lastStravaConnected = ThirdPartyUtils.getStravaConnectedTime(getApplicationContext());
            long lastUaConnected = ThirdPartyUtils.getUaConnectedTime(getApplicationContext());
            long lastFitbitConnected = ThirdPartyUtils.getFitbitConnectedTime(getApplicationContext());
            ArrayList<Long> workoutToStrava = new ArrayList<Long>();
            ArrayList<Long> workoutToUa = new ArrayList<Long>();
            ArrayList<Long> workoutToFitbit = new ArrayList<Long>();
            // Each JSON key becomes a column typed by name. is_visited is skipped, uuid and the
            // listed text columns are strings, and timestamp, last_changed and device_id are
            // longs. Every other key is read with getInt, so a non-integer value in any other
            // column throws JSONException and ends the import before the database is written.
            for (int ix=0; ix<names.length(); ++ix) {
                String col = names.getString(ix);
                switch (col) {
                    case "is_visited":
                        // is_visited is not taken over from the watch
                        break;
                    case "uuid": {
                        final String val =
                            json.getString("uuid");
                        cv.put(col, val);
                        break;
                    }
                    case "timestamp":
                    case "last_changed":
                    case "device_id": {
                        final long val = json.getLong(col);
                        cv.put(col, val);
                        break;
                    }
                    case "key_times":
                    case "plot_cal":
                    case "plot_hr":
                    case "plot_distance":
                    case "plot_pace":
                    case "plot_steps":
                    case "laps":
                    case "summary":
                    case "gps_points":
                    case "goal_value":{
                        final String val = json.getString(col);
                        cv.put(col, val);
                        break;
                    }
                    default: {
                        final int val = json.getInt(col);
                        cv.put(col, val);
                        break;
                    }
                }
            }
            // The filenames come from the row's own JSON. A missing plot key throws JSONException
            // before any database write, while a null asset only makes copyPlotAssetToFile log and
            // skip.
            copyPlotAssetToFile(plotCalAsset,
                                json.getString("plot_cal"));
            copyPlotAssetToFile(plotHRAsset,
                                json.getString("plot_hr"));
            copyPlotAssetToFile(plotStepsAsset,
                                json.getString("plot_steps"));
            copyPlotAssetToFile(plotDistAsset,
                                json.getString("plot_distance"));
            copyPlotAssetToFile(plotPaceAsset,
                                json.getString("plot_pace"));
            // gps_points is read only when a GPS asset was sent, so rows without GPS data don't
            // need that key.
            if(plotGPSPoints != null) {
                copyPlotAssetToFile(plotGPSPoints,
                                    json.getString("gps_points"));
            }

            String uuid = cv.getAsString("uuid");
            // The uuid is escaped as an SQL literal. String.valueOf turns a missing uuid into the
            // text "null", which then matches no row and leads to an insert.
            Cursor c = db.query(tbl, new String[] { "_id" },
                                "uuid = " + DatabaseUtils.sqlEscapeString(String.valueOf(uuid)));
            long rowId = -1;
            if (c != null) {
                if (c.moveToFirst()) {
                    rowId = c.getLong(c.getColumnIndex("_id"));
                }
                c.close();
            }

            // Only new rows are queued for upload, for each service whose connect time is positive
            // and earlier than the workout timestamp. For example, connected at 1000 with a
            // workout at 2000 queues it; a workout at 900 does not. Updated rows are never queued.
            if (-1 == rowId) {
                rowId = db.insert(tbl, cv);
                if (lastStravaConnected > 0 && lastStravaConnected < cv.getAsLong("timestamp")) {
                    workoutToStrava.add(rowId);
                }
                if (lastUaConnected >0 && lastUaConnected < cv.getAsLong("timestamp")) {
                    workoutToUa.add(rowId);
                }
                if (lastFitbitConnected > 0 && lastFitbitConnected < cv.getAsLong("timestamp")) {
                    workoutToFitbit.add(rowId);
                }
                WorkoutManager.getInstance(this).updateBestsStatsOnInsert() ;

            } else {
                db.update(tbl, cv, "_id = "
                          + Long.toString(rowId));
                WorkoutManager.getInstance(this).updateBestsStatsOnUpdate(uuid);
            }

            // Laps reference the workout row, so they are parsed only once a positive row id
            // exists, whether from the insert or the lookup.
            if (rowId > 0) {
                WorkOutsDBObject dbObject = CommonUtils.getWorkoutRecord(this, db, rowId);
                // We need the workout row ID, so wait until after the
                // workout is inserted before parsing the laps
                CommonUtils.updateLapData(this, db.getWritableDatabase(), dbObject);
            }
            if (!workoutToStrava.isEmpty()) {
                ThirdPartyUtils.addStravaPendingWorkoutsList(getApplicationContext(), workoutToStrava);

            }
            if (!workoutToUa.isEmpty()) {
                ThirdPartyUtils.addUaPendingList(getApplicationContext(), workoutToUa);
            }
            if (!workoutToFitbit.isEmpty()) {
                ThirdPartyUtils.addFitbitPendingWorkoutList(getApplicationContext(), workoutToFitbit);
            }
            // One upload pass covers all three services; it starts when any of them has a newly
            // queued workout.
            if(!workoutToUa.isEmpty() || !workoutToStrava.isEmpty() || !workoutToFitbit.isEmpty()) {
                uploadWorkoutToThirdParty();
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Error decoding DB data", ex);
        }
    }

    /**
     * Overall the condition needs a non-null asset and a non-empty filename that starts with
     * "workout_"; otherwise it only logs. The asset is streamed over any existing file of that
     * name in the files directory.
     */
    private void copyPlotAssetToFile(Asset plotAsset, String filename) {
        if(plotAsset != null && !TextUtils.isEmpty(filename) && (TextUtils.isEmpty(filename) || filename.startsWith("workout_"))) {
            byte buf[] = new byte[4096];
            InputStream in = null;
            FileOutputStream out = null;
            DataApi.GetFdForAssetResult result =
                Wearable.DataApi.getFdForAsset(mApiClient, plotAsset).await();
            if (result.getStatus().isSuccess()) {
                in = result.getInputStream();
                try {
                    File file = new File(getFilesDir(), filename);
                    // The canonical path must lie in the files directory. A name such as
                    // workout_../../x resolves outside it and is refused with a log instead of
                    // being written.
                    if (isInFilesDir(file)) {
                        out = new FileOutputStream(file);
                        int len;
                        while (-1 != (len = in.read(buf))) {
                            out.write(buf, 0, len);
                        }
                        out.flush();
                    } else {
                        Log.e(TAG, "copyPlotAssetToFile returning without file update!");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    CommonUtils.closeQuietly(out);
                    CommonUtils.closeQuietly(in);
                }
            }
            // The asset result is released whether or not getting its stream succeeded.
            result.release();
        } else{
            Log.e(TAG, "copyPlotAssetToFile returning without file update!");
        }
    } // copyPlotAssetToFile

    /**
     * The separator is appended to the base so that a sibling directory whose name starts the same
     * way, such as <files>2/x, doesn't pass the prefix test. Canonical paths resolve ".." segments
     * and symbolic links before the compare.
     */
    private boolean isInFilesDir(File file) throws IOException {
        String base = getFilesDir().getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Acts only for the error codes isTemporaryError accepts and only for the SyncSetting action.
     * Every setting in the bundle is saved locally and the pending flag is set, so initializeData
     * publishes all SYNC_SETTINGS after the next successful connection. Intents with other actions
     * are dropped.
     */
    private void handleFailedTask(ConnectionResult connectionResult, Intent intent) {
        if (isTemporaryError(connectionResult)) {
            boolean willHandle = false;
            String action = intent.getAction();
            if ("com.motorola.omni.WatchSyncService.Action.SyncSetting".equals(action)) {
                Bundle data = intent.getBundleExtra("com.motorola.omni.common.CommonSettingsManager.Extra.Data");
                SettingsManager settings = SettingsManager.getInstance();
                for (String key : data.keySet()) {
                    settings.setSetting(this, key, data.get(key));
                }
                willHandle = true;
            }
            if (willHandle) {
                // Mark the settings as pending so they are published on the
                // next successful connection.
                SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putBoolean("com.motorola.omni.WatchSyncService.Key.PendingUpdates", true).commit();
            }
        }
    }

    /**
     * Returns true for the six listed codes and false for any other code or a null result.
     */
    private boolean isTemporaryError(ConnectionResult connectionResult) {
        if (connectionResult != null) {
            switch (connectionResult.getErrorCode()) {
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                case ConnectionResult.SERVICE_DISABLED:
                case ConnectionResult.SERVICE_INVALID:
                case ConnectionResult.API_UNAVAILABLE:
                case ConnectionResult.SERVICE_UPDATING:
                case ConnectionResult.SERVICE_MISSING_PERMISSION:
                    return true;
            }
        }
        return false;
    }

    private boolean havePendingUpdates() {
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is absent until handleFailedTask first sets it, so the default is false.
        return prefs.getBoolean("com.motorola.omni.WatchSyncService.Key.PendingUpdates", false);

    }

    /**
     * Publishes every tracked setting in one batch and then clears the flag. The flag is cleared
     * after the puts return; their results aren't checked.
     */
    private void publishPendingUpdates() {
        Bundle data = getSettingsUpdates();
        syncSettings(data, true);

        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean("com.motorola.omni.WatchSyncService.Key.PendingUpdates", false).commit();
    }

    /**
     * Collects the current value of every SYNC_SETTINGS key, so the watch receives the full
     * settings state rather than only the keys that changed.
     */
    private Bundle getSettingsUpdates() {
        Bundle map = new Bundle();
        for (String key : SYNC_SETTINGS) {
            getSetting(key, map);
        }
        return map;
    }

    /**
     * PreferredMetric is stored as an int and GoogleFitUploadAccount as a String; every other key
     * is a boolean. The watch-side reader must use the same types.
     */
    private void getSetting(String key, Bundle map) {
        SettingsManager settings = SettingsManager.getInstance();
        switch (key) {
            case "MicroappEnabled":
                map.putBoolean(key, settings.isMicroappEnabled(this));
                break;
            case "MetricSystem":
                map.putBoolean(key, settings.isMetricSystem(this));
                break;
            case "AllNotificationsOn":
                map.putBoolean(key, settings.areAllNotificationsOn(this));
                break;
            case "HeartNotificationsOn":
                map.putBoolean(key, settings.areHeartNotificationsOn(this));
                break;
            case "StepNotificationsOn":
                map.putBoolean(key, settings.areStepNotificationsOn(this));
                break;
            case "CalorieNotificationsOn":
                map.putBoolean(key, settings.areCalorieNotificationsOn(this));
                break;
            case "WorkoutFeedbackEnabled":
                map.putBoolean(key, settings.isWorkoutFeedbackEnabled(this));
                break;
            case "GoogleFitUploadEnabled":
                map.putBoolean(key, settings.isGoogleFitUploadEnabled(this));
                break;
            case "DebugHrmOn":
                map.putBoolean(key, settings.isDebugHrmOn(this));
                break;
            case "PreferredMetric":
                map.putInt(key, settings.getPreferredMetric(this));
                break;
            case "GoogleFitUploadAccount":
                map.putString(key, settings.getSettingGoogleFitUploadAccount(this));
                break;
            case "WorkoutAutoPauseOn":
                map.putBoolean(key, settings.isWorkoutAutoPauseOn(this));
                break;
            case "WorkoutSaverEnabled":
                map.putBoolean(key, settings.isWorkoutBatterySaverOn(this));
                break;
            default:
                throw new IllegalArgumentException("unknown setting:" + key);
        }
    }

    /**
     * Returns an empty list when no nodes are connected. Otherwise the "cloud" node is removed in
     * place from the list the API returned, so callers message only real devices.
     */
    private List<Node> getConnectedNodes() {
        NodeApi.GetConnectedNodesResult nodeResult = Wearable.NodeApi.getConnectedNodes(mApiClient).await();
        List<Node> nodes = nodeResult.getNodes();
        if (nodes == null || nodes.isEmpty()) {
            return Collections.emptyList();
        }
        // Remove Cloud node from consideration
        Iterator<Node> it = nodes.iterator();
        while (it.hasNext()) {
            Node node = it.next();
            if ("cloud".equals(node.getId())) {
                it.remove();
            }
        }
        return nodes;
    }

}
