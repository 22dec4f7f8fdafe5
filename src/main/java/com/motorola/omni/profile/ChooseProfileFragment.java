package com.motorola.omni.profile;

import com.motorola.omni.R;

/**
 * Ends the profile pages of the first onboarding.
 */
public class ChooseProfileFragment extends ProfilePageFragment {

    public ChooseProfileFragment() {
        super(8, R.string.my_profile);
    }
}
