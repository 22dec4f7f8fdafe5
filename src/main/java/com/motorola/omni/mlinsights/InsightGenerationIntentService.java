/*
 * Turns each finished day into streak and weekly frequency records. onHandleIntent either resets
 * insights or, for the daily action, first saves a waiting list of pending yyyy-MM-dd days; when
 * any watch source is in sync it calls insightGeneration. That method walks the list in date
 * order, fetches end-of-day sensor data, writes the day to the database, extracts features and
 * passes them to updateStreak and updateFrequency. State lives in three SharedPreferences files:
 * the waiting list with its last update time, per-feature streak values, and per-week frequency
 * date sets.
 */
package com.motorola.omni.mlinsights;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.motorola.omni.DynamicContentManager;
import com.motorola.omni.Utils;
import com.motorola.omni.WatchSyncService;
import com.motorola.omni.mlinsights.model.Frequency;
import com.motorola.omni.mlinsights.model.Streak;
import com.motorola.omni.mlinsights.utils.DataReadWriteUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Insight generation IntentService to generate insights for user
 *
 */
public class InsightGenerationIntentService extends IntentService {

    private static final String ACTION_RESET_INSIGHTS = "com.motorola.omni.mlinsights.reset_insights";
    private static final String ACTION_DAILY_INSIGHT_GENERATION = "com.motorola.omni.mlinsights.action_daily_insight_generation";

    private static final String SHARED_PREFERENCE_NAME = "insight_sh_pref";
    private static final String SHARED_PREFERENCE_STREAKS = "insight_sh_pref_streak";
    private static final String SHARED_PREFERENCE_FREQUENCY = "insight_sh_pref_frequency";
    /**
     * Kept in the streak file as the timestamp of the last day updateStreak accepted, used to test
     * whether the next day is consecutive.
     */
    private static final String LAST_UPDATED_TIME = "LAST_UPDATED_TIME";
    /**
     * Kept in the main file as a local midnight, from which getPendingDaysWaitingList counts
     * elapsed whole days.
     */
    private static final String LAST_WAITING_LIST_UPDATED_TIME = "LAST_WAITING_LIST_UPDATED_TIME";
    /**
     * Frequency-file key whose date set records which days of the current week were processed.
     */
    private static final String CHECKED_IN_DATE = "CHECKED_IN_DATE";
    /**
     * Equals 24 * 60 * 60 * 1000; days with a daylight-saving shift are an hour shorter or longer
     * than this.
     */
    private static final long MILLISECONDS_IN_DAY = 86400000L;

    public InsightGenerationIntentService() {
        super("InsightGenerationIntentService");
    }

