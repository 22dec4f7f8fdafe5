/*
 * Hands FlowAdapter the given fragment manager and a fixed ordered pair of fragment classes:
 * CurrentGoalsFragment, then LearningFragment.
 */
package com.motorola.omni;

import android.app.FragmentManager;

public class LearningAdapter extends FlowAdapter {

    private static final Class[] sFragments = new Class[] {
            CurrentGoalsFragment.class,
            LearningFragment.class
    };

    public LearningAdapter (FragmentManager fragmentManager) {
        super(fragmentManager, sFragments);
    }

}
