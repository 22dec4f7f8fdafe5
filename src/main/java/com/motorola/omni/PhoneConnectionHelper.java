/*
 * Tracks whether a phone can be reached from this device through the Wearable capability API.
 * startDetection builds and connects a GoogleApiClient. Once the client is connected, onConnected
 * queries the nodes that currently offer the phone capability and subscribes to later changes.
 * Both paths feed updateCapability, which sets CONNECTED when any node is listed and DISCONNECTED
 * otherwise. The state reads UNKNOWN from each startDetection until the first result arrives, and
 * stopDetection tears down the client and the listener; a second startDetection first stops the
 * earlier client.
 */
package com.motorola.omni;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.Set;

public class PhoneConnectionHelper implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = PhoneConnectionHelper.class.getSimpleName();

    public enum ConnectionState {UNKNOWN,DISCONNECTED,CONNECTED};
    private static enum DetectionState {DETECTING,NOT_DETECTING};

    private GoogleApiClient mApiClient;
    /**
     * The application context, so the helper does not keep the caller's activity alive.
     */
    private final Context mContext;
    private CapabilityApi.CapabilityListener mCapabilityListener;
    private ResultCallback<CapabilityApi.GetCapabilityResult> mResultCallback;

    private ConnectionState mConnectionState;
    /**
     * The asynchronous callbacks check this so that results arriving after stopDetection are
     * ignored.
     */
    private DetectionState mDetectionState;

    public PhoneConnectionHelper(Context context) {
        mContext = context.getApplicationContext();
        mConnectionState = ConnectionState.UNKNOWN;
        mDetectionState = DetectionState.NOT_DETECTING;
    }

    public void startDetection() {
        if (mApiClient != null) {
            Log.e(TAG, "unbalanced call to startDetection, closing older instance");
            stopDetection();
        }

        mApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(Wearable.API)
                .build();
        mApiClient.registerConnectionCallbacks(this);
        mApiClient.registerConnectionFailedListener(this);

        // Kick off connection attempt
        mApiClient.connect();
        mDetectionState = DetectionState.DETECTING;
        mConnectionState = ConnectionState.UNKNOWN;
    }

    public ConnectionState getConnectionState() {
        return mConnectionState;
    }

    public void stopDetection() {
        if (mApiClient != null) {
            mApiClient.unregisterConnectionCallbacks(this);
            mApiClient.unregisterConnectionFailedListener(this);
            // The listener is removed through the client before the client is disconnected and
            // dropped.
            if (mCapabilityListener != null) {
                Wearable.CapabilityApi.removeCapabilityListener(mApiClient, mCapabilityListener, "/com.motorola.omni.common.Capability.Phone");
                mCapabilityListener = null;
            }
            if (mApiClient.isConnected() || mApiClient.isConnecting()) {
                mApiClient.disconnect();
            }
        }
        mDetectionState = DetectionState.NOT_DETECTING;
        mApiClient = null;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Detection may have been stopped while the connection was pending
        if (mDetectionState == DetectionState.DETECTING) {
            // Set up an initial capability call
            PendingResult<CapabilityApi.GetCapabilityResult> results =
                Wearable.CapabilityApi.getCapability(mApiClient, "/com.motorola.omni.common.Capability.Phone", CapabilityApi.FILTER_REACHABLE);
            mResultCallback = new ResultCallback<CapabilityApi.GetCapabilityResult>() {
                @Override
                public void onResult(CapabilityApi.GetCapabilityResult result) {
                    // The one-off query result is dropped if it failed or if detection stopped in
                    // the meantime.
                    if (result.getStatus().isSuccess() && (mDetectionState == DetectionState.DETECTING)) {
                        updateCapability(result.getCapability());
                    }
                }
            };
            results.setResultCallback(mResultCallback);

            // Subscribe to future capability change events
            mCapabilityListener = new CapabilityApi.CapabilityListener() {
                @Override
                public void onCapabilityChanged(CapabilityInfo info) {
                    // Change events are not checked against the detection state; stopDetection
                    // removes this listener instead.
                    updateCapability(info);
                }
            };
            Wearable.CapabilityApi.addCapabilityListener(mApiClient, mCapabilityListener, "/com.motorola.omni.common.Capability.Phone");
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Api client is no longer connected; reconnect while detection is active
        if (mDetectionState != DetectionState.NOT_DETECTING) {
            // The client is still set here because stopDetection unregisters these callbacks
            // before it clears the client.
            mApiClient.reconnect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A failure is only logged, and the state is left as it was, which is UNKNOWN after a
        // fresh start.
        Log.w(TAG, "Api client connection failed with:" + result.getErrorMessage());
    }

    private void updateCapability(CapabilityInfo info) {
        // The phone counts as connected when at least one node offers the phone capability
        boolean connectToPhone = false;

        if (info != null) {
            Set<Node> availablePhones = info.getNodes();
            // A null info, a null node set and an empty node set all lead to DISCONNECTED.
            connectToPhone = (availablePhones != null && !availablePhones.isEmpty());
        }

        mConnectionState = connectToPhone ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }
}
