/*
 * Keeps the device_id_mapping table in step with other nodes. On init it broadcasts a status
 * request to all nodes, and a type-1 update from a remote node makes it send that node an urgent
 * sync request. A sync response carries the table as a JSON asset, which handleSyncResponse merges
 * into the local database before recording the response's sync mark and key for that source in
 * SyncDb. Incoming sync requests and status requests are acknowledged with true and otherwise
 * ignored.
 */
package com.motorola.omni.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.motorola.omni.Database;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.sync.SyncContract;
import com.motorola.omni.common.sync.SyncDb;
import com.motorola.omni.common.sync.SyncStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceIdMapSyncHandler extends WatchSyncHandler {

    private static final String TAG = DeviceIdMapSyncHandler.class.getSimpleName();

    public DeviceIdMapSyncHandler(Context context, GoogleApiClient apiClient) {
        super(context, apiClient);
    }

    @Override
    public boolean handleSyncRequest(final SyncContract.SyncRequest syncRequest) {
        return true;
    }

    @Override
    public boolean handleSyncResponse(SyncContract.SyncResponse syncResponse) {
        boolean status = false;
        Bundle data = syncResponse.getExtras();
        if (data != null) {
            // A missing link anywhere in this chain (extras, asset or readable content) is logged
            // and makes the method return false without touching either database.
            Asset asset = data.getParcelable("com.motorola.omni.common.Asset.DBContent");
            if (asset != null) {
                String dbContent = readAssetAsString(asset);
                if (dbContent != null) {
                    try {
                        JSONObject json = new JSONObject(dbContent);
                        JSONArray records = json
                                .getJSONArray("com.motorola.omni.common.Key.DbTableContent");
                        for (int j = 0; j < records.length(); j++) {
                            JSONObject record = records.getJSONObject(j);
                            JSONArray names = record.names();
                            ContentValues values = new ContentValues();
                            // Only bt_mac_address and device_serial_number are copied, both read
                            // as longs; any other column in the record is dropped.
                            for (int k = 0; k < names.length(); k++) {
                                String name = names.getString(k);
                                switch (name) {
                                    case "bt_mac_address":
                                    case "device_serial_number":
                                        values.put(name, record.getLong(name));
                                        break;
                                }
                            }
                            Database db = Database.getInstance(mContext);
                            // Duplicates are detected by serial number alone, and each insert
                            // happens before the next record is checked. Example: records {serial
                            // 5, mac 7} then {serial 5, mac 9} on an empty table insert only the
                            // first, so mac 9 is never written.
                            if (!isDeviceIdPresent(db, values)) {
                                db.insert("device_id_mapping", values);
                            }
                        }
                        // Sync status is stored only after every record has been processed. A
                        // JSONException part way through leaves the earlier inserts in place,
                        // records no mark or key, and returns false.
                        SyncDb syncDb = SyncDb.getInstance(mContext);
                        SyncStatus syncStatus = getSyncStatus(syncDb, syncResponse.getSource());
                        syncStatus.setDataMark(syncResponse.getSyncMark());
                        syncStatus.setDataKey(syncResponse.getSyncKey());
                        boolean stat = syncDb.storeSyncStatus(syncStatus);
                        if (!stat) {
                            Log.e(TAG, "failed to store sync status for:" + syncResponse.getSource());
                        }
                        // A failure to store the sync status is only logged; the response still
                        // counts as handled.
                        status = true;
                    } catch (JSONException e) {
                        Log.e(TAG, "failed to parse table content", e);
                    }
                } else {
                    Log.e(TAG, "asset couldn't be read");
                }
            } else {
                Log.e(TAG, "no asset in response");
            }
        } else {
            Log.e(TAG, "no data in sync response");
        }

        return status;
    }

    @Override
    public boolean handleSyncDataUpdate(SyncContract.SyncDataUpdate syncDataUpdate) {
        boolean status;
        // Updates from this node itself, and remote updates of any type other than 1, are accepted
        // without action. A type-1 update from a remote node pulls the table from that node, and
        // the result is whether the request was sent.
        if (isLocalNodeId(syncDataUpdate.getSource())) {
            status = true;
        } else {
            status = true;
            if (syncDataUpdate.getUpdateType() == 1) {
                status = sendSyncRequest(syncDataUpdate.getSource());
            }
        }
        return status;
    }

    @Override
    public boolean handleSyncDataInit() {
        SyncContract.SyncStatusRequest statusRequest = new SyncContract.SyncStatusRequest();
        statusRequest.setId("device_id_map");
        statusRequest.setDestination("all");
        boolean status = commitData(statusRequest, "all");
        if (!status) {
            Log.e(TAG, "sync data init, failed to send status request");
        }
        return status;
    }

    @Override
    public boolean handleSyncStatusRequest(final SyncContract.SyncStatusRequest syncStatusRequest) {
        return true;
    }

    private boolean isDeviceIdPresent(final Database db, final ContentValues data) {
        boolean deviceIdPresent = false;
        // Scans the stored serial numbers one by one and stops at the first equal one; the cursor
        // is closed after the scan whether or not a match was found.
        Cursor cursor = db.query("device_id_mapping",
                new String[]{"device_serial_number"}, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                long deviceSerialId = cursor.getLong(cursor
                        .getColumnIndex("device_serial_number"));
                if (deviceSerialId == data.getAsLong("device_serial_number")) {
                    deviceIdPresent = true;
                    break;
                }
            } while (cursor.moveToNext());
        }
        CommonUtils.closeQuietly(cursor);
        return deviceIdPresent;
    }

    private boolean sendSyncRequest(final String source) {
        SyncContract.SyncRequest syncRequest = new SyncContract.SyncRequest();
        syncRequest.setId("device_id_map");
        // The request is marked urgent and addressed only to the node that announced the update.
        syncRequest.setIsUrgent(true);
        syncRequest.setDestination(source);
        boolean status = commitData(syncRequest, source);
        if (!status) {
            Log.e(TAG, "failed to send request for device id map to:" + source);
        }
        return status;
    }

    private SyncStatus getSyncStatus(final SyncDb db, final String source) {
        // Sync status is tracked per source node for the device_id_map type. A node seen for the
        // first time gets a fresh record with that source and type, which is persisted only when
        // the caller stores it.
        SyncStatus syncStatus = db.getSyncStatus(source, "device_id_map");
        if (syncStatus == null) {
            syncStatus = new SyncStatus();
            syncStatus.setSource(source);
            syncStatus.setDataType("device_id_map");
        }
        return syncStatus;
    }
}
