// Stand-in for the Wear support library's ComplicationProviderService (not served here): an in-process host; activation records the complication's type, update requests (ProviderUpdateRequester) start this service and are answered through onComplicationUpdate into HOST_MANAGER.
package android.support.wearable.complications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public abstract class ComplicationProviderService extends Service {
    public static final String ACTION_REQUEST_UPDATE = "android.support.wearable.complications.ACTION_REQUEST_UPDATE";
    public static final String EXTRA_COMPLICATION_IDS = "android.support.wearable.complications.EXTRA_COMPLICATION_IDS";

    /** What the host shows: the data the providers sent on host-driven updates. */
    public static final ComplicationManager HOST_MANAGER = new ComplicationManager();

    private static final Map<String, Integer> sActiveTypes = new HashMap<String, Integer>();

    private String key(int complicationId) {
        return getClass().getName() + '#' + complicationId;
    }

    public void onComplicationActivated(int complicationId, int type, ComplicationManager manager) {
        synchronized (sActiveTypes) {
            sActiveTypes.put(key(complicationId), type);
        }
    }

    public abstract void onComplicationUpdate(int complicationId, int type, ComplicationManager manager);

    public void onComplicationDeactivated(int complicationId) {
        synchronized (sActiveTypes) {
            sActiveTypes.remove(key(complicationId));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int[] ids = intent == null ? null : intent.getIntArrayExtra(EXTRA_COMPLICATION_IDS);
        if (ids != null && ACTION_REQUEST_UPDATE.equals(intent.getAction())) {
            for (int id : ids) {
                Integer type;
                synchronized (sActiveTypes) {
                    type = sActiveTypes.get(key(id));
                }
                if (type != null) {
                    onComplicationUpdate(id, type, HOST_MANAGER);
                }
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
