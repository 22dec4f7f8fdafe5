/*
 * Gives the parent adapter a fixed order of two fragment classes: steps and distance first, then
 * weekly steps.
 */
package com.motorola.omni;

import android.app.FragmentManager;

public class StepsAdapter extends FlowAdapter {

    private static final Class[] sFragments = {
            StepsDistanceFragment.class,
            WeeklyStepsFragment.class
    };

    public StepsAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, sFragments);
    }

    @Override
    public int getItemPosition(Object object) {
        // The same value, -2, is returned for every object.
        return -2;
    }
}
