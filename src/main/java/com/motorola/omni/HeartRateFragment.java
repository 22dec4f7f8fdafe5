/*
 * Shows heart rate sensor readings as a number and a rotating gauge needle, with a staged loading
 * animation, a rescan fallback and a one-time tutorial. onResume either starts the tutorial, whose
 * TutorialRunnable steps end by calling resume, or calls resume directly; resume registers for
 * TYPE_HEART_RATE events, starts the loading ring and arms the loading timeout. In one-shot mode
 * displayHR shows a reading and then stops the sensor; in continuous mode readings are buffered
 * and displayHRContinuous redraws them once per second. TimeOutHandler advances the loading state
 * and runs delayed UI steps, and the static sLastHeartRate is shared by both display paths and
 * outlives the fragment. onStart must run before resume, since onStop discards the handler that
 * resume and the timeouts use.
 */
package com.motorola.omni;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.motorola.omni.analytics.CheckinManager;

import java.lang.ref.WeakReference;

/**
 * Listens for sensor events and for taps on the rescan button and the reading container,
 * registering itself for both in onStart.
 */
public class HeartRateFragment extends Fragment implements SensorEventListener, View.OnClickListener {

    private static final String LOGTAG = HeartRateFragment.class.getSimpleName();

    /**
     * Message codes handled by TimeOutHandler: loading stage timeout, end of the unloading ring
     * animation, and hiding the reading container after the rescan screen appears.
     */
    private static final int MSG_LOADING_TIMEOUT = 1001;
    private static final int MSG_LOADING_COMPLETED = 1002;
    private static final int MSG_RESCAN_TIMEOUT = 1003;

    /**
     * Second loading stage; together with the 2244 ms first stage, a reading has about 22244 ms
     * after resume before the rescan screen is shown.
     */
    private static final long DELAYED_LOADING_TIMEOUT = 20000L;
    private static final long INIT_LOADING_TIMEOUT = 2244L;
    /**
     * Delay after starting the unloading ring before MSG_LOADING_COMPLETED hides it and slides in
     * the reading.
     */
    private static final long LOADING_COMPLETE_ANIMATION_MS = 198L;
    /**
     * Delay after the rescan screen fades in before the reading container is hidden.
     */
    private static final long RESCAN_TIMEOUT_MS = 600L;
    /**
     * The rescan prompt appears this long after a one-shot reading and is withdrawn at twice this,
     * 6000 ms.
     */
    private static final long RESCAN_PROMPT_DELAY_MS = 3000L;

    /**
     * Base angle for the needle; calculateHrRotation adds 1.5 degrees per bpm above 40, so 40 bpm
     * sits at 225 degrees and 100 bpm at 315.
     */
    private static final float GAUGE_INITIAL_ROTATION = 225;
    /**
     * Base angle for the range arcs in setProgressRanges and the tutorial, 90 degrees behind the
     * needle base.
     */
    private static final float GAUGE_LOW_ROTATION = 135;
    /**
     * Needle angle held while a loading ring animates.
     */
    private static final float LEFT_SIDE_ARC_ROTATION = 325.0F;

    // Heart rate range covered by the gauge and the span used for a full turn
    private static final int HR_GAUGE_MIN = 40;
    private static final int HR_GAUGE_MAX = 220;
    /**
     * A 240 bpm span maps to a full 360 degree turn; calculateHrRotation repeats the literals 40
     * and 240 rather than reading these fields.
     */
    private static final int HR_GAUGE_SPAN = 240;

    /**
     * Redraw period of the continuous display.
     */
    private static final int CONTINUOUS_SENSOR_READING_PERIOD_MS = 1000;
    /**
     * In continuous mode, keep-screen-on is cleared this long after the first accurate reading.
     */
    private static final int SCREEN_OFF_TIMEOUT_MS = 10000;

    /**
     * INITIAL_LOADING and DELAYED_LOADING are the two timeout stages; LOADED is set once a reading
     * is shown and also decides whether stopLoadingAnimation plays the unloading ring.
     */
    private enum LoadingState {
        INITIAL_LOADING,
        DELAYED_LOADING,
        LOADED
    }

    /**
     * Tutorial steps, advanced one per TutorialRunnable run in declaration order.
     */
    private enum TutorialState {
        START,
        INTRO,
        LOW,
        MEDIUM,
        HIGH,
        FINISH
    }

    /**
     * Reused by OmniAnimationUtils.startLoadingFillAnimation across tutorial segments and released
     * in onStop.
     */
    private ValueAnimator mLoadingBarAnimator;
    /**
     * Needle rotation animator; replaced on each gauge update and cancelled by
     * stopUpdateValueAnimation.
     */
    private ValueAnimator mUpdateValueAnimator;

