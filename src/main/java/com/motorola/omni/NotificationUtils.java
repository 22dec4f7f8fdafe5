/*
 * Builds, posts, schedules and clears the app's notifications. startNotificationAlarms runs in the
 * background to schedule the weekly health alarms and, until a stored flag says it has been shown,
 * the first-day heart alarm. postAlarm sets an exact broadcast to NotificationAlarmReceiver, which
 * is keyed by an action string. postNotification maps the caller's id onto a shared slot and
 * checks the master and per-category settings before it builds and shows anything. Every
 * notification and the deleteStepsNotification cleanup send the same "notification_deleted"
 * broadcast, and both heart status methods read and write booleans in the "omni_notifications"
 * preferences.
 */
package com.motorola.omni;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.motorola.omni.analytics.CheckinManager;
import com.motorola.omni.onboarding.OnboardingPagerActivity;

import java.util.Calendar;

/**
 * Main Notification utilities class.  All notification related calls from the
 * application should go through here
 */
public class NotificationUtils {

    private static final String LOGTAG = NotificationUtils.class.getSimpleName();

    /**
     * Set to true by postNotification each time a notification passes its settings checks and is
     * shown; no code in this class sets it back to false.
     */
    private static boolean sNotificationActive = false;

    /**
     * Start notification alarms startup
     *
     * @param context
     */
    public static void startNotificationAlarms(final Context context) {

        // The context is passed as params[0], and the alarm setup runs on Utils.SERIAL_EXECUTOR
        // rather than on the calling thread.
        new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {

                Context context = (Context)params[0];
                AlarmManager alarmManager =
                        (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

                HealthNotificationsDelegate.postMidWeekAlarm(context, alarmManager);
                HealthNotificationsDelegate.postLateWeekAlarm(context, alarmManager);

                // A missing key reads as false, so the first-day heart alarm is scheduled on every
                // start until some caller stores true under this key.
                if (!getHeartNotificationsStatus(context, "heart_first_day_end_notif_shown")) {
                    // Passing null makes postAlarm look up its own AlarmManager.
                    postHeartFirstDayEndStatusAlarm(context, null);
                }

                return null;
            }

        }.executeOnExecutor(Utils.SERIAL_EXECUTOR, context);
    }

    /**
     * Post any notifications that can potentially reschedule for alarms based on screen on
     *
     * @param context
     */
    public static void postScreenOnNotificationsIfRequired(Context context) {
        HealthNotificationsDelegate.checkCurrentHealthAndNotify(context);
        HeartNotificationsDelegate.checkFirstTimeHeartNotificationRequired(context);
        GoalNotificationsDelegate.updateGoalNotif(context);
    }

