/*
 * Shows a watch screen with the elapsed time of the current workout. It is refreshed on session
 * data and state callbacks and on each ambient update. The activity is registered as a
 * WorkoutSessionListener between onStart and onStop, and closes itself when WorkoutManager reports
 * no current session. Entering ambient mode switches both text views and the layout to ambient
 * colours and turns off anti-aliasing; leaving it restores the normal colours.
 */
package com.motorola.omni.fitness.ui;

import android.app.NotificationManager;
import android.os.Bundle;
import android.support.wearable.R;
import android.support.wearable.activity.WearableActivity;
import android.view.View;
import android.widget.TextView;

import com.motorola.omni.common.fitness.WorkOutSessionLap;
import com.motorola.omni.fitness.WorkoutManager;
import com.motorola.omni.fitness.WorkoutSession;
import com.motorola.omni.fitness.WorkoutSessionListener;
import com.motorola.omni.fitness.WorkoutSessionUtils;

public class WorkoutNotifyActivity extends WearableActivity implements WorkoutSessionListener
{

    private View mLayout;

    private TextView titleView;

    private TextView subTitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workout_notify);
        mLayout = findViewById(R.id.notify_layout);

        titleView = (TextView) findViewById(R.id.title);
        subTitleView = (TextView) findViewById(R.id.sub_title);

        // Enabling ambient support is what makes onEnterAmbient, onExitAmbient and onUpdateAmbient
        // get called.
        setAmbientEnabled();

    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails)
    {
        super.onEnterAmbient(ambientDetails);
        titleView.setTextColor(getResources().getColor(R.color.notify_ambient_text));
        subTitleView.setTextColor(getResources().getColor(R.color.notify_ambient_text));
        titleView.getPaint().setAntiAlias(false);
        subTitleView.getPaint().setAntiAlias(false);
        mLayout.setBackgroundColor(getResources().getColor(R.color.notify_ambient_background));
    }

    @Override
    public void onExitAmbient()
    {
        super.onExitAmbient();
        titleView.setTextColor(getResources().getColor(R.color.notify_title));
        subTitleView.setTextColor(getResources().getColor(R.color.notify_subtitle));
        titleView.getPaint().setAntiAlias(true);
        subTitleView.getPaint().setAntiAlias(true);
        mLayout.setBackgroundColor(getResources().getColor(R.color.notify_background));
    }

    @Override
    public void onUpdateAmbient()
    {
        super.onUpdateAmbient();
        // Ambient updates arrive periodically while the watch is dimmed, so refreshing here keeps
        // the shown duration moving.
        updateUI();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The UI is filled before registering, so the first frame does not wait for a session
        // callback.
        updateUI();
        WorkoutSession session = WorkoutManager.getInstance(getApplicationContext()).getCurrentWorkoutSession();
        if(session != null)
        {
            session.registerListener(this);
        }
        else
        {
            // With no session running there is nothing to show, so the notification with id 1000
            // is removed along with this screen.
            clearPersistentNotification();
            finish();
        }
    }

    private void clearPersistentNotification()
    {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(1000);
    }

    @Override
    protected void onStop()
    {
        WorkoutSession session = WorkoutManager.getInstance(getApplicationContext()).getCurrentWorkoutSession();
        if(session != null)
        {
            // Unregistering here pairs with the registration in onStart, so the session keeps no
            // listener for a stopped activity.
            session.unregisterListener(this);
        }
        super.onStop();
    }


    @Override
    public void onDataChanged()
    {
        WorkoutSession session = WorkoutManager.getInstance(getApplicationContext()).getCurrentWorkoutSession();
        updateUI();
    }

    @Override
    public void onStateChanged()
    {
        updateUI();
    }

    /**
     * Goal and lap events do not change this screen, so these callbacks do nothing.
     */
    @Override
    public void onGoalReached(WorkoutSession.CelebrationType celType, int goalType, long goalVal)
    {

    }

    @Override
    public void onLapsCompleted(WorkOutSessionLap wOSesLap)
    {
    }

    /**
     * If the session has ended in the meantime, both texts keep their last values.
     */
    private void updateUI()
    {
        WorkoutSession session = WorkoutManager.getInstance(getApplicationContext()).getCurrentWorkoutSession();
        if (session != null)
        {
            subTitleView.setText(R.string.workout_in_progress);
            titleView.setText(WorkoutSessionUtils.generateDurationString(session.getCurrentDuration(), false,null));
        }
    }

}
