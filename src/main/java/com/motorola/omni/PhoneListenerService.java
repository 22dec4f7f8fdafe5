/*
 * Receives Wearable messages and data item events from other nodes and routes them to local
 * components. onMessageReceived switches on the message path to refresh steps, start the sensor
 * service, store the location setting or answer debug requests, then marks the phone as available
 * when the path is on the phone path list. onDataChanged applies synced settings and turns sync
 * data items into PhoneSyncService intents. Each of those handlers reads the item into a
 * SyncContract object whose source is the URI host. Identity items are the only ones acted on when
 * deleted.
 */
package com.motorola.omni;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.motorola.omni.common.sync.SyncContract;
import com.motorola.omni.debug.LogManager;
import com.motorola.omni.debug.LoggerService;
import com.motorola.omni.fitness.GpsLocationUtils;
import com.motorola.omni.fitness.WorkoutManager;
import com.motorola.omni.sync.PhoneSyncHandler;

import java.util.List;

public class PhoneListenerService extends WearableListenerService {

    private static final String LOGTAG = PhoneListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Each case matches a full path exactly; any other path passes through the switch without
        // action.
        String path = messageEvent.getPath();

        switch (path) {
            case "/com.motorola.omni.common.Message/LiveDBUpdateRequest": {
                //Get all steps from phone
                Intent wellnessServiceIntent = new Intent(WellnessService.ACTION_UPDATE_STEPS);
                // Sent through LocalBroadcastManager, so only receivers inside this app's process
                // see the request.
                LocalBroadcastManager.getInstance(this).sendBroadcast(wellnessServiceIntent);
            }
            break;
            case "/com.motorola.omni.common.Message/StartSensorListener": {
                //Start up sensor listener service, phone is now available, should be ready.
                if (!WellnessService.isRunning()) {
                    // Started only when it is not already running, so repeated messages do not
                    // start it again.
                    WellnessService.start(this);
                }
            }
            break;
            case "/com.motorola.omni.common.Message/GetLocSettingResp": {
                DataMap extras = DataMap.fromByteArray(messageEvent.getData());
                // Reads -1 when the key is missing, and that value is passed on unchanged.
                int locSetting = extras.getInt("com.motorola.omni.common.Key.LocSettings", -1);
                GpsLocationUtils.getInstance().setLocSetting(locSetting);
            }
            break;
            case "/com.motorola.omni.common.Message/DebugInfoRequestResponse": {
                handleDebugMessage(messageEvent.getSourceNodeId(), messageEvent.getData());
            }
            break;
        }

        // Runs after the switch for every message; GetPhoneAppInfoResp has no case above but still
        // counts as contact from the phone.
        if (isMessageFromPhone(messageEvent)) {
            AppCheckService.updatePhoneAvailability(getApplicationContext(), true);
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // The buffer's events are frozen into a list so they stay usable while each one is
        // handled.
        List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);

