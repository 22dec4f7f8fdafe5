/*
 * Adds a toolbar to the preference screen that the base fragment builds, giving it the turquoise
 * background, the "General" title in white and a back arrow. The arrow behaves as the system back
 * key.
 */
package com.motorola.omni;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The "General" settings page: the preferences screen under its own toolbar.
 */
public class OptionSettingsFragment extends MBPreferencesFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Toolbar tb = (Toolbar) view.findViewById(R.id.general_settings_toolbar);
        tb.setBackground(getActivity().getResources().getDrawable(R.color.turquoise));
        tb.setTitle(R.string.general);
        tb.setNavigationIcon(R.drawable.ic_arrow_back_white);
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity is null once the fragment is detached, so a late tap does nothing.
                if (null != getActivity()) {
                    getActivity().onBackPressed();
                }
            }
        });
        // Fully opaque white: alpha FF, then red, green and blue FF.
        tb.setTitleTextColor(0xFFFFFFFF);
        return view;
    }
}
