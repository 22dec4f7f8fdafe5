/*
 * Signs the user in to or out of Under Armour, and onCreate picks the path from the launching
 * intent. A redirect carrying data has its code checked against the stored state and handed to the
 * SDK login. A login request opens the authorize page with a fresh state and finishes. Any other
 * launch logs out and clears the stored flags. Results from both the state check and the SDK
 * callback meet in onLoginDone, which records the account or shows an error, then ends the
 * activity.
 */
package com.motorola.omni.thirdparty.ua;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.motorola.omni.R;
import com.motorola.omni.thirdparty.ThirdPartyUtils;
import com.ua.sdk.Ua;
import com.ua.sdk.UaException;
import com.ua.sdk.user.User;

/**
 * Under Armour sign-in ("ua_login_request" true) and sign-out. Signing in opens the authorization
 * page of the chosen app ("UaAppType" 0 UA Record, otherwise MapMyFitness) in the browser, which
 * returns here through the redirect URI with the authorization code for the SDK login.
 */
public class UaAuthActivity extends Activity {

    private Ua mUa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUa = Ua.getBuilder()
                .setClientId(UAUploadService.UA_CLIENT_ID)
                .setClientSecret(UAUploadService.UA_CLIENT_SECRET)
                .setContext(getApplicationContext())
                .setDebug(false)
                .build();

        Intent intent = getIntent();
        if (intent.getData() != null) {
            String code = intent.getData().getQueryParameter("code");
            // a code is taken only with the state that this app's own request sent
            if (code == null || !ThirdPartyUtils.isAuthStateValid(this, "ua_auth_state",
                    intent.getData().getQueryParameter("state"))) {
                // A missing code or a mismatched state is reported as a failed login, through the
                // same path as an SDK error.
                onLoginDone(null, new UaException());
            } else {
                mUa.login(code, new Ua.LoginCallback() {
                    @Override
                    public void onLogin(User user, UaException e) {
                        onLoginDone(user, e);
                    }
                });
            }
        } else if (intent.getBooleanExtra("ua_login_request", false)) {
            // UaAppType 0 picks the UA Record site. Any other value, or a missing extra (default
            // 1), picks MapMyFitness.
            String site = (intent.getIntExtra("UaAppType", 1) == 0)
                    ? "https://record.underarmour.com" : "https://www.mapmyfitness.com";
            Intent startIntent = new Intent(Intent.ACTION_VIEW);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // The state stored under ua_auth_state here is the one the redirect branch later
            // validates.
            startIntent.setData(Uri.parse(site + "/v7.1/oauth2/authorize/?client_id="
                    + UAUploadService.UA_CLIENT_ID + "&" + "response_type=code" + "&"
                    + "redirect_uri=" + "bodyapp://ua.callback.example" + "&"
                    + "state=" + ThirdPartyUtils.newAuthState(this, "ua_auth_state")));
            startActivity(startIntent);
            finish();
        } else {
            mUa.logout(new Ua.LogoutCallback() {
                @Override
                public void onLogout(UaException e) {
                    // The flags are cleared whether or not the logout reported an error.
                    ThirdPartyUtils.setUaAuthenticated(getApplicationContext(), false);
                    ThirdPartyUtils.setUaReconnectReqd(getApplicationContext(), false);
                    finish();
                }
            });
        }
    }

    private void onLoginDone(final User user, final UaException e) {
        // runOnUiThread lets the SDK callback arrive on any thread. When called from the main
        // thread, as on the state-check path, it runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Success needs both no error and a non-null user. The display name, connected
                // time and cleared reconnect flag are then stored together.
                if (e == null && user != null) {
                    ThirdPartyUtils.setUaConnectedAccount(getApplicationContext(), user.getDisplayName());
                    ThirdPartyUtils.setUaAuthenticated(getApplicationContext(), true);
                    ThirdPartyUtils.setUaReconnectReqd(getApplicationContext(), false);
                    ThirdPartyUtils.setUaConnectedTime(getApplicationContext(), System.currentTimeMillis());
                    // Drops UAUploadService's sign-in-again notification
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                            .cancel("UAUploadService", -559035650);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.ua_couldnot_connect,
                            Toast.LENGTH_LONG).show();
                }
                finish();
            }
        });
    }
}
