/*
 * Assembles the ordered list of home-page cards for one day, and keeps the persistent state that
 * decides when each card reappears. getItems is the entry point. It concatenates, in this order:
 * workout cards read from the database, average-analysis cards when the preferred goal type is 0,
 * feature tips, streak and frequency insights, weekly progress cards, tips and articles. Tips,
 * articles and feature tips are driven by the static tables and by default SharedPreferences keys
 * holding first use, read days and feature-tip show state. Weekly metric records also live in
 * preferences: getProgressItems compares the running week against them and
 * updateGoalRecordProgress raises them once a week.
 */
package com.motorola.omni;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.fitness.WorkOutsDBObject;
import com.motorola.omni.common.fitness.Workout;
import com.motorola.omni.mlinsights.InsightSynthesis;
import com.motorola.omni.mlinsights.model.Trend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the dynamic home page content: workouts, average analysis, feature tips,
 * insights, progress cards, tips and articles.
 */
public class DynamicContentManager {

    /**
     * Card model handed to the home page. Fields are package-visible and filled directly by the
     * builders below, so most stay at their defaults for any one category. A workout card sets
     * only category and workout; a progress card sets type, text and possibly comlete or
     * recordBroken.
     */
    public static class Item {
        Category  category;
        Type      type;
        SpannableString text;
        boolean   enabled     = true;   // item shall be enabled on homepage when true
        boolean   comlete     = false;  // progress goal complete indicator switch
        boolean   recordBroken     = false;  // progress record broken indicator switch
        boolean   isVisited   = false;  // indicates whether user visited the detail page
        /**
         * Set from the first column of TIPS, ARTICLES or FEATURES, so daily tips and feature tips
         * share the TIP category but differ by type and id. It stays -1 for workouts, insights and
         * progress cards.
         */
        int       id          = -1;     // id to differentiate same typed list items
        Workout   workout;
    }

    /**
     * STREAK and FREQUENCY come from insight types 0 and 1, and PROGRESS from the weekly goal and
     * record checks. TIP covers both daily tips and feature tips, ARTICLE comes from the ARTICLES
     * table and WORKOUT from stored workouts.
     */
    public enum Category {
        STREAK, FREQUENCY, PROGRESS, TIP, ARTICLE, WORKOUT,AVERAGESNGOALS
    }

    /**
     * INFO is used for articles and for tips whose id getTipType does not map to a metric.
     * FEATURE_TIP is used for the entries of FEATURES.
     */
    public enum Type {
        HEART_ACTIVITY, STEPS, CALORIES, INFO, FEATURE_TIP
    }

    /**
     * Only rows whose second column equals daysInUse % 7 are candidates on a given day. Ids 0 and
     * 1 share day 0, and getTips keeps just the one for the tracked metric. Ids 4 and 5 share day
     * 3 and both remain candidates.
     */
    private static final int[][] TIPS = {
            // TIP
            // (ID, DAY_IN_WEEK_OF_USE (days in use % 7), HEADER, SUBHEADER)
            {0, 0, R.string.tip_goal_header, R.string.tip_goal_subheader},
            {1, 0, R.string.tip_goal_header, R.string.tip_goal_subheader},
            {3, 2, R.string.tip_heart_health_header, R.string.tip_heart_health_subheader},
            {4, 3, R.string.tip_profile_header, R.string.tip_profile_subheader},
            {5, 3, R.string.tip_watch_header, R.string.tip_watch_subheader},
            {6, 4, R.string.tip_steps_header, R.string.tip_steps_subheader},
            {7, 5, R.string.tip_calories_header, R.string.tip_calories_subheader},
            {8, 6, R.string.tip_heart_rate_header, R.string.tip_heart_rate_subheader},
    };

    /**
     * DAY is a days-in-use offset: an article first becomes due on that day. Because getArticles
     * matches DAY % 7 against daysInUse % 7, it comes back on the same weekday of later weeks
     * while articleCanBePosted allows it. Rows pair up as offsets 1 and 3 of a week, e.g. 8 and
     * 10.
     */
    private static final int[][] ARTICLES = {
            // ARTICLES
            // (ID, DAY, HEADER, SUBHEADER)
            {0, 1, R.string.article_title_nutrition, R.string.article_nutrition_calories},
            {1, 3, R.string.article_title_nutrition, R.string.article_water},
            {2, 8, R.string.article_title_banish_bad_habits, R.string.article_eat_mindfully},
            {3, 10, R.string.article_title_getting_active, R.string.article_heart_health},
            {4, 15, R.string.article_title_nutrition, R.string.article_carbs},
            {5, 17, R.string.article_title_nutrition, R.string.article_eating_out},
            {6, 22, R.string.article_title_banish_bad_habits, R.string.article_sleep},
            {7, 24, R.string.article_title_stress_mgmt, R.string.article_handling_stress},
            {8, 29, R.string.article_title_getting_active, R.string.article_streching},
            {9, 31, R.string.article_title_getting_active, R.string.article_workout_at_work},
            {10, 36, R.string.article_title_nutrition, R.string.article_eat_and_emotions},
            {11, 38, R.string.article_title_stress_mgmt, R.string.article_good_habits_stick},
            {12, 43, R.string.article_title_nutrition, R.string.article_good_and_bad_sugars},
            {13, 45, R.string.article_title_getting_active, R.string.article_eating_fuel_excercise},
            {14, 50, R.string.article_title_stress_mgmt, R.string.article_catch_lost_sleep},
            {15, 52, R.string.article_title_nutrition, R.string.article_holiday_foods},
            {16, 57, R.string.article_title_banish_bad_habits, R.string.article_sleep_fast},
            {17, 59, R.string.article_title_getting_active, R.string.article_run_in_bad_weather},
    };

