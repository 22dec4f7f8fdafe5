/*
 * Runs daily learning and goal work for the step or calorie tracker on the IntentService worker
 * thread, one intent at a time. start and each check re-arm an exact RTC_WAKEUP alarm for 9:00, so
 * the check repeats once a day. During the first 14 observed days it posts two intro
 * notifications. After that it compares new averages with the saved goals, posts a set-goal
 * notification and stores the averages as goals unless the user set them. Goals, intro flags and
 * counters all live in the private "learning" SharedPreferences, with fallbacks in DEFAULT_GOALS.
 * Other components send SET_GOALS, LOWER_GOALS and dismissal actions as intents, and every action
 * is ignored while the microapp is disabled.
 */
package com.motorola.omni;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;

public class LearningService extends IntentService {
    private static final String LOGTAG = LearningService.class.getSimpleName();

    private static final String ACTION_CHECK_PROGRESS = LearningService.class.getName() + ".Action.CheckProgress";
    public static final String ACTION_NOTIFY_SELECT_METRIC = LearningService.class.getName() + ".Action.NotifySelectMetric";
    public static final String ACTION_NOTIFY_LOWER_GOALS = LearningService.class.getName() + ".Action.NotifyDecreaseGoals";
    public static final String ACTION_NOTIFY_RMR_INFO = LearningService.class.getName() + ".Action.NotifyRmrInfo";

    public static final String ACTION_SET_GOALS = LearningService.class.getName() + ".Action.SetGoals";
    public static final String ACTION_SWITCH_TO_CAL_DISMISSED = LearningService.class.getName() + ".Action.SwitchToCalDismissed";
    public static final String ACTION_REPOST_SWITCH_TO_CAL = LearningService.class.getName() + ".Action.RepostSwitchToCal";

    public static final String EXTRA_BASE_ON_CURRENT_GOALS = LearningService.class.getName() + ".Extra.BaseOnCurrentGoals";
    public static final String EXTRA_INCREASE = LearningService.class.getName() + ".Extra.Increase";

    private static final String PREF_LEARNING_COMPLETED = LearningService.class.getName() + ".Preference.LearningCompleted";
    public static final String PREF_SET_BY_USER = LearningService.class.getName() + ".Preference.SetByUser";
    private static final String PREF_FIRST_INTRO_WAS_SHOWN = LearningService.class.getName() + ".Preference.FirstIntroWasShown";
    private static final String PREF_SECOND_INTRO_WAS_SHOWN = LearningService.class.getName() + ".Preference.SecondIntroWasShown";
    private static final String PREF_FIRST_RUN = LearningService.class.getName() + ".Preference.FirstRun";
    private static final String PREF_NUM_CYCLES_DECLINING = LearningService.class.getName() + ".Preference.NumCyclesDeclining";
    private static final String PREF_SIWTCH_TO_CAL_DISMISS_COUNT = LearningService.class.getName() + ".Preference.SwitchToCalDismissCount";

    /**
     * The hour, 0 to 23, at which the daily progress check runs.
     */
    private static final int TIME_OF_DAY_FOR_QUERY_IN_24HR_FORMAT = 9;

    /**
     * Every key other than PREF_SET_BY_USER and "last_changed" is treated as an int goal by the
     * loops in getWellnessGoals, hasNonDefaultGoals, setGoals and setWellnessGoals. Adding a key
     * here adds a stored goal, and that key must hold an int.
     */
    private static final ContentValues DEFAULT_GOALS = new ContentValues();
    static {
        DEFAULT_GOALS.put(PREF_SET_BY_USER, false);
        DEFAULT_GOALS.put("last_changed", 0);

        DEFAULT_GOALS.put("steps", 10000);
        DEFAULT_GOALS.put("distance", 7620);
        DEFAULT_GOALS.put("calories", 250);
        DEFAULT_GOALS.put("healthy_minutes", 30);
    }

