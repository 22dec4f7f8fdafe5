/*
 * Exercises check-in data end to end under Robolectric, with real services driven by hand. One
 * test plays the watch and then the phone in the same app over a temporary wear directory. It
 * checks that the watch's daily alarm leaves its software version and device info in the phone's
 * check-in properties. The other test starts a local cloud server and the web-service proxy,
 * stores one current and one future-dated event, and runs the call-home CheckinService. It checks
 * that only the current event is uploaded, gzipped inside the store request, and then removed.
 */
package com.motorola.checkin.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.motorola.blur.service.blur.WebServiceProxyService;
import com.motorola.checkin.api.Checkin;
import com.motorola.checkin.api.CheckinEventWrapper;
import com.motorola.checkin.collector.CheckinMetaDataBuilder;
import com.motorola.data.gcs.protobuf.CheckinProtocol;
import com.motorola.data.gcs.protobuf.GlobalCheckinService;
import com.motorola.omni.PhoneListenerService;
import com.motorola.omni.PhoneSyncService;
import com.motorola.omni.WatchListenerService;
import com.motorola.omni.analytics.MBAIntentService;
import com.motorola.omni.server.CloudServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

/** Check-in events relayed from the watch and uploaded from the phone's check-in store. */
@RunWith(RobolectricTestRunner.class)
public class CheckinServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @After
    public void tearDown() {
        // Each test sets some of these system properties. Clearing them keeps one test's
        // directory, node or server address from reaching the next test.
        System.clearProperty("omni.wear.dir");
        System.clearProperty("omni.wear.node");
        System.clearProperty("omni.cloud.url");
    }

    private static void handle(Class<? extends IntentService> type, Intent intent) {
        // onHandleIntent is protected, so it is called through reflection. The work then runs on
        // the test thread and is done when handle returns.
        IntentService service = Robolectric.buildService(type, intent).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent));
    }

    private void be(String node) {
        System.setProperty("omni.wear.node", node);
        PackageManager pm = app.getPackageManager();
        // Only "watch" is special. For it, PhoneListenerService is enabled and
        // WatchListenerService disabled; for any other node it is the reverse, so exactly one
        // listener is on.
        pm.setComponentEnabledSetting(new ComponentName(app, "watch".equals(node)
                ? WatchListenerService.class : PhoneListenerService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(app, "watch".equals(node)
                ? PhoneListenerService.class : WatchListenerService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @Test
    public void watchPropertiesReachThePhoneStore() throws Exception {
        System.setProperty("omni.wear.dir", Files.createTempDirectory("wear").toString());
        // the watch's daily alarm: its version and device properties go to the phone
        be("watch");
        handle(MBAIntentService.class, new Intent(app, MBAIntentService.class)
                .setAction("com.motorola.omni.analytics.DailyAlarm"));
        // The alarm may start other services first. Those are skipped until the PhoneSyncService
        // start, which is then handled on the test thread.
        Intent sync;
        do {
            sync = shadowOf(app).getNextStartedService();
        } while (!PhoneSyncService.class.getName().equals(sync.getComponent().getClassName()));
        handle(PhoneSyncService.class, sync);

        be("phone");
        // Connecting as the phone hands it what the watch wrote. Idling the main looper lets the
        // posted work finish before the asserts.
        new GoogleApiClient.Builder(app).addApi(Wearable.API).build().blockingConnect();
        shadowOf(Looper.getMainLooper()).idle();
        // Both roles run the same app, so the phone store must hold exactly what a metadata
        // builder computes here.
        assertEquals(new CheckinMetaDataBuilder(app).getSwVersion(),
                Checkin.getProperty(resolver, Checkin.Properties.Tag.SW_VERSION));
        assertEquals(new CheckinMetaDataBuilder(app).buildDeviceInfo(),
                Checkin.getProperty(resolver, Checkin.Properties.Tag.DEVICE_INFO));
    }

    @Test
    public void storedEventsAreUploadedAndRemoved() throws Exception {
        CloudServer server = new CloudServer();
        // Binding port 0 gets a free port from the system. The socket is then closed so the server
        // can bind that port.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        server.start(port);
        System.setProperty("omni.cloud.url", "http://127.0.0.1:" + port);
        try {
            Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "5e3c0a11d00d0001"); // the device id
            // an event relayed from a watch whose clock is an hour ahead (CheckinDataHandler keeps its date)
            ContentValues later = new ContentValues();
            later.put("tag", "MOT_LATER");
            later.put("value", "relayed");
            later.put("date", System.currentTimeMillis() + 3600000L);
            resolver.insert(Checkin.Events.CONTENT_URI, later);
            // a phone event as analytics/CheckinManager publishes it
            new CheckinEventWrapper("MOT_OMNI", "RUN_DELETE", "1.0").publish(resolver);
            // Binding to the proxy component now yields this service's binder, so CheckinService
            // reaches it within the test.
            ComponentName proxy = new ComponentName(app, WebServiceProxyService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(proxy,
                    Robolectric.buildService(WebServiceProxyService.class).create().get().onBind(new Intent()));

            Intent callHome = CheckinUtils.callHomeIntent(app, 1);
            CheckinService service = Robolectric.buildService(CheckinService.class, callHome).create().get();
            shadowOf(Looper.getMainLooper()).idle(); // bound to the proxy
            service.onStartCommand(callHome, 0, 1);
            // The upload runs off the test thread, so this polls up to 1000 times at 20 ms, about
            // 20 seconds, until no MOT_OMNI event remains. The asserts below fail if it never
            // finishes.
            for (int i = 0; i < 1000 && count(Checkin.Events.CONTENT_URI, "tag = 'MOT_OMNI'") > 0; i++) {
                Thread.sleep(20);
            }

            assertEquals(1, server.getCheckins().size());
            GlobalCheckinService.MotoStoreDataRequest sent =
                    GlobalCheckinService.MotoStoreDataRequest.parseFrom(server.getCheckins().get(0));
            // The record's data is a gzip stream of the check-in request, so it is unzipped before
            // parsing.
            CheckinProtocol.Request request = CheckinProtocol.Request.parseFrom(new GZIPInputStream(
                    new ByteArrayInputStream(sent.getRecord().getData().toByteArray())));
            assertEquals("MOT_OMNI", request.getEvents(0).getTag());
            assertTrue(request.getEvents(0).getValue().startsWith("[ID=RUN_DELETE;ver=1.0;"));
            assertEquals(0, count(Checkin.Events.CONTENT_URI, "tag = 'MOT_OMNI'"));
            assertEquals(1, count(Checkin.Events.CONTENT_URI, "tag = 'MOT_LATER'")); // kept for a later upload
        } finally {
            // The server is stopped in finally, so a failed assert does not leave it holding the
            // port.
            server.stop();
        }
    }

    private int count(android.net.Uri uri, String selection) {
        // Only _id is fetched because only the row count is used. The cursor is closed even if
        // getCount throws.
        Cursor c = resolver.query(uri, new String[] { "_id" }, selection, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
