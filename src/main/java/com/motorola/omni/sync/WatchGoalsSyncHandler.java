/*
 * Imports wellness goals sent from another node, and only until the first import succeeds. The
 * default-preferences timestamp "pref_goals_synced_from_watch" is the shared gate. While it is 0,
 * init broadcasts an urgent status request and the next qualifying data update applies its extras.
 * Request, response and status-request callbacks do nothing and return true.
 */
package com.motorola.omni.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.motorola.omni.Utils;
import com.motorola.omni.common.sync.SyncContract;

public class WatchGoalsSyncHandler extends WatchSyncHandler {

    private static final String TAG = WatchGoalsSyncHandler.class.getSimpleName();

    public WatchGoalsSyncHandler(Context context, GoogleApiClient apiClient) {
        super(context, apiClient);
    }

    @Override
    public boolean handleSyncRequest(SyncContract.SyncRequest request) {
        return true;
    }

    @Override
    public boolean handleSyncResponse(SyncContract.SyncResponse response) {
        return true;
    }

    @Override
    public boolean handleSyncDataUpdate(SyncContract.SyncDataUpdate update) {
        boolean status = true;
        // Updates from this node and updates of type 2 are skipped.
        if(!isLocalNodeId(update.getSource()) && (update.getUpdateType() != 2)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            long lastSynced = prefs.getLong("pref_goals_synced_from_watch", 0);
            // The timestamp works as a one-shot latch. After goals are applied it is non-zero, so
            // later updates are ignored; commit writes it synchronously.
            if (lastSynced == 0) {
                Utils.setWellnessGoals(mContext, update.getExtras(), false);
                prefs.edit().putLong("pref_goals_synced_from_watch", System.currentTimeMillis()).commit();
            }
        }
        return status;
    }

    @Override
    public boolean handleSyncDataInit() {
        boolean status = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        long lastSynced = prefs.getLong("pref_goals_synced_from_watch", 0);
        // Once goals have been imported, init sends nothing and returns true.
        if (lastSynced == 0) {
            SyncContract.SyncStatusRequest request = new SyncContract.SyncStatusRequest();
            request.setId("watch_goals");
            request.setIsUrgent(true);
            request.setDestination("all");
            status = commitData(request, "all");
            if (!status) {
                Log.e(TAG, "failed to send sync status request");
            }
        }
        return status;
    }

    @Override
    public boolean handleSyncStatusRequest(SyncContract.SyncStatusRequest statusRequest) {
        return true;
    }
}
