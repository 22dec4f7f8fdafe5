/*
 * Shows an about screen with a toolbar, the installed app version and a row that opens a dialog of
 * open-source license text. onCreateView builds the view and wires the toolbar and the license
 * row; taps on that row reach onClick, which shows the shared OpenSourceLicencesFragment instance,
 * whose dialog renders a bundled HTML asset in a WebView.
 */
package com.motorola.omni;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutFragment extends Fragment implements View.OnClickListener {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.about_screen, container, false);

        setupToolBar(v);

        TextView version_info = (TextView) v.findViewById(R.id.mb_version_info);
        LinearLayout open_source_info = (LinearLayout) v.findViewById(R.id.os_info);
        open_source_info.setOnClickListener(this);
        // getAppVersion returns null when the package lookup fails, and the version text is then
        // left as the layout defines it.
        String appVersion = getAppVersion();
        if (appVersion != null) {
            String version = getString(R.string.version_info, appVersion);
            version_info.setText(version);
        }
        return v;
    }

    private void setupToolBar(View v) {
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.about_toolbar);
        toolbar.setBackground(getActivity().getResources().getDrawable(R.color.turquoise));
        toolbar.setTitle(R.string.about);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        // Back navigation in the toolbar is handed to the hosting activity's back handling.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        toolbar.setTitleTextColor(Color.WHITE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.os_info:
                OpenSourceLicencesFragment fragment = OpenSourceLicencesFragment.getInstance();
                // The same cached instance is reused on every tap, so this check keeps a tap made
                // while the dialog is open from showing it a second time.
                if (!fragment.isAdded()) {
                    fragment.show(getFragmentManager(), "open_source_dialog");
                }
                break;
        }
    }

    /**
     * Reads versionName of this app's own package; on NameNotFoundException the stack trace is
     * printed and null is returned.
     */
    private String getAppVersion() {
        String version = null;

        PackageManager pm = getActivity().getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    public static class OpenSourceLicencesFragment extends DialogFragment {
        /**
         * Static cache holding one dialog fragment for the process; getInstance creates it on
         * first use and returns the same object afterwards.
         */
        private static OpenSourceLicencesFragment mDialogFrag;

        public static OpenSourceLicencesFragment getInstance() {
            if (mDialogFrag == null) {
                mDialogFrag = new OpenSourceLicencesFragment();
            }
            return mDialogFrag;
        }

        public OpenSourceLicencesFragment() {
            // Empty constructor required for dialog fragment.
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.opensourceinfo_layout, null,
                    false);
            WebView webView = (WebView) view.findViewById(R.id.license_view);
            // Asset URLs stay loadable with file access disabled, so notice.html still renders
            // while other file URLs are blocked.
            webView.getSettings().setAllowFileAccess(false);
            webView.loadUrl("file:///android_asset/notice.html");
            // Not cancelable, so back presses and outside touches leave it open, and only the OK
            // button, which cancels the dialog, dismisses it.
            AlertDialog licensesDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.os_license))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).setView(view).create();
            return licensesDialog;
        }

    }

}
