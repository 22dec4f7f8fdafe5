/*
 * Profile page with key 4 whose tap opens the height picker; a positive answer on the reply
 * message finishes the page through the base class.
 */
package com.motorola.omni.profile;

import android.app.Activity;
import android.os.Message;

import com.motorola.omni.R;
import com.motorola.omni.UserProfileFragment;

public class HeightFragment extends ProfilePageFragment {

    public HeightFragment() {
        super(4, R.string.height);
    }

    @Override
    protected void showPicker(Activity activity, Message reply) {
        UserProfileFragment.HeightPicker.show(activity, reply);
    }
}
