/*
 * Tests turning on fitness sync from a paired phone, after which the watch's workout reaches the
 * Fitness API. PairedDevices switches the app between the phone and watch roles and delivers
 * whatever one side queued for the other. The phone signs in through GoogleFitAuthActivity. The
 * watch then stores a ten-minute workout with a heart-rate plot file and uploads it. The test
 * reads back the step-count subscription and the stored session through the Fitness APIs.
 */
package com.motorola.omni;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.SessionReadResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Google Fit switched on from the phone; the watch then records steps and uploads its runs. */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitUploadServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Each test gets a new temporary directory for the paired devices' data. tearDown clears
        // it along with the node and capability properties.
        System.setProperty("omni.wear.dir", Files.createTempDirectory("wear").toString());
    }

    @After
    public void tearDown() {
        System.clearProperty("omni.wear.dir");
        System.clearProperty("omni.wear.node");
        System.clearProperty("omni.wear.capabilities");
    }

    @Test
    public void signingInOnThePhoneSendsTheWatchsRunToGoogleFit() throws Exception {
        PairedDevices.be(app, "phone");
        // is_enable set to true makes the activity start an account picker. The next lines answer
        // that picker with RESULT_OK and an account name.
        Activity auth = Robolectric.buildActivity(GoogleFitAuthActivity.class,
                new Intent().putExtra("is_enable", true)).setup().get();
        shadowOf(auth).receiveResult(shadowOf(auth).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "runner@example.com"));
        // Idling runs the work the sign-in posted to the main thread, and drain then delivers the
        // settings the phone queued.
        shadowOf(Looper.getMainLooper()).idle();
        PairedDevices.drain(app);

        // the watch takes the settings, then a run ends on it
        PairedDevices.run(app, "watch");
        long end = System.currentTimeMillis();
        // The run spans 600000 ms, which is ten minutes ending now.
        long start = end - 600000;
        FileOutputStream out = app.openFileOutput("workout_plotHR_" + start, 0);
        // The plot file holds "time|bpm" lines at 1, 2 and 3 seconds after the start. These three
        // lines become the three points checked at the end.
        out.write(((start + 1000) + "|120\n" + (start + 2000) + "|140\n" + (start + 3000) + "|130\n").getBytes());
        out.close();
        ContentValues run = new ContentValues();
        run.put("inout", 0);
        run.put("timestamp", end);
        // key_times brackets the run, and plot_hr names the file written above, so the upload can
        // find the heart-rate data.
        run.put("key_times", "[" + start + "," + end + "]");
        run.put("plot_hr", "workout_plotHR_" + start);
        // insert returns the new row id, and that id is what identifies the workout to upload.
        GoogleFitUploadService.uploadWorkoutToGoogleFit(app, Database.getInstance(app).insert("workouts", run));
        // Delivers the upload the watch queued, so it reaches the Fitness API before the reads
        // below.
        PairedDevices.drain(app);

        // Exactly one step-count subscription shows that recording was turned on once.
        assertEquals(1, Fitness.RecordingApi.listSubscriptions(null, DataType.TYPE_STEP_COUNT_DELTA)
                .await().getSubscriptions().size());
        // The session is looked up by its fixed name within the run's interval, asking for
        // heart-rate data.
        SessionReadResult read = Fitness.SessionsApi.readSession(null, new SessionReadRequest.Builder()
                .setTimeInterval(start, end, TimeUnit.MILLISECONDS).read(DataType.TYPE_HEART_RATE_BPM)
                .setSessionName("MOTOBODY WORKOUT SESSION").build()).await();
        assertEquals(1, read.getSessions().size());
        Session session = read.getSessions().get(0);
        // Each of the three plot lines becomes one heart-rate point in the session's data set.
        assertEquals(3, read.getDataSet(session).get(0).getDataPoints().size());
    }
}