    /**
     * DAY here is a count of whole days added to the feature's stored ref timestamp before it may
     * first appear. Both rows are single-item, so at most one feature tip is listed per call.
     */
    private static final int[][] FEATURES = {
            // FEATURE
            // (ID, DAY, HEADER, SUBHEADER, SINGLE_ITEM)
            // SINGLE_ITEM: 1: WHEN THE TIP IS SHOWN, IT IS THE ONLY FEATURE TIP OF THE DAY
            //              0: THE TIP IS SHOWN ALONGSIDE OTHER FEATURE TIPS
            {1, 0, R.string.auto_pause_feature_title, R.string.auto_pause_feature_desc, 1},
            {2, 1, R.string.batt_saver_feature_title, R.string.batt_saver_feature_desc, 1},
    };

    /**
     * Process-wide cache of the stored analysis id; -1 means not loaded yet.
     * getCurrentAvgAnalysisId reads preferences on first use, and setCurrentAvgAnalysisId writes
     * through to both the cache and preferences.
     */
    private static int sAverageAnalysisId = -1;

    /**
     * timeStamp selects the day shown. Calendar-bound cards (average analysis, insights, progress)
     * are still built for other days but marked disabled. The order in which groups are appended
     * here is the display order returned to the caller.
     */
    public static List<Item> getItems(Context context, long timeStamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long midnightMs = calendar.getTimeInMillis();
        // True only when timeStamp falls inside today's local calendar day, from today's midnight
        // up to but excluding the next one. Any other day, past or future, gives false.
        boolean currentDay = (timeStamp >= midnightMs && timeStamp < midnightMs + 86400000L)?true:false;

        // Workout cards come first, and their list is reused as the result, so every later group
        // is appended after them.
        List<Item> items = getWorkout(context,timeStamp);

        // Average analysis cards are built only for preferred goal type 0; for any other value the
        // whole group is left out.
        if(SettingsManager.getInstance().getPreferredGoalType(context) == 0) {
            List<Item> avgAnalysisItem = getAverageAnalysisItems(context, timeStamp);
            for (Item i : avgAnalysisItem) {
                // Cards for any day other than today stay in the list but disabled, the same rule
                // applied to insights and progress below.
                i.enabled = currentDay;
            }

            items.addAll(avgAnalysisItem);
        }


        // Added unconditionally here: getFeatureTips decides visibility itself and also records
        // what it showed, so calling getItems writes preferences.
        items.addAll(getFeatureTips(context, timeStamp));

        List<Item> streaks = getStreakFrequencyItems(context, timeStamp);
        for (Item streak : streaks) {
            streak.enabled = currentDay;
        }

        items.addAll(streaks);

        List<Item> progress = getProgressItems(context, timeStamp);
        for (Item p : progress) {
            p.enabled = currentDay;
        }

        items.addAll(progress);

        // Tips and articles keep their default enabled flag; their own posting rules decide
        // whether they appear at all.
        items.addAll(getTips(context, timeStamp));
        items.addAll(getArticles(context, timeStamp));
        return items;
    }

