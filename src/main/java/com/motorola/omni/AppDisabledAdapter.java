/*
 * Passes FlowAdapter the disabled-app screen and the settings fragment as its page classes.
 */
package com.motorola.omni;

import android.app.FragmentManager;

public class AppDisabledAdapter extends FlowAdapter {
    private static final Class[] sFragments = {
            AppDisabledFragment.class,
            SettingsFragment.class,
    };

    public AppDisabledAdapter(FragmentManager fm) {
        super(fm, sFragments);
    }

}
