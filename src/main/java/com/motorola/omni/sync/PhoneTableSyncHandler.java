package com.motorola.omni.sync;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.motorola.omni.Database;
import com.motorola.omni.Utils;
import com.motorola.omni.common.sync.SyncContract;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The watch's side of a table the phone pulls (WellnessDataSyncHandler, DeviceIdMapSyncHandler).
 * A status request is answered with the newest row id as key and the newest time as mark; a
 * request with the rows whose row id or time is above the requester's key or mark, as JSON in a
 * DBContent asset, and the key and mark of those rows.
 */
public class PhoneTableSyncHandler extends PhoneSyncHandler {

    private static final String TAG = PhoneTableSyncHandler.class.getSimpleName();

    private final String mId;
    private final String mTable;
    private final String mTimeColumn;

    public PhoneTableSyncHandler(Context context, GoogleApiClient apiClient, String id, String table,
            String timeColumn) {
        super(context, apiClient);
        mId = id;
        mTable = table;
        mTimeColumn = timeColumn;
    }

    @Override
    public boolean handleSyncRequest(SyncContract.SyncRequest request) {
        if (isLocalNodeId(request.getSource())) {
            return true;
        }
        long key = parseLong(request.getSyncKey());
        long mark = parseLong(request.getSyncMark());
        SyncContract.SyncResponse response = new SyncContract.SyncResponse();
        JSONArray rows = new JSONArray();
        // the row id and the time column come first, then every column of the row
        Cursor c = Database.getInstance(mContext).getReadableDatabase().query(mTable,
                new String[] { "rowid", mTimeColumn, "*" }, "rowid > ? OR " + mTimeColumn + " > ?",
                new String[] { Long.toString(key), Long.toString(mark) }, null, null, "rowid");
        try {
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 2; i < c.getColumnCount(); i++) {
                    if (c.getType(i) == Cursor.FIELD_TYPE_STRING) {
                        row.put(c.getColumnName(i), c.getString(i));
                    } else if (c.getType(i) == Cursor.FIELD_TYPE_INTEGER && !"_id".equals(c.getColumnName(i))) {
                        row.put(c.getColumnName(i), c.getLong(i));
                    } else if (c.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
                        row.put(c.getColumnName(i), c.getDouble(i));
                    }
                }
                if (!row.has("uuid")) {
                    // the sensors write no uuid; the phone merges rows by it
                    row.put("uuid", new UUID(Utils.getDeviceId(), c.getLong(0)).toString());
                }
                rows.put(row);
                key = Math.max(key, c.getLong(0));
                mark = Math.max(mark, c.getLong(1));
            }
            response.setExtras(sendRows(rows));
        } catch (JSONException e) {
            Log.e(TAG, "failed to write table content", e);
            return false;
        } finally {
            c.close();
        }
        response.setId(mId);
        response.setSyncKey(Long.toString(key));
        response.setSyncMark(Long.toString(mark));
        response.setIsUrgent(request.getIsUrgent());
        response.setDestination(request.getSource());
        return commitData(response, request.getSource());
    }

    /**
     * Returns the extras of the response: the rows in a DBContent asset.
     */
    protected Bundle sendRows(JSONArray rows) throws JSONException {
        JSONObject content = new JSONObject();
        content.put("com.motorola.omni.common.Key.DbTableContent", rows);
        Bundle extras = new Bundle();
        extras.putParcelable("com.motorola.omni.common.Asset.DBContent",
                Asset.createFromBytes(content.toString().getBytes()));
        return extras;
    }

    @Override
    public boolean handleSyncResponse(SyncContract.SyncResponse response) {
        return true;
    }

    @Override
    public boolean handleSyncDataUpdate(SyncContract.SyncDataUpdate update) {
        return true;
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
        update.setId(mId);
        Cursor c = Database.getInstance(mContext).getReadableDatabase().query(mTable,
                new String[] { "max(rowid)", "max(" + mTimeColumn + ")" }, null, null, null, null, null);
        if (c.moveToFirst()) {
            update.setSyncKey(c.getString(0));
            update.setSyncMark(c.getString(1));
        }
        c.close();
        update.setIsUrgent(statusRequest.getIsUrgent());
        update.setDestination(statusRequest.getSource());
        return commitData(update, statusRequest.getSource());
    }
}