    /**
     * Returns an empty list unless timeStamp is exactly today's local midnight, so callers must
     * pass a day-start timestamp rather than a time of day. Otherwise the result comes from one of
     * two Utils builders, chosen by how recently the goal was confirmed.
     */
    private static List<Item> getAverageAnalysisItems(Context context, long timeStamp) {
        List<Item> items = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long midnightMs = calendar.getTimeInMillis();

        // Show average analysis data for today only
        if (midnightMs != timeStamp) {
            return items;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads 0 when the goal was never confirmed, which makes the difference below far larger
        // than one day and selects the overview branch.
        long goalConfirmedTS = prefs.getLong("pref_goal_confirmed_timestamp", 0);
        // Any confirmation from yesterday's midnight onward passes this test. With midnightMs at
        // 00:00 today, a confirmation at 09:00 yesterday is 15 hours back and qualifies; one two
        // days ago does not.
        if (midnightMs - goalConfirmedTS <= 86400000L) {
            // User has confirmed goal recently, show the 'subsequent time average'
            int analysisId = getCurrentAvgAnalysisId(context);
            // -1 is the unset marker from getCurrentAvgAnalysisId; in that case control falls
            // through to the overview builder.
            if (analysisId != -1) {
                return Utils.getAvgAnalysisItemSubsequentTime(context, analysisId);
            }
        }

        // Goal not confirmed recently or no analysis id stored,
        // show the average analysis item overview
        return Utils.getAverageAnalysisItem(context, timeStamp);
    }

    /**
     * Builds one WORKOUT card per stored workout for the selected day, translating database rows
     * into Workout objects. The list keeps the order returned by
     * CommonUtils.getAllWorkOutsForSelectedDay.
     */
    private static List<Item> getWorkout(Context context, long timeStamp) {
        Database db = Database.getInstance(context);

        List<WorkOutsDBObject> workouts = CommonUtils.getAllWorkOutsForSelectedDay(context, db, timeStamp);

        List<Item> items = new ArrayList<Item>();
        Item item = null;
        for(WorkOutsDBObject w :workouts){
            Workout workout = new Workout();
            workout.setDuration(w.duration);
            workout.setIsVisited(w.isVisited);
            int dist = 0;

            int pace = 0;
            int sensorDistance = 0;
            int gpsDistance = 0;
            int calibratedDistance = 0;
            // A summary that is not valid JSON is ignored: distance and pace stay 0, and the
            // workout is still listed.
            try {
                JSONObject obj = new JSONObject(w.summary);

                sensorDistance = obj.optInt("sensorDistance", 0);
                gpsDistance = obj.optInt("gpsDistance", 0);
                calibratedDistance = obj.optInt("calibratedDistance", 0);
                pace = obj.optInt("avgPace", 0);
            } catch (JSONException e) {
            }
            // Distance source priority is calibrated, then GPS, then sensor, and a non-positive
            // calibrated or GPS value counts as missing. For example, calibrated 0, gps 1200 and
            // sensor 1100 gives 1200.
            if (calibratedDistance > 0) {
                dist = calibratedDistance;
            } else if (gpsDistance > 0) {
                dist = gpsDistance;
            } else {
                dist = sensorDistance;
            }
            workout.setDistance(dist);
            workout.setEndTime(w.timeStamp);
            workout.setPace(pace);

            // keyTimes is read as a bracketed comma list: the first and last characters are cut
            // off and the first element is the start time, so "[1000,2000]" gives 1000. It needs
            // at least two characters and a parseable long first element, or this line or the
            // parse below throws.
            String keyTimes = w.keyTimes.substring(1,w.keyTimes.length()-1);
            String[] keyTimesStr = keyTimes.split(",");
            workout.setStartTime(Long.parseLong(keyTimesStr[0]));
            workout.setWorkoutid(w.id);
            workout.setWorkoutType(w.inout);

            item = new Item();
            item.category = Category.WORKOUT;
            item.workout = workout;

            items.add(item);
        }

        return items;
    }

    /**
     * Turns the insight engine's trends for the day into STREAK or FREQUENCY cards. A trend whose
     * type or variable type is outside the known codes is logged and skipped, because continue
     * inside the switch moves on to the next trend.
     */
    private static List<Item> getStreakFrequencyItems(Context context, long timeStamp) {

        List<Trend> modelInsights = InsightSynthesis.getInsightsForGivenDay(context, timeStamp);
        List<Item> items = new ArrayList<>();

        for (Trend in : modelInsights) {
            Item item = new Item();
            switch (in.getType()) {
                case 0:
                    item.category = Category.STREAK;
                    break;
                case 1:
                    item.category = Category.FREQUENCY;
                    break;
                default:
                    Log.e("DynamicContentMgr", "Unrecognized insight category: " + in.getType());
                    continue;
            }

            switch (in.getVarType()) {
                case 0:
                    item.type = Type.STEPS;
                    break;
                case 1:
                    item.type = Type.CALORIES;
                    break;
                case 2:
                    item.type = Type.HEART_ACTIVITY;
                    break;
                default:
                    Log.e("DynamicContentMgr",  "Unrecognized insight type: " + in.getVarType());
                    continue;
            }

            // The trend's text is used as is, without the coloured-span styling applied to tips
            // and articles.
            item.text = new SpannableString(in.getString());
            items.add(item);
        }
        return items;
    }

    /**
     * Builds weekly progress cards by summing daily history from the Sunday that opens the week up
     * to timeStamp, then comparing the sums with stored records and goals. Summary cards appear
     * only on Wednesdays. Goal-reached and record-broken cards appear only on the day their
     * threshold is first crossed.
     */
    private static List<Item> getProgressItems(Context context, long timeStamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);

        // Days of the week elapsed, counted from Sunday inclusive: Monday gives 1, Wednesday 3,
        // Saturday 6, Sunday 7. calendar is left on the preceding Sunday, where the fallback query
        // below for the last calendar week starts; on a Sunday that is seven days back.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int elapsedDays = 0;
        if (Calendar.SUNDAY == calendar.get(Calendar.DAY_OF_WEEK)) {
            elapsedDays = 7;
            calendar.add(Calendar.DAY_OF_WEEK, -7);
        } else {
            while (Calendar.SUNDAY != calendar.get(Calendar.DAY_OF_WEEK)) {
                elapsedDays++;
                calendar.add(Calendar.DAY_OF_WEEK, -1);
            }
        }

        Database db = Database.getInstance(context);
        ContentValues[] thisWeekList =
            CommonUtils.getDailyStepsHistory(context, db, timeStamp, elapsedDays);
        // Reverses the array returned by getDailyStepsHistory in place, since Arrays.asList writes
        // through to it. The loop below therefore walks the days in the opposite order, and its
        // *TS counters count days in that order before being compared with elapsedDays.
        Collections.reverse(Arrays.asList(thisWeekList));

        // Bundle.getInt yields 0 for an absent key, and a steps or calories goal of 0 counts every
        // day as met.
        Bundle goals           = Utils.getWellnessGoals(context);
        // Daily heart-activity minutes that count as a met day; unlike the other goals, this one
        // is not taken from the goals bundle.
        int goalHa             = 30;
        int goalSteps          = goals.getInt("com.motorola.omni.common.Key.Steps");
        int goalCal            = goals.getInt("com.motorola.omni.common.Key.Calories");
        int totalHa            = 0;
        int totalSteps         = 0;
        int totalCal           = 0;
        int haGoalMetTimes     = 0;
        int stepsGoalMetTimes  = 0;
        int calGoalMetTimes    = 0;
        int recordHa           = 0;
        int recordSteps        = 0;
        int recordCal          = 0;

        // A value of 0 means no record is stored yet for that metric.
        recordHa    = getRecord(context, Type.HEART_ACTIVITY);
        recordSteps = getRecord(context, Type.STEPS);
        recordCal   = getRecord(context, Type.CALORIES);
        // Records collected so far not valid, query database to find the last calendar week records
        if (0 == recordHa || 0 == recordSteps || 0 == recordCal) {
            // Seeds only the zero records, from seven days of history anchored at the preceding
            // Sunday left in calendar, and persists them. A metric whose last-week total is also 0
            // keeps record 0, which keeps its record-broken card off below.
            ContentValues[] lastWeekList =
                CommonUtils.getDailyStepsHistory(context, db, calendar.getTimeInMillis(), 7);
            int lastWeekHa = 0;
            int lastWeekSteps = 0;
            int lastWeekCal = 0;
            for (ContentValues last : lastWeekList) {
                lastWeekSteps += last.getAsInteger("steps");
                lastWeekCal   += last.getAsInteger("calories");
                lastWeekHa    += last.getAsInteger("healthy_minutes");
            }
            if (0 == recordHa && lastWeekHa > 0) {
                recordHa = lastWeekHa;
                setRecord(context, Type.HEART_ACTIVITY, recordHa);
            }
            if (0 == recordSteps && lastWeekSteps > 0) {
                recordSteps = lastWeekSteps;
                setRecord(context, Type.STEPS, recordSteps);
            }
            if (0 == recordCal && lastWeekCal > 0) {
                recordCal = lastWeekCal;
                setRecord(context, Type.CALORIES, recordCal);
            }
        }

        // Each *TS counter counts days processed up to and including the day its cumulative total
        // first crossed the threshold, then stops growing. It equals elapsedDays only when that
        // crossing happened on the last day in the list.
        boolean haRecordBroken      = false;
        boolean stepsRecordBroken   = false;
        boolean calRecordBroken     = false;
        boolean haGoalReached       = false;
        int haRecordBrokenTS        = 0;
        int stepsRecordBrokenTS     = 0;
        int calRecordBrokenTS       = 0;
        int haGoalReachedTS         = 0;
        // Example with recordHa 100 and days of 40, 40 and 30 minutes: totals run 40, 80 and 110,
        // the record is passed on day 3, so haRecordBrokenTS is 3. With days of 60, 50 and 10 it
        // would stop at 2.
        for (ContentValues daily : thisWeekList) {
            int ha = daily.getAsInteger("healthy_minutes");
            int s  = daily.getAsInteger("steps");
            int c  = daily.getAsInteger("calories");

            totalHa += ha;
            if (!haRecordBroken) {
                haRecordBrokenTS += 1;
                if (totalHa > recordHa) {
                    haRecordBroken = true;
                }
            }
            if (!haGoalReached) {
                haGoalReachedTS += 1;
                if (totalHa >= 150) {
                    haGoalReached = true;
                }
            }
            // A per-day count, unlike the cumulative totals: each day with at least goalHa minutes
            // adds one met day.
            if (ha >= goalHa) {
                haGoalMetTimes += 1;
            }

            totalSteps += s;
            if (!stepsRecordBroken) {
                stepsRecordBrokenTS += 1;
                if (totalSteps > recordSteps) {
                    stepsRecordBroken = true;
                }
            }
            if (s >= goalSteps) {
                stepsGoalMetTimes += 1;
            }

            totalCal += c;
            if (!calRecordBroken) {
                calRecordBrokenTS += 1;
                if (totalCal > recordCal) {
                    calRecordBroken = true;
                }
            }
            if (c >= goalCal) {
                calGoalMetTimes += 1;
            }
        }

        List<Item> items = new ArrayList<>();
        Item item = null;

        // Heart activity summary card gets displayed on Wednesdays only
        if (Calendar.WEDNESDAY == dayOfWeek) {
            item = new Item();
            item.category = Category.PROGRESS;
            item.type = Type.HEART_ACTIVITY;
            // Every message receives a fixed 5, and the some-met variants also get 5 minus the met
            // days; 2 met days gives arguments 2 and 3. Four or more met days produce no summary
            // card.
            if (haGoalMetTimes == 0) {
                item.text = new SpannableString(context.getString(
                    R.string.dc_progress_ha_no_goal_met, 5));
            } else if (haGoalMetTimes <= 3) {
                if (haGoalMetTimes <= 1) {
                    item.text = new SpannableString(context.getString(
                        R.string.dc_progress_ha_some_goal_met_day,
                        haGoalMetTimes, 5 - haGoalMetTimes));
                } else {
                    item.text = new SpannableString(context.getString(
                        R.string.dc_progress_ha_some_goal_met,
                        haGoalMetTimes, 5 - haGoalMetTimes));
                }
            } else {
                item = null;  // Keep quiet
            }

            if (null != item) {
                items.add(item);
            }
        }

        // The Heart Activity progress notification cards display themselves if the events happen
        if (totalHa >= 150 &&
            haGoalReachedTS == elapsedDays) {
            // Shown only on the day the cumulative minutes first reach 150, because
            // haGoalReachedTS equals elapsedDays only then. On later days of the same week the
            // counter stays smaller.
            item = new Item();
            item.category = Category.PROGRESS;
            item.type = Type.HEART_ACTIVITY;
            item.comlete = true;
            item.text = new SpannableString(context.getString(
                R.string.dc_progress_ha_mins_reached, 150));
            items.add(item);
        }

        // recordHa > 0 keeps this card off while no record exists. The text carries the new weekly
        // total, not the old record.
        if (recordHa > 0 && totalHa > recordHa &&
            haRecordBrokenTS == elapsedDays) {
            item = new Item();
            item.category = Category.PROGRESS;
            item.type = Type.HEART_ACTIVITY;
            item.recordBroken = true;
            item.text = new SpannableString(context.getString(
                R.string.dc_progress_ha_record_broken, totalHa));
            items.add(item);
        }

        // The Step/Calories progress card will only display one of them according
        // to the setting preference
        SettingsManager sm = SettingsManager.getInstance();
        // Preferred metric 0 means steps and any other value selects calories; only that metric's
        // summary and record cards are produced.
        boolean isTrackingSteps = (0 ==
                sm.getPreferredMetric(context));
        int prefGoalMetTimes = isTrackingSteps ? stepsGoalMetTimes : calGoalMetTimes;
        Type prefGoalType = isTrackingSteps ? Type.STEPS : Type.CALORIES;

        if (Calendar.WEDNESDAY == dayOfWeek) {
            item = new Item();
            item.category = Category.PROGRESS;
            item.type = prefGoalType;
            if (prefGoalMetTimes == 0) {
                item.text = new SpannableString(context.getString(isTrackingSteps ?
                    R.string.dc_progress_steps_no_goal_met : R.string.dc_progress_cal_no_goal_met,
                        5));
            } else if (prefGoalMetTimes <= 3) {
                if (prefGoalMetTimes <= 1) {
                    item.text = new SpannableString(context.getString(isTrackingSteps ?
                        R.string.dc_progress_steps_some_goal_met_day :
                        R.string.dc_progress_cal_some_goal_met_day,
                        prefGoalMetTimes, 5 - prefGoalMetTimes));
                } else {
                    item.text = new SpannableString(context.getString(isTrackingSteps ?
                        R.string.dc_progress_steps_some_goal_met :
                        R.string.dc_progress_cal_some_goal_met,
                        prefGoalMetTimes, 5 - prefGoalMetTimes));
                }
            } else {
                item = null;  // Keep quiet
            }

            if (null != item) {
                items.add(item);
            }
        }

        // Both record checks are evaluated, but only the one for the tracked metric adds a card,
        // so at most one of the two record cards appears.
        if (recordSteps > 0 && totalSteps > recordSteps &&
            stepsRecordBrokenTS == elapsedDays) {
            if (isTrackingSteps) {
                item = new Item();
                item.category = Category.PROGRESS;
                item.type = Type.STEPS;
                item.recordBroken = true;
                item.text = new SpannableString(context.getString(
                    R.string.dc_progress_steps_record_broken, totalSteps));
                items.add(item);
            }
        }

        if (recordCal > 0 && totalCal > recordCal &&
            calRecordBrokenTS == elapsedDays) {
            if (!isTrackingSteps) {
                item = new Item();
                item.category = Category.PROGRESS;
                item.type = Type.CALORIES;
                item.recordBroken = true;
                item.text = new SpannableString(context.getString(
                    R.string.dc_progress_cal_record_broken, totalCal));
                items.add(item);
            }
        }

        return items;
    }

