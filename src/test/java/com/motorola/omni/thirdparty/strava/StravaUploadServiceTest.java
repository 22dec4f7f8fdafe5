/*
 * Tests the Strava upload path against CloudRig, with AsyncTask work run inline. The first test
 * signs in through the authorize redirect, stores one workout row and queues its id as pending. It
 * then starts the upload service, cuts the FIT file out of the single multipart POST and decodes
 * it with the Garmin FIT SDK. The decoded session and records must match the stored samples and
 * key times. The second test checks that a redirect carrying a state this app did not issue leaves
 * Strava unlinked.
 */
package com.motorola.omni.thirdparty.strava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;

import com.garmin.fit.Decode;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.RecordMesgListener;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.SessionMesgListener;
import com.motorola.omni.CloudRig;
import com.motorola.omni.Database;
import com.motorola.omni.thirdparty.ThirdPartyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A workout goes to the connected Strava account as a FIT file. */
@RunWith(RobolectricTestRunner.class)
public class StravaUploadServiceTest {
    private CloudRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new CloudRig();
        // The Strava base URL comes from this system property, so requests go to the rig; tearDown
        // clears it so later tests in the same JVM do not inherit it.
        System.setProperty("omni.strava.url", rig.url());
        // AsyncTasks then run on the calling thread, so the upload has finished before the
        // server's posts are read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        rig.stop();
        System.clearProperty("omni.strava.url");
    }

    @Test
    public void uploadedFitFileDecodesToTheWorkout() throws Exception {
        // sign in: the browser goes to the authorize page, which sends it back with a code
        Robolectric.buildActivity(StravaAuthenticationActivity.class,
                CloudRig.authorized(StravaAuthenticationActivity.class)).setup();
        // Confirms the account is linked before any workout is queued.
        assertTrue(ThirdPartyUtils.isStravaAuthenticated(rig.app));

        // a 10-minute run of 1500 m, a point a minute
        long end = System.currentTimeMillis() - 60000;
        // The workout spans ten minutes (600000 ms) and ends a minute ago.
        long start = end - 600000;
        StringBuilder distance = new StringBuilder();
        StringBuilder heartRate = new StringBuilder();
        for (int i = 0; i <= 10; i++) {
            // Each sample is "time|value;". With i from 0 to 10 there are 11 points a minute
            // apart, and distance rises 150 m a step, reaching 1500 m at end.
            distance.append(start + i * 60000).append('|').append(i * 150).append(';');
            // Heart rate runs from 120 to 130, so the eleventh record should carry 130.
            heartRate.append(start + i * 60000).append('|').append(120 + i).append(';');
        }
        ContentValues cv = new ContentValues();
        cv.put("uuid", "w1");
        cv.put("timestamp", start);
        cv.put("type", 1);
        // paused at the end, then resumed for 1.5 s without a sample
        cv.put("key_times", "[" + start + "," + end + "," + (end + 1000) + "," + (end + 2500) + "]");
        // The expected times follow from these values. Timer time must equal this duration, 600 s.
        // Elapsed time must span the first to the last key time: (end + 2500 − start) / 1000 =
        // 602.5 s.
        cv.put("duration", 600000);
        cv.put("summary", "{}");
        cv.put("plot_distance", distance.toString());
        cv.put("plot_hr", heartRate.toString());
        cv.put("device_id", 7);
        long id = Database.getInstance(rig.app).insert("workouts", cv);
        // Only this one id is queued, which is why exactly one upload POST is expected.
        ThirdPartyUtils.addStravaPendingWorkoutsList(rig.app, new ArrayList<>(Arrays.asList(id)));
        rig.run(new Intent(rig.app, StravaUploadService.class)
                .setAction("com.motorola.omni.thirdparty.strava.action.UPLOAD")
                .putExtra("com.motorola.omni.thirdparty.strava.extra.UPLOAD_DATA", 0));

        List<byte[]> posts = rig.server.getPosts("/api/v3/uploads");
        assertEquals(1, posts.size());
        byte[] body = posts.get(0); // multipart: the FIT file is the part named by its filename
        // ISO-8859-1 maps each byte to one char, so indexes found in the text are also byte
        // offsets into body.
        String text = new String(body, "ISO-8859-1");
        // The file part starts after the blank line (4 bytes, "\r\n\r\n") that follows the part
        // header naming a filename.
        int from = text.indexOf("\r\n\r\n", text.indexOf("filename=")) + 4;
        // The data ends where the last "\r\n--", which opens the closing boundary, begins.
        byte[] fit = Arrays.copyOfRange(body, from, text.lastIndexOf("\r\n--"));
        Decode decode = new Decode();
        // Each check gets a fresh stream because reading consumes it.
        assertTrue(decode.checkFileIntegrity(new ByteArrayInputStream(fit)));
        MesgBroadcaster messages = new MesgBroadcaster(decode);
        List<RecordMesg> records = new ArrayList<>();
        List<SessionMesg> sessions = new ArrayList<>();
        // The casts choose which of MesgBroadcaster's overloaded addListener methods the method
        // reference binds to.
        messages.addListener((RecordMesgListener) records::add);
        messages.addListener((SessionMesgListener) sessions::add);
        messages.run(new ByteArrayInputStream(fit));
        assertEquals(1500f, sessions.get(0).getTotalDistance(), 0.01);
        assertEquals(600f, sessions.get(0).getTotalTimerTime(), 0.01);
        assertEquals(602.5f, sessions.get(0).getTotalElapsedTime(), 0.01);
        assertEquals(11, records.size());
        assertEquals(130, (int) records.get(10).getHeartRate());
        // FIT timestamps keep whole seconds, so both sides are compared in seconds.
        assertEquals(start / 1000, records.get(0).getTimestamp().getDate().getTime() / 1000);
    }

    @Test
    public void aCodeFromASignInThatThisAppDidNotStartLinksNoAccount() throws Exception {
        Robolectric.buildActivity(StravaAuthenticationActivity.class).create(); // the user's own sign-in is open
        // a link hands the app the code of someone else's sign-in, with their state
        Robolectric.buildActivity(StravaAuthenticationActivity.class, CloudRig.redirectFrom(rig.url()
                + "/oauth/authorize?redirect_uri=bodyapp://strava.callback.example&state=theirs")).setup();
        // The redirect's state "theirs" was not issued by this app, so no account may be linked.
        assertFalse(ThirdPartyUtils.isStravaAuthenticated(rig.app));
    }
}
