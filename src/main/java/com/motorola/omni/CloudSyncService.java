/*
 * Restores a user's fitness data onto the device from two kinds of input. Push messages carry an
 * email-digest setting, workout bests, or the name of a workout CSV file held in Cloud Storage.
 * Web-service response intents carry JSON for daily steps, averages, goals, oldest data times and
 * workout bests. Most handlers first check the signed-in account id from RestoreService, then
 * parse the payload and write rows into the local database, often skipping rows that already
 * match. The outcome is reported back by starting RestoreService with an extra_pref_type code and
 * an extra_status flag. Restored rows are tagged with uuid RESTORED_RECORD and device_id -1.
 */
package com.motorola.omni;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.storage.Storage;
import com.motorola.omni.common.CommonDB;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.fitness.WorkOutsDBObject;
import com.motorola.omni.fitness.WorkoutManager;
import com.motorola.omni.util.CSVUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService, it handles queued intents one after another on a single worker thread, so
 * the handlers below do not run at the same time within one instance.
 */
public class CloudSyncService extends IntentService {
    private static final String LOGTAG = CloudSyncService.class.getSimpleName();

    /**
     * The name passed to the superclass names the worker thread that IntentService creates.
     */
    public CloudSyncService() {
        super(CloudSyncService.class.getName());
    }

    /**
     * Turns a "header;v1,v2,..." plot string into "timestamp|value;" pairs, with -1 as the
     * timestamp for every value; only the part after the first ';' is read. Example: "5;10,12"
     * gives "-1|10;-1|12;". Because split drops trailing empty parts, "5;10," still gives one
     * pair. A string with nothing after its ';' throws ArrayIndexOutOfBoundsException, and that
     * exception ends the restore in downloadWorkouts.
     */
    private static String generatePlots(String plot) {
        String restoredTimeStamp = "-1";

        StringBuilder plotOut = new StringBuilder();
        String plotArray[] = plot.split(";")[1].split(",");
        String result = null;
        for (String plotItem : plotArray) {
            // Returning here throws away every pair built so far, because result is still null;
            // the caller then drops the whole workout row.
            if (TextUtils.isEmpty(plotItem) || plotItem.equals("-")) {
                return result;
            }
            plotOut.append(restoredTimeStamp);
            plotOut.append("|");
            plotOut.append(plotItem);
            plotOut.append(";");
        }
        result = plotOut.toString();
        return result;
    }

    /**
     * Builds a JSON object {"latchTime":"-1","LocationArray":[...]} from a
     * "interval;lat,long;lat,long..." string, giving each kept point a timestamp that counts up
     * from startTime. Returns null when no point is kept or when building the JSON fails.
     */
    private static String generateGpsPlots(String gpsPlot, long startTime) {
        String restoredTimeStamp = "-1";

        JSONObject locJson, locItem;
        JSONArray locArray;
        locJson = new JSONObject();
        String[] plotArray = gpsPlot.split(";");
        // The first field is the sample interval in the same units as startTime. A non-numeric
        // value throws NumberFormatException, which is not caught here and ends the restore in
        // downloadWorkouts.
        long frequency = Long.valueOf(plotArray[0]);

        long startTimestamp = startTime;
        try {
            locJson.put("latchTime", restoredTimeStamp);
            locArray = new JSONArray();
            for (int i = 1; i < plotArray.length; i++) {
                if (!TextUtils.isEmpty(plotArray[i])) {
                    // Every non-empty field needs a comma; a field with only one value throws
                    // ArrayIndexOutOfBoundsException on locValues[1].
                    String[] locValues = plotArray[i].split(",");
                    locItem = new JSONObject();
                    // A point is kept only when neither coordinate is the literal text 0.0, so
                    // "0.0,5" is dropped as well as "0.0,0.0".
                    if (!locValues[0].equals("0.0") && !locValues[1].equals("0.0")) {
                        locItem.put("timeStamp", startTimestamp);
                        locItem.put("lat", locValues[0]);
                        locItem.put("long", locValues[1]);
                        locArray.put(locItem);
                    }
                    // The timestamp moves on even for dropped points, so later points keep their
                    // true offset; empty fields do not move it. Example: startTime 5000 and
                    // "1000;1,2;0.0,0.0;3,4" give points at 5000 and 7000.
                    startTimestamp = startTimestamp + frequency;
                }
            }
            // With no kept points the method returns null, and the caller leaves gps_points unset
            // while still inserting the row.
            if (locArray.length() > 0) {
                locJson.put("LocationArray", locArray);
                return locJson.toString();
            }


        }
        catch (JSONException e) {
            e.printStackTrace();

        }
        return null;
    }

    /**
     * Downloads the named object from the restore bucket into the app's files directory under the
     * same name, overwriting any existing file. A null name does nothing. Any failure throws,
     * which leaves downloadWorkouts to remove a partly written file.
     */
    private static void downloadFile(Context context, String fileName)
            throws Exception {
        if (fileName != null) {
            // validate that the destination is a directory
            File destinationDirectory = context.getFilesDir();
            if (!destinationDirectory.isDirectory()) {
                throw  new Exception("Provided destinationDirectory path is" +
                        " not a directory");
            }

            // The name is checked to resolve inside the files directory before any output stream
            // is opened, so a rejected name never creates a file.
            File file = getFileInDirectory(destinationDirectory, fileName);

            Storage storage = getStorage(context);
            if (storage == null) {
                throw new Exception("Storage creation failed");
            }

            // Debug builds read from a different bucket than release builds; the same choice is
            // made for the service account and key in getStorage and getPrivateKey.
            String bucketName = "workout-data-restore-prod";
            if (CommonUtils.isDebugBuild()) {
                bucketName = "workout-data-restore";
            }

            Storage.Objects.Get getObject = storage.objects().get(
                    bucketName, fileName);
            FileOutputStream fos = new FileOutputStream(file);

            try {
                // Direct download fetches the object in a single request instead of in resumable
                // chunks.
                getObject.getMediaHttpDownloader().setDirectDownloadEnabled(true);
                getObject.executeMediaAndDownloadTo(fos);
            } finally {
                // Closing in finally releases the file handle even when the download throws.
                fos.close();
            }
        }
    }

