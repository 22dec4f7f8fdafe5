// Stand-in for Google Play services' DataApi (not served here): data items kept by the file-backed data layer in Wearable.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

public class DataApi {
    public static final int FILTER_LITERAL = 0;

    public static class DataItemResult {
        private final DataItem mItem;

        DataItemResult(DataItem item) {
            mItem = item;
        }

        public Status getStatus() {
            return new Status(0);
        }

        public DataItem getDataItem() {
            return mItem;
        }
    }

    public static class DeleteDataItemsResult {
        public Status getStatus() {
            return new Status(0);
        }
    }

    public static class GetFdForAssetResult {
        private final Asset mAsset;

        GetFdForAssetResult(Asset asset) {
            mAsset = asset;
        }

        public Status getStatus() {
            return mAsset != null ? new Status(0) : new Status(4005, "ASSET_UNAVAILABLE");
        }

        public InputStream getInputStream() {
            return mAsset != null ? new ByteArrayInputStream(mAsset.mData) : null;
        }

        /**
         * Does nothing, as the stream reads kept bytes; the public result closes its file
         * descriptor here.
         */
        public void release() {
        }
    }

    /**
     * Runs at once on the calling thread, so the PendingResult is already filled; the public call
     * goes through Play services asynchronously.
     */
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        DataItem item = Wearable.put(request);
        Wearable.deliver(client.getContext());
        return new PendingResult<DataItemResult>(new DataItemResult(item));
    }

    public PendingResult<DataItemResult> getDataItem(GoogleApiClient client, Uri uri) {
        List<DataItem> items = Wearable.items(uri);
        return new PendingResult<DataItemResult>(new DataItemResult(items.isEmpty() ? null : items.get(0)));
    }

    /** Only literal paths are matched (FILTER_LITERAL). */
    public PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client, Uri uri, int filterType) {
        return new PendingResult<DataItemBuffer>(new DataItemBuffer(Wearable.items(uri)));
    }

    public PendingResult<DeleteDataItemsResult> deleteDataItems(GoogleApiClient client, Uri uri) {
        Wearable.delete(uri);
        Wearable.deliver(client.getContext());
        return new PendingResult<DeleteDataItemsResult>(new DeleteDataItemsResult());
    }

    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
        return new PendingResult<GetFdForAssetResult>(new GetFdForAssetResult(asset));
    }
}
