/*
 * Shows the legal information screen, with a toolbar whose up arrow closes it and two buttons: one
 * finishes the activity and the other opens a privacy notice. The notice is first requested from
 * any installed app that handles a privacy-policy intent action. When none exists it falls back to
 * an in-app web view, or to an offline dialog when there is no connection.
 */
package com.motorola.omni;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

public class LegalInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legal_info);

        // toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getTitle());
        setSupportActionBar(toolbar);
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home, where it finishes
        // the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Dispatches on the clicked view's id; clicks from views with any other id are ignored.
     */
    public void onButtonClick(View v){
        switch(v.getId()) {
            case R.id.privacy_moto:
                this.showMotoProvacyNotice();
                break;
            case R.id.button_ok:
                this.finish();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean ret;
        if (android.R.id.home == item.getItemId()) {
            this.finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    private void showMotoProvacyNotice(){
        final Intent intent = new Intent("com.motorola.intent.action.MOTOROLA_FULL_PRIVACY_POLICY");
        intent.putExtra("topic_id", "m360");
        // When no installed app resolves the action, startActivity throws
        // ActivityNotFoundException, which routes to the in-app web view.
        try {
            this.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            this.showPrivacyWebView();
        }
    }

    private void showPrivacyWebView() {
        if (!Utils.isOnline(this)) {
            OfflineDialog.show(this);
        } else {
            final Intent intent = new Intent(this, PrivacyWebViewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        }
    }

    public static class OfflineDialog extends DialogFragment {

        public static void show(final Activity activity) {
            // The class name is used as the fragment tag.
            new OfflineDialog().show(activity.getFragmentManager(), OfflineDialog.class.getName());
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // The positive button has a null listener, so pressing it only dismisses the dialog.
            return new AlertDialog.Builder(this.getActivity())
                .setTitle(R.string.privacy_title).setMessage(this.getString(R.string.offline_dlg_message,
                    "www.device-maker.example/device-privacy")).setPositiveButton(R.string.ok, null).create();
        }
    }
}
