/*
 * Configures WellnessDataSyncHandler for averages: the sync id and the table are both averages,
 * times are not flagged as needing UTC, and the local-time column is last_changed rather than the
 * timestamp column used by the steps and passive heart-rate handlers.
 */
package com.motorola.omni.sync;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

public class AveragesSyncHandler extends WellnessDataSyncHandler {

    private static final String TAG = AveragesSyncHandler.class.getSimpleName();

    public AveragesSyncHandler(Context context, GoogleApiClient apiClient) {
        super(context, apiClient);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getId() {
        return "averages";
    }

    @Override
    protected String getTable() {
        return "averages";
    }

    @Override
    protected boolean needUtcTime() {
        return false;
    }

    @Override
    protected String getLocalTimeColumnName() {
        return "last_changed";
    }
}
