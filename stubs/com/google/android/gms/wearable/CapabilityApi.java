// Stand-in for Google Play services' CapabilityApi (not served here): a node's capabilities are those its run declared in
// omni.wear.capabilities (see Wearable). This run does not watch other runs register, so listeners are never called.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashSet;

public class CapabilityApi {
    public static final int FILTER_REACHABLE = 1;

    public interface CapabilityListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    public static class GetCapabilityResult {
        private final CapabilityInfo mInfo;

        GetCapabilityResult(CapabilityInfo info) {
            mInfo = info;
        }

        public Status getStatus() {
            return new Status(0);
        }

        public CapabilityInfo getCapability() {
            return mInfo;
        }
    }

    public PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client, String capability, int nodeFilter) {
        return new PendingResult<GetCapabilityResult>(new GetCapabilityResult(
                new CapabilityInfo(new HashSet<Node>(Wearable.nodes(capability)))));
    }

    public PendingResult<Status> addCapabilityListener(GoogleApiClient client, CapabilityListener listener, String capability) {
        return new PendingResult<Status>(new Status(0));
    }

    public PendingResult<Status> removeCapabilityListener(GoogleApiClient client, CapabilityListener listener, String capability) {
        return new PendingResult<Status>(new Status(0));
    }
}
