/*
 * Inflates the watch-app onboarding page and makes its onboard_watch_app text open
 * LauncherActivity when tapped.
 */
package com.motorola.omni.onboarding;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.omni.LauncherActivity;
import com.motorola.omni.R;

public class NotificationWatchAppFragment extends Fragment{

    /**
     * Public and argument-free because OnboardingNotificationAdapter creates this fragment through
     * Class.newInstance.
     */
    public NotificationWatchAppFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notification_watch_app, container, false);

        final TextView txtView = (TextView) rootView.findViewById(R.id.onboard_watch_app);
        txtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() is null once the fragment is detached, so a late tap is ignored
                // rather than building an intent with a null context.
                if (getActivity() != null) {
                    Intent launchApps = new Intent(getActivity(), LauncherActivity.class);
                    startActivity(launchApps);
                }
            }
        });

        return rootView;
    }
}
