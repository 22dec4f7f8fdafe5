/*
 * Talks to the Fitbit OAuth2 and profile endpoints over HttpURLConnection and keeps the resulting
 * credentials in the private "FITBIT_SHARED_PREF" preferences. The code exchange and the refresh
 * both POST a form body with HTTP Basic client credentials, and on status 200 they save the
 * expiry, access token and refresh token. The profile call then reads the stored access token back
 * as a Bearer header, so tokens must be stored before it runs. Expiry is kept as an absolute
 * millisecond time that accessTokenExpired compares with the clock. Every base URL comes from the
 * "omni.fitbit.url" system property, with the Fitbit web or API host as the default.
 */
package com.motorola.omni.thirdparty.fitbit;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FitbitAPI {

    public static String Auth_code = null;

    /**
     * commit writes synchronously, so the value is saved before the caller goes on; the activity
     * calls these store methods from its background thread.
     */
    public static void storeRefreshToken(Context context, String refToken) {

        SharedPreferences pref = context.getSharedPreferences("FITBIT_SHARED_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("refresh_token", refToken).commit();
    }

    public static void storeExpiryTimestamp(Context context, String expiry_in) {
        SharedPreferences pref = context.getSharedPreferences("FITBIT_SHARED_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        long expiryTimeStamp = 0;
        try {
            // Turns the lifetime in seconds into an absolute time: "3600" received at 1,000,000 ms
            // becomes 4,600,000. A null or non-numeric value throws, is caught, and leaves the
            // previously stored timestamp in place.
            expiryTimeStamp = Calendar.getInstance().getTimeInMillis() + (Long.valueOf(expiry_in) * 1000);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        editor.putLong("expires_in", expiryTimeStamp).commit();
    }

    public static long getExpiryTimestamp(Context context) {
        SharedPreferences pref = context.getSharedPreferences("FITBIT_SHARED_PREF", Context.MODE_PRIVATE);
        // -1 means no expiry has been stored.
        long expiry_time = pref.getLong("expires_in", -1);
        return expiry_time;
    }

    public static boolean accessTokenExpired(Context context) {
        long nextExpiryTimeStamp = FitbitAPI.getExpiryTimestamp(context);
        // With no stored expiry the token counts as not expired. The comparison is strict: at
        // exactly the stored time the token is still valid, and one millisecond later it is
        // expired.
        if (nextExpiryTimeStamp != -1) {
            if (Calendar.getInstance().getTimeInMillis() > nextExpiryTimeStamp) {
                //Fitbit access token expired
                return true;
            }
        }
        return false;
    }

    /**
     * Exchanges the authorization code for an access token.
     *
     * @return token response JSON object, or null on failure
     */
    protected JSONObject requestAccessTokenFromServer(String authCode) {

        StringBuilder stringBuilder = new StringBuilder();
        // The same property overrides every host in this class and in the activity's authorize
        // URL, so setting it points them all at one server.
        String tokenExchangeURL = System.getProperty("omni.fitbit.url", "https://api.fitbit.com")
                + "/oauth2/token";

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(tokenExchangeURL);

            // Uri.Builder only assembles the form body here. The redirect URI must be the same one
            // sent with the authorize request.
            Uri.Builder accessTokenPayload = new Uri.Builder();
            accessTokenPayload.appendQueryParameter("client_id", "YOUR_CLIENT_ID");
            accessTokenPayload.appendQueryParameter("grant_type", "authorization_code");
            accessTokenPayload.appendQueryParameter("redirect_uri", "bodyapp://callback.example");
            accessTokenPayload.appendQueryParameter("code", authCode);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            String auth = "YOUR_CLIENT_ID:YOUR_CLIENT_SECRET";
            // The header is "Basic " followed by the Base64 of "id:secret"; NO_WRAP keeps the
            // encoding on one line, with no trailing newline inside the header.
            String base64Encoded = "Basic " + new String(Base64.encode(auth.getBytes(), Base64.NO_WRAP));
            urlConnection.setRequestProperty("Authorization", base64Encoded);

            if (accessTokenPayload.build().getQuery() != null) {

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(accessTokenPayload.build().getQuery());

                writer.flush();
                writer.close();
                os.close();
            }

            // getResponseCode sends the request and blocks until the status arrives.
            int responseCode = urlConnection.getResponseCode();

            // Only 200 yields a result. Any other status logs the error body, if the server sent
            // one, and falls through to return null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String output;
                while ((output = br.readLine()) != null) {
                    stringBuilder.append(output);
                }
                br.close();

                // For getting JSON object
                return new JSONObject(stringBuilder.toString());
            } else {
                InputStream errorStream = urlConnection.getErrorStream();
                if (errorStream != null) {
                    BufferedReader errorStreamReader = new BufferedReader(new InputStreamReader(errorStream));
                    StringBuilder errorStringBuilder = new StringBuilder();
                    String errorString;
                    while ((errorString = errorStreamReader.readLine()) != null) {
                        errorStringBuilder.append(errorString);
                    }
                    Log.e("FitbitAPI", "Error String = " + errorStringBuilder);
                    errorStreamReader.close();
                }
            }

        } catch (IOException e) {
            // Network failures and unparsable bodies are both logged and become a null return,
            // which the activity reports as a failed connect.
            Log.e("FitbitAPI", "requestAccessTokenFromServer | IOException = " + e.getMessage());
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e("FitbitAPI", "requestAccessTokenFromServer | JSONException = " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return of the parsed object, so the
            // connection is always released.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return null;
    }

    /**
     * Method for Building request data , fetching response which is used for the logout operation.
     *
     * @return response code and message
     */
    private HashMap getFitBitRequestResponse(RequestData requestData) {

        StringBuilder stringBuilder = new StringBuilder();
        // The map holds "code" as an Integer and "message" as the status text; an IOException
        // before the status is read leaves it empty.
        HashMap responseMap = new HashMap();

        HttpURLConnection conn = null;
        try {

            URL url = new URL(requestData.getUrl());
            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod(requestData.getRequestType());
            conn.setDoOutput(true);
            String strAuth = "YOUR_CLIENT_ID:YOUR_CLIENT_SECRET";
            String autherization = Base64.encodeToString(strAuth.getBytes(), Base64.NO_WRAP);
            conn.setRequestProperty("Authorization", "Basic " + autherization);

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            String query = requestData.getQuery();
            if (query != null) {

                OutputStream os = conn.getOutputStream();

                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);

                writer.flush();
                writer.close();
                os.close();
            }

            responseMap.put("code", conn.getResponseCode());
            responseMap.put("message", conn.getResponseMessage());

            // A status other than 200 that has an error body logs that body. A 200, or a failure
            // with no error body, reads the normal stream; for a status of 400 or more that read
            // throws, and the IOException is logged while the map keeps its code and message.
            if (conn.getResponseCode() != 200 && conn.getErrorStream() != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                String output;
                StringBuilder stringB = new StringBuilder();
                while ((output = br.readLine()) != null) {
                    stringB.append(output);
                }
                br.close();
                Log.e("FitbitAPI", "Error message: " + stringB);
            } else {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String output;
                while ((output = br.readLine()) != null) {
                    stringBuilder.append(output);
                }
                br.close();
            }

        } catch (IOException e) {
            Log.e("FitbitAPI", "getFitBitRequestResponse | Exception = " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return responseMap;
    }

    /**
     * An instance method, although it writes the same preferences as the static storers;
     * refreshAccessToken and the activity both call it.
     */
    public void storeAccessToken(Context context, String accessToken) {
        SharedPreferences pref = context.getSharedPreferences("FITBIT_SHARED_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("access_token", accessToken).commit();
    }

    /**
     * @return access token
     */
    String getAccessToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences("FITBIT_SHARED_PREF", Context.MODE_PRIVATE);
        // null when no token has been stored.
        String accessToken = pref.getString("access_token", null);
        return accessToken;
    }

    public String getRefreshToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences("FITBIT_SHARED_PREF", Context.MODE_PRIVATE);
        String refreshToken = pref.getString("refresh_token", null);
        return refreshToken;
    }

    /**
     * @return full name of the user from the profile, or null on failure
     */
    public String getFitBitUserProfile(Context context) {

        StringBuilder stringBuilder = new StringBuilder();
        // Read from preferences, so the token must already be saved.
        String acc_token = getAccessToken(context);
        String userDisplayName = null;

        try {
            String request = System.getProperty("omni.fitbit.url", "https://api.fitbit.com")
                    + "/1/user/-/profile.json";
            URL url = new URL(request);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(false);
            // Redirects are not followed, so a redirect status goes through the branches below
            // instead of being fetched.
            conn.setInstanceFollowRedirects(false);

            conn.setRequestMethod("GET");

            conn.setRequestProperty("Authorization", "Bearer " + acc_token);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches(false);

            // 200 and 201 both count as success. A failure whose error stream is null falls into
            // the else branch, where reading the input stream throws for 4xx and 5xx; the
            // IOException is caught and null is returned.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK
                    && conn.getResponseCode() != HttpURLConnection.HTTP_CREATED
                    && conn.getErrorStream() != null) {

                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                String output;
                StringBuilder errorMsg = new StringBuilder();
                while ((output = br.readLine()) != null) {
                    errorMsg.append(output);
                }
                Log.e("FitbitAPI", "Error message: " + errorMsg);

            } else {

                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                String output;
                while ((output = br.readLine()) != null) {
                    stringBuilder.append(output);
                }

                // Reading JSON object for the user's full name
                try {
                    JSONObject jobj = new JSONObject(stringBuilder.toString());
                    // The name is nested one level down: the "user" member is read as text and
                    // parsed again to reach "fullName", so {"user":{"fullName":"A B"}} gives "A
                    // B".
                    String userRes = jobj.getString("user");

                    JSONObject jsonUserResObj = new JSONObject(userRes);
                    // A missing "fullName" or "user" is logged, and the result stays null.
                    userDisplayName = jsonUserResObj.getString("fullName");

                } catch (JSONException e) {
                    Log.e("FitbitAPI", "getProfile | JSONException = " + e.getMessage());
                    e.printStackTrace();
                }
            }
            conn.disconnect();
        } catch (IOException e) {
            Log.e("FitbitAPI", "getFitBitUserProfile | IOException = " + e.getMessage());
            e.printStackTrace();
        }
        return userDisplayName;
    }


    /**
     * Refreshes the access token using the stored refresh token.
     *
     * @return 200 on success, -1 otherwise
     */
    public int refreshAccessToken(Context context) {

        // -1 is returned when no refresh token is stored and on every failure below.
        int responseCode = -1;

        String refreshToken = getRefreshToken(context);
        // TextUtils.isEmpty treats a null and an empty stored token alike, and no request is made.
        if (TextUtils.isEmpty(refreshToken)) {
            return responseCode;
        }

        HttpURLConnection urlConnection = null;
        try {

            String tokenRefreshURL = System.getProperty("omni.fitbit.url", "https://api.fitbit.com")
                    + "/oauth2/token";
            URL url = new URL(tokenRefreshURL);

            // Unlike the code exchange, this body has no client_id; the client is identified only
            // by the Basic header.
            Uri.Builder refreshTokenPayload = new Uri.Builder();
            refreshTokenPayload.appendQueryParameter("grant_type", "refresh_token");
            refreshTokenPayload.appendQueryParameter("refresh_token", refreshToken);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            String auth = "YOUR_CLIENT_ID:YOUR_CLIENT_SECRET";
            String base64Encoded = "Basic " + new String(Base64.encode(auth.getBytes(), Base64.NO_WRAP));
            urlConnection.setRequestProperty("Authorization", base64Encoded);

            if (refreshTokenPayload.build().getQuery() != null) {
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(refreshTokenPayload.build().getQuery());

                writer.flush();
                writer.close();
                os.close();
            }

            responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                StringBuilder stringBuilder = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String output;
                while ((output = br.readLine()) != null) {
                    stringBuilder.append(output);
                }
                br.close();

                // For getting JSON object
                JSONObject resultJsonObj = new JSONObject(stringBuilder.toString());

                // Save Expiry Time stamp
                String expiresIn = resultJsonObj.getString("expires_in");
                // The three values are saved in this order. A missing key throws JSONException
                // after the earlier ones are committed: if "refresh_token" is absent, the new
                // expiry and access token are kept alongside the old refresh token, and -1 is
                // returned.
                storeExpiryTimestamp(context, expiresIn);

                // Save Access Token
                String access_token = resultJsonObj.getString("access_token");
                storeAccessToken(context, access_token);

                // Save Refresh Token
                String refresh_token = resultJsonObj.getString("refresh_token");
                storeRefreshToken(context, refresh_token);
                // 200 is returned only after all three values have been stored.
                return HttpURLConnection.HTTP_OK;
            } else {

                InputStream errorStream = urlConnection.getErrorStream();
                if (errorStream != null) {
                    BufferedReader errorStreamReader =
                            new BufferedReader(new InputStreamReader(errorStream));
                    StringBuilder errorStringBuilder = new StringBuilder();
                    String errorString;
                    while ((errorString = errorStreamReader.readLine()) != null) {
                        errorStringBuilder.append(errorString);
                    }
                    Log.e("FitbitAPI", "Error String = " + errorStringBuilder);
                    errorStreamReader.close();

                }
            }

        } catch (IOException e) {
            Log.e("FitbitAPI", "refreshAccessToken | IOException = " + e.getMessage());
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e("FitbitAPI", "refreshAccessToken | JSONException = " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // Reached for non-200 statuses and for caught exceptions; responseCode is not returned
        // here, so callers see only 200 or -1.
        return -1;
    }


    /**
     * To Logout the FitbitUser
     *
     * @return the response info
     */
    public HashMap logoutFitbitUser(Context context) {

        // The logout body carries the authorize parameters, with response_type "token" and prompt
        // "consent".
        Uri.Builder logoutPayload = new Uri.Builder();
        logoutPayload.appendQueryParameter("response_type", "token");
        logoutPayload.appendQueryParameter("client_id", "YOUR_CLIENT_ID");
        logoutPayload.appendQueryParameter("redirect_uri", "bodyapp://callback.example");
        logoutPayload.appendQueryParameter("prompt", "consent");
        logoutPayload.appendQueryParameter("requestCredentials", "true");

        String query = logoutPayload.build().getQuery();

        // Logout uses the web host rather than the API host; the redirect path is part of the URL,
        // while the other parameters travel in the POST body.
        String tokenExchangeURL = System.getProperty("omni.fitbit.url", "https://www.fitbit.com")
                + "/logout?redirect=/oauth2/authorize";
        RequestData request = new RequestData(tokenExchangeURL, "POST");
        request.setQuery(query);

        // The map comes back unchanged; the activity reads its "code" entry to decide between
        // success and error.
        HashMap responseMap = getFitBitRequestResponse(request);

        return responseMap;

    }

    /**
     * Holds the URL, the HTTP method and an optional body; a null query means no body is written.
     */
    class RequestData {
        String url = null;
        String requestType = null;
        String query = null;

        public RequestData(String url, String requestType) {
            this.url = url;
            this.requestType = requestType;
        }

        String getUrl() {
            return url;
        }

        String getRequestType() {
            return requestType;
        }

        String getQuery() {
            return query;
        }

        void setQuery(String query) {
            this.query = query;
        }
    }
}
