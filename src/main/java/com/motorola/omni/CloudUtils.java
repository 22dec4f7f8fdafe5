/*
 * Builds and sends the cloud backup requests and records how far each upload has got. Each upload
 * method reads the local data past a mark kept in the default shared preferences and posts it
 * through send. The mark moves only after isOk accepts the answer, so a failed upload starts again
 * from the same point next time. send wraps every call in the proxy's request envelope with the
 * user id. With no respondTo it blocks on a callback latch for the answer; with one it returns at
 * once. Restores of steps, averages and goals are therefore started here but never answered here.
 */
package com.motorola.omni;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.IMMApiWebService;
import com.motorola.blur.service.blur.IMMApiWebServiceCallback;
import com.motorola.ccc.sso.accounts.AppMotoAccount;
import com.motorola.notification.client.NotifClientFactory;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.fitness.WorkOutsDBObject;
import com.motorola.omni.common.fitness.WorkoutBest;
import com.motorola.omni.common.fitness.WorkoutBests;
import com.motorola.omni.fitness.WorkoutManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the cloud backup service. Each request goes through the web-service proxy as
 * {"request":{requestFormat, httpMethod, baseUrl "v1/omni/<kind>", queryParams (always with
 * userid), respondTo}} with a JSON body. Uploads, deletes and the workout restore wait for the
 * answer on a callback. The other restores are answered by the proxy's broadcast on the respondTo
 * action, which CloudResponseReceiver hands to CloudSyncService.
 */
public class CloudUtils {
    private static final String TAG = CloudUtils.class.getSimpleName();

    /**
     * Each upload mark has its own key: the start of the last uploaded day for steps, a row _id
     * for passive data, a last_changed value for averages and a workout timeStamp for workouts.
     */
    private static final String PREF_STEPS_UPLOAD = "com.motorola.omni.CloudUtils.Pref.LAST_STEPS_UPLOAD";
    private static final String PREF_PASSIVE_UPLOAD = "com.motorola.omni.CloudUtils.Pref.LAST_PASSIVE_UPLOAD";
    private static final String PREF_AVERAGES_UPLOAD = "com.motorola.omni.CloudUtils.Pref.LAST_AVERAGES_UPLOAD";
    private static final String PREF_WORKOUTS_UPLOAD = "com.motorola.omni.CloudUtils.Pref.LAST_WORKOUTS_UPLOAD";

    /**
     * Numbers the callerIds so that requests made at the same time register distinct callbacks:
     * the third request in a process uses "CloudUtils3".
     */
    private static final AtomicInteger sRequestCount = new AtomicInteger();

    public static void enableCloudSync(Context context, boolean enable) {
        // Uploads are configured either way, but an auto restore is started only when syncing is
        // switched on.
        UploaderService.configureUploads(context, enable, false);
        if (enable) {
            RestoreService.checkAndStartAutoRestore(context);
        }
    }

    /**
     * Makes the next uploads start again from the oldest stored data.
     */
    public static void resetUploadTimePref(Context context) {
        // With the keys removed, the default values apply again: the first steps timestamp in the
        // database for steps, and 0 for the other marks.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(PREF_STEPS_UPLOAD)
                .remove(PREF_PASSIVE_UPLOAD)
                .remove(PREF_AVERAGES_UPLOAD)
                .remove(PREF_WORKOUTS_UPLOAD)
                .apply();
    }

