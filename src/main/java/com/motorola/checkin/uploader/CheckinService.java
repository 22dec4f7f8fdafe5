/*
 * An Android service that hosts the uploader. onCreate builds the config, the single store data
 * source and the network client, creates BcsCore with this service as platform, and starts a
 * worker thread and a daily alarm. Each start command becomes an Event posted to the worker, where
 * the handler stored by registerHandler runs it, so events run one at a time in arrival order. The
 * service also acts as IBcsPlatform, handing out those objects, logging through android.util.Log
 * and reading connectivity.
 */
package com.motorola.checkin.uploader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

/**
 * Hosts the uploader. Started with no action it applies the settings (Event.CONFIG); with
 * CheckinUtils.ACTION_CALL_HOME, as sent by CheckinUtils and by its own daily alarm, it uploads
 * the check-in store. Events are handled on a worker thread.
 */
public class CheckinService extends Service implements IBcsPlatform {
    private static final String TAG = "CWCheckin";

    private IBcsConfig mConfig;
    private IBcsDS[] mDataSources;
    private IBcsNet mNetwork;
    /**
     * Set only through registerHandler. The work posted by onStartCommand calls it, so it must be
     * set before that work runs.
     */
    private IEventHandler mHandler;
    private HandlerThread mThread;
    private Handler mWorker;

    /**
     * Forwards each level to android.util.Log unchanged.
     */
    private final Logger mLogger = new Logger() {
        public void d(String tag, String msg) {
            Log.d(tag, msg);
        }

        public void i(String tag, String msg) {
            Log.i(tag, msg);
        }

        public void v(String tag, String msg) {
            Log.v(tag, msg);
        }

        public void e(String tag, String msg) {
            Log.e(tag, msg);
        }

        public void e(String tag, String msg, Throwable tr) {
            Log.e(tag, msg, tr);
        }

        public void wtf(String tag, String msg) {
            Log.wtf(tag, msg);
        }
    };

    private final NetworkState mNetworkState = new NetworkState() {
        // Asks ConnectivityManager for the active network on every call; nothing is cached.
        private NetworkInfo info() {
            return ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        }

        public boolean isHappy() {
            NetworkInfo info = info();
            return info != null && info.isConnected();
        }

        public boolean isWifiConnected() {
            NetworkInfo info = info();
            // Reports Wi-Fi only when the active network is connected and of type TYPE_WIFI.
            return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        }

        public CheckinUtils.Error why() {
            // Any state that is not connected is reported as ERROR_RADIO.
            return isHappy() ? CheckinUtils.Error.ERROR_OK : CheckinUtils.Error.ERROR_RADIO;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mConfig = new CheckinConfig(getApplicationContext());
        mDataSources = new IBcsDS[] { new CheckinDataSource(getApplicationContext()) };
        mNetwork = new BcsMMApiWSGpb(this);
        // The BcsCore object is constructed with this service as its platform and not stored here.
        // mHandler is filled only through registerHandler.
        new BcsCore(this);
        mThread = new HandlerThread("CheckinService");
        mThread.start();
        // The Handler is bound to the worker thread's looper, so posted runnables run serially off
        // the main thread.
        mWorker = new Handler(mThread.getLooper());

        // Request code 0 and the same intent give an equal PendingIntent on every onCreate, so the
        // repeating alarm is replaced rather than added again. It first fires a day after
        // creation, sends a call home with id 0, and ELAPSED_REALTIME does not wake the device.
        PendingIntent daily = PendingIntent.getService(this, 0, CheckinUtils.callHomeIntent(this, 0),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, daily);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Event event;
        final int id;
        CheckinUtils.FastTrackType ftType = null;
        // A null intent, as on a sticky restart, or any other action becomes CONFIG, with startId
        // as the id.
        if (intent != null && CheckinUtils.ACTION_CALL_HOME.equals(intent.getAction())) {
            id = intent.getIntExtra(CheckinUtils.EXTRA_ID, 0);
            String ft = intent.getStringExtra(CheckinUtils.EXTRA_FAST_TRACK);
            if (ft != null) {
                // valueOf throws IllegalArgumentException for a name that is not a FastTrackType
                // constant.
                ftType = CheckinUtils.FastTrackType.valueOf(ft);
            }
            event = ftType != null ? Event.CALL_HOME_FT : Event.CALL_HOME;
        } else {
            id = startId;
            event = Event.CONFIG;
        }
        // A final copy is needed so the anonymous Runnable can capture it.
        final CheckinUtils.FastTrackType fastTrack = ftType;
        mWorker.post(new Runnable() {
            public void run() {
                mHandler.handleEvent(event, id, fastTrack);
            }
        });
        // START_STICKY has the system recreate the service after it is killed, with a null intent
        // that is handled as CONFIG.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // quit discards any posted events that have not run yet.
        mThread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public IBcsConfig getConfig() {
        return mConfig;
    }

    @Override
    public Context getAppContext() {
        return getApplicationContext();
    }

    @Override
    public Logger getLogger() {
        return mLogger;
    }

    @Override
    public IBcsNet getNetwork() {
        return mNetwork;
    }

    @Override
    public NetworkState getNetworkState() {
        return mNetworkState;
    }

    @Override
    public IBcsDS[] getDataSources() {
        return mDataSources;
    }

    @Override
    public void registerHandler(IEventHandler handler) {
        mHandler = handler;
    }

    @Override
    public void eventDone(Event event, int id, CheckinUtils.Error error) {
        // Only logs the result; nothing else is done with it here.
        Log.i(TAG, "CheckinService: " + event + " " + id + " done: " + error);
    }

    /** The settings only steer BcsCore, which reads them when it needs them. */
    @Override
    public void handleConfigChanges() {
        Log.d(TAG, "CheckinService: settings changed");
    }
}
