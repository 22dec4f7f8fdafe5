package com.motorola.omni;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/** The watch as the all-day tracking tests need it: its sensors, the permission, a fresh database. */
class WatchDevice {

    /** Sets the watch up; local time is about noon so a test's rows stay in one day. Returns the zone to restore. */
    static TimeZone setUp(Application app) {
        // these singletons outlive a test's app (and the services registered with it)
        Database old = ReflectionHelpers.getStaticField(Database.class, "sSelf");
        if (old != null) {
            old.close();
        }
        ReflectionHelpers.setStaticField(Database.class, "sSelf", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(WellnessService.class, "sIsRunning", false);
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * 3600000L - System.currentTimeMillis() % 86400000L), "Noon"));
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(65537));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(65538));
        return zone;
    }

    /** The next start request for this service, passing over others (some come from background checks). */
    static Intent nextStartedService(Application app, Class<?> service) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !service.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Lets the sensor and notification threads finish and the main thread handle what they posted. */
    static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            ((ExecutorService) Utils.SERIAL_EXECUTOR).submit(new Callable<Void>() {
                @Override
                public Void call() {
                    return null;
                }
            }).get();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }
}
