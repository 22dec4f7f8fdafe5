/*
 * Builds its view in code with no layout file: a single centered text view holding the
 * under-construction string.
 */
package com.motorola.omni;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Placeholder page for drawer entries that have no screen yet.
 */
public class UnderConstructionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the host activity as context, so the fragment must be attached when its view is
        // created.
        TextView view = new TextView(getActivity());
        view.setGravity(Gravity.CENTER);
        view.setText(R.string.under_construction);
        return view;
    }
}
