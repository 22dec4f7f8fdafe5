/*
 * Merges rows of one wellness table sent by a peer device into the local database, and asks a peer
 * for data when its announced marks run ahead of the local ones. A peer's data update is checked
 * by needSync against the local marks from getDataStatus. If the peer is ahead, a sync request
 * carrying the local mark and key goes back to it. The peer's response holds a JSON asset of rows,
 * each inserted or updated by uuid, and then the response's mark and key are stored as the node's
 * SyncStatus. Subclasses supply the table, id, log tag and the UTC timestamp rules, and
 * handleSyncDataInit starts the exchange by sending a status request to "all".
 */
package com.motorola.omni.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.motorola.omni.Database;
import com.motorola.omni.WearableInfoStore;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.sync.SyncContract;
import com.motorola.omni.common.sync.SyncDb;
import com.motorola.omni.common.sync.SyncStatus;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WellnessDataSyncHandler extends WatchSyncHandler {

    public WellnessDataSyncHandler(Context context, GoogleApiClient apiClient) {
        super(context, apiClient);
    }

    @Override
    public boolean handleSyncRequest(SyncContract.SyncRequest
                                                syncRequest) {
        // sync requests need no handling here
        return true;
    }

    @Override
    public boolean handleSyncResponse(SyncContract.SyncResponse
                                                 syncResponse) {

        if (isLocalNodeId(syncResponse.getSource())) {
            // sync'ing with ourselves, why not?
            return true;
        }

        // Stays false on a missing bundle, missing or unreadable asset, or any JSONException, and
        // turns true only once every row has been processed and the sync status handed to SyncDb.
        boolean syncStatus = false;

        Bundle responseData = syncResponse.getExtras();
        if (responseData == null) {
            Log.e(getTag(), "no data in sync response");
        } else {
            Asset asset = responseData.getParcelable("com.motorola.omni.common.Asset.DBContent");

            if (asset == null) {
                Log.e(getTag(), "no asset in response");

            } else {
                String json = readAssetAsString(asset);

                if (json == null) {
                    Log.e(getTag(), "asset couldn't be read");
                } else {
                    try {
                        // One Calendar instance is shared by the UTC conversion of every row in
                        // this response.
                        Calendar cal = Calendar.getInstance();
                        JSONObject responseJson = new JSONObject(json);

                        JSONArray tableContent =
                                responseJson.getJSONArray("com.motorola.omni.common.Key.DbTableContent");

                        for (int i = 0; i < tableContent.length(); i++) {
                            JSONObject rowContent = tableContent.getJSONObject(i);

                            JSONArray columns = rowContent.names();

                            ContentValues colContent = new ContentValues();

                            // Only "uuid" is read as a string; every other column, the named
                            // timestamp and id columns included, is read as a long. A value that
                            // cannot be read as a number throws JSONException, which abandons the
                            // rest of the response and leaves the sync status unchanged, although
                            // rows written before it stay in the table.
                            for (int j = 0; j < columns.length(); j++) {
                                String column = columns.getString(j);

                                if (column.equals("uuid")) {
                                    colContent.put(column, rowContent.getString(column));
                                } else if (column.equals("timestamp")
                                        || column.equals("last_changed")
                                        || column.equals("device_id")
                                        || column.equals("utc_timestamp")) {
                                    colContent.put(column, rowContent.getLong(column));
                                } else {
                                    colContent.put(column, rowContent.getLong(column));
                                }

                            }

                            Database localDb = Database.getInstance(mContext);

                            String uuid = colContent.getAsString("uuid");

                            // A value of -1 means no local row has this uuid, which chooses insert
                            // over update further down.
                            long localRowId = -1;

                            // The uuid is escaped with sqlEscapeString. String.valueOf turns a
                            // missing uuid into the text "null", so the lookup still runs instead
                            // of failing.
                            Cursor c = localDb.query(getTable(),
                                    new String[] { BaseColumns._ID },
                                    "uuid = " + DatabaseUtils.sqlEscapeString(String.valueOf(uuid)));

                            if (c != null) {
                                if (c.moveToFirst()) {
                                    // Only the first matching row is used, so if several rows
                                    // share the uuid, only that one is updated.
                                    localRowId = c.getLong(c.getColumnIndex(BaseColumns._ID));
                                }
                                c.close();
                            }

                            // When the peer sent no device_id, getDeviceId is asked for one by
                            // table and uuid. A result of 0 is treated as none, and the column is
                            // left out of the row.
                            if (!colContent.containsKey("device_id")) {
                                long deviceId = getDeviceId(getTable(), uuid);

                                if (deviceId != 0) {
                                    colContent.put("device_id", deviceId);
                                }
                            }

                            // Only convert if we don't already have UTC time
                            if (needUtcTime()
                                        && !colContent.containsKey("utc_timestamp")) {
                                long localTimestamp = colContent.getAsLong(
                                                                getLocalTimeColumnName());

                                long utcTimestamp = CommonUtils.convertToUtcTimestamp(cal,
                                        localTimestamp);

                                colContent.put("utc_timestamp",
                                        utcTimestamp);
                            }

                            // Upserts by uuid: a new uuid becomes an insert, and a known uuid
                            // overwrites the columns present in colContent on the matching _ID.
                            if (-1 == localRowId) {
                                localDb.insert(getTable(), colContent);
                            } else {
                                localDb.update(getTable(), colContent,
                                        BaseColumns._ID + " = " + Long.toString(localRowId));
                            }

                        }

                        // Runs only after every row was handled, so the peer's mark and key are
                        // recorded only for a fully applied response. Later needSync checks
                        // compare against them.
                        SyncDb syncDb = SyncDb.getInstance(mContext);


                        SyncStatus status = getSyncStatus(syncDb, syncResponse.getSource());

                        status.setDataMark(syncResponse.getSyncMark());
                        status.setDataKey(syncResponse.getSyncKey());

                        // A failed store is only logged, and the method still reports success.
                        if (!syncDb.storeSyncStatus(status)) {
                            Log.e(getTag(), "failed to store sync " +
                                    "status for:" + syncResponse.getSource());
                        }
                        syncStatus = true;

                    } catch (JSONException e) {
                        Log.e(getTag(), "failed to parse table content", e);
                    }
                }
            }
        }

        return syncStatus;
    }


    @Override
    public boolean handleSyncDataUpdate(SyncContract
                                                   .SyncDataUpdate dataUpdate) {

        boolean result = true;

        if (isLocalNodeId(dataUpdate.getSource())) {
            return result;
        }

        // Updates of type 2 are acknowledged and otherwise ignored. The local status built by
        // getDataStatus always uses type 1.
        if (dataUpdate.getUpdateType() == 2) {
            return result;
        }

        long remoteRowid =
                parseLong(dataUpdate.getSyncKey());
        long remoteTimestamp =
                parseLong(dataUpdate.getSyncMark());

        SyncContract.SyncDataUpdate localDataUpdate =
                getDataStatus(dataUpdate.getSource());

        // The request carries the local mark and key, not the remote ones, and goes only to the
        // node that sent the update.
        if (needSync(localDataUpdate, remoteRowid,
                remoteTimestamp)) {

            SyncContract.SyncRequest request =
                    new SyncContract.SyncRequest();

            request.setId(getId());
            request.setSyncMark(localDataUpdate.getSyncMark());
            request.setSyncKey(localDataUpdate.getSyncKey());
            request.setIsUrgent(dataUpdate.getIsUrgent());
            request.setDestination(dataUpdate.getSource());

            result = commitData(request, dataUpdate.getSource());

            if (!result) {
                Log.e(getTag(), "failed to send out" +
                        " sync request");
            }
        }

        return result;
    }


    @Override
    public boolean handleSyncDataInit() {
        // Broadcasts a status request for this subclass's id to all nodes, and returns whether
        // commitData accepted it.
        SyncContract.SyncStatusRequest request =
                new SyncContract.SyncStatusRequest();

        request.setId(getId());
        request.setDestination("all");

        boolean result = commitData(request, "all");

        if (!result) {
            Log.e(getTag(), "failed to send sync status request");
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
     * Returns the stored status for this node and id, or a new one tagged with both, so the first
     * response from an unknown node can still be stored.
     */
    private SyncStatus getSyncStatus(SyncDb syncDb, String node) {
        SyncStatus status = syncDb.getSyncStatus(node, getId());
        if (status == null) {
            status = new SyncStatus();
            status.setSource(node);
            status.setDataType(getId());
        }

        return status;
    }

    protected abstract String getTag();

    protected abstract String getId();

    protected abstract String getTable();

    protected abstract boolean needUtcTime();

    protected abstract String getLocalTimeColumnName();

    /**
     * The timestamp is checked first, and the row id only when the timestamp does not show the
     * remote side ahead. A remote value of -1 never triggers an update. Example: local mark 1000
     * and key 5, remote mark 1000 and key 7: the marks are equal, 7 > 5, so true. With a remote
     * mark of 900 and a remote key of -1, the result is false.
     */
    protected boolean needSync(SyncContract
                                         .SyncDataUpdate updateStatus,
            long remoteRowid, long remoteTimestamp) {

        boolean needUpdate = false;
        long localRowid =
                parseLong(updateStatus.getSyncKey());
        long localTimestamp =
                parseLong(updateStatus.getSyncMark());

        if (remoteTimestamp != -1
                && remoteTimestamp > localTimestamp) {
            // remote data has higher timestamp, we need to update
            needUpdate = true;
        } else if (remoteRowid != -1 && remoteRowid > localRowid) {
            // remote data has a higher row id, we need to update
            needUpdate = true;
        }

        return needUpdate;
    }

    /**
     * Builds a type 1 update holding the stored mark and key for the node. With no stored status,
     * the node's lastSyncTime becomes the mark and the key stays unset. With neither source, both
     * stay unset.
     */
    protected SyncContract.SyncDataUpdate getDataStatus(String node) {
        SyncContract.SyncDataUpdate update =
                new SyncContract.SyncDataUpdate();
        update.setId(getId());

        update.setUpdateType(1);

        SyncDb syncDb = SyncDb.getInstance(mContext);
        SyncStatus syncStatus =
                syncDb.getSyncStatus(node, getId());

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
