/*
 * Posts, or holds back, a goal-progress notification with wearable extras based on today's steps
 * or calories. updateGoalNotif and handleDeleteIntent each load today's record on the serial
 * executor. The first passes it to calculateGoalStatusAndPost, which sorts the value into a
 * milestone band, picks a priority and then returns silently or posts through postOnboardingNotif
 * or postGoalStatusNotif. The second marks every band at or below the current value as dismissed.
 * The static flags shared by these paths remember dismissed bands and milestones already shown at
 * high priority; they are cleared only when progress falls into the reset branch of
 * calculateGoalStatusAndPost.
 */
package com.motorola.omni;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.onboarding.OnboardingMainActivity;

public class GoalNotificationsDelegate {

    // these represent the state of the pull down card
    // used to disable re-posting the dismissed notif
    private static boolean sHasDismissedNotifVeryLow = false;
    /**
     * These flags build up in order: reaching a higher band also sets every lower band's flag, so
     * a dismissed lower card is not posted again as the count rises.
     */
    private static boolean sHasDismissedNotifLow = false;
    private static boolean sHasDismissedNotifHalf = false;
    private static boolean sHasDismissedNotifHigh = false;
    private static boolean sHasDismissedNotifNudge = false;
    private static boolean sHasDismissedNotifGoalMet = false;

    // these represent the state of the Notification shade
    // used to raise the priority only the first time a milestone is reached
    private static boolean sHasShownNotifHalf = false;
    /**
     * Once one of these is set, later posts for the same milestone use low priority; reaching a
     * higher milestone also sets the lower ones.
     */
    private static boolean sHasShownNotifNudge = false;
    private static boolean sHasShownNotifGoalMet = false;

    public static void updateGoalNotif(Context context) {

        new AsyncTask<Object, Object, ContentValues[]>() {
            Context mContext;

            @Override
            protected ContentValues[] doInBackground(Object... params) {
                mContext = (Context) params[0];

                long now = System.currentTimeMillis();
                ContentValues[] data = CommonUtils.getDailyStepsHistory(mContext,
                        Database.getInstance(mContext), now, 1);
                return data;
            }

            @Override
            protected void onPostExecute(ContentValues[] results) {
                if (results != null && results.length > 0) {
                    final ContentValues resultToday = results[0];
                    // A metric of 0 means steps and 1 means calories; any other value makes
                    // calculateGoalStatusAndPost return without posting.
                    int metric = SettingsManager.getInstance().getPreferredMetric(mContext);
                    calculateGoalStatusAndPost(mContext, metric, resultToday);
                }
            }
        }.executeOnExecutor(Utils.SERIAL_EXECUTOR, context);
    }

    public static void handleDeleteIntent(Context context) {

        // Get preferred metric and today's results
        new AsyncTask<Object, Object, ContentValues[]>() {
            Context mContext;

            @Override
            protected ContentValues[] doInBackground(Object... params) {
                mContext = (Context) params[0];

                long now = System.currentTimeMillis();
                ContentValues[] data = CommonUtils.getDailyStepsHistory(mContext,
                        Database.getInstance(mContext), now, 1);
                // Sent on the background thread, before the dismissal flags are updated in
                // onPostExecute.
                Utils.broadcastNotificationsChanged(mContext);
                return data;
            }

            @Override
            protected void onPostExecute(ContentValues[] results) {
                if (results != null && results.length > 0) {
                    final ContentValues resultToday = results[0];
                    int metric = SettingsManager.getInstance().getPreferredMetric(mContext);
                    updateDismissedStatus(mContext, metric, resultToday);
                }
            }
        }.executeOnExecutor(Utils.SERIAL_EXECUTOR, context);
    }

