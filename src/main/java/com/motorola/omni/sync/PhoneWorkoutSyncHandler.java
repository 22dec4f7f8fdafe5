package com.motorola.omni.sync;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The watch's side of WorkoutSyncHandler. Each workout goes out as its own SyncWorkout item, with
 * the row as JSON and its plot files as assets (see WatchSyncService.handleIncomingWorkoutSync);
 * the response carries only the key and mark.
 */
public class PhoneWorkoutSyncHandler extends PhoneTableSyncHandler {

    private static final String TAG = PhoneWorkoutSyncHandler.class.getSimpleName();

    private static final String[][] PLOTS = {
        { "plot_cal", "com.motorola.omni.common.Asset.PlotCal" },
        { "plot_hr", "com.motorola.omni.common.Asset.PlotHR" },
        { "plot_distance", "com.motorola.omni.common.Asset.PlotDist" },
        { "plot_steps", "com.motorola.omni.common.Asset.PlotSteps" },
        { "plot_pace", "com.motorola.omni.common.Asset.PlotPace" },
        { "gps_points", "com.motorola.omni.common.Asset.GPSPoints" }
    };

    public PhoneWorkoutSyncHandler(Context context, GoogleApiClient apiClient) {
        super(context, apiClient, "workouts", "workouts", "timestamp");
    }

    @Override
    protected Bundle sendRows(JSONArray rows) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            PutDataMapRequest request = PutDataMapRequest.create(
                    "/com.motorola.omni.common.Data/SyncWorkout/" + row.getString("uuid"));
            DataMap map = request.getDataMap();
            map.putAsset("com.motorola.omni.common.Asset.DBContent",
                    Asset.createFromBytes(row.toString().getBytes()));
            for (String[] plot : PLOTS) {
                File file = new File(mContext.getFilesDir(), row.optString(plot[0]));
                if (file.getName().startsWith("workout_")) {
                    try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                        byte[] data = new byte[(int) file.length()];
                        in.readFully(data);
                        map.putAsset(plot[1], Asset.createFromBytes(data));
                    } catch (IOException e) {
                        Log.e(TAG, "could not read plot " + file, e);
                    }
                }
            }
            Wearable.DataApi.putDataItem(mApiClient, request.setUrgent().asPutDataRequest()).await();
        }
        return null;
    }
}
