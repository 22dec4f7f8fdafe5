package com.motorola.omni.sync;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.motorola.omni.common.sync.SyncManager;

/**
 * The watch's sync dispatcher, the mirror of WatchSyncManager. It registers one handler per data
 * type key.
 */
public class PhoneSyncManager extends SyncManager {

    public PhoneSyncManager(Context context, GoogleApiClient apiClient) {
        // Handlers receive the application context rather than the caller's context.
        context = context.getApplicationContext();
        // The profile handler serves and takes profiles alike, so both sides use it.
        addSyncHandler("user_profile", new UserProfileSyncHandler(context, apiClient));
    }
}
