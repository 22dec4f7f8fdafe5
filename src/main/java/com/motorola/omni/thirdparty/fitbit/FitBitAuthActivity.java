/*
 * Drives the Fitbit connect and disconnect flows, choosing one of three paths from the launching
 * intent. A "fitbit_disconnect" action runs a background logout. An intent carrying data is
 * treated as the browser's OAuth redirect: its state is checked before the code is exchanged for
 * tokens. Any other launch opens the authorize page in the browser and closes. The background task
 * writes tokens through FitbitAPI and account flags through ThirdPartyUtils, then calls onSuccess
 * or onError, which post a toast through the main-thread handler and finish the activity.
 */
package com.motorola.omni.thirdparty.fitbit;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.motorola.omni.R;
import com.motorola.omni.thirdparty.ThirdPartyUtils;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class takes care of FitBit authentication and FitBit disconnect.
 * For disconnect, we call FitBit logout URL and reset preferences.
 * For connect/reconnect, we open the FitBit web authorization page in the browser.
 * The browser returns to this activity through the redirect URI with the
 * authorization code, which is then exchanged for the access token.
 */
public class FitBitAuthActivity extends ActionBarActivity {

    /**
     * Created in onCreate, shown in onResume and onPreExecute, and dismissed in onPostExecute and
     * onDestroy.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Static, so the value from the last launch that carried FITBIT_RELOGIN outlives that
     * instance; onDestroy reads it to decide whether to move the task to the back.
     */
    public static boolean isRelogin = false;
    /**
     * Static flag that onResume reads to close the screen at once; onCreate and onSuccess reset it
     * to false.
     */
    private static boolean isConnecting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProgressDialog = new ProgressDialog(this, 3);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mProgressDialog.setIndeterminate(true);

        Intent passedIntent = getIntent();
        // The relogin flag is overwritten only when the extra is present, so a redirect launch
        // without it keeps the value set by the launch that started the login.
        if(passedIntent.hasExtra("FITBIT_RELOGIN")) {
            isRelogin = passedIntent.getBooleanExtra("FITBIT_RELOGIN", false);
        }

        String fitbit_action = passedIntent.getStringExtra("fitbit_action");

