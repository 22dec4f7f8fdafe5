// Stand-in for Google Play services' CapabilityInfo (not served here): the nodes that declared a capability.
package com.google.android.gms.wearable;

import java.util.Set;

public class CapabilityInfo {
    private final Set<Node> mNodes;

    CapabilityInfo(Set<Node> nodes) {
        mNodes = nodes;
    }

    public Set<Node> getNodes() {
        return mNodes;
    }
}
