/*
 * Profile page with key 7 that opens the gender picker. After the shared finish step has notified
 * the host, it also closes the activity when in the settings flow.
 */
package com.motorola.omni.profile;

import android.app.Activity;
import android.os.Message;

import com.motorola.omni.R;
import com.motorola.omni.UserProfileFragment;
import com.motorola.omni.onboarding.OnboardingPagerActivity;

public class GenderFragment extends ProfilePageFragment {

    public GenderFragment() {
        super(7, R.string.gender);
    }

    @Override
    protected void showPicker(Activity activity, Message reply) {
        UserProfileFragment.GenderPicker.show(activity, reply);
    }

    /**
     * Gender is the last page when the profile is edited from the launcher.
     */
    @Override
    protected void onPageDone(Activity activity) {
        // Calling the base first lets the host receive key 7 before the activity closes.
        super.onPageDone(activity);
        if (OnboardingPagerActivity.isSettingsFlow) {
            activity.finish();
        }
    }
}
