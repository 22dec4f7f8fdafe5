/*
 * Reminds the user, through a notification that opens a store listing, to update a target package
 * when its installed version is old and isMoto360Paired finds the wearable. scheduleMCUpdateAlarm
 * decides whether to set an RTC alarm, and the alarm starts this service. onHandleIntent rechecks
 * both conditions, shows the notification and either schedules the weekly follow-up or clears the
 * show flag. Three default SharedPreferences values carry state across runs: last shown time, last
 * trigger time and the show flag.
 */
package com.motorola.omni;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

public class AppNotifUtilService extends IntentService {
    private static final String TAG = AppNotifUtilService.class.getSimpleName();
    private static final String KEY_LAST_SHOWN_TIME = "key_last_shown_time";
    private static final String KEY_SHOW_NOTIF = "key_show_notif";
    private static final String KEY_LAST_TRIGGER_TIME = "key_last_trigger_time";
    private static final int MSG_ID_UPDATE_MOTO_CONNECT = 100;

    public AppNotifUtilService() {
        super(TAG);
    }

    /**
     * Clears the show flag when no update is needed; otherwise, with the wearable paired, a
     * never-shown notification gets the one-day first reminder, and a shown one is rescheduled
     * weekly only while the flag is still true.
     */
    public static void scheduleMCUpdateAlarm(Context context) {
        if (!needMotoConnectUpdate(context)) {
            saveNotificationStatus(context, false);
        } else {
            if (isMoto360Paired(context)) {
                if (getLastNotificationTime(context) == 0) {
                    scheduleAlarm(context, true);
                } else if (getNotificationStatus(context)) {
                    scheduleAlarm(context, false);
                }
            }
        }
    }

    private static boolean isMoto360Paired(Context context) {
        return WearableInfoStore.getInstance(context).isWearableInfoAvailable("Metallica");
    }

    private static void scheduleAlarm(Context context, boolean isFirstReminder) {
        Intent intent = new Intent(context, AppNotifUtilService.class);
        intent.setPackage(context.getPackageName());
        // Request code 0 and the same explicit intent give the same PendingIntent on each call, so
        // cancel removes any earlier alarm and at most one stays pending.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);

        long lastTriggeredTime = getLastTriggerTime(context);
        long currentTime = System.currentTimeMillis();
        long diffTime = currentTime - lastTriggeredTime;
        // First reminder: with a past trigger recorded, fire now if more than a day has elapsed,
        // else after the rest of the day, e.g. a trigger 10 hours ago fires in 14 hours; with no
        // recorded trigger, or one not before now, fire one day from now.
        if (isFirstReminder) {
            // Check whether the trigger has already been set for 1 day
            // reminder recurrence
            if (lastTriggeredTime != 0 && diffTime > 0) {
                // Check whether the trigger has already passed 1 day, in which
                // case schedule it once more
                if (diffTime <= 0 || diffTime > 86400000L) {
                    am.set(AlarmManager.RTC, System.currentTimeMillis(), pendingIntent);
                } else {
                    am.set(AlarmManager.RTC, System.currentTimeMillis() + (86400000L - diffTime), pendingIntent);
                }
            } else {
                am.set(AlarmManager.RTC, System.currentTimeMillis() + 86400000L, pendingIntent);
            }
        } else {
            // Weekly reminder: a trigger time not before now waits a full week, more than a week
            // elapsed fires now, otherwise the rest of the week, e.g. 2 days ago fires in 5 days;
            // with no recorded trigger diffTime equals the current time, so it fires now.
            if (diffTime <= 0) {
                am.set(AlarmManager.RTC, System.currentTimeMillis() + 604800000L, pendingIntent);
            } else if (diffTime <= 0 || diffTime > 604800000L) {
                am.set(AlarmManager.RTC, System.currentTimeMillis(), pendingIntent);
            } else {
                am.set(AlarmManager.RTC, System.currentTimeMillis() + (604800000L - diffTime), pendingIntent);
            }
        }
        // Records when the alarm was scheduled, not when it fires, so the next diffTime counts
        // from this call.
        saveLastTriggerTime(context);
    }

    private static void showMotoConnectNotification(Context context) {
        final String motoConnectPackageName = "com.motorola.targetnotif";
        Intent intent;
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + motoConnectPackageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no activity handles the store scheme, the notification opens the same listing over
        // https instead.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + motoConnectPackageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        Resources res = context.getResources();
        String title = res.getString(R.string.motoconnect_notification_title);
        String shortDescription = res.getString(R.string.motoconnect_notification_text);
        String fullDescription = res.getString(R.string.motoconnect_notification_full_text);
        Bitmap largeIcon = BitmapFactory.decodeResource(res, R.drawable.icon_notification_action_bar_moto_body);
        // Local only, so it is not bridged to connected wearables, and auto-cancel removes it when
        // tapped.
        Notification n = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(shortDescription)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(fullDescription))
                .setSmallIcon(R.drawable.icon_notification_status_bar_moto_body)
                .setLargeIcon(largeIcon)
                .setContentIntent(pendingIntent)
                .setLocalOnly(true)
                .setAutoCancel(true)
                .build();
        // The fixed ID keeps at most one of these notifications; the earlier one is cancelled
        // before posting.
        nm.cancel(MSG_ID_UPDATE_MOTO_CONNECT);
        nm.notify(MSG_ID_UPDATE_MOTO_CONNECT, n);
    }

    /**
     * False when the package is absent (versionCode stays 0) or the platform is above API level
     * 27; true only for versions 1 through 1120616, e.g. 1120616 gives true and 1120617 false.
     */
    private static boolean needMotoConnectUpdate(Context context) {
        boolean result = false;
        PackageManager packageManager = context.getPackageManager();
        int versionCode = 0;
        try {
            PackageInfo pInfo = packageManager.getPackageInfo("com.motorola.targetnotif", 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            result = versionCode > 0 && versionCode <= 1120616;
        }
        return result;
    }

    private static long getLastNotificationTime(Context c) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        return preferences.getLong(KEY_LAST_SHOWN_TIME, 0);
    }

    private static long getLastTriggerTime(Context c) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        return preferences.getLong(KEY_LAST_TRIGGER_TIME, 0);
    }

    private static boolean getNotificationStatus(Context c) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        // Defaults to true, so the flag reads as set until something saves false.
        return preferences.getBoolean(KEY_SHOW_NOTIF, true);
    }

    private static void saveLastNotificationTime(Context c) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(KEY_LAST_SHOWN_TIME, System.currentTimeMillis());
        editor.apply();
    }

    private static void saveLastTriggerTime(Context c) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(KEY_LAST_TRIGGER_TIME, System.currentTimeMillis());
        editor.apply();
    }

    private static void saveNotificationStatus(Context context, boolean showNotification) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_SHOW_NOTIF, showNotification);
        editor.apply();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (isMoto360Paired(getApplicationContext())) {
            if (needMotoConnectUpdate(getApplicationContext())) {
                showMotoConnectNotification(getApplicationContext());
                // The first notification schedules the weekly follow-up; any later one clears the
                // show flag, which stops scheduleMCUpdateAlarm from rescheduling.
                if (getLastNotificationTime(getApplicationContext()) == 0) {
                    scheduleAlarm(getApplicationContext(), false);
                } else {
                    saveNotificationStatus(getApplicationContext(), false);
                }
                // Saved after the check above, so the check sees whether this is the first time.
                saveLastNotificationTime(getApplicationContext());
            } else {
                // No update is needed, so reminders stop.
                saveNotificationStatus(getApplicationContext(), false);
            }
        }
    }
}