    public static void resetRestorePreferences(Context context) {
        // This is a separate private preferences file from the upload marks, and it is cleared
        // whole.
        context.getSharedPreferences("com.motorola.omni.CloudUtils.RESTORE_PREFERENCES",
                Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static void registerForGcmNotifications(Context context) {
        // The account is initialised before the notification client is built and registered.
        AppMotoAccount.init(context);
        NotifClientFactory.getNotifClient(context, "YOUR_APP_ID", "YOUR_APP_SECRET",
                GcmNotificationListener.class).register("YOUR_APP_TYPE", "YOUR_APP_TYPE_SECRET");
    }

    /**
     * Sends one daily total per day, from the last uploaded day up to today, for days that hold
     * this device's own entries. Restored days (device id -1) are already in the cloud.
     */
    public static boolean uploadStepsData(Context context, IMMApiWebService ws, boolean isNormalUpload) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Database db = Database.getInstance(context);
        Calendar calendar = Calendar.getInstance();
        long today = CommonUtils.getStartOfDay(calendar, System.currentTimeMillis());
        // The first run starts from the oldest steps entry. A negative value, read here as no
        // steps stored, ends the method with success and without writing a mark.
        long day = prefs.getLong(PREF_STEPS_UPLOAD, CommonUtils.getFirstTimestampInDB(db, "steps"));
        if (day < 0) {
            return true;
        }
        JSONArray list = new JSONArray();
        try {
            // Whole days from the mark's day through today inclusive; a mark at today's start
            // covers today alone.
            for (day = CommonUtils.getStartOfDay(calendar, day); day <= today;
                    day = CommonUtils.nextStartOfDay(calendar, day)) {
                ContentValues values = CommonUtils.getDailyStepsData(context, db, day, true);
                // Only days with a device_id and valid data are sent, so days without this
                // device's entries are skipped.
                if (values.containsKey("device_id") && values.getAsBoolean(CommonUtils.COL_VALID_DATA)) {
                    list.put(new JSONObject()
                            .put("timeStamp", CommonUtils.convertToUtcTimestamp(calendar, day))
                            .put("steps", values.getAsLong("steps"))
                            .put("calories", values.getAsLong("calories"))
                            .put("distance", values.getAsLong("distance"))
                            .put("healthyMinutes", values.getAsLong("healthy_minutes")));
                }
            }
            // An empty list makes no request, yet the mark below still moves to today.
            if (list.length() > 0 && !isOk(send(context, ws, "post", "daily", null,
                    new JSONObject().put("omniDailyList", list), null))) {
                return false;
            }
        } catch (JSONException e) {
            return false;
        }
        // The mark is today's start, not tomorrow's, so today's totals are sent again next time,
        // since they can still grow.
        prefs.edit().putLong(PREF_STEPS_UPLOAD, today).apply();
        return true;
    }

    public static boolean uploadPassiveData(Context context, IMMApiWebService ws, boolean isNormalUpload) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Mark 0 means every row is newer, since row ids start at 1.
        long lastId = prefs.getLong(PREF_PASSIVE_UPLOAD, 0);
        JSONArray list = new JSONArray();
        Cursor c = Database.getInstance(context).getReadableDatabase().query("passive_data",
                new String[] {"_id", "utc_timestamp", "steps", "calories", "heart_rate",
                        "heart_rate_confidence", "healthy_minutes"},
                "_id > ?", new String[] {Long.toString(lastId)}, null, null, "_id ASC");
        try {
            while (c.moveToNext()) {
                lastId = c.getLong(0);
                list.put(new JSONObject()
                        .put("timeStamp", c.getLong(1))
                        .put("steps", c.getInt(2))
                        .put("calories", c.getInt(3))
                        .put("heartRate", c.getInt(4))
                        .put("heartRateConfidence", c.getInt(5))
                        .put("healthyMinutes", c.getInt(6)));
            }
            if (list.length() > 0 && !isOk(send(context, ws, "post", "passive", null,
                    new JSONObject().put("passiveDataList", list), null))) {
                return false;
            }
        } catch (JSONException e) {
            return false;
        } finally {
            c.close();
        }
        // With no new rows lastId is unchanged and the same mark is written back.
        prefs.edit().putLong(PREF_PASSIVE_UPLOAD, lastId).apply();
        return true;
    }

