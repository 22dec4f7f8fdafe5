/*
 * Shows the chosen workout's summary: where it takes place, the goal icon and the formatted goal
 * target. Tapping the title starts the workout through the hosting setup activity. For outdoor
 * workouts (location 1) with location permission, onResume either shows a one-time explanation
 * panel or calls initGpsLoc. initGpsLoc starts a 240-second countdown and registers this fragment
 * as the connected callback of a GPSLocationListener. A fix arrives through onGPSConnected, which
 * stops the listener and timer and starts the breathing animation on the start icon. Each
 * countdown that expires without a fix raises a retry count; the third one switches to the no-GPS
 * state.
 */
package com.motorola.omni.fitness.ui;

import android.app.Fragment;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.wearable.R;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.omni.SettingsManager;
import com.motorola.omni.Utils;
import com.motorola.omni.fitness.GPSLocationListener;
import com.motorola.omni.fitness.GpsLocationUtils;
import com.motorola.omni.fitness.WorkoutSessionUtils;

/**
 * Fragment showing the summary of the workout setup and, for tracked
 * workouts, waiting for a GPS fix before the workout can be started.
 */

public class WorkoutSetupConfirmFragment extends Fragment implements
        GPSLocationListener.GPSConnectedCallbackListener {

    private static final String TAG = WorkoutSetupConfirmFragment.class.getSimpleName();

    private View mWorkoutConfirmLayout;
    private View mGPSDialogLayout;
    private TextView mTitle;
    private TextView mGpsDialogText;
    private RelativeLayout mTitleContainer;
    private ImageView mStartRunIcon;
    private ImageView mGpsBtnContainer;
    private TextView mWorkoutTypeTitle;
    private ImageView mWorkoutTypeIcon;
    private TextView mGoalValue;
    private ImageView mGpsAnimation;
    private ImageView mGoalIcon;
    private AnimationDrawable mStartRunAnim;

    private GpsCountdownTimer mGpsCountdownTimer;

    /**
     * The three -1 values mean "not loaded yet"; refreshText fills them from the activity's
     * workout settings.
     */
    private int mWorkoutType = -1;
    private int mWorkoutGoalType = -1;
    private int mWorkoutGoalTarget = -1;
    private GPSLocationListener mGPSLocationListener;
    /**
     * Counts countdowns that expired without a fix; once it reaches 3, initGpsLoc and the timer's
     * onFinish stop searching.
     */
    private int mRetryGpsCount = 0;

    /**
     * Passed to stopLocListener in onDestroy; the title click sets it to false before starting the
     * workout.
     */
    private boolean mStopLocation = true;
    /**
     * Copied from the workout settings in refreshText; the value 1 selects the GPS path throughout
     * this class.
     */
    private int mLocation;
    private boolean mLocationFound = false;
    /**
     * Time the view was created, used as the start point for the latch time reported in
     * onGPSConnected.
     */
    private long mStrTime;
    private boolean mImperialUnits;
    /**
     * Set after showLocationDialogs has run, so a later resume goes straight to initGpsLoc; reset
     * in onDestroy.
     */
    private boolean mIsTipShown = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.workout_setup_confirm_fragment, container, false);
        // Recorded before initUi so the latch time covers the whole search, e.g. a fix 5000 ms
        // after creation reports 5000.
        mStrTime = System.currentTimeMillis();
        view = initUi(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without permission or for indoor workouts no search happens and the start icon animates
        // at once. When Utils.hasGps is false, the explanation panel is tried only on the first
        // resume.
        if (mLocation == 1 && Utils.hasLocationPermission(getActivity())) {
            if (!Utils.hasGps(getActivity().getApplicationContext())) {
                if (!mIsTipShown) {
                    showLocationDialogs();
                } else {
                    initGpsLoc();
                }
            } else {
                initGpsLoc();
            }
        } else {
            startBreather();
        }
    }

    private void initGpsLoc() {
        if (Utils.hasLocationPermission(getActivity())) {
            if (!mLocationFound) {
                // Stops at three expired countdowns, matching the limit checked in the timer's
                // onFinish.
                if (mRetryGpsCount < 3) {
                    startAnimation();
                    ((WorkoutBaseActivity) getActivity()).keepScreenOn(720000);

                    // The timer is created once and reused across retries; onFinish restarts the
                    // same instance.
                    if (mGpsCountdownTimer == null) {
                        mGpsCountdownTimer = new GpsCountdownTimer(240000L, 1000L);
                        mGpsCountdownTimer.start();
                    }
                    if (mGPSLocationListener == null) {
                        // Fetched only when no listener is held, so repeated calls from onResume
                        // or the retry button don't register twice.
                        mGPSLocationListener = GPSLocationListener.getInstance(true, getActivity().getApplicationContext());
                        if (mGPSLocationListener != null) {
                            mGPSLocationListener.setGPSConnectedListener(this);
                        }
                    }
                } else {
                    showNoLocationService();
                }
            } else {
                // When a fix was already found, a later resume only restores the found state and
                // starts the start-icon animation.
                mWorkoutTypeIcon.setImageResource(R.drawable.ic_location_gps);
                mWorkoutTypeTitle.setText(R.string.gps_found);
                startBreather();
            }
        }
    }

    private View initUi(View view) {
        // Computed before refreshText because getGoalTarget uses it to choose miles or kilometres.
        mImperialUnits = !SettingsManager.getInstance().isMetricSystem(getActivity());
        mTitle = (TextView) view.findViewById(R.id.title);
        mGpsDialogText = (TextView) view.findViewById(R.id.gps_dialog_text);
        mWorkoutConfirmLayout = view.findViewById(R.id.workout_confirm_layout);
        mGPSDialogLayout = view.findViewById(R.id.gps_dialog_layout);
        mTitleContainer = (RelativeLayout) view.findViewById(R.id.title_container);
        mStartRunIcon = (ImageView) view.findViewById(R.id.start_run_icon);
        // startBreather casts this background to AnimationDrawable, so the drawable must be a
        // frame animation.
        mStartRunIcon.setBackgroundResource(R.drawable.start_run_breather);
        mGpsBtnContainer = (ImageView) view.findViewById(R.id.dialog_btn);
        mWorkoutTypeTitle = (TextView) view.findViewById(R.id.workout_type_title);
        mGoalValue = (TextView) view.findViewById(R.id.goal_value);
        mWorkoutTypeIcon = (ImageView) view.findViewById(R.id.gps_icon);
        mGpsAnimation = (ImageView) view.findViewById(R.id.gps_countdown);
        mGoalIcon = (ImageView) view.findViewById(R.id.goal_icon);

        refreshText();

        mTitleContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final WorkoutSetupActivity parent = (WorkoutSetupActivity) getActivity();
                // Cleared before starting the workout so onDestroy releases the listener with
                // stopNow false.
                mStopLocation = false;
                if (parent != null) {
                    parent.startWorkout();
                }
            }
        });

        mGpsBtnContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The retry button hides the explanation panel, shows the summary again and
                // resumes the search. An existing timer and listener are kept as they are.
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                mWorkoutConfirmLayout.setVisibility(View.VISIBLE);
                mGPSDialogLayout.setVisibility(View.GONE);
                initGpsLoc();
            }
        });
        return view;
    }

    private void showLocationDialogs() {
        // Picks the first matching reason to show in the panel: phone not connected, location
        // setting 0, or location setting 1 or 2. For any other setting it starts the GPS search
        // directly.
        final WorkoutSetupActivity activity = (WorkoutSetupActivity) getActivity();
        if (!activity.isPhoneConnected()) {
            mGpsDialogText.setText(R.string.gps_dialog_no_phone);
            mGPSDialogLayout.setVisibility(View.VISIBLE);
            mWorkoutConfirmLayout.setVisibility(View.GONE);
        } else if (GpsLocationUtils.getInstance().getLocSetting() == 0) {
            mGpsDialogText.setText(R.string.gps_dialog_location_off);
            mGPSDialogLayout.setVisibility(View.VISIBLE);
            mWorkoutConfirmLayout.setVisibility(View.GONE);
        } else if (GpsLocationUtils.getInstance().getLocSetting() == 1
                || GpsLocationUtils.getInstance().getLocSetting() == 2) {
            mGpsDialogText.setText(R.string.gps_dialog_location_mode);
            mGPSDialogLayout.setVisibility(View.VISIBLE);
            mWorkoutConfirmLayout.setVisibility(View.GONE);
        } else {
            initGpsLoc();
        }
        // Marked shown in every branch, including the one that went straight to initGpsLoc.
        mIsTipShown = true;
    }

    public void refreshText() {
        // Does nothing while detached; otherwise reads type, goal and location from the activity's
        // shared settings.
        WorkoutSetupActivity parent = (WorkoutSetupActivity) getActivity();

        if (parent != null) {
            mWorkoutType = parent.mWorkoutSettings.getType();
            mWorkoutGoalType = parent.mWorkoutSettings.getGoalType();
            mWorkoutGoalTarget = parent.mWorkoutSettings.getGoalTarget();
            String goal_target = getGoalTarget(mWorkoutGoalType, mWorkoutGoalTarget);

            mLocation = parent.mWorkoutSettings.getLocation();

            if (mLocation == 1) {
                // With permission the title shows the searching text and the countdown fade starts
                // even before onResume runs.
                if (Utils.hasLocationPermission(parent)) {
                    mWorkoutTypeTitle.setText(R.string.gps_searching);
                    mWorkoutTypeIcon.setImageResource(R.drawable.ic_location_gps);
                    startAnimation();
                } else {
                    mWorkoutTypeIcon.setImageResource(R.drawable.ic_location_no_permission);
                    mWorkoutTypeTitle.setText(R.string.location_outdoor_no_gps);
                }
            } else {
                mWorkoutTypeTitle.setText(R.string.location_indoor);
                mWorkoutTypeIcon.setImageResource(R.drawable.ic_location_indoor);
            }

            // Goal types 0 to 3 mean none, time, distance and calories. Any other value leaves the
            // goal views as inflated.
            switch (mWorkoutGoalType) {
                case 0:
                    mGoalIcon.setImageResource(R.drawable.ic_goal_none);
                    mGoalValue.setText(getString(R.string.workout_goal_none));
                    break;
                case 1:
                    mGoalIcon.setImageResource(R.drawable.ic_goal_time);
                    mGoalValue.setText(getString(R.string.workout_goal_value, (String) goal_target));
                    break;
                case 2:
                    mGoalIcon.setImageResource(R.drawable.ic_goal_distance);
                    mGoalValue.setText(getString(R.string.workout_goal_value, (String) goal_target));
                    break;
                case 3:
                    mGoalIcon.setImageResource(R.drawable.ic_goal_calories);
                    mGoalValue.setText(getString(R.string.workout_goal_value, (String) goal_target));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns null for goal types other than 1 to 3, and for distance while detached. For calories
     * a target of 300 becomes "300" plus a space and the calorie unit string.
     */
    private String getGoalTarget(int mWorkoutGoalType, int mWorkoutGoalTarget) {
        String goal_target = null;
        switch (mWorkoutGoalType) {
            case 1:
                goal_target = WorkoutSessionUtils.generateStartScreenDurationString(mWorkoutGoalTarget, true, getActivity());
                break;
            case 2:
                if (getActivity() == null) {
                    break;
                }
                goal_target = WorkoutSessionUtils.generateDistanceString(getActivity(), mWorkoutGoalTarget, mImperialUnits);
                // The unit suffix follows mImperialUnits, the same flag passed to
                // generateDistanceString for the number.
                goal_target = goal_target + " " + getString(mImperialUnits ? R.string.unit_distance_mi :
                        R.string.unit_distance_km);
                break;
            case 3:
                goal_target = String.valueOf(mWorkoutGoalTarget);
                goal_target = goal_target + " " + getString(R.string.unit_cal);
                break;
            default:
                break;
        }
        return goal_target;
    }

    @Override
    public void onStop() {
        // The fade animation only runs on the GPS path; the start-icon animation is stopped in
        // every case.
        if (mLocation == 1 && Utils.hasLocationPermission(getActivity())) {
            stopAnimation();
        }
        stopBreather();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (mLocation == 1 && Utils.hasLocationPermission(getActivity())) {
            // Releases the listener with the flag the title click may have cleared. The screen
            // flag is reset only when a countdown was still running.
            stopLocListener(mStopLocation);
            if (mGpsCountdownTimer != null) {
                mGpsCountdownTimer.cancel();
                mGpsCountdownTimer = null;
                setScreenFlagOff();
            }
            mIsTipShown = false;
        }
        super.onDestroy();
    }


    @Override
    public void onGPSConnected() {
        // The listener can call this after the fragment detaches, so the null parent check guards
        // all the work.
        WorkoutSetupActivity parent = (WorkoutSetupActivity) getActivity();
        if (parent != null) {
            parent.setLatchTime((System.currentTimeMillis() - mStrTime));
            GPSLocationListener listener = mGPSLocationListener;
            if (listener != null) {
                int isGpsFromWatchorPhone = listener.getisGpsFromWatchorPhone();
                parent.setGpsFromWatchorPhone(isGpsFromWatchorPhone);
            }
            // The listener is released before the UI update is posted, so no second fix callback
            // reaches this fragment.
            stopLocListener(false);
            // View and timer changes are posted to the activity's UI thread. Marking
            // mLocationFound there makes a later initGpsLoc show the found state instead of
            // searching.
            parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLocationFound = true;
                    if (mGpsCountdownTimer != null) {
                        mGpsCountdownTimer.cancel();
                        mGpsCountdownTimer = null;
                    }
                    stopAnimation();
                    setScreenFlagOff();
                    startBreather();
                    mWorkoutTypeTitle.setText(R.string.gps_found);
                }
            });
        }
    }

    /**
     * Final no-GPS state: timer, both animations and listener are stopped, and the title shows the
     * no-GPS text.
     */
    private void showNoLocationService() {
        if (mGpsCountdownTimer != null) {
            mGpsCountdownTimer.cancel();
            mGpsCountdownTimer = null;
        }
        stopAnimation();
        stopBreather();
        stopLocListener(true);
        setScreenFlagOff();
        mWorkoutTypeIcon.setImageResource(R.drawable.ic_location_no_permission);
        mWorkoutTypeTitle.setText(R.string.location_outdoor_no_gps);
    }

    /**
     * Detaches this fragment as the callback and drops the reference, so repeated calls do nothing
     * until initGpsLoc fetches a listener again.
     */
    private synchronized void stopLocListener(boolean stopNow) {
        if (mGPSLocationListener != null) {
            mGPSLocationListener.stopGpsAcquisition(stopNow);
            mGPSLocationListener.setGPSConnectedListener(null);
            mGPSLocationListener = null;
        }
    }

    public void startAnimation() {
        mGpsAnimation.setVisibility(View.VISIBLE);
        Animation alphaUp = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_up);
        mGpsAnimation.startAnimation(alphaUp);
    }

    public void stopAnimation() {
        mGpsAnimation.clearAnimation();
        mGpsAnimation.setVisibility(View.GONE);
    }

    /**
     * Caches the AnimationDrawable from the icon background and starts it only if it is not
     * already running.
     */
    public void startBreather() {
        if (mStartRunAnim == null) {
            mStartRunAnim = ((AnimationDrawable) mStartRunIcon.getBackground());
        }
        if (mStartRunAnim != null && !mStartRunAnim.isRunning()) {
            mStartRunAnim.start();
        }
    }

    public void stopBreather() {
        // The cache is cleared only when the animation was running, so the next start reads the
        // background again.
        if (mStartRunAnim != null && mStartRunAnim.isRunning()) {
            mStartRunAnim.stop();
            mStartRunAnim = null;
        }
    }

    /**
     * Counterpart of the timed keepScreenOn in initGpsLoc. Called when the search ends by fix, by
     * giving up, or on destroy with a live timer.
     */
    private void setScreenFlagOff() {
        ((WorkoutBaseActivity) getActivity()).keepScreenOn();
    }

    /**
     * Ticks every second (1000 ms) to show the remaining search time in the title.
     */
    private class GpsCountdownTimer extends CountDownTimer {
        public GpsCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (getActivity() != null) {
                mWorkoutTypeTitle.setText(getString(R.string.gps_searching_countdown,
                        (String) WorkoutSessionUtils.generateDurationString(millisUntilFinished, false, getActivity())));
            }
        }

        @Override
        public void onFinish() {
            // A fix cancels the timer, so this runs only after a full countdown without one.
            if (!mLocationFound) {
                mRetryGpsCount++;
                if (mRetryGpsCount >= 3) {
                    showNoLocationService();
                } else {
                    if (getActivity() != null) {
                        mGpsDialogText.setText(R.string.gps_dialog_not_found);
                        mGPSDialogLayout.setVisibility(View.VISIBLE);
                        mWorkoutConfirmLayout.setVisibility(View.GONE);
                        stopAnimation();
                    }
                }
                // After the first or second expiry the same timer restarts while the retry panel
                // is shown. After the third, showNoLocationService has already cleared the timer,
                // so nothing restarts.
                if (mGpsCountdownTimer != null) {
                    mGpsCountdownTimer.start();
                }
            }
        }
    }
}
