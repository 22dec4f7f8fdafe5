// Stand-in for Google Play services' NodeApi (not served here): this run's node and the other registered nodes.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class NodeApi {

    public static class GetConnectedNodesResult {
        private final List<Node> mNodes;

        GetConnectedNodesResult(List<Node> nodes) {
            mNodes = nodes;
        }

        public Status getStatus() {
            return new Status(0);
        }

        public List<Node> getNodes() {
            return mNodes;
        }
    }

    public static class GetLocalNodeResult {
        private final Node mNode;

        GetLocalNodeResult(Node node) {
            mNode = node;
        }

        public Status getStatus() {
            return new Status(0);
        }

        public Node getNode() {
            return mNode;
        }
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        // Any node with a file under nodes counts here, running or not, while Play services lists
        // only the nodes connected now.
        return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult(Wearable.nodes(null)));
    }

    public PendingResult<GetLocalNodeResult> getLocalNode(GoogleApiClient client) {
        return new PendingResult<GetLocalNodeResult>(new GetLocalNodeResult(new Node(Wearable.localNode())));
    }
}
