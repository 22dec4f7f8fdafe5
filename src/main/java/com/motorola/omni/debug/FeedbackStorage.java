/*
 * Keeps a debug feedback store as one JSON object in memory. The store holds seven JSON arrays:
 * devices, device statuses, workout stats, pending feedbacks, feedback entries, workout logs and
 * HRM debug logs. It is loaded from feedback_storage.json in the app's files directory when the
 * shared instance is first created through getInstance. Each add, update or remove edits the
 * in-memory arrays and then calls persist, which rewrites the whole file; removals and no-match
 * updates skip persist when nothing changes. Reads build fresh model objects from the arrays on
 * every call. JSON errors are logged and absorbed, so callers get an empty list, null or an
 * unchanged store instead of an exception.
 */
package com.motorola.omni.debug;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.omni.common.Feedback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackStorage {
    private static final String TAG = FeedbackStorage.class.getSimpleName();

    /**
     * Lazily created shared instance returned by getInstance; it stays for the life of the process
     * once set.
     */
    private static FeedbackStorage sMe;

    /**
     * Only used to locate the files directory for reading and writing feedback_storage.json.
     */
    private final Context mContext;
    /**
     * Root store object, keyed by "devices", "stats", "deviceStatus", "pendingFeedbacks",
     * "feedbacks", "logs" and "debugHrmLogs". The remove methods replace whole arrays under these
     * keys, so every method fetches its array from here on each call rather than caching it.
     */
    private JSONObject mStore;

    private FeedbackStorage(Context context) {
        // The application context is kept because the instance lives in a static field and
        // outlives the caller's context.
        mContext = context.getApplicationContext();
        // Loading here means mStore is non-null before any public method can run.
        loadFromFile();
    }

    /**
     * Synchronized so two first callers cannot build two instances; the context argument only
     * matters on the first call and is ignored afterwards.
     */
    public static synchronized FeedbackStorage getInstance(Context context) {
        if (sMe == null) {
            sMe = new FeedbackStorage(context);
        }
        return sMe;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static JSONArray removeFromArray(JSONArray jsonArray, int index) throws JSONException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            jsonArray.remove(index);
        } else {
            JSONArray newArray = new JSONArray();
            for (int i = 0, len = jsonArray.length(); i < len; i++) {
                if (i != index) {
                    newArray.put(jsonArray.getJSONObject(i));
                }
            }
            jsonArray = newArray;
        }
        return jsonArray;
    }

    /**
     * Turns null into an empty string so put always writes the key, since putting a null value
     * removes the key in JSONObject; readers that use getString on these keys then find them.
     */
    private static String getSafeJsonValue(String s) {
        return s == null ? "" : s;
    }

    /**
     * Two empty or null values never count as equal, so records with blank identifiers do not
     * match each other. Otherwise equals is called on the non-empty side to avoid a null
     * dereference. For example, ("", "") gives false, ("a", null) gives false, and (null, "a")
     * evaluates "a".equals(null), which is false.
     */
    private static boolean isEqual(String left, String right) {
        if (TextUtils.isEmpty(left) && TextUtils.isEmpty(right)) return false;
        if (!TextUtils.isEmpty(left)) return left.equals(right);
        else return right.equals(left);
    }

    private void loadFromFile() {
        // A null result from readFile leads to a fresh empty store, as does text that fails to
        // parse; in both cases the old file content is overwritten on the next persist.
        String data = Feedback.FileUtils.readFile(new File(mContext.getFilesDir(),
                "feedback_storage.json"));
        if (data == null) {
            initStore();
        } else {
            try {
                mStore = new JSONObject(data);
                // Only this key is filled in when absent; the other six arrays are expected to
                // exist in any stored file, and a missing one makes that key's methods fail with a
                // logged JSONException.
                if (!mStore.has("debugHrmLogs")) {
                    mStore.put("debugHrmLogs", new JSONArray());
                }
            } catch (JSONException e) {
                Log.e(TAG, "failed to init storage from store", e);
                initStore();
            }
        }
    }

    /**
     * Builds a store with an empty array under each of the seven keys; nothing is written to disk
     * until the first change calls persist.
     */
    private void initStore() {
        JSONArray devices = new JSONArray();

        JSONArray workoutStats = new JSONArray();

        JSONArray deviceStatuses = new JSONArray();

        JSONArray pendingFeedbacks = new JSONArray();

        JSONArray feedbackEntries = new JSONArray();

        JSONArray workoutLogs = new JSONArray();

        JSONArray hrmLogs = new JSONArray();

        mStore = new JSONObject();
        try {
            mStore.put("devices", devices);
            mStore.put("stats", workoutStats);
            mStore.put("deviceStatus", deviceStatuses);
            mStore.put("pendingFeedbacks", pendingFeedbacks);
            mStore.put("feedbacks", feedbackEntries);
            mStore.put("logs", workoutLogs);
            mStore.put("debugHrmLogs", hrmLogs);
        } catch (JSONException e) {
            Log.e(TAG, "creating json store failed", e);
        }
    }

    private void persist() {
        // Serializes and rewrites the entire store with the platform default charset on every
        // change. A write failure is only logged, so memory and file can then differ until the
        // next successful persist.
        if (!Feedback.FileUtils.writeFile(
                new File(mContext.getFilesDir(), "feedback_storage.json"), mStore.toString().getBytes())) {
            Log.e(TAG, "failed to persist feedback store");
        }
    }

    /**
     * Missing fields come back as empty strings through optString. Any JSONException discards the
     * partial list and returns an empty one.
     */
    public List<Device> getDevices() {
        List<Device> deviceList;
        try {
            JSONArray devices = mStore.getJSONArray("devices");
            deviceList = new ArrayList<Device>(devices.length());
            for (int i = 0, len = devices.length(); i < len; i++) {
                final JSONObject jsonDevice = devices.getJSONObject(i);
                Device device = new Device();
                device.deviceUid = jsonDevice.optString("deviceUid");
                device.name = jsonDevice.optString("name");
                device.nodeId = jsonDevice.optString("nodeId");
                device.productName = jsonDevice.optString("productName");
                deviceList.add(device);
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed reading devices", e);
            deviceList = new ArrayList<Device>(0);
        }

        return deviceList;
    }

    public void updateDevice(Device device) {
        // At least one identifier is required, because isEqual never matches blanks and an entry
        // with neither identifier could never be found again.
        if (TextUtils.isEmpty(device.deviceUid) && TextUtils.isEmpty(device.nodeId)) {
            throw new IllegalArgumentException("no device identifier");
        }

        try {
            JSONObject jsonDevice = new JSONObject();
            // Nulls are saved as empty strings, so the getString calls in the match loop below
            // always find their keys.
            jsonDevice.put("name", getSafeJsonValue(device.name));
            jsonDevice.put("deviceUid", getSafeJsonValue(device.deviceUid));
            jsonDevice.put("nodeId", getSafeJsonValue(device.nodeId));
            jsonDevice.put("productName", getSafeJsonValue(device.productName));

            final JSONArray devices = mStore.getJSONArray("devices");
            int index = -1;
            // Walks the entries in order and takes the first entry that matches on deviceUid, or
            // failing that on nodeId. For example, a stored {deviceUid:"", nodeId:"n1"} and an
            // incoming deviceUid "d1" with nodeId "n1" fail the uid check but match on nodeId.
            // That entry is then replaced and now carries uid "d1".
            for (int i = 0, len = devices.length(); i < len; i++) {
                final JSONObject current = devices.getJSONObject(i);
                if (isEqual(
                        current.optString("deviceUid"),
                        jsonDevice.getString("deviceUid"))) {
                    index = i;
                    break;
                }

                if (isEqual(
                        current.optString("nodeId"),
                        jsonDevice.getString("nodeId"))) {
                    index = i;
                    break;
                }
            }

            if (index != -1) {
                // A match is replaced wholesale, so fields missing from the new object are not
                // kept from the old one; with no match the device is appended.
                devices.put(index, jsonDevice);
            } else {
                devices.put(jsonDevice);
            }

            persist();
        } catch (JSONException e) {
            Log.e(TAG, "failed updating device", e);
        }
    }

    /**
     * Appends without checking for an existing entry with the same workout uid; getWorkoutStats
     * and removeWorkoutStats act on the first such entry.
     */
    public void addWorkoutStats(WorkoutStats wStats) {
        try {
            JSONArray workoutStats = mStore.getJSONArray("stats");

            JSONObject jsonWorkoutStats = new JSONObject();
            jsonWorkoutStats.put("deviceUid", getSafeJsonValue(wStats.deviceUid));
            // Stored as given; a null workoutUid leaves the "uid" key out, and the
            // getString("uid") calls in getWorkoutStats and removeWorkoutStats then throw when
            // they reach that entry.
            jsonWorkoutStats.put("uid", wStats.workoutUid);
            jsonWorkoutStats.put("stats", getSafeJsonValue(wStats.stats));

            workoutStats.put(jsonWorkoutStats);

            persist();
        } catch (JSONException e) {
            Log.e(TAG, "failed to add workout stats", e);
        }
    }

    /**
     * Linear scan returning the first entry whose uid equals workoutUid. It returns null when
     * nothing matches or when a JSONException interrupts the scan.
     */
    public WorkoutStats getWorkoutStats(String workoutUid) {
        WorkoutStats wStats;
        try {
            JSONArray workoutStats = mStore.getJSONArray("stats");
            for (int i = 0, len = workoutStats.length(); i < len; i++) {
                final JSONObject jsonWorkout = workoutStats.getJSONObject(i);
                String uid = jsonWorkout.getString("uid");
                if (uid.equals(workoutUid)) {
                    wStats = new WorkoutStats();
                    wStats.workoutUid = workoutUid;
                    wStats.deviceUid = jsonWorkout.optString("deviceUid");
                    wStats.stats = jsonWorkout.getString("stats");
                    return wStats;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to get stats", e);
        }

        return null;
    }

    /**
     * Removes only the first entry whose uid equals the given workoutUid; a missing entry is
     * logged and the file is not rewritten.
     */
    public void removeWorkoutStats(WorkoutStats workoutStats) {
        try {
            JSONArray jsonEntries = mStore.getJSONArray("stats");
            int entryIndexToRemove = -1;

            for (int i = 0, len = jsonEntries.length(); i < len; i++) {
                final JSONObject jsonEntry = jsonEntries.getJSONObject(i);
                if (workoutStats.workoutUid.equals(
                        jsonEntry.getString("uid"))) {
                    entryIndexToRemove = i;
                    break;
                }
            }

            if (entryIndexToRemove != -1) {
                jsonEntries = removeFromArray(jsonEntries, entryIndexToRemove);
                // The returned array is put back because the pre-KitKat path of removeFromArray
                // returns a new array rather than editing the stored one.
                mStore.put("stats", jsonEntries);
                persist();
            } else {
                Log.e(TAG, "could not find workout stats");
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to remove workout stats", e);
        }
    }

    /**
     * Matches with plain equals on the given uid, so uid must be non-null. Unlike isEqual, an
     * empty uid here matches a stored empty deviceUid. Missing numeric fields default to 0.
     */
    public DeviceStatus getDeviceStatusByUid(String uid) {
        DeviceStatus deviceStatus;
        try {
            JSONArray jsonDevices = mStore.getJSONArray("deviceStatus");
            for (int i = 0, len = jsonDevices.length(); i < len; i++) {
                JSONObject jsonDeviceStatus = jsonDevices.getJSONObject(i);
                if (uid.equals(jsonDeviceStatus.optString("deviceUid"))) {
                    deviceStatus = new DeviceStatus();
                    deviceStatus.deviceUid = uid;
                    deviceStatus.charging = jsonDeviceStatus.optInt("charging", 0);
                    deviceStatus.connected = jsonDeviceStatus.optInt("connected", 0);
                    deviceStatus.valid = jsonDeviceStatus.optInt("valid", 0);
                    return deviceStatus;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed reading devices", e);
        }

        return null;
    }

    public void updateDeviceStatus(DeviceStatus deviceStatus) {
        // Status entries are keyed only by deviceUid, so a blank one is rejected before anything
        // is stored.
        if (TextUtils.isEmpty(deviceStatus.deviceUid)) {
            throw new IllegalArgumentException("no device identifier");
        }

        try {
            JSONObject jsonDeviceStatus = new JSONObject();
            jsonDeviceStatus.put("deviceUid", getSafeJsonValue(deviceStatus.deviceUid));
            jsonDeviceStatus.put("valid", deviceStatus.valid);
            jsonDeviceStatus.put("connected", deviceStatus.connected);
            jsonDeviceStatus.put("charging", deviceStatus.charging);

            JSONArray jsonDeviceStatusArray = mStore.getJSONArray("deviceStatus");
            int index = -1;
            // Upsert by deviceUid: the first matching entry is replaced as a whole, otherwise the
            // new status is appended.
            for (int i = 0, len = jsonDeviceStatusArray.length(); i < len; i++) {
                JSONObject current = jsonDeviceStatusArray.getJSONObject(i);
                String currentDeviceUid = current.optString("deviceUid");
                if (isEqual(currentDeviceUid, jsonDeviceStatus.getString("deviceUid"))) {
                    index = i;
                    break;
                }
            }

            if (index != -1) {
                jsonDeviceStatusArray.put(index, jsonDeviceStatus);
            } else {
                jsonDeviceStatusArray.put(jsonDeviceStatus);
            }

            persist();
        } catch (JSONException e) {
            Log.e(TAG, "failed updating device", e);
        }
    }

    /**
     * Values go in unguarded; a null deviceUid or workoutUid drops that key. The getString calls
     * in the pending-feedback readers then throw for that entry.
     */
    public void addPendingFeedback(PendingFeedbackEntry entry) {
        try {
            JSONArray pendingFeedbacks = mStore.getJSONArray("pendingFeedbacks");

            JSONObject json = new JSONObject();
            json.put("deviceUid", entry.deviceUid);
            json.put("uid", entry.workoutUid);
            json.put("workoutTime", entry.timestamp);

            pendingFeedbacks.put(json);

            persist();
        } catch (JSONException e) {
            Log.e(TAG, "failed to add pending feedback", e);
        }
    }

    /**
     * All or nothing: one entry missing deviceUid, uid or workoutTime makes the whole result an
     * empty list.
     */
    public List<PendingFeedbackEntry> getPendingFeedbackEntries() {
        List<PendingFeedbackEntry> pendingFeedbackEntryList;
        try {
            JSONArray pendingFeedbacks = mStore.getJSONArray("pendingFeedbacks");
            pendingFeedbackEntryList = new ArrayList<>(pendingFeedbacks.length());
            for (int i = 0, len = pendingFeedbacks.length(); i < len; i++) {
                final JSONObject jsonFeedback = pendingFeedbacks.getJSONObject(i);
                PendingFeedbackEntry entry = new PendingFeedbackEntry();
                entry.deviceUid = jsonFeedback.getString("deviceUid");
                entry.workoutUid = jsonFeedback.getString("uid");
                entry.timestamp = jsonFeedback.getLong("workoutTime");
                pendingFeedbackEntryList.add(entry);
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to read pending fedbacks", e);
            pendingFeedbackEntryList = new ArrayList<>(0);
        }

        return pendingFeedbackEntryList;
    }

    /**
     * Returns the first entry whose uid equals workoutUid, or null if none matches or a
     * JSONException is raised while scanning.
     */
    public PendingFeedbackEntry getPendingFeedbackById(String workoutUid) {
        PendingFeedbackEntry entry = null;
        try {
            JSONArray pendingFeedbacks = mStore.getJSONArray("pendingFeedbacks");
            for (int i = 0, len = pendingFeedbacks.length(); i < len; i++) {
                final JSONObject jsonFeedback = pendingFeedbacks.getJSONObject(i);
                String entryUid = jsonFeedback.getString("uid");
                if (workoutUid.equals(entryUid)) {
                    entry = new PendingFeedbackEntry();
                    entry.deviceUid = jsonFeedback.getString("deviceUid");
                    entry.workoutUid = workoutUid;
                    entry.timestamp = jsonFeedback.getLong("workoutTime");
                    break;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to get pending feedback", e);
        }

        return entry;
    }

    /**
     * Removes the first pending entry with the same workout uid and puts the returned array back;
     * it logs instead of persisting when none is found.
     */
    public void removePendingFeedback(PendingFeedbackEntry entry) {
        try {
            JSONArray jsonEntries = mStore.getJSONArray("pendingFeedbacks");
            int entryIndexToRemove = -1;

            for (int i = 0, len = jsonEntries.length(); i < len; i++) {
                final JSONObject jsonEntry = jsonEntries.getJSONObject(i);
                if (entry.workoutUid.equals(
                        jsonEntry.getString("uid"))) {
                    entryIndexToRemove = i;
                    break;
                }
            }

            if (entryIndexToRemove != -1) {
                jsonEntries = removeFromArray(jsonEntries, entryIndexToRemove);
                mStore.put("pendingFeedbacks", jsonEntries);
                persist();
            } else {
                Log.e(TAG, "entry with " + entry.workoutUid + " does not exist");
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to remove pending feedback", e);
        }
    }

    /**
     * With isUpdate set, the first entry with the same uid gets only its workoutFeedback replaced,
     * while deviceUid and workoutTime stay as stored. With isUpdate unset the short-circuit skips
     * every comparison, and the entry is appended even if that uid already exists.
     */
    public void addFeedback(FeedbackEntry entry, boolean isUpdate) {
        try {
            JSONArray jsonEntries = mStore.getJSONArray("feedbacks");

            for (int i = 0, len = jsonEntries.length(); i < len; i++) {
                JSONObject jsonEntry = jsonEntries.getJSONObject(i);
                if (isUpdate && entry.workoutUid.equals(
                        jsonEntry.getString("uid"))) {
                    // getJSONObject returns the element held in the array, so this put changes the
                    // stored entry directly before persisting.
                    jsonEntry.put("workoutFeedback", entry.workoutFeedback.toJson());
                    persist();
                    return;
                }
            }

            JSONObject jsonEntry = new JSONObject();
            jsonEntry.put("deviceUid", entry.deviceUid);
            jsonEntry.put("uid", entry.workoutUid);
            jsonEntry.put("workoutTime", entry.timestamp);
            // workoutFeedback must be non-null here and in the update branch, since toJson is
            // called on it directly.
            jsonEntry.put("workoutFeedback", entry.workoutFeedback.toJson());

            jsonEntries.put(jsonEntry);

            persist();
        } catch (JSONException e) {
            Log.e(TAG, "could not add feedback entry", e);
        }
    }

    /**
     * Removes the first feedback entry with the same workout uid and puts the returned array back.
     * When no entry matches, it only logs.
     */
    public void removeFeedback(FeedbackEntry entry) {
        try {
            JSONArray jsonEntries = mStore.getJSONArray("feedbacks");
            int entryIndexToRemove = -1;

            for (int i = 0, len = jsonEntries.length(); i < len; i++) {
                final JSONObject jsonEntry = jsonEntries.getJSONObject(i);
                if (entry.workoutUid.equals(
                        jsonEntry.getString("uid"))) {
                    entryIndexToRemove = i;
                    break;
                }
            }

            if (entryIndexToRemove != -1) {
                jsonEntries = removeFromArray(jsonEntries, entryIndexToRemove);
                mStore.put("feedbacks", jsonEntries);
                persist();
            } else {
                Log.e(TAG, "could not find feedback with uid " + entry.workoutUid);
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to remove feedback entry", e);
        }
    }

    /**
     * Each entry is rebuilt, with its feedback parsed by WorkoutFeedback.fromJson; a JSONException
     * from any entry empties the whole result.
     */
    public List<FeedbackEntry> getFeedbackEntries() {
        List<FeedbackEntry> feedbackList;
        try {
            JSONArray jsonEntries = mStore.getJSONArray("feedbacks");
            feedbackList = new ArrayList<>(jsonEntries.length());

            for (int i = 0, len = jsonEntries.length(); i < len; i++) {
                final JSONObject jsonEntry = jsonEntries.getJSONObject(i);
                FeedbackEntry entry = new FeedbackEntry();
                entry.workoutUid = jsonEntry.getString("uid");
                entry.deviceUid = jsonEntry.getString("deviceUid");
                entry.timestamp = jsonEntry.getLong("workoutTime");
                entry.workoutFeedback = WorkoutFeedback.fromJson(jsonEntry.getJSONObject(
                        "workoutFeedback"));

                feedbackList.add(entry);
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to get feedback entries", e);
            feedbackList = new ArrayList<>(0);
        }
        return feedbackList;
    }

    /**
     * Appends without a duplicate check; the status values are later read back with getInt, so
     * they are expected to be numeric.
     */
    public void addWorkoutLog(WorkoutLog workoutLog) {
        try {
            JSONArray jsonLogEntries = mStore.getJSONArray("logs");

            JSONObject jsonLink = new JSONObject();
            jsonLink.put("deviceUid", getSafeJsonValue(workoutLog.deviceUid));
            jsonLink.put("uid", workoutLog.workoutUid);
            jsonLink.put("logPath", getSafeJsonValue(workoutLog.logPath));
            jsonLink.put("syncStatus", workoutLog.syncStatus);
            jsonLink.put("uploadStatus", workoutLog.uploadStatus);

            jsonLogEntries.put(jsonLink);

            persist();
        } catch (JSONException e) {
            Log.e(TAG, "failed to add workout log", e);
        }
    }

    /**
     * Updates the first entry with the same uid in place, leaving its deviceUid unchanged; with no
     * match nothing is persisted or logged.
     */
    public void updateWorkoutLog(WorkoutLog workoutLog) {
        try {
            JSONArray jsonLogEntries = mStore.getJSONArray("logs");
            for (int i = 0, len = jsonLogEntries.length(); i < len; i++) {
                JSONObject logLink = jsonLogEntries.getJSONObject(i);
                String workoutUid = logLink.getString("uid");
                if (workoutLog.workoutUid.equals(workoutUid)) {
                    logLink.put("logPath", getSafeJsonValue(workoutLog.logPath));
                    logLink.put("syncStatus", workoutLog.syncStatus);
                    logLink.put("uploadStatus", workoutLog.uploadStatus);
                    // Puts back the same object the field writes above already changed, so the
                    // array content is the same either way.
                    jsonLogEntries.put(i, logLink);
                    persist();
                    break;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "could not update workout log", e);
        }
    }

    /**
     * Removes the first log entry with the same workout uid and puts the returned array back; a
     * missing entry is logged without persisting.
     */
    public void removeWorkoutLog(WorkoutLog log) {
        try {
            JSONArray jsonLogEntries = mStore.getJSONArray("logs");
            int indexToRemove = -1;
            for (int i = 0, len = jsonLogEntries.length(); i < len; i++) {
                JSONObject logLink = jsonLogEntries.getJSONObject(i);
                String workoutUid = logLink.getString("uid");
                if (log.workoutUid.equals(workoutUid)) {
                    indexToRemove = i;
                    break;
                }
            }

            if (indexToRemove != -1) {
                jsonLogEntries = removeFromArray(jsonLogEntries, indexToRemove);
                mStore.put("logs", jsonLogEntries);
                persist();
            } else {
                Log.e(TAG, "could not find log:" + log.workoutUid);
            }
        } catch (JSONException e) {
            Log.e(TAG, "could not update workout log", e);
        }
    }

    /**
     * Returns the first entry with the given uid. A missing logPath or a non-numeric status
     * throws, which is logged, and null is returned.
     */
    public WorkoutLog getWorkoutLogById(String workoutUid) {
        WorkoutLog wLog = null;
        try {
            JSONArray jsonLogEntries = mStore.getJSONArray("logs");
            for (int i = 0, len = jsonLogEntries.length(); i < len; i++) {
                JSONObject logLink = jsonLogEntries.getJSONObject(i);
                String uid = logLink.getString("uid");
                if (workoutUid.equals(uid)) {
                    wLog = new WorkoutLog();
                    wLog.workoutUid = workoutUid;
                    wLog.deviceUid = logLink.optString("deviceUid");
                    wLog.logPath = logLink.getString("logPath");
                    wLog.syncStatus = logLink.getInt("syncStatus");
                    wLog.uploadStatus = logLink.getInt("uploadStatus");
                    break;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to get workout log:" + workoutUid, e);
        }

        return wLog;
    }

    /**
     * Rebuilds every log entry; one malformed entry makes the whole result an empty list.
     */
    public List<WorkoutLog> getWorkoutLogs() {
        List<WorkoutLog> logs;
        try {
            JSONArray jsonLogEntries = mStore.getJSONArray("logs");
            logs = new ArrayList<>(jsonLogEntries.length());
            for (int i = 0, len = jsonLogEntries.length(); i < len; i++) {
                JSONObject jsonLink = jsonLogEntries.getJSONObject(i);

                WorkoutLog link = new WorkoutLog();
                link.workoutUid = jsonLink.getString("uid");
                link.deviceUid = jsonLink.optString("deviceUid");
                link.logPath = jsonLink.getString("logPath");
                link.syncStatus = jsonLink.getInt("syncStatus");
                link.uploadStatus = jsonLink.getInt("uploadStatus");
                logs.add(link);
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to read all workout logs", e);
            logs = new ArrayList<>(0);
        }
        return logs;
    }


    /**
     * Values go in unguarded, so a null uid, fileName or logPath drops that key, and getString on
     * it in the readers below then throws for this entry.
     */
    public void addHrmLog(DebugHrmLog debugHrmLog) {
        try {
            JSONArray jsonHrmLogs = mStore.getJSONArray("debugHrmLogs");

            JSONObject jsonLink = new JSONObject();
            jsonLink.put("uid", debugHrmLog.workoutUid);
            jsonLink.put("fileName", debugHrmLog.fileName);
            jsonLink.put("logPath", debugHrmLog.logPath);

            jsonHrmLogs.put(jsonLink);

            persist();
        } catch (JSONException e) {
            Log.e(TAG, "failed to add Hrm log", e);
        }
    }

    /**
     * Returns the first HRM log with the given uid, or null when none matches or a JSONException
     * is raised.
     */
    public DebugHrmLog getDebugHrmLogById(String workoutUid) {
        DebugHrmLog debugHrmLog = null;
        try {
            JSONArray jsonLogEntries = mStore.getJSONArray("debugHrmLogs");
            for (int i = 0, len = jsonLogEntries.length(); i < len; i++) {
                JSONObject logLink = jsonLogEntries.getJSONObject(i);
                String uid = logLink.getString("uid");
                if (workoutUid.equals(uid)) {
                    debugHrmLog = new DebugHrmLog();
                    debugHrmLog.workoutUid = workoutUid;
                    debugHrmLog.fileName = logLink.getString("fileName");
                    debugHrmLog.logPath = logLink.getString("logPath");

                    break;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to get DebugHrm log:" + workoutUid, e);
        }

        return debugHrmLog;
    }

    /**
     * Rebuilds every HRM log entry; a JSONException from any one entry makes the whole result an
     * empty list.
     */
    public List<DebugHrmLog> getDebugHrmLogs() {
        List<DebugHrmLog> debugHrmLogs;
        try {
            JSONArray jsonLogEntries = mStore.getJSONArray("debugHrmLogs");
            debugHrmLogs = new ArrayList<>(jsonLogEntries.length());
            for (int i = 0, len = jsonLogEntries.length(); i < len; i++) {
                JSONObject jsonLink = jsonLogEntries.getJSONObject(i);

                DebugHrmLog link = new DebugHrmLog();
                link.workoutUid = jsonLink.getString("uid");
                link.fileName = jsonLink.getString("fileName");
                link.logPath = jsonLink.getString("logPath");

                debugHrmLogs.add(link);
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to read all DebugHrm logs", e);
            debugHrmLogs = new ArrayList<>(0);
        }
        return debugHrmLogs;
    }

    /**
     * Removes the first HRM log with the same workout uid and puts the returned array back under
     * "debugHrmLogs"; it only logs when none is found.
     */
    public void removeHrmLog(DebugHrmLog hrmLog) {
        try {
            JSONArray jsonLogEntries = mStore.getJSONArray("debugHrmLogs");
            int indexToRemove = -1;
            for (int i = 0, len = jsonLogEntries.length(); i < len; i++) {
                JSONObject logLink = jsonLogEntries.getJSONObject(i);
                String workoutUid = logLink.getString("uid");
                if (hrmLog.workoutUid.equals(workoutUid)) {
                    indexToRemove = i;
                    break;
                }
            }

            if (indexToRemove != -1) {
                jsonLogEntries = removeFromArray(jsonLogEntries, indexToRemove);
                mStore.put("debugHrmLogs", jsonLogEntries);
                persist();
            } else {
                Log.e(TAG, "could not find debugHrm log:" + hrmLog.workoutUid);
            }
        } catch (JSONException e) {
            Log.e(TAG, "could not update debugHrm log", e);
        }
    }
}
