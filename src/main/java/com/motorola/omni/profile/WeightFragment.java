/*
 * Profile page with key 5 whose tap opens the weight picker; a positive answer finishes the page
 * through the base class.
 */
package com.motorola.omni.profile;

import android.app.Activity;
import android.os.Message;

import com.motorola.omni.R;
import com.motorola.omni.UserProfileFragment;

public class WeightFragment extends ProfilePageFragment {

    public WeightFragment() {
        super(5, R.string.weight);
    }

    @Override
    protected void showPicker(Activity activity, Message reply) {
        UserProfileFragment.WeightPicker.show(activity, reply);
    }
}
