/*
 * Base for the Data API sync handlers, providing node identity, message publishing and asset
 * reading. It caches this device's node id in the "sync_preferences" file, so subclasses can
 * ignore messages they sent themselves. The id is fetched from NodeApi on the first cache miss.
 * Outgoing requests, responses, data updates and status requests become data items whose path
 * joins a per-message scheme, the data id and the destination. Node lookup, publishing and asset
 * reads all block on await.
 */
package com.motorola.omni.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.motorola.omni.Utils;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.sync.SyncContract;
import com.motorola.omni.common.sync.SyncManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public abstract class WatchSyncHandler implements SyncManager.SyncHandler {

    private static final String TAG = WatchSyncHandler.class.getSimpleName();
    private static final String PREFIX = WatchSyncHandler.class.getName();
    /**
     * Cache key built from the fully qualified class name. It is shared by the storing and lookup
     * methods.
     */
    private static final String LOCAL_NODEID = PREFIX + ".local.node.id";

    protected final Context mContext;
    protected final GoogleApiClient mApiClient;

    public WatchSyncHandler(Context context, GoogleApiClient apiClient) {
        mContext = context;
        mApiClient = apiClient;
    }

    /**
     * Blocks on getLocalNode and caches the id with a synchronous commit. On failure it returns
     * false and leaves the cache untouched.
     */
    protected static boolean storeLocalNodeId(GoogleApiClient client, Context context) {
        boolean status = false;
        PendingResult<NodeApi.GetLocalNodeResult> pendingResult =
                Wearable.NodeApi.getLocalNode(client);
        NodeApi.GetLocalNodeResult result = pendingResult.await();
        if (result.getStatus().isSuccess()) {
            context = context.getApplicationContext();
            String nodeid = result.getNode().getId();
            SharedPreferences sp = context.getSharedPreferences("sync_preferences", 0);
            sp.edit().putString(LOCAL_NODEID, nodeid).commit();
            status = true;
        } else {
            Log.e(TAG, "failed to read local node id");
        }
        return status;
    }

    protected static long parseLong(String input) {
        return Utils.parseLong(input);
    }

    /**
     * Only the steps, passive_data, averages and workouts tables map a non-empty UUID string to
     * its high 64 bits. Every other case returns 0, and a malformed string makes UUID.fromString
     * throw IllegalArgumentException.
     */
    protected static long getDeviceId(String table, String deviceId) {
        long id = 0;
        if (("steps".equals(table)
                || "passive_data".equals(table)
                || "averages".equals(table)
                || "workouts".equals(table))
                && !TextUtils.isEmpty(deviceId)) {
            UUID uuid = UUID.fromString(deviceId);
            if (uuid != null) {
                id = uuid.getMostSignificantBits();
            }
        }
        return id;
    }

    /**
     * Fills the cache lazily. The result is null if the fetch fails.
     */
    public static String getLocalNodeId(GoogleApiClient apiClient, Context context) {
        context = context.getApplicationContext();
        SharedPreferences sp = context.getSharedPreferences("sync_preferences", 0);
        String nodeid = sp.getString(LOCAL_NODEID, null);
        if (nodeid == null) {
            storeLocalNodeId(apiClient, context);
            nodeid = sp.getString(LOCAL_NODEID, null);
        }
        return nodeid;
    }

    /**
     * Checks the cache only, without an API call. It returns false while nothing is cached.
     */
    public static boolean isLocalCachedNodeId(Context context, String nodeid) {
        context = context.getApplicationContext();
        SharedPreferences sp = context.getSharedPreferences("sync_preferences", 0);
        String localNodeid = sp.getString(LOCAL_NODEID, null);
        return (localNodeid != null ? localNodeid.equals(nodeid) : false);
    }


    /**
     * On a cache miss it fetches once and then compares. If the fetch failed it returns false.
     */
    public static boolean isLocalNodeId(GoogleApiClient apiClient, Context context, String nodeid) {
        boolean isLocal = false;
        context = context.getApplicationContext();
        SharedPreferences sp = context.getSharedPreferences("sync_preferences", 0);
        String localNodeid = sp.getString(LOCAL_NODEID, null);
        if (localNodeid != null) {
            isLocal = localNodeid.equals(nodeid);
        } else {
            storeLocalNodeId(apiClient, context);
            localNodeid = sp.getString(LOCAL_NODEID, null);
            if (localNodeid != null) {
                isLocal = localNodeid.equals(nodeid);
            }
        }
        return isLocal;
    }

    /**
     * With scheme "/com.motorola.omni.common.Data/SyncRequest/", id "user_profile" and destination
     * "all", the result is "/com.motorola.omni.common.Data/SyncRequest/user_profile/all".
     */
    private static String constructPath(String scheme, String id, String destination) {
        StringBuilder data = new StringBuilder(scheme);
        appendPath(data, id);
        appendPath(data, destination);
        return data.toString();
    }

    // Appends a path segment so that exactly one '/' separates it from the base.
    private static void appendPath(StringBuilder base, String path) {
        // A null or empty segment adds nothing. A lone "/" after a base ending in '/' adds
        // nothing. An empty base gets a leading '/'.
        if (base.length() > 0 && base.charAt(base.length() - 1) == '/') {
            if (!TextUtils.isEmpty(path)) {
                if (path.charAt(0) == '/') {
                    if (path.length() > 1) {
                        base.append(path.substring(1));
                    }
                } else {
                    base.append(path);
                }
            }
        } else {
            if (!TextUtils.isEmpty(path)) {
                if (path.charAt(0) != '/') {
                    base.append('/');
                }
                base.append(path);
            }
        }
    }

    /**
     * Requests, responses and status requests pass forceChange true, so each put carries a new
     * LastChanged time and its content differs from the previous item at that path.
     */
    protected boolean commitData(SyncContract.SyncRequest request, String destination) {
        return commitData("/com.motorola.omni.common.Data/SyncRequest/", request.getId(), destination, request.getAsBundle(), request.getExtras(), request.getIsUrgent(), true);
    }

    protected boolean commitData(SyncContract.SyncResponse response, String destination) {
        return commitData("/com.motorola.omni.common.Data/SyncResponse/", response.getId(), destination, response.getAsBundle(), response.getExtras(), response.getIsUrgent(), true);
    }

    /**
     * Data updates omit LastChanged, so re-sending identical content leaves the item's content
     * unchanged.
     */
    protected boolean commitData(SyncContract.SyncDataUpdate update, String destination) {
        return commitData("/com.motorola.omni.common.Data/SyncDataUpdated/", update.getId(), destination, update.getAsBundle(), update.getExtras(), update.getIsUrgent(), false);
    }

    protected boolean commitData(SyncContract.SyncStatusRequest request, String destination) {
        return commitData("/com.motorola.omni.common.Data/SyncStatusRequest/", request.getId(), destination, request.getAsBundle(), request.getExtras(), request.getIsUrgent(), true);
    }

    protected boolean commitData(String scheme, String id, String destination, Bundle data, Bundle extras, boolean isUrgent, boolean forceChange) {
        String path = constructPath(scheme, id, destination);
        PutDataMapRequest request = PutDataMapRequest.create(path);
        // The message fields go under SyncData, and extras are added only when present.
        request.getDataMap().putDataMap("com.motorola.omni.common.Key.SyncData", DataMap.fromBundle(data));
        if (extras != null) {
            request.getDataMap().putDataMap("com.motorola.omni.common.Key.SyncExtras", DataMap.fromBundle(extras));
        }
        if (forceChange) {
            request.getDataMap().putLong("com.motorola.omni.common.Key.LastChanged", System.currentTimeMillis());
        }
        if (isUrgent) {
            request.setUrgent();
        }
        PendingResult<DataApi.DataItemResult> pendingResult =
                Wearable.DataApi.putDataItem(mApiClient, request.asPutDataRequest());
        // Blocks until the put completes. The result is the put's success flag.
        DataApi.DataItemResult result = pendingResult.await();
        boolean status = result.getStatus().isSuccess();
        return status;
    }

    /**
     * Returns null when no stream is available or a read fails. The result is released on every
     * path.
     */
    protected String readAssetAsString(Asset asset) {
        DataApi.GetFdForAssetResult result = Wearable.DataApi.getFdForAsset(mApiClient, asset).await();
        InputStream is = result.getInputStream();
        String str = null;
        if (is == null) {
            Log.e(TAG, "Failed to get FD stream for asset");
            result.release();
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            try {
                int lenRead = 0;
                // Copies the stream in 4 KB chunks until read returns -1.
                while (lenRead != -1) {
                    lenRead = is.read(buf);
                    if (-1 != lenRead) {
                        bos.write(buf, 0, lenRead);
                    }
                }
                // Decodes with the platform default charset.
                str = new String(bos.toByteArray());
            } catch (IOException e) {
                Log.e(TAG, "Error decoding asset data", e);
            } finally {
                CommonUtils.closeQuietly(is);
                CommonUtils.closeQuietly(bos);
                result.release();
            }
            if (str == null) {
                Log.e(TAG, "reading from asset failed");
            }
        }
        return str;
    }

    /**
     * Instance shortcut used by subclasses to skip their own messages.
     */
    protected boolean isLocalNodeId(String nodeid) {
        return isLocalNodeId(mApiClient, mContext, nodeid);
    }
}