    /**
     * Sends the averages computed since the last upload, with the current goals.
     */
    public static boolean uploadAverages(Context context, IMMApiWebService ws, boolean isNormalUpload) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only averages changed after this time are read; the ascending order leaves lastChanged
        // at the newest one sent.
        long lastChanged = prefs.getLong(PREF_AVERAGES_UPLOAD, 0);
        Bundle goals = Utils.getWellnessGoals(context);
        JSONArray list = new JSONArray();
        Cursor c = Database.getInstance(context).getReadableDatabase().query("cumulative_averages",
                new String[] {"last_changed", "steps", "calories", "distance", "healthy_minutes",
                        "num_days"},
                "last_changed > ? AND device_id IS NOT -1", new String[] {Long.toString(lastChanged)},
                null, null, "last_changed ASC");
        try {
            while (c.moveToNext()) {
                lastChanged = c.getLong(0);
                list.put(new JSONObject()
                        .put("lastUpdated", lastChanged)
                        .put("steps", c.getInt(1))
                        .put("calories", c.getInt(2))
                        .put("distance", c.getInt(3))
                        .put("healthyMinutes", c.getInt(4))
                        .put("daysCompleted", c.getInt(5)));
            }
            JSONObject currentGoals = new JSONObject()
                    .put("steps", goals.getInt("com.motorola.omni.common.Key.Steps"))
                    .put("distance", goals.getInt("com.motorola.omni.common.Key.Distance"))
                    .put("calories", goals.getInt("com.motorola.omni.common.Key.Calories"))
                    .put("healthyMinutes", goals.getInt("com.motorola.omni.common.Key.HealthyMinutes"))
                    .put("lastUpdated", goals.getLong("com.motorola.omni.common.Key.LastChanged"))
                    .put("setByUser", goals.getBoolean("com.motorola.omni.common.Key.SetByUser"));
            // Unlike the other uploads this posts even with an empty list, so the current goals
            // are sent on every call.
            if (!isOk(send(context, ws, "post", "averages", null,
                    new JSONObject().put("averagesList", list).put("currentGoals", currentGoals), null))) {
                return false;
            }
        } catch (JSONException e) {
            return false;
        } finally {
            c.close();
        }
        prefs.edit().putLong(PREF_AVERAGES_UPLOAD, lastChanged).apply();
        return true;
    }

    public static boolean uploadWorkoutData(Context context, IMMApiWebService ws) {
        // The one-argument form is a normal upload.
        return uploadWorkoutData(context, ws, true);
    }

    /**
     * Sends this device's workouts started after the last uploaded one, each with its plots as
     * the lines of its plot files.
     */
    public static boolean uploadWorkoutData(Context context, IMMApiWebService ws, boolean isNormalUpload) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Workouts after this timeStamp are fetched; 0 on the first run takes them all.
        long lastTimeStamp = prefs.getLong(PREF_WORKOUTS_UPLOAD, 0);
        List<WorkOutsDBObject> workouts = CommonUtils.getAllWorkOuts(context,
                Database.getInstance(context), lastTimeStamp, true);
        // Nothing new counts as success and leaves the mark as it is.
        if (workouts.isEmpty()) {
            return true;
        }
        JSONArray list = new JSONArray();
        try {
            for (WorkOutsDBObject w : workouts) {
                JSONObject record = new JSONObject()
                        .put("timeStamp", w.timeStamp)
                        .put("type", w.type)
                        .put("goalType", w.goalType)
                        .put("goalValue", w.goalValue)
                        .put("goalMet", w.goalMet)
                        .put("lapLength", w.lapLength)
                        .put("inout", w.inout)
                        .put("duration", w.duration)
                        .put("summary", w.summary)
                        .put("laps", w.laps)
                        .put("keyTimes", w.keyTimes)
                        .put("samplingRate", w.samplingRate);
                // Pairs each JSON key with the workout field handed to getPlotValues; every plot
                // becomes a JSON array of its lines.
                String[][] plots = {{"plotHR", w.plotHR}, {"plotCal", w.plotCals},
                        {"plotDistance", w.plotDistance}, {"plotPace", w.plotPace},
                        {"plotSteps", w.plotSteps}, {"gpsPoints", w.gpsPoints}};
                for (String[] plot : plots) {
                    JSONArray lines = new JSONArray();
                    for (String line : CommonUtils.getPlotValues(context, plot[1])) {
                        lines.put(line);
                    }
                    record.put(plot[0], lines);
                }
                list.put(record);
                // The mark ends at the timeStamp of the last workout in the list's order.
                lastTimeStamp = w.timeStamp;
            }
            // All workouts go in one request, so one failure resends the whole batch next time.
            if (!isOk(send(context, ws, "post", "workouts", null,
                    new JSONObject().put("workoutsList", list), null))) {
                return false;
            }
        } catch (JSONException e) {
            return false;
        }
        prefs.edit().putLong(PREF_WORKOUTS_UPLOAD, lastTimeStamp).apply();
        return true;
    }

    /**
     * Deletes every workout deleted on the phone but not yet in the cloud.
     */
    public static boolean deleteWorkouts(Context context, IMMApiWebService ws) {
        List<Long> timeStamps = new ArrayList<>();
        // is_deleted values 1 and 3 are the ones picked up as not yet deleted in the cloud.
        Cursor c = Database.getInstance(context).query("workouts", new String[] {"timestamp"},
                "is_deleted = 1 OR is_deleted = 3");
        // A null cursor is treated as no deletions, and the method returns true.
        if (c != null) {
            while (c.moveToNext()) {
                timeStamps.add(c.getLong(0));
            }
            c.close();
        }
        boolean success = true;
        for (long timeStamp : timeStamps) {
            // The &= keeps going after a failure, so every workout is tried, and any single
            // failure makes the result false.
            success &= deleteWorkout(context, ws, timeStamp);
        }
        return success;
    }

    public static boolean deleteWorkout(Context context, IMMApiWebService ws, long timeStamp) {
        try {
            if (isOk(send(context, ws, "delete", "workouts",
                    new JSONObject().put("timeStamp", timeStamp), null, null))) {
                // The local flag is updated only after the cloud accepts the delete, so a failed
                // delete is picked up again by deleteWorkouts.
                CommonUtils.updateIsDeletedForCloud(context, Database.getInstance(context), timeStamp);
                return true;
            }
        } catch (JSONException e) {
            Log.e(TAG, "delete failed", e);
        }
        return false;
    }

    /**
     * Sends the best of the local and restored value of each stat.
     */
    public static boolean uploadWorkoutBests(Context context, IMMApiWebService ws, boolean isNormalUpload) {
        WorkoutBests bests = WorkoutManager.getInstance(context).readCurrentBestsStats();
        // Without stored bests there is nothing to send, which counts as success.
        if (bests == null) {
            return true;
        }
        JSONArray items = new JSONArray();
        // A stat with no stored best is skipped; the request goes out even if none remain.
        for (String name : new String[] {"bestDuration", "bestDistance", "bestPace", "bestHR",
                "bestCalBurnt"}) {
            WorkoutBest best = bests.getWorkoutBest(name);
            if (best != null) {
                items.put(best.toCloudJson());
            }
        }
        try {
            return isOk(send(context, ws, "post", "bests", null, new JSONObject().put("items", items), null));
        } catch (JSONException e) {
            return false;
        }
    }

    public static void syncWorkoutBests(Context context, IMMApiWebService ws, int syncType) {
        // The answer comes only by broadcast on the given action, so nothing is returned here.
        send(context, ws, "get", "bests", null, null, "com.motorola.omni.action.WORKOUTS_BEST_RESPONSE");
    }

    public static boolean uploadUserProfile(Context context, IMMApiWebService ws) {
        SettingsManager settingsManager = SettingsManager.getInstance();
        try {
            // Email digest and metric system are sent as 1 or 0, not as booleans.
            JSONObject profile = new JSONObject()
                    .put("weight", CommonUtils.getUserProfile(context, "weight"))
                    .put("height", CommonUtils.getUserProfile(context, "height"))
                    .put("gender", CommonUtils.getUserProfile(context, "gender"))
                    .put("yearOfBirth", CommonUtils.getUserProfile(context, "year_of_birth"))
                    .put("monthOfBirth", CommonUtils.getUserProfile(context, "month_of_birth"))
                    .put("emailOptIn", settingsManager.isEmailDigestOn(context) ? 1 : 0)
                    .put("metricSystem", settingsManager.isMetricSystem(context) ? 1 : 0)
                    .put("tzOffset", CommonUtils.getAbsoluteUtcOffset(null, System.currentTimeMillis()));
            return isOk(send(context, ws, "post", "profile", null, profile, null));
        } catch (JSONException e) {
            return false;
        }
    }

    public static void getOldestTimeInCloudForUser(Context context, IMMApiWebService ws) {
        // As with the bests sync, the answer arrives by broadcast.
        send(context, ws, "get", "oldest", null, null, "com.motorola.omni.action.OLDEST_TIMES_RESPONSE");
    }

    /**
     * Types: 1 steps, 3 averages, 4 goals (answered by broadcast, null is returned), 6 workouts
     * (the answer is returned, or null on failure). The workouts request carries a new
     * workout_req_id, which the answer echoes in its queryParams.
     */
    public static JSONObject restoreData(Context context, IMMApiWebService ws, int type,
            boolean ignoreRestoreVersion, long startTime, long endTime) {
        // Types 3 and 4 both keep the "averages" kind and differ only in the broadcast action.
        String kind = "averages";
        String respondTo = null;
        switch (type) {
            case 1:
                kind = "daily";
                respondTo = "com.motorola.omni.action.STEPS_RESPONSE";
                break;
            case 3:
                respondTo = "com.motorola.omni.action.AVG_RESPONSE";
                break;
            case 4:
                respondTo = "com.motorola.omni.action.GOALS_RESPONSE";
                break;
            case 6:
                kind = "workouts";
                break;
            default:
                // An unknown type sends nothing and returns null.
                return null;
        }
        try {
            JSONObject params = new JSONObject().put("start_time", startTime).put("end_time", endTime);
            // Only the workouts restore gets a request id, taken from the current time in
            // milliseconds.
            if (type == 6) {
                params.put("workout_req_id", Long.toString(System.currentTimeMillis()));
            }
            JSONObject answer = send(context, ws, "get", kind, params, null, respondTo);
            // For types 1, 3 and 4 send returns null, so these always return null here.
            return isOk(answer) ? answer : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private static boolean isOk(JSONObject answer) {
        // optInt yields 0 when statusCode is missing, so the check fails unless "response" holds a
        // statusCode of exactly 200.
        return answer != null && answer.optJSONObject("response") != null
                && answer.optJSONObject("response").optInt("statusCode") == 200;
    }

    /**
     * With a respondTo action the request is only handed over and null is returned. Otherwise
     * this waits up to 5 minutes for the answer, and returns null without one.
     */
    private static JSONObject send(Context context, IMMApiWebService ws, String method, String kind,
            JSONObject params, JSONObject body, String respondTo) {
        String userId = RestoreService.getMotoId(context);
        // Without the service or a user id nothing is sent and null is returned, which every
        // caller treats as failure.
        if (ws == null || TextUtils.isEmpty(userId)) {
            return null;
        }
        String callerId = TAG + sRequestCount.incrementAndGet();
        final CountDownLatch latch = new CountDownLatch(1);
        final String[] answer = new String[1];
        try {
            JSONObject request = new JSONObject()
                    .put("requestFormat", "json")
                    .put("httpMethod", method)
                    .put("baseUrl", "v1/omni/" + kind)
                    .put("queryParams", (params != null ? params : new JSONObject()).put("userid", userId))
                    .put("respondTo", respondTo);
            if (respondTo == null) {
                // The callback is registered before wsRequest so that an answer arriving at once
                // is not missed.
                ws.registerCallback(callerId, new IMMApiWebServiceCallback.Stub() {
                    @Override
                    public void wsResponse(String jsonResponse) {
                        answer[0] = jsonResponse;
                        latch.countDown();
                    }
                });
            }
            boolean sent = ws.wsRequest(callerId, new JSONObject().put("request", request).toString(),
                    body != null ? body.toString().getBytes("UTF-8") : null);
            if (respondTo == null) {
                if (sent) {
                    // A request that was not sent is not waited for. A timeout simply ends the
                    // wait, leaving answer[0] null.
                    latch.await(5, TimeUnit.MINUTES);
                }
                // The callback is removed after the answer, the timeout or a refused send.
                ws.unregisterCallback(callerId);
            }
            // With a respondTo action answer[0] is never set, so null comes back.
            return answer[0] != null ? new JSONObject(answer[0]) : null;
        } catch (RemoteException | JSONException | UnsupportedEncodingException | InterruptedException e) {
            Log.e(TAG, "request to " + kind + " failed", e);
            return null;
        }
    }
}
