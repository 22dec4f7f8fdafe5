/*
 * Builds localized insight sentences for one day from stored frequency and streak models, the
 * user's wellness goals, that day's activity data and values kept in shared preferences.
 * getInsightsForGivenDay is the entry point. On Mondays it turns stored frequencies into
 * goal-frequency text through synthesizeFrequencyStrings and getFrequencyString. When streaks are
 * supported, it loads streaks for the preferred metric and hands them to synthesizeStreakStrings,
 * which falls back to synthesizeStreakOnHorizonStrings when there are none, or else picks a
 * message per streak using isLongestStreak, modifyToCongratulateStreak and modifyToProgressStreak.
 * The metric of a model is decided by whether its name ends in STEPS, CAL or HM.
 */
package com.motorola.omni.mlinsights;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.motorola.omni.Database;
import com.motorola.omni.R;
import com.motorola.omni.SettingsManager;
import com.motorola.omni.Utils;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.mlinsights.InsightConstants.SensorFeature;
import com.motorola.omni.mlinsights.model.Frequency;
import com.motorola.omni.mlinsights.model.Streak;
import com.motorola.omni.mlinsights.model.Trend;
import com.motorola.omni.mlinsights.utils.DataReadWriteUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class InsightSynthesis {
	private static String LOGTAG = InsightSynthesis.class.getSimpleName();

	/**
	 * Maps the preferred-metric setting to a feature: 0 gives STEPS, 1 gives CAL, and any other
	 * value gives null, which makes the caller return without streak insights.
	 */
	private static SensorFeature getCurrentMetric(Context ctx) {
		SettingsManager mSettingsManager = SettingsManager.getInstance();
		int currMetric = mSettingsManager.getPreferredMetric(ctx);
		SensorFeature selectedFeature = null;
		if (currMetric == 0) {
			selectedFeature = SensorFeature.STEPS;
		} else if (1 == currMetric) {
			selectedFeature = SensorFeature.CAL;
		}
		return selectedFeature;
	}

	/**
	 * Returns null when the time is 0 or the context is null; otherwise returns a list, possibly
	 * empty, holding frequency insights first and streak insights after them.
	 */
	public static List<Trend> getInsightsForGivenDay(Context context,
			long yesterdayTime) {
		List<Trend> allInsights = null;

		if (yesterdayTime != 0 && context != null) {
			List<Frequency> frequencies = null;
			allInsights = new ArrayList<Trend>();

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(yesterdayTime);
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			// Frequency insights are produced only when the given time falls on a Monday in the
			// default time zone; on other days frequencies stays null and that block is skipped.
			if (dayOfWeek == Calendar.MONDAY) {
				frequencies = DataReadWriteUtils.getFrequenciesForADay(context,
						yesterdayTime);
			}
			if (frequencies != null && frequencies.size() > 0) {
				List<Frequency> frequencyList= synthesizeFrequencyStrings(
						context, frequencies);
				if (frequencyList != null) {
					allInsights.addAll(frequencyList);
				}
			}
			if (InsightConstants.isStreaksSupported) {
				Calendar selectedDayCal = Calendar.getInstance();
				selectedDayCal.setTimeInMillis(yesterdayTime);
				// The waiting-list key is the day before the given time, truncated to midnight and
				// formatted with the YYYY_MM_DD pattern, so any time of day maps to the same key.
				selectedDayCal.add(Calendar.DAY_OF_MONTH, -1);
				selectedDayCal.set(Calendar.HOUR_OF_DAY, 0);
				selectedDayCal.set(Calendar.MINUTE, 0);
				selectedDayCal.set(Calendar.SECOND, 0);
				selectedDayCal.set(Calendar.MILLISECOND, 0);
				SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
						InsightConstants.YYYY_MM_DD);
				String yesterday = DATE_FORMAT.format(selectedDayCal.getTime());

				SharedPreferences pref = context.getSharedPreferences(
						"insight_sh_pref",
						Context.MODE_PRIVATE);

				// The stored set is copied into a new TreeSet. A day found in "waiting_list"
				// suppresses streak insights, but frequency insights already added are still
				// returned.
				Set<String> waitingList = new TreeSet<String>(pref.getStringSet(
						"waiting_list", new TreeSet<String>()));

				if (waitingList.contains(yesterday)) {
					return allInsights;
				}

				SensorFeature currMetric = getCurrentMetric(context);
				if (currMetric == null) {
					return allInsights;
				}

				// The streak list may be null or empty; synthesizeStreakStrings handles that case
				// by trying the horizon fallback instead.
				List<Streak> streaks = DataReadWriteUtils.getStreaksForADay(
						context, yesterdayTime, currMetric.name());
				List<Streak> streakList= synthesizeStreakStrings(streaks,
						context, yesterdayTime);

				if (streakList != null) {
					allInsights.addAll(streakList);
				}
			}
		}
		return allInsights;
	}

	/**
	 * This function builds the trend strings for a list of frequencies
	 */
	private static List<Frequency> synthesizeFrequencyStrings(Context context,
			List<Frequency> frequencies) {
		// Null or empty input yields null rather than an empty list; frequencies whose text cannot
		// be built are left out of the result.
		List<Frequency> frequencyList=null;
		if (context == null || frequencies == null || frequencies.size() <= 0) {
			return frequencyList;
		}

		frequencyList= new ArrayList<>();

		for (Frequency frequency : frequencies) {
			String freqString = getFrequencyString(context, frequency);
			if (freqString != null) {
				// The result holds new Frequency objects built from the inputs with the text set
				// on them.
				Frequency f=new Frequency(frequency);
				f.setString(freqString);
				frequencyList.add(f);
			}
		}
		return frequencyList;
	}

	/**
	 * This function takes input Frequency and creates a frequency trend string
	 * based on the frequency values passed
	 */
	public static String getFrequencyString(Context context,
			Frequency frequency) {
		String s = null;
		if (frequency == null || context == null) {
			return s;
		}

		StringBuilder freqBuilder = new StringBuilder();
		String commonString;
		int numberOfDays = frequency.getNumDaysObserved();

		// Get a longer common text based on metric type
		// and use the numberofdays we obtain to complete the string
		if (frequency.getName().endsWith(SensorFeature.HM.name())) {
			// Zero or one day uses the singular resource and larger counts use the plural one. A
			// name ending in none of HM, CAL or STEPS makes the method return null.
			if (numberOfDays <= 1) {
				commonString = context.getString(
						R.string.freq_ha_goal_met_day, numberOfDays);
			} else {
				commonString = context.getString(R.string.freq_ha_goal_met,
						numberOfDays);
			}
		} else if (frequency.getName().endsWith(SensorFeature.CAL.name())) {
			if (numberOfDays <= 1) {
				commonString = context.getString(
						R.string.freq_cals_goal_met_day, numberOfDays);
			} else {
				commonString = context.getString(R.string.freq_cals_goal_met,
						numberOfDays);
			}
		} else if (frequency.getName().endsWith(SensorFeature.STEPS.name())) {
			if (numberOfDays <= 1) {
				commonString = context.getString(
						R.string.freq_steps_goal_met_day, numberOfDays);
			} else {
				commonString = context.getString(R.string.freq_steps_goal_met,
						numberOfDays);
			}
		} else {
			return s;
		}

		// Goal met on 5 or more days: praise, otherwise push for one more day
		if (frequency.getNumDaysObserved() >= 5) {
			freqBuilder.append(commonString);
			freqBuilder.append(" ");
			freqBuilder.append(context.getString(R.string.freq_common_excellent));
		} else {
			String secondPush = null;
			// Worked cases: 2 days appends the step-up text with 3; 4 days appends the try-for
			// text with 5; 6 days appends the excellent text. The singular step-up resource is
			// chosen only when numberOfDays + 1 is at most 1, that is for 0 days or fewer.
			if (frequency.getNumDaysObserved() <= 2) {
				if (numberOfDays + 1 <= 1) {
					secondPush = context.getString(
							R.string.freq_common_step_up_day, numberOfDays + 1);
				} else {
					secondPush = context.getString(R.string.freq_common_step_up, numberOfDays + 1);
				}
			} else if (frequency.getNumDaysObserved() >= 3
					&& frequency.getNumDaysObserved() <= 4) {
				secondPush = context.getString(R.string.freq_common_try_for,
						numberOfDays + 1);
			}
			freqBuilder.append(commonString);
			freqBuilder.append(" ");
			freqBuilder.append(secondPush);
		}
		s = freqBuilder.toString();

		return s;
	}

	/**
	 * Helper function to check if the streak is the longest streak
	 */
	private static boolean isLongestStreak(Context context,
			Streak currentStreak, Calendar selectedDateCal,
			boolean isFirstStreak) {

		// A streak can't be the longest streak if it is the first one
		if (isFirstStreak) {
			// Because of this early return, isLongest and isFirstStreak are never both true when
			// synthesizeStreakStrings passes them on.
			return false;
		}

		boolean isToday = false;

		// isToday is true only when the selected date is the current calendar day on the device;
		// it is used only in the equal-length test below.
		Calendar today = Calendar.getInstance();

		if (selectedDateCal.get(Calendar.YEAR) == today.get(Calendar.YEAR)
				&& selectedDateCal.get(Calendar.DAY_OF_YEAR) == today
						.get(Calendar.DAY_OF_YEAR)) {
			isToday = true;
		}

		SharedPreferences prefs = context.getSharedPreferences(
				"longest_streak_prefs", Context.MODE_PRIVATE);

		// Preference value per streak name, read as "date|startDate": index 0 is the day the
		// longest streak was recorded and index 1 is that streak's start date.
		String keyLongestStreakDetails = "LONGEST_STREAK_DETAILS_"
				+ currentStreak.getName();
		String longestStreakDetails = prefs.getString(
				keyLongestStreakDetails, null);

		// If there is no history of streak, don't add the word longest in the
		// string
		if (longestStreakDetails == null) {
			return false;
		}

		String[] longestStreakDetailsArray = longestStreakDetails.split("\\|");

		String longestStreakDate = longestStreakDetailsArray[0];
		String longestStreakStartDate = longestStreakDetailsArray[1];
		SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(InsightConstants.YYYY_MM_DD);
		String selectedDate = DATE_FORMAT
				.format(new Date(selectedDateCal.getTimeInMillis()));

		// A selected day equal to the stored date counts as longest without comparing lengths.
		if (selectedDate.equals(longestStreakDate)) {
			return true;
		}

		String keyLongestStreak = "LONGEST_STREAK_"
				+ currentStreak.getName();
		// Defaults to 0 when no length is stored.
		int oldLongestStreakLength = prefs.getInt(keyLongestStreak, 0);

		int currentStreakDuration = currentStreak.getDuration();

		// If current streak length adds up to the same as the longest streak
		// and the start date is different, and it is today, then add
		// the word longest

		if (currentStreakDuration == oldLongestStreakLength) {
			// Only reached when the current duration equals the stored longest length; a different
			// start date means this is a separate streak that tied the record.
			String currentStreakStartDate = DATE_FORMAT.format(currentStreak
					.getStartDate());

			if (!longestStreakStartDate.equals(currentStreakStartDate)
					&& isToday) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Helper Function to create a streak trend in cases where Horizon is used
	 * and there is no streak for the selected day
	 */

	private final static List<Streak> synthesizeStreakOnHorizonStrings(
			Context mContext, long yesterdayTime) {
		// Returns null unless the preferred metric is steps or calories, the day's value reaches
		// half the goal, and the streak preferences were last updated on the day before the given
		// time.
		List<Streak> streaks=null;
		Bundle mWellnessGoals = Utils.getWellnessGoals(mContext);
		int getGoal = -1;
		int currStats = -1;
		ContentValues dailyStepsValues = CommonUtils.getDailyStepsData(mContext,
				Database.getInstance(mContext), yesterdayTime);
		SettingsManager mSettingsManager = SettingsManager.getInstance();
		// For any metric other than 0 or 1, goal and stats stay -1, and -1 >= 0.5 * -1 is false,
		// so the method returns null.
		int currMetric = mSettingsManager.getPreferredMetric(mContext);
		SensorFeature selectedFeature = null;
		if (currMetric == 0) {
			getGoal = mWellnessGoals.getInt("com.motorola.omni.common.Key.Steps", -1);
			currStats = dailyStepsValues.getAsInteger("steps");
			selectedFeature = SensorFeature.STEPS;
		} else if (1 == currMetric) {
			getGoal = mWellnessGoals.getInt("com.motorola.omni.common.Key.Calories", -1);
			currStats = dailyStepsValues.getAsInteger("calories");
			selectedFeature = SensorFeature.CAL;
		}

		// Example: with a goal of 10000, 6000 passes the half-goal test while 4000 returns null.
		if (currStats >= 0.5 * getGoal) {
			SharedPreferences streakPref = mContext.getSharedPreferences(
					"insight_sh_pref_streak",
					Context.MODE_PRIVATE);

			long lastUpdatedTime = streakPref.getLong(
					"LAST_UPDATED_TIME", 0);

			Calendar selectedDay = Calendar.getInstance();
			selectedDay.setTimeInMillis(yesterdayTime);
			// The stored LAST_UPDATED_TIME has to fall on the calendar day before the given time;
			// any other day returns null.
			selectedDay.add(Calendar.DAY_OF_MONTH, -1);

			Calendar updatedDay = Calendar.getInstance();
			updatedDay.setTimeInMillis(lastUpdatedTime);

			if (selectedDay.get(Calendar.YEAR) != updatedDay.get(Calendar.YEAR)
					|| selectedDay.get(Calendar.DAY_OF_YEAR) != updatedDay
							.get(Calendar.DAY_OF_YEAR)) {
				return streaks;
			}

			// Walks every stored entry except LAST_UPDATED_TIME and keeps only keys ending in the
			// selected metric's name. Each matching key adds one Streak with the same text.
			Map<String, ?> streakFromPrefs = streakPref.getAll();
			Iterator itr = streakFromPrefs.entrySet().iterator();
			streaks= new ArrayList<>();

			while (itr.hasNext()) {
				Map.Entry streakPrefEntry = (Map.Entry) itr.next();
				if (streakPrefEntry.getKey().equals(
						"LAST_UPDATED_TIME")) {
					continue;
				}
				if (!(streakPrefEntry
						.getKey()
						.toString()
						.endsWith(SensorFeature.STEPS.name()) && selectedFeature
						.equals(SensorFeature.STEPS))
						&& !(streakPrefEntry.getKey().toString()
								.endsWith(SensorFeature.CAL.name()) && selectedFeature
								.equals(SensorFeature.CAL))) {
					continue;
				}
				StringBuilder streakBuilder = new StringBuilder();

				String modifiedStreak = null;
				// When the goal is met, the first-achieved text for the metric is used; otherwise
				// the remaining distance is converted to walking minutes.
				if (currStats >= getGoal) {
					if (selectedFeature.equals(SensorFeature.STEPS)) {
						modifiedStreak = mContext
								.getString(R.string.streak_steps_first_acheived);
					} else if (selectedFeature.equals(SensorFeature.CAL)) {
						modifiedStreak = mContext
								.getString(R.string.streak_cals_first_acheived);

					}
					streakBuilder.append(modifiedStreak);
				} else {
					int distGoal = mWellnessGoals.getInt("com.motorola.omni.common.Key.Distance");
					// Example: goal 10000, stats 7000 and distance goal 5000 give percent 0.7 and
					// distanceToGo 1500 after truncation to int.
					double percent = ((double) currStats) / getGoal;
					int distanceToGo = (int) (distGoal * (1 - percent));

					int minutesToGoal = CommonUtils
							.calculateMinutesWalkForGoal(distanceToGo);

					modifiedStreak = mContext.getString(
							R.string.streak_common_horizon, minutesToGoal);

					streakBuilder.append(modifiedStreak);

				}

				if (streakBuilder != null && streakBuilder.length() > 0) {
					// The synthesized streak uses LAST_UPDATED_TIME as both its start and end and
					// is tagged with the HIGHER value range.
					Streak s= new Streak(selectedFeature.name(),InsightConstants.InsightValueRange.HIGHER.name(),lastUpdatedTime,lastUpdatedTime);
					s.setString(streakBuilder.toString());
					streaks.add(s);
				}
			}
		}
		return streaks;
	}

	/**
	 * This function builds the streak trend strings for a given day
	 */

	private static List<Streak> synthesizeStreakStrings(List<Streak> streaks,
			Context context, long yesterdayTime) {
		List<Streak> allStreaks= null;
		Bundle mWellnessGoals = Utils.getWellnessGoals(context);
		// A null or empty streak list falls back to the horizon text; the result stays null if
		// that fallback yields null.
		if (context != null && (streaks == null || streaks.size() == 0)) {
			List<Streak> horizonStrings = synthesizeStreakOnHorizonStrings(
					context, yesterdayTime);
			if (horizonStrings != null) {
				allStreaks= new ArrayList<>();
				allStreaks.addAll(horizonStrings);
			}
		} else if (context != null && streaks != null && streaks.size() > 0) {

			// For each streak, one of these messages is chosen: ended yesterday, first achieved,
			// congratulate, progress, first yesterday, or a plain duration line.
			allStreaks= new ArrayList<>();

			// Check if current streak is longest streak of the year
			for (Streak streak : streaks) {
				long streakEndDate = streak.getEndDate();

				Calendar selectedDay = Calendar.getInstance();
				selectedDay.setTimeInMillis(yesterdayTime);

				Calendar streakEndDay = Calendar.getInstance();
				streakEndDay.setTimeInMillis(streakEndDate);

				Calendar twoDaysAgo = Calendar.getInstance();
				twoDaysAgo.setTimeInMillis(yesterdayTime);
				twoDaysAgo.add(Calendar.DAY_OF_MONTH, -2);

				String modifiedStreak = null;
				// If the streak ended yesterday
				if (twoDaysAgo.get(Calendar.YEAR) == streakEndDay
						.get(Calendar.YEAR)
						&& twoDaysAgo.get(Calendar.DAY_OF_YEAR) == streakEndDay
								.get(Calendar.DAY_OF_YEAR)) {
					if (streak.getName().endsWith(SensorFeature.STEPS.name())) {
						modifiedStreak = context
								.getString(R.string.streak_steps_ended_yest);
					} else if (streak.getName().endsWith(
							SensorFeature.CAL.name())) {
						modifiedStreak = context
								.getString(R.string.streak_cals_ended_yest);
					} else if (streak.getName().endsWith(SensorFeature.HM.name())) {
						modifiedStreak = context
								.getString(R.string.streak_ha_ended_yest);
					}
				} else {

					int getGoal = -1;
					int currStats = -1;

					boolean isFirstStreak = false;
					// If the current streak is first streak
					if (DataReadWriteUtils.isFirstStreak(context,
							yesterdayTime, streak.getName())) {
						isFirstStreak = true;
					}

					// isLongestStreak is called with the given time's calendar day, not the
					// two-days-before day used for the ended test.
					boolean isLongest = isLongestStreak(context, streak,
							selectedDay, isFirstStreak);

					ContentValues dailyStepsValues = CommonUtils
							.getDailyStepsData(context, Database
									.getInstance(context), yesterdayTime);

					// Goal and current value come from the goals bundle and the day's activity
					// data according to the streak's metric suffix.
					if (streak.getName().endsWith(SensorFeature.STEPS.name())) {
						getGoal = mWellnessGoals.getInt("com.motorola.omni.common.Key.Steps", -1);
						currStats = dailyStepsValues
								.getAsInteger("steps");
					} else if (streak.getName().endsWith(SensorFeature.CAL.name())) {
						getGoal = mWellnessGoals.getInt("com.motorola.omni.common.Key.Calories", -1);
						currStats = dailyStepsValues
								.getAsInteger("calories");
					} else if (streak.getName().endsWith(SensorFeature.HM.name())) {
						getGoal = mWellnessGoals.getInt("com.motorola.omni.common.Key.HealthyMinutes", -1);
						currStats = dailyStepsValues
								.getAsInteger("healthy_minutes");
					}

					// Streaks whose name matches no metric, or whose goal is missing from the
					// bundle, are skipped and add nothing.
					if (getGoal == -1 || currStats == -1) {
						continue;
					}

					// Three cases: goal met, at least half the goal but below it, or below half
					// the goal.
					if (currStats >= getGoal) {

						Calendar streakStartDate = Calendar.getInstance();
						streakStartDate.setTimeInMillis(streak.getStartDate());
						// If the start date plus one day is the given day, the first-achieved text
						// is used. For HM streaks no text is set here, so nothing is added for
						// them.
						streakStartDate.add(Calendar.DAY_OF_MONTH, 1);

						if (selectedDay.get(Calendar.DAY_OF_YEAR) == streakStartDate
								.get(Calendar.DAY_OF_YEAR)
								&& selectedDay.get(Calendar.YEAR) == streakStartDate
										.get(Calendar.YEAR)) {
							if (streak.getName().endsWith(
									SensorFeature.STEPS.name())) {
								modifiedStreak = context
										.getString(R.string.streak_steps_first_acheived);
							} else if (streak.getName().endsWith(
									SensorFeature.CAL.name())) {
								modifiedStreak = context
										.getString(R.string.streak_cals_first_acheived);
							}
						} else {

							// If end date of streak is not yesterday and
							// currstats > goal

							modifiedStreak = modifyToCongratulateStreak(context,
									streak, isLongest, isFirstStreak,
									yesterdayTime);
						}
					} else if (currStats >= 0.5 * getGoal
							&& currStats < getGoal) {
						// Progress the streak

						int distGoal = mWellnessGoals.getInt("com.motorola.omni.common.Key.Distance");
						// Example: goal 8000, stats 6000 and distance goal 4000 give percent 0.75
						// and distanceToGo 1000 for the progress message.
						double percent = ((double) currStats) / getGoal;
						int distanceToGo = (int) (distGoal * (1 - percent));

						modifiedStreak = modifyToProgressStreak(context, streak,
								isLongest, distanceToGo, isFirstStreak);
					} else {

						// Despite its name, this calendar is set to two days before the given time
						// and is compared with the streak start.
						Calendar yesterday = Calendar.getInstance();
						yesterday.setTimeInMillis(yesterdayTime);
						yesterday.add(Calendar.DAY_OF_MONTH, -2);

						Calendar streakStartDate = Calendar.getInstance();
						streakStartDate.setTimeInMillis(streak.getStartDate());

						// The first-yesterday text is used only for a first streak that started on
						// that day. Any name not ending in STEPS gets the calories variant.
						if (yesterday.get(Calendar.YEAR) == streakStartDate
								.get(Calendar.YEAR)
								&& yesterday.get(Calendar.DAY_OF_YEAR) == streakStartDate
										.get(Calendar.DAY_OF_YEAR)
								&& isFirstStreak) {
							if (streak.getName().endsWith(
									SensorFeature.STEPS.name())) {
								modifiedStreak = context
										.getString(R.string.streak_steps_first_yest);
							} else {
								modifiedStreak = context
										.getString(R.string.streak_cals_first_yest);
							}
						} else {
							// Otherwise the plain line with the stored duration is used for the
							// streak's metric.
							if (streak.getName().endsWith(
									SensorFeature.STEPS.name())) {
								modifiedStreak = context.getString(
										R.string.streak_steps_common,
										streak.getDuration());
							} else if (streak.getName().endsWith(
									SensorFeature.CAL.name())) {
								modifiedStreak = context.getString(
										R.string.streak_cals_common,
										streak.getDuration());
							} else if (streak.getName().endsWith(
									SensorFeature.HM.name())) {
								modifiedStreak = context.getString(
										R.string.streak_ha_common,
										streak.getDuration());
							}
						}
					}
				}

				// Streaks whose text stayed null are left out; the others are added as new Streak
				// objects built from the input, with the text set.
				if (modifiedStreak != null) {
					Streak s= new Streak(streak);
					s.setString(modifiedStreak);
					allStreaks.add(s);
				}
			}
		}

		return allStreaks;
	}

	/**
	 * This function creates a string that progresses current streaks
	 */
	private static String modifyToProgressStreak(Context context,
			Streak streak, boolean isLongest, int distToGoal,
			boolean isFirstStreak) {
		// Returns null for a null streak or context, or for a non-first streak whose name matches
		// no metric.
		String s = null;
		if (streak == null || context == null) {
			return s;
		}

		StringBuilder streakBuilder = new StringBuilder();

		String name = streak.getName();
		String firstKey = null;
		String commonStr = null;
		// Minutes are computed once and used by every branch below.
		int minutesToGoal = CommonUtils.calculateMinutesWalkForGoal(distToGoal);
		if (!isFirstStreak) {
			if (name.endsWith(SensorFeature.STEPS.name())) {
				firstKey = context.getString(
						R.string.streak_common_walk_maintain, minutesToGoal);
				commonStr = context.getString(R.string.streak_steps_common,
						streak.getDuration());
			} else if (name.endsWith(SensorFeature.CAL.name())) {
				firstKey = context.getString(
						R.string.streak_common_walk_maintain, minutesToGoal);
				commonStr = context.getString(R.string.streak_cals_common,
						streak.getDuration());
			} else if (name.endsWith(SensorFeature.HM.name())) {
				firstKey = context
						.getString(R.string.streak_ha_maintain, minutesToGoal);
				commonStr = context.getString(R.string.streak_ha_common,
						streak.getDuration());
			} else {
				return s;
			}

			// For a longest streak, the longest-maintain text replaces the metric-specific prefix
			// for all three metrics, while the duration line stays metric-specific.
			if (isLongest) {
				firstKey = context
						.getString(R.string.streak_common_longest_maintain,
								minutesToGoal);
			}
			streakBuilder.append(firstKey);
			streakBuilder.append(" ");
			streakBuilder.append(commonStr);
		} else {
			// A first streak gets only the first-maintain text and does not check the metric name.
			commonStr = context.getString(
					R.string.streak_common_first_maintain, minutesToGoal);
			streakBuilder.append(commonStr);

		}
		s = streakBuilder.toString();
		return s;
	}

	private static String modifyToCongratulateStreak(Context context,
			Streak streak, boolean isLongest, boolean isFirstStreak,
			long onHorizonDay) {
		String s = null;
		// A zero or negative duration returns null, so synthesizeStreakStrings drops that streak.
		if (streak == null || context == null || streak.getDuration() <= 0) {
			return s;
		}

		StringBuilder streakBuilder = new StringBuilder();

		Calendar selectedDay = Calendar.getInstance();
		selectedDay.setTimeInMillis(onHorizonDay);

		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(System.currentTimeMillis());

		// Prefix choice: not longest and not first gives achieved; not longest and first gives
		// first achieved; longest and not first gives longest achieved; longest and first adds no
		// prefix, so the text starts with a space.
		if (!isLongest) {
			if (!isFirstStreak) {
				streakBuilder.append(context
						.getString(R.string.streak_common_achieved));
			} else {
				streakBuilder.append(context
						.getString(R.string.streak_common_first_achieved));
			}
		} else {
			if (!isFirstStreak) {
				streakBuilder.append(context
						.getString(R.string.streak_common_longest_achieved));
			}
		}
		String name = streak.getName();
		String commonStr = null;
		if (name.endsWith(SensorFeature.STEPS.name())) {
			// The count shown is one more than the stored duration; for example, a duration of 3
			// is shown as 4.
			commonStr = context.getString(R.string.streak_steps_common,
					streak.getDuration() + 1);
		} else if (name.endsWith(SensorFeature.CAL.name())) {
			commonStr = context.getString(R.string.streak_cals_common,
					streak.getDuration() + 1);
		} else if (name.endsWith(SensorFeature.HM.name())) {
			commonStr = context.getString(R.string.streak_ha_common,
					streak.getDuration() + 1);
		} else {
			return s;
		}
		streakBuilder.append(" ");
		streakBuilder.append(commonStr);

		s = streakBuilder.toString();

		return s;
	}
}
