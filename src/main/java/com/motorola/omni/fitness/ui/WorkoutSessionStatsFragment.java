/*
 * Drives a workout page that shows the wall-clock time, elapsed duration, distance and pace in a
 * four-way circular layout, with a progress bar and overage indicator when the session has a goal.
 * onCreateView reads the units and session settings, decides whether to use the GPS listener, and
 * binds the views. After that, refreshUi re-reads the current session from WorkoutActivity on
 * every call and rewrites the texts and the goal progress. enterAmbientView and exitAmbientView
 * swap drawables, text styles and anti-aliasing between two looks. GPS lost and acquired callbacks
 * hide or show the GPS icon, and each view change runs on the UI thread.
 */
package com.motorola.omni.fitness.ui;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.motorola.omni.R;
import com.motorola.omni.SettingsManager;
import com.motorola.omni.Utils;
import com.motorola.omni.fitness.GPSLocationListener;
import com.motorola.omni.fitness.WorkoutSession;
import com.motorola.omni.fitness.WorkoutSessionUtils;
import com.motorola.omni.fitness.WorkoutSettings;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WorkoutSessionStatsFragment extends WorkoutSessionFragment implements GPSLocationListener.GPSLostCallbackListener {
    private static final String TAG = WorkoutSessionStatsFragment.class.getSimpleName();

    private final boolean SHOW_HR = false;
    private final boolean DEBUG = false;

    private TextView mDistance;
    private TextView mPace;
    private TextView mDuration;
    private ImageView mOverageIndicator;
    private ProgressBar mProgress;

    private TextView mStatsTitle;
    private TextView mDurationTitle;
    private TextView mDistanceTitle;
    private TextView mPaceTitle;

    private View mMainLayout;
    private ImageView mGpsIcon;

    /**
     * True when the settings are not metric. It is read only in onCreateView, so a units change
     * shows up only when the view is created again.
     */
    private boolean mImperialUnits;
    /**
     * Null unless location tracking is on and permission is held. onResume and onDestroy check it
     * before registering or clearing the callback.
     */
    private GPSLocationListener mGPSListener;

    /**
     * Turns how far progress exceeds the target into degrees: each full target's worth of overage
     * is one turn. Example: current 1200, total 1000 gives overage 200 and fraction 0.2, so 72
     * degrees. Current at or below total gives 0, and 2500 of 1000 gives 540.
     */
    private static float calculateOverageRotation(int current, int total) {
        int overage = current - total;
        if (overage < 0) {
            return 0f;
        }

        // The cast to float comes before the division. Integer division would give 0 for any
        // overage smaller than the total.
        float fraction = (float)overage / total;
        return 360 * fraction;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_workout_session_stats_fragment, container, false);
        mImperialUnits = !SettingsManager.getInstance().isMetricSystem(getActivity());
        WorkoutActivity activity = (WorkoutActivity) getActivity();
        WorkoutSession session = activity.getCurrentSession();
        WorkoutSettings settings = session.getSettings();

        if (activity != null) {
            // The listener is taken from GPSLocationListener only when the location setting equals
            // 1 and location permission is granted. Otherwise it stays null and no GPS callbacks
            // are registered.
            if (settings.getLocation() != 1
                    || !Utils.hasLocationPermission(getActivity())) {
                mGPSListener = null;
            } else {
                mGPSListener = GPSLocationListener.getInstance(false, activity.getApplicationContext());
            }
        }

        // goal type 0 means no goal
        if (settings.getGoalType() != 0) {
            // The progress bar is bound only when a goal is set. Otherwise mProgress stays null,
            // and updateGoalProgress and both ambient methods skip it. Its max is the goal target,
            // so progress values are in the same units as that target.
            mProgress = (ProgressBar) root.findViewById(R.id.progressbar);
            mProgress.setMax(settings.getGoalTarget());
        }

        mStatsTitle = (TextView) root.findViewById(R.id.title_stats);
        mGpsIcon = (ImageView) root.findViewById(R.id.gps_icon);
        mDistance = (TextView) root.findViewById(R.id.main_data);
        mDistanceTitle = (TextView) root.findViewById(R.id.main_title);
        mDuration = (TextView) root.findViewById(R.id.sec_data);
        mDurationTitle = (TextView) root.findViewById(R.id.sec_title);
        mPace = (TextView) root.findViewById(R.id.third_data);
        mPaceTitle = (TextView) root.findViewById(R.id.third_title);
        mMainLayout = root.findViewById(R.id.circle);
        mOverageIndicator = (ImageView) root.findViewById(R.id.overage);

        // Sets the non-ambient background. This must come after mMainLayout is bound above,
        // because updateBackground writes to it.
        updateBackground(false);

        // The overage indicator starts hidden. Only setOverage makes it visible, once progress
        // passes the goal.
        hideOverageBar();

        refreshUi();

        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        // Replaces the locale's AM/PM markers with the app's long strings, so the "aa" pattern of
        // mSimpleAMPMFormat outputs those instead.
        symbols.setAmPmStrings(new String[]{getString(R.string.am_long), getString(R.string.pm_long)});
        mSimpleAMPMFormat.setDateFormatSymbols(symbols);

        return root;
    }

    /**
     * Chooses one of four backgrounds from two inputs: ambient or interactive, and whether the
     * goal type is positive. If the activity is gone, it does nothing.
     */
    private void updateBackground(boolean ambient) {
        WorkoutActivity activity = (WorkoutActivity) getActivity();
        if (activity != null) {
            WorkoutSession workoutSession = activity.getCurrentSession();
            if (ambient) {
                if (workoutSession.getSettings().getGoalType() > 0) {
                    mMainLayout.setBackgroundResource(R.drawable.four_way_circle_w_bg_amb_goal);
                } else {
                    mMainLayout.setBackgroundResource(R.drawable.four_way_circle_w_bg_amb);
                }
            } else {
                if (workoutSession.getSettings().getGoalType() > 0) {
                    mMainLayout.setBackgroundResource(R.drawable.four_way_circle_w_bg_int_goal);
                } else {
                    mMainLayout.setBackgroundResource(R.drawable.four_way_circle_w_bg_int);
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Asks the activity for fresh data, then registers for GPS callbacks. The registration is
        // cleared in onDestroy, not on pause, so callbacks can still arrive while the fragment is
        // paused; they check getActivity for null.
        super.onResume();

        WorkoutActivity activity = (WorkoutActivity) getActivity();

        if (activity != null) {
            activity.requestDataUpdate();
            if (mGPSListener != null) {
                mGPSListener.setGPSLostCallbackListener(WorkoutSessionStatsFragment.this);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mGPSListener != null) {
            mGPSListener.setGPSLostCallbackListener(null);
        }
    }

    @Override
    public void refreshUi() {
        View root = getView();
        if (root != null) {
            udpateFourWayScreen();
            updateGoalProgress();
        }
    }

    @Override
    public void sessionStateChanged() {
    }

    /**
     * Reads the session fresh on each call, so it always shows the activity's current session. The
     * title shows the device clock, not session time.
     */
    private void udpateFourWayScreen() {
        WorkoutActivity activity = (WorkoutActivity) getActivity();

        if (activity != null) {
            WorkoutSession session = activity.getCurrentSession();
            updateTime();
            updateTimer(session.getCurrentDuration());
            updateDistance(session.getCurrentDistance());
            updatePace(session.getCurrentPace());
        }
    }

    /**
     * Picks one of three title strings by the size of the duration, with bands split at 3,600,000
     * and 36,000,000. For example, 5,000,000 falls in the middle band and selects timer_title_h.
     * The value text itself comes from WorkoutSessionUtils with the same duration.
     */
    private void updateTimer(long duration) {
        if (duration >= 36000000) {
            mDurationTitle.setText(getString(R.string.timer_title_hh));
        } else if (duration >= 3600000) {
            mDurationTitle.setText(getString(R.string.timer_title_h));
        } else {
            mDurationTitle.setText(getString(R.string.timer_title));
        }

        mDuration.setText(WorkoutSessionUtils.generateDurationString(duration, false, null));
    }

    private void updateDistance(int distance) {
        if (getActivity() != null) {
            // The title follows the same units flag that is passed to generateDistanceString, so
            // the label and value always agree.
            mDistanceTitle.setText(mImperialUnits ? R.string.distance_title_imp : R.string.distance_title_met);
            mDistance.setText(
                    WorkoutSessionUtils.generateDistanceString(
                            getActivity().getApplicationContext(),
                            distance,
                            mImperialUnits));
        }
    }

    private void updatePace(int pace) {
        String paceString =
                WorkoutSessionUtils.generatePaceString(
                        pace,
                        mImperialUnits);

        // generatePaceString returns null when it cannot produce a pace. In that case the no_pace
        // placeholder is shown.
        mPace.setText(paceString == null ? getString(R.string.no_pace) : paceString);
        mPaceTitle.setText(
                getString(R.string.pace_title));
    }

    /**
     * Runs only when a progress bar exists, so only when there is a goal. The bar is set to the
     * current measure that matches the goal type. When the current value is strictly past the
     * target, the overage indicator is shown and rotated. A value exactly at the target leaves it
     * hidden, and once shown it is not hidden again here.
     */
    private void updateGoalProgress() {
        if (mProgress != null) {
            WorkoutActivity activity = (WorkoutActivity) getActivity();
            if (activity != null) {
                WorkoutSession workoutSession = activity.getCurrentSession();
                int goalType = workoutSession.getSettings().getGoalType();
                int goalTarget = workoutSession.getSettings().getGoalTarget();

                switch (goalType) {
                    case 1: { // time goal
                        // The long duration is narrowed to int because ProgressBar works with int
                        // progress and max values.
                        mProgress.setProgress((int) workoutSession.getCurrentDuration());

                        int remainingGoal = goalTarget - (int) workoutSession.getCurrentDuration();

                        // Worked example: target 5000 and duration 5500 give a remaining goal of
                        // -500, so setOverage(5500, 5000) rotates the indicator by 36 degrees.
                        if (remainingGoal < 0) {
                            setOverage((int) workoutSession.getCurrentDuration(), goalTarget);
                        }

                        // The lock icon on the goal's value is redrawn on every refresh to match
                        // the current ambient state. This mirrors what enterAmbientView and
                        // exitAmbientView set.
                        if (activity.isAmbient()) {
                            mDuration.setCompoundDrawablesWithIntrinsicBounds(
                                    getResources().getDrawable(R.drawable.lock_icon),
                                    null,
                                    null,
                                    null);
                        } else {
                            mDuration.setCompoundDrawablesWithIntrinsicBounds(
                                    getResources().getDrawable(R.drawable.lock_icon_white),
                                    null,
                                    null,
                                    null);
                        }

                    } break;
                    case 2: { // distance goal
                        mProgress.setProgress(workoutSession.getCurrentDistance());

                        int remainingGoal = goalTarget - workoutSession.getCurrentDistance();

                        if (remainingGoal < 0) {
                            setOverage(workoutSession.getCurrentDistance(), goalTarget);
                        }

                        if (activity.isAmbient()) {
                            mDistance.setCompoundDrawablesWithIntrinsicBounds(
                                    getResources().getDrawable(R.drawable.lock_icon),
                                    null,
                                    null,
                                    null);
                        } else {
                            mDistance.setCompoundDrawablesWithIntrinsicBounds(
                                    getResources().getDrawable(R.drawable.lock_icon_white),
                                    null,
                                    null,
                                    null);
                        }

                    } break;
                    case 3: { // calorie goal
                        // A calorie goal only drives the bar and the overage indicator. No value
                        // field gets a lock icon.
                        mProgress.setProgress(workoutSession.getCurrentTotalCalories());

                        int remainingGoal = goalTarget - workoutSession.getCurrentTotalCalories();

                        if (remainingGoal < 0) {
                            setOverage(workoutSession.getCurrentTotalCalories(), goalTarget);
                        }

                    }
                    break;
                }
            }
        }
    }

    private void hideOverageBar() {
        if (mOverageIndicator != null) {
            mOverageIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Visibility is set only when it changes. The rotation is applied on every call, so the
     * indicator keeps following the latest progress.
     */
    protected void setOverage(int progressValue, int goalTarget) {
        float rotation = calculateOverageRotation(progressValue, goalTarget);

        if (mOverageIndicator != null) {
            if (mOverageIndicator.getVisibility() != View.VISIBLE) {
                mOverageIndicator.setVisibility(View.VISIBLE);
            }

            mOverageIndicator.setRotation(rotation);
        }
    }

    /**
     * Created with the default locale when the fragment is built. Its AM/PM symbols are replaced
     * in onCreateView.
     */
    SimpleDateFormat mSimpleAMPMFormat = new SimpleDateFormat("aa");

    private void updateTime() {
        Date date = new Date();
        // Formats the current time with the system's 12- or 24-hour setting for this context.
        mStatsTitle.setText(DateFormat.getTimeFormat(getActivity()).format(date));
    }

    /**
     * Switches to the ambient look in one step: a dark progress drawable, a black multiply filter
     * on the overage indicator, the ambient GPS icon and background, and ambient title styles.
     * Anti-aliasing is turned off after each setTextAppearance call, so the style does not
     * override it.
     */
    @Override
    public void enterAmbientView() {
        WorkoutActivity activity = (WorkoutActivity) getActivity();
        if (activity != null) {
            if (mProgress != null) {
                mProgress
                        .setProgressDrawable(
                                getResources().getDrawable(
                                        R.drawable.progress_horizontal_holo_dark));
            }
            if (mOverageIndicator != null) {
                mOverageIndicator
                        .setColorFilter(
                                new PorterDuffColorFilter(
                                        getResources().getColor(
                                                android.R.color.black),
                                        PorterDuff.Mode.MULTIPLY));
            }
            if (mGpsIcon != null) {
                mGpsIcon.setImageResource(R.drawable.gps_indicator_bg_amb);
            }

            updateBackground(true);

            mStatsTitle.setTextAppearance(getActivity(), R.style.stats_titles_amb);
            mStatsTitle.getPaint().setAntiAlias(false);

            mDurationTitle.setTextAppearance(getActivity(), R.style.stats_subtitles_amb);
            mDurationTitle.getPaint().setAntiAlias(false);

            mDistanceTitle.setTextAppearance(getActivity(), R.style.stats_subtitles_amb);
            mDistanceTitle.getPaint().setAntiAlias(false);

            mPaceTitle.setTextAppearance(getActivity(), R.style.stats_subtitles_amb);
            mPaceTitle.getPaint().setAntiAlias(false);

            if (activity != null) {
                int goalType = activity.getCurrentSession().getSettings().getGoalType();

                // Only time goals (1) and distance goals (2) carry a lock icon, and it switches to
                // the ambient drawable here.
                switch (goalType) {
                    case 2: {
                        mDistance.setCompoundDrawablesWithIntrinsicBounds(
                                getResources().getDrawable(R.drawable.lock_icon),
                                null,
                                null,
                                null);
                    } break;

                    case 1: {
                        mDuration.setCompoundDrawablesWithIntrinsicBounds(
                                getResources().getDrawable(R.drawable.lock_icon),
                                null,
                                null,
                                null);
                    } break;
                }
            }
        }
    }


    @Override
    public void exitAmbientView() {
        WorkoutActivity activity = (WorkoutActivity) getActivity();
        if (activity != null) {
            if (mProgress != null) {
                mProgress
                        .setProgressDrawable(
                                getResources().getDrawable(
                                        R.drawable.progress_custom));
            }
            if (mOverageIndicator != null) {
                mOverageIndicator
                        .setColorFilter(
                                new PorterDuffColorFilter(
                                        getResources().getColor(
                                                android.R.color.white),
                                        PorterDuff.Mode.MULTIPLY));
            }
            if (mGpsIcon != null) {
                mGpsIcon.setImageResource(R.drawable.gps_indicator_bg);
            }

            updateBackground(false);

            mStatsTitle.setTextAppearance(getActivity(), R.style.stats_titles);
            mStatsTitle.getPaint().setAntiAlias(true);

            mDurationTitle.setTextAppearance(getActivity(), R.style.stats_subtitles);
            mDurationTitle.getPaint().setAntiAlias(true);

            mDistanceTitle.setTextAppearance(getActivity(), R.style.stats_subtitles);
            mDistanceTitle.getPaint().setAntiAlias(true);

            mPaceTitle.setTextAppearance(getActivity(), R.style.stats_subtitles);
            mPaceTitle.getPaint().setAntiAlias(true);

            if (activity != null) {
                int goalType = activity.getCurrentSession().getSettings().getGoalType();

                switch (goalType) {
                    case 2: {
                        mDistance.setCompoundDrawablesWithIntrinsicBounds(
                                getResources().getDrawable(R.drawable.lock_icon_white),
                                null,
                                null,
                                null);
                    } break;

                    case 1: {
                        mDuration.setCompoundDrawablesWithIntrinsicBounds(
                                getResources().getDrawable(R.drawable.lock_icon_white),
                                null,
                                null,
                                null);
                    } break;
                }
            }
        }
    }

    @Override
    public void onPageFocus() {
    }

    @Override
    public void onGPSLost() {
        WorkoutActivity activity = (WorkoutActivity) getActivity();

        if (activity != null) {
            activity.incrementGpsDpCount();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mGpsIcon != null
                            && mGpsIcon.getVisibility() == View.VISIBLE) {
                        mGpsIcon.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public void onGPSAcquired() {
        WorkoutActivity activity = (WorkoutActivity) getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mGpsIcon != null
                            && mGpsIcon.getVisibility() != View.VISIBLE) {
                        mGpsIcon.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

}
