/*
 * Reuses the metric question's two buttons. Either one stores the preferred metric, tells a
 * listening host that page 9 is done, and closes the activity.
 */
package com.motorola.omni.profile;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.omni.R;
import com.motorola.omni.SettingsManager;

/**
 * Last onboarding page: steps or calories as the tracked metric (the metric question's layout).
 */
public class StepsCalSelection extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_ask_metric, container, false);
        // Both buttons share one click handler, which tells them apart by view id.
        v.findViewById(R.id.button_is_us).setOnClickListener(this);
        v.findViewById(R.id.button_is_not_us).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View view) {
        Activity activity = getActivity();
        // A click after the fragment has detached does nothing.
        if (activity == null) {
            return;
        }
        // 0 steps, 1 calories
        SettingsManager.getInstance().setPreferredMetric(activity,
                R.id.button_is_us == view.getId() ? 0 : 1);
        // The host is notified only if it implements the listener; the activity finishes either
        // way.
        if (activity instanceof OnEventInteractionListener) {
            ((OnEventInteractionListener) activity).onEventSelected(9);
        }
        activity.finish();
    }
}
