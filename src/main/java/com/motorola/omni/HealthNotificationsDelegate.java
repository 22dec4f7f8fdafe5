/*
 * Schedules weekly health reminder alarms and turns the week's per-day active minutes into tracker
 * notifications: mid-week and late-week reminders, a half-day or full-day progress notice, and a
 * week-complete notice. The entry points load the weekly stats from the database on an AsyncTask
 * and count the days with at least 30 minutes. On the main thread they pass the result to
 * postHealthStatusNotification, which picks a poster by notification id. Each of the four posters
 * first goes through checkForIntroAndPost, so the first event only shows a one-time intro. Three
 * static flags, shared by all calls, stop each progress notice from repeating until the minutes or
 * the day count fall low enough to reset them.
 */
package com.motorola.omni;

import android.app.AlarmManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.SparseIntArray;

import com.motorola.omni.common.CommonUtils;

import java.util.Calendar;

/**
 * This class contains methods related to health trackers and the various events that can trigger notifications, such as
 * a mid week reminder.
 */
public class HealthNotificationsDelegate {

    /**
     * Static fields live only in memory, so all three start false whenever the class is loaded.
     * sHasShownDayPartial and sHasShownDayComplete guard the id-16 day notices, and
     * sHasShownWeekComplete guards the id-17 week notice.
     */
    private static boolean sHasShownDayPartial;
    private static boolean sHasShownDayComplete;
    private static boolean sHasShownWeekComplete;

    /**
     * Post an alarm that will generate a mid week notification.
     */
    public static void postMidWeekAlarm(Context context, AlarmManager alarmManager) {
        // Calculate the time for the next alert
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        // Setting DAY_OF_WEEK moves the date within the current calendar week, so the resulting
        // time can be earlier than now. It is handed to NotificationUtils.postAlarm unchanged.
        now.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        now.set(Calendar.HOUR_OF_DAY, 13); // 1pm
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        // The id 10 and the action string identify this alarm to NotificationUtils.postAlarm; the
        // remaining argument is passed through as is.
        NotificationUtils.postAlarm(context, alarmManager, now, 10, 168,
                "com.motorola.omni.health_notification_midweek");
    }

    /**
     * Post an alarm that will generate a late week notification.
     */
    public static void postLateWeekAlarm(Context context, AlarmManager alarmManager) {
        // Calculate the time for the next alert
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        // The same construction as the mid-week alarm, but set to Friday at 16:00 and using its
        // own action string.
        now.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
        now.set(Calendar.HOUR_OF_DAY, 16); // 4pm
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        NotificationUtils.postAlarm(context, alarmManager, now, 10, 168,
                "com.motorola.omni.health_notification_lateweek");
    }

