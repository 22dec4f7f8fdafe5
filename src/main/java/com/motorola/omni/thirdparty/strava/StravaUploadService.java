/*
 * Runs Strava work on the IntentService worker thread: callers start it through the static
 * uploadWorkoutToStrava helper, and onHandleIntent either uploads the pending workouts or
 * deauthorizes the account, depending on the intent action. An upload first checks authorization,
 * connectivity and a non-empty pending set. It then sends each stored workout through a new
 * StravaAPI instance, counting 201 Created responses and stopping at the first 401. The callbacks
 * log results, and a request-code 1 failure with status 401 posts a notification that opens the
 * Strava authentication screen.
 */
package com.motorola.omni.thirdparty.strava;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.motorola.omni.Database;
import com.motorola.omni.R;
import com.motorola.omni.Utils;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.fitness.WorkOutsDBObject;
import com.motorola.omni.thirdparty.ThirdPartyUtils;

import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class StravaUploadService extends IntentService implements UIResponseListener {
    private static final String TAG = "MotoBody";
    /**
     * Fixed notification id, so a re-login prompt replaces any earlier one instead of stacking;
     * the old one is cancelled and the new one posted under the same id.
     */
    private static final int NOTIFY_STRAVA_AUTH_ID  = 10000;

    /**
     * onHandleIntent runs an upload only for this action paired with extra value 0, so both
     * constants here must match the ones checked there.
     */
    public static void uploadWorkoutToStrava(Context context) {
        Intent intent = new Intent(context, StravaUploadService.class);
        intent.setAction("com.motorola.omni.thirdparty.strava.action.UPLOAD");
        intent.putExtra("com.motorola.omni.thirdparty.strava.extra.UPLOAD_DATA", 0);
        context.startService(intent);
    }

    public StravaUploadService() {
        super("StravaUploadService");
    }

    /**
     * Uploads the pending workouts to Strava
     */
    private void uploadWorkoutToStrava() {

        // Each gate returns before any workout is loaded or sent to Strava.
        if (!ThirdPartyUtils.isStravaAuthenticated(this)) {
            return;
        }
        if (!ThirdPartyUtils.isInternetConnected(getApplicationContext())) {
            return;
        }

        Set<String> workoutList = ThirdPartyUtils.getStravaPendingWorkoutList(this);
        if (workoutList == null || workoutList.isEmpty()) {
            return;
        }

        Log.i(TAG, "Starting upload to Strava for " + workoutList.size() + " workouts");
        Database database = Database.getInstance(this);

        // The pending set's strings are handed to CommonUtils as an array to load the matching
        // workouts; the loop walks the workouts that come back.
        List<WorkOutsDBObject> allWorkOuts =
                CommonUtils.getAllWorkOuts(getApplicationContext(), database, workoutList.toArray(new String[workoutList.size()]));
        int successCount = 0;
        for (WorkOutsDBObject workoutObj : allWorkOuts) {
            StravaAPI stravaAPI = new StravaAPI(this);

            //Stop uploading to strava if there's a 401
            int responseCode = stravaAPI.uploadActivity(getApplicationContext(), workoutObj);
            // Only 201 Created counts as a success, and any code other than 401 just moves on to
            // the next workout. For example, responses 201, 500, 401 for the first three workouts
            // give successCount 1, and the fourth workout is never tried.
            if(responseCode == HttpsURLConnection.HTTP_CREATED) {
                successCount ++;
            }
            if (responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                Log.e(TAG, "uploadWorkoutToStrava | ERROR_UNAUTHORIZED.");
                break;
            }
        }

        // Check-in happens once per run with the total count, and is skipped when nothing was
        // created.
        if(successCount > 0) {
            ThirdPartyUtils.checkin(this, getResources().getString(R.string.strava), 1, successCount);
        }
    }

    /**
     * Disconnects Strava authentication.
     */
    private void disconnectStrava() {
        StravaAPI stravaAPI = new StravaAPI(this);
        stravaAPI.deAuthorize(this);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP) private void notifyStravaAuthReLogin(){
        Notification notification;
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first makes the reposted notification a new one, so setOnlyAlertOnce does not
        // silence it.
        notificationManager.cancel(NOTIFY_STRAVA_AUTH_ID);
        Notification.Builder notificationBuilder =  new Notification.Builder(
                getApplicationContext());

        notificationBuilder.setContentTitle(getText(R.string.strava_login_notify_title))
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setStyle(new Notification.BigTextStyle().bigText(getString(R.string.strava_login_notify_message)))
                .setOngoing(false)
                .setSmallIcon(R.drawable.icon_notification_status_bar_moto_body)
                .setPriority(Notification.PRIORITY_HIGH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(getResources().getColor(R.color.feedback_notif_color));
            notificationBuilder.setLocalOnly(true);
        }
        PendingIntent intent = getStravaAuthPendingIntent();
        notificationBuilder.setContentIntent(intent);
        notification = notificationBuilder.build();
        notificationManager.notify(NOTIFY_STRAVA_AUTH_ID, notification);
    }

    private PendingIntent getStravaAuthPendingIntent(){
        PendingIntent pendingIntent;
        Intent stravaAuthIntent = new Intent(this, StravaAuthenticationActivity.class);
        // Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier matching pending intent, so
        // only the newest one can open the authentication activity.
        pendingIntent = PendingIntent.getActivity(this, 1, stravaAuthIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        return pendingIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.motorola.omni.thirdparty.strava.action.UPLOAD".equals(action)) {
                final int param1 = intent
                        .getIntExtra("com.motorola.omni.thirdparty.strava.extra.UPLOAD_DATA", -1);
                // Any extra value other than 0, including the default -1 for a missing extra,
                // skips the upload; the job scheduler is disabled either way.
                switch (param1) {
                    case 0:
                        uploadWorkoutToStrava();
                        break;
                }
                Utils.enableJobScheduler(this, false);
            } else if ("com.motorola.omni.thirdparty.strava.action.DIECONNECT".equals(action)) {
                // A sender must use this action string exactly as spelled here to reach
                // disconnectStrava.
                disconnectStrava();
            }
        }
    }

    /**
     * This is invoked when API calls are successful.
     */
    @Override
    public void onSuccess(int requestCode) {
        // Only request code 1 is acted on; other codes are ignored.
        switch (requestCode){
            case 1:
                Log.i(TAG, "StravaUploadService => Successfully uploaded activity");
                break;
        }
    }

    /**
     * This is invoked when API calls have failed.
     */
    @Override
    public void onFailure(int requestCode, int failureCode, String failureMessage) {
        Log.e(TAG, "StravaUploadService | onFailure. requestCode = " + requestCode +
                "failureCode= " + failureCode + " failureMessage = " + failureMessage);
        switch (requestCode) {
            case 1:
                // A 401 on request code 1 prompts re-login; other failure codes are only logged.
                if (failureCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    // Ask the user to log in to Strava again
                    notifyStravaAuthReLogin();
                }
                break;
        }
    }
}
