/*
 * Exchanges device identities over the Wearable data layer and uses them to start syncing with
 * newly seen nodes. Init runs four steps in order, each only after the previous one succeeded:
 * publish this device's identity data item, store the local node id, reconcile the set of remote
 * nodes, and send status requests for every required data type to nodes that have no sync status
 * yet. The set of known nodes is cached in the sync_preferences shared preferences, and nodes that
 * disappear have their sync status removed from SyncDb. A remote data update repeats the last two
 * steps, and a local type-2 update reinitialises data and reruns the whole init.
 */
package com.motorola.omni.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.motorola.omni.PhoneSyncService;
import com.motorola.omni.Utils;
import com.motorola.omni.WatchSyncService;
import com.motorola.omni.WearableInfoStore;
import com.motorola.omni.common.sync.SyncContract;
import com.motorola.omni.common.sync.SyncDb;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentitySyncHandler extends WatchSyncHandler {

    private static final String TAG = IdentitySyncHandler.class.getSimpleName();
    private static final String PREFIX = IdentitySyncHandler.class.getName();
    private static final String ACTIVE_NODES = PREFIX + ".activeNodes";
    /**
     * These are the seven data types requested from each node that has no sync status yet, with
     * one status request per type.
     */
    private static final String[] REQUIRED_DATA_TYPES = new String[] {
        "device_id_map", "user_profile", "watch_goals",
        "steps", "averages", "passive_hr", "workouts"
    };

    public IdentitySyncHandler(Context context, GoogleApiClient apiClient) {
        super(context, apiClient);
    }

    @Override
    public boolean handleSyncRequest(final SyncContract.SyncRequest syncRequest) {
        return true;
    }

    @Override
    public boolean handleSyncResponse(SyncContract.SyncResponse syncResponse) {
        return true;
    }

    @Override
    public boolean handleSyncDataUpdate(final SyncContract.SyncDataUpdate syncDataUpdate) {
        boolean status;
        if (isLocalNodeId(syncDataUpdate.getSource())) {
            // A local type-2 update reinitialises data through PhoneSyncService on a device with
            // the watch feature and through WatchSyncService otherwise, then reruns the full init.
            // Other local updates need nothing.
            if (syncDataUpdate.getUpdateType() == 2) {
                if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH)) {
                    PhoneSyncService.reInitData(mContext);
                } else {
                    WatchSyncService.reInitData(mContext);
                }
                status = handleSyncDataInit();
            } else {
                status = true;
            }
        } else {
            // For a remote update the node set is reconciled first, because
            // postStatusUpdateRequests reads the cache that reconciliation writes.
            status = setupRemoteIdentityStates();
            if (status) {
                status = postStatusUpdateRequests();
                if (!status) {
                    Log.e(TAG, "Update: failed to send status update requests");
                }
            } else {
                Log.e(TAG, "Update: setting up remote identities failed");
            }
        }
        return status;
    }

    @Override
    public boolean handleSyncDataInit() {
        boolean status = setupIdentity();
        if (status) {
            status = storeLocalNodeId(mApiClient, mContext);
            if (status) {
                status = setupRemoteIdentityStates();
                if (status) {
                    status = postStatusUpdateRequests();
                    if (!status) {
                        Log.e(TAG, "Init: failed to send status update requests");
                    }
                } else {
                    Log.e(TAG, "Init: setting up remote identities failed");
                }
            } else {
                Log.e(TAG, "Init: reading local node info failed");
            }
        } else {
            Log.e(TAG, "Init: identity setup failed");
        }
        return status;
    }

    @Override
    public boolean handleSyncStatusRequest(final SyncContract.SyncStatusRequest syncStatusRequest) {
        return true;
    }

    private boolean postStatusUpdateRequests() {
        boolean status = true;
        SyncDb db = SyncDb.getInstance(mContext);
        // Reads the cache that setupRemoteIdentityStates has just written. A node is skipped once
        // SyncDb holds any status for it. Example: cached {A, B} with status stored only for A
        // sends seven requests to B alone.
        Set<String> nodes = readCachedIdentities();
        for (String node : nodes) {
            if (!db.hasSyncStatus(node)) {
                boolean stat = postStatusUpdateRequests(node, REQUIRED_DATA_TYPES);
                if (!stat) {
                    Log.e(TAG, "failed to post update to node:" + node);
                }
                // A failed node does not stop the loop; the result is true only when every node
                // succeeded.
                status = status && stat;
            }
        }
        return status;
    }

    private boolean postStatusUpdateRequests(final String node, final String[] dataTypes) {
        boolean status = true;
        for (String type : dataTypes) {
            SyncContract.SyncStatusRequest syncStatusRequest =
                    new SyncContract.SyncStatusRequest();
            syncStatusRequest.setId(type);
            syncStatusRequest.setDestination(node);
            boolean stat = commitData(syncStatusRequest, node);
            if (!stat) {
                Log.e(TAG, "failed to post update to node:" + node + " for type:" + type);
            }
            // Every type is sent even after a failure, and the result is the AND of all the sends.
            status = status && stat;
        }
        return status;
    }

    private boolean setupRemoteIdentityStates() {
        boolean status = false;
        Set<String> nodes = readIdentities();
        // A null set means the data layer read failed. In that case neither the cache nor SyncDb
        // is touched, and false is returned.
        if (nodes != null) {
            Set<String> cachedNodes = readCachedIdentities();
            List<String> deleted = new LinkedList<>();
            // Nodes present in the cache but absent from the data layer lose their sync status.
            // Example: cache {A, B} and current {B, C} remove A's status and leave the cache as
            // {B, C}.
            for (String node : cachedNodes) {
                if (!nodes.contains(node)) {
                    deleted.add(node);
                }
            }
            SyncDb db = SyncDb.getInstance(mContext);
            for (String node : deleted) {
                db.removeSyncStatus(node);
            }
            SharedPreferences sp = mContext.getSharedPreferences("sync_preferences",
                    Context.MODE_PRIVATE);
            // commit writes synchronously, so postStatusUpdateRequests sees the new set as soon as
            // this returns.
            sp.edit().putStringSet(ACTIVE_NODES, nodes).commit();
            status = true;
        }
        return status;
    }

    private Set<String> readIdentities() {
        Set<String> nodes = new HashSet<>();
        // The wildcard host matches the SyncIdentity item published by any node, and each item's
        // host is the id of the node that wrote it.
        Uri uri = Uri.parse("wear://*/com.motorola.omni.common.Data/SyncIdentity");
        PendingResult<DataItemBuffer> pendingResult = Wearable.DataApi.getDataItems(mApiClient,
                uri, DataApi.FILTER_LITERAL);
        // await blocks the calling thread until the data layer answers.
        DataItemBuffer buffer  = pendingResult.await();
        if (buffer != null) {
            try {
                if (buffer.getStatus().isSuccess()) {
                    for (int i = 0 ; i < buffer.getCount() ; i++) {
                        DataItem item = buffer.get(i);
                        String host = item.getUri().getHost();
                        nodes.add(host);
                        storeWearableInfo(item);
                    }
                } else {
                    Log.e(TAG, "readIdentities: reading data layer failed:" + buffer.getStatus());
                    nodes = null;
                }
            } finally {
                // The buffer is released in every case, including when storing a wearable's info
                // throws.
                buffer.release();
            }
        }
        return nodes;
    }

    private void storeWearableInfo(final DataItem item) {
        // Parse failures are logged and skipped. The node has already been added to the set, so
        // one bad identity item neither drops its node nor stops the remaining items from being
        // read.
        try {
            DataMapItem dmItem = DataMapItem.fromDataItem(item);
            DataMap infoMap = dmItem.getDataMap().getDataMap("com.motorola.omni.common.Key.SyncData");
            String identity = infoMap.toBundle().getString("com.motorola.omni.common.Key.WearableInfo");
            WearableInfoStore.WearableInfo info =
                    WearableInfoStore.WearableInfo.fromJson(new JSONObject(identity));
            WearableInfoStore store = WearableInfoStore.getInstance(mContext);
            store.storeWearableInfo(info);
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse identity", e);
        }
    }

    private Set<String> readCachedIdentities() {
        SharedPreferences sp = mContext.getSharedPreferences("sync_preferences",
                Context.MODE_PRIVATE);
        // Callers here only read the returned set, as SharedPreferences requires; a missing entry
        // becomes a new empty set.
        Set<String> stringSet = sp.getStringSet(ACTIVE_NODES, null);
        if (stringSet == null) {
            stringSet = new HashSet<>();
        }
        return stringSet;
    }

    private boolean setupIdentity() {
        boolean status = false;
        String identity = getNodeInfo();
        if (identity == null) {
            Log.e(TAG, "failed to create identity");
        } else {
            Bundle data = new Bundle();
            data.putString("com.motorola.omni.common.Key.WearableInfo", identity);
            // The identity is published at the same path that readIdentities queries on every
            // node.
            status = commitData("/com.motorola.omni.common.Data/SyncIdentity", null, null, data,
                    null, true, false);
            if (!status) {
                Log.e(TAG, "failed to commit identity");
            }
        }
        return status;
    }

    private String getNodeInfo() {
        JSONObject json = new JSONObject();
        try {
            json.put("com.motorola.omni.common.WearableInfo.UID", Utils.getDeviceId());
            json.put("com.motorola.omni.common.WearableInfo.PRODUCT", Build.PRODUCT);
            String displayName = Build.MODEL;
            if (displayName == null) {
                displayName = "";
            }
            json.put("com.motorola.omni.common.WearableInfo.NAME", displayName);
        } catch (JSONException e) {
            Log.e(TAG, "node info read failure", e);
            // A JSONException yields null, which makes setupIdentity fail and stops init.
            return null;
        }
        return json.toString();
    }
}
