/*
 * Shows the app-disabled screen. Tapping the bottom button turns the microapp back on through
 * SettingsManager, logs a "mb" settings stat with value 1 through CheckinManager, shows a
 * confirmation toast and finishes the host activity.
 */
package com.motorola.omni;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.omni.analytics.CheckinManager;

public class AppDisabledFragment extends Fragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.app_disabled, container, false);
        setLabelBounds(v);
        View button = v.findViewById(android.support.wearable.R.id.bottom);
        button.setOnClickListener(this);
        return v;
    }

    /**
     * Limits the title and tip to 75% of the screen width, as computed by
     * OmniAnimationUtils.getPercentPixelsWidth.
     */
    private void setLabelBounds(View root) {
        if (root != null) {
            final int width = OmniAnimationUtils
                    .getPercentPixelsWidth(getActivity(), 0.75f);
            TextView label = (TextView)root.findViewById(android.support.wearable.R.id.title);
            label.setMaxWidth(width);
            label = (TextView)root.findViewById(R.id.tip);
            label.setMaxWidth(width);
        }
    }

    @Override
    public void onClick(View v) {
        SettingsManager sm = SettingsManager.getInstance();
        sm.setMicroappEnabled(getActivity(), true);
        CheckinManager cm = CheckinManager.getInstance(getActivity());
        cm.logSettingsTrendsStats("mb", 1);

        // The toast uses the application context, so it can still appear after the activity is
        // finished on the next line.
        final Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                R.string.startOmni, Toast.LENGTH_SHORT);
        toast.show();
        getActivity().finish();
    }
}