    /**
     * Runs the continuous per-second redraw and the screen-off runnable; created in onStart and
     * cleared of callbacks in onStop.
     */
    private Handler mDisplayHandler = null;
    private Runnable mDisplayPerSecond;
    private Runnable mTurnScreenOff;
    /**
     * Created in onStart and set to null in onStop, so every method that posts to it must run
     * between the two.
     */
    private TimeOutHandler mTimeOutHandler = null;
    /**
     * Non-null while a tutorial is running, which keeps onResume from starting a second one;
     * onStop clears it, so an unfinished tutorial restarts from START.
     */
    private Handler mAnimationHandler = null;

    /**
     * Set by resume and cleared by pause, so repeated resume or pause calls do nothing.
     */
    private boolean mIsResumed = false;
    private LoadingState mLoadingState;
    private TutorialState mTutorialState;
    /**
     * Once the prompt has been shown, later one-shot readings do not schedule it again until
     * onStart resets this.
     */
    private boolean mRescanPromptShown = false;

    /**
     * Last sensor value taken by either display path, zeros included; being static, it is shared
     * across fragment instances.
     */
    private static int sLastHeartRate;

    /**
     * Continuous mode only: false until a medium or high accuracy reading starts the per-second
     * loop.
     */
    private boolean mFirstReadingFound = false;
    private boolean mShowContinuousHr = false;
    /**
     * Latest raw reading and accuracy, stored by onSensorChanged in continuous mode and read later
     * by displayHRContinuous.
     */
    private int mHeartRate;
    private int mHeartRateAccuracy;
    /**
     * Last value the continuous display actually showed; zero means none, otherwise onStop saves
     * and uploads it.
     */
    private int mLastDisplayedHeartRate;

    /**
     * Wall-clock time of resume, used to report how long the first successful reading took; pause
     * sets it back to 0.
     */
    private long mHrStartTime = 0;

    /**
     * Fragments are recreated through this no-argument constructor, so it only sets the initial
     * loading state.
     */
    public HeartRateFragment() {
        mLoadingState = LoadingState.INITIAL_LOADING;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_heart, container, false);

        // The arcs are laid out once when the view is built; showTutorial empties them and the
        // tutorial refills them.
        setProgressRanges(view);
        setLabelBounds(view);

        // Continuous mode is chosen only when both Utils.is360Gen2 and Utils.isEMRBuild return
        // true, and it stays fixed for this view.
        mShowContinuousHr = Utils.is360Gen2(getActivity().getApplicationContext()) && Utils.isEMRBuild(getActivity());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Null when onCreateView returned no view; then neither click listener is set.
        View rootView = getView();
        if (rootView != null) {
            rootView.findViewById(R.id.btnRescan).setOnClickListener(this);
            rootView.findViewById(R.id.hr_container).setOnClickListener(this);
        }

        // A new handler is needed on each start because onStop discards the previous one; resume,
        // reached later from onResume, depends on it.
        mTimeOutHandler = new TimeOutHandler(this);
        mDisplayHandler = new Handler();
        // Each start allows the rescan prompt to be shown once more.
        mRescanPromptShown = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without launch permissions neither the tutorial nor the sensor is started.
        if (!Utils.hasLaunchPermissions(getActivity())) {
            return;
        }