    /**
     * Post a notification.
     *
     * @param context
     * @param notifid
     * @param title
     * @param message
     * @param smallIconId
     * @param priority
     * @param tapExtender
     */
    public static void postNotification(Context context, int notifid, String title, String message,
            int smallIconId, int priority, NotificationCompat.WearableExtender tapExtender) {

        // When the master switch is off, nothing is posted, no checkin counters change and the id
        // is not remapped.
        if (SettingsManager.getInstance().areAllNotificationsOn(context)) {
            // map individual notification ids to the shared notification slot
            switch (notifid) {
                case 10:
                case 11:
                case 16:
                case 17:
                    notifid = 100;
                    break;
                case 12:
                case 13:
                case 14:
                case 15:
                    notifid = 102;
                    break;
                case 20:
                    notifid = 101;
                    break;
                case 21:
                case 25:
                case 26:
                    notifid = 104;
                    break;
            }
            int actionIcon = R.drawable.ic_action_intro;
            String actionTitle = context.getString(R.string.intro_notif);
            Intent notifIntent =
                    new Intent(context, LauncherActivity.class);
            // Intent equality ignores extras and the request code is always 0, so
            // FLAG_UPDATE_CURRENT makes every notification share one content PendingIntent. Its
            // "notifid" extra is the most recently posted slot.
            notifIntent.putExtra("notifid", notifid);
            PendingIntent pintent =
                    PendingIntent.getActivity(context, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // default to OK to post
            boolean okToPost = true;
            SettingsManager settings = SettingsManager.getInstance();
            // check if individual notification is allowed - returns settings value
            switch (notifid) {
                case 18:
                case 19:
                    CheckinManager.getInstance(context).updatePrefCount("intro_notif_cnt", 1);
                    okToPost = settings.areHeartNotificationsOn(context);
                    break;

                case 100:
                    CheckinManager.getInstance(context).updatePrefCount("hh_notif_cnt", 1);
                    okToPost = settings.areHeartNotificationsOn(context);
                    break;

                case 101:
                    CheckinManager.getInstance(context).updatePrefCount("hr_notif_cnt", 1);
                    okToPost = settings.areHeartNotificationsOn(context);
                    break;

                case 102:
                    okToPost = settings.areStepNotificationsOn(context);
                    break;

                case 103:
                    okToPost = settings.areCalorieNotificationsOn(context);
                    break;
            }
            if (okToPost) {
                sNotificationActive = true;
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // FLAG_UPDATE_CURRENT reuses any earlier identical PendingIntent, so delete
                // intents of notifications still showing stay live.
                Intent deleteActionIntent =
                        new Intent("com.motorola.omni.notification_deleted");
                deleteActionIntent.setClass(
                        context.getApplicationContext(), NotificationAlarmReceiver.class);
                PendingIntent deletePIntent = PendingIntent.getBroadcast(context,
                        0,
                        deleteActionIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context);
                builder.setContentTitle(title)
                        .setContentText(message)
                        .setSmallIcon(smallIconId)
                        .setPriority(priority);
                // Only slots 100, 102 and 103 get a delete intent, so dismissing any other
                // notification sends no "notification_deleted" broadcast.
                switch (notifid) {
                    case 100:
                        deletePIntent = PendingIntent.getBroadcast(context,
                                0,
                                deleteActionIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.setDeleteIntent(deletePIntent);
                        break;
                    case 102:
                    case 103:
                        builder.setDeleteIntent(deletePIntent);
                        break;
                }
                if (Utils.showMinorOnboarding(context)) {
                    boolean addAction = false;
                    int onboardingActionIcon;
                    String onboardingActionTitle;
                    PendingIntent onboardingIntent = null;

                    // An Android phone gets an action that opens the native app download screen.
                    // Any other phone gets one that opens onboarding with the SETTINGSFLOW extra.
                    if (Utils.isPhoneOsAndroid(context)) {
                        onboardingActionIcon = R.drawable.ic_action_native_app;
                        onboardingActionTitle = context.getString(R.string.notif_action_native_app);
                        Intent playStoreIntent = new Intent(context, PlayStoreDownloadActivity.class);
                        onboardingIntent =
                                PendingIntent.getActivity(context, 0, playStoreIntent, 0);
                        addAction = true;
                    } else {
                        onboardingActionIcon = R.drawable.ic_action_profile;
                        onboardingActionTitle = context.getString(R.string.intro_notif_profile_action);
                        Intent settingsIntent = new Intent(context, OnboardingPagerActivity.class);
                        settingsIntent.putExtra("SETTINGSFLOW", true);
                        onboardingIntent =
                                PendingIntent.getActivity(context, 0, settingsIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                        addAction = true;
                    }
                    if (addAction) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            NotificationCompat.Action.Builder actionBuilder =
                                    new NotificationCompat.Action.Builder(onboardingActionIcon, onboardingActionTitle,
                                            onboardingIntent);

                            NotificationCompat.Action.WearableExtender actionExtender =
                                    new NotificationCompat.Action.WearableExtender()
                                            .setHintLaunchesActivity(true)
                                            .setHintDisplayActionInline(true);

                            tapExtender.addAction(actionBuilder
                                    .extend(actionExtender)
                                    .build());

                        } else {
                            builder.addAction(onboardingActionIcon, onboardingActionTitle,onboardingIntent);
                        }
                    }
                }

                if (pintent != null) {
                    // On N and later, tapping the notification body opens the launcher. Before N,
                    // the launcher is reached through an explicit action button with the intro
                    // icon and title.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        builder.setContentIntent(pintent);
                    } else {
                        builder.addAction(actionIcon, actionTitle, pintent);
                    }
                }
                // Only high-priority notifications vibrate, using the app's notification pattern.
                if (NotificationCompat.PRIORITY_HIGH == priority) {
                    builder.setVibrate(HapticUtils.PATTERN_NOTIF);
                }
                builder.extend(tapExtender);
                Notification notif = builder.build();
                // Posting under the remapped id replaces whatever is already in that slot. For
                // example, posting id 10 and then id 11 leaves a single notification, slot 100,
                // showing the second message.
                notificationManager.notify(notifid, notif);
                Utils.broadcastNotificationsChanged(context);
            }
        }
    }

