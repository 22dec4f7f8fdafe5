/*
 * Gives FlowAdapter the page classes LauncherFragment and SettingsFragment, in that order.
 */
package com.motorola.omni;

import android.app.FragmentManager;

public class LauncherAdapter extends FlowAdapter {
    private static final Class[] sFragments = new Class[]{
            LauncherFragment.class,
            SettingsFragment.class
    };
    public LauncherAdapter(FragmentManager fm) {
        super(fm, sFragments);
    }

}
