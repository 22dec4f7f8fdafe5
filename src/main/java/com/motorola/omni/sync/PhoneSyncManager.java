package com.motorola.omni.sync;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.motorola.omni.common.sync.SyncManager;

/**
 * The watch's sync dispatcher, the mirror of WatchSyncManager. It registers one handler per data
 * type key; the identity and profile handlers serve both sides alike.
 */
public class PhoneSyncManager extends SyncManager {

    public PhoneSyncManager(Context context, GoogleApiClient apiClient) {
        // Handlers receive the application context rather than the caller's context.
        context = context.getApplicationContext();
        PhoneGoalsSyncHandler goals = new PhoneGoalsSyncHandler(context, apiClient);
        addSyncHandler("identity", new IdentitySyncHandler(context, apiClient));
        addSyncHandler("device_id_map", new PhoneTableSyncHandler(context, apiClient, "device_id_map", "device_id_mapping", "rowid"));
        addSyncHandler("user_profile", new UserProfileSyncHandler(context, apiClient));
        addSyncHandler("goals", goals);
        addSyncHandler("steps", new PhoneTableSyncHandler(context, apiClient, "steps", "steps", "timestamp"));
        addSyncHandler("averages", new PhoneTableSyncHandler(context, apiClient, "averages", "averages", "last_changed"));
        addSyncHandler("passive_hr", new PhoneTableSyncHandler(context, apiClient, "passive_hr", "passive_data", "timestamp"));
        addSyncHandler("workouts", new PhoneWorkoutSyncHandler(context, apiClient));
        addSyncHandler("workout_delete_ops", new PhoneWorkoutDeleteOpsSyncHandler(context, apiClient));
        addSyncHandler("watch_goals", goals);
    }
}
