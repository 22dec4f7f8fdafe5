package com.motorola.omni.fitness.ui;

import android.app.FragmentManager;

import com.motorola.omni.FlowAdapter;

public class WorkoutAdapter extends FlowAdapter {

    /**
     * Page order for FlowAdapter. The variant with music controls inserts that page second, right
     * after the control page, and the caller picks one array.
     */
    static final Class[] sFragments = new Class[]{
            WorkoutSessionControlFragment.class,
            WorkoutSessionStatsFragment.class,
            WorkoutSessionHeartRateFragment.class,
            WorkoutSessionLapsFragment.class,
    };

    static final Class[] sFragmentsWithMusicControls = new Class[]{
            WorkoutSessionControlFragment.class,
            WorkoutSessionMusicControlFragment.class,
            WorkoutSessionStatsFragment.class,
            WorkoutSessionHeartRateFragment.class,
            WorkoutSessionLapsFragment.class,
    };


    /**
     * Create a new instance of WorkoutAdapter that will interact with the given fragment manager.
     *
     * @param fm        fragment manager.
     * @param fragments fragment classes to show.
     */
    public WorkoutAdapter(FragmentManager fm, Class[] fragments) {
        super(fm, fragments);
    }
}
