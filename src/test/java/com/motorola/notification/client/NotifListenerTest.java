/*
 * Tests the push-notification client end to end against the local server that CloudRig starts,
 * covering registration, delivery of a pushed message to the app, pull anchors that survive a
 * restart, and sending a message to devices. Each test first calls register(), which runs the
 * app's listener service until a client exists for the app type. After that, the test starts each
 * service the app would start, one by one, through CloudRig.run or nextStarted. Static fields of
 * library classes are reset by reflection so that a test can act as a new process.
 */
package com.motorola.notification.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.iid.InstanceID;
import com.motorola.ccc.sso.accounts.AppMotoAccount;
import com.motorola.notification.client.channel.AppPullingChannel;
import com.motorola.notification.client.channel.SendNotifChannel;
import com.motorola.notification.client.impl.NotifFactory;
import com.motorola.notification.client.impl.NotifLibGcmListenerService;
import com.motorola.omni.CloudRig;
import com.motorola.omni.CloudSyncService;
import com.motorola.omni.CloudUtils;
import com.motorola.omni.GcmNotificationListener;
import com.motorola.omni.WatchSyncService;
import com.motorola.omni.common.CommonSettingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** The push-notification client library. */
@RunWith(RobolectricTestRunner.class)
public class NotifListenerTest {
    /**
     * A new rig is built before each test and stopped after it, so each test gets its own server
     * and system properties.
     */
    private CloudRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new CloudRig();
    }

    @After
    public void tearDown() {
        // Stops the local server and clears the two URL system properties that the constructor
        // set.
        rig.stop();
    }

    /** Registers as the app does; the library fetches its sender id from the server. */
    private void register() throws Exception {
        // This call only asks for services to start; nothing runs until runServices picks up the
        // starts.
        CloudUtils.registerForGcmNotifications(rig.app);
        // Runs only GcmNotificationListener starts, idling the main looper between them, until the
        // factory returns a client for the app type. runServices takes other service starts off
        // the queue without running them, and it fails after 20 seconds.
        rig.runServices(() -> NotifFactory.getNotifClientByAppType(rig.app, "YOUR_APP_TYPE") != null,
                GcmNotificationListener.class);
    }

    @Test
    public void registrationHandsThePushTokenToTheCce() throws Exception {
        register();
        List<Intent> sent = shadowOf(rig.app).getBroadcastIntents();
        // The device-info broadcast is read as the last one sent, so registration must send it
        // after any others.
        Intent info = sent.get(sent.size() - 1);
        assertEquals("com.motorola.blur.service.update.device.info", info.getAction());
        // The expected token is the one InstanceID gives for the same sender ("omni-backup") and
        // scope ("GCM"). The broadcast carries it in a serializable HashMap extra.
        assertEquals(InstanceID.getInstance(rig.app).getToken("omni-backup", "GCM", null),
                ((HashMap<?, ?>) info.getSerializableExtra("map")).get("gcmRegistrationId"));
    }

    @Test
    public void pushedMessageReachesTheListener() throws Exception {
        register();
        Bundle data = new Bundle();
        // The envelope's appPayload is itself a JSON string, which is why it is escaped twice.
        // appid selects the client registered above.
        data.putString("payload", "{\"appid\":\"YOUR_APP_TYPE\",\"messageid\":\"7\","
                + "\"appPayload\":\"{\\\"omni_type\\\":1,\\\"emailOptIn\\\":0}\"}");
        // onMessageReceived is called directly, as the push system would call it, with the same
        // sender as in registration.
        Robolectric.setupService(NotifLibGcmListenerService.class).onMessageReceived("omni-backup", data);
        // The listener passes the message on by starting a service, and that start has to run
        // before the message is delivered.
        rig.run(shadowOf(rig.app).getNextStartedService());

        Intent forwarded = shadowOf(rig.app).getNextStartedService();
        assertEquals(CloudSyncService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        // The forwarded intent carries only the inner appPayload, not the envelope around it.
        assertEquals("{\"omni_type\":1,\"emailOptIn\":0}", forwarded.getStringExtra("payload"));
    }

    @Test
    public void pushedEmailOptInTurnsTheDigestOn() throws Exception {
        register();
        Bundle data = new Bundle();
        data.putString("payload", "{\"appid\":\"YOUR_APP_TYPE\",\"messageid\":\"8\","
                + "\"appPayload\":\"{\\\"omni_type\\\":1,\\\"emailOptIn\\\":1}\"}");
        Robolectric.setupService(NotifLibGcmListenerService.class).onMessageReceived("omni-backup", data);
        rig.run(shadowOf(rig.app).getNextStartedService());
        // Running the forwarder starts CloudSyncService. nextStarted skips any other starts queued
        // ahead of it.
        rig.run(rig.nextStarted(CloudSyncService.class));

        Intent sync = rig.nextStarted(WatchSyncService.class); // the setting as it goes to the watch
        // With emailOptIn at 1, CloudSyncService sends EmailDigestOn as true in the settings
        // bundle.
        assertTrue(sync.getBundleExtra(CommonSettingsManager.EXTRA_DATA).getBoolean("EmailDigestOn"));
    }

    @Test
    public void pushedMessageNotYetPulledIsStillAwaitedAfterARestart() throws Exception {
        register();
        // Records push anchor 42 for the app type before the simulated restart.
        Robolectric.setupService(AppPullingChannel.class).addPushAnchor(rig.app, "YOUR_APP_TYPE", 42L, true);
        // a later start of the app: the channel reads its anchors from what it stored
        ReflectionHelpers.setStaticField(AppPullingChannel.class, "syncAnchorMap", new HashMap<>());
        ReflectionHelpers.setStaticField(AppPullingChannel.class, "pushAnchorMap", new HashMap<>());
        // A NEW_NOTIFICATION start for the app type makes the channel pull messages for that type.
        rig.run(new Intent(rig.app, AppPullingChannel.class).setAction("com.motorola.notification.NEW_NOTIFICATION")
                .putExtra("appType", "YOUR_APP_TYPE"));

        // the server has not sent message 42 yet, so the channel pulls again later
        ShadowAlarmManager.ScheduledAlarm retry =
                shadowOf(rig.app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertNotNull("no further pull", retry);
        // The retry alarm's PendingIntent holds the same NEW_NOTIFICATION action, so the retry
        // goes back through the same pull path.
        assertEquals("com.motorola.notification.NEW_NOTIFICATION",
                shadowOf(retry.operation).getSavedIntent().getAction());
    }

    @Test
    public void sentMessageReachesTheServerAndTheResultTheListener() throws Exception {
        register(); // this device ("a1b2c3d4") is now known to the notification service
        // a later start of the app, with no registration in this process
        ReflectionHelpers.setStaticField(AppMotoAccount.class, "sContext", null);
        // Clearing the account's static context and account, then running onCreate again, makes
        // the app reload them as it would on a fresh start.
        ReflectionHelpers.setStaticField(AppMotoAccount.class, "sAccount", null);
        rig.app.onCreate();
        // msgid 3 goes to two devices. "a1b2c3d4" is the ANDROID_ID the rig set and registered,
        // while "e5f6" was never registered.
        rig.run(new Intent(rig.app, SendNotifChannel.class).putExtra("msgid", 3).putExtra("appid", "YOUR_APP_ID")
                .putExtra("appType", "YOUR_APP_TYPE").putExtra("pkgName", rig.app.getPackageName())
                .putExtra("payload", "{\"omni_type\":1}").putExtra("toDevices", new String[] {"a1b2c3d4", "e5f6"}));

        assertEquals("{\"omni_type\":1}", rig.server.getInbox("a1b2c3d4").get(0).getString("payload"));
        // A device the server does not know has no inbox at all, so the result is null rather than
        // an empty list.
        assertNull(rig.server.getInbox("e5f6"));
        Intent result = rig.nextStarted(GcmNotificationListener.class);
        assertEquals("com.motorola.notification.client.sendresp", result.getAction());
        assertEquals(3, result.getIntExtra("msgid", 0));
        // One of the two deliveries failed, so the whole send reports PARTIAL_ERROR, and
        // deviceErrors lists only the failed device.
        assertEquals(NotifResult.ErrorCode.PARTIAL_ERROR, result.getSerializableExtra("errorCode"));
        assertEquals(Collections.singletonMap("e5f6", "FORBIDDEN: unknown device"),
                result.getSerializableExtra("deviceErrors"));
    }
}
