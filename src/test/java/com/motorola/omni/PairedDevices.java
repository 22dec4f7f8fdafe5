package com.motorola.omni;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import org.robolectric.Robolectric;

/**
 * One app plays the phone or the watch in turn over the file-backed data layer (the test sets
 * omni.wear.dir); the services they start are run on the test's thread.
 */
public class PairedDevices {

    /** Makes this run the given device: its node id, its kind and its own data-layer listener. */
    public static void be(Application app, String node) {
        boolean watch = "watch".equals(node);
        System.setProperty("omni.wear.node", node);
        System.setProperty("omni.wear.capabilities",
                watch ? "" : "/com.motorola.omni.common.Capability.Phone");
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_WATCH, watch);
        pm.setComponentEnabledSetting(new ComponentName(app, PhoneListenerService.class), watch
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(app, WatchListenerService.class), watch
                ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        // each device keeps its own node id (cached by the identity handler)
        app.getSharedPreferences("sync_preferences", 0).edit()
                .putString("com.motorola.omni.sync.WatchSyncHandler.local.node.id", node).commit();
    }

    /** Makes this run the given device, takes what the data layer has for it and runs what that starts. */
    public static void run(Application app, String node) {
        be(app, node);
        new GoogleApiClient.Builder(app).addApi(Wearable.API).build().blockingConnect();
        drain(app);
    }

    /** Runs the started phone sync and Google Fit services; others are dropped. */
    public static void drain(Application app) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String service = intent.getComponent().getClassName();
            if (service.equals(WatchSyncService.class.getName())) {
                Robolectric.buildService(WatchSyncService.class, intent).create().get().onHandleIntent(intent);
            } else if (service.equals(GoogleFitUploadService.class.getName())) {
                Robolectric.buildService(GoogleFitUploadService.class, intent).create().get()
                        .onHandleIntent(intent);
            }
        }
    }
}