        // Disconnect is tested first, so an intent carrying both the action and redirect data is
        // handled as a disconnect.
        if("fitbit_disconnect".equals(fitbit_action)) {
            new FitbitCommunication().execute("fitbit_disconnect");
        } else {
            // Get Intent Data to extract the authorization code
            if (passedIntent != null && passedIntent.getData() != null) {
                // The redirect arrives as the intent's data URI, with "code" and "state" carried
                // as query parameters.
                String returnedUrl = passedIntent.getDataString();

                if (returnedUrl != null) {
                    Uri uri_data = Uri.parse(returnedUrl);

                    //Get authentication code from returned URL
                    String code = uri_data.getQueryParameter("code");

                    // getting access token, only for the state that this app's request sent
                    if (ThirdPartyUtils.isAuthStateValid(this, "fitbit_auth_state", uri_data.getQueryParameter("state"))) {
                        // Runs the token exchange off the main thread; params[1] is the code,
                        // which is null if the redirect carried no code parameter.
                        new FitbitCommunication().execute("fitbit_connect", code);
                    } else {
                        // A state mismatch means the redirect does not answer this app's own
                        // request, so no exchange is attempted and the generic connect-failure
                        // toast is shown.
                        onError(0, null);
                    }
                    isConnecting = false;
                }
            } else {
                initConnectUI();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }

        // Close the screen if a connection is in progress or the account is already connected
        if (isConnecting || (ThirdPartyUtils.isFitbitAuthenticated(this) && !"fitbit_disconnect".equals(getIntent().getStringExtra("fitbit_action")))) {
            // The zero animations make the close invisible. A disconnect launch is exempt from the
            // authenticated check, so it can run while an account is connected.
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Opens the FitBit authorization page in the browser, where the actual login happens.
     */
    private void initConnectUI() {
        Intent startIntent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK starts the browser in its own task, and NO_HISTORY keeps that launch out of the
        // back stack.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // The host defaults to the Fitbit website unless the system property overrides it. A fresh
        // state is generated and saved under "fitbit_auth_state" so onCreate can compare it with
        // the redirect's state, and prompt=login makes the page ask for credentials again.
        startIntent.setData(Uri.parse(System.getProperty("omni.fitbit.url", "https://www.fitbit.com")
                + "/oauth2/authorize?response_type=code&client_id="
                + "YOUR_CLIENT_ID" + "&" + "redirect_uri="
                + "bodyapp://callback.example" + "&" + "prompt=login" + "&"
                + "scope=" + "activity profile" + "&"
                + "state=" + ThirdPartyUtils.newAuthState(this, "fitbit_auth_state")));
        startActivity(startIntent);
        // The activity closes at once; the redirect relaunches it with data for the second step.
        finish();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // removeAllCookies exists only from Lollipop on, and earlier releases use removeAllCookie;
        // either call empties the WebView cookie store.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
        } else {
            CookieManager.getInstance().removeAllCookie();
        }

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // After a successful relogin the whole task is sent to the background instead of revealing
        // the screen beneath.
        if(ThirdPartyUtils.isFitbitAuthenticated(this) && isRelogin) {
            moveTaskToBack(true);
        }
    }

    /**
     * Called from the AsyncTask's background thread; request_type 2 marks a disconnect and 0 a
     * connect, and only a disconnect shows a toast.
     */
    public void onSuccess(int request_type) {

        if (request_type == 2) {
            // A toast needs a thread with a looper, so it is posted to the handler rather than
            // shown from the background thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), FitBitAuthActivity.this.getString(R.string.fitbit_disconnect_success), Toast.LENGTH_LONG).show();
                }
            });
        }

        isConnecting = false;

        finish();
        overridePendingTransition(0, 0);

    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there.
     */
    Handler handler = new Handler();

    /**
     * Displays toast when fitbit connection fails.
     */
    private void onError(int response_code, String response_msg) {
        String error_msg;

        // 999 is the only code mapped to the no-network message. The 0 from a failed token
        // exchange, or any HTTP status from logout, gets the generic message.
        if (response_code == 999) {
            error_msg = getString(R.string.no_network_connection);
        } else {
            error_msg = getString(R.string.fitbit_couldnot_connect);
        }

        final String toastMsg = error_msg;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_LONG).show();
            }
        });

        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * AsyncTask to support FitBit user authentication and logout operation.
     */
    class FitbitCommunication extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            // The dialog may already be showing from onResume.
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {

            // params[0] chooses the operation; "fitbit_connect" also expects the code in
            // params[1].
            String command = params[0];
            FitbitAPI api = new FitbitAPI();

            switch (command) {
                case "fitbit_connect":
                    String authCode = params[1];

                    // Request for Access token
                    JSONObject accessTokenResponse = api.requestAccessTokenFromServer(authCode);
                    if (accessTokenResponse != null) {

                        // Storing Access Token , refresh Token and timestamp
                        try {
                            // Expiry is stored first. A missing key breaks out after the values
                            // before it are saved, skipping the profile lookup, the flags and
                            // onSuccess, so no toast appears and the activity stays open.
                            FitbitAPI.storeExpiryTimestamp(FitBitAuthActivity.this, accessTokenResponse.getString("expires_in"));

                            String accessToken = accessTokenResponse.getString("access_token");
                            api.storeAccessToken(FitBitAuthActivity.this, accessToken);

                            String refreshToken = accessTokenResponse.getString("refresh_token");
                            FitbitAPI.storeRefreshToken(FitBitAuthActivity.this, refreshToken);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            break;
                        }

                        // Depends on the access token saved just above, because the profile call
                        // reads it back from preferences.
                        String userAccount = api.getFitBitUserProfile(FitBitAuthActivity.this);

                        // A null profile name leaves the stored account name unchanged, but the
                        // connection is still marked authenticated below.
                        if (userAccount != null) {
                            ThirdPartyUtils.setFitbitConnectedAccount(FitBitAuthActivity.this, userAccount);
                        }

                        ThirdPartyUtils.setFitbitReconnectReqd(FitBitAuthActivity.this, false);

                        ThirdPartyUtils.setFitbitAuthenticated(FitBitAuthActivity.this, true);
                        ThirdPartyUtils.setFitbitConnectedTime(FitBitAuthActivity.this, Calendar.getInstance().getTimeInMillis());

                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(20000);

                        onSuccess(0);
                    } else {
                        onError(0, null);
                    }
                    break;

                case "fitbit_disconnect":
                    HashMap responseMap = api.logoutFitbitUser(FitBitAuthActivity.this);
                    // The logout map holds the HTTP status under "code", and only 200 counts as
                    // success.
                    if (Integer.parseInt(responseMap.get("code").toString()) == 200) {
                        onSuccess(2);

                        // onSuccess has already called finish, but the account reset still runs
                        // here on the background thread.
                        ThirdPartyUtils.resetFitbitAccount(FitBitAuthActivity.this);

                    } else {
                        // Any non-200 status goes to onError with its number, so only a 999 would
                        // show the no-network text.
                        onError(Integer.parseInt(responseMap.get("code").toString()),
                                responseMap.get("message").toString());
                    }
                    break;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after either branch has returned.
            mProgressDialog.dismiss();
        }
    }
}
