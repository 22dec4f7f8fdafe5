/*
 * Fragment that only inflates the fragment_notification_trends layout. Both onboarding adapters
 * build it by reflection, which relies on its public no-argument constructor.
 */
package com.motorola.omni.onboarding;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.omni.R;

public class NotificationTrendsFragment extends Fragment{

    public NotificationTrendsFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notification_trends, container, false);
        return rootView;
    }
}
