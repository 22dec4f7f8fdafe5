// Stand-in for Google Play services' MessageApi (not served here): messages go through the shared folder (see Wearable).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageApi {

    public interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    public static class SendMessageResult {
        private final Status mStatus;

        SendMessageResult(Status status) {
            mStatus = status;
        }

        public Status getStatus() {
            return mStatus;
        }
    }

    final List<MessageListener> mListeners = new CopyOnWriteArrayList<MessageListener>();

    /**
     * The client is ignored and success comes back at once, whereas Play services answers this
     * call asynchronously.
     */
    public PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener) {
        mListeners.add(listener);
        return new PendingResult<Status>(new Status(0));
    }

    public PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener) {
        mListeners.remove(listener);
        return new PendingResult<Status>(new Status(0));
    }

    /**
     * Unlike Play services, sending also delivers this node's pending items and messages before
     * the call returns.
     */
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        boolean sent = Wearable.send(nodeId, path, data);
        Wearable.deliver(client.getContext());
        return new PendingResult<SendMessageResult>(new SendMessageResult(
                sent ? new Status(0) : new Status(4000, "TARGET_NODE_NOT_CONNECTED")));
    }
}