    /**
     * Uses independent if statements, not else-if, so every band the value exceeds is marked. For
     * goal 10000 and 6000 steps, the half (5000), low (2500) and very-low (500) flags are set,
     * while nudge and goal-met stay clear.
     */
    private static void updateDismissedStatus(Context context, int metric,
            ContentValues todayValues) {

        // Hoist vars from each MODE
        int goal = -1;
        int currentValue = 0;

        if (metric == 0) {
            goal = Utils.getMaxSteps(context);
            currentValue = todayValues.getAsInteger("steps");
        } else if (1 == metric) {
            goal = Utils.getMaxCalories(context);
            currentValue = todayValues.getAsInteger("calories");
        }

        // Wasn't a metric with a goal, bail
        if (goal < 0) {
            return;
        }

        // Calculate common goal status cases
        final int nudgeWatermark = (int) (goal * 0.9);
        final int highWatermark = (int) (goal * 0.65);
        final int halfWatermark = (int) (goal * 0.5);
        final int lowWatermark = (int) (goal * 0.25);
        final int veryLowWatermark = (int) (goal * 0.05);

        if (currentValue >= goal) {
            sHasDismissedNotifGoalMet = true;
        }
        if (currentValue > nudgeWatermark) {
            sHasDismissedNotifNudge = true;
        }
        if (currentValue > halfWatermark) {
            sHasDismissedNotifHalf = true;
        }
        if (currentValue > lowWatermark) {
            sHasDismissedNotifLow = true;
        }
        if (currentValue > veryLowWatermark) {
            sHasDismissedNotifVeryLow = true;
        }
    }

    private static void calculateGoalStatusAndPost(Context context, int metric,
            ContentValues todayValues) {

        // Hoist vars from each MODE
        int goal = -1;
        int currentValue = 0;

        // find out if we have not finished onboarding
        boolean shouldShowOnboarding = Utils.shouldShowOnboarding(context);

        // While onboarding is unfinished, steps are used whatever the preferred metric is.
        if (0 == metric || shouldShowOnboarding) {
            goal = Utils.getMaxSteps(context);
            currentValue = todayValues.getAsInteger("steps");
        } else if (1 == metric) {
            goal = Utils.getMaxCalories(context);
            currentValue = todayValues.getAsInteger("calories");
        }

        // Wasn't a metric with a goal, bail
        if (goal < 0) {
            return;
        }

        // Calculate common goal status cases
        final int nudgeWatermark = (int) (goal * 0.9);
        final int halfWatermark = (int) (goal * 0.5);
        final int lowWatermark = (int) (goal * 0.25);
        final int veryLowWatermark = (int) (goal * 0.05);

        // Stays low unless this call is the first to reach the half, nudge or goal-met milestone
        // since the last reset.
        int priority = Notification.PRIORITY_LOW;

        // Calculate state based on status
        String label = context.getString(R.string.steps);
        String titleText = Utils.commaFormatNumber(currentValue)
                + " " + label;

        // Bands are tested from the highest down. Each band marks all lower bands as dismissed,
        // then returns without posting if its own band was already dismissed.
        if (currentValue >= goal) {
            if (!sHasShownNotifGoalMet) {
                // play regardless
                priority = Notification.PRIORITY_HIGH;
                // Mark the lower milestones as shown as well
                sHasShownNotifHalf = true;
                sHasShownNotifNudge = true;
                sHasShownNotifGoalMet = true;
            }
            sHasDismissedNotifVeryLow = true;
            sHasDismissedNotifLow = true;
            sHasDismissedNotifHalf = true;
            sHasDismissedNotifNudge = true;
            // Show only once
            if (sHasDismissedNotifGoalMet) {
                return;
            }
        } else if (currentValue > nudgeWatermark) {
            if (!sHasShownNotifNudge) {
                // play regardless
                priority = Notification.PRIORITY_HIGH;
                // Mark the lower milestones as shown as well
                sHasShownNotifHalf = true;
                sHasShownNotifNudge = true;
            }
            sHasDismissedNotifVeryLow = true;
            sHasDismissedNotifLow = true;
            sHasDismissedNotifHalf = true;
            // Dont' show lower than current state when we've dismissed:
            if (sHasDismissedNotifNudge) {
                return;
            }
        } else if (currentValue > halfWatermark) {
            if (!sHasShownNotifHalf) {
                priority = Notification.PRIORITY_HIGH;
                sHasShownNotifHalf = true;
            }
            sHasDismissedNotifVeryLow = true;
            sHasDismissedNotifLow = true;
            if (sHasDismissedNotifHalf) {
                return;
            }
        } else if (currentValue > lowWatermark) {
            sHasDismissedNotifVeryLow = true;
            if (sHasDismissedNotifLow) {
                return;
            }
        } else if (shouldShowOnboarding && currentValue > veryLowWatermark) {
            if (sHasDismissedNotifVeryLow) {
                return;
            }
        } else {
            // Reset all states when we are not within the cases above
            sHasDismissedNotifVeryLow = false;
            sHasDismissedNotifLow = false;
            sHasDismissedNotifHalf = false;
            sHasDismissedNotifNudge = false;
            sHasDismissedNotifGoalMet = false;
            sHasShownNotifHalf = false;
            sHasShownNotifNudge = false;
            sHasShownNotifGoalMet = false;

            // No card is posted in this band; the cleared flags let each milestone post again, at
            // high priority where it applies, when the value next climbs.
            return;
        }

        // The onboarding card takes the place of the goal card, with whatever priority it builds
        // by default.
        if (shouldShowOnboarding){
            postOnboardingNotif(context, currentValue);
        } else {
            postGoalStatusNotif(context, metric, currentValue, priority, todayValues);
        }
    }

