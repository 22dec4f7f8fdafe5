/*
 * Keeps the list of configured wearables as a JSON array string in the private SharedPreferences
 * file "wearable_preferences", and reads a list of per-node sync statuses from the same file.
 * Every query re-reads and re-parses the stored string. Callers therefore get fresh objects each
 * time, and changing them has no effect until they are passed to storeWearableInfo. Entries that
 * fail to parse are dropped instead of failing the whole load. One instance per process is shared
 * through getInstance.
 */
package com.motorola.omni;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * retrieve/store configured wearable info
 */
public class WearableInfoStore {
    public static class WearableInfo {

        /**
         * Returns null if any of the three keys is missing or has the wrong type. The load loops
         * skip null results.
         */
        public static WearableInfo fromJson(JSONObject json) {
            WearableInfo info = null;

            try {
                info = new WearableInfo();
                info.uid = json.getLong("com.motorola.omni.common.WearableInfo.UID");
                info.product = json.getString("com.motorola.omni.common.WearableInfo.PRODUCT");
                info.name = json.getString("com.motorola.omni.common.WearableInfo.NAME");
            } catch (JSONException e) {
                Log.w(TAG, "failed to parse wearable info", e);
                info = null;
            }

            return info;
        }

        public long uid;
        public String product;
        public String name;

        /**
         * Copies every field except identity handling, and is used by storeWearableInfo to
         * overwrite a stored entry in place.
         */
        public void copyFrom(WearableInfo other) {
            uid = other.uid;
            product = other.product;
            name = other.name;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("com.motorola.omni.common.WearableInfo.UID", uid);
                json.put("com.motorola.omni.common.WearableInfo.PRODUCT", product);
                json.put("com.motorola.omni.common.WearableInfo.NAME", name);
            } catch (JSONException e) {
                Log.e(TAG, "failed to convert to json", e);
                // A null result makes persistWearableInfo leave this entry out of the saved array.
                json = null;
            }
            return json;
        }
    }

    public static class NodeSyncStatus {
        /**
         * Requires all six keys, and returns null if any is missing. This class only reads these
         * records, since it has no toJson for them and never writes "node.status.list".
         */
        public static NodeSyncStatus fromJson(JSONObject json) {
            NodeSyncStatus status = null;
            try {
                status = new NodeSyncStatus();
                status.nodeId = json.getString("node.id");
                status.lastSyncTime = json.getLong("node.lastSync");
                status.lastLiveSyncTime = json.getLong("node.lastLiveSync");
                status.lastConnectTime = json.getLong("node.lastConnectTime");
                status.lastDisconnectTime = json.getLong("node.lastDisconnectTime");
                status.isInSync   = json.getInt("node.inSync");
            } catch (JSONException e) {
                Log.w(TAG, "failed to parse node sync status", e);
                status = null;
            }

            return status;
        }
        public String nodeId;
        public long lastSyncTime;
        public long lastLiveSyncTime;
        public long lastConnectTime;
        public long lastDisconnectTime;
        public int isInSync;
    }

    private static WearableInfoStore sMe;
    private final Context mContext;
    private static final String TAG = WearableInfoStore.class.getSimpleName();

    private WearableInfoStore(Context context) {
        // Keeps the application context so the singleton does not hold on to the caller's possibly
        // shorter-lived context.
        mContext = context.getApplicationContext();
    }

    public static synchronized WearableInfoStore getInstance(Context context) {
        if (sMe == null) {
            sMe = new WearableInfoStore(context);
        }
        return sMe;
    }

    /**
     * Updates or inserts by uid, then rewrites the whole list and schedules the alarm. For
     * example, with uids [1, 2] stored, storing uid 2 replaces that entry's fields and keeps two
     * entries, while storing uid 3 appends a third.
     */
    public void storeWearableInfo(WearableInfo info) {
        List<WearableInfo> existing = loadWearableInfo();

        boolean found = false;

        for (WearableInfo i : existing) {
            if (info.uid == i.uid) {
                found = true;
                i.copyFrom(info);
                break;
            }
        }

        if (!found) {
            existing.add(info);
        }
        persistWearableInfo(existing);

        AppNotifUtilService.scheduleMCUpdateAlarm(mContext);
    }

    public WearableInfo getWearableInfo(long uid) {
        WearableInfo result = null;
        List<WearableInfo> existing = loadWearableInfo();

        for (WearableInfo info : existing) {
            if (info.uid == uid) {
                result = info;
                break;
            }
        }

        // Returns null when no stored entry has this uid. When several share a uid, the first one
        // found wins.
        return result;
    }

    public NodeSyncStatus getNodeSyncStatus(String nodeId) {
        NodeSyncStatus result = null;
        List<NodeSyncStatus> existing = loadNodeSyncStatus();

        for (NodeSyncStatus status : existing) {
            if (status.nodeId.equals(nodeId)) {
                result = status;
                break;
            }
        }

        return result;
    }

    /**
     * If the outer array string cannot be parsed, the result is empty. If a bad element stops the
     * loop partway, the entries parsed before it are still returned.
     */
    public List<NodeSyncStatus> loadNodeSyncStatus() {
        SharedPreferences sp = getPreferences();

        String jsonString = sp.getString("node.status.list", null);

        List<NodeSyncStatus> result = new LinkedList<>();
        if (jsonString != null) {
            try {
                JSONArray array = new JSONArray(jsonString);

                if (array != null && array.length() > 0) {
                    int len = array.length();
                    for (int i=0; i<len; i++) {
                        JSONObject json = array.getJSONObject(i);
                        NodeSyncStatus newStatus = NodeSyncStatus.fromJson(json);
                        if (newStatus != null) {
                            result.add(newStatus);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.w(TAG, "failed to parse status list", e);
            }
        }
        return result;
    }

    public boolean isWearableInfoAvailable(String product) {
        boolean result = false;
        List<WearableInfo> existing = loadWearableInfo();

        for (WearableInfo info : existing) {
            // The product argument must not be null, and the match ignores case, so "ABC" and
            // "abc" count as the same product.
            if (product.equalsIgnoreCase(info.product)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private List<WearableInfo> loadWearableInfo() {
        SharedPreferences sp = getPreferences();

        String jsonString = sp.getString("wearable.info.list", null);

        List<WearableInfo> result = new LinkedList<>();
        if (jsonString != null) {
            try {
                JSONArray array = new JSONArray(jsonString);

                if (array != null && array.length() > 0) {
                    int len = array.length();
                    for (int i=0; i<len; i++) {
                        JSONObject json = array.getJSONObject(i);
                        WearableInfo newInfo = WearableInfo.fromJson(json);
                        if (newInfo != null) {
                            result.add(newInfo);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.w(TAG, "failed to parse wearable list", e);
            }
        }
        return result;
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences("wearable_preferences", Context.MODE_PRIVATE);
    }

    private void persistWearableInfo(List<WearableInfo> list) {
        JSONArray array = new JSONArray();

        for (WearableInfo info : list) {
            JSONObject json = info.toJson();
            if (json != null) {
                array.put(json);
            }
        }
        SharedPreferences sp = getPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("wearable.info.list", array.toString());
        // commit writes synchronously, so the new list is on disk before storeWearableInfo
        // schedules its alarm.
        editor.commit();

    }
}
