/*
 * Configures WellnessDataSyncHandler for step data, with id and table both set to steps, UTC times
 * and a timestamp column, and extends response handling to start insight generation.
 */
package com.motorola.omni.sync;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.motorola.omni.common.sync.SyncContract;
import com.motorola.omni.mlinsights.InsightGenerationIntentService;

public class StepsSyncHandler extends WellnessDataSyncHandler {

    private static final String TAG = StepsSyncHandler.class.getSimpleName();

    public StepsSyncHandler(Context context, GoogleApiClient apiClient) {
        super(context, apiClient);
    }

    @Override
    public boolean handleSyncResponse(SyncContract.SyncResponse syncResponse) {
        // The base class handles the response first. Insight generation starts only when that
        // succeeded and the response came from another node, so responses from this node itself
        // trigger nothing.
        boolean status = super.handleSyncResponse(syncResponse);
        if (!isLocalNodeId(syncResponse.getSource())) {
            if (status) {
                InsightGenerationIntentService.insightGeneration(mContext, false);
            }
        }
        return status;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getId() {
        return "steps";
    }

    @Override
    protected String getTable() {
        return "steps";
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
