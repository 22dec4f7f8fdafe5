/*
 * Runs the screen for the workout the workout manager currently holds. It builds a swipeable set
 * of pages (stats, controls, an optional music page), mirrors session state into a pause bar and a
 * timed celebration overlay, and hands off to the summary screen once the session is completed or
 * no longer active. Incoming intents, including track actions that carry an actionStatus extra,
 * are resolved in handleIntent before the UI is built, and the activity finishes when no session
 * exists. onStart registers the activity as the session listener and creates mHandler; onStop
 * undoes both, so the listener callbacks treat a null mHandler as "not started". Usage counters go
 * into the session's checkin record, which is logged when the summary is launched.
 */
package com.motorola.omni.fitness.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.wearable.activity.WearableActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.omni.FlowAdapter;
import com.motorola.omni.PagedViewPager;
import com.motorola.omni.R;
import com.motorola.omni.SettingsManager;
import com.motorola.omni.analytics.CheckinManager;
import com.motorola.omni.common.fitness.WorkOutSessionLap;
import com.motorola.omni.fitness.SessionState;
import com.motorola.omni.fitness.WorkoutManager;
import com.motorola.omni.fitness.WorkoutSession;
import com.motorola.omni.fitness.WorkoutSessionListener;
import com.motorola.omni.fitness.WorkoutSessionUtils;
import com.motorola.omni.fitness.model.WorkoutCheckinRunSession;

import java.util.List;

/**
 * Receives both pager page changes and session events, and routes both to the page fragments and
 * the shared overlay views.
 */