    // Get waiting list of days pending insight generation
    private static Set<String> getPendingDaysWaitingList(Context context) {
        // Get the shared preference
        final SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE_NAME, 0);
        // Copied into a new TreeSet so the set that SharedPreferences returns is not modified and
        // iteration runs in ascending date order.
        final Set<String> waitingList = new TreeSet<>(pref.getStringSet("waiting_list",
                new TreeSet<String>()));
        final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(InsightConstants.YYYY_MM_DD);
        // The value -1000 marks a missing entry, in which case only the stored list is returned.
        long storedTimeInMills = pref.getLong(LAST_WAITING_LIST_UPDATED_TIME, -1000);
        if (storedTimeInMills != -1000) {
            // Whole days since the stored midnight, rounded down: stored Monday 00:00 and now
            // Wednesday 08:00 gives 2.33, so 2. A stored time in the future gives 0 or less and
            // adds nothing.
            int daysDiff = (int) ((new Date().getTime() - storedTimeInMills) / MILLISECONDS_IN_DAY);
            if (daysDiff > 0) {
                // At most the last 10 days are re-added; older gaps are skipped.
                if (daysDiff > 10) {
                    daysDiff = 10;
                }
                // For daysDiff 2 this adds the dates 2 days ago and 1 day ago, which includes the
                // day the time was stored; the set ignores dates already present.
                for (int i = daysDiff; i > 0; i--) {
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DAY_OF_MONTH, -i);
                    final String strYesterday = DATE_FORMAT.format(cal.getTime());
                    waitingList.add(strYesterday);
                }
            }
        }
        return waitingList;
    }

    // Store the waiting list, adding yesterday if it is empty
    public static void updateWaitingList(Context context) {
        Set<String> waitingList = getPendingDaysWaitingList(context);
        // With nothing stored and no elapsed days, yesterday becomes the only entry.
        if(waitingList.isEmpty()) {
            final Calendar today = Calendar.getInstance();
            today.add(Calendar.DAY_OF_MONTH, -1);
            final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(InsightConstants.YYYY_MM_DD);
            final String strYesterday = DATE_FORMAT.format(today.getTime());
            waitingList = new TreeSet<>();
            waitingList.add(strYesterday);
        }
        // Saved as local midnight so the next count measures calendar days from the start of
        // today.
        final Calendar today = Calendar.getInstance();
        today.set(Calendar.MILLISECOND, 0);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        // Get the shared preference
        final SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE_NAME, 0);
        final SharedPreferences.Editor edit = pref.edit();
        edit.putLong(LAST_WAITING_LIST_UPDATED_TIME, today.getTimeInMillis());
        if (waitingList != null ) {
            // This apply() also commits the putLong above, so the time is saved only together with
            // the list.
            edit.putStringSet("waiting_list", waitingList).apply();
        }
    }

    // This method will compute insights for users
    public static void insightGeneration(Context context, boolean isMidNightSync) {
        // A null context skips the whole run, leaving the waiting list stored.
        if (context != null) {
            // Recomputed from the stored update time; right after updateWaitingList this yields
            // just the stored list, since less than a whole day has passed.
            final Set<String> waitingList = getPendingDaysWaitingList(context);
            final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(InsightConstants.YYYY_MM_DD);

            for (String strDate : waitingList) {
                try {
                    // Parsed as local midnight of that day, and that time is passed to the sensor
                    // read, the database write and feature extraction.
                    final Date date = DATE_FORMAT.parse(strDate);
                    DataReadWriteUtils.getSensorData(context, InsightConstants.SurveyTime.EOD.name(), date.getTime());
                    JSONObject data = DataReadWriteUtils.writeDataToDB(context, date.getTime());
                    // When writeDataToDB returns null, feat is null: updateStreak, when streaks
                    // are supported, then clears every stored streak, while updateFrequency does
                    // nothing for that day.
                    final LinkedHashMap<String, Double> feat = data == null ? null :
                            MLInsightCore.extractDayFeature(date.getTime(), data, MLInsightCore.FEATURE_NAMES);
                    if (InsightConstants.isStreaksSupported) {
                        updateStreak(context, feat, MLInsightCore.STREAK_MASK);
                    }
                    updateFrequency(context, feat, MLInsightCore.FREQUENCY_MASK);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // Update Goal record progress
            DynamicContentManager.updateGoalRecordProgress(context, Calendar.getInstance().getTimeInMillis());

            // Get the shared preference
            final SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE_NAME, 0);
            final SharedPreferences.Editor edit = pref.edit();
            // The daily action already saved today's midnight in updateWaitingList; other triggers
            // save it here so the days just processed are not counted again as elapsed.
            if (!isMidNightSync) {
                // Store today's midnight as the last waiting list update time
                final Calendar today = Calendar.getInstance();
                today.set(Calendar.MILLISECOND, 0);
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                edit.putLong(LAST_WAITING_LIST_UPDATED_TIME, today.getTimeInMillis());
            }
            // Removed on every run; this apply() also commits the time set above.
            edit.remove("waiting_list").apply();

        }
    }

    // Compute streak for user with the help of the day's feature values
    private static void updateStreak(Context context, LinkedHashMap<String, Double> feat,
                                     Map<String, Integer> mask) {
        if (context != null) {
            final SharedPreferences streakPref = context.getSharedPreferences(SHARED_PREFERENCE_STREAKS, 0);
            final SharedPreferences.Editor streakEdit = streakPref.edit();
            // Missing features or timestamp clear all streak state in the else branch, so every
            // streak breaks on a day without data.
            if (feat != null && !feat.isEmpty() &&
                    feat.get(InsightConstants.DateFeature.TIMESTAMP.name()) != null) {
                // Skip streak calculation for days before the goal change day
                final long date = feat.get(InsightConstants.DateFeature.TIMESTAMP.name()).longValue();
                final Calendar goalChangeDayCal = Calendar.getInstance();
                // LastChanged defaults to 0, the epoch in 1970, so with no recorded goal change
                // every day passes the check below.
                goalChangeDayCal.setTimeInMillis(Utils.getWellnessGoals(context)
                        .getLong("com.motorola.omni.common.Key.LastChanged", 0));
                int goalChangeYear = goalChangeDayCal.get(Calendar.YEAR);
                int goalChangeDay = goalChangeDayCal.get(Calendar.DAY_OF_YEAR);

                final Calendar processingDayCal = Calendar.getInstance();
                processingDayCal.setTimeInMillis(date);
                int processingYear = processingDayCal.get(Calendar.YEAR);
                int processingDay = processingDayCal.get(Calendar.DAY_OF_YEAR);

                // Compares calendar year and day-of-year: a day before the goal-change day, in the
                // same or an earlier year, is skipped without touching stored state.
                if (processingYear >= goalChangeYear && !(processingYear == goalChangeYear && processingDay < goalChangeDay)) {
                    // Zero when streaks were never recorded or were just cleared, which puts the
                    // gap below far from 1. Rounding absorbs daylight-saving days: Monday 00:00 to
                    // Tuesday 00:00 across a 23-hour day gives 0.96, which rounds to 1 and keeps
                    // streaks.
                    final long lastUpdatedTime = streakPref.getLong(LAST_UPDATED_TIME, 0);
                    // Streaks continue only when this day is the calendar day after the last one
                    // processed. Any other spacing, including the same day again, clears the
                    // stored values. apply() updates the in-memory values at once, so the reads
                    // below see the cleared state.
                    if (Math.round((date - lastUpdatedTime) / (double) MILLISECONDS_IN_DAY) != 1) {
                        streakEdit.clear().apply();
                    }
                    final List<Streak> streaks = new ArrayList<>();
                    for (String name : feat.keySet()) {
                        // A null mask accepts every feature; TIMESTAMP is never scored.
                        if ((mask == null || mask.containsKey(name))
                                && !name.equals(InsightConstants.DateFeature.TIMESTAMP.name())) {
                            String streakVal = null;
                            // Suffix match on the feature name: STEPS, CAL and HM features are
                            // scored as a RANGE against the step, calorie and healthy-minutes
                            // goals, and all others are scored from their name alone.
                            if (name.endsWith(InsightConstants.SensorFeature.STEPS.name())) {
                                streakVal = MLInsightCore.getStreakValue(InsightConstants.InsightValueType.RANGE,
                                        feat.get(name),
                                        Utils.getWellnessGoals(context).getInt("com.motorola.omni.common.Key.Steps"));
                            } else if (name.endsWith(InsightConstants.SensorFeature.CAL.name())) {
                                streakVal = MLInsightCore.getStreakValue(InsightConstants.InsightValueType.RANGE,
                                        feat.get(name),
                                        Utils.getWellnessGoals(context).getInt("com.motorola.omni.common.Key.Calories"));
                            } else if (name.endsWith(InsightConstants.SensorFeature.HM.name())) {
                                streakVal = MLInsightCore.getStreakValue(InsightConstants.InsightValueType.RANGE,
                                        feat.get(name),
                                        Utils.getWellnessGoals(context).getInt("com.motorola.omni.common.Key.HealthyMinutes"));
                            } else {
                                streakVal = MLInsightCore.getStreakValue(name, feat.get(name));
                            }
                            // The same value as the stored one continues the streak and yields a
                            // Streak built from the previous processed time and this day; a
                            // different value replaces the stored one and starts over; null drops
                            // the feature.
                            if (streakVal != null) {
                                if(streakVal.equals(streakPref.getString(name, ""))) {
                                    final Streak s = new Streak(name, streakVal, lastUpdatedTime, date);
                                    streaks.add(s);
                                } else {
                                    streakEdit.putString(name, streakVal);
                                }
                            } else {
                                streakEdit.remove(name);
                            }
                        }
                    }
                    // Recorded for every accepted day, so the next day's gap is measured from this
                    // one.
                    streakEdit.putLong(LAST_UPDATED_TIME, date);
                    streakEdit.apply();
                    // The list is passed even when empty.
                    DataReadWriteUtils.writeStreaksToDB(context, streaks, date);
                }
            } else {
                streakEdit.clear().apply();
            }
        }
    }

    private static void updateFrequency(Context context, LinkedHashMap<String, Double> feat,
                                        Map<String, Integer> mask) {
        // Unlike updateStreak, missing features leave the stored weekly sets untouched.
        if (context != null && feat != null && !feat.isEmpty() &&
                feat.get(InsightConstants.DateFeature.TIMESTAMP.name()) != null) {

            // Skip frequency calculation for days before the goal change day
            final long dateInMills = feat.get(InsightConstants.DateFeature.TIMESTAMP.name()).longValue();
            final Calendar goalChangeDayCal = Calendar.getInstance();
            goalChangeDayCal.setTimeInMillis(Utils.getWellnessGoals(context)
                    .getLong("com.motorola.omni.common.Key.LastChanged", 0));
            int goalChangeYear = goalChangeDayCal.get(Calendar.YEAR);
            int goalChangeDay = goalChangeDayCal.get(Calendar.DAY_OF_YEAR);

            final Calendar processingDayCal = Calendar.getInstance();
            processingDayCal.setTimeInMillis(dateInMills);
            int processingYear = processingDayCal.get(Calendar.YEAR);
            int processingDay = processingDayCal.get(Calendar.DAY_OF_YEAR);

            // Same goal-change test as updateStreak; earlier days add nothing to the week.
            if (processingYear >= goalChangeYear && !(processingYear == goalChangeYear && processingDay < goalChangeDay)) {
                // Get the shared preference
                final SharedPreferences freqPref = context.getSharedPreferences(SHARED_PREFERENCE_FREQUENCY, 0);
                final SharedPreferences.Editor freqEdit = freqPref.edit();

                // Get weeks first day
                final Calendar firstDayOfWeek = Calendar.getInstance();
                firstDayOfWeek.setTimeInMillis(feat.get(InsightConstants.DateFeature.TIMESTAMP.name()).longValue());
                firstDayOfWeek.set(Calendar.HOUR_OF_DAY, 0);
                firstDayOfWeek.set(Calendar.MINUTE, 0);
                firstDayOfWeek.set(Calendar.SECOND, 0);
                firstDayOfWeek.set(Calendar.MILLISECOND, 0);
                while (firstDayOfWeek.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                    firstDayOfWeek.add(Calendar.DATE, -1);
                }

                // Taken once; each loop pass writes a different key, so this snapshot stays valid
                // for the type checks below.
                final Map<String, ?> freqPrefsMap = freqPref.getAll();

                final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(InsightConstants.YYYY_MM_DD);
                final String date = DATE_FORMAT.format(new Date(dateInMills));

                // Iterate over all masked features
                for (String name : feat.keySet()) {
                    if ((mask == null || mask.containsKey(name))
                            && !name.equals(InsightConstants.DateFeature.TIMESTAMP.name())) {
                        String freqVal = null;
                        if (name.endsWith(InsightConstants.SensorFeature.STEPS.name())) {
                            freqVal = MLInsightCore.getFrequencyValue(InsightConstants.InsightValueType.RANGE,
                                    feat.get(name),
                                    Utils.getWellnessGoals(context).getInt("com.motorola.omni.common.Key.Steps"),
                                    -1);
                        } else if (name.endsWith(InsightConstants.SensorFeature.CAL.name())) {
                            freqVal = MLInsightCore.getFrequencyValue(InsightConstants.InsightValueType.RANGE,
                                    feat.get(name),
                                    Utils.getWellnessGoals(context).getInt("com.motorola.omni.common.Key.Calories"),
                                    -1);
                        } else if (name.endsWith(InsightConstants.SensorFeature.HM.name())) {
                            freqVal = MLInsightCore.getFrequencyValue(InsightConstants.InsightValueType.RANGE,
                                    feat.get(name),
                                    Utils.getWellnessGoals(context).getInt("com.motorola.omni.common.Key.HealthyMinutes"),
                                    -1);
                        } else {
                            freqVal = MLInsightCore.getFrequencyValue(name, feat.get(name));
                        }

                        if (freqVal != null) {
                            // The key joins feature name and value with a bar, for example a steps
                            // feature scored HIGHER; its set holds the dates that feature had that
                            // value this week.
                            final String key = name + "|" + freqVal;
                            Set<String> observed;
                            // A missing key gives null, which fails instanceof and starts a new
                            // empty set.
                            if (freqPrefsMap.get(key) instanceof Set) {
                                // Copied before adding because the set returned by getStringSet
                                // must not be modified; keeping dates in a set means reprocessing
                                // the same day counts it once.
                                observed = new HashSet<>(
                                        freqPref.getStringSet(key, new HashSet<String>()));
                            } else {
                                observed = new HashSet<>();
                            }
                            observed.add(date);
                            freqEdit.putStringSet(key, observed).apply();
                        }
                    }
                }

                // Updating reported day in shared preference
                Set<String> checkedIn;
                // Collects every processed day of the week, whatever its feature values; its size
                // becomes the check-in count of each Frequency.
                if (freqPrefsMap.get(CHECKED_IN_DATE) instanceof Set) {
                    checkedIn = new HashSet<>(freqPref.getStringSet(CHECKED_IN_DATE, new HashSet<String>()));
                } else {
                    checkedIn = new HashSet<>();
                }
                checkedIn.add(date);
                freqEdit.putStringSet(CHECKED_IN_DATE, checkedIn).apply();


                // if the processed day is Sunday
                final Calendar freqProcessingDay = Calendar.getInstance();
                freqProcessingDay.setTimeInMillis(feat.get(InsightConstants.DateFeature.TIMESTAMP.name()).longValue());
                // The processed day is a Sunday exactly when the next day is a Monday, and only
                // then is the week summarized.
                freqProcessingDay.add(Calendar.DATE, 1);
                if (freqProcessingDay.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                    // calculate frequency and write to database
                    Calendar to = Calendar.getInstance();
                    to.setTimeInMillis(firstDayOfWeek.getTimeInMillis());
                    // The week runs from Monday 00:00 to Sunday 00:00 of the same week.
                    to.add(Calendar.DATE, 6);

                    int numCheckedIn = 0;
                    final List<Frequency> frequencies = new ArrayList<>();
                    // Read again so the dates applied above are included, since apply() updates
                    // the in-memory values at once.
                    final Map<String, ?> freqPrefMap = freqPref.getAll();

                    for (String name : feat.keySet()) {
                        // STEPS, CAL and HM features with no HIGHER dates this week get an
                        // explicit record with 0 observed days.
                        if (name.endsWith(InsightConstants.SensorFeature.STEPS.name()) ||
                                name.endsWith(InsightConstants.SensorFeature.CAL.name()) ||
                                name.endsWith(InsightConstants.SensorFeature.HM.name())) {
                            final String key = name + "|" + InsightConstants.InsightValueRange.HIGHER.name();
                            if (!freqPrefMap.containsKey(key)) {
                                final Frequency f = new Frequency(name,
                                        InsightConstants.InsightValueRange.HIGHER.name(), firstDayOfWeek.getTimeInMillis(),
                                        to.getTimeInMillis());
                                f.setNumDaysObserved(0);
                                frequencies.add(f);
                            }
                        }
                    }
                    for (String key : freqPrefMap.keySet()) {
                        if (freqPrefMap.get(key) instanceof Set) {
                            if (key.equals(CHECKED_IN_DATE)) {
                                numCheckedIn = ((Set<String>) freqPrefMap.get(key)).size();
                            } else {
                                // Splits the key back into name and value; the number of distinct
                                // dates becomes the observed days.
                                final String[] name_val = key.split("\\|");
                                final Frequency f = new Frequency(name_val[0], name_val[1],
                                        firstDayOfWeek.getTimeInMillis(), to.getTimeInMillis());
                                f.setNumDaysObserved(((Set<String>) freqPrefMap.get(key)).size());
                                frequencies.add(f);
                            }
                        }
                    }

                    // Every record shares the week's check-in count, which is known only after the
                    // loop has seen CHECKED_IN_DATE.
                    for (Frequency f : frequencies) {
                        f.setNumDaysCheckedIn(numCheckedIn);
                    }
                    DataReadWriteUtils.writeFrequenciesToDB(context, frequencies);
                    // The only reset of the weekly sets, so they restart after each processed
                    // Sunday.
                    freqEdit.clear().apply();
                }
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final Context context = getApplicationContext();
            // A reset does nothing else for the same intent.
            if (ACTION_RESET_INSIGHTS.equals(intent.getAction())) {
                DataReadWriteUtils.resetInsights(context);
            } else {
                if (ACTION_DAILY_INSIGHT_GENERATION.equals(intent.getAction())) {
                    // Saved before the sync check, so pending days stay stored when no source is
                    // in sync and run on a later intent.
                    updateWaitingList(context);
                }
                if (WatchSyncService.isAnySourceInSync(this)) {
                    // isMidNightSync is true only for the daily action, whose update time
                    // updateWaitingList has already saved.
                    insightGeneration(context, ACTION_DAILY_INSIGHT_GENERATION.equals(intent.getAction()));
                }
            }
        }
    }
}