        // Display the Heart Rate Intro Tutorial
        if (!TutorialUtils.hasScreenBeenSeen(getActivity(), "hr_intro_seen")) {
            // A running tutorial is not restarted; its FINISH step calls resume itself.
            if (mAnimationHandler == null) {
                showTutorial();
            }
        } else {
            resume();
        }
    }

    private void resume() {
        // Guards against a second sensor registration and duplicate timeout messages when resume
        // is reached again while a measurement is running.
        if (mIsResumed) {
            return;
        }
        if (!Utils.hasLaunchPermissions(getActivity())) {
            return;
        }

        SensorManager sm = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // The listener stays registered until pause; one-shot mode calls pause after showing a
        // reading, continuous mode only from onStop or the final timeout.
        sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_HEART_RATE),
                SensorManager.SENSOR_DELAY_UI);

        // Each session restarts the two-stage timeout from its first stage.
        mLoadingState = LoadingState.INITIAL_LOADING;

        // Keep the Wake Lock until we receive the first reading if continuous HR is supported
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        startLoadingAnimation();
        // First stage timeout; TimeOutHandler either moves to the retry animation or, in the
        // second stage, gives up.
        mTimeOutHandler.sendEmptyMessageDelayed(MSG_LOADING_TIMEOUT, INIT_LOADING_TIMEOUT);

        mHrStartTime = System.currentTimeMillis();
        mIsResumed = true;

        if (mShowContinuousHr) {
            // A new session has to wait for its own first accurate reading
            mFirstReadingFound = false;

            // Redraws from the buffered reading and reposts itself every second until onStop
            // removes all callbacks from mDisplayHandler; it stops rescheduling once the fragment
            // is detached.
            mDisplayPerSecond = new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    displayHRContinuous();
                    mDisplayHandler.postDelayed(this, CONTINUOUS_SENSOR_READING_PERIOD_MS);
                }
            };

            // Lets the screen turn off again once readings are flowing; nothing is cleared if the
            // fragment has been detached.
            mTurnScreenOff = new Runnable() {
                @Override
                public void run() {
                    Activity a = getActivity();
                    if (a != null) {
                        a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            };
        }
    }

    private void pause() {
        pause(false);
    }

    /**
     * With animateOut true the unloading ring plays only if the state is not yet LOADED; otherwise
     * the ring is hidden at once.
     */
    private void pause(boolean animateOut) {
        if (!mIsResumed) {
            return;
        }

        // Only the loading timeout is cancelled; pending rescan prompt runnables and
        // MSG_LOADING_COMPLETED still run.
        mTimeOutHandler.removeMessages(MSG_LOADING_TIMEOUT);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        stopLoadingAnimation(animateOut);
        stopUpdateValueAnimation();

        SensorManager sm = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        sm.unregisterListener(this);

        mIsResumed = false;
        // Zero marks that no measurement is being timed.
        mHrStartTime = 0;
    }

    @Override
    public void onStop() {
        // Must come before the handler is discarded below, because pause removes messages from
        // mTimeOutHandler.
        pause();

        if (mShowContinuousHr) {
            // Stops the per-second loop and any pending screen-off runnable.
            mDisplayHandler.removeCallbacksAndMessages(null);

            // Record the HR when we stop for HR updates
            if (mLastDisplayedHeartRate != 0) {
                // Runs only when the continuous display has shown a value in this fragment
                // instance.
                saveHRInPrefs(mLastDisplayedHeartRate);
                GoogleFitUploadService.uploadOnDemandHRToGoogleFit(getActivity(), mLastDisplayedHeartRate);
            }
        }

        if (mAnimationHandler != null) {
            mAnimationHandler.removeCallbacksAndMessages(null);
            mAnimationHandler = null;
        }
        // Releases the tutorial fill animator through OmniAnimationUtils.cleanupAnimator.
        OmniAnimationUtils.cleanupAnimator(mLoadingBarAnimator);
        // Drops pending timeouts and posted runnables before the reference is discarded; onStart
        // builds a new handler.
        mTimeOutHandler.removeCallbacksAndMessages(null);
        mTimeOutHandler = null;

        super.onStop();
    }

    /**
     * Caps the four range labels at the width OmniAnimationUtils.getPercentPixelsWidth returns for
     * 0.5; a null view is ignored.
     */
    private void setLabelBounds(View view) {
        if (view != null) {
            int width = OmniAnimationUtils.getPercentPixelsWidth(getActivity(), 0.5F);
            TextView label = (TextView) view.findViewById(R.id.rest_text);
            label.setMaxWidth(width);
            TextView label2 = (TextView) view.findViewById(R.id.normal_text);
            label2.setMaxWidth(width);
            TextView label3 = (TextView) view.findViewById(R.id.low_label);
            label3.setMaxWidth(width);
            TextView label4 = (TextView) view.findViewById(R.id.high_label);
            label4.setMaxWidth(width);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.hardware.SensorEventListener#onSensorChanged(android.hardware
     * .SensorEvent)
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // The rate is truncated to an int, so 72.9 becomes 72; accuracy comes from each event, not
        // from onAccuracyChanged.
        int heartRate = (int) event.values[0];
        int accuracy = event.accuracy;

        if (mShowContinuousHr) {
            // Continuous mode only buffers the values; the per-second runnable reads them later.
            mHeartRate = heartRate;
            mHeartRateAccuracy = accuracy;
            if (!mFirstReadingFound) {
                // Display immediately until the first accurate reading starts the per-second updates
                displayHRContinuous();
            }
        } else {
            // One-shot mode acts on each event as it arrives.
            displayHR(heartRate);
        }
    }

    /**
     * Shows one one-shot reading: stops sensing, updates the text and needle, schedules the rescan
     * prompt and stores the value. With sLastHeartRate 72 and state LOADED, another 72 is skipped
     * but 75 is shown; a new instance still in INITIAL_LOADING shows 72 even though it matches the
     * static value.
     */
    private void displayHR(int hr) {
        final int heartRate = hr;
        // Zero readings, and repeats of the last value once loaded, are not shown. sLastHeartRate is static, so
        // it outlives this fragment instance. A zero reading still resets it, so the next nonzero
        // reading is counted again as a first success.
        if (heartRate != 0 && (sLastHeartRate != heartRate || mLoadingState != LoadingState.LOADED)) {
            // Zero means no nonzero reading since the last zero, so this counts as a success; the
            // checkin adds the milliseconds since resume, truncated to int.
            if (sLastHeartRate == 0) {
                // Successfully retrieved first HR without internal timeout
                CheckinManager.getInstance(getActivity()).updatePrefCount("sum_hr_od_success_time",
                        (int) (System.currentTimeMillis() - mHrStartTime));
                CheckinManager.getInstance(getActivity()).updatePrefCount("hr_od_success_count", 1);
            }

            // Animate out our loading ring and cleanup loading timeout messages
            pause(true);

            // Must be set after pause(true): stopLoadingAnimation animates the ring out only while
            // the state is not yet LOADED.
            mLoadingState = LoadingState.LOADED;

            String display = String.valueOf(heartRate);

            // Skipped when the view is gone, but the gauge, prompt and save steps below still run.
            View rootView = getView();
            if (rootView != null) {
                TextView hrView = (TextView) rootView.findViewById(R.id.hr_text_view);
                hrView.setText(display);
            }

            updateGauge(heartRate);

            // Both runnables go through mTimeOutHandler, so a tap on the container or onStop
            // removes them before they run.
            if (!mRescanPromptShown) {
                // After 3 seconds, show the rescan prompt
                mTimeOutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showRescanPrompt(true);
                        mRescanPromptShown = true;
                    }
                }, RESCAN_PROMPT_DELAY_MS);
                // Withdraws the prompt 3000 ms after showing it.
                mTimeOutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showRescanPrompt(false);
                    }
                }, 2 * RESCAN_PROMPT_DELAY_MS);
            }

            // Save our HR in SharedPrefs for notifications and Google fit
            saveHRInPrefs(heartRate);
            GoogleFitUploadService.uploadOnDemandHRToGoogleFit(getActivity(), heartRate);
        }

        // Updated for every event, whether it was shown or not.
        sLastHeartRate = heartRate;
    }

    /**
     * Shows the buffered reading in continuous mode. Any accuracy other than medium or high is
     * ignored entirely and leaves sLastHeartRate untouched. The first accepted reading starts the
     * per-second loop and the 10 s screen-off timer and ends the loading ring; the value filter
     * matches displayHR, but the sensor stays registered.
     */
    private void displayHRContinuous() {
        final int heartRate = mHeartRate;
        final int accuracy = mHeartRateAccuracy;

        // We have a reading that we should display
        if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM || accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {

            // Runs once per session because resume resets mFirstReadingFound; after this
            // onSensorChanged no longer redraws on every event.
            if (!mFirstReadingFound) {
                mFirstReadingFound = true;

                mDisplayHandler.postDelayed(mDisplayPerSecond, CONTINUOUS_SENSOR_READING_PERIOD_MS);
                mDisplayHandler.postDelayed(mTurnScreenOff, SCREEN_OFF_TIMEOUT_MS);

                // Cancel the loading timeout and animate out the loading ring
                mTimeOutHandler.removeMessages(MSG_LOADING_TIMEOUT);
                // The state is not LOADED yet here, so the unloading ring plays and
                // MSG_LOADING_COMPLETED later slides in the center.
                stopLoadingAnimation(true);
            }

            if (heartRate != 0 && (sLastHeartRate != heartRate || mLoadingState != LoadingState.LOADED)) {
                if (sLastHeartRate == 0) {
                    // Successfully retrieved first HR without internal timeout
                    CheckinManager.getInstance(getActivity()).updatePrefCount("sum_hr_od_success_time",
                            (int) (System.currentTimeMillis() - mHrStartTime));
                    CheckinManager.getInstance(getActivity()).updatePrefCount("hr_od_success_count", 1);
                }

                mLoadingState = LoadingState.LOADED;

                String display = String.valueOf(heartRate);

                View rootView = getView();
                if (rootView != null) {
                    TextView hrView = (TextView) rootView.findViewById(R.id.hr_text_view);
                    hrView.setText(display);
                }

                updateGauge(heartRate);
                // Kept for onStop, which saves and uploads the last value shown.
                mLastDisplayedHeartRate = heartRate;
            }
            sLastHeartRate = heartRate;
        }
    }

    /**
     * Writes Utils.LAST_READ_HEART_RATE on the shared AsyncTask thread pool; the task holds only
     * the application context. Nothing is written once the fragment is detached or not added.
     */
    private void saveHRInPrefs(int heartRate) {
        // Save our HR in SharedPrefs for notifications and Google fit
        if (getActivity() != null && isAdded()) {
            final Context context = getActivity().getApplicationContext();
            new AsyncTask<Integer, Void, Void>() {
                @Override
                protected Void doInBackground(Integer... params) {
                    Integer heartRate = params[0];

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // apply() updates the in-memory preferences at once and queues the disk write.
                    prefs.edit().putInt(Utils.LAST_READ_HEART_RATE, heartRate).apply();
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, heartRate);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Clamps to 40..220 bpm before converting, so 250 is drawn as 220, at 225 + 270 = 495 degrees,
     * and the needle animates from its current angle.
     */
    private void updateGauge(int heartrate) {
        if (heartrate < HR_GAUGE_MIN) {
            heartrate = HR_GAUGE_MIN;
        }
        if (heartrate > HR_GAUGE_MAX) {
            heartrate = HR_GAUGE_MAX;
        }

        View rootView = getView();
        if (rootView != null) {
            View hrGauge = rootView.findViewById(R.id.hr_gauge);
            // Starting from the current angle lets an update begin mid-animation without a jump;
            // after loading this is the 325 degree arc angle.
            float oldRotation = hrGauge.getRotation();
            float targetRotation = calculateHrRotation(GAUGE_INITIAL_ROTATION, heartrate);
            startUpdateValueAnimation(oldRotation, targetRotation);
        }
    }

    /**
     * Slides outId away and inId in, fills the arc barId from barStartPoint by value bpm over 500
     * ms, and schedules the next tutorial step 2 s later if the tutorial is still running.
     */
    private void animateTutorialSegment(View mainView, int barId, int outId, int inId, int barStartPoint, int value) {
        OmniAnimationUtils.crossSlideViews(getActivity(), mAnimationHandler, mainView, outId, inId);
        View rootView = getView();
        if (rootView != null) {
            ProgressBar pb = (ProgressBar) rootView.findViewById(barId);
            // With the 135 degree base, a start of 40 bpm sits at 135 degrees and 100 bpm at 225.
            float rotation = calculateHrRotation(GAUGE_LOW_ROTATION, barStartPoint);
            pb.setMax(HR_GAUGE_SPAN);
            mLoadingBarAnimator = OmniAnimationUtils.startLoadingFillAnimation(mLoadingBarAnimator, pb, value, rotation, 500);
            if (mAnimationHandler != null) {
                mAnimationHandler.postDelayed(new TutorialRunnable(), 2000);
            }
        }
    }

    /**
     * Empties the range arcs, hides the needle, shows the overlay and runs the START step 500 ms
     * later.
     */
    private void showTutorial() {
        if (mAnimationHandler == null) {
            mAnimationHandler = new Handler();
        }

        View rootView = getView();
        if (rootView != null) {
            mTutorialState = TutorialState.START;
            clearProgressBars(rootView);
            // Hide the gauge line during the tutorial
            View hrGauge = rootView.findViewById(R.id.hr_gauge);
            hrGauge.setVisibility(View.GONE);
            // Show the tutorial overlay
            View guideline = rootView.findViewById(R.id.guideline_end);
            guideline.setVisibility(View.VISIBLE);
            mAnimationHandler.postDelayed(new TutorialRunnable(), 500);
        }
    }

    /**
     * Empties the three arcs so the tutorial can refill them one by one.
     */
    private void clearProgressBars(View view) {
        ProgressBar pb = (ProgressBar) view.findViewById(R.id.progress_bar_low);
        pb.setProgress(0);
        ProgressBar pb2 = (ProgressBar) view.findViewById(R.id.progress_bar_medium);
        pb2.setProgress(0);
        ProgressBar pb3 = (ProgressBar) view.findViewById(R.id.progress_bar_high);
        pb3.setProgress(0);
    }

    /**
     * Each arc is rotated to its lower bound and, with max 240, its progress is measured in bpm,
     * so a fill of n covers n/240 of a full circle.
     */
    private void setProgressRanges(View view) {
        ProgressBar pb = (ProgressBar) view.findViewById(R.id.progress_bar_low);
        pb.setRotation(calculateHrRotation(GAUGE_LOW_ROTATION, HeartUtils.HR_RESTING_LOWERBOUND));
        pb.setMax(HR_GAUGE_SPAN);
        pb.setProgress((int) HeartUtils.HR_RESTING_RANGE + 1);

        ProgressBar pb2 = (ProgressBar) view.findViewById(R.id.progress_bar_medium);
        pb2.setRotation(calculateHrRotation(GAUGE_LOW_ROTATION, HeartUtils.HR_NORMAL_LOWERBOUND));
        pb2.setMax(HR_GAUGE_SPAN);
        pb2.setProgress((int) HeartUtils.HR_NORMAL_RANGE + 1);

        ProgressBar pb3 = (ProgressBar) view.findViewById(R.id.progress_bar_high);
        pb3.setRotation(calculateHrRotation(GAUGE_LOW_ROTATION, HeartUtils.HR_ACTIVE_LOWERBOUND));
        pb3.setMax(HR_GAUGE_SPAN);
        pb3.setProgress((int) HeartUtils.HR_ACTIVE_RANGE);
    }

    /**
     * Maps a heart rate to degrees as (value - 40) / 240 * 360 + base, or 1.5 degrees per bpm;
     * value 100 with base 225 gives 60 / 240 * 360 + 225 = 315.
     */
    private float calculateHrRotation(float baseRotation, float value) {
        return (value - 40.0F)
                / 240.0F
                * 360.0F
                + baseRotation;
    }

    /**
     * Shows the loading image and starts the first stage frame animation.
     */
    private void startLoadingAnimation() {
        View rootView = getView();
        if (rootView != null) {
            rootView.findViewById(R.id.hr_gauge_loading).setVisibility(View.VISIBLE);
            startLoadingSegment(R.drawable.heart_rate_gauge_loading);
        }
    }

    /**
     * Stops the frame animation, then either plays the unloading frames and schedules
     * MSG_LOADING_COMPLETED 198 ms later, or hides the image at once. The cast requires the image
     * background to be an AnimationDrawable.
     */
    private void stopLoadingAnimation(boolean animateOut) {
        View rootView = getView();
        if (rootView != null) {
            ImageView image = (ImageView) rootView.findViewById(R.id.hr_gauge_loading);
            AnimationDrawable frameAnimation = (AnimationDrawable) image.getBackground();
            if (frameAnimation.isRunning()) {
                frameAnimation.stop();
            }

            if (animateOut && mLoadingState != LoadingState.LOADED) {
                // Animate the loading ring to shotgun off the screen
                image.setBackgroundResource(R.drawable.heart_rate_gauge_unloading);
                AnimationDrawable frameAnimation1 = (AnimationDrawable) image.getBackground();
                frameAnimation1.start();
                // finishLoadingSegment, reached through this message, hides the image and slides
                // in the reading.
                mTimeOutHandler.sendEmptyMessageDelayed(MSG_LOADING_COMPLETED, LOADING_COMPLETE_ANIMATION_MS);
            } else {
                image.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds the gauge only weakly and skips updates once it is collected; being static, it keeps
     * no reference to the fragment.
     */
    private static class RotationAnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        WeakReference<View> mGaugeViewRef = null;

        RotationAnimationUpdateListener(View v) {
            mGaugeViewRef = new WeakReference<View>(v);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            View v = mGaugeViewRef.get();
            if (v != null) {
                // The animator is built with ofFloat, so the value is a Float.
                float value = (Float) animation.getAnimatedValue();
                v.setRotation(value);
            }
        }
    }

    /**
     * Animates the needle from oldValue to newValue degrees over 500 ms, slowing toward the end.
     */
    private void startUpdateValueAnimation(float oldValue, float newValue) {
        View rootView = getView();
        if (rootView != null) {
            View hrGauge = rootView.findViewById(R.id.hr_gauge);
            mUpdateValueAnimator = ValueAnimator.ofFloat(oldValue, newValue);
            mUpdateValueAnimator.addUpdateListener(new RotationAnimationUpdateListener(hrGauge));
            mUpdateValueAnimator.setDuration(500);
            mUpdateValueAnimator.setInterpolator(new DecelerateInterpolator());
            mUpdateValueAnimator.start();
        }
    }

    private void stopUpdateValueAnimation() {
        if (mUpdateValueAnimator != null) {
            mUpdateValueAnimator.cancel();
            mUpdateValueAnimator = null;
        }
    }

    /**
     * Static with a weak fragment reference, so queued messages do nothing once the fragment is
     * collected; runnables posted to it run directly and bypass handleMessage.
     */
    private static class TimeOutHandler extends Handler {
        WeakReference<HeartRateFragment> mFragmentRef = null;

        private TimeOutHandler(HeartRateFragment fragment) {
            mFragmentRef = new WeakReference<HeartRateFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            HeartRateFragment fragment = mFragmentRef.get();
            if (fragment != null) {
                switch (msg.what) {
                case MSG_LOADING_TIMEOUT:
                    // Two-stage timeout: the first expiry switches to the retry animation and
                    // waits 20 s more; the second stops sensing and shows the rescan screen.
                    switch (fragment.mLoadingState) {
                    case INITIAL_LOADING:
                        fragment.mLoadingState = LoadingState.DELAYED_LOADING;
                        fragment.startLoadingSegment(R.drawable.heart_rate_gauge_retry);
                        fragment.mTimeOutHandler.sendEmptyMessageDelayed(MSG_LOADING_TIMEOUT,
                                DELAYED_LOADING_TIMEOUT);
                        break;
                    case DELAYED_LOADING:
                        // pause unregisters the sensor and clears keep-screen-on before the rescan
                        // screen appears.
                        fragment.pause();
                        fragment.showRescanScreen(true);
                        break;
                    case LOADED:
                        // Can't reach this state since MSG_LOADING_TIMEOUT is
                        // removed when HR value is received
                    default:
                        break;
                    }
                    break;
                case MSG_LOADING_COMPLETED:
                    fragment.finishLoadingSegment();
                    break;
                case MSG_RESCAN_TIMEOUT:
                    // Fires 600 ms after the rescan screen is shown and hides the reading
                    // container behind it.
                    View rootView = fragment.getView();
                    if (rootView != null) {
                        rootView.findViewById(R.id.hr_container).setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Inner class, so each run reads and advances the fragment's mTutorialState; each step
     * schedules the next while mAnimationHandler is set, and FINISH ends the chain.
     */
    private class TutorialRunnable implements Runnable {

        @Override
        public void run() {
            View rootView = getView();
            if (rootView != null) {
                switch (mTutorialState) {
                // Timeline: START runs 500 ms after showTutorial, each following step through HIGH
                // runs 2000 ms after the last, and FINISH runs 165 ms after HIGH.
                case START:
                    mTutorialState = TutorialState.INTRO;
                    View view1 = rootView.findViewById(R.id.tutorial_text_view);
                    view1.setVisibility(View.VISIBLE);
                    View view = rootView.findViewById(R.id.rest_text);
                    view.setVisibility(View.VISIBLE);
                    if (mAnimationHandler != null) {
                        mAnimationHandler.postDelayed(new TutorialRunnable(), 2000);
                    }
                    break;
                case INTRO:
                    mTutorialState = TutorialState.LOW;
                    animateTutorialSegment(rootView, R.id.progress_bar_low, R.id.rest_text, R.id.normal_text,
                            (int) HeartUtils.HR_RESTING_LOWERBOUND, (int) HeartUtils.HR_RESTING_RANGE + 1);
                    break;
                case LOW:
                    mTutorialState = TutorialState.MEDIUM;
                    animateTutorialSegment(rootView, R.id.progress_bar_medium, R.id.normal_text, R.id.low_label,
                            (int) HeartUtils.HR_NORMAL_LOWERBOUND, (int) HeartUtils.HR_NORMAL_RANGE + 1);
                    break;
                case MEDIUM:
                    mTutorialState = TutorialState.HIGH;
                    animateTutorialSegment(rootView, R.id.progress_bar_high, R.id.low_label, R.id.high_label,
                            (int) HeartUtils.HR_ACTIVE_LOWERBOUND, (int) HeartUtils.HR_ACTIVE_RANGE);
                    break;
                case HIGH:
                    mTutorialState = TutorialState.FINISH;
                    OmniAnimationUtils.crossSlideViews(getActivity(), mAnimationHandler, rootView,
                            R.id.high_label, -1);
                    OmniAnimationUtils.crossSlideViews(getActivity(), mAnimationHandler, rootView,
                            R.id.tutorial_text_view, -1);
                    if (mAnimationHandler != null) {
                        mAnimationHandler.postDelayed(new TutorialRunnable(), 165);
                    }
                    break;
                case FINISH:
                    View gaugeView = rootView.findViewById(R.id.hr_gauge);
                    gaugeView.setVisibility(View.VISIBLE);

                    View guideline = rootView.findViewById(R.id.guideline_end);
                    guideline.setVisibility(View.GONE);

                    // Marking the screen seen makes later onResume calls go straight to resume.
                    TutorialUtils.setScreenSeenStatus(getActivity(), "hr_intro_seen", true);

                    NotificationUtils.setHeartNotificationsStatus(getActivity(),
                            "heart_first_notif_shown", true);
                    // Clear notifications for the first use
                    NotificationUtils.clearNotification(getActivity(), 18);
                    NotificationUtils.clearNotification(getActivity(), 19);
                    NotificationUtils.clearNotification(getActivity(), 101);

                    // Starts the first measurement now; the sensor was not registered during the
                    // tutorial.
                    resume();
                    break;
                default:
                    break;
                }
            }
        }

    }

    /**
     * Slides in the heart icon, reading and tap hint through mTimeOutHandler; with animate false
     * nothing changes.
     */
    private void showCenter(boolean animate) {
        if (animate) {
            View mainView = getView();
            if (mainView != null) {
                OmniAnimationUtils.crossSlideViews(getActivity(), mTimeOutHandler, mainView, -1,
                        R.id.hr_heart_icon);
                OmniAnimationUtils.crossSlideViews(getActivity(), mTimeOutHandler, mainView, -1,
                        R.id.hr_text_view);
                OmniAnimationUtils.crossSlideViews(getActivity(), mTimeOutHandler, mainView, -1,
                        R.id.tap_take_another_text);
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the layout in place while a new reading loads.
     */
    private void hideCenter() {
        View mainView = getView();
        if (mainView != null) {
            View heart_icon = mainView.findViewById(R.id.hr_heart_icon);
            heart_icon.setVisibility(View.INVISIBLE);
            View hr_text = mainView.findViewById(R.id.hr_text_view);
            hr_text.setVisibility(View.INVISIBLE);
            View tap_text = mainView.findViewById(R.id.tap_take_another_text);
            tap_text.setVisibility(View.INVISIBLE);
            View rescan_text = mainView.findViewById(R.id.textRescan);
            rescan_text.setVisibility(View.INVISIBLE);
        }
    }

    private void finishLoadingSegment() {
        stopLoadingAnimation(false);
        showCenter(true);
    }

    /**
     * Parks the needle at the 325 degree loading angle and starts the given frame animation; used
     * for both the first stage and the retry stage.
     */
    private void startLoadingSegment(final int drawableId) {
        View rootView = getView();
        if (rootView != null) {
            View hrGauge = rootView.findViewById(R.id.hr_gauge);
            hrGauge.setRotation(LEFT_SIDE_ARC_ROTATION);
            ImageView image = (ImageView) rootView.findViewById(R.id.hr_gauge_loading);
            image.setBackgroundResource(drawableId);
            AnimationDrawable frameAnimation = (AnimationDrawable) image.getBackground();
            frameAnimation.start();
        }
    }

    /**
     * Showing swaps the number for the rescan text, slides out the tap hint and increases the
     * checkin count hod_r; hiding brings the number and tap hint back.
     */
    private void showRescanPrompt(boolean show) {
        View mainView = getView();
        if (mainView != null) {
            if (show) {
                CheckinManager.getInstance(getActivity()).updatePrefCount("hod_r", 1);
                OmniAnimationUtils.crossSlideViews(getActivity(), mTimeOutHandler, mainView,
                        R.id.hr_text_view, R.id.textRescan);
                OmniAnimationUtils.slideOutView(getActivity(), mTimeOutHandler, mainView,
                        R.id.tap_take_another_text);
            } else {
                OmniAnimationUtils.slideInView(getActivity(), mTimeOutHandler, mainView,
                        R.id.hr_text_view);
                OmniAnimationUtils.crossSlideViews(getActivity(), mTimeOutHandler, mainView,
                        R.id.textRescan, R.id.tap_take_another_text);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.hr_container:
            // A new reading is taken only in one-shot mode after a value is shown; continuous mode
            // ignores the tap.
            if (!mShowContinuousHr && LoadingState.LOADED == mLoadingState) {
                // Tap to take another reading
                mTimeOutHandler.removeCallbacksAndMessages(null);
                stopLoadingAnimation(false);
                stopUpdateValueAnimation();
                hideCenter();
                // mIsResumed is already false here because displayHR paused, so resume
                // re-registers the sensor and restarts from INITIAL_LOADING.
                resume();
            }
            break;
        case R.id.btnRescan:
            // Hides the rescan screen and restores the container before a fresh measurement.
            showRescanScreen(false);
            resume();
            break;
        default:
            break;
        }
    }

    /**
     * Fades the rescan screen in or out; showing it schedules MSG_RESCAN_TIMEOUT, and hiding it
     * cancels that message and makes the container visible again.
     */
    private void showRescanScreen(boolean show) {
        View rootView = getView();
        if (rootView != null) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(),
                    (show ? android.R.anim.fade_in : android.R.anim.fade_out));
            View rescanScreen = rootView.findViewById(R.id.rescan_button);
            rescanScreen.startAnimation(animation);
            rescanScreen.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) {
                mTimeOutHandler.sendEmptyMessageDelayed(MSG_RESCAN_TIMEOUT, RESCAN_TIMEOUT_MS);
            } else {
                mTimeOutHandler.removeMessages(MSG_RESCAN_TIMEOUT);
                rootView.findViewById(R.id.hr_container).setVisibility(View.VISIBLE);
            }
        }
    }
}
