/*
 * Pager-style adapter over two fragment classes, steps/distance then calories, returning
 * POSITION_NONE for every item from getItemPosition.
 */
package com.motorola.omni;

import android.app.FragmentManager;

public class TodayAdapter extends FlowAdapter {
    private static final Class[] sFragments = new Class[] {
            StepsDistanceFragment.class,
            CaloriesFragment.class
        };

    public TodayAdapter(FragmentManager fm) {
        super(fm, sFragments);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
