package com.motorola.omni.sync;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Base for the watch's sync handlers, which talk to the phone. The data-layer plumbing and the
 * node-id helpers are the same as on the phone side, so they are inherited from WatchSyncHandler.
 */
public abstract class PhoneSyncHandler extends WatchSyncHandler {

    public PhoneSyncHandler(Context context, GoogleApiClient apiClient) {
        super(context, apiClient);
    }
}
