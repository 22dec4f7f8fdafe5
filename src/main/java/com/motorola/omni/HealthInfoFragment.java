/*
 * Shows the static health info layout, with no behaviour beyond inflating it.
 */
package com.motorola.omni;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class HealthInfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
               ViewGroup container,
               Bundle savedInstanceState) {
        // With attachToRoot false, the framework adds the returned view to the container.
        View view = inflater.inflate(R.layout.fragment_health_info, container, false);
        return view;
    }
}