    /**
     * Raises stored weekly records at most once per week. It moves to the preceding Sunday (seven
     * days back when called on a Sunday), sums seven days of history anchored at that Sunday's
     * midnight, and stores any total above its record. The update stamp is saved only when all
     * three records were already non-zero, so while any record is 0 the work repeats on every
     * call.
     */
    public static void updateGoalRecordProgress(Context context, long timeStamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int firstDayOfWeek = Calendar.SUNDAY;
        if (firstDayOfWeek == calendar.get(Calendar.DAY_OF_WEEK)) {
            for (int i = 0; i < 7; i++) {
                calendar.add(Calendar.DAY_OF_WEEK, -1);
            }
        } else {
            while (firstDayOfWeek != calendar.get(Calendar.DAY_OF_WEEK)) {
                calendar.add(Calendar.DAY_OF_WEEK, -1);
            }
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Marks the last millisecond of that Sunday: Sunday 00:00 plus 86400000 minus 1 is
        // 23:59:59.999. A stored stamp at or past this value means this week's update already ran.
        long weekbegin = calendar.getTimeInMillis() + 86400000L - 1;
        boolean performUpdate = false;
        long ts = prefs.getLong("com.motorola.omni.DynamicContentManager.Record.TS.Updated", 0);
        if (weekbegin > ts) {
            performUpdate = true;
        }
        if (!performUpdate) {
            return;
        }

        int recordHa    = 0;
        int recordSteps = 0;
        int recordCal   = 0;

        recordHa    = getRecord(context, Type.HEART_ACTIVITY);
        recordSteps = getRecord(context, Type.STEPS);
        recordCal   = getRecord(context, Type.CALORIES);
        Database db = Database.getInstance(context);
        ContentValues[] lastWeekList =
            CommonUtils.getDailyStepsHistory(context, db, calendar.getTimeInMillis(), 7);
        int totalHa            = 0;
        int totalSteps         = 0;
        int totalCal           = 0;
        for (ContentValues daily : lastWeekList) {
            totalSteps += daily.getAsInteger("steps");
            totalCal   += daily.getAsInteger("calories");
            totalHa    += daily.getAsInteger("healthy_minutes");
        }

        // Records collected so far not valid, use last week's totals
        if (0 == recordHa || 0 == recordSteps || 0 == recordCal) {
            // Zero records are seeded from the totals; records already set are left unchanged on
            // this pass.
            if (0 == recordHa && totalHa > 0) {
                recordHa = totalHa;
                setRecord(context, Type.HEART_ACTIVITY, recordHa);
            }
            if (0 == recordSteps && totalSteps > 0) {
                recordSteps = totalSteps;
                setRecord(context, Type.STEPS, recordSteps);
            }
            if (0 == recordCal && totalCal > 0) {
                recordCal = totalCal;
                setRecord(context, Type.CALORIES, recordCal);
            }
        } else {
            // Records only rise: a total equal to or below its record leaves the record as it is.
            if (totalHa > recordHa)             setRecord(context, Type.HEART_ACTIVITY, totalHa);
            if (totalSteps > recordSteps)       setRecord(context, Type.STEPS, totalSteps);
            if (totalCal > recordCal)           setRecord(context, Type.CALORIES, totalCal);
            prefs.edit().putLong("com.motorola.omni.DynamicContentManager.Record.TS.Updated", weekbegin).apply();
        }
    }

    /**
     * Maps a metric type to its preference key and returns the stored weekly record, or 0 when
     * none is stored. Types other than the three metrics give 0 without touching preferences.
     */
    private static int getRecord(Context context, Type type) {
        int record = 0;

        String recordKey = "";
        switch (type) {
            case HEART_ACTIVITY:
                recordKey = "com.motorola.omni.DynamicContentManager.Record.HeartActivity";
                break;
            case STEPS:
                recordKey = "com.motorola.omni.DynamicContentManager.Record.Steps";
                break;
            case CALORIES:
                recordKey = "com.motorola.omni.DynamicContentManager.Record.Calories";
                break;
            default:
                return record;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        record = prefs.getInt(recordKey, 0);
        return record;
    }

    /**
     * Counterpart of getRecord: writes the same keys asynchronously with apply, and ignores other
     * types.
     */
    private static void setRecord(Context context, Type type, int record) {
        String recordKey = "";
        switch (type) {
            case HEART_ACTIVITY:
                recordKey = "com.motorola.omni.DynamicContentManager.Record.HeartActivity";
                break;
            case STEPS:
                recordKey = "com.motorola.omni.DynamicContentManager.Record.Steps";
                break;
            case CALORIES:
                recordKey = "com.motorola.omni.DynamicContentManager.Record.Calories";
                break;
            default:
                return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt(recordKey, record).apply();
    }

    /**
     * Lists articles due today. A candidate must share today's position within the usage week and
     * have reached its DAY offset, and it must also pass articleCanBePosted.
     */
    private static List<Item> getArticles(Context context, long timeStamp) {
        List<Item> items = new ArrayList<>();

        // Negative when timeStamp lies before the stored first-use day; no articles are offered
        // then.
        int daysInUse = getDaysInUse(context, timeStamp);
        if (daysInUse < 0) {
            return items;
        }

        // Find out which are the articles that match the day of week and are already due
        int dayOfWeek = daysInUse % 7;
        List<int[]> articles = new ArrayList<>();
        for (int[] c : ARTICLES) {
            int articleDay = c[1];
            // Example with daysInUse 10: dayOfWeek is 3, so the rows with DAY 3 and 10 qualify.
            // DAY 17, also 3 mod 7, is not due yet.
            if (daysInUse >= articleDay) {
                if (articleDay % 7 == dayOfWeek) {
                    articles.add(c);
                }
            }
        }

        if (articles.isEmpty()) {
            return items;
        }

        // Add articles for this week
        for (int[] a : articles) {
            if (articleCanBePosted(context, a, timeStamp)) {
                Item item = new Item();
                item.category = Category.ARTICLE;
                item.type = Type.INFO;
                item.id = a[0];
                // Header and subheader are joined through the tip_string_format resource, and
                // formatArticleText then colours the part after the first newline.
                String content = String.format(context.getString(R.string.tip_string_format),
                        context.getString(a[2]), context.getString(a[3]));
                item.text = formatArticleText(context, content);
                items.add(item);
            }
        }

        return items;
    }

    /**
     * Lists daily tips whose DAY column equals daysInUse % 7, dropping the untracked metric's goal
     * tip on day 0. Each remaining tip must pass tipCanBePosted and is flagged visited once read.
     */
    private static List<Item> getTips(Context context, long timeStamp) {
        List<Item> items = new ArrayList<>();

        int daysInUse = getDaysInUse(context, timeStamp);
        if (daysInUse < 0) {
            return items;
        }

        // Find out which are the tips that match the day of week
        int dayOfWeek = daysInUse % 7;
        List<int[]> tipsForToday = new ArrayList<>();
        for (int[] c : TIPS) {
            if (c[1] == dayOfWeek) {
                tipsForToday.add(c);
            }
        }

        if (dayOfWeek == 0) {  // remove the goal tip of the metric that is not tracked
            SettingsManager sm = SettingsManager.getInstance();
            boolean isTrackingSteps = (0 ==
                    sm.getPreferredMetric(context));
            // Tip 0 is the steps goal tip and 1 the calories one (see getTipType), so the id of
            // the untracked metric is removed. Only the first matching row is dropped, which
            // suffices because each id appears once in TIPS.
            int untrackedTipId = (isTrackingSteps ? 1 : 0);
            for (int i = 0;i < tipsForToday.size(); i++) {
                if (tipsForToday.get(i)[0] == untrackedTipId) {
                    tipsForToday.remove(i);
                    break;
                }
            }
        }

        if (tipsForToday.isEmpty()) {
            return items;
        }

        // Add tips for this day
        for (int[] c : tipsForToday) {
            if (tipCanBePosted(context, c, timeStamp)) {
                Item item = new Item();
                item.category = Category.TIP;
                item.type = getTipType(c);
                item.id = c[0];
                String content = context.getString(c[2]);
                // A subheader resource id of 0 means the header is used alone.
                if (c[3] != 0) {
                    content = String.format(context.getString(R.string.tip_string_format),
                            content, context.getString(c[3]));
                }
                item.text = formatTipText(context, content);

                //Check if tip is already read by the user
                String key = "com.motorola.omni.DynamicContentManager.TipRead." + Integer.toString(c[0]);
                // Uses the same key that setTipRead writes and tipCanBePosted checks; any stored
                // value above 0 marks the card visited.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                long read = prefs.getLong(key, 0);
                if (read > 0) {
                    item.isVisited = true;
                }


                items.add(item);
            }
        }

        return items;
    }

    /**
     * All preference writes go through one editor, applied at the end only if something changed.
     * Showing a tip moves its ref timestamp to timeStamp.
     */
    private static List<Item> getFeatureTips(Context context, long timeStamp) {
        // A feature tip is first shown once its 'DAY' offset has passed since its ref
        // timestamp; after that it is shown again only on the day it was last shown.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        List<Item> items = new ArrayList<>();
        boolean dirty = false;

        // Set ref timestamps for features that have none yet
        for (int i = 0; i < FEATURES.length; i++) {
            // A missing ref timestamp reads as 0 and is set to the current timeStamp, which starts
            // the DAY countdown for that feature.
            int[] f = FEATURES[i];
            String refTs = "com.motorola.omni.DynamicContentManager.FeatureTip." + f[0]
                + ".RefTimeStamp";
            long refTS = prefs.getLong(refTs, 0);
            if (0 == refTS) {
                editor.putLong(refTs, timeStamp);
                dirty = true;
            }
        }

        // Check for active feature tips
        for (int i = 0; i < FEATURES.length; i++) {
            int[] f = FEATURES[i];
            String shownTsb = "com.motorola.omni.DynamicContentManager.FeatureTip." + f[0]
                + ".TipShown";
            String refTsb = "com.motorola.omni.DynamicContentManager.FeatureTip." + f[0]
                + ".RefTimeStamp";
            boolean shown = prefs.getBoolean(shownTsb, false);
            boolean show = false;
            // When canShowFeatureTip returns false, the tip is skipped whatever its stored state.
            if (canShowFeatureTip(context, f[0])) {
                long refTS = prefs.getLong(refTsb, 0);
                if (!shown) {
                    // Example: feature 2 has DAY 1, so with ref timestamp T it is first eligible
                    // at T + 86400000 ms or later.
                    long first = refTS + (86400000L * f[1]);
                    show = (timeStamp >= first) ? true : false;
                } else {
                    // After the first showing, the tip reappears only for a call whose timeStamp
                    // equals the one stored below. That is the same day when callers pass
                    // day-start timestamps.
                    show = (refTS == timeStamp) ? true : false;
                }
            }
            boolean singleItem = (f[4] == 1) ? true : false;
            if (show) {
                Item item = new Item();
                item.category = Category.TIP;
                item.type = Type.FEATURE_TIP;
                item.id = f[0];
                String content = context.getString(f[2]);
                if (f[3] != 0) {
                    content = String.format(context.getString(R.string.tip_string_format),
                            content, context.getString(f[3]));
                }
                item.text = formatTipText(context, content);
                if (shown) {
                    item.isVisited = true;
                }
                // A single-item tip discards any tips already gathered and ends the scan, so rows
                // after it are not checked.
                if (singleItem) {
                    // First popup feature gets displayed on today's list. We'll never show multiple
                    // first popup features on the same day, so the list will only have one entry
                    items.clear();
                    items.add(item);
                    break;
                } else {
                    items.add(item);
                }
            }
        }

        // Update active timestamps of shown feature tips
        for (Item item : items) {
            // Each shown tip gets its ref timestamp moved to timeStamp and its shown flag set; the
            // equality branch above compares against these on later calls.
            String shownTs = "com.motorola.omni.DynamicContentManager.FeatureTip." + item.id
                + ".TipShown";
            String refTs = "com.motorola.omni.DynamicContentManager.FeatureTip." + item.id
                + ".RefTimeStamp";
            editor.putLong(refTs, timeStamp);
            editor.putBoolean(shownTs, true);
            dirty = true;
        }

        // Preferences are written only when a ref timestamp was seeded or a tip was shown.
        if (dirty) {
            editor.apply();
        }

        return items;
    }

    /**
     * Per-feature gate: ids 1 and 2 follow SettingsManager.isMicroappEnabled, and any other id is
     * allowed.
     */
    private static boolean canShowFeatureTip(Context context, int featureId) {
        boolean showTip = true;
        SettingsManager sm = SettingsManager.getInstance();
        switch (featureId) {
            case 1:
            case 2:
                // We add two tips aligned to microapp on/off
                showTip = sm.isMicroappEnabled(context);
                break;
            default:
                break;
        }

        return showTip;
    }

    /**
     * Colours everything after the first newline. With no newline, indexOf gives -1, so the span
     * starts at 0 and covers the whole text.
     */
    private static SpannableString formatArticleText(Context context, String text) {
        SpannableString s = new SpannableString(text);
        int offset = text.indexOf('\n');
        Resources res = context.getResources();

        s.setSpan(new ForegroundColorSpan(res.getColor(R.color.dynamic_content_text_color)),
                offset + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return s;
    }

    /**
     * Same styling as formatArticleText, except that text without a newline is returned with no
     * span.
     */
    private static SpannableString formatTipText(Context context, String text) {
        SpannableString s = new SpannableString(text);
        int offset = text.indexOf('\n');
        Resources res = context.getResources();

        if (-1 != offset) {
            s.setSpan(new ForegroundColorSpan(res.getColor(R.color.dynamic_content_text_color)),
                    offset + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    /**
     * Maps a TIPS row id to the metric its card represents; ids 4 and 5, and any unknown id,
     * become INFO.
     */
    private static Type getTipType(int[] tip) {
        Type type;

        switch (tip[0]) {
            case 0: // Steps goal
            case 6: // Steps
                type = Type.STEPS;
                break;
            case 1: // Calories goal
            case 7: // Calories
                type = Type.CALORIES;
                break;
            case 3: // Heart health
            case 8: // Heart rate
                type = Type.HEART_ACTIVITY;
                break;
            default:
                type = Type.INFO;
                break;
        }

        return type;
    }

    /**
     * Decides whether an article may appear for timeStamp's day. Once read, it shows only on the
     * day it was read, since setArticleRead stores that midnight. Unread, it is refused for a day
     * a week or more before today; otherwise it follows a week schedule counted from the article's
     * own starting week.
     */
    private static boolean articleCanBePosted(Context context, int[] article, long timeStamp) {
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(timeStamp);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long todayMs = today.getTimeInMillis();

        String key = "com.motorola.omni.DynamicContentManager.ArticleRead." + Integer.toString(article[0]);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long read = prefs.getLong(key, 0);
        boolean canShow = false;
        if (read > 0) {
            canShow = (read == todayMs ? true : false);
        } else {
            int daysInUse = getDaysInUse(context, timeStamp);
            // Days between the requested day and today. gap / 7 becomes positive from 7 days back,
            // so only requested days up to 6 days in the past, or in the future, keep unread
            // articles eligible.
            int gap = getDaysInUse(context, System.currentTimeMillis()) - daysInUse;
            if ((gap / 7) > 0) {// More than one week has passed
                canShow = false;
            } else {
                // Example: article DAY 8 gives offsetWeek 1. At daysInUse 50, initWeek is 7 and
                // gapOff 6, and 7 < 17, so it is shown; at daysInUse 36 gapOff is 4 and it is not.
                int initWeek = daysInUse / 7;
                int offsetWeek = article[1] / 7;
                int gapOff = initWeek - offsetWeek;
                if (initWeek < (16 + offsetWeek) &&
                    (gapOff < 3 ||
                     gapOff == 6 ||
                     gapOff == 10 ||
                     gapOff == 14)) {
                    // Counting from the article's first week: show in weeks 0-2,
                    // then in weeks 6, 10 and 14
                    canShow = true;
                }
            }
        }

        return canShow;
    }

    /**
     * Same rule as articleCanBePosted, but the schedule is counted from the first week of use
     * instead of the tip's own week. For example, daysInUse 45 is week 6 and qualifies; daysInUse
     * 30 is week 4 and does not.
     */
    private static boolean tipCanBePosted(Context context, int[] tip, long timeStamp) {
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(timeStamp);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long todayMs = today.getTimeInMillis();

        String key = "com.motorola.omni.DynamicContentManager.TipRead." + Integer.toString(tip[0]);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long read = prefs.getLong(key, 0);
        boolean canShow = false;
        if (read > 0) {
            canShow = (read == todayMs ? true : false);
        } else {
            int daysInUse = getDaysInUse(context, timeStamp);
            int gap = getDaysInUse(context, System.currentTimeMillis()) - daysInUse;
            if ((gap / 7) > 0) {// More than one week has passed
                canShow = false;
            } else {
                int initWeek = daysInUse / 7;
                // Show tips in weeks 0-2 of use, then in weeks 6, 10 and 14
                if (initWeek < 16 &&
                    (initWeek < 3 ||
                     initWeek == 6 ||
                     initWeek == 10 ||
                     initWeek == 14)) {
                     canShow = true;
                 }
            }
        }

        return canShow;
    }

    /**
     * Counts whole days from the stored first-use midnight to timeStamp's midnight. The very first
     * call stores timeStamp's midnight as first use and returns 0, and any caller can be that
     * first call, including one passing the current time.
     */
    private static int getDaysInUse(Context context, long timeStamp) {
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(timeStamp);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long todayMs = today.getTimeInMillis();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long firstTime = prefs.getLong("com.motorola.omni.DynamicContentManager.FirstUse", 0);
        int daysInUse = 0;
        if (0 == firstTime) {
            prefs.edit().putLong("com.motorola.omni.DynamicContentManager.FirstUse", todayMs).apply();
        } else {
            // Whole days are counted between the first-use midnight and today's, rounded over a
            // daylight saving hour. A timeStamp a full day or more before first use gives a
            // negative value.
            daysInUse = (int) Math.round((todayMs - firstTime) / 86400000.0);
        }

        return daysInUse;
    }

    /**
     * Records the midnight of the day a tip was first read; later calls keep the first value.
     * Combined with tipCanBePosted, the tip then stays listed only on that day.
     */
    public static void setTipRead(Context context, int id, long timeStamp) {
        String key = "com.motorola.omni.DynamicContentManager.TipRead." + Integer.toString(id);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long read = prefs.getLong(key, 0);
        if (read <= 0) {
            Calendar today = Calendar.getInstance();
            today.setTimeInMillis(timeStamp);
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            long todayMs = today.getTimeInMillis();
            prefs.edit().putLong(key, todayMs).apply();
        }
    }

    /**
     * Same as setTipRead, but for articles; articleCanBePosted reads this key.
     */
    public static void setArticleRead(Context context, int id, long timeStamp) {
        String key = "com.motorola.omni.DynamicContentManager.ArticleRead." + Integer.toString(id);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long read = prefs.getLong(key, 0);
        if (read <= 0) {
            Calendar today = Calendar.getInstance();
            today.setTimeInMillis(timeStamp);
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            long todayMs = today.getTimeInMillis();
            prefs.edit().putLong(key, todayMs).apply();
        }
    }

    /**
     * Updates the in-memory cache and the stored id together, so a later getCurrentAvgAnalysisId
     * returns it without reading preferences.
     */
    public static void setCurrentAvgAnalysisId(Context context, int id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        sAverageAnalysisId = id;
        prefs.edit().putInt("com.motorola.omni.DynamicContentManager.AnalysisId", id).apply();
    }

    /**
     * Returns the cached id, loading it from preferences only while the cache is -1. A stored -1
     * or a missing key leaves it at -1, so preferences are read again on each call.
     */
    public static int getCurrentAvgAnalysisId(Context context) {
        if (sAverageAnalysisId == -1) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            sAverageAnalysisId = prefs.getInt("com.motorola.omni.DynamicContentManager.AnalysisId", -1);
        }
        return sAverageAnalysisId;
    }

}
