/*
 * Connects or disconnects Google Fit uploads, as chosen by the is_enable extra. Disconnecting
 * clears the upload flag and the account at once and closes. Connecting runs in three steps: the
 * account chooser in onCreate, a Fitness client for the picked account built in onActivityResult,
 * and its callbacks. onConnected stores the account, switches uploads on, starts step recording
 * and closes. A cancelled chooser or a failed connection closes with nothing saved, and onDestroy
 * disconnects any client that was built.
 */
package com.motorola.omni;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;

/**
 * Connects Google Fit (is_enable true): the user picks a Google account and grants the Fitness
 * scopes, then uploads are switched on for that account. Disconnecting (is_enable false) switches
 * uploads off and forgets the account.
 */
public class GoogleFitAuthActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code for the account chooser, checked in onActivityResult.
     */
    private static final int REQUEST_ACCOUNT = 1;

    private GoogleApiClient mGoogleApiClient;
    private String mAccountName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsManager sm = SettingsManager.getInstance();
        // A missing extra counts as false, so the activity disconnects unless told to connect.
        if (!getIntent().getBooleanExtra("is_enable", false)) {
            sm.setGoogleFitUploadEnabled(this, false);
            sm.setSettingGoogleFitUploadAccount(this, "");
            finish();
        } else if (savedInstanceState == null) {
            Intent intent = AccountManager.newChooseAccountIntent(null, null,
                    new String[] {"com.google"}, false, null, null, null, null);
            startActivityForResult(intent, REQUEST_ACCOUNT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled chooser, closes without touching
        // the settings.
        if (resultCode != RESULT_OK) {
            finish();
        } else if (requestCode == REQUEST_ACCOUNT) {
            mAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            // The three Fitness APIs and write scopes are asked for the chosen account; connect
            // may prompt the user to grant them.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Fitness.HISTORY_API)
                    .addApi(Fitness.SESSIONS_API)
                    .addApi(Fitness.RECORDING_API)
                    .addScope(new Scope(Scopes.FITNESS_ACTIVITY_WRITE))
                    .addScope(new Scope(Scopes.FITNESS_LOCATION_WRITE))
                    .addScope(new Scope(Scopes.FITNESS_BODY_WRITE))
                    .setAccountName(mAccountName)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        SettingsManager sm = SettingsManager.getInstance();
        // The account and the flag are saved only now, after a connection has succeeded.
        sm.setSettingGoogleFitUploadAccount(this, mAccountName);
        sm.setGoogleFitUploadEnabled(this, true);
        GoogleFitUploadService.startRecordingSteps(this);
        finish();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // No resolution is attempted: the user sees a message and the settings stay as they were.
        Toast.makeText(this, R.string.google_couldnot_connect, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        // The client is null on the disconnect path or when the chooser was cancelled.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }
}
