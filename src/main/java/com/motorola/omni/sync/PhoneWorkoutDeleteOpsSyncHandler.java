package com.motorola.omni.sync;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.motorola.omni.Database;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.sync.SyncContract;

/**
 * The watch's side of WorkoutDeleteOpsSyncHandler: on the phone's announcement it asks for the
 * deleted workouts, deletes them here (op 1) and answers with the same ids as done (op 2).
 */
public class PhoneWorkoutDeleteOpsSyncHandler extends PhoneSyncHandler {

    public PhoneWorkoutDeleteOpsSyncHandler(Context context, GoogleApiClient apiClient) {
        super(context, apiClient);
    }

    @Override
    public boolean handleSyncRequest(SyncContract.SyncRequest request) {
        return true;
    }

    @Override
    public boolean handleSyncResponse(SyncContract.SyncResponse response) {
        Bundle data = response.getExtras();
        if (isLocalNodeId(response.getSource()) || data == null
                || data.getInt("com.motorola.omni.common.Key.WorkoutDeleteOp", 1) != 1) {
            return true;
        }
        for (long timestamp : data.getLongArray("com.motorola.omni.common.Key.DeleteWorkoutIds")) {
            CommonUtils.deleteWorkout(mContext, Database.getInstance(mContext), timestamp);
        }
        data.putInt("com.motorola.omni.common.Key.WorkoutDeleteOp", 2);
        SyncContract.SyncResponse done = new SyncContract.SyncResponse();
        done.setId("workout_delete_ops");
        done.setExtras(data);
        done.setIsUrgent(response.getIsUrgent());
        done.setDestination(response.getSource());
        return commitData(done, response.getSource());
    }

    @Override
    public boolean handleSyncDataUpdate(SyncContract.SyncDataUpdate update) {
        if (isLocalNodeId(update.getSource()) || update.getUpdateType() == 2) {
            return true;
        }
        SyncContract.SyncRequest request = new SyncContract.SyncRequest();
        request.setId("workout_delete_ops");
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
        return true;
    }
}
