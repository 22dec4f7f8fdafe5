/*
 * Profile page for the birth year, with page key 6 and the birth-year string as its title; it also
 * passes that string to the birthdate picker.
 */
package com.motorola.omni.profile;

import android.app.Activity;
import android.os.Message;

import com.motorola.omni.R;
import com.motorola.omni.UserProfileFragment;

public class AgeFragment extends ProfilePageFragment {

    public AgeFragment() {
        super(6, R.string.birth_year);
    }

    @Override
    protected void showPicker(Activity activity, Message reply) {
        UserProfileFragment.BirthdatePicker.show(activity, reply, activity.getString(R.string.birth_year));
    }
}
