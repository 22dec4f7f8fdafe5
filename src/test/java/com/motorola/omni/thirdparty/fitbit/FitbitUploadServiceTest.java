/*
 * Runs the Fitbit upload path against a local CloudServer. setUp starts it on a free port, points
 * omni.fitbit.url at it, runs async tasks inline and completes a sign-in so an account is linked;
 * tearDown stops the server and clears the property. Tests insert workouts, queue them as pending,
 * drain started-service intents into FitbitUploadService and count the POSTs the server saw on the
 * activities path. They cover a normal upload after the network job, token refresh and sign-out
 * when tokens are rejected, a refused sign-in, and a code with a foreign state.
 */
package com.motorola.omni.thirdparty.fitbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.motorola.omni.CloudRig;
import com.motorola.omni.Database;
import com.motorola.omni.R;
import com.motorola.omni.server.CloudServer;
import com.motorola.omni.thirdparty.NetworkConnectedJobService;
import com.motorola.omni.thirdparty.ThirdPartyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executor;

/** A workout from the watch goes to the connected Fitbit account once the network is there. */
@RunWith(RobolectricTestRunner.class)
public class FitbitUploadServiceTest {
    private static final String ACTIVITIES = "/1/user/-/activities.json";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private CloudServer mServer;

    @Before
    public void setUp() throws Exception {
        int port;
        // Binding port 0 gets a free port from the OS; the socket closes before the server takes
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        mServer = new CloudServer();
        mServer.start(port);
        // Set before the sign-in below and cleared in tearDown.
        System.setProperty("omni.fitbit.url", "http://127.0.0.1:" + port);
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // the browser goes to the Fitbit sign-in page, which sends it back with an authorization code
        Robolectric.buildActivity(FitBitAuthActivity.class, CloudRig.authorized(FitBitAuthActivity.class)).setup();
    }

    @After
    public void tearDown() {
        mServer.stop();
        System.clearProperty("omni.fitbit.url");
    }

    /**
     * Inserts a 30-minute workout ending at end, with key_times from end − 1800000 to end, 3000
     * steps and 210 calories; only gpsDistance varies, and the new row id is queued as a pending
     * Fitbit workout.
     */
    private long addWorkout(long end, int gpsDistance) {
        ContentValues cv = new ContentValues();
        cv.put("uuid", "w" + end);
        cv.put("timestamp", end);
        cv.put("key_times", "[" + (end - 1800000) + "," + end + "]");
        cv.put("duration", 1800000);
        cv.put("summary", "{\"calibratedDistance\":0,\"gpsDistance\":" + gpsDistance
                + ",\"sensorDistance\":0,\"totalSteps\":3000,\"totalCalorie\":210}");
        cv.put("device_id", 7);
        cv.put("update_pending", 1);
        long id = Database.getInstance(mApp).insert("workouts", cv);
        // as WatchSyncService queues a workout that came from the watch after connecting
        ThirdPartyUtils.addFitbitPendingWorkoutList(mApp, new ArrayList<>(Arrays.asList(id)));
        return id;
    }

    /**
     * Runs each started FitbitUploadService intent and skips the rest; because the queue is read
     * until null, starts made during an upload are drained too.
     */
    private void runUploads() {
        Intent intent = shadowOf(mApp).getNextStartedService();
        while (intent != null) {
            if (FitbitUploadService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(FitbitUploadService.class, intent).create().get()
                        .onHandleIntent(intent);
            }
            intent = shadowOf(mApp).getNextStartedService();
        }
    }

