/*
 * Lists location choices from the setup activity and stores the tapped id in the shared workout
 * settings. Choosing 1, the value the confirm screen treats as GPS, first checks permission. The
 * first time, a PermissionTip dialog is shown, and dismissing it requests fine location;
 * afterwards permission is requested directly. With permission, a device without GPS asks
 * PhoneSyncService for location settings. A device with GPS but location off shows the activity's
 * settings dialog once. Branches that show a dialog or request permission return before nextPage.
 */
package com.motorola.omni.fitness.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.omni.PhoneSyncService;
import com.motorola.omni.Utils;
import com.motorola.omni.fitness.GpsLocationUtils;

/**
 * Fragment responsible for the workout setup features.
 * It allows the user to select the location options.
 *
 */
public class WorkoutSetupLocationFragment extends Fragment implements ListEntryAdapter.OnItemClickListener {
    private static final String TAG = WorkoutSetupLocationFragment.class.getSimpleName();
    private RecyclerView mList;
    /**
     * Both dialogs are kept so onDestroy can dismiss them if still visible.
     */
    private DialogFragment mGpsDialog;
    private DialogFragment mPermDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.workout_setup_list, container, false);
        initUi(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mList.getAdapter().notifyDataSetChanged();
    }

    private void initUi(View view) {

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.workout_location_title);

        mList = (RecyclerView) view.findViewById(R.id.list);
        mList.setLayoutManager(new ScaledLinearLayoutManager(getActivity()));
        mList.setHasFixedSize(false);

        mList.setAdapter(new ListEntryAdapter(((WorkoutSetupActivity) getActivity()).getLocationList(), this));
    }

    /**
     * Callback method fired when the entry item is clicked.
     */
    @Override
    public void onClick(View view, int position, int id) {
        final WorkoutSetupActivity parent = (WorkoutSetupActivity) getActivity();

        if (parent != null) {
            // Stored before any checks, so the choice stays recorded even when a dialog or
            // permission request interrupts the move to the next page.
            parent.mWorkoutSettings.setLocation(id);
            if (id == 1) {
                if (!Utils.hasLocationPermission(getActivity())) {
                    if (!isPermTipShown(getActivity())) {
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        // Any earlier fragment under the "dialog" tag is removed in the same
                        // transaction, so the tip never stacks on another dialog.
                        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        mPermDialog = new PermissionTip();
                        mPermDialog.show(ft, "dialog");
                        // The flag is saved as soon as the tip is shown, so later taps without
                        // permission go straight to the system request.
                        setPermissionTipShown(getActivity());
                        return;
                    } else {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                1);
                        return;
                    }
                } else if (!Utils.hasGps(parent.getApplicationContext())) {
                    // This branch falls through to nextPage after starting the service.
                    final Intent intent =
                            new Intent(parent, PhoneSyncService.class);
                    intent.setAction("com.motorola.omni.PhoneSyncService.Action.GetLocSettings");
                    parent.startService(intent);
                } else if (getActivity() != null) {
                    final GpsLocationUtils gpsLocUtils = GpsLocationUtils.getInstance();

                    // The activity's flag limits the location-settings dialog to one showing;
                    // after that a tap proceeds even with location off.
                    if (gpsLocUtils.isLocationOff(getActivity().getApplicationContext()) && !parent.isLocationDialogShown()) {
                        parent.setLocationDialogShown(true);
                        mGpsDialog = parent.showLocationSettingDialog();
                        return;
                    }

                }
            }
            parent.nextPage();
        }
    }

    private void setPermissionTipShown(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean("permission_tip_shown", true).apply();
    }

    /**
     * Defaults to false when the preference was never written.
     */
    private boolean isPermTipShown(Context context) {
        boolean tipShown = false;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        tipShown = pref.getBoolean("permission_tip_shown", false);
        return tipShown;
    }

    /**
     * Tip dialog with a single button that dismisses it. Every dismissal, by the button or
     * otherwise, requests fine location permission while attached.
     */
    public static class PermissionTip extends DialogFragment implements View.OnClickListener {

        private ImageView mBtn;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.PermissionTipDialog);

            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_permission_tip, null);
            builder.setView(view);

            mBtn = (ImageView) view.findViewById(R.id.btn_claw);
            mBtn.setOnClickListener(this);

            Dialog dialog = builder.create();
            return dialog;
        }


        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_claw:
                    dismiss();
                    break;
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (getActivity() != null) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Only visible dialogs are dismissed and their references cleared.
        if (mGpsDialog != null && mGpsDialog.isVisible()) {
            mGpsDialog.dismiss();
            mGpsDialog = null;
        }
        if (mPermDialog != null && mPermDialog.isVisible()) {
            mPermDialog.dismiss();
            mPermDialog = null;
        }
        super.onDestroy();
    }
}
