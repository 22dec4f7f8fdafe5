/*
 * Workout settings screen with two switches, auto-pause and battery saver, backed by
 * SettingsManager. Flipping a switch writes the new state through SettingsManager, and the
 * auto-pause switch also logs a check-in trend stat of 1 or 0. Every resume reloads both switches
 * from the stored settings. The auto-pause switch detaches its listener during that reload, but
 * the battery saver switch keeps it.
 */
package com.motorola.omni;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.motorola.omni.analytics.CheckinManager;

public class WorkoutOptionsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    private SwitchCompat mAutoPauseSwitch;
    private SwitchCompat mBatterySaverSwitch;
    /**
     * Taken from the singleton when the fragment is constructed and used for every read and write.
     */
    private SettingsManager mSettingsManager = SettingsManager.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.workout_options, container, false);
        setupToolBar(view);
        initUi(view);
        return view;
    }

    @Override
    public void onResume() {
        // Refreshed on every resume so the switches match settings changed elsewhere. For the
        // battery saver switch, setChecked fires onCheckedChanged only when the state differs,
        // which then writes the same value back.
        updateOptions();
        super.onResume();
    }

    private void initUi(View v) {
        mAutoPauseSwitch = (SwitchCompat) v.findViewById(R.id.auto_pause_switch);
        // Both switches share one listener, and onCheckedChanged tells them apart by view id.
        mAutoPauseSwitch.setOnCheckedChangeListener(this);

        mBatterySaverSwitch = (SwitchCompat) v.findViewById(R.id.battery_saver_switch);
        mBatterySaverSwitch.setOnCheckedChangeListener(this);
    }

    private void updateOptions() {
        updateAutoPauseSetting();
        updateBatterySaverSetting();
    }

    private void setupToolBar(View v) {
        Toolbar tb = (Toolbar) v.findViewById(R.id.general_settings_toolbar);
        tb.setBackground(getActivity().getResources().getDrawable(R.color.turquoise));
        tb.setTitle(R.string.workout_options);
        tb.setNavigationIcon(R.drawable.ic_arrow_back_white);

        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click can arrive after the fragment has detached, and the back press is
                // skipped then.
                if (null != getActivity()) {
                    getActivity().onBackPressed();
                }
            }
        });

        tb.setTitleTextColor(0xFFFFFFFF);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Events after detach are ignored because the settings writes need the activity as a
        // Context.
        if (null == getActivity()) {
            return;
        }

        switch (buttonView.getId()) {
            case R.id.auto_pause_switch:
                setAutoPauseEnabled(isChecked);
                break;

            case R.id.battery_saver_switch:
                setBatterySaverEnabled(isChecked);
                break;
        }
    }

    private void setAutoPauseEnabled(boolean state) {
        final Context context = getActivity();
        if (null != context) {
            mSettingsManager.setWorkoutAutoPauseOn(context, state);

            // Log the settings value for trends
            CheckinManager.getInstance(context).logSettingsTrendsStats("se_ap", state ? 1 : 0);
        }
    }

    private void updateAutoPauseSetting() {
        if (null != getActivity()) {
            // The listener is removed during the reload so that setting the switch from the stored
            // value does not write it back or log another trend stat.
            mAutoPauseSwitch.setOnCheckedChangeListener(null);
            mAutoPauseSwitch.setChecked(mSettingsManager.isWorkoutAutoPauseOn(getActivity()));
            mAutoPauseSwitch.setOnCheckedChangeListener(this);
        }
    }

    private void setBatterySaverEnabled(boolean state) {
        final Context context = getActivity();
        if (null != context) {
            // Unlike auto-pause, this change is not logged as a trend stat.
            mSettingsManager.setWorkoutBatterySaverOn(context, state);
        }
    }

    private void updateBatterySaverSetting() {
        if (null != getActivity()) {
            mBatterySaverSwitch.setChecked(mSettingsManager.isWorkoutBatterySaverOn(getActivity()));
        }
    }
}
