package com.motorola.omni;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * This element calls the real request code<br>
 * for the set of required permissions if accepted.
 */
public class WatchPermissionFragment extends Fragment {

    /**
     * Taken from the "REQ_PERM" argument. The fragment must be created with arguments, since
     * getArguments() is used without a check.
     */
    private String[] mRequiredPermissions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.permission_fragment, container, false);
        // Records that the first watch-launch permission request has been shown. It is rewritten
        // each time the view is created.
        SharedPreferences sharedPref = getActivity().getSharedPreferences("first_permission_request", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putBoolean("first_watch_launch_perm_req", true);
        edit.apply();

        mRequiredPermissions = getArguments().getStringArray("REQ_PERM");

        ImageView permOkButton = (ImageView) rootView.findViewById(R.id.permission_ok_button);
        permOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pop the back stack, which should be the extra ones added for the watches
                getActivity().getFragmentManager().popBackStack("WATCH_PERM_FRAG_ADDED",
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);

                // Request code 0 comes back to the activity's permission result callback. The pop
                // with POP_BACK_STACK_INCLUSIVE also removes the "WATCH_PERM_FRAG_ADDED" entry
                // itself.
                ActivityCompat.requestPermissions(getActivity(), mRequiredPermissions, 0);
            }
        });

        return rootView;
    }
}
