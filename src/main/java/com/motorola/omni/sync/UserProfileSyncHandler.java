/*
 * Synchronizes the user profile (weight, height, gender, birth year and month) between this device
 * and other wearable nodes through Data API messages. Each side keeps a sync mark in SyncDb under
 * source "all" and type "user_profile". handleSyncDataInit publishes the local mark as a data
 * update and broadcasts a sync request. A node that sees an update of type 1 with a positive mark
 * asks its sender for the profile. handleSyncRequest answers with the profile and mark, and
 * handleSyncResponse applies a received profile only when its mark is newer than the stored one.
 */
package com.motorola.omni.sync;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.motorola.omni.UserProfileService;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.sync.SyncContract;
import com.motorola.omni.common.sync.SyncDb;
import com.motorola.omni.common.sync.SyncStatus;

public class UserProfileSyncHandler extends WatchSyncHandler {

    private static final String TAG = UserProfileSyncHandler.class.getSimpleName();

    public UserProfileSyncHandler(Context context, GoogleApiClient apiClient) {
        super(context, apiClient);
    }

    @Override
    public boolean handleSyncRequest(SyncContract.SyncRequest request) {
        boolean status = true;
        // Requests carrying this node's own id are dropped and reported as success, so the handler
        // never answers itself.
        if(isLocalNodeId(request.getSource())) {
            return true;
        }
        SyncContract.SyncResponse response = new SyncContract.SyncResponse();
        response.setId("user_profile");
        // Without a profile the response is still sent, but it carries neither a sync mark nor
        // extras.
        boolean haveUserProfile = isUserProfileSet();
        if(haveUserProfile) {
            SyncDb db = SyncDb.getInstance(mContext);
            SyncStatus syncStatus = getSyncStatus(db);
            // The first mark is seeded as getNewEpochTimestamp plus DAY_IN_MILLIS (86,400,000 ms),
            // so 1,000,000 becomes 87,400,000. The status is stored below even when the mark
            // already existed.
            if(syncStatus.getDataMark() == null) {
                syncStatus.setDataMark(Long.toString(CommonUtils.getNewEpochTimestamp() + DateUtils.DAY_IN_MILLIS));
            }
            response.setSyncMark(syncStatus.getDataMark());
            response.setExtras(getUserProfile());
            // A storage failure is only logged, because status is overwritten by the send result
            // below, so the return value reflects only the send.
            status = db.storeSyncStatus(syncStatus);
            if (!status) {
                Log.e(TAG, "failed to store new sync status timestamp");
            }
        }
        response.setDestination(request.getSource());
        status = commitData(response, request.getSource());
        if(!status) {
            Log.e(TAG, "failed to send user profile to:"+request.getSource());
        }
        return status;
    }

    @Override
    public boolean handleSyncResponse(SyncContract.SyncResponse response) {
        boolean status = true;
        if(isLocalNodeId(response.getSource())) {
            return true;
        }
        long updateTime = parseLong(response.getSyncMark());
        SyncDb db = SyncDb.getInstance(mContext);
        SyncStatus syncStatus = getSyncStatus(db);
        long myUpdateTime = parseLong(syncStatus.getDataMark());
        // A strictly newer mark wins and equal marks are ignored. After applying a profile, the
        // local mark takes the peer's value, so the same response arriving again changes nothing.
        if(updateTime > myUpdateTime) {
            updateUserProfile(response.getExtras());
            syncStatus.setDataMark(Long.toString(updateTime));
            status = db.storeSyncStatus(syncStatus);
            if(!status) {
                Log.e(TAG, "failed to update local sync status");
            }
        }
        return status;
    }

    @Override
    public boolean handleSyncDataUpdate(SyncContract.SyncDataUpdate update) {
        boolean status = true;
        if(isLocalNodeId(update.getSource())) {
            return true;
        }
        // Only update type 1 with a mark above zero triggers a pull, and the request goes back to
        // the node that announced the update.
        if(update.getUpdateType() == 1) {
            long updateTime = parseLong(update.getSyncMark());
            if(updateTime > 0) {
                status = sendSyncRequest(update.getSource());
            }
        }
        return status;
    }

    @Override
    public boolean handleSyncDataInit() {
        boolean status = true;
        SyncContract.SyncStatusRequest request = new SyncContract.SyncStatusRequest();
        request.setId("user_profile");
        request.setSource("all");
        // Runs the status-request logic locally with source "all", so the stored mark is broadcast
        // as a data update to every node.
        status = handleSyncStatusRequest(request);
        if(!status) {
            Log.e(TAG, "failed to send sync status request");
        }
        // sendSyncRequest is evaluated first, so the broadcast request is sent even when the
        // status request failed. The result is true only if both succeeded.
        status = sendSyncRequest("all") && status;
        return status;
    }

