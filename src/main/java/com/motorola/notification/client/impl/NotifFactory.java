/*
 * Keeps a process-wide registry of notification clients and their shared infrastructure, all in
 * static fields. Clients are cached in memory by id, and their listener class, secret and app-type
 * mappings are persisted in the "notiflib" preferences, so a client can be rebuilt after the
 * process restarts. The push and pulling channel singletons are chosen on first use by checking
 * whether a specific package is installed, and that result is cached in preferences under
 * "device_type". The first public client request also registers a local receiver that hands
 * provisioning responses to NotifReady.
 */
package com.motorola.notification.client.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.motorola.blur.util.concurrent.BlurThreadFactory;
import com.motorola.notification.client.NotifListener;
import com.motorola.notification.client.channel.AppPullingChannel;
import com.motorola.notification.client.channel.CentralPullingChannel;
import com.motorola.notification.client.channel.CentralPushChannel;
import com.motorola.notification.client.channel.GCMPushChannel;
import com.motorola.notification.client.channel.PullingChannel;
import com.motorola.notification.client.channel.PushChannel;
import com.motorola.notification.client.util.SettingHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class NotifFactory {

    /**
     * In-memory cache keyed by client id, accessed under the class lock by the two synchronized
     * lookups.
     */
    private static final Map<String, NotifClientImpl> mClients = new HashMap<>();
    private static SharedPreferences mPrefs;
    private static PushChannel mPushChannel;
    private static PullingChannel mPullingChannel;

    /**
     * Fixed pool of two threads with an unbounded queue, so extra tasks wait in the queue instead
     * of creating more threads.
     */
    private static ExecutorService mExecutor = new MyThreadPool(2, 60);

    private static boolean sReceiverRegistered = false;
    private static BroadcastReceiver mNotifReadyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            NotifReady.onInitializationComplete(context, intent);
        }
    };

    public static NotifClientImpl getNotifClient(final Context context, final String clientId,
            final String appSecret, Class<? extends NotifListener> listener) {
        Log.d("Notif-NotifFactory", "getClient: " + clientId);

        // The flag keeps the same receiver from being added again on later client requests within
        // the process.
        if (!sReceiverRegistered) {
            LocalBroadcastManager.getInstance(context).registerReceiver(mNotifReadyReceiver,
                    new IntentFilter("com.motorola.blur.service.blur.Actions" + ".CCE_PROVISION_DEVICE_RESPONSE"));
            sReceiverRegistered = true;
        }

        return getNotifClient(context, clientId, appSecret, listener.getName());
    }

    /**
     * Returns the cached instance when one exists and ignores the passed secret and listener.
     * Otherwise it builds a new client, which persists its mappings, and adds the id to the
     * "clients" set that the GCM, instance-ID and ready handlers iterate.
     */
    private static synchronized NotifClientImpl getNotifClient(final Context context,
            final String clientId, final String appSecret, final String listenerClass) {
        final SharedPreferences prefs = getPreferences(context);
        NotifClientImpl client;
        if (mClients.containsKey(clientId)) {
            client = mClients.get(clientId);
        } else {
            client = new NotifClientImpl(context, prefs, clientId, appSecret, listenerClass);
            mClients.put(clientId, client);
            // A missing set starts empty, and it is written back only when the id is new; for
            // example, the set {a} with id b is stored as {a, b}.
            Set<String> all = SettingHelper.getStringSet(prefs, "clients");
            if (all == null) {
                all = new HashSet<>();
            }
            if (!all.contains(clientId)) {
                all.add(clientId);
                SettingHelper.putStringSet(prefs, "clients", all);
            }
        }
        return client;
    }

    /**
     * Returns true unless the device type is MOTO. The probe runs only while nothing is stored:
     * the first call checks for the package and stores MOTO or UNKNOWN, and later calls read the
     * stored value, so installing or removing the package afterwards does not change the answer.
     */
    private static boolean runningInLibMode(Context context) {
        // Called for its side effect of initialising mPrefs, which the next line reads directly.
        getPreferences(context);
        String deviceType = mPrefs.getString("device_type", null);
        if (deviceType == null) {
            deviceType = "UNKNOWN";
            try {
                context.getPackageManager().getPackageInfo("com.motorola.ccc.notification", 0);
                deviceType = "MOTO";
            } catch (PackageManager.NameNotFoundException e) {
                // package missing: device type stays UNKNOWN
            }
            mPrefs.edit().putString("device_type", deviceType).apply();
        }
        return !deviceType.equals("MOTO");
    }

    /**
     * Lazily opens the private "notiflib" file with whichever context arrives first and keeps it
     * in the static field.
     */
    public static SharedPreferences getPreferences(Context context) {
        if (mPrefs == null) {
            mPrefs = context.getSharedPreferences("notiflib", Context.MODE_PRIVATE);
        }
        return mPrefs;
    }

    public static PushChannel getPushChannel(final Context context) {
        if (mPushChannel == null) {
            // In lib mode push arrives through the GCM channel, and otherwise through the central
            // channel. The instance is created once and then reused.
            if (runningInLibMode(context)) {
                mPushChannel = new GCMPushChannel();
            } else {
                mPushChannel = new CentralPushChannel();
            }
        }
        return mPushChannel;
    }

    public static String getListenerClass(final Context context, final String clientId) {
        return getPreferences(context).getString(
                "listener_" + clientId, null);
    }

    /**
     * Checks the memory cache first, then rebuilds the client from the persisted "listener_" and
     * "secrect_" entries. Returns null when no listener is stored for the id. Both this method and
     * the private overload are synchronized on the class, so the nested call re-enters the lock it
     * already holds.
     */
    public static synchronized NotifClientImpl getNotifClient(final Context context, final String clientId) {
        if (mClients.containsKey(clientId)) {
            return mClients.get(clientId);
        }
        final SharedPreferences prefs = getPreferences(context);
        final String listenerClass = prefs.getString("listener_" + clientId,
                null);
        if (listenerClass != null) {
            final String appSecret = prefs.getString(
                    "secrect_" + clientId, null);
            return getNotifClient(context, clientId, appSecret, listenerClass);
        }
        return null;
    }

    public static PullingChannel getPullingChannel(final Context context) {
        if (mPullingChannel == null) {
            if (runningInLibMode(context)) {
                mPullingChannel = new AppPullingChannel();
            } else {
                mPullingChannel = new CentralPullingChannel();
            }
        }
        return mPullingChannel;
    }

    /**
     * Resolves an app type to a client id through its "apptype_" preference entry, then resolves
     * that id to a client. Returns null if either step finds nothing.
     */
    public static NotifClientImpl getNotifClientByAppType(final Context context,
            final String appType) {
        SharedPreferences prefs = getPreferences(context);
        String appId = prefs.getString("apptype_" + appType, null);
        if (appId != null) {
            return getNotifClient(context, appId);
        }
        return null;
    }

    public static ExecutorService getExecutor() {
        return mExecutor;
    }

    private static class MyThreadPool extends ThreadPoolExecutor {
        MyThreadPool(int coreCount, int threadTimeout) {
            super(coreCount, coreCount, threadTimeout, TimeUnit.SECONDS,
                  new LinkedBlockingQueue<Runnable>(),
                  new BlurThreadFactory("NotifLib-Executor", Process.THREAD_PRIORITY_BACKGROUND));
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            // ThreadPoolExecutor passes a non-null throwable here only for exceptions that escape
            // tasks run through execute. Tasks given to submit keep their exception inside the
            // returned Future instead.
            if (t != null) {
                Log.i("Notif-NotifFactory", "got uncaught exception: " + t + " from runnable: " + r + " "
                        + "stack: " + Log.getStackTraceString(t));
            }
        }
    }
}