    public LearningService() {
        super(LearningService.class.getName());
    }

    /**
     * Runs the check now if the hour is 9 or later; otherwise it arms an alarm for 9:00 today. For
     * example, at 7:45 the minutes are zeroed to 7:00, 7 is below 9, so the hour becomes 9 and the
     * alarm is set for 9:00:00 today.
     */
    public static void start(Context context) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        if(hour >= TIME_OF_DAY_FOR_QUERY_IN_24HR_FORMAT) {
            Intent intent = new Intent(context, LearningService.class);
            intent.setAction(ACTION_CHECK_PROGRESS);
            context.startService(intent);
        } else {
            cal.set(Calendar.HOUR_OF_DAY, TIME_OF_DAY_FOR_QUERY_IN_24HR_FORMAT);
            scheduleRestart(context, cal.getTimeInMillis(), ACTION_CHECK_PROGRESS);
        }
    }

    private static void scheduleRestart(Context context, long when, String action) {
        Intent intent = new Intent(context, LearningService.class);
        intent.setAction(action);
        // The action is part of Intent equality, so each action gets its own PendingIntent even
        // with request code 0. Setting an alarm again for the same action replaces the earlier
        // alarm rather than adding a second one.
        PendingIntent pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A one-shot exact alarm that wakes the device; it does not repeat, so every run that
        // should recur must call this again.
        alarmMgr.setExact(AlarmManager.RTC_WAKEUP, when, pIntent);
    }

    /**
     * Returns null for a null context. Otherwise it returns each goal from prefs, falling back to
     * DEFAULT_GOALS; with nothing stored that is steps 10000, distance 7620, calories 250,
     * healthy_minutes 30, not set by user and last_changed 0.
     */
    public static ContentValues getWellnessGoals(Context context) {
        if(null == context) {
            return null;
        } else {
            SharedPreferences prefs = context.getSharedPreferences("learning", Context.MODE_PRIVATE);
            ContentValues values = new ContentValues();
            for(String key : DEFAULT_GOALS.keySet()) {
                if(!PREF_SET_BY_USER.equals(key) && !"last_changed".equals(key)) {
                    values.put(key, prefs.getInt(key, DEFAULT_GOALS.getAsInteger(key)));
                }
            }
            values.put(PREF_SET_BY_USER, prefs.getBoolean(PREF_SET_BY_USER, DEFAULT_GOALS.getAsBoolean(PREF_SET_BY_USER)));
            // Read with getLong because setWellnessGoals stores it as a long; getAsLong widens the
            // int 0 default.
            values.put("last_changed", prefs.getLong("last_changed", DEFAULT_GOALS.getAsLong("last_changed")));
            return values;
        }
    }

    /**
     * Returns true as soon as any stored goal differs from its default; goals never stored read
     * back as defaults and so count as unchanged.
     */
    public static boolean hasNonDefaultGoals(Context context){
        boolean nonDefaultGoals = false;
        SharedPreferences prefs = context.getSharedPreferences("learning", Context.MODE_PRIVATE);
        for(String key : DEFAULT_GOALS.keySet()) {
            if(!PREF_SET_BY_USER.equals(key) && !"last_changed".equals(key)) {
                int value = prefs.getInt(key, DEFAULT_GOALS.getAsInteger(key));
                int defaultGoal = DEFAULT_GOALS.getAsInteger(key);
                if(value != defaultGoal) {
                    nonDefaultGoals = true;
                    break;
                }
            }
        }
        return nonDefaultGoals;
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SettingsManager settingsMgr = SettingsManager.getInstance();
        // Gates all work, including the first-run scheduling below, so a disabled microapp runs no
        // handler and arms no alarm.
        if(settingsMgr.isMicroappEnabled(getApplicationContext())) {
            SharedPreferences prefs = getSharedPreferences("learning", Context.MODE_PRIVATE);
            // The flag is cleared before scheduling, so only the first intent ever handled arms
            // the alarm for ACTION_NOTIFY_SELECT_METRIC 20 minutes later.
            if(prefs.getBoolean(PREF_FIRST_RUN, true)) {
                prefs.edit().putBoolean(PREF_FIRST_RUN, false).apply();
                PreferenceManager.getDefaultSharedPreferences(LearningService.this).getBoolean("com.motorola.omni.PowerupReceiver.AppUpdated", false);
                //schedule the select metric notification
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MINUTE, 20);
                scheduleRestart(LearningService.this, cal.getTimeInMillis(), ACTION_NOTIFY_SELECT_METRIC);
            }

            // Comparing the constant to the action means a null action matches no branch and is
            // ignored, as is any unknown action.
            String action = intent.getAction();
            if(ACTION_CHECK_PROGRESS.equals(action)) {
                checkLearningProgress();
            } else if(ACTION_NOTIFY_SELECT_METRIC.equals(action)) {
                //nothing to do
            } else if(ACTION_NOTIFY_LOWER_GOALS.equals(action)) {
                postLowerGoalNotification();
            } else if(ACTION_SET_GOALS.equals(action)) {
                boolean baseOnCurGoals = intent.getBooleanExtra(EXTRA_BASE_ON_CURRENT_GOALS, false);
                boolean increaseGoals = intent.getBooleanExtra(EXTRA_INCREASE, false);
                setGoals(baseOnCurGoals, increaseGoals);
            } else if(ACTION_NOTIFY_RMR_INFO.equals(action)) {
                //nothing to do
            } else if(ACTION_SWITCH_TO_CAL_DISMISSED.equals(action)) {
                handleSwitchToCaloriesDismissed();
            } else if(ACTION_REPOST_SWITCH_TO_CAL.equals(action)) {
                //nothing to do
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Before 9:00 it only re-arms for 9:00 today. Otherwise it processes today's averages and
     * re-arms for 9:00 tomorrow; at 14:30, for example, the hour is truncated to 14:00, set to 9
     * and moved one day ahead.
     */
    private void checkLearningProgress() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        if(hour < TIME_OF_DAY_FOR_QUERY_IN_24HR_FORMAT) {
            //restart at 9am if we started before 9am
            cal.set(Calendar.HOUR_OF_DAY, TIME_OF_DAY_FOR_QUERY_IN_24HR_FORMAT);
            scheduleRestart(this, cal.getTimeInMillis(), ACTION_CHECK_PROGRESS);
        } else {

            ContentValues[] values = Utils.getAverageStats(this, 2, false);
            if(null != values && 0 != values.length) {
                // A second average set exists only after a full learning period, so its presence
                // marks learning as completed.
                if (values.length > 1) {
                    SharedPreferences prefs = getSharedPreferences("learning", Context.MODE_PRIVATE);
                    prefs.edit().putBoolean(PREF_LEARNING_COMPLETED, true).apply();
                }
                int numDaysObserved = values[0].getAsInteger("num_days");
                // The first intro is posted on observed day 1 and the second on day 7, only when
                // Utils.isPhoneAppAvailable returns false; postIntroNotification also keeps each
                // one to a single showing.
                if(1 == numDaysObserved && !Utils.isPhoneAppAvailable(this)) {
                    postIntroNotification(true);
                } else if(7 == numDaysObserved && !Utils.isPhoneAppAvailable(this)) {
                    postIntroNotification(false);
                }

                //learning period is 14 days
                if(numDaysObserved >= 14) {
                    if(!Utils.isPhoneAppAvailable(this)) {
                        //learning period complete. update goal if needed
                        ContentValues currentGoals = getWellnessGoals(this);
                        // Acts only when the first average set's last_changed is later than the
                        // saved goals' last_changed. Because setWellnessGoals below saves that
                        // timestamp, the notification fires once per new average set.
                        if(values[0].getAsLong("last_changed") > currentGoals.getAsLong("last_changed")) {
                            int preferredMetric = SettingsManager.getInstance().getPreferredMetric(this);
                            String dbField = null;
                            if(preferredMetric == 0) {
                                dbField = "steps";
                            } else if(1 == preferredMetric) {
                                dbField = "calories";
                            } else {
                                // An unexpected metric aborts the whole intent, including the
                                // re-arming for tomorrow at the end of this method.
                                throw new IllegalStateException("Unknown metric");
                            }

                            int currGoal = 0;
                            // Saved goals with last_changed 0 have never been written, so the
                            // current goal is reported as 0 instead of the default.
                            if (currentGoals.getAsLong("last_changed") > 0) {
                                currGoal = currentGoals.getAsInteger(dbField);
                            }
                            int newAvg = values[0].getAsInteger(dbField);
                            // With only one average set the previous average is 0, which
                            // postSetGoalNotification treats as the first time a goal is set.
                            int prevAvg = values.length > 1 ? values[1].getAsInteger(dbField) : 0;
                            boolean goalSetByUser = currentGoals.getAsBoolean(PREF_SET_BY_USER);
                            postSetGoalNotification(preferredMetric, currGoal, goalSetByUser, newAvg, prevAvg);
                        }

                        // Marked as not set by user and stored without force, so setWellnessGoals
                        // writes it only when the stored goals were not set by the user.
                        values[0].put(PREF_SET_BY_USER, false);
                        setWellnessGoals(values[0], false);
                    }
                }

            }

            // cal was truncated to the hour at the top of the method, so this lands exactly at
            // 9:00:00 on the next day.
            cal.set(Calendar.HOUR_OF_DAY, TIME_OF_DAY_FOR_QUERY_IN_24HR_FORMAT);
            cal.add(Calendar.DAY_OF_MONTH, 1);
            scheduleRestart(this, cal.getTimeInMillis(), ACTION_CHECK_PROGRESS);
        }
    }

    /**
     * Posts nothing unless all notifications are on and this intro has not been shown. The shown
     * flag is written only after posting, so each intro appears at most once under notification id
     * 21.
     */
    private void postIntroNotification(boolean first) {
        SettingsManager sm = SettingsManager.getInstance();
        if(sm.areAllNotificationsOn(this)) {
            String title;
            String content;
            SharedPreferences prefs = getSharedPreferences("learning", Context.MODE_PRIVATE);
            boolean wasAlreadyShown;
            String pref;

            if (first) {
                wasAlreadyShown = prefs.getBoolean(PREF_FIRST_INTRO_WAS_SHOWN, false);
                pref = PREF_FIRST_INTRO_WAS_SHOWN;
            } else {
                wasAlreadyShown = prefs.getBoolean(PREF_SECOND_INTRO_WAS_SHOWN, false);
                pref = PREF_SECOND_INTRO_WAS_SHOWN;
            }

            if (wasAlreadyShown) {
                return;
            }

            if (first) {
                boolean isSteps = sm.getPreferredMetric(this) == 0;
                title = getString(R.string.learning_intro_notify_title_1, getString(isSteps ? R.string.stepstrk_desc_steps : R.string.stepstrk_desc_calories));
                content = getString(R.string.learning_intro_notify_text_1);
            } else {
                title = getString(R.string.setting_up_stepstrk_title_3);
                content = getString(R.string.setting_up_stepstrk_text_3);
            }

            NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                    .setBackground(BitmapFactory.decodeResource(getResources(), R.mipmap.bg_card));
            NotificationUtils.postNotification(this, 21, title, content, R.drawable.ic_stat_onmi,
                    Notification.PRIORITY_HIGH, wearableExtender);

            prefs.edit().putBoolean(pref, true).apply();
        }
    }

    /**
     * Picks the message type from the averages. Type 0 is first goal (prevAvg 0), 1 is goals not
     * set by user, 2 is a new average above the user's goal, 3 is a second decline in a row, and
     * -1 covers the other slowdown messages. Types other than -1 open SetGoalActivity; type -1
     * opens the launcher.
     */
    private void postSetGoalNotification(int preferredMetric, int currentGoal, boolean goalSetByUser, int newAvg, int prevAvg) {
        SettingsManager sm = SettingsManager.getInstance();
        if(sm.areAllNotificationsOn(this)) {
            SharedPreferences prefs = getSharedPreferences("learning", Context.MODE_PRIVATE);

            String title;
            String text;

            int actionTitle = R.string.set_goal_notification_go;
            int type;
            boolean isSteps = preferredMetric == 0;
            int numCyclesDeclining = 0;
            if (0 == prevAvg) {
                //goal set for the first time
                type = 0;
                title = getString(R.string.set_goal_notification_title_set_goal);
                text = getString(R.string.set_goal_notification_new_goal_set, newAvg, getString(isSteps ? R.string.stepstrk_activity_steps_unit : R.string.stepstrk_activity_calories_unit));
            } else if(!goalSetByUser) {
                type = 1;
                title = getString(R.string.update_goal_first_notif_title);
                text = getString(R.string.update_goal_first_notify_text, newAvg, getString(isSteps ? R.string.stepstrk_activity_steps_unit : R.string.stepstrk_activity_calories_unit));
            } else if(newAvg > currentGoal) {
                type = 2;
                title = getString(R.string.crushing_it_notification_title);
                text = getString(R.string.crushing_it_notification_text, newAvg, getString(isSteps ? R.string.stepstrk_activity_steps_unit : R.string.stepstrk_activity_calories_unit));
            } else if(newAvg < prevAvg){
                String metricUnit = getString(isSteps ? R.string.stepstrk_activity_steps_unit : R.string.stepstrk_activity_calories_unit);

                // Consecutive declines are counted across checks. The first decline stores 1 and
                // shows the slowdown text; the second reaches 2, shows type 3 and stores 0 again.
                numCyclesDeclining = prefs.getInt(PREF_NUM_CYCLES_DECLINING, 0) + 1;
                if(numCyclesDeclining >= 2) {
                    numCyclesDeclining = 0;
                    type = 3;
                    title = getString(R.string.learning_goal_set_title_2);
                    text = getString(R.string.learning_goal_set_text_2, currentGoal, metricUnit);
                } else {
                    type = -1;
                    title = getString(R.string.slowdown_notification_title);
                    text = getString(R.string.slowdown_notification_1st_time_text, newAvg, metricUnit, currentGoal, metricUnit);
                }
            } else {
                String metricUnit = getString(isSteps ? R.string.stepstrk_activity_steps_unit : R.string.stepstrk_activity_calories_unit);
                type = -1;
                title = getString(R.string.slowdown_notification_title);
                text = getString(R.string.slowdown_notification_text, metricUnit, newAvg, currentGoal, metricUnit);
            }
            // Every branch other than a first decline leaves numCyclesDeclining at 0, so any
            // non-declining check resets the streak.
            prefs.edit().putInt(PREF_NUM_CYCLES_DECLINING, numCyclesDeclining).apply();

            Notification.WearableExtender wearableExtender = new Notification.WearableExtender()
                    .setBackground(BitmapFactory.decodeResource(getResources(), R.mipmap.bg_card));
            if(-1 == type) {
                wearableExtender = wearableExtender.addAction(
                        new Notification.Action(R.drawable.quantum_ic_snooze_white_24,
                                getString(actionTitle),
                                PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), LauncherActivity.class), 0)));
            } else {
                // SetGoalActivity receives the type and the id 22, under which this notification
                // is posted below.
                Intent intentSetGoal = new Intent(this, SetGoalActivity.class);
                intentSetGoal.setAction(SetGoalActivity.class.getName());
                intentSetGoal.putExtra(SetGoalActivity.EXTRA_TYPE, type);
                intentSetGoal.putExtra(SetGoalActivity.EXTRA_NOTIFICATION_ID, 22);
                // This intent differs from the lower-goal one only in its extras, so it uses its own
                // request code to keep a separate PendingIntent with its own extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 22, intentSetGoal, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification wear = new Notification.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_onmi)
                        .setContentTitle(getString(actionTitle))
                        .extend(new Notification.WearableExtender().setCustomSizePreset(Notification.WearableExtender.SIZE_FULL_SCREEN).setDisplayIntent(pendingIntent))
                        .build();
                wearableExtender = wearableExtender.addPage(wear);
            }

            Notification notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_stat_onmi)
                    .setContentTitle(title)
                    .setContentText(text)
                    .extend(wearableExtender)
                    .build();

            NotificationManager notifMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes the lower-goal notification (id 24) so both goal prompts are never shown
            // together.
            notifMgr.cancel(24);
            notifMgr.notify(22, notification);
        }
    }

    /**
     * Suggests a goal 5% above the recent average of the preferred metric, for example 8000 steps
     * gives Math.round(8400.0) = 8400. Nothing is posted when the average is 0 or no averages
     * exist.
     */
    private void postLowerGoalNotification() {
        SettingsManager sm = SettingsManager.getInstance();
        if(sm.areAllNotificationsOn(this)) {
            int preferredMetric = sm.getPreferredMetric(this);
            String dbField = null;
            if(preferredMetric == 0) {
                dbField = "steps";
            } else if(1 == preferredMetric) {
                dbField = "calories";
            } else {
                throw new IllegalStateException("Unknown metric");
            }

            boolean isSteps = preferredMetric == 0;
            ContentValues[] values = Utils.getAverageStats(this, 1, true);
            int average = 0;
            if(null != values && values.length > 0) {
                average = values[0].getAsInteger(dbField);
            }

            if(0 != average){
                //propose 5% above the current average
                int newRecommendedGoal = Math.round(average * 1.05f);

                String metricUnit = getString(isSteps ? R.string.stepstrk_activity_steps_unit : R.string.stepstrk_activity_calories_unit);
                String text = getString(R.string.lower_goal_notification_text, newRecommendedGoal, average, metricUnit);

                Intent intentSetGoal = new Intent(this, SetGoalActivity.class);
                intentSetGoal.setAction(SetGoalActivity.class.getName());
                intentSetGoal.putExtra(SetGoalActivity.EXTRA_TYPE, 4);
                intentSetGoal.putExtra(SetGoalActivity.EXTRA_NOTIFICATION_ID, 24);
                // Request code 0 keeps this PendingIntent separate from the set-goal one, which
                // uses 22; FLAG_UPDATE_CURRENT refreshes its extras on each post.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentSetGoal, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification wear = new Notification.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_onmi)
                        .setContentTitle(getString(R.string.set_goal_notification_go))
                        .extend(new Notification.WearableExtender().setCustomSizePreset(Notification.WearableExtender.SIZE_FULL_SCREEN).setDisplayIntent(pendingIntent))
                        .build();

                Notification notification = new Notification.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_onmi)
                        .setContentTitle(getString(R.string.lower_goal_notification_title))
                        .setContentText(text)
                        .extend(new Notification.WearableExtender()
                                .setBackground(BitmapFactory.decodeResource(getResources(), R.mipmap.bg_card))
                                .addPage(wear))
                        .build();

                ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(24, notification);
            }
        }
    }

    /**
     * Chooses the base values. The averages are used when base-on-current is off or the goals were
     * not set by the user. The current goals are used, with the averages' last_changed, when the
     * user set them and increase is requested. User-set goals with no increase are left alone.
     * Increasing scales each goal by 1.05, for example steps 10000 becomes 10500 and calories 250
     * becomes Math.round(262.5) = 263.
     */
    private void setGoals(boolean baseOnCurrentGoal, boolean increase) {
        ContentValues[] values = Utils.getAverageStats(this, 1, true);
        if(null == values || 0 == values.length) {
            Log.e(LOGTAG, "Requested to set wellness goals while there no averages calculated");
        } else {
            ContentValues averages = null;
            if(baseOnCurrentGoal) {
                ContentValues currentGoals = getWellnessGoals(this);
                if(!currentGoals.getAsBoolean(PREF_SET_BY_USER)) {
                    //not set by user - set it to average
                    averages = values[0];
                } else {
                    //set by user; increase goal by 5%
                    if(increase) {
                        // The timestamp is copied so the next daily check does not treat these
                        // goals as older than the averages and overwrite them.
                        averages = currentGoals;
                        //but have to set 'last changed' so it's not overwritten in the long run
                        averages.put("last_changed", values[0].getAsLong("last_changed"));
                    } else {
                        //user-set goal stays unchanged when not increasing
                        return;
                    }
                }
            } else {
                averages = values[0];
            }

            if(null != averages) {
                for (String key : DEFAULT_GOALS.keySet()) {
                    if (!PREF_SET_BY_USER.equals(key) && !"last_changed".equals(key)) {
                        int val = averages.getAsInteger(key);
                        int newVal = val;
                        if (increase) {
                            newVal = Math.round(val * 1.05f);
                        } else {
                            newVal = val;
                        }
                        averages.put(key, newVal);

                    }
                }
                // Increased goals are recorded as user set, so later daily checks keep them; plain
                // averages are recorded as not user set.
                averages.put(PREF_SET_BY_USER, increase);
                setWellnessGoals(averages, true);
            } else {
                Log.e(LOGTAG, "Requested to set wellness goals while there no averages calculated");
            }
        }
    }

    /**
     * Writes only when forced, when the incoming goals are user set, or when the stored goals are
     * not user set. This is how daily checks avoid overwriting goals the user chose. commit blocks
     * until written, and it runs on the service's worker thread.
     */
    private void setWellnessGoals(ContentValues values, boolean force) {
        SharedPreferences prefs = getSharedPreferences("learning", Context.MODE_PRIVATE);
        boolean isSetByUser = values.getAsBoolean(PREF_SET_BY_USER);
        if(force || isSetByUser || !prefs.getBoolean(PREF_SET_BY_USER, false)) {
            SharedPreferences.Editor editor = prefs.edit();
            for(String key : DEFAULT_GOALS.keySet()) {
                if(!PREF_SET_BY_USER.equals(key) && !"last_changed".equals(key)) {
                    int value = values.getAsInteger(key);
                    editor.putInt(key, value);
                }
            }
            editor.putBoolean(PREF_SET_BY_USER, isSetByUser);
            long timestamp = values.getAsLong("last_changed");
            editor.putLong("last_changed", timestamp);
            editor.commit();
        }
    }

    /**
     * Counts dismissals and arms a repost alarm one day later for the first two only. The stored
     * count goes 0 to 1 to 2; on the third dismissal the count reaches 3, so nothing is stored or
     * scheduled.
     */
    private void handleSwitchToCaloriesDismissed() {
        SharedPreferences prefs = getSharedPreferences("learning", Context.MODE_PRIVATE);
        int count = 1 + prefs.getInt(PREF_SIWTCH_TO_CAL_DISMISS_COUNT, 0);
        final int SWITCH_TO_CAL_DISMISS_COUNT = 3;
        if(count < SWITCH_TO_CAL_DISMISS_COUNT) {
            prefs.edit().putInt(PREF_SIWTCH_TO_CAL_DISMISS_COUNT, count).apply();

            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, 1);
            scheduleRestart(this, calendar.getTimeInMillis(), ACTION_REPOST_SWITCH_TO_CAL);
        }
    }
}