    /**
     * Resolves fileName against the directory in canonical form, which removes ".." steps, and
     * rejects any result that is not strictly below it. Example: base /a/files with "x.csv" gives
     * /a/files/x.csv; "../prefs/p.xml" gives /a/prefs/p.xml and throws; "." resolves to the base
     * itself and also throws, because of the trailing separator in the check.
     */
    private static File getFileInDirectory(File directory, String fileName)
            throws IOException {
        File base = directory.getCanonicalFile();
        File file = new File(base, fileName).getCanonicalFile();
        if (!file.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return file;
    }

    /**
     * Loads a PKCS12 keystore from the raw resource for the current build type and returns the key
     * stored under the alias "privatekey". A missing resource or unreadable store throws, which
     * getStorage turns into a null Storage.
     */
    private static PrivateKey getPrivateKey(Context context)
            throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        if (CommonUtils.isDebugBuild()) {
            ks.load(context.getResources().openRawResource(R.raw.debug_key),
                    "notasecret".toCharArray());
        } else {
            ks.load(context.getResources().openRawResource(R.raw.prod_key),
                    "notasecret".toCharArray());
        }
        return (PrivateKey) ks.getKey("privatekey", "notasecret".toCharArray());
    }

    /**
     * Builds a new read-only Cloud Storage client on every call, authenticated as a service
     * account picked by build type. Returns null if building the credential throws, for example
     * when the key cannot be loaded; downloadFile reports that as "Storage creation failed". It is
     * synchronized on the class, so concurrent callers build clients one at a time.
     */
    private static synchronized Storage getStorage(Context context) {
        Credential credential;
        HttpTransport httpTransport;
        JsonFactory jsonFactory;

        httpTransport = new NetHttpTransport();
        jsonFactory = new JacksonFactory();
        List<String> scopes = new ArrayList<>();
        scopes.add("https://www.googleapis.com/auth/devstorage.read_only");

        String accountEmail = "SERVICE_ACCOUNT_ID_PROD";

        if (CommonUtils.isDebugBuild()) {
            accountEmail = "SERVICE_ACCOUNT_ID_DEBUG";
        }
        // a setting points the storage service at another server, such as a local stand-in
        String storageUrl = System.getProperty("omni.storage.url");
        try {
            credential = new GoogleCredential.Builder()
                    .setTransport(httpTransport).setJsonFactory(jsonFactory)
                    .setTokenServerEncodedUrl(storageUrl != null ? storageUrl + "/token"
                            : GoogleOAuthConstants.TOKEN_SERVER_URL)
                    .setServiceAccountId(accountEmail)
                    .setServiceAccountPrivateKey(getPrivateKey(context))
                    .setServiceAccountScopes(scopes).build();
        } catch (Exception e) {
            Log.e(LOGTAG, "credential creation exception " + e.getMessage());
            return null;
        }
        return new Storage.Builder(httpTransport, jsonFactory, credential)
                .setRootUrl(storageUrl != null ? storageUrl + "/" : Storage.DEFAULT_ROOT_URL)
                .setApplicationName("Omni").build();
    }

