/*
 * Runs two kinds of background work in one IntentService. An intent whose action is the service's
 * own name posts the custom-goal notification, and notifyForCustomGoals schedules that intent
 * once, by alarm, for the next 9:00. Any other action opens the writable database, records the
 * current version code so isUpgradeComplete becomes true, and forwards the action to
 * WellnessService.
 */
package com.motorola.omni;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.util.Calendar;

public class UpgradeService extends IntentService {

    public UpgradeService() {
        super("UpgradeService");
    }

    /**
     * Holds the version code for which onHandleIntent last opened the database.
     */
    private static final String PREF_UPGRADED_VERSION = "com.motorola.omni.UpgradeService.Pref.UpgradedVersion";

    /**
     * True once this version of the app has opened, and so upgraded, the database.
     */
    public static boolean isUpgradeComplete(Context context) {
        // The -1 default stands for nothing recorded yet, so the check stays false until
        // onHandleIntent stores the running version.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(PREF_UPGRADED_VERSION, -1) == getVersionCode(context);
    }

    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be resolved reads as version 0.
            return 0;
        }
    }

    public static void notifyForCustomGoals(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag is set before the alarm is scheduled, so repeated calls, one per upgrade
        // broadcast, schedule the notification at most once.
        if (!sharedPreferences.getBoolean("com.motorola.omni.Preference.CustomGoalAvailable", false)) {
            sharedPreferences.edit().putBoolean("com.motorola.omni.Preference.CustomGoalAvailable", true).apply();
            Intent intentCustomGoalNotif = new Intent(context, UpgradeService.class).setAction("com.motorola.omni.UpgradeService");
            intentCustomGoalNotif.setPackage(context.getPackageName());
            // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent instead of creating a
            // second one.
            PendingIntent schedulePendingIntent = PendingIntent.getService(context, 0, intentCustomGoalNotif, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // An RTC alarm does not wake the device. It is delivered at the first wake-up after
            // the set time.
            alarmManager.set(AlarmManager.RTC, getNotificationTime(), schedulePendingIntent);
        }
    }

    // next 9:00, today if still before it, otherwise tomorrow
    private static long getNotificationTime()
    {
        Calendar calNotification = Calendar.getInstance();
        // For example, at 14:30 the day moves to tomorrow and the time becomes 09:00:00. At 08:15
        // it stays today. Milliseconds keep their current value.
        if((calNotification.get(Calendar.HOUR_OF_DAY) >= 9))
            calNotification.add((Calendar.DAY_OF_WEEK),1);
        calNotification.set(Calendar.HOUR_OF_DAY, 9);
        calNotification.set(Calendar.MINUTE, 0);
        calNotification.set(Calendar.SECOND, 0);
        return calNotification.getTimeInMillis();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && "com.motorola.omni.UpgradeService".equals(intent.getAction())) {
            Intent menuIntent = new Intent(this, CustomGoalTipActivity.class);
            PendingIntent resultIntent = PendingIntent.getActivity(this, 0, menuIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationManagerCompat nManager = NotificationManagerCompat.from(this);
            Resources res = getResources();
            Notification notif =
                    new NotificationCompat.Builder(this)
                            .setContentTitle(res.getString(R.string.custom_goal_notif_title))
                            .setContentText(res.getString(R.string.custom_goal_notif_desc))
                            .setSmallIcon(R.drawable.icon_notification_status_bar_moto_body)
                            .setColor(res.getColor(R.color.custom_goal_notification_icon_background))
                            .setContentIntent(resultIntent)
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true)
                            .build();
            // Cancelling and reposting id 150 replaces any earlier copy of this notification.
            nManager.cancel(150);
            nManager.notify(150, notif);
        } else if (intent != null) {
            // watch: WellnessService.start sends its requests here until the upgrade is done
            Database.getInstance(this).getWritableDatabase();
            // commit writes synchronously, so the version is stored before the request is
            // forwarded and isUpgradeComplete already sees it.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putInt(PREF_UPGRADED_VERSION, getVersionCode(this)).commit();
            WellnessService.start(this, intent.getAction());
        }
    }
}
