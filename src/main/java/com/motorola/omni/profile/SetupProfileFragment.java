/*
 * Page key 3 with no picker, so a tap finishes the page at once.
 */
package com.motorola.omni.profile;

import com.motorola.omni.R;

/**
 * Introduces the profile pages.
 */
public class SetupProfileFragment extends ProfilePageFragment {

    public SetupProfileFragment() {
        super(3, R.string.summary_profile_text);
    }
}
