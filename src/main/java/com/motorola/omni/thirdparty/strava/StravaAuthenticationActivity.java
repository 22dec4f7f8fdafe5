/*
 * Starts, completes or revokes the Strava link, and onCreate picks the path from the launching
 * intent. A plain launch opens the authorize page with a fresh state and finishes. The redirect
 * back carries data: its code is checked against that state and exchanged on a background task. A
 * "disconnect" extra runs the revocation on the same task. The task shows and dismisses the
 * progress dialog, and onSuccess or onFailure end the activity.
 */
package com.motorola.omni.thirdparty.strava;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.motorola.omni.R;
import com.motorola.omni.thirdparty.ThirdPartyUtils;

/**
 * Strava connect and disconnect. Connecting opens the Strava authorization page in the browser,
 * which returns here through the redirect URI with the authorization code; the code is then
 * exchanged for the access token. With "strava_action" set to "disconnect" the token is revoked.
 */
public class StravaAuthenticationActivity extends Activity implements UIResponseListener {

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog is built on every path but is shown only while a StravaCommunication task
        // runs.
        mProgressDialog = new ProgressDialog(this, 3);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mProgressDialog.setIndeterminate(true);

        Intent passedIntent = getIntent();
        // This is checked before the data, so a disconnect request wins even when the intent also
        // carries a URI.
        if ("disconnect".equals(passedIntent.getStringExtra("strava_action"))) {
            new StravaCommunication().execute("disconnect");
        } else if (passedIntent.getData() != null) {
            String code = passedIntent.getData().getQueryParameter("code");
            // a code is exchanged only with the state that this app's own request sent
            if (code == null || !ThirdPartyUtils.isAuthStateValid(this, "strava_auth_state",
                    passedIntent.getData().getQueryParameter("state"))) {
                // A missing code or a mismatched state ends here with request code 0, so the
                // connect failure message is shown. The redirect's error parameter, which may be
                // null, is passed as the message.
                onFailure(0, -1, passedIntent.getData().getQueryParameter("error"));
            } else {
                new StravaCommunication().execute("connect", code);
            }
        } else {
            Intent startIntent = new Intent(Intent.ACTION_VIEW);
            // NO_HISTORY keeps the authorize page off the back stack once the user leaves it.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // The omni.strava.url system property can override the base address. The state stored
            // under strava_auth_state here is the one the redirect branch later checks.
            startIntent.setData(Uri.parse(System.getProperty("omni.strava.url", "https://www.strava.com")
                    + "/oauth/authorize?client_id="
                    + "YOUR_CLIENT_ID" + "&" + "response_type=code" + "&" + "redirect_uri="
                    + "bodyapp://strava.callback.example" + "&" + "approval_prompt=force" + "&"
                    + "scope=" + "activity:write" + "&"
                    + "state=" + ThirdPartyUtils.newAuthState(this, "strava_auth_state")));
            startActivity(startIntent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a dialog that is still showing is dismissed, so its window is not left attached to
        // a destroyed activity.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onSuccess(int requestCode) {
        // Only request code 0 cancels notification 10000, but every success finishes the activity.
        if (requestCode == 0) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(10000);
        }
        finish();
    }

    @Override
    public void onFailure(final int requestCode, int failureCode, String failureMessage) {
        // The toast is posted with runOnUiThread, so onFailure can be called from any thread. It
        // uses the application context, so it still shows after finish() below.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), requestCode == 2
                        ? R.string.strava_couldnot_disconnect : R.string.strava_couldnot_connect,
                        Toast.LENGTH_LONG).show();
            }
        });
        finish();
    }

    /**
     * Runs the token exchange or the revocation off the main thread.
     */
    class StravaCommunication extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            StravaAPI api = new StravaAPI(StravaAuthenticationActivity.this);
            // params[0] selects the action. params[1], the authorization code, is read only for
            // connect, so a disconnect needs no second argument.
            if ("connect".equals(params[0])) {
                api.authorize(StravaAuthenticationActivity.this, params[1]);
            } else {
                api.deAuthorize(StravaAuthenticationActivity.this);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mProgressDialog.dismiss();
        }
    }
}
