/*
 * Publishes this device's wellness goals to other nodes, versioned by a data mark kept in SyncDb
 * under source all and type goals. Init seeds the mark from the goals' last-changed time, then
 * announces it to all nodes as a type-1 data update. A remote sync request is answered with the
 * current goals bundle and mark. Nothing is sent while no mark exists, and incoming responses and
 * data updates are accepted without action.
 */
package com.motorola.omni.sync;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.motorola.omni.Utils;
import com.motorola.omni.common.sync.SyncContract;
import com.motorola.omni.common.sync.SyncDb;
import com.motorola.omni.common.sync.SyncStatus;

public class GoalsSyncHandler extends WatchSyncHandler {

    private static final String TAG = GoalsSyncHandler.class.getSimpleName();

    public GoalsSyncHandler(Context context, GoogleApiClient apiClient) {
        super(context, apiClient);
    }

    @Override
    public boolean handleSyncRequest(final SyncContract.SyncRequest syncRequest) {
        boolean status;
        // Requests from this node itself are ignored. A remote request is answered only when a
        // mark exists; otherwise true is returned and nothing is sent.
        if (isLocalNodeId(syncRequest.getSource())) {
            status = true;
        } else {
            status = true;
            SyncDb db = SyncDb.getInstance(mContext);
            SyncStatus syncStatus = getSyncStatus(db);
            if (syncStatus.getDataMark() != null) {
                SyncContract.SyncResponse syncResponse = new SyncContract.SyncResponse();
                syncResponse.setId("goals");
                syncResponse.setSyncMark(syncStatus.getDataMark());
                syncResponse.setExtras(Utils.getWellnessGoals(mContext));
                syncResponse.setDestination(syncRequest.getSource());
                status = commitData(syncResponse, syncRequest.getSource());
                if (!status) {
                    Log.e(TAG, "failed to send back goals response");
                }
            }
        }
        return status;
    }

    @Override
    public boolean handleSyncResponse(final SyncContract.SyncResponse syncResponse) {
        return true;
    }

    @Override
    public boolean handleSyncDataUpdate(final SyncContract.SyncDataUpdate syncDataUpdate) {
        return true;
    }

    @Override
    public boolean handleSyncDataInit() {
        updateSyncDbIfNeeded(Utils.getWellnessGoals(mContext));
        SyncContract.SyncStatusRequest syncStatusRequest = new SyncContract.SyncStatusRequest();
        syncStatusRequest.setId("goals");
        // handleSyncStatusRequest uses the request's source as the destination, so setting it to
        // all broadcasts the update to every node.
        syncStatusRequest.setSource("all");
        boolean status = handleSyncStatusRequest(syncStatusRequest);
        if (!status) {
            Log.e(TAG, "failed to send sync status");
        }
        return status;
    }

    @Override
    public boolean handleSyncStatusRequest(final SyncContract.SyncStatusRequest syncStatusRequest) {
        boolean status = true;
        SyncDb db = SyncDb.getInstance(mContext);
        SyncStatus syncStatus = getSyncStatus(db);
        if (syncStatus.getDataMark() != null) {
            SyncContract.SyncDataUpdate dataUpdate = new SyncContract.SyncDataUpdate();
            dataUpdate.setId("goals");
            dataUpdate.setSyncMark(syncStatus.getDataMark());
            // Update type 1 is the type on which DeviceIdMapSyncHandler, shown above, answers with
            // a sync request.
            dataUpdate.setUpdateType(1);
            dataUpdate.setIsUrgent(syncStatusRequest.getIsUrgent());
            dataUpdate.setDestination(syncStatusRequest.getSource());
            status = commitData(dataUpdate, syncStatusRequest.getSource());
            if (!status) {
                Log.e(TAG, "failed to publish sync status");
            }
        }
        return status;
    }

    private void updateSyncDbIfNeeded(final Bundle goals) {
        long lastChanged = goals.getLong("com.motorola.omni.common.Key.LastChanged");
        // When the goals bundle has no last-changed time, getLong gives 0 and the sync database is
        // left untouched.
        if (lastChanged != 0) {
            SyncDb db = SyncDb.getInstance(mContext);
            SyncStatus syncStatus = getSyncStatus(db);
            // The mark is only ever set once. With no mark and lastChanged 1500 it becomes "1500";
            // a later init with lastChanged 1800 keeps "1500", although the record is stored again
            // each time.
            if (syncStatus.getDataMark() == null) {
                syncStatus.setDataMark(Long.toString(lastChanged));
            }
            boolean status = db.storeSyncStatus(syncStatus);
            if (!status) {
                Log.e(TAG, "failed to store sync status");
            }
        }
    }

    private SyncStatus getSyncStatus(final SyncDb db) {
        SyncStatus syncStatus = db.getSyncStatus("all",
                "goals");
        if (syncStatus == null) {
            syncStatus = new SyncStatus();
            syncStatus.setSource("all");
            syncStatus.setDataType("goals");
        }
        return syncStatus;
    }
}
