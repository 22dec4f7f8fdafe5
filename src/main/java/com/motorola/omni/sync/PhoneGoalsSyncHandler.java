/*
 * Drives goal sync from incoming messages. A data update that passes isNewer becomes a goals
 * request back to its sender, and the response to that request is stored if it is still newer. A
 * status request from another node is answered with the local goals. Plain requests and data-init
 * messages are only acknowledged.
 */
package com.motorola.omni.sync;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.motorola.omni.Utils;
import com.motorola.omni.common.sync.SyncContract;
import com.motorola.omni.common.sync.SyncDb;
import com.motorola.omni.common.sync.SyncStatus;

/**
 * The watch's side of GoalsSyncHandler and WatchGoalsSyncHandler. The phone's goals are asked for
 * and taken when their mark is newer than the "goals" mark stored here (which Utils.setWellnessGoals
 * keeps); a status request ("watch_goals" from the phone) is answered with the watch's goals.
 */
public class PhoneGoalsSyncHandler extends PhoneSyncHandler {

    public PhoneGoalsSyncHandler(Context context, GoogleApiClient apiClient) {
        super(context, apiClient);
    }

    private boolean isNewer(SyncContract.SyncParams params) {
        SyncStatus status = SyncDb.getInstance(mContext).getSyncStatus("all", "goals");
        // Messages from this node never count as newer. Marks are compared after parseLong: a mark
        // of 1500 beats a stored 1200 but not an equal 1500, and with no stored status the bar is
        // -1.
        return !isLocalNodeId(params.getSource())
                && parseLong(params.getSyncMark()) > (status == null ? -1 : parseLong(status.getDataMark()));
    }

    @Override
    public boolean handleSyncRequest(SyncContract.SyncRequest request) {
        return true;
    }

    @Override
    public boolean handleSyncResponse(SyncContract.SyncResponse response) {
        if (isNewer(response)) {
            // The response is checked again because the stored mark may have changed since the
            // request was sent.
            Utils.setWellnessGoals(mContext, response.getExtras(), false);
        }
        return true;
    }

    @Override
    public boolean handleSyncDataUpdate(SyncContract.SyncDataUpdate update) {
        // Updates of type 2, and updates that are not newer, are acknowledged without asking for
        // data.
        if (update.getUpdateType() == 2 || !isNewer(update)) {
            return true;
        }
        SyncContract.SyncRequest request = new SyncContract.SyncRequest();
        request.setId("goals");
        request.setIsUrgent(update.getIsUrgent());
        request.setDestination(update.getSource());
        return commitData(request, update.getSource());
    }

    @Override
    public boolean handleSyncDataInit() {
        return true;
    }

    @Override
    public boolean handleSyncStatusRequest(SyncContract.SyncStatusRequest statusRequest) {
        if (isLocalNodeId(statusRequest.getSource())) {
            return true;
        }
        SyncContract.SyncDataUpdate update = new SyncContract.SyncDataUpdate();
        update.setId(statusRequest.getId());
        update.setExtras(Utils.getWellnessGoals(mContext));
        update.setIsUrgent(statusRequest.getIsUrgent());
        update.setDestination(statusRequest.getSource());
        return commitData(update, statusRequest.getSource());
    }
}
