/*
 * Propagates workout deletions between devices. handleSyncDataInit runs handleSyncStatusRequest
 * for "all", which sends a data update only while some workout row has is_deleted equal to 1 or 5.
 * A peer's sync request is answered with the timestamp values of those flagged rows, sent under
 * the delete ids key with op flag 1. A response with op flag 2 has each listed value passed to
 * CommonUtils.updateIsDeletedForWatch. Data updates are acknowledged and ignored.
 */
package com.motorola.omni.sync;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.motorola.omni.Database;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.sync.SyncContract;

public class WorkoutDeleteOpsSyncHandler extends WatchSyncHandler {
    private static final String TAG =
            WorkoutDeleteOpsSyncHandler.class.getSimpleName();

    public WorkoutDeleteOpsSyncHandler(Context context,
                                       GoogleApiClient apiClient) {
        super(context, apiClient);
    }

    @Override
    public boolean handleSyncRequest(SyncContract.SyncRequest syncRequest) {

        if (isLocalNodeId(syncRequest.getSource())) {
            // sync'ing with ourselves, why not?
            return true;
        }

        boolean result = true;

        // answer the request with the ids of all workouts pending deletion
        long[] deleteWorkoutIds = getPendingDeleteOps();

        // With no flagged workouts, nothing is sent and the request still counts as handled.
        if (deleteWorkoutIds != null && deleteWorkoutIds.length > 0) {
            // there are pending delete ops to be send to peer device
            SyncContract.SyncResponse response =
                    new SyncContract.SyncResponse();

            response.setId("workout_delete_ops");
            response
                    .setIsUrgent(syncRequest.getIsUrgent());

            Bundle data = new Bundle();

            data.putLongArray("com.motorola.omni.common.Key.DeleteWorkoutIds", deleteWorkoutIds);

            // Outgoing responses carry op flag 1. handleSyncResponse on the receiving side acts
            // only on flag 2, so this message never triggers deletion handling there.
            data.putInt("com.motorola.omni.common.Key.WorkoutDeleteOp",
                            1);
            response.setExtras(data);

            response.setDestination(syncRequest.getSource());

            result = commitData(response,
                    syncRequest.getSource());

            if (!result) {
                Log.e(TAG, "failed to send delete request");
            }
        }

        return result;
    }

    @Override
    public boolean handleSyncResponse(SyncContract.SyncResponse
                                                syncResponse) {
        // a response to an earlier delete op request; mark the listed
        // workout entries as deleted

        if (isLocalNodeId(syncResponse.getSource())) {
            return true;
        }

        Bundle syncData =
                syncResponse.getExtras();

        // A missing flag defaults to 1, so a response without it is ignored.
        int opStatus =
                syncData.getInt("com.motorola.omni.common.Key.WorkoutDeleteOp", 1);

        if (opStatus == 2) {
            // we got a reply for our delete request
            long[] deleteWorkoutIds = syncData
                    .getLongArray("com.motorola.omni.common.Key.DeleteWorkoutIds");

            if (deleteWorkoutIds == null || deleteWorkoutIds.length == 0) {
                Log.e(TAG, "got empty delete response");
            } else {
                // delete the entries
                for (int id = 0; id < deleteWorkoutIds.length; id++) {
                    Database db = Database.getInstance(mContext);

                    CommonUtils.updateIsDeletedForWatch(mContext, db , deleteWorkoutIds[id]);

                }
            }
        }

        // Returns true in every case, including an empty delete list.
        return true;
    }

    @Override
    public boolean handleSyncDataUpdate(SyncContract
                                                   .SyncDataUpdate dataUpdate) {
        // data updates are ignored for the delete ops sync
        return true;
    }

    @Override
    public boolean handleSyncDataInit() {
        // we only publish the local status to all participating nodes
        SyncContract.SyncStatusRequest statusRequest =
                new SyncContract.SyncStatusRequest();

        statusRequest.setId("workout_delete_ops");
        // Sets the source rather than the destination, because handleSyncStatusRequest addresses
        // its update to the request's source, here "all".
        statusRequest.setSource("all");

        boolean result = handleSyncStatusRequest(statusRequest);

        if (!result) {
            Log.e(TAG, "failed to publish initial sync status");
        }

        return result;
    }

    @Override
    public boolean handleSyncStatusRequest(SyncContract
                                                      .SyncStatusRequest statusRequest) {
        // announce pending delete ops to the requesting device
        boolean result = true;

        // Runs the full pending-delete query just to test whether it returns anything.
        if (havePendingDeleteOps()) {
            SyncContract.SyncDataUpdate update =
                    new SyncContract.SyncDataUpdate();
            update.setId("workout_delete_ops");
            update.setUpdateType(1);
            update.setIsUrgent(statusRequest.getIsUrgent());
            update.setDestination(statusRequest.getSource());

            result = commitData(update, statusRequest.getSource());

            if (!result) {
                Log.e(TAG, "failed to update sync status");
            }
        }

        return result;
    }

    /**
     * Returns the "timestamp" column of every workout with is_deleted 1 or 5. It returns null when
     * there are none or when the cursor is null. The finally block closes the cursor on the early
     * return as well.
     */
    private long[] getPendingDeleteOps() {
        // here we query the db and fetch the ids of all workout entries that
        // are flagged to be deleted

        String selectionString = "(is_deleted = 1 OR is_deleted = 5)";

        Database db = Database.getInstance(mContext);

        Cursor cursor =
                db.query("workouts",
                        new String[] { "timestamp" },
                        selectionString);

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    long[] workoutIds = new long[cursor.getCount()];

                    int i = 0;
                    // The cursor starts before the first row, so moveToNext visits each of the
                    // getCount rows and fills the array exactly.
                    while (cursor.moveToNext()) {
                        workoutIds[i++] = cursor.getLong(0);
                    }
                    return workoutIds;
                }
            } finally {
                CommonUtils.closeQuietly(cursor);
            }
        }

        return null;
    }

    private boolean havePendingDeleteOps() {
        long[] ids = getPendingDeleteOps();

        return ids != null && ids.length > 0;
    }

}
