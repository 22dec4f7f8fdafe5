/*
 * Drives the pause/resume and end buttons on a workout page hosted by WorkoutActivity, which owns
 * the session and handles both button actions. updateControlButtons reads the session state and
 * picks each icon and label from two inputs: whether the state is PAUSED and whether the page is
 * in ambient view. The host keeps the buttons current by calling sessionStateChanged,
 * enterAmbientView, exitAmbientView and onPageFocus. A top running icon appears only while
 * WorkoutSessionUtils reports it has not been shown yet, and it fades out after 2.5 seconds.
 */
package com.motorola.omni.fitness.ui;

import com.motorola.omni.R;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.omni.fitness.SessionState;
import com.motorola.omni.fitness.WorkoutSession;
import com.motorola.omni.fitness.WorkoutSessionUtils;

public class WorkoutSessionControlFragment extends WorkoutSessionFragment
{

  @SuppressWarnings("UnusedDeclaration")
  private static final String TAG = WorkoutSessionControlFragment.class.getSimpleName();

  private RelativeLayout mPauseRunBtn;
  private ImageView mPauseRunIcon;
  private RelativeLayout mEndRunBtn;
  private ImageView mEndRunIcon;
  private TextView mControlPauseLabel;

  private Handler mAnimationHandler;
  private boolean mIsInAmbientView = false;
  private SessionState mSessionState;
  private ImageView mTopRunningBtn;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.workout_control_fragment, container, false);
    setupUI(view);
    return view;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    updateControlButtons();

    // The shared flag is set right after scheduling the fade, so later resumes hide the icon
    // instead of showing it again.
    if (!WorkoutSessionUtils.isRunningIconShown())
    {
      if (mAnimationHandler == null)
      {
        mAnimationHandler = new Handler();
      }

      mTopRunningBtn.setVisibility(View.VISIBLE);

      mAnimationHandler.postDelayed(new RemoveTopIconRunnable(), 2500);
      WorkoutSessionUtils.setRunningIconShown(true);
    }
    else
    {
      mTopRunningBtn.setVisibility(View.GONE);
    }
  }

  @Override
  public void onStop()
  {

    // Dropping pending callbacks keeps RemoveTopIconRunnable from touching the view after the
    // fragment stops. A new Handler is created on the next resume if one is needed.
    if (mAnimationHandler != null)
    {
      mAnimationHandler.removeCallbacksAndMessages(null);
      mAnimationHandler = null;
    }
    super.onStop();
  }

  private void setupUI(View view)
  {
    // The host is captured once here, so both click listeners act on the activity this view was
    // created for.
    final WorkoutActivity parent = ((WorkoutActivity)getActivity());
    mPauseRunBtn = (RelativeLayout) view.findViewById(R.id.control_start_pause_btn);
    mPauseRunIcon = (ImageView) view.findViewById(R.id.control_start_pause_img);
    mEndRunBtn = (RelativeLayout) view.findViewById(R.id.control_stop_btn);
    mEndRunIcon = (ImageView)view.findViewById(R.id.control_stop_img);
    mTopRunningBtn = (ImageView)view.findViewById(R.id.main_btn);
    mControlPauseLabel = (TextView)view.findViewById(R.id.control_pause_label);

    mPauseRunBtn.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {

             if (parent != null) {
               // When resuming from pause, the host is asked to show the stats screen before the
               // toggle call.
               if(parent.getCurrentSession().getState() == SessionState.PAUSED) {
                 parent.showStatsScreen(true);
               }
               parent.handleStartPauseResumeClick();
             }
           }
      }
    );
    mEndRunBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (parent != null) {
          parent.confirmWorkoutEnd();
        }
      }
    });
  }

  /**
   * This page has no live data to redraw; its views change only on state or ambient changes.
   */
  @Override
  public void refreshUi()
  {
  }

  @Override
  public void sessionStateChanged()
  {
      updateControlButtons();
  }

  private void updateControlButtons()
  {

    final WorkoutActivity parent = ((WorkoutActivity)getActivity());
    if (parent != null)
    {
      // The state is cached so that onPageFocus can skip the redraw when nothing has changed.
      mSessionState = parent.getCurrentSession().getState();
      if (mIsInAmbientView)
      {
        mEndRunIcon.setImageResource(R.drawable.round_button_stop_disabled);
        mControlPauseLabel.getPaint().setAntiAlias(false);
      } else
      {
        mEndRunIcon.setImageResource(R.drawable.round_button_stop);
        mControlPauseLabel.getPaint().setAntiAlias(true);
      }
      // Any state other than PAUSED shows the pause icon and label.
      if (mSessionState == SessionState.PAUSED)
      {
        if (mIsInAmbientView)
        {
          mPauseRunIcon.setImageResource(R.drawable.round_button_start_disabled);
        }
        else
        {
          mPauseRunIcon.setImageResource(R.drawable.round_button_start);
        }
        mControlPauseLabel.setText(R.string.control_start);
      } else
      {
        if (mIsInAmbientView)
        {
          mPauseRunIcon.setImageResource(R.drawable.round_button_pause_disabled);
        }
        else
        {
          mPauseRunIcon.setImageResource(R.drawable.round_button_pause);
        }
        mControlPauseLabel.setText(R.string.control_pause);
      }
    }
  }

  @Override
  public void enterAmbientView()
  {
    mIsInAmbientView = true;
    updateControlButtons();
  }

  @Override
  public void exitAmbientView()
  {
    mIsInAmbientView = false;
    updateControlButtons();
  }

  @Override
  public void onPageFocus()
  {
    final WorkoutActivity parent = ((WorkoutActivity) getActivity());
    if(parent != null)
    {
      final WorkoutSession session = parent.getCurrentSession();
      if (session != null)
      {
        // A null cache means the buttons have not yet been drawn from a session, so they are
        // updated.
        if ((mSessionState == null) || (mSessionState != session.getState()))
        {
          updateControlButtons();
        }
      }
    }
  }

  /**
   * Runs once, 2500 ms after onResume. The getActivity check skips the fade if the fragment has
   * been detached in the meantime.
   */
  private class RemoveTopIconRunnable implements Runnable
  {

    @Override
    public void run()
    {
      if (getActivity() != null)
      {
        Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        mTopRunningBtn.startAnimation(anim);
        mTopRunningBtn.setVisibility(View.GONE);
      }
    }
  }
}