public class WorkoutActivity extends WearableActivity
        implements ViewPager.OnPageChangeListener, WorkoutSessionListener {
    private static final String TAG = WorkoutActivity.class.getSimpleName();
    /**
     * Pager index of the stats page for the adapter currently installed: 2 with the music list and
     * 1 with the plain list. It is reassigned every time an adapter is set, so it must stay in
     * step with the fragment order in WorkoutAdapter's two lists.
     */
    private int WORKOUT_STATS_SCREEN_FRAGMENT_ID = 1;
    /**
     * Page type last selected by the user or forced by code. It starts as INVALID_SCREEN, which
     * the first showStatsScreen(false) call turns into STATS_SCREEN.
     */
    private PageType mLastSelectedScreen = PageType.INVALID_SCREEN;
    private PagedViewPager mViewPager;
    private View mCelebView;
    private View mMetricContainer;
    private TextView mCelebTitle;
    private TextView mCelebValue;
    private TextView mCelebValueSubTitle;
    private ImageView mCelebIcon;
    /**
     * Hides the celebration overlay and shows the metrics again. It is posted 4000 ms after each
     * goal or lap celebration and is removed in onStop.
     */
    private Runnable mCelebRunnable;

    /**
     * Records which adapter list is installed, so onStart can tell whether the music state changed
     * while the activity was stopped.
     */
    private boolean mShowMusicControls;
    /**
     * Exists only between onStart and onStop; celebrations check it for null to learn whether the
     * activity is started.
     */
    private Handler mHandler;

    /* Confirmation fragment shown before ending the workout */
    private WorkoutEndConfirmFragment confirmFrag;

    /**
     * Re-read from settings on every handleIntent call; it picks miles or kilometres for the
     * distance and pace text.
     */
    private boolean mbImperialUnits;
    /**
     * True from onResume until onSaveInstanceState. A fragment commit after the state has been
     * saved throws IllegalStateException, so confirmWorkoutEnd does nothing while this flag is
     * false.
     */
    private boolean mFragmentCommitAllowed;
    /**
     * Taken once in onCreate from the session that exists at that moment; all usage counters in
     * this class are written through it.
     */
    private WorkoutCheckinRunSession mSessionCheckin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initCheckin();

        setAmbientEnabled();
        handleIntent();
        CheckinManager.getInstance(this).updatePrefCount("rn_ss", 1);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the first intent, and handleIntent
        // would act on stale extras.
        setIntent(intent);

        FragmentManager fm = getFragmentManager();
        int backCount = fm.getBackStackEntryCount();

        // Pops one entry, which dismisses an end confirmation left open by confirmWorkoutEnd. That
        // method is the only place in this class that adds to the back stack.
        if (backCount > 0) {
            fm.popBackStack();
        }

        // Runs the whole intent flow again; when a session exists, initUi resets the layout and
        // replaces the adapter.
        handleIntent();
    }

    /**
     * Leaves mSessionCheckin null when no session exists; in that case handleIntent then finishes
     * the activity.
     */
    private void initCheckin() {
        WorkoutManager manager = WorkoutManager.getInstance(getApplicationContext());
        WorkoutSession session = manager.getCurrentWorkoutSession();

        if (session != null) {
            mSessionCheckin = session.getSessionCheckin();
        }
    }

    /**
     * Decides whether this activity stays open. For a track action with "ActiveActionStatus" and
     * no active workout, it opens the setup screen and finishes. For "CompletedActionStatus" with
     * an active workout, it requests a stop and then carries on. In every other case it builds the
     * UI if a session exists, or else clears the notification and finishes.
     */
    private void handleIntent() {
        mbImperialUnits = !SettingsManager.getInstance().isMetricSystem(getApplicationContext());

        WorkoutManager manager = WorkoutManager.getInstance(getApplicationContext());
        Intent intent = getIntent();
        if (intent != null) {
            if ((intent.getAction() != null)
                    && (intent.getAction().equals("vnd.google.fitness.TRACK"))) {

                CheckinManager.getInstance(this).updatePrefCount("rn_ss_vc", 1);

                // A track action with no status is dropped at once. This also keeps the equals
                // calls below from running on null.
                if(intent.getStringExtra("actionStatus") == null) {
                    finish();
                    return;
                }

                // When a workout is already active, this branch falls through and simply shows the
                // running workout.
                if (intent.getStringExtra("actionStatus").equals("ActiveActionStatus")) {
                    if (!manager.isAnyActiveWorkout()) {
                        // If no active workout, then launch workout setup screen since there was
                        // a voice command to start a workout
                        Intent setupIntent = new Intent(this, WorkoutSetupActivity.class);
                        startActivity(setupIntent);
                        CheckinManager.getInstance(this).updatePrefCount("rn_st_vc", 1);
                        finish();
                        return;
                    }
                } else if (intent.getStringExtra("actionStatus").equals("CompletedActionStatus")) {
                    if (!manager.isAnyActiveWorkout()) {
                        finish();
                        return;
                    }
                    // The stop runs before the listener is registered, so onStateChanged does not
                    // fire here. onStart then launches the summary if the session is no longer
                    // active.
                    handleStopClick();
                }
            }

            // Only the presence of the extra is checked; its value is ignored.
            if (intent.hasExtra("run_launch_notif")) {
                 CheckinManager.getInstance(this).updatePrefCount("rn_ss_nt", 1);
            }
        }

        // The session is looked up again because the branches above may have stopped it.
        WorkoutSession session = WorkoutManager.getInstance(getApplicationContext())
                .getCurrentWorkoutSession();
        if (session == null) {
            clearPersistentNotification();
            finish();
        } else {
            initUi();
        }
    }

    /**
     * Public hook that forwards one GPS drop to the checkin record.
     */
    public void incrementGpsDpCount() {
        mSessionCheckin.incrementGpsDropCount();
    }

    private void clearPersistentNotification() {
        final NotificationManager notificationManager =
                (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification with id 1000 before finishing, when there is no session for
        // this screen to show.
        notificationManager.cancel(1000);
    }

    /**
     * Inflates the layout, installs the adapter that matches the current media state, and caches
     * the overlay views that the celebration and ambient code change later.
     */
    private void initUi() {
        // Set the layout.
        setContentView(R.layout.activity_workout);

        /* main paged view which manages metrics fragment display */
        mViewPager = (PagedViewPager) findViewById(R.id.viewPager);
        mShowMusicControls = showMusicControls();
        if (mShowMusicControls) {
            mViewPager.setAdapter(
                    new WorkoutAdapter(getFragmentManager(),
                            WorkoutAdapter.sFragmentsWithMusicControls));
            // The music list puts the stats page at index 2, and onStart and onEnterAmbient jump
            // back to this index.
            WORKOUT_STATS_SCREEN_FRAGMENT_ID = 2;
            if (mSessionCheckin != null) {
                mSessionCheckin.setMusicOn(1);
            }
        } else {
            mViewPager.setAdapter(
                    new WorkoutAdapter(getFragmentManager(), WorkoutAdapter.sFragments));
            WORKOUT_STATS_SCREEN_FRAGMENT_ID = 1;
        }
        mViewPager.setBackground(getDrawable(R.drawable.workout_session_background));
        // Registers this activity so that onPageSelected can track mLastSelectedScreen, update the
        // counters and adjust the pause bar.
        mViewPager.addOnPageChangeListener(this);

        PagedViewPager.PageIndicator pageIndicator =
                (PagedViewPager.PageIndicator) findViewById(R.id.metric_pages_indicator);
        mViewPager.setPageIndicator(pageIndicator);

        mCelebView = findViewById(R.id.celebration_view);
        mMetricContainer = findViewById(R.id.metric_frag_container);

        mCelebTitle = (TextView) findViewById(R.id.celebration_title);
        mCelebValue = (TextView) findViewById(R.id.celebration_value);
        mCelebValueSubTitle = (TextView) findViewById(R.id.celebration_value_sub_title);
        mCelebIcon = (ImageView) findViewById(R.id.celebration_icon);

        // Built once per initUi and reused, so that removeCallbacks can cancel a pending hide by
        // identity.
        mCelebRunnable = new Runnable() {
            @Override
            public void run() {
                mCelebView.setVisibility(View.GONE);
                mMetricContainer.setVisibility(View.VISIBLE);
            }
        };

        // On the first build this selects stats. On a rebuild from onNewIntent it tries to return
        // to the page type the user last had open.
        showStatsScreen(false);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new Handler per start, tied to the main looper that runs onStart.
        mHandler = new Handler();

        WorkoutManager manager = WorkoutManager.getInstance(getApplicationContext());
        WorkoutSession session = manager.getCurrentWorkoutSession();

        // A session that is missing or no longer active goes straight to the summary. onStart
        // still runs to the end after that call.
        if ((session != null) && session.isActive()) {
            session.registerListener(this);
        } else {
            launchSummaryActivity();
        }

        // The music state is checked again because media may have started or stopped while the
        // activity was hidden. For example, if music began playing in the meantime, the music
        // adapter is installed and the stats index becomes 2.
        boolean showMusicControls = showMusicControls();

        if (mShowMusicControls != showMusicControls) {
            mShowMusicControls = showMusicControls;
            if (mShowMusicControls) {
                mViewPager.setAdapter(
                        new WorkoutAdapter(getFragmentManager(),
                                WorkoutAdapter.sFragmentsWithMusicControls));
                WORKOUT_STATS_SCREEN_FRAGMENT_ID = 2;
                mSessionCheckin.setMusicOn(1);
            } else {
                mViewPager.setAdapter(
                        new WorkoutAdapter(getFragmentManager(), WorkoutAdapter.sFragments));
                WORKOUT_STATS_SCREEN_FRAGMENT_ID = 1;
            }
        }

        // Coming back to the foreground never leaves the user on a control or music page; the
        // pager goes back to stats.
        if (inMusicOrControlScreen()) {
            mLastSelectedScreen = PageType.STATS_SCREEN;
            mViewPager.setCurrentItem(WORKOUT_STATS_SCREEN_FRAGMENT_ID);
        }

        // The pause bar is shown only when the session is PAUSED; every other state, and a null
        // session, hides it.
        showAndHidePauseBar(((session != null) && (session.getState() == SessionState.PAUSED))
                ? true : false);
    }

    @Override
    protected void onStop() {
        // A pending hide is cancelled, and the overlay is reset right away below, so the next
        // start never shows a stale celebration.
        if (null != mHandler) {
            mHandler.removeCallbacks(mCelebRunnable);
        }

        mMetricContainer.setVisibility(View.VISIBLE);
        mCelebView.setVisibility(View.GONE);
        // From here on, goal and lap callbacks that still arrive are logged and skipped.
        mHandler = null;

        WorkoutManager manager = WorkoutManager.getInstance(getApplicationContext());
        WorkoutSession session = manager.getCurrentWorkoutSession();

        if (session != null) {
            session.unregisterListener(this);
        }

        // Drops the keep-screen-on flag that confirmWorkoutEnd may have set.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onStop();
    }

    /**
     * True when any active media session is playing or paused. getActiveSessions throws
     * SecurityException without media-control access. The fallback AudioManager.isMusicActive
     * reports only active playback, so paused music yields false there. A session with a null
     * playback state is skipped. Any other failure keeps whatever was found so far.
     */
    private boolean showMusicControls() {
        boolean showControls = false;

        MediaSessionManager mSessionManager =
                (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);

        if (mSessionManager != null) {
            try {
                try {
                    // The null argument asks for sessions without a notification listener
                    // component.
                    List<MediaController> mSessions = mSessionManager.getActiveSessions(null);

                    for (int i = 0; i < mSessions.size(); i++) {
                        if (mSessions.get(i).getPlaybackState() == null) {
                            continue;
                        }
                        // One session that is playing or paused is enough; later sessions cannot
                        // turn the result back to false.
                        if ((mSessions.get(i).getPlaybackState().getState()
                                == PlaybackState.STATE_PLAYING)
                                || (mSessions.get(i).getPlaybackState().getState()
                                == PlaybackState.STATE_PAUSED)) {
                            showControls = true;
                        }
                    }
                } catch (SecurityException e) {
                    Log.e(TAG, "No permission for MediaController try AudioManager instead");

                    final AudioManager audioManager = (AudioManager) getSystemService(
                            Context.AUDIO_SERVICE);

                    if (audioManager != null) {
                        showControls = audioManager.isMusicActive();
                    }
                }
            } catch (Throwable t) {
                // playback state unavailable, keep the current result
            }
        }

        return showControls;
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Fragment transactions are safe again once the activity has resumed.
        mFragmentCommitAllowed = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        // Set after super, so the flag is false for the rest of the saved-state period.
        mFragmentCommitAllowed = false;
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {

        if (inMusicOrControlScreen()) {
            mLastSelectedScreen = PageType.STATS_SCREEN;
            mViewPager.setCurrentItem(WORKOUT_STATS_SCREEN_FRAGMENT_ID);
        }

        super.onEnterAmbient(ambientDetails);
        RelativeLayout pauseView = (RelativeLayout) findViewById(R.id.pause_view);
        TextView pauseText = (TextView) findViewById(R.id.pause_text);

        //Pause bar
        if (pauseView.getVisibility() == View.VISIBLE) {
            pauseView.setBackgroundResource(R.drawable.pause_view_background_ambient);
            pauseText.setTextColor(getResources().getColor(android.R.color.black));
        }

        //Celebration bar
        if (mCelebView.getVisibility() == View.VISIBLE) {
            mCelebView.setBackgroundColor(getResources().getColor(android.R.color.white));
            mCelebIcon.setImageResource(R.drawable.ic_cards_notifications_success_ambient);
            mCelebTitle.setTextAppearance(this, R.style.WhiteTitle);
            mCelebValue.setTextAppearance(this, R.style.WhiteText1);
            mCelebValueSubTitle.setTextAppearance(this, R.style.WhiteText2);
        }

        FlowAdapter adapter = (FlowAdapter) mViewPager.getAdapter();
        int count = adapter.getCount();

        WorkoutManager manager = WorkoutManager.getInstance(getApplicationContext());
        WorkoutSession session = manager.getCurrentWorkoutSession();

        if (session != null) {
            for (int i = 0; i < count; ++i) {
                Fragment f = adapter.getItem(i);

                if (f instanceof WorkoutSessionFragment) {
                    ((WorkoutSessionFragment) f).enterAmbientView();
                }
            }
        }

        mSessionCheckin.incrementAmbiActiveCount();
    }

    @Override
    public void onUpdateAmbient() {
        super.onUpdateAmbient();

        FlowAdapter adapter = (FlowAdapter) mViewPager.getAdapter();
        int count = adapter.getCount();

        for (int i = 0; i < count; ++i) {
            Fragment f = adapter.getItem(i);

            if (f instanceof WorkoutSessionFragment) {
                ((WorkoutSessionFragment) f).refreshUi();
            }
        }
    }

    @Override
    public void onExitAmbient() {
        super.onExitAmbient();
        RelativeLayout pauseView = (RelativeLayout) findViewById(R.id.pause_view);
        TextView pauseText = (TextView) findViewById(R.id.pause_text);

        //Pause bar
        if (pauseView.getVisibility() == View.VISIBLE) {
            pauseView.setBackgroundResource(R.drawable.pause_view_background);
            pauseText.setTextColor(getResources().getColor(android.R.color.white));
        }

        //Celebration bar
        if (mCelebView.getVisibility() == View.VISIBLE) {
            mCelebView.setBackgroundColor(getResources().getColor(R.color.celebration_background));
            mCelebIcon.setImageResource(R.drawable.ic_cards_notifications_success);
            mCelebTitle.setTextAppearance(this, R.style.WhiteTitleAmbient);
            mCelebValue.setTextAppearance(this, R.style.WhiteText1Ambient);
            mCelebValueSubTitle.setTextAppearance(this, R.style.WhiteText2Ambient);
        }

        FlowAdapter adapter = (FlowAdapter) mViewPager.getAdapter();
        int count = adapter.getCount();

        WorkoutManager manager = WorkoutManager.getInstance(getApplicationContext());
        WorkoutSession session = manager.getCurrentWorkoutSession();

        if (session != null) {
            for (int i = 0; i < count; ++i) {
                Fragment f = adapter.getItem(i);

                if (f instanceof WorkoutSessionFragment) {
                    ((WorkoutSessionFragment) f).exitAmbientView();
                }
            }
        }
    }


    /**
     * A pause is counted only when toggling out of CAPTURING, so a resume toggle from PAUSED adds
     * nothing.
     */
    public void handleStartPauseResumeClick() {
        WorkoutManager manager = WorkoutManager.getInstance(getApplicationContext());
        WorkoutSession session = manager.getCurrentWorkoutSession();

        if (session != null) {
            if (session.getState() == SessionState.CAPTURING) {
                mSessionCheckin.incrementPauseCount();
            }

            session.togglePauseResumeState();
        }
    }

    /**
     * Only an active session is stopped. A later completion reaches this screen through
     * onStateChanged while the listener is registered.
     */
    public void handleStopClick() {
        WorkoutSession session = WorkoutManager.getInstance(getApplicationContext())
                .getCurrentWorkoutSession();

        if ((session != null) && session.isActive()) {
            session.stop();
        }
    }

    /**
     * Forwards the request to the current session, and does nothing when there is none.
     */
    public void requestDataUpdate() {
        WorkoutSession session = WorkoutManager.getInstance(getApplicationContext())
                .getCurrentWorkoutSession();

        if (session != null) {
            session.requestDataUpdate();
        }
    }

    /**
     * Looks the session up again on each call instead of caching it, so callers always see the
     * manager's current session.
     */
    public WorkoutSession getCurrentSession() {
        WorkoutSession session = WorkoutManager.getInstance(getApplicationContext())
                .getCurrentWorkoutSession();
        return session;
    }


    // Implements WorkoutSessionListener
    //----------------------------------------------------------------

    @Override
    public void onDataChanged() {
        // Every page that is a WorkoutSessionFragment is refreshed, not only the visible one.
        FlowAdapter adapter = (FlowAdapter) mViewPager.getAdapter();
        int count = adapter.getCount();

        for (int i = 0; i < count; ++i) {
            Fragment f = adapter.getItem(i);

            if (f instanceof WorkoutSessionFragment) {
                ((WorkoutSessionFragment) f).refreshUi();
            }
        }
    }

    @Override
    public void onStateChanged() {
        WorkoutSession session = WorkoutManager.getInstance(getApplicationContext())
            .getCurrentWorkoutSession();

        if ((session != null) && session.isCompleted()) {
            WorkoutSessionUtils.resetIconControls();
            launchSummaryActivity();
        } else if (session != null) {
            // States other than CAPTURING and PAUSED leave the pause bar as it is.
            switch (session.getState()) {
                case CAPTURING:
                    showAndHidePauseBar(false);
                    break;
                case PAUSED:
                    showAndHidePauseBar(true);
                    break;
            }
            FlowAdapter adapter = (FlowAdapter) mViewPager.getAdapter();

            int count = adapter.getCount();

            for (int i = 0; i < count; ++i) {
                Fragment f = adapter.getItem(i);

                if (f instanceof WorkoutSessionFragment) {
                    ((WorkoutSessionFragment) f).sessionStateChanged();
                }
            }
        }
    }

    /**
     * Shows the shared overlay with a title chosen by celebration type and a value and subtitle
     * chosen by goal type, then schedules the overlay to hide after 4000 ms. A goalType other than
     * 1, 2 or 3 leaves the value text from the previous celebration.
     */
    @Override
    public void onGoalReached(
            WorkoutSession.CelebrationType type, int goalType, long currentGoalValue) {
        // Views may still exist after onStop, but without a handler the overlay could never be
        // hidden, so it is not shown at all.
        if (null == mHandler) {
            Log.e(TAG, "goal reached after activity stopped, no celebration");
            return;
        }

        // The colours are picked to match the current ambient state, because onEnterAmbient and
        // onExitAmbient recolour only an overlay that is already visible.
        if (isAmbient()) {
            showCelebrationInAmbientMode();
        } else {
            showCelebrationInNormalMode();
        }

        mMetricContainer.setVisibility(View.GONE);
        mCelebView.setVisibility(View.VISIBLE);

        // goal types: 1 = duration, 2 = distance, 3 = steps
        if (goalType == 2) {
            // The goal value is cast to int before formatting, so a value above Integer.MAX_VALUE
            // would wrap.
            mCelebValue.setText(WorkoutSessionUtils
                    .generateDistanceString(getApplicationContext(),
                            (int) currentGoalValue, mbImperialUnits));

            // At the halfway point the unit name goes into the halfway template, for example the
            // kilometres string when metric units are on. For other types the subtitle is just the
            // unit name.
            if (type == WorkoutSession.CelebrationType.GOAL_HALFREACHED) {
                mCelebValueSubTitle.setText(
                        getString(R.string.celebration_sub_title_distance_way_goal,
                                (mbImperialUnits)
                                        ? getString(R.string.miles) :
                                getString(R.string.kilometers)));
            } else {
                mCelebValueSubTitle.setText(getString((mbImperialUnits) ?
                        R.string.miles : R.string.kilometers));
            }
        } else if (goalType == 1) {
            mCelebValue.setText(WorkoutSessionUtils.generateStartScreenDurationString(
                    (int) currentGoalValue, true, null));

            if (type == WorkoutSession.CelebrationType.GOAL_HALFREACHED) {
                mCelebValueSubTitle.setText(
                        getString(R.string.celebration_sub_title_distance_way_goal,
                                getString(R.string.time)));
            } else {
                mCelebValueSubTitle.setText(getString(R.string.time));
            }
        } else if (goalType == 3) {
            // Steps are shown as the raw count, with no unit formatting.
            mCelebValue.setText(String.valueOf(currentGoalValue));
            if (type == WorkoutSession.CelebrationType.GOAL_HALFREACHED) {
                mCelebValueSubTitle
                        .setText(getString(R.string.celebration_sub_title_distance_way_goal,
                                getString(R.string.steps)));
            } else {
                mCelebValueSubTitle.setText(getString(R.string.steps));
            }
        }
        // A type outside these four keeps the previous title.
        if (type == WorkoutSession.CelebrationType.GOAL_HALFREACHED) {
            mCelebTitle.setText(getString(R.string.celebration_title_halfway_goal));
        } else if (type == WorkoutSession.CelebrationType.GOAL_REACHED) {
            mCelebTitle.setText(getString(R.string.celebration_title_goal_reached));
        } else if (type == WorkoutSession.CelebrationType.GOAL_DOUBLED) {
            mCelebTitle.setText(getString(R.string.celebration_title_doubled_goal));
        } else if (type == WorkoutSession.CelebrationType.GOAL_TRIPLED) {
            mCelebTitle.setText(getString(R.string.celebration_title_tripled_goal));
        }

        // Stores the ordinal of the latest celebration type, so each goal event overwrites the one
        // before it.
        mSessionCheckin.setEndContext(type.ordinal());
        // Removing the pending hide first means each new celebration gets a full 4000 ms, counted
        // from this call.
        mHandler.removeCallbacks(mCelebRunnable);
        mHandler.postDelayed(mCelebRunnable, 4000);
    }

    /**
     * Ambient look for the overlay; onEnterAmbient applies the same resources to an overlay that
     * is already visible.
     */
    private void showCelebrationInAmbientMode() {

        mCelebView.setBackgroundColor(getResources().getColor(android.R.color.white));
        mCelebIcon.setImageResource(R.drawable.ic_cards_notifications_success_ambient);
        mCelebTitle.setTextAppearance(this, R.style.WhiteTitle);
        mCelebValue.setTextAppearance(this, R.style.WhiteText1);
        mCelebValueSubTitle.setTextAppearance(this, R.style.WhiteText2);
    }

    /**
     * Interactive look for the overlay; onExitAmbient applies the same resources when ambient
     * ends.
     */
    private void showCelebrationInNormalMode() {
        mCelebView.setBackgroundColor(getResources().getColor(R.color.celebration_background));
        mCelebIcon.setImageResource(R.drawable.ic_cards_notifications_success);
        mCelebTitle.setTextAppearance(this, R.style.WhiteTitleAmbient);
        mCelebValue.setTextAppearance(this, R.style.WhiteText1Ambient);
        mCelebValueSubTitle.setTextAppearance(this, R.style.WhiteText2Ambient);
    }

    @Override
    public void onLapsCompleted(WorkOutSessionLap currentCompletedLap) {
        if (null == mHandler) {
            Log.e(TAG, "lap completed after activity stopped, no celebration");
            return;
        }

        if (isAmbient()) {
            showCelebrationInAmbientMode();
        } else {
            showCelebrationInNormalMode();
        }

        mMetricContainer.setVisibility(View.GONE);
        mCelebView.setVisibility(View.VISIBLE);

        mCelebTitle.setText(getString(R.string.celebration_title_lap,
                currentCompletedLap.getId()));
        mCelebValue.setText(WorkoutSessionUtils
                .generatePaceString(currentCompletedLap.getAvgPace(), mbImperialUnits));
        mCelebValueSubTitle.setText(getString(R.string.pace));
        mHandler.removeCallbacks(mCelebRunnable);
        mHandler.postDelayed(mCelebRunnable, 4000);
    }

    /**
     * When commits are not allowed, the whole call does nothing: no fragment, no confirmStop and
     * no counter. Otherwise it shows the confirm fragment, tells the session a stop is pending,
     * jumps to stats, and keeps the screen on for 6000 ms.
     */
    public void confirmWorkoutEnd() {
        if (mFragmentCommitAllowed) {

            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            confirmFrag = new WorkoutEndConfirmFragment();
            ft.add(R.id.confirm_view, confirmFrag);
            //add to backstack so that back press also deletes confirm fragment
            ft.addToBackStack(null);
            ft.commit();

            WorkoutSession session = WorkoutManager.getInstance(getApplicationContext())
                    .getCurrentWorkoutSession();

            if (session != null) {
                session.confirmStop();
            }

            mLastSelectedScreen = PageType.STATS_SCREEN;
            mViewPager.setCurrentItem(WORKOUT_STATS_SCREEN_FRAGMENT_ID);
            // Keeps the display on while the user decides. The delayed clear below and onStop both
            // remove the flag again.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (null != mHandler) {
                // The delayed clear is only scheduled while started; after onStop, the flag has
                // already been cleared there.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }, 6000);
            }

            mSessionCheckin.incrementEndCount();
        }
    }

    /**
     * Dismisses the confirm fragment when the caller says it is showing, then resumes the session.
     * A session that is no longer active sends the user to the summary instead.
     */
    public void resumeBackSession(boolean activeFrag) {
        if (activeFrag) {
            FragmentManager fm = getFragmentManager();
            fm.popBackStack();
        }
        WorkoutSession session = WorkoutManager.getInstance(getApplicationContext())
                .getCurrentWorkoutSession();
        if ((session != null) && session.isActive()) {
            session.resumeFromConfirmStop();
        } else {
            launchSummaryActivity();
        }
    }

    /**
     * With force, or before any page was selected, the target becomes the stats page; otherwise it
     * stays the last selected page type. The first adapter item whose class matches exactly is
     * selected, so a subclass does not match, and nothing happens when no item matches.
     */
    public void showStatsScreen(boolean force) {
        if (mLastSelectedScreen == PageType.INVALID_SCREEN || force) {
            mLastSelectedScreen = PageType.STATS_SCREEN;
        }

        FlowAdapter adapter = (FlowAdapter) mViewPager.getAdapter();

        for (int i = 0; i < adapter.getCount(); i++) {
            Fragment f = adapter.getItem(i);
            if (f.getClass() == mLastSelectedScreen.getScreenClass()) {
                mViewPager.setCurrentItem(i);
                break;
            }
        }
    }

    /**
     * The bar can appear only when pause is requested and the current page is not the control
     * page. In ambient mode it is shown without animation. In interactive mode it slides in only
     * from GONE, so repeated calls don't replay the animation. Hiding slides it out only when it
     * is visible.
     */
    public void showAndHidePauseBar(boolean pause) {
        RelativeLayout pauseView = (RelativeLayout) findViewById(R.id.pause_view);
        TextView pauseText = (TextView) findViewById(R.id.pause_text);

        if (pause && !isControlScreen(mViewPager.getCurrentItem())) {
            if (isAmbient()) {
                pauseView.setBackgroundResource(R.drawable.pause_view_background_ambient);
                pauseText.setTextColor(getResources().getColor(android.R.color.black));
                pauseView.setVisibility(View.VISIBLE);
            } else {
                pauseView.setBackgroundResource(R.drawable.pause_view_background);
                pauseText.setTextColor(getResources().getColor(android.R.color.white));

                if (pauseView.getVisibility() == View.GONE) {
                    pauseView.setVisibility(View.VISIBLE);
                    pauseView.startAnimation(
                            AnimationUtils.loadAnimation(this, R.anim.view_sliding_in_bottom));
                }
            }
        } else {
            if (pauseView.getVisibility() == View.VISIBLE) {
                pauseView.startAnimation(
                        AnimationUtils.loadAnimation(this, R.anim.view_sliding_out_bottom));
                pauseView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Only the first WorkoutSessionControlFragment in the adapter counts. For example, with the
     * control page at index 0, position 0 gives true and any other position gives false. With no
     * control page, the result is always false.
     */
    private boolean isControlScreen(int position) {
        boolean isControlScreen = false;
        FlowAdapter adapter = (FlowAdapter) mViewPager.getAdapter();
        int count = adapter.getCount();

        for (int i = 0; i < count; ++i) {
            Fragment f = adapter.getItem(i);

            if (f instanceof WorkoutSessionControlFragment) {
                if (i == position) {
                    isControlScreen = true;
                }

                break;
            }
        }

        return isControlScreen;
    }


    /**
     * True when the current page is the control page or the music page. Out-of-range positions
     * give false.
     */
    private boolean inMusicOrControlScreen() {
        boolean inControl = false;
        int position = mViewPager.getCurrentItem();
        if ((position >= 0) && (position < mViewPager.getAdapter().getCount())) {
            FlowAdapter adapter = (FlowAdapter) mViewPager.getAdapter();
            Fragment f = adapter.getItem(position);
            if ((f instanceof WorkoutSessionControlFragment) ||
                    (f instanceof WorkoutSessionMusicControlFragment)) {
                inControl = true;
            }
        }
        return inControl;
    }

    // ViewPager.OnPageChangeListener implementation
    //---------------------------------------------------------------

    @Override
    public void onPageSelected(int position) {
        if ((position >= 0) && (position < mViewPager.getAdapter().getCount())) {
            FlowAdapter adapter = (FlowAdapter) mViewPager.getAdapter();
            Fragment f = adapter.getItem(position);

            for (PageType pt : PageType.values()) {
                if (f.getClass() == pt.getScreenClass()) {
                    mLastSelectedScreen = pt;
                    if (mLastSelectedScreen == PageType.MUSIC_CONTROL_SCREEN) {
                        mSessionCheckin.incrementMusicScreenLaunchCount();
                        break;
                    } else if (mLastSelectedScreen == PageType.WORKOUT_CONTROL_SCREEN) {
                        mSessionCheckin.incrementCtrlScreenLaunchCount();
                        break;
                    } else if (mLastSelectedScreen == PageType.STATS_SCREEN) {
                        mSessionCheckin.incrementMetricScreenLaunchCount();
                        break;
                    } else if (mLastSelectedScreen == PageType.HR_ZONE_SCREEN) {
                        mSessionCheckin.incrementHrzScreenLaunchCount();
                        break;
                    } else if (mLastSelectedScreen == PageType.LAPS_SCREEN) {
                        mSessionCheckin.incrementLapScreenLaunchCount();
                    }
                    break;
                }
            }
        }

        // Runs even when the position is out of range; onPageCentered then returns early.
        onPageCentered(position);

        WorkoutSession session = WorkoutManager.getInstance(getApplicationContext())
                .getCurrentWorkoutSession();

        // Only paused sessions change the bar here; while capturing, the bar is left to
        // onStateChanged.
        if ((session != null) && (session.getState() == SessionState.PAUSED)) {
            if (isControlScreen(position)) {
                showAndHidePauseBar(false);
            } else {
                showAndHidePauseBar(true);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // This overriding method is intentionally left empty.
        // It is required by the ViewPager.OnPageChangeListener interface
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Out-of-range positions are ignored. The cast requires every adapter page to be a
     * WorkoutSessionFragment.
     */
    private void onPageCentered(int position) {
        FlowAdapter adapter = (FlowAdapter) mViewPager.getAdapter();

        if ((position < 0) || (position >= adapter.getCount())) {
            return;
        }

        WorkoutSessionFragment f = (WorkoutSessionFragment) adapter.getItem(position);
        f.onPageFocus();
    }

    /**
     * Opens the summary, passing the session id when a session still exists, logs the checkin
     * record, and finishes this activity.
     */
    private void launchSummaryActivity() {
        // show the summary
        Intent summaryIntent = new Intent(this, WorkoutSummaryActivity.class);
        // The current session, when there is one, supplies the id passed to the summary.
        WorkoutSession session = getCurrentSession();
        if (session != null) {
            summaryIntent.putExtra("workout_session_id", session.getSessionId());
        }
        startActivity(summaryIntent);
        // Zero for both animations switches off the transition, so the summary replaces this
        // screen directly.
        overridePendingTransition(0, 0);
        CheckinManager.getInstance(getApplicationContext()).logRunSessionCheckin(mSessionCheckin);
        finish();
    }

    /**
     * Links each page kind to its fragment class; lookups in this class match on getScreenClass,
     * not on id.
     */
    private enum PageType {
        /**
         * Placeholder used before any page has been selected; its null class never matches a
         * fragment.
         */
        INVALID_SCREEN(-1, null),
        WORKOUT_CONTROL_SCREEN(0, WorkoutSessionControlFragment.class),
        MUSIC_CONTROL_SCREEN(1, WorkoutSessionMusicControlFragment.class),
        STATS_SCREEN(2, WorkoutSessionStatsFragment.class),
        HR_ZONE_SCREEN(3, WorkoutSessionHeartRateFragment.class),
        LAPS_SCREEN(4, WorkoutSessionLapsFragment.class);

        private int id;
        private Class<?> klass;

        PageType(int id, Class<?> klass) {
            this.id = id;
            this.klass = klass;
        }

        public Class<?> getScreenClass() {
            return klass;
        }
    }
}