    @Test
    public void connectedFitbitGetsTheNewWorkoutOnceTheNetworkIsThere() throws Exception {
        assertTrue(ThirdPartyUtils.isFitbitAuthenticated(mApp));
        assertEquals("Fitbit user", ThirdPartyUtils.getFitbitConnectedAccount(mApp));

        // An hour after the account was connected, so the workout is newer than the connection.
        addWorkout(ThirdPartyUtils.getFitbitConnectedTime(mApp) + 3600000, 1609);
        JobScheduler jobs = (JobScheduler) mApp.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Queuing the workout scheduled job 100 to wait for the network; its job service is then
        // started by hand with a null job.
        assertNotNull(jobs.getPendingJob(100));
        Robolectric.buildService(NetworkConnectedJobService.class).create().get().onStartJob(null);
        runUploads();

        assertEquals(1, mServer.getPosts(ACTIVITIES).size());
        String activity = new String(mServer.getPosts(ACTIVITIES).get(0), "UTF-8");
        // The posted form carries the workout's distance, steps and calories taken from its
        // summary JSON.
        assertTrue(activity, activity.contains("distance=0.99") && activity.contains("steps=3000")
                && activity.contains("manualCalories=210"));
        assertTrue(ThirdPartyUtils.isFitbitPendingWorkoutListEmpty(mApp));
        assertTrue(ThirdPartyUtils.getFitbitLatestUploadTime(mApp) > 0);
    }

    @Test
    public void rejectedTokenIsRefreshedOnceThenTheAccountIsSignedOut() {
        long now = ThirdPartyUtils.getFitbitConnectedTime(mApp);
        addWorkout(now + 1000, 0); // no distance: dropped, never sent
        addWorkout(now + 2000, 500);
        // With only the access token expired, the refresh token from sign-in is used once and the
        // retry succeeds, so one activity is posted.
        new FitbitAPI().storeAccessToken(mApp, "expired");
        FitbitUploadService.uploadWorkoutToFitbit(mApp);
        runUploads();
        // One post: the zero-distance workout was dropped and the other sent, and the pending list
        // is emptied either way.
        assertEquals(1, mServer.getPosts(ACTIVITIES).size());
        assertTrue(ThirdPartyUtils.isFitbitPendingWorkoutListEmpty(mApp));

        // neither token is accepted any more: signed out, asked to reconnect, the workout not sent
        addWorkout(now + 3000, 500);
        new FitbitAPI().storeAccessToken(mApp, "expired");
        // Now the refresh token is also rejected, so the refresh fails and the third workout is
        // not sent.
        FitbitAPI.storeRefreshToken(mApp, "revoked");
        FitbitUploadService.uploadWorkoutToFitbit(mApp);
        runUploads();
        assertEquals(1, mServer.getPosts(ACTIVITIES).size());
        assertFalse(ThirdPartyUtils.isFitbitAuthenticated(mApp));
        assertTrue(ThirdPartyUtils.isFitbitReconnectReqd(mApp));
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(20000));
    }

    @Test
    public void refusedSignInShowsTheErrorAndLeavesTheAccountDisconnected() {
        // Reset first so the account linked in setUp cannot mask the result.
        ThirdPartyUtils.resetFitbitAccount(mApp);
        // the user refused access: the sign-in page sends the browser back with no code
        Robolectric.buildActivity(FitBitAuthActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("bodyapp://callback.example?error=access_denied"))).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The refusal shows the could-not-connect toast once the main looper has run.
        assertEquals(mApp.getString(R.string.fitbit_couldnot_connect),
                ShadowToast.getTextOfLatestToast());
        assertFalse(ThirdPartyUtils.isFitbitAuthenticated(mApp));
    }

    @Test
    public void aCodeFromASignInThatThisAppDidNotStartLinksNoAccount() throws Exception {
        // Reset first; the redirect below carries a state this app never issued, and the assertion
        // expects no account to be linked from its code.
        ThirdPartyUtils.resetFitbitAccount(mApp);
        // a link hands the app the code of someone else's sign-in, with their state
        Robolectric.buildActivity(FitBitAuthActivity.class, CloudRig.redirectFrom(System.getProperty("omni.fitbit.url")
                + "/oauth2/authorize?redirect_uri=bodyapp://callback.example&state=theirs")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ThirdPartyUtils.isFitbitAuthenticated(mApp));
    }
}
