/*
 * Checks the cloud backup upload that the daily alarm triggers, using the rig's server. Rows are
 * written straight into the database. Each fireAlarm takes the next scheduled alarm and runs its
 * saved intent. The test then reads back the uploaded backups from the rig as JSON. The second
 * test makes the server unreachable through the omni.cloud.url system property. It checks the
 * hourly retries and the fall-back to the daily slot, and then shows that tryFailedUploads clears
 * the failure flag once the server is back.
 */
package com.motorola.omni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.motorola.omni.common.CommonUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

/** Cloud backup upload. */
@RunWith(RobolectricTestRunner.class)
public class UploaderServiceTest {
    private CloudRig rig;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        rig = new CloudRig();
        alarms = shadowOf((AlarmManager) rig.app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void dailyAlarmUploadsDbRows() throws Exception {
        long now = System.currentTimeMillis();
        // utc_timestamp adds the default zone's offset at now, so both timestamps describe the
        // same moment.
        insert("steps", "timestamp", now, "utc_timestamp", now + TimeZone.getDefault().getOffset(now),
                "steps", 1234, "calories", 56, "distance", 789, "healthy_minutes", 12, "fresh_boot", 1,
                "device_id", 7);
        insert("passive_data", "timestamp", now, "utc_timestamp", now, "steps", 40, "calories", 3,
                "heart_rate", 88, "heart_rate_confidence", 3, "healthy_minutes", 1, "device_id", 7);
        long start = now - 3600000;
        // update_pending 1 marks the workout as one the upload must send.
        insert("workouts", "uuid", UUID.randomUUID().toString(), "timestamp", start, "type", 1,
                "duration", 1800000, "summary", "{}", "key_times", "[" + start + "," + now + "]",
                "update_pending", 1, "device_id", 7);

        UploaderService.configureUploads(rig.app, true, false);
        fireAlarm();

        // Passing null reads back what was stored under the name, here the uploaded daily backup.
        JSONObject daily = new JSONObject(rig.backup("daily", null)).getJSONArray("omniDailyList").getJSONObject(0);
        assertEquals(1234, daily.getInt("steps"));
        assertEquals(88, new JSONObject(rig.backup("passive", null)).getJSONArray("passiveDataList")
                .getJSONObject(0).getInt("heartRate"));
        assertEquals(1, new JSONObject(rig.backup("workouts", null)).getInt("numberOfworkouts"));
        // The profile upload follows as a separate UserProfileService start, which is run by hand.
        rig.run(rig.nextStarted(UserProfileService.class)); // then the profile
        assertTrue(new JSONObject(rig.backup("profile", null)).has("yearOfBirth"));

        // a workout deleted on the phone goes from the cloud with the next upload
        CommonUtils.updateIsDeletedForPhone(Database.getInstance(rig.app), start);
        // Marking the workout deleted by its start time makes the next upload report zero
        // workouts. Afterwards the row's is_deleted holds 5.
        fireAlarm();
        assertEquals(0, new JSONObject(rig.backup("workouts", null)).getInt("numberOfworkouts"));
        Cursor c = Database.getInstance(rig.app).query("workouts", new String[] {"is_deleted"}, null);
        c.moveToFirst();
        assertEquals(5, c.getInt(0));
        c.close();
    }

    @Test
    public void failedUploadIsRetriedHourlyThreeTimesThenLeftToTheRetryJob() throws Exception {
        UploaderService.configureUploads(rig.app, true, false);
        // Port 1 on the loopback address makes every upload fail.
        System.setProperty("omni.cloud.url", "http://127.0.0.1:1"); // server out of reach
        for (int i = 1; i <= 4; i++) {
            long before = System.currentTimeMillis();
            fireAlarm();
            // peekNextScheduledAlarm leaves the alarm queued for the next fireAlarm, which takes
            // it with getNextScheduledAlarm.
            long next = alarms.peekNextScheduledAlarm().triggerAtTime;
            if (i <= 3) {
                // Each of the first three failures reschedules 3,600,000 ms (one hour) ahead, give
                // or take 5 seconds, without setting the failure flag.
                assertEquals(3600000, next - before, 5000);
                assertFalse(UploaderService.getDailyUploadFailed(rig.app));
            } else { // back to the daily slot, 00:10 to 00:20
                Calendar at = Calendar.getInstance();
                at.setTimeInMillis(next);
                assertEquals(0, at.get(Calendar.HOUR_OF_DAY));
                assertEquals(15, at.get(Calendar.MINUTE), 5);
                assertTrue(UploaderService.getDailyUploadFailed(rig.app));
            }
        }
        System.setProperty("omni.cloud.url", rig.url());
        // With the server reachable again, tryFailedUploads queues an UploaderService start, and
        // running it clears the failure flag.
        UploaderService.tryFailedUploads(rig.app);
        rig.run(rig.nextStarted(UploaderService.class));
        assertFalse(UploaderService.getDailyUploadFailed(rig.app));
    }

    /** The upload alarm goes off and its service runs. */
    private void fireAlarm() throws Exception {
        // getNextScheduledAlarm removes the alarm it returns, so each call consumes one scheduled
        // upload.
        rig.run(shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent());
    }

    private void insert(String table, Object... columns) {
        ContentValues values = new ContentValues();
        // Reads the varargs as name/value pairs and stores every value as a string. An odd count
        // would throw on the missing value.
        for (int i = 0; i < columns.length; i += 2) {
            values.put((String) columns[i], String.valueOf(columns[i + 1]));
        }
        Database.getInstance(rig.app).insert(table, values);
    }
}
