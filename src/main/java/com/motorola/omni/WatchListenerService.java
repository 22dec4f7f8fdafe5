/*
 * Receives data-item and message events from the Wearable layer and turns each one into a local
 * action. Setting items go to SettingsManager, check-in items go out as a broadcast limited to
 * this package, debug logs and debug messages go to FeedbackManager, and workout, sync and
 * identity items become explicit intents to WatchSyncService. Items whose URI host is "cloud" are
 * skipped. The sync-protocol paths are handled only when WatchSyncHandler does not report the
 * item's host as the locally cached node id. Deleted items matter only for the SyncIdentity path.
 */
package com.motorola.omni;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.motorola.omni.common.sync.SyncContract;
import com.motorola.omni.debug.FeedbackManager;
import com.motorola.omni.sync.WatchSyncHandler;

import java.util.List;

/**
 * handles incoming events from wearable
 */
public class WatchListenerService extends WearableListenerService {

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // freezeIterable copies each event into a plain list so the loop does not depend on the
        // live DataEventBuffer.
        List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);

        for (DataEvent dataEvent : events) {
            int type = dataEvent.getType();
            DataItem dataItem = dataEvent.getDataItem();
            Uri uri = dataItem.getUri();

            final String path = uri.getPath();

            if ("cloud".equals(uri.getHost())) {
                // for now, ignore any data from the cloud
                Log.e("WatchListenerSrvc", "ignoring cloud node data");
                // continue skips both the changed and the deleted handling for this item.
                continue;
            }

            // Branch order matters because matching is by prefix. The Setting, CheckInSync, debug
            // and SyncWorkout paths are handled whatever node wrote them, and only the remaining
            // paths go through the local-node check below.
            if (type == DataEvent.TYPE_CHANGED) {
                if (path.startsWith("/com.motorola.omni.common.Data/Setting")) {
                    // The last path segment is also the key looked up in the DataMap. For example,
                    // a path ending in "/Setting/PreferredMetric" reads the value stored under
                    // "PreferredMetric".
                    String key = uri.getLastPathSegment();

                    DataMapItem dmItem = DataMapItem.fromDataItem(dataItem);
                    DataMap dataMap = dmItem.getDataMap();
                    // The value is fetched as a plain Object so that SettingsManager receives
                    // whatever type the watch stored.
                    Object value = dataMap.get(key);

                    SettingsManager sm = SettingsManager.getInstance();
                    sm.onSettingSync(this, key, value);

                    // PreferredMetric is the only setting that also triggers Utils.onFocusUpdated,
                    // and that call runs after the value has been synced.
                    if ("PreferredMetric".equals(key)) {
                        Utils.onFocusUpdated(this);
                    }
                } else if (path.startsWith("/com.motorola.omni.common.Data/CheckInSync")) {
                    DataMapItem dmItem = DataMapItem.fromDataItem(dataItem);
                    DataMap dataMap = dmItem.getDataMap();

                    Intent intent = new Intent();
                    intent.setAction("com.motorola.motobody.APPS.CHECKIN_V1");
                    // The DataMap travels as bytes, and a receiver can rebuild it with
                    // DataMap.fromByteArray.
                    intent.putExtra("CheckInDataMap", dataMap.toByteArray());
                    // setPackage limits delivery of the broadcast to receivers in this app's own
                    // package.
                    intent.setPackage(getPackageName());

                    sendBroadcast(intent);
                } else if (path.startsWith("/com.motorola.omni.common.Data/debug/WorkoutLog")) {
                    // The type passed here is always TYPE_CHANGED, because this call sits inside
                    // the changed branch.
                    handleDebugDataItem(uri, dataItem, type);
                } else if (path.startsWith("/com.motorola.omni.common.Data/SyncWorkout/")) {
                    handleWorkoutUpdate(dataItem);
                } else {
                    String host = uri.getHost();
                    // The URI host is the id of the node that wrote the item. It is compared with
                    // the cached local node id to decide whether the sync paths below run.
                    boolean isLocalNodeId = WatchSyncHandler.isLocalCachedNodeId(this, host);

                    if (!isLocalNodeId) {
                        if (path.startsWith("/com.motorola.omni.common.Data/SyncStatusRequest/")) {
                            handleSyncStatusRequest(dataEvent);
                        } else if (path.startsWith("/com.motorola.omni.common.Data/SyncDataUpdated/")) {
                            handleSyncDataUpdate(dataEvent);
                        } else if (path.startsWith("/com.motorola.omni.common.Data/SyncRequest/")) {
                            handleSyncRequest(dataEvent);
                        } else if (path.startsWith("/com.motorola.omni.common.Data/SyncResponse/")) {
                            handleSyncResponse(dataEvent);
                        } else if (path.startsWith("/com.motorola.omni.common.Data/SyncIdentity")) {
                            handleIdentityChange(dataEvent, false);
                        }
                    }
                }
            } else if (type == DataEvent.TYPE_DELETED) {
                // On deletion only SyncIdentity is acted on. Deleted settings, workouts and other
                // sync items fall through with no effect.
                if (path.startsWith("/com.motorola.omni.common.Data/SyncIdentity")) {
                    handleIdentityChange(dataEvent, true);
                }
            }
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // The payload is decoded into a DataMap for every message, but only the debug case reads
        // it. Paths not listed in the switch are ignored.
        DataMap dataMap = DataMap.fromByteArray(messageEvent.getData());

        switch(messageEvent.getPath()) {
            case "/com.motorola.omni.common.Message/GetLocSettingReq":
                fetchLocSettings();
                break;
            case "/com.motorola.omni.common.Message/GetPhoneAppInfoReq":
                sendPhoneAppInfo();
                break;
            case "/com.motorola.omni.common.Message/DebugInfoRequestResponse":
                handleDebugMessage(dataMap);
                break;
        }
    }

    private void fetchLocSettings() {
        // The value -1 stays in place when LOCATION_MODE cannot be read, so WatchSyncService still
        // gets an intent in that case, carrying -1.
        int setting = -1;
        try {
            setting = Settings.Secure.getInt(this.getContentResolver(),
                    Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(this, WatchSyncService.class);
        intent.setAction("com.motorola.omni.WatchSyncService.Action.GetLocSettings");
        intent.putExtra("com.motorola.omni.WatchSyncService.Extra.Data", setting);
        startService(intent);

    }

    /**
     * Starts WatchSyncService with only an action and no extras.
     */
    private void sendPhoneAppInfo() {
        Intent intent = new Intent(this, WatchSyncService.class);
        intent.setAction("com.motorola.omni.PhoneSyncService.Action.PhoneAppAvailable");
        startService(intent);
    }

    private void handleIdentityChange(DataEvent dataEvent, boolean isDeleted) {

        DataItem dataItem = dataEvent.getDataItem();
        Uri uri = dataItem.getUri();

        // Builds the same SyncDataUpdate shape the watch sends, with id "identity", the writing
        // node as source and destination "all". It reuses the DataSyncUpdate action, but unlike
        // handleSyncDataUpdate it attaches no Extra.Data.
        SyncContract.SyncDataUpdate syncUpdate = new SyncContract.SyncDataUpdate();
        syncUpdate.setId("identity");
        syncUpdate.setSource(uri.getHost());
        // update type: 2 = deleted, 1 = changed
        syncUpdate.setUpdateType((isDeleted ? 2 : 1));
        syncUpdate.setDestination("all");

        Intent intent = new Intent(this, WatchSyncService.class);
        intent.setAction("com.motorola.omni.WatchSyncService.Action.DataSyncUpdate");
        intent.putExtra("com.motorola.omni.WatchSyncService.Extra.SyncUpdates", syncUpdate.getAsBundle());
        startService(intent);
    }

    private void handleDebugMessage(DataMap dataMap) {
        final FeedbackManager fm = FeedbackManager.getInstance(this);

        String msgId = dataMap.getString("com.motorola.omni.common.Key.DebugInfoId");

        // Dispatches on the debug info id. Ids not listed here are ignored, and PROPERTIES is the
        // last case, so it needs no break.
        switch (msgId) {
            case "WORKOUT_COMPLETE":
                fm.handleWorkoutCompleted(dataMap.getString("response.deviceId"),
                        dataMap.getString("workout.id"),
                        dataMap.getLong("workout.time"),
                        dataMap.getString("response.stats"));
                break;
            case "CHARGE_STATUS":
                // DataMap.getBoolean returns false when the key is absent, so a message without
                // "charging.state" is reported as discharging.
                boolean charging = dataMap.getBoolean("charging.state");
                if (charging) {
                    fm.handleWearableCharging(dataMap.getString("response.deviceId"));
                } else {
                    fm.handleWearableDischarging(dataMap.getString("response.deviceId"));
                }
                break;
            case "STATS":
                fm.handleWorkoutStats(dataMap.getString("response.deviceId"),
                        dataMap.getString("workout.id"),
                        dataMap.getString("response.stats"));
                break;
            case "PROPERTIES":
                fm.handleWearableProperties(dataMap.getString("response.properties"));
        }
    }

    private void handleDebugDataItem(Uri uri, DataItem dataItem, int type) {
        if (type == DataEvent.TYPE_CHANGED) {
            // The workout id comes from the URI's last segment. For example,
            // ".../debug/WorkoutLog/abc" gives "abc".
            String workoutId = uri.getLastPathSegment();
            DataMapItem dmItem = DataMapItem.fromDataItem(dataItem);
            DataMap dataMap = dmItem.getDataMap();
            Asset asset = dataMap.getAsset("com.motorola.omni.common.Asset.WorkoutLog");
            String wearableId = dataMap.getString("response.deviceId");

            FeedbackManager fm = FeedbackManager.getInstance(this);
            // The Asset is handed on as-is and is not opened here.
            fm.handleWorkoutLogs(wearableId, workoutId, asset);
        }
    }

    private void handleWorkoutUpdate(DataItem dataItem) {
        Uri uri = dataItem.getUri();
        DataMapItem dmItem = DataMapItem.fromDataItem(dataItem);
        DataMap dataMap = dmItem.getDataMap();

        // Reads seven optional assets. DataMap.getAsset returns null for any key that is absent,
        // so that extra is simply null.
        Asset dbData = dataMap.getAsset("com.motorola.omni.common.Asset.DBContent");
        Asset plotCal = dataMap.getAsset("com.motorola.omni.common.Asset.PlotCal");
        Asset plotHR = dataMap.getAsset("com.motorola.omni.common.Asset.PlotHR");
        Asset plotDist = dataMap.getAsset("com.motorola.omni.common.Asset.PlotDist");
        Asset plotSteps = dataMap.getAsset("com.motorola.omni.common.Asset.PlotSteps");
        Asset plotPace = dataMap.getAsset("com.motorola.omni.common.Asset.PlotPace");
        Asset gpsPoints = dataMap.getAsset("com.motorola.omni.common.Asset.GPSPoints");

        Intent intent = new Intent(this, WatchSyncService.class);
        intent.setAction("com.motorola.omni.WatchSyncService.Action.IncomingWorkoutSync");
        intent.putExtra("com.motorola.omni.WatchSyncService.Extra.Data", dbData);
        intent.putExtra("com.motorola.omni.WatchSyncService.Extra.PlotCal", plotCal);
        intent.putExtra("com.motorola.omni.WatchSyncService.Extra.PlotHR", plotHR);
        intent.putExtra("com.motorola.omni.WatchSyncService.Extra.PlotDist", plotDist);
        intent.putExtra("com.motorola.omni.WatchSyncService.Extra.PlotSteps", plotSteps);
        intent.putExtra("com.motorola.omni.WatchSyncService.Extra.PlotPace", plotPace);
        intent.putExtra("com.motorola.omni.WatchSyncService.Extra.GPSPoints", gpsPoints);
        // The writing node's id goes with the assets so the service knows which watch the workout
        // came from.
        intent.putExtra("com.motorola.omni.WatchSyncService.Extra.NodeId", uri.getHost());
        startService(intent);
    }

    private void handleSyncStatusRequest(DataEvent dataEvent) {
        SyncContract.SyncStatusRequest statusRequest = readSyncStatusRequest(dataEvent);

        Intent intent = new Intent(this, WatchSyncService.class);
        intent.setAction("com.motorola.omni.WatchSyncService.Action.DataSyncStatusRequest");
        // A status request carries no extras bundle, unlike the other three sync handlers.
        intent.putExtra("com.motorola.omni.WatchSyncService.Extra.SyncStatusRequests", statusRequest.getAsBundle());
        startService(intent);
    }

    private void handleSyncDataUpdate(DataEvent dataEvent) {
        SyncContract.SyncDataUpdate syncDataUpdate = readSyncDataUpdate(dataEvent);

        Intent intent = new Intent(this, WatchSyncService.class);
        intent.setAction("com.motorola.omni.WatchSyncService.Action.DataSyncUpdate");
        intent.putExtra("com.motorola.omni.WatchSyncService.Extra.SyncUpdates", syncDataUpdate.getAsBundle());
        // The extras may be null when the watch sent no SyncExtras map (see readDataFromEvent).
        intent.putExtra("com.motorola.omni.WatchSyncService.Extra.Data", syncDataUpdate.getExtras());
        startService(intent);
    }

    private void handleSyncRequest(DataEvent dataEvent) {
        SyncContract.SyncRequest syncRequest = readSyncRequest(dataEvent);

        Intent intent = new Intent(this, WatchSyncService.class);
        intent.setAction("com.motorola.omni.WatchSyncService.Action.DataSyncRequest");
        intent.putExtra("com.motorola.omni.WatchSyncService.Extra.SyncRequests", syncRequest.getAsBundle());
        intent.putExtra("com.motorola.omni.WatchSyncService.Extra.Data", syncRequest.getExtras());
        startService(intent);
    }

    private void handleSyncResponse(DataEvent dataEvent) {
        SyncContract.SyncResponse syncResponse = readSyncResponse(dataEvent);
        Intent intent = new Intent(this, WatchSyncService.class);
        intent.setAction("com.motorola.omni.WatchSyncService.Action.DataSyncResponse");
        intent.putExtra("com.motorola.omni.WatchSyncService.Extra.SyncResponses", syncResponse.getAsBundle());
        intent.putExtra("com.motorola.omni.WatchSyncService.Extra.Data", syncResponse.getExtras());
        startService(intent);
    }

    private SyncContract.SyncRequest readSyncRequest(DataEvent dataEvent) {
        SyncContract.SyncRequest syncRequest = new SyncContract.SyncRequest();
        readDataFromEvent(dataEvent, syncRequest);
        return syncRequest;
    }

    private SyncContract.SyncResponse readSyncResponse(DataEvent dataEvent) {
        SyncContract.SyncResponse syncResponse = new SyncContract.SyncResponse();
        readDataFromEvent(dataEvent, syncResponse);
        return syncResponse;
    }

    private SyncContract.SyncDataUpdate readSyncDataUpdate(DataEvent dataEvent) {
        SyncContract.SyncDataUpdate syncDataUpdate = new SyncContract.SyncDataUpdate();
        readDataFromEvent(dataEvent, syncDataUpdate);
        // Encodes 1 for changed and 2 otherwise, matching the encoding used in
        // handleIdentityChange.
        syncDataUpdate.setUpdateType(dataEvent.getType() == DataEvent.TYPE_CHANGED ?
                1 :
                2);
        return syncDataUpdate;
    }

    private SyncContract.SyncStatusRequest readSyncStatusRequest(DataEvent dataEvent) {
        SyncContract.SyncStatusRequest statusRequest = new SyncContract.SyncStatusRequest();
        readDataFromEvent(dataEvent, statusRequest);
        return statusRequest;
    }

    /**
     * Fills any SyncParams subtype from the item's DataMap. The nested map under the SyncData key
     * supplies the fields through cloneFrom, and the optional SyncExtras map becomes the extras
     * bundle.
     */
    private void readDataFromEvent(DataEvent dataEvent, SyncContract.SyncParams syncParams) {
        DataItem item = dataEvent.getDataItem();
        Uri uri = item.getUri();
        String source = uri.getHost();
        DataMapItem dataMapItem = DataMapItem.fromDataItem(item);
        DataMap dataMap = dataMapItem.getDataMap();
        DataMap syncData = dataMap.getDataMap("com.motorola.omni.common.Key.SyncData");
        DataMap extras = dataMap.getDataMap("com.motorola.omni.common.Key.SyncExtras");
        syncParams.cloneFrom(syncData.toBundle());
        // setSource runs after cloneFrom, so the params end up holding the URI host as their
        // source.
        syncParams.setSource(source);
        syncParams.setExtras(extras == null? null : extras.toBundle());
    }
}
