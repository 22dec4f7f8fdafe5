/*
 * Passes the day, week and info health fragment classes, in that order, to FlowAdapter through its
 * constructor.
 */
package com.motorola.omni;

import android.app.FragmentManager;

public class HealthAdapter extends FlowAdapter {

    private final static Class[] sFragments;

    static {
        sFragments = new Class[] {HealthDayFragment.class, HealthWeekFragment.class,
            HealthInfoFragment.class};
    }

    public HealthAdapter(FragmentManager fm) {
        super(fm, sFragments);
    }

}
