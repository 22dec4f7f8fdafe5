/*
 * Keeps per-peer workout sync marks and requests workout data from a peer whose announced update
 * shows changes this node lacks. handleSyncDataInit broadcasts a status request to "all". A peer's
 * data update, unless it has type 2, is compared by needSync with the local marks from
 * getDataStatus, and a sync request carrying those local marks is sent back. The peer's response
 * only has its mark and key stored in SyncDb, and no row data is handled here.
 */
package com.motorola.omni.sync;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.motorola.omni.WearableInfoStore;
import com.motorola.omni.common.sync.SyncContract;
import com.motorola.omni.common.sync.SyncDb;
import com.motorola.omni.common.sync.SyncStatus;

public class WorkoutSyncHandler extends WatchSyncHandler {
    private static final String TAG =
            WorkoutSyncHandler.class.getSimpleName();

    public WorkoutSyncHandler(Context context,
                                       GoogleApiClient apiClient) {
        super(context, apiClient);
    }

    @Override
    public boolean handleSyncRequest(SyncContract
                                                .SyncRequest syncRequest) {
        // sync requests need no handling here
        return true;
    }

    @Override
    public boolean handleSyncResponse(SyncContract
                                                 .SyncResponse syncResponse) {
        // store the sync marks reported by the peer
        boolean result = true;

        if (isLocalNodeId(syncResponse.getSource())) {
            return result;
        }

        SyncDb syncDb = SyncDb.getInstance(mContext);
        // Falls back to a new status tagged with the node and "workouts" when none is stored yet.
        SyncStatus status = getSyncStatus(syncDb, syncResponse.getSource());

        status.setDataMark(syncResponse.getSyncMark());
        status.setDataKey(syncResponse.getSyncKey());

        // Unlike a row-merging response, the result of the store becomes the return value.
        result = syncDb.storeSyncStatus(status);

        if (!result) {
            Log.e(TAG, "failed to store sync " +
                    "status for:" + syncResponse.getSource());
        }

        return result;
    }

    @Override
    public boolean handleSyncDataUpdate(SyncContract
                                                   .SyncDataUpdate dataUpdate) {
        boolean result = true;

        if (isLocalNodeId(dataUpdate.getSource())) {
            return result;
        }

        // Type 2 updates are acknowledged without comparing marks.
        if (dataUpdate.getUpdateType() == 2) {
            return result;
        }


        long remoteRowid =
                parseLong(dataUpdate.getSyncKey());
        long remoteTimestamp =
                parseLong(dataUpdate.getSyncMark());

        SyncContract.SyncDataUpdate localDataUpdate =
                getDataStatus(dataUpdate.getSource());

        if (needSync(localDataUpdate, remoteRowid,
                remoteTimestamp)) {

            SyncContract.SyncRequest request =
                    new SyncContract.SyncRequest();

            request.setId("workouts");
            request.setSyncMark(localDataUpdate.getSyncMark());
            request.setSyncKey(localDataUpdate.getSyncKey());
            request.setIsUrgent(dataUpdate.getIsUrgent());
            request.setDestination(dataUpdate.getSource());

            // Returns false only when commitData fails. No request needed still counts as success.
            result = commitData(request, dataUpdate.getSource());

            if (!result) {
                Log.e(TAG, "failed to send out" +
                        " sync request");
            }
        }

        return result;
    }


    @Override
    public boolean handleSyncDataInit() {
        SyncContract.SyncStatusRequest request =
                new SyncContract.SyncStatusRequest();

        request.setId("workouts");
        request.setDestination("all");

        boolean result = commitData(request, "all");

        if (!result) {
            Log.e(TAG, "failed to send sync status request");
        }

        return result;
    }

    @Override
    public boolean handleSyncStatusRequest(SyncContract
                                                      .SyncStatusRequest statusRequest) {
        // status requests need no handling here
        return true;
    }

    /**
     * Returns the stored "workouts" status for the node, or a new one tagged with the node and
     * type, ready to be filled and stored.
     */
    private SyncStatus getSyncStatus(SyncDb syncDb, String node) {
        SyncStatus status = syncDb.getSyncStatus(node,
                                "workouts");
        if (status == null) {
            status = new SyncStatus();
            status.setSource(node);
            status.setDataType("workouts");
        }

        return status;
    }

    protected boolean needSync(SyncContract
                                     .SyncDataUpdate updateStatus,
                                             long remoteRowid, long remoteTimestamp) {

        boolean needUpdate = false;
        // The local key is parsed but its value is not kept, so only the local mark takes part in
        // the comparison.
        parseLong(updateStatus.getSyncKey());
        long localTimestamp =
                parseLong(updateStatus.getSyncMark());

        // Any remote row id other than -1 requests a sync whatever the local state. Example:
        // remote key 3 with a local key of 10 still gives true. With a remote key of -1, a remote
        // mark of 2000 against a local 1500 gives true, while 1500 against 1500 gives false.
        if (remoteRowid != -1) {
            // remote data has received an update we have not
            needUpdate = true;
        } else if (remoteTimestamp != -1
                && remoteTimestamp > localTimestamp) {
            // remote data has a higher timestamp which indicates an update we
            // have not
            needUpdate = true;
        }

        return needUpdate;
    }

    /**
     * Uses the stored mark and key for the node. Without them, the node's lastSyncTime becomes the
     * mark and the key stays unset, so needSync compares against that time.
     */
    protected SyncContract.SyncDataUpdate getDataStatus(String node) {
        SyncContract.SyncDataUpdate update =
                new SyncContract.SyncDataUpdate();
        update.setId("workouts");
        update.setUpdateType(1);

        SyncDb syncDb = SyncDb.getInstance(mContext);
        SyncStatus syncStatus = syncDb.getSyncStatus(node,
                "workouts");

        if (syncStatus != null) {
            update.setSyncKey(syncStatus.getDataKey());
            update.setSyncMark(syncStatus.getDataMark());
        } else {
            WearableInfoStore store =
                    WearableInfoStore.getInstance(mContext);

            WearableInfoStore.NodeSyncStatus status =
                    store.getNodeSyncStatus(node);

            if (status != null) {
                update.setSyncMark(Long.toString(status.lastSyncTime));
            }
        }

        return update;
    }
}