    /**
     * Uses id 102, the same id as the steps goal card, so the two replace each other rather than
     * stacking.
     */
    public static void postOnboardingNotif(Context context, int currentCount){
        int notificationId = 102;
        //Basic notification information
        String label = context.getString(R.string.steps);
        String titleText = Utils.commaFormatNumber(currentCount)
                + " " + label;
        String contentText = context.getString(R.string.onboarding_welcome_notif_line);

        //Create wearable background
        Notification.WearableExtender extender = new Notification.WearableExtender();
        // The first extender carries the background and the onboarding page; the second, inline
        // extender only makes that page full-screen with its display intent.
        extender.setBackground(BitmapFactory.decodeResource(context.getResources(), R.drawable.card_thumb_motorola));

        //Create the custom welcome page
        Intent boardingIntent = new Intent(context, OnboardingMainActivity.class);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this request code.
        PendingIntent boardingDisplayPIntent = PendingIntent.getActivity(context, 0, boardingIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification onboardingPage = new Notification.Builder(context)
                .extend(new Notification.WearableExtender()
                        .setCustomSizePreset(Notification.WearableExtender.SIZE_FULL_SCREEN)
                        .setDisplayIntent(boardingDisplayPIntent))
                .build();
        extender.addPage(onboardingPage);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Deleting the notification sends this action to NotificationAlarmReceiver;
        // FLAG_UPDATE_CURRENT keeps one pending intent and refreshes its extras.
        Intent deleteActionIntent = new Intent("com.motorola.omni.notification_deleted");
        deleteActionIntent.setClass(context.getApplicationContext(), NotificationAlarmReceiver.class);
        PendingIntent deletePIntent = PendingIntent.getBroadcast(context, 0, deleteActionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        //Put it all together
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(titleText).setContentText(contentText)
                .setSmallIcon(R.drawable.ic_stat_motorola)
                .setDeleteIntent(deletePIntent)
                .extend(extender);
        Notification notification = builder.build();

        notificationManager.notify(notificationId, notification);
    }

    /**
     * Steps and calories use separate ids (102 and 103), so each metric has its own notification
     * slot. The card's display intent opens GoalNotifActivity with this metric's mode.
     */
    public static void postGoalStatusNotif(Context context, int metric,
                                           int currentCount, int priority, ContentValues todayValues) {

        // Hoist vars from each MODE
        String label;
        int notificationId;
        int notifMode;
        int backgroundId;

        if (metric == 0) {

            label = context.getString(R.string.steps);
            notificationId = 102;
            notifMode = 0;
            backgroundId = R.drawable.steps_card_background;

        } else if (1 == metric) {

            label = context.getString(R.string.active_calories);
            notificationId = 103;
            notifMode = 1;
            backgroundId = R.drawable.steps_card_background;
        } else {
            // Wasn't a metric with a goal, bail
            return;

        }

        // Further add some customization for wearables
        if (notifMode != -1) {
            Intent goalNotifActivityIntent = new Intent(context,
                    GoalNotifActivity.class);

            // These extra keys match the ones GoalNotifActivity.onCreate reads; the ContentValues
            // lets the card render before that activity's own query finishes.
            goalNotifActivityIntent.putExtra("mode", notifMode);
            // This extra is a ContentValues
            goalNotifActivityIntent.putExtra("result_today", todayValues);
            PendingIntent displayPIntent = PendingIntent.getActivity(
                    context, 0, goalNotifActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            // Show card
            String titleText = Utils.commaFormatNumber(currentCount) + " " + label;
            String contentText = getGoalNotifContentText(context, metric, currentCount);

            NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender()
                    .setBackground(BitmapFactory.decodeResource(context.getResources(), backgroundId));

            // Add an alternative display page
            if (displayPIntent != null) {
                extender.setDisplayIntent(displayPIntent);
                // The custom height is calculated from the device size with a fraction of 0.5
                // rather than being a fixed pixel value.
                extender.setCustomContentHeight(OmniAnimationUtils.getPercentPixelsHeight(context, 0.5f));
            }

            NotificationUtils.postNotification(context, notificationId,
                    titleText, contentText,
                    R.drawable.ic_stat_motorola,
                    priority,
                    extender);
        }

    }

    /**
     * Picks the short notification message using the same 90%, 65% and 50% bands as
     * GoalNotifActivity, but with shorter strings. Returns null for any metric other than 0 or 1.
     */
    private static String getGoalNotifContentText(Context context, int metric, int currentValue) {

        final int distanceGoal = Utils.getMaxDistance(context);
        int goal ;

        if (metric == 0) {
            goal = Utils.getMaxSteps(context);
        } else if (1 == metric) {
            goal = Utils.getMaxCalories(context);
        } else {
            // Wasn't a metric with a goal, bail
            return null;
        }

        String contentText = null;

        // Calculate common goal status cases
        final int nudgeWatermark = (int) (goal * 0.9);
        final int highWatermark = (int) (goal * 0.65);
        final int halfWatermark = (int) (goal * 0.5);

        if (currentValue >= goal) {
            if (metric == 0) {
                contentText = context.getResources().getString(R.string.goal_notif_steps_goal_met);
            } else if (1 == metric) {
                contentText = context.getResources().getString(R.string.goal_achieved);
            }
        } else if (currentValue > nudgeWatermark) {
            // For example, 9400 of a 10000 goal gives 0.94, so 6% of the distance goal, truncated
            // to an int, is turned into walking minutes.
            double percent = ((double)currentValue) / goal;
            int distanceToGo = (int) (distanceGoal * (1.0 - percent));
            int minutesToGoal = CommonUtils.calculateMinutesWalkForGoal(distanceToGo);
            contentText = context.getResources().getString(
                    R.string.goal_notif_short_minutes_to_goal, minutesToGoal);
        } else if (currentValue > highWatermark) {
            contentText = context.getResources().getString(R.string.lets_go);
        } else if (currentValue > halfWatermark) {
            contentText = context.getResources().getString(R.string.goal_notif_short_half);
        } else {
            contentText = context.getResources().getString(R.string.goal_notif_steps_low);
        }

        return contentText;
    }

}