    /**
     * Maps a goal name from the restored CSV to its stored code: QuickStart 0, Time 1, Distance 2,
     * Calories 3, and any other name -1. A null name throws NullPointerException from the switch
     * on a String.
     */
    private static int getGoalType(String goalType) {
        int result = -1;
        switch (goalType) {
            case "QuickStart":
                result = 0;
                break;
            case "Time":
                result  = 1;
                break;
            case "Distance":
                result = 2;
                break;
            case "Calories":
                result  = 3;
                break;
            default:
                break;
        }
        return result;
    }
    /**
     * Undoes the CSV quoting around JSON held in a column so that JSONObject can parse it.
     * Example: "{""Time"":1800,""GoalMet"":1}" becomes {"Time":1800,"GoalMet":1}.
     */
    public static String convertToStandardJSONString(String data_json) {
        // The doubled escapes make this regex match the four literal characters backslash, r,
        // backslash, n, not real line breaks.
        data_json = data_json.replaceAll("\\\\r\\\\n","");
        // These three replacements drop the quotes that wrap a nested object, for an object that
        // opens with "{ and closes with }" or }",.
        data_json = data_json.replace("\"{", "{");
        data_json = data_json.replace("}\",", "},");
        data_json = data_json.replace("}\"", "}");
        // Doubled quotes from CSV escaping are collapsed to single quotes, and this must run after
        // the wrapper quotes are removed.
        data_json = data_json.replace("\"\"", "\"");
        return data_json;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(
                    "com.google.android.c2dm.intent.RECEIVE")) {
                // GCM message received
                handleGCMMessage(intent.getStringExtra("payload"));
            } else {
                handleIntent(intent);
            }
        }
    }

    /**
     * Dispatches a push message by its omni_type. If the message cannot be parsed or has no
     * numeric omni_type, notifType stays -1 and nothing happens.
     */
    private void handleGCMMessage(String jsonMessageString) {
        String ssoUid = RestoreService.getMotoId(getApplicationContext());
        int notifType = -1;
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(jsonMessageString);
            notifType = jsonObj.getInt("omni_type");

        } catch (JSONException e) {
            e.printStackTrace();

        }
        switch (notifType) {

            // The email option is applied without checking for a signed-in account. Types 5 and 6
            // below require a non-empty account id.
            case 1:
                //update email digest option
                updateEmailOptin(getApplicationContext().getApplicationContext(), jsonObj);
                break;
            case 5:
                //update workouts
                if (ssoUid != null && !ssoUid.isEmpty()) {
                    RestoreService.resetWorkoutRestoreTimer(getApplicationContext());
                    downloadWorkouts(getApplicationContext(), jsonMessageString, ssoUid);
                }
                break;
            case 6:
                //update workouts bests
                if (ssoUid != null && !ssoUid.isEmpty()) {
                    // Bests that come from a push message pass -1 for both times and true for
                    // gcmTrigger. The restore-bests-delete flag is cleared only after this call,
                    // so its earlier value still decides the failure path inside
                    // requestWorkoutsBestUpdate.
                    requestWorkoutsBestUpdate(jsonObj, ssoUid, -1 , -1, true);
                    WorkoutManager.getInstance(getApplicationContext()).updateRestoreBestsDelete(false);
                }
                break;
            default:
                break;

        }
    }

    /**
     * Sets the email digest from emailOptIn: 0 turns it off, 1 or 2 turns it on, and any other
     * value, a missing key or a parse error leaves it as it is.
     */
    private void updateEmailOptin(Context context, JSONObject jsonObj) {
        if (jsonObj.has("emailOptIn")) {
            try {
                switch (jsonObj.getInt("emailOptIn")) {
                    case 0:
                        SettingsManager.getInstance().setEmailDigestOn(context,false);

                        break;
                    case 1:
                    case 2:
                        SettingsManager.getInstance().setEmailDigestOn(context,true);
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restores workouts from the file named in the push message. If the message carries
     * workout_req_id and that id differs from the restore RestoreService is waiting for, the
     * method returns without reporting any status. Otherwise the outcome is always reported
     * through updateWorkoutPreferences.
     */
    private void downloadWorkouts(Context context, String jsonMessageString,
                                  String ssoUid) {
        String fileName = null;
        try {
            JSONObject jsonObj = new JSONObject(jsonMessageString);
            String value = null;
            if (jsonObj.has("wktDataRestoreFileName")) {
                value = jsonObj.getString("wktDataRestoreFileName");
                fileName = value;
            }

            if (jsonObj.has("workout_req_id")) {
                value = jsonObj.getString("workout_req_id");
                // A non-numeric id throws NumberFormatException and goes to the catch below, which
                // reports failure.
                long workoutId = Long.valueOf(value).longValue();

                if (workoutId != RestoreService.getCurrentWorkoutsRestore(
                        context)) {
                    return;
                }
            }
            // Success is reported only after both the download and the conversion into the
            // workouts table have finished. A message without a file name is reported as a
            // failure.
            if (fileName != null) {
                downloadFile(context, fileName);
                updateWorkoutsTable(context, fileName, ssoUid);

                updateWorkoutPreferences(true);
            } else {
                updateWorkoutPreferences(false);
            }
        } catch(Exception e) {
            Log.e(LOGTAG, "exception in restoring workouts " + e.getMessage());
            if (fileName != null) {
                try {
                    File workoutFile = getFileInDirectory(getFilesDir(), fileName);
                    if (workoutFile != null && workoutFile.exists()) {
                        workoutFile.delete();
                    }
                } catch (IOException ioe) {
                    Log.e(LOGTAG, "exception removing workout file " + ioe.getMessage());
                }
            }
            updateWorkoutPreferences(false);
        }
    }

    /**
     * Reports the workout restore result to RestoreService as preference type 6.
     */
    private void updateWorkoutPreferences(boolean restoreSuccess) {
        Intent newIntent = new Intent(this, RestoreService.class);
        newIntent.putExtra("extra_pref_type", 6);
        newIntent.putExtra("extra_pref_update",
                true);
        newIntent.putExtra("extra_status", restoreSuccess);
        startService(newIntent);
    }
    /**
     * Reads the downloaded CSV and inserts one workouts row per line, then deletes the file.
     * Columns used: 0 type, 1 goal JSON, 3 lap_length, 4 inout, 5 summary JSON, 6 timestamp, 7 key
     * times, 8 GPS, 9 heart rate, 10 sampling rate and distance, 11 pace, 12 calories. Every line
     * needs at least 13 columns, or get throws IndexOutOfBoundsException and the whole restore
     * fails.
     */
    private void updateWorkoutsTable(Context context, String fileName,
                                     String ssoUid) throws Exception {
        File workoutFile = getFileInDirectory(getFilesDir(), fileName);
        if (workoutFile == null || !workoutFile.exists()) {
            throw new FileNotFoundException("File not found");
        }

        InputStream is = new FileInputStream(workoutFile);
        if (is == null) {
            Log.e(LOGTAG, "Failed to get inputstream");
            throw new FileNotFoundException("File not found");
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        if (reader == null) {
            Log.e(LOGTAG, "Failed to init the BufferedReader");
            throw new IOException("IO exception");
        }

        try {
        // skip first line, header
        reader.readLine();

        Database db = Database.getInstance(this);
        // values is reused for every line, so each path that moves to the next line clears it
        // first; otherwise fields from a skipped line would be carried into the next insert.
        ContentValues values = new ContentValues();

        String currentLine = reader.readLine();
        int numRows = 0;
        while (currentLine != null) {
            long startTimestamp = -1;
            ArrayList<String> csvList = new ArrayList<String>();
            CSVUtils.parseCsvText(currentLine, csvList);
            if (!TextUtils.isEmpty(csvList.get(0))) {
                values.put("type", Integer.parseInt(csvList.get(0)));
            }
            if (!TextUtils.isEmpty(csvList.get(3))) {
                values.put("lap_length", Integer.parseInt(csvList.get(3)));
            }
            if (!TextUtils.isEmpty(csvList.get(4))) {
                values.put("inout", Integer.parseInt(csvList.get(4)));
            }
            if (!TextUtils.isEmpty(csvList.get(6))) {
                values.put("timestamp", Long.parseLong(csvList.get(6)));
            }

            long id = -1;
            // Duplicate detection is by timestamp alone. Column 6 must be filled: if it is empty,
            // getAsLong returns null and unboxing it throws NullPointerException.
            Cursor c = db.query("workouts", new String[] {"_id"},
                    "timestamp" + " = " +
                            Long.toString(values.getAsLong("timestamp")));
            if (c != null) {
                if (c.moveToFirst()) {
                    id = c.getLong(c.getColumnIndex("_id"));
                }
                c.close();
            }
            if (id > 0) {
                // workout already stored, skip it
                values.clear();
                currentLine = reader.readLine();
                continue;
            }
            // The first key of the goal object is taken as the goal type, and its value as the
            // goal value. Example: {"Time":1800,"GoalMet":1} stores goal_type 1, goal_value 1800
            // and goal_met 1. The object must contain GoalMet, or getInt throws.
            if (!TextUtils.isEmpty(csvList.get(1))) {
                String goal = convertToStandardJSONString(csvList.get(1));
                JSONObject jsonObject = new JSONObject(goal);
                String goalType = jsonObject.keys().next();
                values.put("goal_type", getGoalType(goalType));
                values.put("goal_value", jsonObject.getInt(goalType));
                values.put("goal_met", jsonObject.getInt("GoalMet"));
            }
            // duration and laps are moved into their own columns and removed from the object, and
            // only the remaining keys are kept as summary. Example:
            // {"duration":600,"laps":"3","avgHr":120} stores duration 600, laps "3" and summary
            // {"avgHr":120}.
            if (!TextUtils.isEmpty(csvList.get(5))) {

                String summary = convertToStandardJSONString(csvList.get(5));
                JSONObject jsonObject = new JSONObject(summary);
                if (jsonObject.has("duration")) {
                    values.put("duration", jsonObject.getLong("duration"));
                    jsonObject.remove("duration");
                }
                if (jsonObject.has("laps")) {
                    values.put("laps", jsonObject.getString("laps"));
                    jsonObject.remove("laps");
                }
                values.put("summary", jsonObject.toString());
            }
            // Key times are stored with all quotes removed. The first and last characters are then
            // stripped, and the first comma-separated value becomes the start time for the GPS
            // points; for example "[1000,2000]" gives 1000. If this column is empty,
            // startTimestamp stays -1.
            if (!TextUtils.isEmpty(csvList.get(7))) {
                String keyTimestamps = csvList.get(7);
                keyTimestamps = trimExtraCharacters(keyTimestamps, "\"");
                values.put("key_times", keyTimestamps);
                keyTimestamps = keyTimestamps.substring(1,
                        keyTimestamps.length()-1);
                String timestamps[] = keyTimestamps.split(",");
                startTimestamp = Long.parseLong(timestamps[0]);

            }
            // Column 10 is read twice. The number before its first ';' becomes sampling_rate, and
            // the whole field is also the source of the distance plot below. Example: "30;1,2"
            // gives sampling_rate 30 and plot_distance "-1|1;-1|2;".
            String samplingRateStrArray = csvList.get(10);
            if (!TextUtils.isEmpty(samplingRateStrArray)) {
                int samplingRate = Integer.valueOf(samplingRateStrArray.split(";")[0]);
                values.put("sampling_rate", samplingRate);
            }
            // For each of the four plot columns, a null from generatePlots means a "-" or empty
            // sample, and the whole line is skipped without an insert.
            if (!TextUtils.isEmpty(csvList.get(9))) {
                String hrData = csvList.get(9);
                hrData = trimExtraCharacters(hrData, "\"");
                String hrPlots = generatePlots(hrData);
                if (hrPlots == null) {
                    values.clear();
                    currentLine = reader.readLine();
                    continue;
                }
                values.put("plot_hr", hrPlots);
            }
            if (!TextUtils.isEmpty(csvList.get(12))) {
                String calData = csvList.get(12);
                calData = trimExtraCharacters(calData, "\"");
                String calPlots = generatePlots(calData);
                if (calPlots == null) {
                    values.clear();
                    currentLine = reader.readLine();
                    continue;
                }
                values.put("plot_cal", calPlots);
            }
            if (!TextUtils.isEmpty(csvList.get(10))) {
                String distanceData = csvList.get(10);
                distanceData = trimExtraCharacters(distanceData, "\"");
                String distancePlots = generatePlots(distanceData);
                if (distancePlots == null) {
                    values.clear();
                    currentLine = reader.readLine();
                    continue;
                }
                values.put("plot_distance", distancePlots);
            }
            if (!TextUtils.isEmpty(csvList.get(11))) {
                String paceData = trimExtraCharacters(csvList.get(11), "\"");
                String pacePlots = generatePlots(paceData);
                if (pacePlots == null) {
                    values.clear();
                    currentLine = reader.readLine();
                    continue;
                }
                values.put("plot_pace", pacePlots);
            }
            // GPS runs after the key times so that startTimestamp is known. Unlike the plots, a
            // null result here keeps the row and only leaves gps_points out.
            if (!TextUtils.isEmpty(csvList.get(8))) {
                String gpsData = csvList.get(8);
                gpsData = trimExtraCharacters(gpsData, "\"");
                String locationRecords = generateGpsPlots(gpsData, startTimestamp);
                if (locationRecords != null) {
                    values.put("gps_points", locationRecords);
                }
            }
            values.put("uuid", "RESTORED_RECORD");
            values.put("device_id", -1);
            id = db.insert("workouts", values);
            // After a successful insert the row is read back and its lap data is recomputed
            // through CommonUtils on the writable database.
            if (id > 0) {
                WorkOutsDBObject record = CommonUtils.getWorkoutRecord(this, db, id);
                CommonUtils.updateLapData(this, db.getWritableDatabase(), record);
            }
            numRows++;
            values.clear();
            currentLine = reader.readLine();
        }
        } finally {
            // Closing in finally also closes the underlying file stream, whether the loop ends
            // normally or throws.
            reader.close();
        }
        // The file is deleted only after every line has been processed; when something throws,
        // downloadWorkouts deletes it instead.
        workoutFile.delete();
    }

    /**
     * replaceAll treats charToBeTrimmed as a regular expression. A double quote has no special
     * meaning there, so every double quote is removed; a character such as '.' would instead match
     * any character.
     */
    private String trimExtraCharacters(String restoredColumn,
                                     String charToBeTrimmed) {
        String result;
        result = restoredColumn.replaceAll(charToBeTrimmed, "");
        return result;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles a web-service response intent. It checks that the request was made for the current
     * account, that wsResponse parses, and that the response status is 200, and then passes the
     * inner payload to the handler for the action. If there is no account id, it returns without
     * reporting anything. Every other failed check reports failure through
     * resetPreferenceOnFailure.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            String ssoUid;
            JSONObject payload;
            try {
                ssoUid = RestoreService.getMotoId(getApplicationContext());
                if (ssoUid == null || ssoUid.isEmpty()) {
                    return;
                }
                String motoIdInReq = intent.getStringExtra("userid");
                // The userid extra must equal the current account id; a response made for another
                // account is reported as a failure for this action.
                if (!motoIdInReq.equals(ssoUid)) {
                    resetPreferenceOnFailure(intent.getAction());
                    return;
                }
                String resp = intent.getStringExtra("wsResponse");
                // getJSONObject throws JSONException when "response" is missing or is not an
                // object, so that case reaches the catch below and is reported as a failure.
                JSONObject respJsonObj = new JSONObject(resp).getJSONObject(
                        "response");
                if (respJsonObj == null) {
                    resetPreferenceOnFailure(intent.getAction());
                    return;
                }
                int statusCode = respJsonObj.getInt("statusCode");
                if (statusCode != 200) {
                    Log.e(LOGTAG, "JSON response not OK - " + statusCode);
                    // get throws JSONException when error or errorText is absent, and that too
                    // ends in the catch, which reports the failure.
                    Log.e(LOGTAG, "Error is " + respJsonObj.get("error"));
                    Log.e(LOGTAG, "Error text is " +
                            respJsonObj.get("errorText"));
                    resetPreferenceOnFailure(intent.getAction());
                    return;
                }

                // The payload is a JSON document encoded as a string inside the response, so it is
                // parsed a second time.
                payload =  new JSONObject(
                                respJsonObj.getString("payload"));
            } catch (JSONException e) {
                Log.e(LOGTAG, "Did not receive a valid json response");
                resetPreferenceOnFailure(intent.getAction());
                return;
            }

            // start_time and end_time default to -1 and are passed through to the status intents.
            // Any action not listed here is ignored once the checks above have passed.
            switch (intent.getAction()) {
                case "com.motorola.omni.action.STEPS_RESPONSE":
                    requestStepsDBUpdate(payload,
                            ssoUid,
                            intent.getLongExtra("start_time", -1),
                            intent.getLongExtra("end_time", -1));
                    break;
                case "com.motorola.omni.action.AVG_RESPONSE":
                    requestAvgsDBUpdate(payload,
                            ssoUid,
                            intent.getLongExtra("start_time", -1),
                            intent.getLongExtra("end_time", -1));
                    break;
                case "com.motorola.omni.action.GOALS_RESPONSE":
                    requestGoalsUpdate(payload,
                            ssoUid,
                            intent.getLongExtra("start_time", -1),
                            intent.getLongExtra("end_time", -1));
                    break;
                case "com.motorola.omni.action.OLDEST_TIMES_RESPONSE":
                    requestOldestTimesUpdate(payload,
                            ssoUid,
                            intent.getLongExtra("start_time", -1),
                            intent.getLongExtra("end_time", -1));
                    break;
                case "com.motorola.omni.action.WORKOUTS_BEST_RESPONSE":
                    requestWorkoutsBestUpdate(payload,
                    		ssoUid,
                    		intent.getLongExtra("start_time", -1),
                            intent.getLongExtra("end_time", -1),
                            false);
            default:
                break;
            }
        }
    }

    /**
     * Picks the status channel for a failed response: workouts use type 6, steps use type 1,
     * averages use type 3, and every other action, including null, uses the auto-restore type -1.
     */
    private void resetPreferenceOnFailure(String action) {
        if (action != null &&
                action.equals("com.motorola.omni.action.WORKOUTS_RESPONSE")) {
            updateWorkoutPreferences(false);
        } else if (action != null &&
                action.equals("com.motorola.omni.action.STEPS_RESPONSE")) {
            updateStepsPreferences(false, -1,  -1);
        } else if (action != null &&
                action.equals("com.motorola.omni.action.AVG_RESPONSE")) {
            updateAvgPreferences(false, -1,  -1);
        } else {
            updateAutoRestorePref(false, -1, -1);
        }
    }
    /**
     * Copies each stat in items into a new list, with uuid RESTORED_RECORD and a numeric
     * workoutTime. It then stores that list under "remote" in the device's bests JSON through
     * WorkoutManager. A payload without items changes nothing and reports nothing.
     */
    private  void requestWorkoutsBestUpdate(JSONObject payload,
    		String ssoUid, long starTime, long endTime, boolean gcmTrigger){
    	try{
            if(payload.has("items")){
                JSONArray statList = payload.getJSONArray("items");
                JSONArray newStatList = new JSONArray();
                for(int k = 0; k<statList.length(); k++){
                    JSONObject newStatItem = new JSONObject();
                    newStatItem.put("statName", statList.getJSONObject(k).getString("statName"));
                    newStatItem.put("statValue", statList.getJSONObject(k).getLong("statValue"));
                    newStatItem.put("workoutUid", "RESTORED_RECORD");
                    try {
                        // getLong also accepts a number written as a string; anything else goes to
                        // the fallback below.
                        newStatItem.put("workoutTime", statList.getJSONObject(k).getLong("workoutTime"));
                    } catch (Exception e) {
                        try {
                            // A UUID string is turned into a time by taking its low 64 bits. A
                            // value that is not a UUID skips that stat only and leaves the others.
                            UUID uuid = UUID.fromString(statList.getJSONObject(k).getString("workoutTime"));
                            if (uuid != null) {
                                newStatItem.put("workoutTime",uuid.getLeastSignificantBits());
                            }
                        } catch (IllegalArgumentException ie) {
                            Log.e(LOGTAG,"Exception parsing timestamp from restored workout best "+statList.getJSONObject(k).getString("workoutTime"));
                            continue;
                        }
                    }
                    newStatList.put(newStatItem);
                }
                    // The existing bests keep all their keys except "remote", which is replaced by
                    // the new list. With no existing bests, a new object holding only "remote" is
                    // stored.
                    String allBests = CommonUtils.getBestStats(Database.getInstance(getApplicationContext()));
                    if(allBests == null){
                        JSONObject statItem = new JSONObject();
                        statItem.put("remote",newStatList);
                        WorkoutManager.getInstance(getApplicationContext()).updateBestsStatsOnRestore(statItem.toString());
                    }else{
                        JSONObject statItem = new JSONObject(allBests);
                        if(statItem.has("remote")){
                            statItem.remove("remote");
                        }
                        statItem.put("remote",newStatList);
                        WorkoutManager.getInstance(getApplicationContext()).updateBestsStatsOnRestore(statItem.toString());
                    }
            }
    		}catch(JSONException e){
                // A JSON error reports auto-restore failure only while the restore-bests-delete
                // flag in WorkoutManager is off.
                if (!WorkoutManager.getInstance(getApplicationContext()).getRestoreBestsDelete())
                    updateAutoRestorePref(false,-1,-1);
            }
    }
    /**
     * Reads the oldest wellness and workout data times and sends them to RestoreService as type 0.
     * Each time is raised to at least CommonUtils.getNewEpochTimestamp() when it is present. An
     * absent key sends 0, which is not raised.
     */
    private void requestOldestTimesUpdate(JSONObject payload, String ssoUid,
            long startTime, long endTime) {
        Date oldestDate = new Date();
        long wellnessTime = 0;
        long workoutTime = 0;
        try {
            if (payload.has("wellnessDataOldTime")){
                oldestDate.setTime(payload.getLong("wellnessDataOldTime"));
                wellnessTime = payload.getLong("wellnessDataOldTime");
                // Example: if the floor is F and wellnessDataOldTime is below F, then F is sent
                // instead.
                if( wellnessTime < CommonUtils.getNewEpochTimestamp()){
                    wellnessTime = CommonUtils.getNewEpochTimestamp();
                }
            }
            if (payload.has("workoutDataOldTime")){
                oldestDate.setTime(payload.getLong("workoutDataOldTime"));
                workoutTime = payload.getLong("workoutDataOldTime");
                if( workoutTime < CommonUtils.getNewEpochTimestamp()){
                    workoutTime = CommonUtils.getNewEpochTimestamp();
                }
            }
            // Success is reported whenever parsing completes; a JSONException reports auto-restore
            // failure with -1 times instead.
            updateWellnessTimes(true, wellnessTime,workoutTime, startTime,
                    endTime);
        } catch (JSONException e) {
            updateAutoRestorePref(false, -1,  -1);
        }
    }

    /**
     * Copies the known keys of currentGoals into a Bundle and saves them through
     * Utils.setWellnessGoals; unknown keys are ignored. Without currentGoals nothing is saved and
     * no status is sent. A JSON error reports auto-restore failure.
     */
    private void requestGoalsUpdate(JSONObject payload, String ssoUid,
            long startTime, long endTime) {
        try {
            if(payload.has("currentGoals")){
                JSONObject record = payload.getJSONObject("currentGoals");
                Bundle goals = new Bundle();

                JSONArray names = record.names();
                for (int k = 0; k < names.length(); k++) {
                    String name = names.getString(k);
                    switch (name) {
                    case "steps":
                        goals.putInt("com.motorola.omni.common.Key.Steps", record
                                .getInt(name));
                        break;
                    case "distance":
                        goals.putInt("com.motorola.omni.common.Key.Distance", record
                                .getInt(name));
                        break;
                    case "calories":
                        goals.putInt("com.motorola.omni.common.Key.Calories", record
                                .getInt(name));
                        break;
                    case "lastUpdated":
                        goals.putLong("com.motorola.omni.common.Key.LastChanged", record
                                .getLong(name));
                        break;
                    case "healthyMinutes":
                        goals.putInt("com.motorola.omni.common.Key.HealthyMinutes", record
                                .getInt(name));
                        break;
                    case "setByUser":
                        goals.putBoolean("com.motorola.omni.common.Key.SetByUser",
                                record.getBoolean(name));
                        break;
                    }
                }
                Utils.setWellnessGoals(getApplicationContext(), goals, true);
            }
        } catch (JSONException e) {
            updateAutoRestorePref(false, -1,  -1);

        }
    }

    /**
     * Inserts each entry of averagesList into cumulative_averages unless an identical row exists
     * already. A payload without the list still counts as success for the requested time range.
     * The status is sent as type 3.
     */
    private void requestAvgsDBUpdate(
            JSONObject payload, String ssoUid, long startTime, long endTime) {
        try {
            if(!payload.has("averagesList")){
                updateAvgPreferences(true, startTime, endTime);
                return;
            } else {
                Database db = Database.getInstance(this);
                JSONArray tableContent = payload.getJSONArray("averagesList");
                JSONObject record;
                ContentValues values = new ContentValues();

                for (int j = 0; j < tableContent.length(); j++) {
                    record = tableContent.getJSONObject(j);

                    JSONArray names = record.names();
                    values.clear();
                    for (int k = 0; k < names.length(); k++) {
                        String name = names.getString(k);
                        switch (name) {
                        case "lastUpdated":
                            values.put("last_changed", record.getLong(name));
                            break;
                        case "calories":
                            values.put("calories", record.getInt(name));
                            break;
                        case "distance":
                            values.put("distance", record.getInt(name));
                            break;
                        case "healthyMinutes":
                            values.put("healthy_minutes", record.getInt(name));
                            break;
                        case "steps":
                            values.put("steps", record.getInt(name));
                            break;
                        case "daysCompleted":
                            values.put("num_days", record.getInt(name));
                            break;
                        }
                    }

                    values.put("uuid", "RESTORED_RECORD");
                    values.put("device_id", -1);

                    // check if this exists before doing insert
                    Cursor c = db.query("cumulative_averages", CommonDB.AVGS_PROJECTION,
                            "last_changed" + " = " +
                            Long.toString(values.getAsLong("last_changed")));
                    long id = -1;
                    if (c != null) {
                        if (c.moveToFirst()) {
                            do {
                                int steps = c.getInt(c.getColumnIndex("steps"));
                                int cal = c.getInt(c.getColumnIndex("calories"));
                                int hm = c.getInt(c.getColumnIndex("healthy_minutes"));
                                int distance = c.getInt(c.getColumnIndex("distance"));
                                int numDays = c.getInt(c.getColumnIndex("num_days"));

                                if ((steps == values.getAsInteger("steps")) &&
                                        (cal == values.getAsInteger("calories")) &&
                                        (hm == values.getAsInteger("healthy_minutes")) &&
                                        (distance == values.getAsInteger("distance")) &&
                                        (numDays == values.getAsInteger("num_days"))) {
                                    id = c.getLong(c.getColumnIndex("_id"));
                                    break; // restore only remaining record's
                                           // which are different than
                                           // existing record
                                }
                            } while (c.moveToNext());
                        }
                        c.close();
                    }
                    // Example: an existing row with 5000 steps against a restored row with 5200
                    // steps at the same last_changed gives id -1, so a second row is inserted.
                    if (id == -1) {
                        db.insert("cumulative_averages", values);
                    }
                }
                updateAvgPreferences(true, startTime, endTime);
            }
        } catch (JSONException e) {
            updateAvgPreferences(false, -1,  -1);
        }
    }

    /**
     * Sends the oldest data times to RestoreService as type 0, along with the requested time
     * range.
     */
    private void updateWellnessTimes(boolean isSuccess,
            long wellnessTime, long workoutTime, long startTime, long endTime){
        Intent prefIntent = new Intent(getApplicationContext(),
                RestoreService.class);
        prefIntent.putExtra("extra_status", isSuccess);
        prefIntent.putExtra("extra_pref_type", 0);
        prefIntent.putExtra("wellnessDataOldTime",
                wellnessTime);
        prefIntent.putExtra("workoutDataOldTime",
                workoutTime);
        prefIntent.putExtra("extra_pref_update", true);
        prefIntent.putExtra(
                "extra_start_time", startTime);
        prefIntent.putExtra("extra_end_time",
                endTime);
        startService(prefIntent);
    }

    /**
     * Reports the general auto-restore status as type -1; every caller passes -1 for both times.
     */
    private void updateAutoRestorePref(boolean isSuccess,
            long startTime,
            long endTime) {
        Intent prefIntent = new Intent(getApplicationContext(),
                RestoreService.class);
        prefIntent.putExtra("extra_status", isSuccess);
        prefIntent.putExtra("extra_pref_type", -1);
        prefIntent.putExtra("extra_pref_update", true);
        prefIntent.putExtra(
                "extra_start_time",startTime);
        prefIntent.putExtra("extra_end_time", endTime);
        startService(prefIntent);
    }

    /**
     * Reports the averages restore status as type 3, along with the requested time range.
     */
    private void updateAvgPreferences(boolean isSuccess,long startTime,
            long endTime) {
        Intent prefIntent = new Intent(getApplicationContext(),
                RestoreService.class);
        prefIntent.putExtra("extra_status", isSuccess);
        prefIntent.putExtra("extra_pref_type", 3);
        prefIntent.putExtra("extra_pref_update", true);
        prefIntent.putExtra(
                "extra_start_time", startTime);
        prefIntent.putExtra("extra_end_time",
                endTime);
        startService(prefIntent);
    }

    /**
     * Inserts each entry of omniDailyList into the steps table, storing both the UTC timestamp and
     * its local conversion. A row is skipped when an existing row at the same local timestamp has
     * equal steps, calories, healthy_minutes and distance. The status is sent as type 1, with
     * success when there is no list.
     */
    private void requestStepsDBUpdate(
            JSONObject payload, String ssoUid, long startTime, long endTime) {
        try {
            Database db = null;
            db = Database.getInstance(this);
            if(!payload.has("omniDailyList")){
                updateStepsPreferences(true, startTime, endTime);
                return;
            }
            JSONArray tableContent = payload.getJSONArray("omniDailyList");

            JSONObject record;
            ContentValues values = new ContentValues();
            // One Calendar is reused for converting every entry in the list.
            Calendar calendar = Calendar.getInstance();

            for (int j = 0; j < tableContent.length(); j++) {
                record = tableContent.getJSONObject(j);

                JSONArray names = record.names();
                values.clear();
                for (int k = 0; k < names.length(); k++) {
                    String name = names.getString(k);
                    switch (name) {
                    case "timeStamp":
                        long utcTimestamp = record.getLong(name);
                        values.put("utc_timestamp", utcTimestamp);

                        // the local timestamp is stored alongside the UTC one
                        values.put("timestamp", CommonUtils.convertToLocalTime(calendar, utcTimestamp));
                        break;
                    case "calories":
                        values.put("calories", record
                                .getInt(name));
                        break;
                    case "distance":
                        values.put("distance", record.getInt(name));
                        break;
                    case "healthyMinutes":
                        values.put("healthy_minutes", record
                                .getInt(name));
                        break;
                    case "steps":
                        values.put("steps", record
                                .getInt(name));
                        break;
                    }
                }

                // Every restored steps row is marked with fresh_boot 1.
                values.put("fresh_boot", 1);
                values.put("uuid", "RESTORED_RECORD");
                values.put("device_id", -1);

                // check if this exists before doing insert
                Cursor c = db.query("steps", CommonDB.STEPS_PROJECTION,
                        "timestamp" + " = " +
                        Long.toString(values.getAsLong("timestamp")));
                // id stays -1 unless a matching row is found; for example, an existing row with
                // 800 steps and a restored row with 900 at the same timestamp leads to a second
                // row. timeStamp must be present, or getAsLong returns null and unboxing it
                // throws.
                long id = -1;
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            int steps = c.getInt(c
                                    .getColumnIndex("steps"));
                            int cal = c.getInt(c
                                    .getColumnIndex("calories"));
                            int hm = c.getInt(c
                                    .getColumnIndex("healthy_minutes"));
                            int distance = c
                                    .getInt(c
                                       .getColumnIndex("distance"));

                            if ((steps == values.getAsInteger("steps")) &&
                                    (cal == values.getAsInteger("calories")) &&
                                    (hm == values.getAsInteger("healthy_minutes")) &&
                                    (distance == values.getAsInteger("distance"))) {
                                id = c.getLong(c.getColumnIndex("_id"));
                                break; // restore only remaining record's which
                                       // are different than existing record
                            }
                        } while (c.moveToNext());
                    }
                    c.close();
                }
                if (id == -1) {
                    db.insert("steps", values);
                }
            }
            // Success carries the requested time range; the JSON failure below sends -1 for both
            // times instead.
            updateStepsPreferences(true, startTime, endTime);
        } catch (JSONException e) {
            updateStepsPreferences(false, -1,  -1);
        }
    }

    /**
     * Reports the steps restore status to RestoreService as type 1.
     */
    private void updateStepsPreferences(boolean isSuccess,long startTime,
        long endTime) {
        Intent newIntent = new Intent(this, RestoreService.class);
        newIntent.putExtra("extra_pref_type", 1);
        newIntent.putExtra("extra_pref_update", true);
        newIntent.putExtra("extra_status", isSuccess);
        newIntent.putExtra("extra_start_time", startTime);
        newIntent.putExtra("extra_end_time", endTime);
        startService(newIntent);
    }

}
