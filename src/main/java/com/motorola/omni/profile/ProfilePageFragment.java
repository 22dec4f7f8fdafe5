package com.motorola.omni.profile;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.omni.UserProfileService;

/**
 * A profile setup page: its title; a tap opens the page's picker (the profile screen's pickers,
 * which store the value), and a picked value finishes the page.
 */
abstract class ProfilePageFragment extends Fragment {
    private final int mPageKey;
    private final int mTitleId;

    private final Handler mPickerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Activity activity = getActivity();
            if (activity != null && DialogInterface.BUTTON_POSITIVE == msg.arg1) {
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putBoolean(UserProfileService.PREF_PENDING_UPDATE, true).commit();
                UserProfileService.commitPendingUpdates(activity);
                onPageDone(activity);
            }
        }
    };

    ProfilePageFragment(int pageKey, int titleId) {
        mPageKey = pageKey;
        mTitleId = titleId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getActivity());
        view.setGravity(Gravity.CENTER);
        view.setText(mTitleId);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(getActivity(), mPickerHandler.obtainMessage());
            }
        });
        return view;
    }

    /**
     * Shows the picker, which answers on the message. A page without a value is done at once.
     */
    protected void showPicker(Activity activity, Message reply) {
        onPageDone(activity);
    }

    protected void onPageDone(Activity activity) {
        if (activity instanceof OnEventInteractionListener) {
            ((OnEventInteractionListener) activity).onEventSelected(mPageKey);
        }
    }
}
