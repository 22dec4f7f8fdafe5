/*
 * Shows a permissions dialog with two image buttons. Both buttons close the dialog and finish the
 * host activity with RESULT_CANCELED; the settings button first tries to open the wearable
 * settings app.
 */
package com.motorola.omni;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class PermissionsFragment extends DialogFragment {

    private static final String TAG = PermissionsFragment.class.getSimpleName();

    private ImageView mSettingsBtn;
    private ImageView mCancelBtn;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.PermissionsDialogStyle);
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.permissions_view, null);
        builder.setView(contentView);

        // Both ids must exist in permissions_view, or the listener setup below fails on a null
        // view.
        mSettingsBtn = (ImageView) contentView.findViewById(R.id.permissions_settings);
        mCancelBtn = (ImageView) contentView.findViewById(R.id.permissions_cancel);

        mSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent();
                    String settingsActivity = "com.google.android.clockwork.settings.SettingsActivity";
                    // API level 24 and above use a different settings activity class in the same
                    // package.
                    if (Build.VERSION.SDK_INT >= 24) {
                        settingsActivity = "com.google.android.clockwork.settings.MainSettingsActivity";
                    }
                    intent.setComponent(new ComponentName("com.google.android.apps.wearable.settings", settingsActivity));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    dismiss();
                    // The result is RESULT_CANCELED even when the settings screen did open.
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    getActivity().finish();
                }
            }
        });

        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        });

        return builder.create();
    }
}
