/*
 * Offers play/pause, next and previous buttons that control whichever media app is playing. At
 * creation it probes MediaSessionManager.getActiveSessions, and if that throws a SecurityException
 * it drops the manager and falls back to AudioManager. isInActivePlayback either scans the active
 * sessions for one that is playing, remembering its controller, or asks AudioManager whether music
 * is active, and updatePlayState turns the result into a pause or play icon and label, with
 * ambient variants. Button clicks go through dispatchMediaKey, which picks a key code, updates the
 * button ahead of the player, and sends a down/up key pair through the remembered controller or
 * AudioManager. A music icon is shown while WorkoutSessionUtils reports it has not been shown,
 * then fades after 2.5 seconds via a handler that onStop cancels.
 */
package com.motorola.omni.fitness.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.omni.R;
import com.motorola.omni.fitness.WorkoutSessionUtils;

import java.util.List;

public class WorkoutSessionMusicControlFragment extends WorkoutSessionFragment {

    private final static String TAG = WorkoutSessionMusicControlFragment.class.getSimpleName();

    private AudioManager mAudioManager;
    private MediaSessionManager mMediaSessionManager;
    private RelativeLayout mPreviousBtn;
    private RelativeLayout mNextBtn;
    private RelativeLayout mPlayPauseBtn;
    private ImageView mMusicBtn;
    private TextView mPlayPauseLabel;
    private ImageView mPreviousIcon;
    private ImageView mNextIcon;
    private ImageView mPlayPauseIcon;
    private Handler mAnimationHandler;
    /**
     * Assigned only in isInActivePlayback, to the last session found playing. It is not cleared
     * when playback stops, so later key events still go to that controller.
     */
    private MediaController mMediaController = null;
    /**
     * Toggled by the ambient enter/exit methods and read by updatePlayState to pick the ambient or
     * normal icon set.
     */
    private boolean mIsInAmbientView = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this page
        View view = inflater.inflate(R.layout.workout_session_music_control, container, false);

        // Reset on each creation so AudioManager is set only when the session probe below fails.
        mAudioManager = null;
        mMediaSessionManager = (MediaSessionManager) getActivity().getSystemService(Context.MEDIA_SESSION_SERVICE);

        try {
            // This is just to test the availability of a MediaSessionManager
            if (mMediaSessionManager != null) {
                // The returned list is discarded; the call only tests whether a SecurityException
                // is thrown for this app.
                mMediaSessionManager.getActiveSessions(null);
            }
        } catch (SecurityException e) {
            Log.e(TAG, "No permission for MediaController try AudioManager instead");
            mMediaSessionManager = null;
            mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        }
        setupUI(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resyncs the button with any playback change made while the fragment was not resumed.
        updatePlayState();
        // Show the music icon briefly the first time only
        if (!WorkoutSessionUtils.isMusicIconShown()) {
            if (mAnimationHandler == null) {
                // Created lazily because onStop nulls the handler, so each resume after a stop
                // needs a new one.
                mAnimationHandler = new Handler();
            }

            mMusicBtn.setVisibility(View.VISIBLE);
            // Hides the icon 2500 ms later, and the flag set next stops it from appearing on later
            // resumes.
            mAnimationHandler.postDelayed(new RemoveTopIconRunnable(), 2500);
            WorkoutSessionUtils.setMusicIconShown(true);
        } else {
            mMusicBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        if (mAnimationHandler != null) {
            // Passing null removes every pending callback, so a queued fade cannot run after the
            // fragment stops.
            mAnimationHandler.removeCallbacksAndMessages(null);
            mAnimationHandler = null;
        }
        super.onStop();
    }

    private void updatePlayState() {
        boolean isInPlayback = isInActivePlayback();
        updatePlayState(isInPlayback);
    }

    /**
     * Does nothing before the view exists. true shows the pause icon and label because pausing is
     * the available action, and false shows play.
     */
    private void updatePlayState(boolean state) {
        if (getView() != null) {
            if (state) {
                // it is time to let user know that it can pause now.
                if (mIsInAmbientView) {
                    mPlayPauseIcon.setImageResource(R.drawable.ic_pause_ambient_24dp);
                } else {
                    mPlayPauseIcon.setImageResource(R.drawable.ic_pause_24dp);
                }
                mPlayPauseLabel.setText(R.string.pause);
            } else {
                if (mIsInAmbientView) {
                    mPlayPauseIcon.setImageResource(R.drawable.ic_play_ambient_24dp);
                } else {
                    mPlayPauseIcon.setImageResource(R.drawable.ic_play_24dp);
                }
                mPlayPauseLabel.setText(R.string.play);
            }
        }
    }

    /**
     * The loop does not stop at the first match, so with several sessions playing, the last one in
     * the list becomes mMediaController. If neither manager is available it returns false.
     */
    private boolean isInActivePlayback() {
        boolean isInPlayback = false;
        if (mMediaSessionManager != null) {
            List<MediaController> mediaControllers = mMediaSessionManager.getActiveSessions(null);
            for (int i = 0; i < mediaControllers.size(); i++) {
                MediaController controller = mediaControllers.get(i);
                PlaybackState playbackState = controller.getPlaybackState();
                if (playbackState != null && playbackState.getState() == PlaybackState.STATE_PLAYING) {
                    isInPlayback = true;
                    mMediaController = mediaControllers.get(i);
                }
            }
        } else if (mAudioManager != null) {
            isInPlayback = mAudioManager.isMusicActive();
        }
        return isInPlayback;
    }

    private void setupUI(View view) {
        WorkoutActivity parent = (WorkoutActivity) getActivity();
        if (parent != null) {
            mPreviousBtn = (RelativeLayout) view.findViewById(R.id.prev_track_btn);
            mNextBtn = (RelativeLayout) view.findViewById(R.id.next_track_btn);
            mPlayPauseBtn = (RelativeLayout) view.findViewById(R.id.play_pause_btn);
            mMusicBtn = (ImageView) view.findViewById(R.id.music_image_btn);
            mNextIcon = (ImageView) view.findViewById(R.id.next_track_button);
            mPlayPauseIcon = (ImageView) view.findViewById(R.id.play_pause_button);
            mPreviousIcon = (ImageView) view.findViewById(R.id.prev_track);
            mPlayPauseLabel = (TextView) view.findViewById(R.id.play_pause_text);
            // 0 = play/pause, 1 = next, 2 = previous
            mPlayPauseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchMediaKey(0);
                }
            });

            mPreviousBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchMediaKey(2);

                }
            });

            mNextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchMediaKey(1);
                }
            });
        }
    }

    private void dispatchMediaKey(int mediaKeyEvent) {
        // -1 survives only on the default path, which returns before any event is sent.
        int mediaKeyCode = -1;
        switch (mediaKeyEvent) {
            case 0:
                // Toggles on the state found right now: if something is playing it sends pause and
                // shows play, otherwise it sends play and shows pause. The icon is set before the
                // key goes out, not from the player's resulting state.
                if (isInActivePlayback()) {
                    mediaKeyCode = KeyEvent.KEYCODE_MEDIA_PAUSE;
                    updatePlayState(false);
                } else {
                    mediaKeyCode = KeyEvent.KEYCODE_MEDIA_PLAY;
                    updatePlayState(true);
                }
                break;

            case 1:
                mediaKeyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
                // Next and previous assume playback carries on, so the button switches to pause.
                updatePlayState(true);
                break;

            case 2:
                mediaKeyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                updatePlayState(true);
                break;

            default:
                Log.e(TAG, "Invalid MEDIA_KEY_CODE");
                return;
        }

        // This use the MediaController-API
        if (mMediaController != null) {
            // A down event followed by an up event acts as one full press of a hardware media
            // button.
            mMediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, mediaKeyCode));
            mMediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, mediaKeyCode));
        }
        // Fallback to use the Audio-API
        else if (mAudioManager != null){
            // Used only when no controller has been remembered, which covers both the AudioManager
            // fallback and the case where no session was ever found playing.
            mAudioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, mediaKeyCode));
            mAudioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, mediaKeyCode));
        }
    }

    @Override
    public void refreshUi() {
        // nothing to do for now.
    }

    @Override
    public void sessionStateChanged() {
        // nothing to do for now.
    }

    @Override
    public void enterAmbientView() {
        // The flag is set before updatePlayState so the redrawn play/pause icon already uses the
        // ambient set.
        mIsInAmbientView = true;
        WorkoutActivity parent = (WorkoutActivity) getActivity();
        if (parent != null) {
            updatePlayState();
            mPreviousIcon.setImageResource(R.drawable.ic_prev_ambient_24dp);
            mNextIcon.setImageResource(R.drawable.ic_next_ambient_24dp);
        }
    }

    @Override
    public void exitAmbientView() {
        mIsInAmbientView = false;
        WorkoutActivity parent = (WorkoutActivity) getActivity();
        if (parent != null) {
            updatePlayState();
            mPreviousIcon.setImageResource(R.drawable.ic_prev_24dp);
            mNextIcon.setImageResource(R.drawable.ic_next_24dp);
        }
    }

    @Override
    public void onPageFocus() {
        // Rechecks playback whenever this page gains focus, since another app may have started or
        // stopped media meanwhile.
        updatePlayState();
    }

    /**
     * Fades out and hides the music icon.
     */
    private class RemoveTopIconRunnable implements Runnable {
        /**
         * Skipped once the fragment is detached, because loading the animation needs the activity
         * as its context.
         */
        @Override
        public void run() {
            if (getActivity() != null) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
                mMusicBtn.startAnimation(fadeOutAnimation);
                mMusicBtn.setVisibility(View.GONE);
            }
        }
    }
}