    /**
     * Retrieve the weekly health data and post a notification.
     */
    public static void getHealthWeekDataAndNotify(Context context, int notificationId) {
        // Get the days completed in the week.
        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
            // These fields are written in doInBackground and read later in onPostExecute, which
            // carries the context, id and today flag across to the main thread.
            Context mContext;
            int mNotificationId;
            boolean mTodayCompleted;

            @Override
            protected Integer doInBackground(Object... params) {
                mContext = (Context) params[0];
                mNotificationId = (Integer) params[1];
                long currentTime = System.currentTimeMillis();
                // The returned array is keyed by Calendar.DAY_OF_WEEK values, so today's entry is
                // looked up with the same key. A missing day reads as 0 minutes.
                SparseIntArray healthData = CommonUtils.getWeeklyHealthStats(mContext,
                        Database.getInstance(mContext), currentTime);

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(currentTime);
                int todayId = calendar.get(Calendar.DAY_OF_WEEK);
                int moving = healthData.get(todayId, 0);
                // Only case 11, the late-week reminder, reads this flag later.
                mTodayCompleted = moving >= 30;

                int daysActiveAt30 = 0;
                // Every entry in the array is counted, whatever its key. For example, values {40,
                // 10, 30} give 2 days.
                for (int i = 0; i < healthData.size(); i++) {
                    if (healthData.valueAt(i) >= 30) {
                        daysActiveAt30++;
                    }
                }

                // The count is boxed to an Integer, which matches the cast in onPostExecute.
                return daysActiveAt30;
            }

            @Override
            protected void onPostExecute(Object daysActiveAt30) {
                // This runs on the main thread. The count goes out as daysCompleted, and the
                // notification id chooses which poster handles it.
                postHealthStatusNotification(mContext, (Integer) daysActiveAt30, mTodayCompleted, mNotificationId);
            }

        };
        // The parameter order must match doInBackground: params[0] is cast to Context and
        // params[1] to Integer.
        task.executeOnExecutor(Utils.SERIAL_EXECUTOR, context, notificationId);
    }

    /**
     * Check the current health data and notify the user accordingly.
     */
    public static void checkCurrentHealthAndNotify(Context context) {
        AsyncTask<Object, Object, SparseIntArray> task = new AsyncTask<Object, Object, SparseIntArray>() {
            Context mContext;

            @Override
            protected SparseIntArray doInBackground(Object... params) {
                // Only the raw weekly array is returned. Counting is done in onPostExecute, so
                // today's key is read there from a fresh clock value.
                mContext = (Context) params[0];

                long currentTime = System.currentTimeMillis();
                SparseIntArray healthData = CommonUtils.getWeeklyHealthStats(mContext,
                        Database.getInstance(mContext), currentTime);

                return healthData;
            }

            @Override
            protected void onPostExecute(SparseIntArray healthData) {
                // Get today's active minutes
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                int todayId = calendar.get(Calendar.DAY_OF_WEEK);
                // If today has no entry yet, this reads as 0 minutes, which falls into the reset
                // branch of postHealthyDayAchieved.
                int todayMoving = healthData.get(todayId, 0);

                // How many days were done
                int daysCompleted = 0;
                for (int i = 0; i < healthData.size(); i++) {
                    int moving = healthData.valueAt(i);

                    if (moving >= 30) {
                        daysCompleted++;
                    }
                }

                // Post the day progress notification if it should be shown
                boolean todayCompleted = (todayMoving >= 30);
                // The day check runs before the week check on every call. Id 16 receives today's
                // minutes rather than a day count, and the week check that follows receives
                // daysCompleted under id 17.
                if (shouldShowDaySuccess(daysCompleted, todayId, todayCompleted)) {
                    postHealthStatusNotification(mContext, todayMoving, 16);
                }

                // Check if we completed the week
                postHealthStatusNotification(mContext, daysCompleted, 17);
            }
        };
        task.executeOnExecutor(Utils.SERIAL_EXECUTOR, context);
    }

    /**
     * No notification state is changed here. Dismissing a notification only triggers the changed
     * broadcast.
     */
    public static void handleDeleteIntent(Context context) {
        // Broadcast an update to notify that notifications have changed
        Utils.broadcastNotificationsChanged(context);
    }

    private static boolean shouldShowDaySuccess(int daysCompleted, int todayId, boolean todayCompleted) {
        return true;
    }

    /**
     * Post a moving/health notification with the current moving data.
     */
    private static void postHealthStatusNotification(Context context, int data, int notificationId) {
        // This passes completedToday as false. That is harmless here, because only case 11 reads
        // the flag and this overload is only called with 16 and 17.
        postHealthStatusNotification(context, data, false, notificationId);
    }

    /**
     * @param daysCompleted if notificationId refers to a notification that tells trackers (i.e. mid week alarm), the
     *    daysCompleted value is the number of days that achieved 30min minimum health activity, otherwise (i.e. check
     *    trackers status in realtime) the daysCompleted value refers to the health activity value for current day.
     * @param completedToday whether today's goal was reached; only used for the late week reminder.
     */
    private static void postHealthStatusNotification(Context context, int daysCompleted, boolean completedToday,
            int notificationId) {
        // An id that matches none of the four cases posts nothing.
        switch (notificationId) {
            case 16:
                postHealthyDayAchieved(context, daysCompleted);
                break;
            case 17:
                checkAndPostHealthyWeekAchievedNotification(context, daysCompleted);
                break;
            case 10:
                postMidWeekNotification(context, daysCompleted);
                break;
            case 11:
                postLateWeekNotification(context, daysCompleted, completedToday);
                break;
        }
    }

    private static void postMidWeekNotification(Context context, int completedDays) {
        // When this returns true, the intro has just been posted in place of the reminder, so
        // nothing else happens on this call. Otherwise the intro (id 19) is cleared before the
        // reminder is shown.
        if (!checkForIntroAndPost(context)) {
            NotificationUtils.clearNotification(context, 19);

            Resources res = context.getResources();
            int iconId = R.drawable.ic_notification_trackers;
            // The target is 5 days. For example, 3 completed days give 2 left and the plural
            // string with 2, while 4 completed days select the single-day string.
            int daysLeft = 5 - completedDays;
            String title = res.getString(R.string.notification_category_mid_week_header);
            String text;
            if (daysLeft == 1) {
                text = res.getString(R.string.notification_category_mid_week_single_day_left);
            } else {
                text = res.getString(R.string.notification_category_mid_week_many_days_left,
                        Integer.valueOf(daysLeft));
            }
            final NotificationCompat.WearableExtender wearExtender = new NotificationCompat.WearableExtender()
                    .setBackground(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.mid_week_trackers_background));
            int priority = NotificationCompat.PRIORITY_HIGH;
            NotificationUtils.postNotification(context, 10, title,
                    text, iconId, priority, wearExtender);

            // Once the mid-week reminder is shown, the late-week alarm is scheduled through
            // postLateWeekAlarm.
            postLateWeekAlarm(context, null);
        }
    }

    private static void postLateWeekNotification(Context context, int completedDays, boolean completedToday) {
        // Only show if at least 2 days were completed, or at least 3 when today is one of them.
        if (completedDays < 2 || (completedToday && completedDays < 3)) {
            // For example, 2 completed days with today among them return here, while 2 earlier
            // days without today go on.
            return;
        }
        if (!checkForIntroAndPost(context)) {
            NotificationUtils.clearNotification(context, 19);

            int daysLeft = 5 - completedDays;
            Resources res = context.getResources();
            int iconId = R.drawable.ic_notification_trackers;
            String title = res.getString(R.string.notification_category_mid_week_header);
            // With 5 or more days completed, daysLeft is 0 or below, so no reminder is posted and
            // the late-week alarm is not scheduled again.
            if (daysLeft > 0) {
                String text;
                if (daysLeft == 1) {
                    text = res.getString(R.string.notification_category_late_week_single_day_left);
                } else {
                    text = res.getString(R.string.notification_category_late_week_many_days_left,
                            Integer.valueOf(daysLeft));
                }
                final NotificationCompat.WearableExtender wearExtender = new NotificationCompat.WearableExtender()
                        .setBackground(BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.mid_week_trackers_background));
                int priority = NotificationCompat.PRIORITY_HIGH;
                NotificationUtils.postNotification(context, 11,
                       title, text, iconId, priority, wearExtender);

                postLateWeekAlarm(context, null);
            }
        }
    }

    private static void postHealthyDayAchieved(Context context, int activeMins) {
        // 30 or more minutes shows the full-day notice once. For example, 35 minutes with
        // sHasShownDayComplete false posts it.
        if (activeMins >= 30 && !sHasShownDayComplete) {
            if (!checkForIntroAndPost(context)) {
                NotificationUtils.clearNotification(context, 19);

                Resources res = context.getResources();
                int iconId = R.drawable.ic_notification_trackers;
                String title = res.getString(R.string.notification_category_mid_week_header);
                String text = res.getString(R.string.notification_category_health_completed_day);
                final NotificationCompat.WearableExtender wearExtender = new NotificationCompat.WearableExtender()
                        .setBackground(BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.mid_week_trackers_background));
                int priority = NotificationCompat.PRIORITY_HIGH;
                NotificationUtils.postNotification(context, 16, title, text,
                        iconId, priority, wearExtender);
                sHasShownDayComplete = true;
                // The partial flag is set as well, so a later reading of 15 to 29 minutes won't
                // post the half-day notice after the full one. Both notices share id 16.
                sHasShownDayPartial = true;
            }
        } else if (activeMins >= 15 && !sHasShownDayPartial) {
            // A reading of 15 to 29 minutes, or 30 or more after the full notice was already shown
            // with the partial flag still false, reaches this half-day branch.
            if (!checkForIntroAndPost(context)) {
                NotificationUtils.clearNotification(context, 19);

                Resources res = context.getResources();
                int iconId = R.drawable.ic_notification_trackers;
                String title = res.getString(R.string.notification_category_mid_week_header);
                String text = res.getString(R.string.notification_category_health_completed_half_a_day);
                final NotificationCompat.WearableExtender wearExtender = new NotificationCompat.WearableExtender()
                        .setBackground(BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.mid_week_trackers_background));
                int priority = NotificationCompat.PRIORITY_HIGH;
                NotificationUtils.postNotification(context, 16, title, text,
                        iconId, priority, wearExtender);
                sHasShownDayPartial = true;
            }
        } else if (activeMins < 10) {
            // Reset the day complete status
            sHasShownDayComplete = false;
            // The flags reset only below 10 minutes. A reading from 10 to 14 changes nothing, so
            // values near the threshold can't re-trigger the notices.
            sHasShownDayPartial = false;
        }
    }

    private static void checkAndPostHealthyWeekAchievedNotification(Context context, int numDays) {
        // The notice is shown once when 5 or more days reach 30 minutes. The flag is cleared only
        // when a later check counts 0 days; any count from 1 to 4 leaves it set.
        if (numDays >= 5 && !sHasShownWeekComplete) {
            if (!checkForIntroAndPost(context)) {
                NotificationUtils.clearNotification(context, 19);

                Resources res = context.getResources();
                int iconId = R.drawable.ic_notification_trackers;
                String title = res.getString(R.string.notification_category_mid_week_header);
                String text = res.getString(R.string.notification_category_health_completed_week);
                final NotificationCompat.WearableExtender wearExtender = new NotificationCompat.WearableExtender()
                        .setBackground(BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.mid_week_trackers_background));
                int priority = NotificationCompat.PRIORITY_HIGH;
                NotificationUtils.postNotification(context, 17, title,
                        text, iconId, priority, wearExtender);
                sHasShownWeekComplete = true;

                // Also flag that today and day was complete, since that is also true
                sHasShownDayComplete = true;
                // The day flags are set here as well, so a later check in the same day posts no
                // separate day notice.
                sHasShownDayPartial = true;
            }
        } else if (numDays == 0) {
            // Reset the week achieved status
            sHasShownWeekComplete = false;
        }
    }

    private static boolean checkForIntroAndPost(Context context) {
        // The intro is keyed on the "health_intro_seen" screen flag kept by TutorialUtils.
        boolean isFirstTime = !(TutorialUtils.hasScreenBeenSeen(context, "health_intro_seen"));
        if (isFirstTime) {
            postHealthIntroNotification(context);
        }

        // A true result means the intro was posted instead, and every caller then skips its own
        // notification for this event.
        return isFirstTime;
    }

    /**
     * Post the health intro notification.
     */
    private static void postHealthIntroNotification(Context context) {
        // This uses id 19, the same id that each poster clears before showing its own
        // notification.
        Resources resources = context.getResources();
        String title = resources.getString(R.string.notification_category_intro_health_header_large);
        String subText = resources.getString(R.string.notification_category_intro_health_text_large);

        int iconId = R.drawable.ic_notification_trackers;
        int priority = NotificationCompat.PRIORITY_HIGH;

        final NotificationCompat.WearableExtender wearExtender = new NotificationCompat.WearableExtender()
                .setBackground(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.mid_week_trackers_background));

        // The seen status is recorded only after posting, so any later checkForIntroAndPost
        // returns false and the regular notifications take over.
        NotificationUtils.postNotification(context, 19, title, subText, iconId,
                priority, wearExtender);

        // Mark the screen as having been seen since we just posted it
        TutorialUtils.setScreenSeenStatus(context, "health_intro_seen", true);
    }

}
