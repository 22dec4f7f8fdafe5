/*
 * Shows a 6-second delayed confirmation before ending a workout in the host activity, which it
 * casts to WorkoutActivity. If the timer runs out, it calls handleStopClick. Tapping the view
 * cancels and resumes the session with true, and leaving the screen before either happens resumes
 * it with false. The two flags record which outcome happened, so onStop does not act a second
 * time.
 */
package com.motorola.omni.fitness.ui;

import com.motorola.omni.R;
import android.app.Fragment;
import android.os.Bundle;
import android.support.wearable.view.DelayedConfirmationView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class WorkoutEndConfirmFragment extends Fragment implements
        DelayedConfirmationView.DelayedConfirmationListener
{
    @SuppressWarnings("UnusedDeclaration")
    private static final String TAG = WorkoutEndConfirmFragment.class.getSimpleName();

    private DelayedConfirmationView mDelayedView;
    private boolean mbTimerFinished = false;
    private boolean mbCancelClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.end_run_confirm_fragment, container, false);
        mDelayedView = (DelayedConfirmationView) view.findViewById(R.id.delayed_confirm);

        mDelayedView.setListener(this);
        mDelayedView.setTotalTimeMs(6000L);
        mDelayedView.start();

        return view;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Detaching the listener first stops a later timer expiry from ending the workout after
        // the user has already left this screen.
        if((!mbTimerFinished) && (!mbCancelClicked))
        {
            mDelayedView.setListener(null);
            WorkoutActivity parent = (WorkoutActivity)getActivity();
            if(parent != null)
            {
                parent.resumeBackSession(false);
            }
        }
    }

    @Override
    public void onTimerFinished(View view)
    {
        mbTimerFinished = true;
        WorkoutActivity parent = (WorkoutActivity)getActivity();
        if(parent != null)
        {
            parent.handleStopClick();
        }
    }

    @Override
    public void onTimerSelected(View view)
    {
        mbCancelClicked = true;
        // The background changes to the cancelled colour as visible feedback before control goes
        // back to the session.
        mDelayedView.setBackgroundColor(getResources().getColor(R.color.end_confirm_cancelled));

        WorkoutActivity parent = (WorkoutActivity)getActivity();
        if(parent != null)
        {
            parent.resumeBackSession(true);
        }
    }
}