    @Override
    public boolean handleSyncStatusRequest(SyncContract.SyncStatusRequest statusRequest) {
        boolean status = true;
        if(isLocalNodeId(statusRequest.getSource())) {
            return true;
        }
        SyncDb db = SyncDb.getInstance(mContext);
        SyncStatus syncStatus = getSyncStatus(db);
        SyncContract.SyncDataUpdate update = new SyncContract.SyncDataUpdate();
        update.setId("user_profile");
        // A mark is seeded only when a profile exists; otherwise the update goes out with a null
        // mark.
        if (syncStatus.getDataMark() == null) {
            if(isUserProfileSet()) {
                syncStatus.setDataMark(Long.toString(CommonUtils.getNewEpochTimestamp() + DateUtils.DAY_IN_MILLIS));
                status = db.storeSyncStatus(syncStatus);
                if (!status) {
                    Log.e(TAG, "failed to commit initial sync status to db");
                }
            }
        }
        update.setSyncMark(syncStatus.getDataMark());
        // Urgency is copied from the incoming request, and the update is addressed back to the
        // request's source.
        update.setIsUrgent(statusRequest.getIsUrgent());
        update.setDestination(statusRequest.getSource());
        status = commitData(update, statusRequest.getSource());
        if(!status) {
            Log.e(TAG, "failed to send out data update to:"+statusRequest.getSource());
        }
        return status;
    }

    private boolean sendSyncRequest(String source) {
        boolean status;
        SyncContract.SyncRequest request = new SyncContract.SyncRequest();
        request.setId("user_profile");
        // Profile requests are always urgent.
        request.setIsUrgent(true);
        request.setDestination(source);
        status = commitData(request, source);
        if(!status) {
            Log.e(TAG, "failed to send request for user profile to:"+source);
        }
        return status;
    }

    /**
     * Uses the same five keys that updateUserProfile reads back on the receiving side.
     */
    private Bundle getUserProfile() {
        Bundle data = new Bundle();
        data.putInt("weight", CommonUtils.getUserProfile(mContext, "weight"));
        data.putInt("height", CommonUtils.getUserProfile(mContext, "height"));
        data.putInt("gender", CommonUtils.getUserProfile(mContext, "gender"));
        data.putInt("year_of_birth", CommonUtils.getUserProfile(mContext, "year_of_birth"));
        data.putInt("month_of_birth", CommonUtils.getUserProfile(mContext, "month_of_birth"));
        return data;
    }

    /**
     * Returns the stored status, or a new one keyed ("all", "user_profile"). The new one is not
     * saved until storeSyncStatus is called.
     */
    private SyncStatus getSyncStatus(SyncDb db) {
        SyncStatus syncStatus = db.getSyncStatus("all", "user_profile");
        if(syncStatus == null) {
            syncStatus = new SyncStatus();
            syncStatus.setSource("all");
            syncStatus.setDataType("user_profile");
        }
        return syncStatus;
    }

    private void updateUserProfile(Bundle profile) {
        // Missing keys read as 0 through Bundle.getInt. All five values are written together, and
        // then UserProfileService is started.
        int weight = profile.getInt("weight");
        int height = profile.getInt("height");
        int gender = profile.getInt("gender");
        int dobyear = profile.getInt("year_of_birth");
        int dobmonth = profile.getInt("month_of_birth");
        CommonUtils.setUserProfile(mContext, dobyear, dobmonth, gender, height, weight);
        UserProfileService.start(mContext);
    }

    // Without a stored sync status, checks the local wearable data item for profile info.
    private boolean isUserProfileSet() {
        // Any stored sync status counts as a set profile, whatever its mark.
        boolean profileSet = true;
        SyncDb db = SyncDb.getInstance(mContext);
        SyncStatus syncStatus = db.getSyncStatus("all", "user_profile");
        if(syncStatus == null) {
            String path = "wear://local/com.motorola.omni.common.Data/UserProfileSync";
            PendingResult<DataApi.DataItemResult> pendingResult =
                    Wearable.DataApi.getDataItem(mApiClient, Uri.parse(path));
            // await blocks the calling thread until the Data API answers.
            DataApi.DataItemResult result = pendingResult.await();
            if (result != null && result.getStatus().isSuccess()) {
                DataItem item = result.getDataItem();
                if (item != null) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(item);
                    if (dataMapItem != null) {
                        // The profile counts as set only if the item exists and holds the nested
                        // UserProfileInfo map; each failed step clears the flag.
                        DataMap dataMap = dataMapItem.getDataMap().getDataMap("com.motorola.omni.common.Key.UserProfileInfo");
                        if(dataMap == null) {
                            profileSet = false;
                        }
                    } else {
                        profileSet = false;
                    }
                } else {
                    profileSet = false;
                }
            } else {
                profileSet = false;
            }
        }
        return profileSet;
    }
}
