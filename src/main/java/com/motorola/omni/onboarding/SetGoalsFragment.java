/*
 * Shows the goal-setting onboarding screen by inflating its layout, and keeps no state of its own.
 */
package com.motorola.omni.onboarding;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.omni.R;

public class SetGoalsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the container to the fragment framework.
        return inflater.inflate(R.layout.set_goals_fragment, container, false);
    }
}
