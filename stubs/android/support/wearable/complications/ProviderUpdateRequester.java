// Stand-in for the Wear support library's ProviderUpdateRequester (not served here): asks the in-process host to update complications by starting the provider service.
package android.support.wearable.complications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ProviderUpdateRequester {
    private final Context mContext;
    private final ComponentName mProvider;

    public ProviderUpdateRequester(Context context, ComponentName provider) {
        mContext = context;
        mProvider = provider;
    }

    public void requestUpdate(int... complicationIds) {
        mContext.startService(new Intent(ComplicationProviderService.ACTION_REQUEST_UPDATE)
                .setComponent(mProvider)
                .putExtra(ComplicationProviderService.EXTRA_COMPLICATION_IDS, complicationIds));
    }
}
