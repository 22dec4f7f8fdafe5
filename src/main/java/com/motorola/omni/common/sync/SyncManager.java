/*
 * Routes sync messages to handlers registered under string ids. Requests, responses, data updates
 * and status requests that carry an id go to the one handler whose key equals getId; data init and
 * status requests without an id go to every handler in registration order. The handler map is
 * shared across threads and guarded by its own monitor, and broadcasts copy it under the lock
 * before calling handlers. Each dispatch returns the handler's result, or false with an error log
 * when no handler is registered.
 */
package com.motorola.omni.common.sync;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SyncManager {

    private static final String LOGTAG = SyncManager.class.getSimpleName();

    /**
     * LinkedHashMap keeps registration order, which is the order in which broadcasts visit
     * handlers.
     */
    private final Map<String, SyncHandler> mHandlers = new LinkedHashMap<String, SyncHandler>();

    /**
     * A second handler under the same key replaces the first.
     */
    public void addSyncHandler(final String key, final SyncHandler handler) {
        synchronized (mHandlers) {
            mHandlers.put(key, handler);
        }
    }
    public boolean handleSyncRequest(final SyncContract.SyncRequest request) {
        boolean ret = false;
        SyncHandler handler = getHandler(request.getId());
        if (handler != null) {
            ret = handler.handleSyncRequest(request);
        } else {
            Log.e(LOGTAG, "Request: No sync handler for:" + request.getId());
        }
        return ret;
    }

    public boolean handleSyncResponse(final SyncContract.SyncResponse response) {
        boolean ret = false;
        SyncHandler handler = getHandler(response.getId());
        if (handler != null) {
            ret = handler.handleSyncResponse(response);
        } else {
            Log.e(LOGTAG, "Response: No sync handler for:" + response.getId());
        }
        return ret;
    }

    public boolean handleSyncDataUpdate(final SyncContract.SyncDataUpdate update) {
        boolean ret = false;
        SyncHandler handler = getHandler(update.getId());
        if (handler != null) {
            ret = handler.handleSyncDataUpdate(update);
        } else {
            Log.e(LOGTAG, "Data Update: No sync handler for:" + update.getId());
        }
        return ret;
    }

    public boolean handleSyncDataInit() {
        Set<Map.Entry<String,SyncHandler>> entrySet;
        synchronized (mHandlers) {
            // Handlers run on a copy made under the lock, so a handler can register others during
            // the loop without a ConcurrentModificationException; handlers added that way are not
            // visited in this pass.
            entrySet = new LinkedHashMap<String, SyncHandler>(mHandlers).entrySet();
        }
        boolean totalStat = true;
        for (Map.Entry<String, SyncHandler> entry : entrySet) {
            String key = entry.getKey();
            SyncHandler value = entry.getValue();
            // res is computed before the &&, so every handler runs even after one fails; an empty
            // map yields true.
            boolean res = value.handleSyncDataInit();
            if (!res) {
                Log.e(LOGTAG, "Sync Data Init: failed for: " + key);
            }
            totalStat = totalStat && res;
        }
        return totalStat;
    }

    public boolean handleSyncStatusRequest(final SyncContract.SyncStatusRequest statusRequest) {
        boolean ret = false;
        String id = statusRequest.getId();
        // If id is not specified then apply status request on all handlers.
        if (id != null) {
            SyncHandler handler = getHandler(id);
            if (handler != null) {
                ret = handler.handleSyncStatusRequest(statusRequest);
            } else {
                Log.e(LOGTAG, "Sync Status Request: No sync handler for:" + statusRequest.getId());
            }
        } else {
            // With no id the request goes to every handler, and only its source is carried over.
            ret = handleSyncStatusRequest(statusRequest.getSource());
        }
        return ret;
    }

    private boolean handleSyncStatusRequest(final String source) {
        Set<Map.Entry<String, SyncHandler>> entrySet;
        synchronized (mHandlers) {
            entrySet = new LinkedHashMap<String, SyncHandler>(mHandlers).entrySet();
        }

        boolean totalStat = true;
        for (Map.Entry<String, SyncHandler> entry : entrySet) {
            String key = entry.getKey();
            SyncHandler value = entry.getValue();
            // Each handler gets a new request with the caller's source, destination "all" and its
            // own key as id; urgency is not copied, so it reads false.
            SyncContract.SyncStatusRequest request = new SyncContract.SyncStatusRequest();
            request.setSource(source);
            request.setDestination("all");
            request.setId(key);

            boolean res = value.handleSyncStatusRequest(request);
            if (!res) {
                Log.e(LOGTAG, "Sync Status Request: failed for: " + key);
            }
            totalStat = totalStat && res;
        }
        return totalStat;
    }

    private SyncHandler getHandler(final String id) {
        synchronized (mHandlers) {
            return mHandlers.get(id);
        }
    }

    /**
     * Each method reports whether the handler processed the message. SyncManager passes that
     * result back and, for broadcasts, ANDs all the results together.
     */
    public static interface SyncHandler {
        public boolean handleSyncRequest(SyncContract.SyncRequest request);
        public boolean handleSyncResponse(SyncContract.SyncResponse response);
        public boolean handleSyncDataUpdate(SyncContract.SyncDataUpdate update);
        public boolean handleSyncDataInit();
        public boolean handleSyncStatusRequest(SyncContract.SyncStatusRequest statusRequest);
    }
}
