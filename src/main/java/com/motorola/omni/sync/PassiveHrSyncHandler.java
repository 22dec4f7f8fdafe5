/*
 * Configures WellnessDataSyncHandler for passive heart-rate data: the sync id is passive_hr while
 * the rows live in the passive_data table, times need UTC, and the local-time column is timestamp.
 */
package com.motorola.omni.sync;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

public class PassiveHrSyncHandler extends WellnessDataSyncHandler {

    private static final String TAG = PassiveHrSyncHandler.class.getSimpleName();

    public PassiveHrSyncHandler(Context context, GoogleApiClient apiClient) {
        super(context, apiClient);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getId() {
        return "passive_hr";
    }

    @Override
    protected String getTable() {
        return "passive_data";
    }

    @Override
    protected boolean needUtcTime() {
        return true;
    }

    @Override
    protected String getLocalTimeColumnName() {
        return "timestamp";
    }
}
