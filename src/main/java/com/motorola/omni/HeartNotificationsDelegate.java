package com.motorola.omni;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

/**
 * Posts the heart-rate onboarding notifications once enough stored readings exist. Mode 20 handles
 * initial acquisition and mode 60 handles the end of the first day.
 */
public class HeartNotificationsDelegate {

    private static final String LOGTAG = HeartNotificationsDelegate.class.getSimpleName();

    /**
     * Check the number of heart readings that we have within the given interval of time.
     *
     * <p>If there are enough data points, notifications will be shown.</p>
     *
     * @param context The application context.
     * @param numOfReadings The number of data points to consider.
     */
    public static void checkHeartDataAndNotifyIfNecessary(final Context context, int numOfReadings) {

        // The database count and notification posting run on Utils.SERIAL_EXECUTOR, off the
        // calling thread.
        new AsyncTask<Context, Object, Integer>() {

            private Context mContext;

            @Override
            protected Integer doInBackground(Context... params) {
                mContext = params[0];
                int heartReadings = getNumberOfHeartRateReadings(context, numOfReadings, System.currentTimeMillis());

                // Only 20 and 60 are acted on. Any other value counts 0 readings and posts
                // nothing.
                if (numOfReadings == 20
                        && heartReadings >= numOfReadings) { //Enough data for initial acquisition

                    // If the intro was not seen, the intro (id 18) is posted instead. The
                    // first-notification flag is set either way, so this check is not repeated.
                    if (!TutorialUtils.hasScreenBeenSeen(context, "hr_intro_seen")) {
                        postHeartIntroNotification(context);
                        NotificationUtils.setHeartNotificationsStatus(context, "heart_first_notif_shown", true); //Set the status
                    } else {
                        String toastMessage = mContext.getString(R.string.heart_notif_first_notif_issued);
                        NotificationUtils.postNotification(context, 20,
                                mContext.getString(R.string.heart_notif_first_notif_header), toastMessage,
                                R.drawable.stat_notify_heart, NotificationCompat.PRIORITY_HIGH,
                                new NotificationCompat.WearableExtender()
                                        .setBackground(BitmapFactory.decodeResource(context.getResources(), R.drawable.heart_notif_bg)));
                        NotificationUtils.setHeartNotificationsStatus(context, "heart_first_notif_shown", true); //Set the status
                    }

                } else if (numOfReadings == 60) {

                    // When the intro is posted instead, the day-end flag stays unset, so a later
                    // check can still post the status notification.
                    if (heartReadings >= numOfReadings) { //Enough data for first day end status
                        if (!TutorialUtils.hasScreenBeenSeen(context, "hr_intro_seen")) {
                            postHeartIntroNotification(context);
                        } else {
                            //Set the notification for main activity on once we have first status update ready
                            NotificationUtils.clearNotification(context, 18);
                            NotificationUtils.clearNotification(context, 19);
                            NotificationUtils.clearNotification(context, 101);

                            String toastMessage = mContext.getString(R.string.heart_status_notif_status_ready);
                            NotificationUtils.postNotification(context, 20,
                                    mContext.getString(R.string.heart_notif_first_notif_header), toastMessage,
                                    R.drawable.stat_notify_heart, NotificationCompat.PRIORITY_HIGH,
                                    new NotificationCompat.WearableExtender()
                                            .setBackground(BitmapFactory.decodeResource(context.getResources(), R.drawable.heart_notif_bg)));

                            NotificationUtils.setHeartNotificationsStatus(context, "heart_first_day_end_notif_shown", true); //Set the status
                        }
                    } else { //Poll again later
                        // Too few readings since 05:00, so an alarm is set to check again. Mode 20
                        // has no such retry and relies on its caller.
                        NotificationUtils.postHeartFirstDayEndStatusAlarm(mContext, null);
                    }
                }
                // The result is not read.
                return 0;
            }

        }.executeOnExecutor(Utils.SERIAL_EXECUTOR, context);
    }

    /**
     * Check if we need to post the notification for first time heart reading.
     *
     * @param context The application context.
     */
    public static void checkFirstTimeHeartNotificationRequired(Context context) {
        if (!NotificationUtils.getHeartNotificationsStatus(context, "heart_first_notif_shown")) {
            checkHeartDataAndNotifyIfNecessary(context, 20);
        }
    }

    /**
     * Check if we need to post the notification for heart status end of first day.
     *
     * @param context The application context.
     */
    public static void checkFirstDayEndHeartNotificationRequired(Context context) {
        if (!NotificationUtils.getHeartNotificationsStatus(context, "heart_first_day_end_notif_shown")) {
            checkHeartDataAndNotifyIfNecessary(context, 60);
        }
    }

    /**
     * Returns the number of heart rate readings that we have stored.
     *
     * @param context The application context.
     * @param limit The maximum number of data points to return in the database query.
     * @param endTime End of the time range.
     *
     * @return The number of heart rate readings.
     */
    public static int getNumberOfHeartRateReadings(Context context, int limit, long endTime) {
        Database db = Database.getInstance(context);
        Cursor c = null;

        // LIMIT caps the count at the threshold, which is enough for the ">= numOfReadings" test.
        // Heart rates outside 40..220 bpm are not counted.
        if (limit == 20) {
            c = db.query("passive_data", new String[]{"heart_rate"},
                    "timestamp < " + Long.toString(endTime)
                            + " AND heart_rate >= 40"
                            + " AND heart_rate <= 220 "
                            + " ORDER BY timestamp ASC LIMIT " + limit);
        } else if (limit == 60) {
            //Start time
            Calendar mStartTime = Calendar.getInstance();
            mStartTime.setTimeInMillis(endTime);
            mStartTime.set(Calendar.HOUR_OF_DAY, 5);
            mStartTime.set(Calendar.MINUTE, 0);
            mStartTime.set(Calendar.SECOND, 0);
            mStartTime.set(Calendar.MILLISECOND, 0);

            long startTime = mStartTime.getTimeInMillis();
            c = db.query("passive_data", new String[]{"heart_rate"},
                    "timestamp >= " + Long.toString(startTime)
                            + " AND timestamp <= " + Long.toString(endTime)
                            + " AND heart_rate >= 40"
                            + " AND heart_rate <= 220 "
                            + " ORDER BY timestamp ASC LIMIT " + limit);
        }

        int numOfReadings = 0;
        // Limits other than 20 and 60 run no query and return 0.
        if (c != null) {
            numOfReadings = c.getCount();
            c.close();
        }
        return numOfReadings;
    }

    /**
     * Post the intro notification for boarding.
     *
     * <p>Note - this should only be posted to the main activity once, ever.</p>
     *
     * @param context The application context.
     */
    private static void postHeartIntroNotification(Context context) {
        Resources res = context.getResources();
        String notificationTitle = res.getString(R.string.home_card_tilte_heart_rate);
        String notificationBody = res.getString(R.string.heart_notif_intro_text);
        int icon = R.drawable.stat_notify_heart;
        int priority = NotificationCompat.PRIORITY_HIGH;
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender().setBackground(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.heart_notif_bg));
        NotificationUtils.postNotification(context, 18, notificationTitle, notificationBody,
                icon, priority, wearableExtender);
        // Marks the intro as seen so the reading checks post the regular notifications from then
        // on.
        TutorialUtils.setScreenSeenStatus(context, "hr_intro_seen", true);
    }
}
