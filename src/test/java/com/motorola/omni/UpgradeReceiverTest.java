/*
 * Checks the phone's reaction to a package upgrade and to the Moto account being removed, both run
 * against the cloud rig. For the upgrade, the test drains every queued service start, checks the
 * ones it expects, and checks that the network receiver ends up disabled. It then finds the
 * reminder alarm aimed at UpgradeService, runs it, and checks the notification it posts. For the
 * account, it removes the only Moto account and runs the reconcile service that this queues. The
 * test then checks that no upload stays scheduled and that only the rows restored from the cloud
 * are gone.
 */
package com.motorola.omni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.omni.thirdparty.NetworkChangeReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Phone housekeeping after an upgrade and on account changes. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeReceiverTest {
    private CloudRig rig;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        rig = new CloudRig();
        // The alarm shadow is taken once, and both tests inspect and consume the alarms scheduled
        // through it.
        alarms = shadowOf((AlarmManager) rig.app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void upgradeRestartsTheAppsWorkAndRemindsOfCustomGoals() throws Exception {
        // Restricting the broadcast to the app's own package mirrors how the system sends this
        // action. Idling the main looper then delivers it.
        rig.app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(rig.app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(rig.app).getNextStartedService()) != null; ) {
            // Records each start as "short class name, action". Components outside the app's
            // package keep their full name, and a missing action prints as "null".
            started.add(intent.getComponent().getShortClassName() + " " + intent.getAction());
        }
        // containsAll lets extra starts appear, in any order, alongside the five expected ones.
        assertTrue(started.toString(), started.containsAll(Arrays.asList(
                ".WatchSyncService com.motorola.omni.WatchSyncService.Action.DataSyncInit",
                ".WatchSyncService com.motorola.omni.WatchSyncService.Action.RequestDBSync",
                "com.motorola.checkin.uploader.CheckinService null",
                ".GcmNotificationListener com.motorola.notification.internal.ACTION_REGISTER",
                ".RestoreService null")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, rig.app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(rig.app, NetworkChangeReceiver.class)));

        // the custom-goal reminder comes at the next 09:00 and opens the tip
        ShadowAlarmManager.ScheduledAlarm reminder = null;
        // Picks the alarm whose saved intent targets UpgradeService. If several match, the last
        // one wins.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (new ComponentName(rig.app, UpgradeService.class)
                    .equals(shadowOf(alarm.operation).getSavedIntent().getComponent())) {
                reminder = alarm;
            }
        }
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(reminder.triggerAtTime);
        // Hour 9 together with a future trigger time means the next 09:00, today or tomorrow.
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(reminder.triggerAtTime > System.currentTimeMillis());
        rig.run(shadowOf(reminder.operation).getSavedIntent());
        Notification notification = shadowOf((NotificationManager) rig.app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(150);
        assertEquals(CustomGoalTipActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void removingTheMotoIdStopsUploadsAndDropsRestoredData() throws Exception {
        // Schedules the upload alarm, so its absence afterwards shows that the account removal
        // cancelled it.
        UploaderService.configureUploads(rig.app, true, false);
        // One row is restored (-1) and one is from device 7. Only the restored row should go.
        for (long device : new long[] {-1, 7}) {
            ContentValues row = new ContentValues();
            row.put("timestamp", System.currentTimeMillis());
            row.put("steps", 100);
            row.put("device_id", device);
            Database.getInstance(rig.app).insert("steps", row);
        }
        // MainActivity listens to the account
        MotoAccountManager.get(rig.app).addAccountChangeListener(new MotoIDAccountListener(rig.app));
        AccountManager accounts = AccountManager.get(rig.app);
        // Relies on the rig having added exactly one account of this type.
        accounts.removeAccountExplicitly(accounts.getAccountsByType(MotoAccountManager.ACCOUNT_TYPE)[0]);
        shadowOf(Looper.getMainLooper()).idle();
        rig.run(rig.nextStarted(AccountReconcileService.class));

        assertNull(alarms.getNextScheduledAlarm());
        // The stored upload time is reset to 0. The -1 default would show that the key was absent
        // instead.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(rig.app)
                .getLong("com.motorola.omni.Pref.UploaderService.UPLOAD_TIME", -1));
        Cursor c = Database.getInstance(rig.app).getReadableDatabase()
                .rawQuery("SELECT group_concat(device_id) FROM steps", null);
        c.moveToFirst();
        assertEquals("7", c.getString(0));
        c.close();
    }
}
