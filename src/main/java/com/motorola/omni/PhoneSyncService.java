/*
 * Relays sync traffic between this device and its connected wearable-network peers through the
 * Wearable Data and Message APIs, as a queued background worker. Each intent first gets a blocking
 * connection on the shared GoogleApiClient. It then runs a one-time data initialization keyed by a
 * version preference, and finally dispatches on the action string. Sync requests, responses,
 * updates and status requests are unpacked from bundle extras into SyncContract objects, filtered
 * by destination and handed to PhoneSyncManager. Settings and check-in records are written as data
 * items, and two actions send request messages to each connected non-cloud node. The client is
 * built in onCreate and disconnected in onDestroy.
 */
package com.motorola.omni;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.motorola.checkin.api.Checkin;
import com.motorola.omni.common.sync.SyncContract;
import com.motorola.omni.sync.PhoneSyncHandler;
import com.motorola.omni.sync.PhoneSyncManager;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PhoneSyncService extends IntentService implements GoogleApiClient.ConnectionCallbacks,
                                                                GoogleApiClient.OnConnectionFailedListener {

    private static final String LOGTAG = PhoneSyncService.class.getSimpleName();
    private static final String TAG = PhoneSyncService.class.getSimpleName();
    private static final String PREFIX = PhoneSyncService.class.getName();
    /**
     * Holds the init version: 1 means initialization succeeded, and any other value, including an
     * absent key read as 0, leaves initialization pending.
     */
    private static final String PREF_APP_DATA_VERSION = PREFIX + ".appDataVersion";

    /**
     * Built in onCreate, shared with PhoneSyncManager and every handler below, and set to null in
     * onDestroy.
     */
    private GoogleApiClient mApiClient = null;
    private PhoneSyncManager mSyncManager;

    public PhoneSyncService() {
        super(PhoneSyncService.class.getName());
    }

    /**
     * Starts the service only while the stored version is not 1. onHandleIntent runs the pending
     * init for any action, so this only has to make sure some intent arrives.
     */
    public static void startDataInitIfNeeded(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp.getInt(PREF_APP_DATA_VERSION, 0) != 1) {
            Intent intent = new Intent(context, PhoneSyncService.class);
            intent.setAction("com.motorola.omni.PhoneSyncService.Action.DataSyncInit");
            context.startService(intent);
        }
    }

    /**
     * Resetting the version to 0 makes initSyncDataIfNeeded run init for this intent. The switch
     * then calls handleSyncDataInit again for the DataSyncInit action, so the manager's init can
     * run twice in one intent.
     */
    public static void reInitData(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the reset is stored before startService queues the
        // intent.
        sp.edit().putInt(PREF_APP_DATA_VERSION, 0).commit(); // force data to be re-initialized
        Intent intent = new Intent(context, PhoneSyncService.class);
        intent.setAction("com.motorola.omni.PhoneSyncService.Action.DataSyncInit");
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The client is only built here; it is connected later in onHandleIntent, on the worker
        // thread, where blockingConnect is allowed.
        mApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();

        mApiClient.registerConnectionCallbacks(this);
        mApiClient.registerConnectionFailedListener(this);

        // The manager gets the same client, so its calls use the connection made in
        // onHandleIntent.
        mSyncManager = new PhoneSyncManager(this, mApiClient);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles intents one at a time on a single worker thread, so blocking here
        // is allowed. Once connected, later intents skip the connect.
        if (!mApiClient.isConnected()) {
            ConnectionResult connectionResult = mApiClient.blockingConnect();
            // blockingConnect reports failure through its ConnectionResult rather than throwing.
            // On failure the intent is dropped with only a log entry, and init stays pending.
            if (!mApiClient.isConnected()) {
                Log.e(LOGTAG, "PhoneSyncService failed to connect:" + connectionResult);
                return;
            }
        }

        // Init runs before every dispatch, so any action can complete a pending first-time init.
        // Once the version is 1, this is a single preference read.
        initSyncDataIfNeeded();

        handleIntent(intent);
    }

    @Override
    public void onDestroy() {
        mApiClient.unregisterConnectionCallbacks(this);
        mApiClient.unregisterConnectionFailedListener(this);

        // Disconnects only when a connection is live or pending.
        if (mApiClient.isConnecting() || mApiClient.isConnected()) {
            mApiClient.disconnect();
        }

        mApiClient = null;

        super.onDestroy();
    }

    /**
     * Nothing to do here, because onHandleIntent waits for the connection itself through
     * blockingConnect.
     */
    @Override
    public void onConnected(Bundle bundle) {
        // No-op
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e(LOGTAG, "Google API connection suspended:" + cause);
        // reconnect is asynchronous. An intent arriving meanwhile sees isConnected false and
        // blocks on its own connect.
        mApiClient.reconnect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(LOGTAG, "Google API connection failed:" + connectionResult);
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();

        // An action with no matching case does nothing beyond the init step already run.
        switch (action) {
            case "com.motorola.omni.PhoneSyncService.Action.SyncSetting":
                Bundle settings = intent.getBundleExtra(
                        "com.motorola.omni.common.CommonSettingsManager.Extra.Data");
                syncSetting(settings);
                break;
            case "com.motorola.omni.PhoneSyncService.Action.GetLocSettings":
                fetchLocationSettings();
                break;
            case "com.motorola.omni.PhoneSyncService.Action.PhoneAppAvailable":
                checkForPhoneApp();
                break;
            case "com.motorola.omni.PhoneSyncService.Action.SyncCheckIn":
                performSyncCheckIn(intent.getExtras());
                break;
            case "com.motorola.omni.PhoneSyncService.Action.DataSyncRequest":
                handleSyncRequest(intent);
                break;
            case "com.motorola.omni.PhoneSyncService.Action.DataSyncResponse":
                handleSyncResponse(intent);
                break;
            case "com.motorola.omni.PhoneSyncService.Action.DataSyncUpdate":
                handleSyncUpdate(intent);
                break;
            case "com.motorola.omni.PhoneSyncService.Action.DataSyncInit":
                handleSyncDataInit();
                break;
            case "com.motorola.omni.PhoneSyncService.Action.DataSyncStatusRequest":
                handleSyncStatusRequest(intent);
                break;
        }
    }

    /**
     * Reads the preference on each intent, so a reset by reInitData is picked up on the next one.
     */
    private void initSyncDataIfNeeded() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (sp.getInt(PREF_APP_DATA_VERSION, 0) != 1) {
            handleSyncDataInit();
        }
    }

    /**
     * Returning before the upgrade completes, or failing in the manager, leaves the version
     * unchanged. Init is therefore retried on every later intent until it succeeds.
     */
    private void handleSyncDataInit() {
        if (!UpgradeService.isUpgradeComplete(this)) {
            return;
        }
        boolean status = mSyncManager.handleSyncDataInit();
        if (!status) {
            Log.e(TAG, "failed to init sync data");
        } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            sp.edit().putInt(PREF_APP_DATA_VERSION, 1).commit();
        }
    }

    private void handleSyncStatusRequest(Intent intent) {
        if (!UpgradeService.isUpgradeComplete(this)) {
            return;
        }
        // Unlike the other three sync handlers, a status request carries no separate Data extras
        // bundle.
        Bundle data = intent.getBundleExtra("com.motorola.omni.PhoneSyncService.Extra.SyncStatusRequests");
        SyncContract.SyncStatusRequest request = SyncContract.SyncStatusRequest.fromBundle(data);

        if (shouldHandleRequest(request)) {
            boolean status = mSyncManager.handleSyncStatusRequest(request);
            if (!status) {
                Log.e(TAG, "failed to handle sync status request for:" + request.getId());
            }
        }
    }

    private void handleSyncUpdate(Intent intent) {
        if (!UpgradeService.isUpgradeComplete(this)) {
            return;
        }
        Bundle data = intent.getBundleExtra("com.motorola.omni.PhoneSyncService.Extra.SyncUpdates");
        Bundle extras = intent.getBundleExtra("com.motorola.omni.PhoneSyncService.Extra.Data");
        SyncContract.SyncDataUpdate update = SyncContract.SyncDataUpdate.fromBundle(data);
        // The extras are attached after parsing; the destination check below reads only the parsed
        // params.
        update.setExtras(extras);

        if (shouldHandleRequest(update)) {
            boolean status = mSyncManager.handleSyncDataUpdate(update);
            if (!status) {
                Log.e(TAG, "failed to handle update for:" + update.getId());
            }
        }
    }

    private void handleSyncRequest(Intent intent) {
        if (!UpgradeService.isUpgradeComplete(this)) {
            return;
        }
        Bundle data = intent.getBundleExtra("com.motorola.omni.PhoneSyncService.Extra.SyncRequests");
        Bundle extras = intent.getBundleExtra("com.motorola.omni.PhoneSyncService.Extra.Data");
        SyncContract.SyncRequest request = SyncContract.SyncRequest.fromBundle(data);
        request.setExtras(extras);

        // Requests addressed to another node are dropped silently, with no log entry.
        if (shouldHandleRequest(request)) {
            boolean status = mSyncManager.handleSyncRequest(request);
            if (!status) {
                Log.e(TAG, "failed to handle sync request for:" + request.getId());
            }
        }
    }

    private void handleSyncResponse(Intent intent) {
        if (!UpgradeService.isUpgradeComplete(this)) {
            return;
        }

        Bundle data = intent.getBundleExtra("com.motorola.omni.PhoneSyncService.Extra.SyncResponses");
        Bundle extras = intent.getBundleExtra("com.motorola.omni.PhoneSyncService.Extra.Data");
        SyncContract.SyncResponse response = SyncContract.SyncResponse.fromBundle(data);
        response.setExtras(extras);

        // Same gate as the other handlers: only a response for "all" or for this node reaches the
        // manager.
        if (shouldHandleRequest(response)) {
            boolean status = mSyncManager.handleSyncResponse(response);
            if (!status) {
                Log.e(TAG, "failed to handle sync response for:" + response.getId());
            }
        }
    }

    /**
     * Accepts params whose destination is the literal "all" or this device's own node id, as
     * decided by PhoneSyncHandler.isLocalNodeId.
     */
    private boolean shouldHandleRequest(SyncContract.SyncParams params) {
        return "all".equals(params.getDestination()) ||
                PhoneSyncHandler.isLocalNodeId(mApiClient, this, params.getDestination());
    }

    /**
     * Only the first key names the item path. For example, key "units" gives ".../Setting/units",
     * so each setting has its own data item that is overwritten on each change. An empty bundle
     * returns without writing anything.
     */
    private void syncSetting(Bundle settings) {
        // Should only be 1 key
        Iterator<String> iterator = settings.keySet().iterator();
        if (!iterator.hasNext()) {
            return;
        }
        String key = iterator.next();

        PutDataMapRequest dataReq = PutDataMapRequest.create("/com.motorola.omni.common.Data/Setting/" + key);
        DataMap dm = DataMap.fromBundle(settings);

        // Put the timestamp into the map.
        dm.putLong("com.motorola.omni.common.Key.LastChanged", System.currentTimeMillis());
        // The whole bundle plus the timestamp is copied into the item. Because the timestamp
        // changes on every call, writing the same setting value twice still produces different
        // item content.
        DataMap dataMap = dataReq.getDataMap();
        dataMap.putAll(dm);

        // await blocks the worker thread until the put completes.
        DataApi.DataItemResult result = Wearable.DataApi
                .putDataItem(mApiClient, dataReq.asPutDataRequest()).await();
    }

    /**
     * Sends a payload-free request message to each connected peer. Each send is awaited in turn,
     * so one slow node delays the rest.
     */
    private void fetchLocationSettings() {
        List<Node> nodes = getConnectedNodes();
        if (nodes == null || nodes.isEmpty()) {
            // no nodes connected save for potential cloud node
            return;
        }

        for (Node node : nodes) {
            MessageApi.SendMessageResult result = Wearable.MessageApi
                    .sendMessage(mApiClient, node.getId(),
                            "/com.motorola.omni.common.Message/GetLocSettingReq",
                            null).await();
        }
    }

    /**
     * Same pattern as fetchLocationSettings, with the phone-app-info request path.
     */
    private void checkForPhoneApp() {
        List<Node> nodes = getConnectedNodes();
        if (nodes == null || nodes.isEmpty()) {
            // no nodes connected save for potential cloud node
            return;
        }

        for (Node node : nodes) {
            MessageApi.SendMessageResult result = Wearable.MessageApi
                    .sendMessage(mApiClient, node.getId(),
                            "/com.motorola.omni.common.Message/GetPhoneAppInfoReq",
                            null).await();
        }
    }

    private void performSyncCheckIn(Bundle extras) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The counter cycles from 1 to 50. A stored 7 becomes 8 and gives path
        // ".../CheckInSync/8", while a stored 50 resets and gives 1. So at most 50 item paths are
        // in use, and a new record reuses the slot written 50 check-ins earlier.
        int mCheckinCount = prefs.getInt(Utils.PREF_CHECKIN_COUNT, 0);

        if (mCheckinCount >= 50) {
            mCheckinCount = 0;
        }
        mCheckinCount++;
        // apply stores the new count asynchronously; the in-memory value is updated at once.
        prefs.edit().putInt(Utils.PREF_CHECKIN_COUNT,
                mCheckinCount).apply();

        PutDataMapRequest dataReq = PutDataMapRequest.create(
                new StringBuilder("/com.motorola.omni.common.Data/CheckInSync")
                        .append("/")
                        .append(mCheckinCount).toString());
        DataMap dataMap = dataReq.getDataMap();
        // Only the exact value "events" takes this branch; any other value is written as a
        // properties record.
        if (extras.getString("checkinDataType").equals("events")) {
            dataMap.putString("checkinDataType", "events");
            dataMap.putString("tag", extras.getString("tag"));
            dataMap.putString("value", extras.getString("value"));
            dataMap.putLong("date", extras.getLong("date"));
            dataMap.putLong("privacy", extras.getLong("privacy"));
        } else {
            dataMap.putString("checkinDataType", "properties");
            dataMap.putString(Checkin.Properties.Tag.SW_VERSION.name(),
                    extras.getString(Checkin.Properties.Tag.SW_VERSION.name()));
            dataMap.putString(Checkin.Properties.Tag.DEVICE_PROPERTIES.name(),
                    extras.getString(Checkin.Properties.Tag.DEVICE_PROPERTIES.name()));
            dataMap.putString(Checkin.Properties.Tag.DEVICE_INFO.name(),
                    extras.getString(Checkin.Properties.Tag.DEVICE_INFO.name()));
            dataMap.putString("From", extras.getString("From"));
        }

        DataApi.DataItemResult result = Wearable.DataApi
                .putDataItem(mApiClient, dataReq.asPutDataRequest()).await();
    }

    /**
     * Drops any node whose id is "cloud" and returns an empty list when none are connected.
     * Callers therefore only see device peers.
     */
    private List<Node> getConnectedNodes() {
        NodeApi.GetConnectedNodesResult nodesResult =
                Wearable.NodeApi.getConnectedNodes(mApiClient).await();

        List<Node> nodes = nodesResult.getNodes();
        if (nodes != null && !nodes.isEmpty()) {
            Iterator<Node> iterator = nodes.iterator();
            while (iterator.hasNext()) {
                if ("cloud".equals(iterator.next().getId())) {
                    iterator.remove();
                }
            }
        } else {
            nodes = Collections.emptyList();
        }

        return nodes;
    }
}
