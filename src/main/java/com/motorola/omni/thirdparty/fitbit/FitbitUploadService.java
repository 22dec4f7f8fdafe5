/*
 * Uploads workouts that are waiting for Fitbit as manual activity logs, on the IntentService
 * worker thread. A caller starts it through the static uploadWorkoutToFitbit(Context).
 * onHandleIntent then sends it to the private upload routine, which loads the pending workouts
 * from the database, builds a form-encoded body for each one and POSTs it. A 401 answer leads to
 * one token refresh and a restart of the whole pass, limited by the static sRetryCount that
 * persists across requests. If that fails, the user is logged out and asked to log in again by a
 * notification.
 */
package com.motorola.omni.thirdparty.fitbit;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.omni.Database;
import com.motorola.omni.R;
import com.motorola.omni.Utils;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.fitness.WorkOutsDBObject;
import com.motorola.omni.thirdparty.ThirdPartyUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FitbitUploadService extends IntentService {
    private static final String ACTION_UPLOAD = "com.motorola.omni.thirdparty.fitbit.action.UPLOAD";
    /**
     * Handled in onHandleIntent, where it only logs the Fitbit user out, with no upload.
     */
    private static final String ACTION_DIECONNECT = "com.motorola.omni.thirdparty.fitbit.action.DIECONNECT";

    private static final String EXTRA_UPLOAD_DATA = "com.motorola.omni.thirdparty.fitbit.extra.UPLOAD_DATA";

    private static final int UPLOAD_WORKOUT = 0;
    /**
     * Static, so it keeps its value across service instances in the same process. A value of 1
     * allows one refresh-and-restart on a 401, and it is set back to 1 after a success or after a
     * logout.
     */
    private static int sRetryCount = 1;


    public FitbitUploadService() {
        super("FitbitUploadService");
    }

    /**
     * IntentService handles queued intents one at a time on its worker thread, so calls made close
     * together run one after another, not in parallel.
     */
    public static void uploadWorkoutToFitbit(Context context) {
        Intent intent = new Intent(context, FitbitUploadService.class);
        intent.setAction(ACTION_UPLOAD);
        intent.putExtra(EXTRA_UPLOAD_DATA,UPLOAD_WORKOUT);
        context.startService(intent);
    }

    /**
     * Returns without work when the account is not authenticated or there is no pending set. The
     * token is refreshed first when expired, so the batch does not usually start with a 401.
     */
    private void uploadWorkoutToFitbit() {

        if (!ThirdPartyUtils.isFitbitAuthenticated(this)) {
            return;
        }
        Set<String> pendingList = ThirdPartyUtils.getFitbitPendingWorkoutList(this);

        if (pendingList == null) {
            return;
        }

        if (FitbitAPI.accessTokenExpired(this)) {
            new FitbitAPI().refreshAccessToken(this);
        }

        Database db = Database.getInstance(this);

        // Load the workouts pending upload
        List<WorkOutsDBObject> pendingWorkoutsList = CommonUtils.getAllWorkOuts(getApplicationContext(), db, pendingList.toArray(new String[pendingList.size()]));
        int cnt = 0;
        if (pendingWorkoutsList != null) {

            for (WorkOutsDBObject workoutObject : pendingWorkoutsList) {
                int response = uploadActivityData(getApplicationContext(), workoutObject);
                // uploadActivityData reports both a 200 and a 201 from the server as 201, so this
                // one check covers every success.
                if (response == 201) {
                    // Uploaded successfully, so allow a retry again on the next auth failure.
                    sRetryCount = 1;
                    cnt++;
                }
                if (response == 401) {
                    // Each success has already been removed from the pending list, so the
                    // recursive pass resends only what is left. It does its own counting and
                    // checkin; this pass returns before its own checkin, and its count is not
                    // reported.
                    if (sRetryCount > 0) {
                        int returnCode = new FitbitAPI().refreshAccessToken(this);
                        if (returnCode == 200) {
                            //We want the  service to retry atleast once.
                            Log.e("MotoBody", "uploadWorkoutToFitbit | retry Count = "+sRetryCount);
                            sRetryCount--;
                            uploadWorkoutToFitbit();
                            return;
                        }
                    }
                    // Reached when no retry is left or the refresh did not return 200. The break
                    // stops the remaining uploads. Any other non-success code, such as 500 or the
                    // -1 from an IOException, only skips that workout and leaves it pending.
                    sRetryCount = 1;
                    Log.e("MotoBody", "uploadWorkoutToFitbit | Log OUT");
                    FitbitAPI api = new FitbitAPI();
                    api.logoutFitbitUser(this);
                    ThirdPartyUtils.resetFitbitAccount(this);
                    ThirdPartyUtils.setFitbitReconnectReqd(this, true);
                    notifyFitbitAuthReLogin();
                    break;
                }
            }
            // A checkin is made only when at least one workout succeeded in this pass, reporting
            // the count.
            if (cnt > 0) {
                ThirdPartyUtils.checkin(this, getResources().getString(R.string.fitbit),
                        1, cnt);
            }
        }
    }

    private void disconnectFitbit() {

        FitbitAPI api = new FitbitAPI();
        api.logoutFitbitUser(this);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void notifyFitbitAuthReLogin() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        Notification.Builder notificationBuilder;
        // The same id 20000 is cancelled and then reposted, so repeated auth failures show a
        // single re-login notification.
        notificationManager.cancel(20000);
        notificationBuilder = new Notification.Builder(getApplicationContext());
        notificationBuilder.setContentTitle(getText(R.string.fitbit_login_notify_title))
                .setOnlyAlertOnce(true)
                .setAutoCancel(true) // dismiss the notification when pressed
                .setStyle(new Notification.BigTextStyle()
                        .bigText(getString(R.string.fitbit_login_notify_message)))
                .setOngoing(false)
                .setSmallIcon(R.drawable.icon_notification_status_bar_moto_body)
                .setPriority(Notification.PRIORITY_HIGH);
        // The color and the local-only flag are set only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(getResources().getColor(R.color.feedback_notif_color));
            notificationBuilder.setLocalOnly(true);
        }
        notificationBuilder.setContentIntent(getFitbitAuthPendingIntent());

        Notification notification = notificationBuilder.build();
        notificationManager.notify(20000, notification);
    }

    private PendingIntent getFitbitAuthPendingIntent() {
        final Intent intent = new Intent(this, FitBitAuthActivity.class);
        intent.putExtra("FITBIT_RELOGIN", true);
        // Request code 2 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent of this kind,
        // so the FITBIT_RELOGIN extra is always the current one.
        PendingIntent pi = PendingIntent.getActivity(this,
                2,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        return pi;
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_UPLOAD.equals(action)) {
                // A missing extra gives -1, which matches no case, so nothing is uploaded, but the
                // job scheduler call below still runs.
                final int data = intent.getIntExtra(EXTRA_UPLOAD_DATA,-1);
                switch (data) {
                    case UPLOAD_WORKOUT: {
                        uploadWorkoutToFitbit();
                        break;
                    }
                }
                // Runs after every upload action, whatever the switch did.
                Utils.enableJobScheduler(this, false);
            } else if (ACTION_DIECONNECT.equals(action)) {
                disconnectFitbit();
            }
        }
    }

    /**
     * Returns -1 when the workout has no distance (it is then dropped from the pending list) or
     * when an IOException occurs. Returns 201 for a server 200 or 201, and otherwise the server's
     * status code, such as 401.
     */
    private int uploadActivityData(Context context, WorkOutsDBObject workoutObject) {
        FitbitAPI api = new FitbitAPI();
        HttpURLConnection conn = null;
        int respCode = -1;
        long workoutId = workoutObject.id;
        try {
            String access_token = api.getAccessToken(context);
            String urlParameters = getActivityDataParams(workoutObject);
            if (urlParameters == null) {
                // Workout has no distance, so drop it from the pending list
                ThirdPartyUtils.removeFromFitbitPendingWorkoutList(getApplicationContext(), workoutId);
                return respCode;
            }

            // Content-Length is taken from the UTF-8 byte count, not the string length, which
            // matches what is written.
            byte[] postData = urlParameters.getBytes("UTF-8");
            int postDataLength = postData.length;
            // The system property omni.fitbit.url can replace the base host, for example to point
            // uploads at another server; the default is the public Fitbit API.
            String request = System.getProperty("omni.fitbit.url", "https://api.fitbit.com")
                    + "/1/user/-/activities.json";
            URL url = new URL(request);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            // Redirects are not followed, so a 3xx reaches the error branch and its code is
            // returned as is.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "Bearer " + access_token);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            conn.setRequestProperty("Accept-Language", "en_US");
            conn.setUseCaches(false);

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.write(postData);
            wr.close();

            if ((conn.getResponseCode() != 200) && (conn.getResponseCode() != 201)) {
                StringBuilder error_message = new StringBuilder();
                // The error stream can be null for some failures, and then only the status code is
                // logged.
                if (conn.getErrorStream() != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader((conn.getErrorStream())));
                    String output;
                    while ((output = br.readLine()) != null) {
                        error_message.append(output);
                    }
                    br.close();
                }

                Log.e("MotoBody", "Error code:" + conn.getResponseCode() + " Fitbit upload Error message: " + error_message);
                respCode = conn.getResponseCode();
            } else {
                // A 200 is also recorded as 201 here. The upload id and time are stored, and the
                // workout is removed from the pending list so it is not sent again.
                respCode = 201;
                ThirdPartyUtils.setFitbitLatestUploadedWorkout(getApplicationContext(), workoutId);
                ThirdPartyUtils.setFitbitLatestUploadTime(getApplicationContext(), System.currentTimeMillis());
                ThirdPartyUtils.removeFromFitbitPendingWorkoutList(getApplicationContext(), workoutId);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return respCode;
    }

    private String getActivityDataParams(WorkOutsDBObject workoutObject) {

        // keyTimes is a bracketed, comma-separated list, and its first entry is taken as the start
        // in milliseconds: "[1500000000000, 1500000600000]" gives 1500000000000. A first entry
        // that is not a number throws NumberFormatException out of this method.
        String strKeyTimes = workoutObject.keyTimes;
        strKeyTimes = strKeyTimes.replace("[", "");
        strKeyTimes = strKeyTimes.replace("]", "");
        String[] keyTimesList = strKeyTimes.split(",");
        long endWorkoutTimestamp = workoutObject.timeStamp;
        long startTimestamp = Long.parseLong(keyTimesList[0].trim());

        long duration = workoutObject.duration;
        // Both formatters use the device's default time zone, so startTime and date are local
        // wall-clock values of the same instant.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        String startTime = sdf.format(new Date(startTimestamp));
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        String date = sdf1.format(new Date(startTimestamp));
        // The plot is summed over the window from the first key time to the workout's timeStamp.
        // Only when that gives 0 is the summary distance used.
        double distMeters = buildWorkoutDistance(workoutObject, startTimestamp, endWorkoutTimestamp);
        if (distMeters == 0) {
            // Try to get distance from summary
            distMeters = extractSummary(workoutObject.summary,"distance");
        }

        // Workout data must not contain 0 km
        // Ignore this workout
        if (distMeters == 0) {
            Log.e("MotoBody", " distMeters : " + distMeters + " Workout distance is zero so ignoring.");
            return null;
        }

        int totalSteps = extractSummary(workoutObject.summary,"totalSteps");
        int calories = extractSummary(workoutObject.summary,"totalCalorie");
        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("activityId", 90009);
        parameters.put("manualCalories", calories);
        Random rand = new Random();
        parameters.put("startTime", startTime);
        parameters.put("durationMillis", duration);
        parameters.put("date", date);
        // Meters to miles
        double rad = 0.0006213712;
        parameters.put("distance", rad * distMeters);
        parameters.put("steps", totalSteps);

        // LinkedHashMap keeps insertion order, so fields go out in the order they were put. Each
        // key and value is URL-encoded, so startTime 07:30:00 is sent as 07%3A30%3A00.
        StringBuilder postData = new StringBuilder();
        try {
            for (Map.Entry<String, Object> param : parameters.entrySet()) {
                if (postData.length() != 0)
                    postData.append('&');
                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return postData.toString();

    }

    /**
     * Returns 0 when the summary is not valid JSON or a key is missing. For "distance" all three
     * keys must be present, even when an earlier one would be chosen.
     */
    private int extractSummary(String summary, String search) {
        int distance = 0;
        try {
            JSONObject sumObj = new JSONObject(summary);
            if (search.equals("distance")) {
                int calibratedDistance = sumObj.getInt("calibratedDistance");
                int gpsDistance = sumObj.getInt("gpsDistance");
                int sensorDistance = sumObj.getInt("sensorDistance");

                // Priority is calibrated, then GPS, then sensor: calibrated 0 and GPS 4200 gives
                // 4200; when both are 0, the sensor value is returned as is, even if it is 0.
                distance = calibratedDistance > 0 ? calibratedDistance : (gpsDistance > 0 ? gpsDistance : sensorDistance);
            } else {
                distance = sumObj.getInt(search);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return distance;
    }

    /**
     * Returns 0 for an empty plot. Otherwise it sums the positive steps of the cumulative distance
     * samples whose time lies within the window.
     */
    private double buildWorkoutDistance(WorkOutsDBObject workOutsDBObject, long startTimestamp,
                                        long endWorkoutTimestamp) {

        double mTotalDistance = 0;
        if (TextUtils.isEmpty(workOutsDBObject.plotDistance)) {
            return mTotalDistance;
        }
        // Plot values ex "<unix time> | <distance till now>"
        String[] distPlotSplit = CommonUtils.getPlotValues(getApplicationContext(), workOutsDBObject.plotDistance);
        String[] distWithTime;
        int prevDistance = 0;
        if (distPlotSplit.length != 0) {
            for (String pl : distPlotSplit) {
                distWithTime = pl.split("\\|");
                try {
                    long timeStamp = Long.parseLong(distWithTime[0]);
                    int distance = Integer.parseInt(distWithTime[1]);
                    // Samples before the start are skipped without updating prevDistance, so the
                    // first sample in the window counts in full. A sample at 300 before the start
                    // is ignored, and a first in-window 350 adds 350.
                    if (timeStamp >= startTimestamp && timeStamp <= endWorkoutTimestamp) {
                        // Calculate distance moved in the last interval and add to existing distance
                        int currIntervalDistance = distance - prevDistance;
                        // prevDistance moves only on a rise, so a drop is ignored and the next
                        // rise is measured from the highest value so far. The samples 100, 80, 150
                        // give 100 + 50 = 150.
                        if (currIntervalDistance > 0) {
                            prevDistance = distance;
                            mTotalDistance += currIntervalDistance;
                        }
                    }
                } catch (Exception excp) {
                    excp.printStackTrace();
                }
            }
        }
        return mTotalDistance;
    }
}
