// Stand-in for the Wear support library's ComplicationManager (not served here): keeps the data each complication was last sent.
package android.support.wearable.complications;

import android.util.SparseArray;

public class ComplicationManager {
    private final SparseArray<ComplicationData> mData = new SparseArray<ComplicationData>();

    public void updateComplicationData(int complicationId, ComplicationData data) {
        mData.put(complicationId, data);
    }

    public ComplicationData getComplicationData(int complicationId) {
        return mData.get(complicationId);
    }
}
