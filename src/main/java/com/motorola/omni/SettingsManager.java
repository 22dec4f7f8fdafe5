/*
 * Keeps one shared settings manager that adds named setters over CommonSettingsManager and picks
 * the service that syncs a changed setting. getInstance creates the instance lazily on the first
 * call. Each persist method writes one fixed key through setSetting.
 */
package com.motorola.omni;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.motorola.omni.common.CommonSettingsManager;

public class SettingsManager extends CommonSettingsManager {

    // We use the Singleton pattern
    private static SettingsManager sSelf = null;

    private SettingsManager() {
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized SettingsManager getInstance() {
        if (null == sSelf) {
            sSelf = new SettingsManager();
        }
        return sSelf;
    }

    @Override
    protected Intent getSyncServiceIntent(Context ctxt) {
        // A watch sends setting changes to PhoneSyncService and a phone sends them to
        // WatchSyncService. The action is that service's name followed by .Action.SyncSetting.
        boolean watch = ctxt.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
        Intent testIntent = new Intent(ctxt, watch ? PhoneSyncService.class : WatchSyncService.class);
        testIntent.setAction((watch ? "com.motorola.omni.PhoneSyncService" : "com.motorola.omni.WatchSyncService") + ".Action.SyncSetting");
        return testIntent;
    }

    @Override
    protected void setSetting(Context ctxt, String key, Object value) {
        super.setSetting(ctxt, key, value);
    }

    public void persistWorkoutFeedbackEnabled(Context ctxt, boolean enabled) {
        setSetting(ctxt, "WorkoutFeedbackEnabled", enabled);
    }

    public void persistGoogleFitUploadEnabled(Context ctx, boolean enabled) {
        setSetting(ctx, "GoogleFitUploadEnabled", enabled);
    }

    public void persistActiveGoogleAccount(Context ctx, String accountName) {
        setSetting(ctx, "GoogleFitUploadAccount", accountName);
    }

    public void persistEmailDigestOn(Context ctx, boolean on) {
        setSetting(ctx, "EmailDigestOn", on);
    }

    public void persistPreferredGoalType(Context context, int typeId) {
        setSetting(context, "GoalType", typeId);
    }
}