    /**
     * Post an alarm
     *
     * @param context
     * @param alarmManager
     * @param notificationTime
     * @param ifPastField
     * @param ifPastFieldOffset
     * @param notification
     */
    public static void postAlarm(Context context, AlarmManager alarmManager,
            Calendar notificationTime, int ifPastField, int ifPastFieldOffset, String notification) {

        // A time that is not in the future is moved forward once by the given field and offset.
        // For example, a 17:00 target checked at 18:00 with HOUR plus 24 becomes 17:00 tomorrow.
        // Only one offset is applied, even if the result is still in the past.
        long ringTime = notificationTime.getTimeInMillis();
        long now = System.currentTimeMillis();
        if (ringTime - now <= 0) {
            // offset by passed params
            notificationTime.add(ifPastField, ifPastFieldOffset);
            ringTime = notificationTime.getTimeInMillis();
        }
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        final Intent notificationIntent = new Intent(notification);
        notificationIntent.setClass(context.getApplicationContext(), NotificationAlarmReceiver.class);
        // The action string is the only thing that varies between these intents. Each notification
        // type therefore has its own PendingIntent, and posting the same type again replaces its
        // earlier alarm.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, 0);
        // RTC is not a wakeup alarm, so it is delivered when the device is next awake rather than
        // waking it.
        alarmManager.setExact(AlarmManager.RTC, ringTime, alarmIntent);
    }

    /**
     * Post HeartFirstDayEnd alarm
     *
     * @param context
     * @param alarmManager
     */
    public static void postHeartFirstDayEndStatusAlarm(Context context, AlarmManager alarmManager) {

        // Sets today at exactly 17:00:00.000. postAlarm then pushes it 24 hours ahead if that time
        // has already passed.
        Calendar firstDayCheckTime = Calendar.getInstance();
        firstDayCheckTime.setTimeInMillis(System.currentTimeMillis());
        firstDayCheckTime.set(Calendar.HOUR_OF_DAY, 17); // 5pm
        firstDayCheckTime.set(Calendar.MINUTE, 0);
        firstDayCheckTime.set(Calendar.SECOND, 0);
        firstDayCheckTime.set(Calendar.MILLISECOND, 0);

        NotificationUtils.postAlarm(context,
                alarmManager,
                firstDayCheckTime, // Scheduled time
                Calendar.HOUR, // If past scheduled time, add fields
                24, // 24 hr Offset - eg. to tomorrow at scheduled time
                "com.motorola.omni.heart_first_day_end_notification");
    }

    /**
     * Set heart notifications status pref (read/write status values)
     *
     * @param context
     * @param statusKey
     * @param status
     */
    public static void setHeartNotificationsStatus(Context context,
                                                   String statusKey, boolean status) {
        // Mode 0 opens the preference file privately. apply() writes to disk asynchronously, but a
        // later read in the same process sees the new value at once.
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "omni_notifications", 0);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(statusKey, status);
        editor.apply();
    }

    /**
     * Return heart notifications staus pref
     *
     * @param context
     * @param statusKey
     * @return heart notifications staus pref
     */
    public static boolean getHeartNotificationsStatus(Context context,
                                                      String statusKey) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "omni_notifications", 0);
        // An unset key returns false.
        return sharedPrefs.getBoolean(statusKey, false);
    }

    /**
     * Cancel specified omnitracker notification
     *
     * @param notificationId
     */
    public static void clearNotification(Context context, int notificationId) {
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are posted under their remapped slot, so callers must pass 100, 101, 102
        // or 104 rather than the original id.
        nm.cancel(notificationId);
    }

    /**
     * Cancel any cancelable omnitracker notifications that were posted
     */
    public static void clearAllNotifications(Context context) {
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, whatever its slot.
        nm.cancelAll();
    }

    /**
     * Cancel individual health notification and trigger delete intent (cleanup)
     * @param context
     */
    public static void deleteStepsNotification(Context context) {
        // Slot 102 holds the step notifications. The same delete broadcast that posting attached
        // is then fired directly, so NotificationAlarmReceiver runs the same cleanup as when the
        // user dismisses the notification.
        clearNotification(context, 102);
        Intent deleteActionIntent =
                new Intent("com.motorola.omni.notification_deleted");
        deleteActionIntent.setClass(
                context.getApplicationContext(), NotificationAlarmReceiver.class);
        PendingIntent deletePIntent = PendingIntent.getBroadcast(context,
                0,
                deleteActionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // An empty fill-in intent adds nothing to the broadcast. If the PendingIntent was
        // cancelled, the exception is swallowed and no cleanup happens.
        try {
            // Fire pending intent to handle cleanup
            deletePIntent.send(context, 0, new Intent());
        } catch (PendingIntent.CanceledException e) {

        }
    }
}