        for (DataEvent event : events) {
            int eventType = event.getType();
            DataItem dataItem = event.getDataItem();
            Uri uri = dataItem.getUri();
            String path = uri.getPath();

            // React to sync-specific data, otherwise ignore
            if ("cloud".equals(uri.getHost())) {
                Log.e(LOGTAG, "ignoring cloud node data");
            } else if (eventType == DataEvent.TYPE_CHANGED) {
                if (path.startsWith("/com.motorola.omni.common.Data/Setting")) {
                    // A setting item stores its value under a key equal to the last path segment;
                    // for example, a path ending in /WorkoutAutoPauseOn is read with key
                    // WorkoutAutoPauseOn.
                    String key = uri.getLastPathSegment();
                    DataMapItem dmItem = DataMapItem.fromDataItem(dataItem);
                    DataMap dataMap = dmItem.getDataMap();
                    Object settingValue = dataMap.get(key);
                    // A missing value skips both SettingsManager and the reactive handling.
                    if (settingValue != null) {
                        SettingsManager sm = SettingsManager.getInstance();
                        sm.onSettingSync(PhoneListenerService.this, key, settingValue);

                        // Runs only after SettingsManager.onSettingSync has been given the same
                        // key and value.
                        handleSettingChanged(key, settingValue);
                    }
                } else {
                    String host = uri.getHost();
                    // only respond to messages originating from other nodes (not locally cached objects)
                    if (!PhoneSyncHandler.isLocalCachedNodeId(PhoneListenerService.this, host)) {
                        // Prefixes are tested in this order and the first match wins; a changed
                        // item that matches none of them is ignored.
                        if (path.startsWith("/com.motorola.omni.common.Data/SyncStatusRequest/")) {
                            handleSyncStatusRequest(event);
                        } else if (path.startsWith("/com.motorola.omni.common.Data/SyncDataUpdated/")) {
                            handleSyncDataUpdate(event);
                        } else if (path.startsWith("/com.motorola.omni.common.Data/SyncRequest/")) {
                            handleSyncRequest(event);
                        } else if (path.startsWith("/com.motorola.omni.common.Data/SyncResponse/")) {
                            handleSyncResponse(event);
                        } else if (path.startsWith("/com.motorola.omni.common.Data/SyncIdentity")) {
                            handleIdentityChange(event, false);
                        }
                    }
                }
            } else if (eventType == DataEvent.TYPE_DELETED) {
                // Deletions on any other path are ignored.
                if (path.startsWith("/com.motorola.omni.common.Data/SyncIdentity")) {
                    handleIdentityChange(event, true);
                }
            }
        }
    }

    /**
     * Reads the item into a status request and hands it to PhoneSyncService as a bundle; the
     * processing continues in that service.
     */
    private void handleSyncStatusRequest(DataEvent event) {
        Intent intent = null;
        SyncContract.SyncStatusRequest statusRequest = readSyncStatusRequest(event);
        intent = new Intent(this, PhoneSyncService.class);
        intent.setAction("com.motorola.omni.PhoneSyncService.Action.DataSyncStatusRequest");
        intent.putExtra("com.motorola.omni.PhoneSyncService.Extra.SyncStatusRequests", statusRequest.getAsBundle());
        startService(intent);
    }

    /**
     * Forwards the update's own fields and its extras bundle, which is null when the item carried
     * no extras.
     */
    private void handleSyncDataUpdate(DataEvent event) {
        Intent intent;
        SyncContract.SyncDataUpdate syncUpdate = readSyncDataUpdate(event);
        intent = new Intent(this, PhoneSyncService.class);
        intent.setAction("com.motorola.omni.PhoneSyncService.Action.DataSyncUpdate");
        intent.putExtra("com.motorola.omni.PhoneSyncService.Extra.SyncUpdates", syncUpdate.getAsBundle());
        intent.putExtra("com.motorola.omni.PhoneSyncService.Extra.Data", syncUpdate.getExtras());
        startService(intent);
    }

    /**
     * Same route as the other sync handlers, using the request action and extras key.
     */
    private void handleSyncRequest(DataEvent event) {
        Intent intent;
        SyncContract.SyncRequest syncRequest = readSyncRequest(event);
        intent = new Intent(this, PhoneSyncService.class);
        intent.setAction("com.motorola.omni.PhoneSyncService.Action.DataSyncRequest");
        intent.putExtra("com.motorola.omni.PhoneSyncService.Extra.SyncRequests", syncRequest.getAsBundle());
        intent.putExtra("com.motorola.omni.PhoneSyncService.Extra.Data", syncRequest.getExtras());
        startService(intent);
    }

    /**
     * Same route as the other sync handlers, using the response action and extras key.
     */
    private void handleSyncResponse(DataEvent event) {
        Intent intent;
        SyncContract.SyncResponse syncResponse = readSyncResponse(event);
        intent = new Intent(this, PhoneSyncService.class);
        intent.setAction("com.motorola.omni.PhoneSyncService.Action.DataSyncResponse");
        intent.putExtra("com.motorola.omni.PhoneSyncService.Extra.SyncResponses", syncResponse.getAsBundle());
        intent.putExtra("com.motorola.omni.PhoneSyncService.Extra.Data", syncResponse.getExtras());
        startService(intent);
    }

    /**
     * Built from the URI alone, without reading the item's data map, so the same code serves
     * changed and deleted identity items; no extras are attached.
     */
    private void handleIdentityChange(DataEvent event, boolean deleted) {
        Intent intent;
        DataItem dataItem = event.getDataItem();
        Uri uri = dataItem.getUri();

        SyncContract.SyncDataUpdate syncUpdate = new SyncContract.SyncDataUpdate();
        syncUpdate.setId("identity");
        // the source of the sync update is the peer node id
        syncUpdate.setSource(uri.getHost());

        // 2 marks a deleted identity, 1 an updated one
        syncUpdate.setUpdateType(deleted ? 2 : 1);
        syncUpdate.setDestination("all");

        intent = new Intent(this, PhoneSyncService.class);
        intent.setAction("com.motorola.omni.PhoneSyncService.Action.DataSyncUpdate");
        intent.putExtra("com.motorola.omni.PhoneSyncService.Extra.SyncUpdates", syncUpdate.getAsBundle());
        startService(intent);
    }

    private void handleDebugMessage(String source, byte[] messageData) {
        LogManager mgr = LogManager.getInstance(this);
        DataMap extras = DataMap.fromByteArray(messageData);
        String msgId = extras.getString("com.motorola.omni.common.Key.DebugInfoId");
        // Unknown ids do nothing. Stats and log requests also carry a workout id, and each request
        // is answered to the node id it came from.
        switch (msgId) {
            case "GET_PROPERTIES":
                mgr.syncProperties(source);
                break;
            case "GET_STATS":
                mgr.syncStats(source, extras.getString("workout.id"));
                break;
            case "GET_LOGS":
                mgr.syncLogs(source, extras.getString("workout.id"));
                break;
            case "ENABLE_FEEDBACK":
                mgr.setLoggingEnabled(extras.getBoolean("feedback.enable"));
                break;
        }
    }

    private void handleSettingChanged(String key, Object value) {
        // only enable reactive handling for specific settings
        if ("WorkoutFeedbackEnabled".equals(key)) {
            Boolean enabled = (Boolean)value;
            if (enabled != null) {
                LoggerService.handleFeedbackSettingChange(this, enabled);
            }
        } else if ("GoogleFitUploadEnabled".equals(key)) {
            Boolean initialEnabled = (Boolean) value;
            // Only a true value starts step recording; false does nothing here.
            if (initialEnabled != null && initialEnabled) {
                GoogleFitUploadService.startRecordingSteps(getApplicationContext());
            }
        } else if ("WorkoutAutoPauseOn".equals(key)) {
            Boolean autopauseon = (Boolean) value;
            // Both true and false are passed on to the workout manager.
            if (autopauseon != null) {
                WorkoutManager manager = WorkoutManager.getInstance(this);
                manager.setWorkoutAutoPauseEnabled(autopauseon);
            }
        }
    }

    /**
     * Paths treated as coming from the phone; a match marks the phone as available.
     */
    private boolean isMessageFromPhone(MessageEvent messageEvent) {
        switch (messageEvent.getPath()) {
            case "/com.motorola.omni.common.Message/LiveDBUpdateRequest":
            case "/com.motorola.omni.common.Message/StartSensorListener":
            case "/com.motorola.omni.common.Message/GetLocSettingResp":
            case "/com.motorola.omni.common.Message/GetPhoneAppInfoResp":
            case "/com.motorola.omni.common.Message/DebugInfoRequestResponse":
                return true;
            default:
                return false;
        }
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
        // Only TYPE_CHANGED events reach this method, so the type set here is always 1; 2 marks a
        // deletion, as in handleIdentityChange.
        int updateType = dataEvent.getType() == DataEvent.TYPE_CHANGED ? 1 : 2;
        syncDataUpdate.setUpdateType(updateType);
        return syncDataUpdate;
    }

    private SyncContract.SyncStatusRequest readSyncStatusRequest(DataEvent dataEvent) {
        SyncContract.SyncStatusRequest syncStatusRequest = new SyncContract.SyncStatusRequest();
        readDataFromEvent(dataEvent, syncStatusRequest);
        return syncStatusRequest;
    }

    /**
     * Shared by all four readers: the common fields come from the SyncData map, and the optional
     * extras come from SyncExtras and become null when that map is absent.
     */
    private void readDataFromEvent(DataEvent dataEvent, SyncContract.SyncParams params) {
        DataItem dataItem = dataEvent.getDataItem();
        Uri uri = dataItem.getUri();
        // the uri host identifies the node this data originated from
        String src = uri.getHost();
        DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
        DataMap dataMap = dataMapItem.getDataMap();
        DataMap paramsMap = dataMap.getDataMap("com.motorola.omni.common.Key.SyncData");
        DataMap extrasMap = dataMap.getDataMap("com.motorola.omni.common.Key.SyncExtras");
        params.cloneFrom(paramsMap.toBundle());
        // Applied after cloneFrom, so the URI host, not the cloned bundle, sets the source.
        params.setSource(src);
        params.setExtras(extrasMap != null ? extrasMap.toBundle():null);
    }
}
