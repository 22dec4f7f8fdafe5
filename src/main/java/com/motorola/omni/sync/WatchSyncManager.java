/*
 * Builds the sync manager by registering ten handlers, each keyed by the data id it serves, such
 * as "user_profile" and "watch_goals". Every handler shares one GoogleApiClient and the
 * application context.
 */
package com.motorola.omni.sync;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.motorola.omni.common.sync.SyncManager;

public class WatchSyncManager extends SyncManager {

    private final Context mContext;
    private final GoogleApiClient mClient;

    public WatchSyncManager(Context context, GoogleApiClient apiClient) {
        // The context is converted before registration, so every handler receives the application
        // context rather than the caller's.
        context = context.getApplicationContext();
        registerHandlers(context, apiClient);
        mContext = context;
        mClient = apiClient;
    }

    private void registerHandlers(Context context, GoogleApiClient apiClient) {
        addSyncHandler("identity", new IdentitySyncHandler(context, apiClient));
        addSyncHandler("device_id_map", new DeviceIdMapSyncHandler(context, apiClient));
        addSyncHandler("user_profile", new UserProfileSyncHandler(context, apiClient));
        addSyncHandler("goals", new GoalsSyncHandler(context, apiClient));
        addSyncHandler("steps", new StepsSyncHandler(context, apiClient));
        addSyncHandler("averages", new AveragesSyncHandler(context, apiClient));
        addSyncHandler("passive_hr", new PassiveHrSyncHandler(context, apiClient));
        addSyncHandler("workouts", new WorkoutSyncHandler(context, apiClient));
        addSyncHandler("workout_delete_ops", new WorkoutDeleteOpsSyncHandler(context, apiClient));
        addSyncHandler("watch_goals", new WatchGoalsSyncHandler(context, apiClient));
    }
}
