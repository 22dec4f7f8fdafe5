/*
 * Queues fitness uploads to Google Fit and carries them out on a background worker, using a Google
 * API client bound to the account stored in settings. Static launcher methods check the upload
 * setting, pack a request code and its values into intent extras, and start the service. For each
 * intent, onHandleIntent connects, dispatches on the code in uploadData, and then disconnects, in
 * that order. Each upload path builds a DataSource and DataSet, or a session holding several data
 * sets, and inserts it with a one-minute blocking wait. On success it stores the current time as
 * the last sync time. Workout and passive heart-rate uploads read their rows from the app database
 * by id, while the other requests carry their values in the intent.
 */
package com.motorola.omni;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessActivities;
import com.google.android.gms.fitness.FitnessStatusCodes;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.data.Subscription;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.ListSubscriptionsResult;
import com.google.android.gms.fitness.result.SessionReadResult;
import com.google.android.gms.wearable.DataMap;
import com.motorola.omni.common.CommonUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * As an IntentService, intents are handled one at a time on a worker thread, so the blocking
 * connect and await calls below do not stall the caller that started the service.
 */
public class GoogleFitUploadService extends IntentService {

    private static final String TAG = "GoogleFitUploadService";
    private static final String SESSION_NAME = "MOTOBODY WORKOUT SESSION";
    /**
     * Extra keys shared between the static launchers that write them and uploadData, which reads
     * them back; a key changed on one side only makes the reader fall back to its default of -1.
     */
    private static final String UPLOAD_REQUEST_PAYLOAD = "upload_request";
    private static final String UPLOAD_REQUEST_START_TIME = "upload_request_start_time";
    private static final String UPLOAD_REQUEST_END_TIME = "upload_request_end_time";
    private static final String UPLOAD_HR_REQUEST_PAYLOAD = "upload_hr_request_payload";
    private static final String UPLOAD_WORKOUT_REQUEST_PAYLOAD = "upload_workout_request_id";
    private static final String UPLOAD_PASSIVE_HR_PAYLOAD = "upload_passive_hr_id";
    private static final String UPLOAD_STEPS_REQUEST_DISTANCE = "upload_steps_request_distance";
    private static final String UPLOAD_STEPS_REQUEST_CALORIES = "upload_steps_request_calories";
    private static final String UPLOAD_USER_PROFILE_HEIGHT = "upload_user_profile_height";
    private static final String UPLOAD_USER_PROFILE_WEIGHT = "upload_user_profile_weight";

    /**
     * Request codes stored under UPLOAD_REQUEST_PAYLOAD; uploadData switches on them, and a
     * missing code reads as -1 and lands in the invalid-request branch.
     */
    private static final int REQUEST_UPLOAD_HR = 1;
    private static final int REQUEST_UPLOAD_STEPS = 2;
    private static final int REQUEST_UPLOAD_WORKOUT = 3;
    private static final int REQUEST_UPLOAD_USER_PROFILE = 4;
    private static final int REQUEST_START_RECORDING_STEPS = 5;
    private static final int REQUEST_UPLOAD_PASSIVE_HR_DATA = 6;

    /**
     * Built fresh for each intent in connectToGoogleFit, read by every upload method during that
     * intent, and released in cleanupGoogleFit.
     */
    private GoogleApiClient mGoogleApiClient = null;

    public GoogleFitUploadService() {
        super(TAG);
    }

    /**
     * Heart rate is sent as an int extra; the upload side stamps it with the time the worker
     * handles it, not the time of this call.
     */
    public static void uploadOnDemandHRToGoogleFit(final Context context,
                                                   final int hr) {
        // A null intent means the user has Fit upload turned off, so nothing is queued and the
        // service never starts.
        Intent intent = getServiceIntent(context);

        if (intent == null) {
            Log.e(TAG, "Fit upload not enabled");
            return;
        }

        intent.putExtra(UPLOAD_REQUEST_PAYLOAD, REQUEST_UPLOAD_HR);
        intent.putExtra(UPLOAD_HR_REQUEST_PAYLOAD, hr);

        context.startService(intent);
    }

    /**
     * Height is expected in centimetres and weight in kilograms; uploadUserProfile converts height
     * to metres before inserting.
     */
    public static void uploadUserProfileToGoogleFit(final Context context, int height, int weight) {
        Intent intent = getServiceIntent(context);

        if (intent == null) {
            Log.e(TAG, "Fit upload not enabled");
            return;
        }

        intent.putExtra(UPLOAD_REQUEST_PAYLOAD, REQUEST_UPLOAD_USER_PROFILE);
        intent.putExtra(UPLOAD_USER_PROFILE_HEIGHT, height);
        intent.putExtra(UPLOAD_USER_PROFILE_WEIGHT, weight);

        context.startService(intent);
    }

    /**
     * Start and end times are epoch milliseconds and become the interval of both the calories
     * point and the distance point.
     */
    public static void uploadStepsToGoogleFit(final Context context,
                                              long startTime, long endTime, int distance, int calories) {
        Intent intent = getServiceIntent(context);

        if (intent == null) {
            Log.e(TAG, "Fit upload not enabled");
            return;
        }

        intent.putExtra(UPLOAD_REQUEST_PAYLOAD, REQUEST_UPLOAD_STEPS);
        intent.putExtra(UPLOAD_REQUEST_START_TIME, startTime);
        intent.putExtra(UPLOAD_REQUEST_END_TIME, endTime);
        intent.putExtra(UPLOAD_STEPS_REQUEST_DISTANCE, distance);
        intent.putExtra(UPLOAD_STEPS_REQUEST_CALORIES, calories);

        context.startService(intent);
    }

    /**
     * Only the database row id travels in the intent; the timestamp and heart rate are read from
     * the passive_data table when the worker handles it.
     */
    public static void uploadPassiveHrToGoogleFit(final Context context, long hrId) {
        Intent intent = getServiceIntent(context);

        if (intent == null) {
            Log.e(TAG, "Fit upload not enabled");
            return;
        }

        intent.putExtra(UPLOAD_REQUEST_PAYLOAD, REQUEST_UPLOAD_PASSIVE_HR_DATA);
        intent.putExtra(UPLOAD_PASSIVE_HR_PAYLOAD, hrId);

        context.startService(intent);
    }

    /**
     * The workout row id is passed so the worker can load the full workout, including plots and
     * GPS points, from the workouts table rather than packing it into extras.
     */
    public static void uploadWorkoutToGoogleFit(final Context context, long workoutId) {
        Intent intent = getServiceIntent(context);

        if (intent == null) {
            Log.e(TAG, "Fit upload not enabled");
            return;
        }

        intent.putExtra(UPLOAD_REQUEST_PAYLOAD, REQUEST_UPLOAD_WORKOUT);
        intent.putExtra(UPLOAD_WORKOUT_REQUEST_PAYLOAD, workoutId);

        context.startService(intent);
    }

    /**
     * Carries no values beyond the request code; the worker subscribes the account to step-count
     * recording.
     */
    public static void startRecordingSteps(final Context context) {
        Intent intent = getServiceIntent(context);
        if (intent == null) {
            Log.e(TAG, "Fit upload not enabled");
            return;
        }

        intent.putExtra(UPLOAD_REQUEST_PAYLOAD, REQUEST_START_RECORDING_STEPS);

        context.startService(intent);
    }

    /**
     * Returns an explicit intent for this service only when the Fit upload setting is on,
     * otherwise null; every launcher relies on that null to skip starting the service.
     */
    private static Intent getServiceIntent(final Context context) {

        Intent intent = null;

        SettingsManager sm = SettingsManager.getInstance();

        boolean fitUploadEnabled = sm.isGoogleFitUploadEnabled(context);

        if (fitUploadEnabled) {
            intent = new Intent(context, GoogleFitUploadService.class);
        }

        return intent;
    }

    /**
     * Runs once per queued intent: with an empty account name nothing connects and the intent is
     * dropped, otherwise connect, upload and cleanup run in sequence on the same client.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        SettingsManager sm = SettingsManager.getInstance();
        String accountName = sm.getSettingGoogleFitUploadAccount(getApplicationContext());

        if (TextUtils.isEmpty(accountName)) {
            Log.e(TAG, "Google Fit upload account is NULL");
            return;
        }

        connectToGoogleFit(accountName);

        uploadData(intent);

        cleanupGoogleFit();
    }

    /**
     * Registers the History, Sessions and Recording APIs with write scopes for activity, location
     * and body data, tied to the chosen account.
     */
    private void connectToGoogleFit(String accountName) {

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Fitness.HISTORY_API)
                .addApi(Fitness.SESSIONS_API)
                .addApi(Fitness.RECORDING_API)
                .addScope(new Scope(Scopes.FITNESS_ACTIVITY_WRITE))
                .addScope(new Scope(Scopes.FITNESS_LOCATION_WRITE))
                .addScope(new Scope(Scopes.FITNESS_BODY_WRITE))
                .setAccountName(accountName)
                .addConnectionCallbacks(new ConnectionCallbacks() {

                    // Callbacks only log; the connection outcome that matters is the isConnected
                    // check made in uploadData after blockingConnect returns.
                    public void onConnected(Bundle bundle) {

                        Log.i(TAG, "Connected!!!");
                    }

                    public void onConnectionSuspended(int i) {
                        if (i == ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                            Log.i(TAG, "Connection lost.  Cause: Network Lost.");
                        } else if (i == ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                            Log.i(TAG, "Connection lost.  Reason: Service Disconnected");
                        }
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

                    public void onConnectionFailed(ConnectionResult result) {
                        Log.i(TAG, "Connection failed. Cause: " + result.toString());
                    }
                })
                .build();

        // Blocks the worker thread for up to 30 seconds; on timeout or failure the client stays
        // disconnected and uploadData logs and returns without uploading.
        ConnectionResult connectionResult = mGoogleApiClient.blockingConnect(30, TimeUnit.SECONDS);

        Log.i(TAG, "Google API Connection request result: " + connectionResult.toString());
    }

    /**
     * Guard against a failed connect so no Fitness call is made on a disconnected client.
     */
    private void uploadData(final Intent intent) {
        if (!mGoogleApiClient.isConnected()) {
            Log.e(TAG, "Unable to connect to Google Fit...");
            return;
        }

        // Each case reads only the extras its launcher wrote; any missing extra comes back as -1
        // and is passed on as it stands.
        int request = intent.getIntExtra(UPLOAD_REQUEST_PAYLOAD, -1);

        switch (request) {
            case REQUEST_UPLOAD_HR:

                uploadOnDemandHr(intent.getIntExtra(UPLOAD_HR_REQUEST_PAYLOAD, -1));

                break;
            case REQUEST_UPLOAD_STEPS:

                long startTime = intent.getLongExtra(UPLOAD_REQUEST_START_TIME, -1);
                long endTime = intent.getLongExtra(UPLOAD_REQUEST_END_TIME, -1);
                int distance = intent.getIntExtra(UPLOAD_STEPS_REQUEST_DISTANCE, -1);
                int calories = intent.getIntExtra(UPLOAD_STEPS_REQUEST_CALORIES, -1);

                uploadStepsData(startTime, endTime, distance, calories);

                break;
            case REQUEST_UPLOAD_WORKOUT:

                long workoutId = intent.getLongExtra(UPLOAD_WORKOUT_REQUEST_PAYLOAD, -1);

                uploadWorkout(workoutId);

                break;

            case REQUEST_UPLOAD_USER_PROFILE:

                int height = intent.getIntExtra(UPLOAD_USER_PROFILE_HEIGHT, -1);
                int weight = intent.getIntExtra(UPLOAD_USER_PROFILE_WEIGHT, -1);

                uploadUserProfile(height, weight);

                break;

            case REQUEST_START_RECORDING_STEPS:
                enableStepsRecording();

                break;

            case REQUEST_UPLOAD_PASSIVE_HR_DATA:
                long hrRowId = intent.getLongExtra(UPLOAD_PASSIVE_HR_PAYLOAD, -1);

                uploadPassiveHr(hrRowId);

                break;

            default:
                Log.e(TAG, "Invalid request");
                break;
        }
    }

    /**
     * Builds a one-point raw heart-rate data set timestamped with the current time and inserts it
     * through the History API, waiting up to one minute.
     */
    private void uploadOnDemandHr(int hr) {

        DataSource hrDataSource = new DataSource.Builder()
                .setAppPackageName(this)
                .setDataType(DataType.TYPE_HEART_RATE_BPM)
                .setName(TAG + " - on demand HR")
                .setType(DataSource.TYPE_RAW)
                .build();

        DataSet dataSet = DataSet.create(hrDataSource);

        DataPoint hrPoint = dataSet.createDataPoint().
                setTimestamp(System.currentTimeMillis(), TimeUnit.MILLISECONDS);

        // The int bpm is widened to float because FIELD_BPM holds a float value.
        hrPoint.getValue(Field.FIELD_BPM).setFloat(hr);

        dataSet.add(hrPoint);

        dumpDataSet(dataSet);

        Status insertStatus = Fitness.HistoryApi.insertData(mGoogleApiClient, dataSet)
                .await(1, TimeUnit.MINUTES);

        // The last sync time is updated only when the insert status reports success.
        if (!insertStatus.isSuccess()) {
            Log.e(TAG, "Error in inserting on demand HR");
        } else {
            updateLastSyncTime();
        }
    }

    /**
     * Calories are inserted before distance, as two separate History API inserts; a failed
     * calories insert does not stop the distance insert, and each success updates the sync time on
     * its own.
     */
    private void uploadStepsData(long startTime, long endTime, int distance, int calories) {
        if (!mGoogleApiClient.isConnected()) {
            Log.e(TAG, "Unable to connect to Google Fit...");
            return;
        }

        insertCaloriesData(calories, startTime, endTime);

        insertDistanceData(distance, startTime, endTime);
    }

    /**
     * Returns whether the insert succeeded, and on success stamps the last sync time; the failure
     * log text is shared with insertDistanceData.
     */
    private boolean insertCaloriesData(int calories, long startTime, long endTime) {

        Status caloriesInsertStatus = Fitness.HistoryApi
                .insertData(mGoogleApiClient, getCaloriesDataSet(calories, startTime, endTime))
                .await(1, TimeUnit.MINUTES);

        if (!caloriesInsertStatus.isSuccess()) {
            Log.e(TAG, "Error in inserting steps");
            return false;
        } else {
            updateLastSyncTime();
            return true;
        }
    }

    /**
     * Wraps the calories total in a single interval data point covering startTime to endTime, so
     * Fit sees one value for the whole span rather than per-step samples.
     */
    private DataSet getCaloriesDataSet(int calories, long startTime, long endTime) {

        DataSource caloriesDataSource = new DataSource.Builder()
                .setAppPackageName(this)
                .setDataType(DataType.TYPE_CALORIES_EXPENDED)
                .setName(TAG + " - calories burnt count")
                .setType(DataSource.TYPE_RAW)
                .build();

        DataSet caloriesDataSet = DataSet.create(caloriesDataSource);

        DataPoint caloriesDataPoint = caloriesDataSet.createDataPoint().
                setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS);

        caloriesDataPoint.getValue(Field.FIELD_CALORIES).setFloat(calories);

        caloriesDataSet.add(caloriesDataPoint);

        dumpDataSet(caloriesDataSet);

        return caloriesDataSet;
    }

    /**
     * Same flow as insertCaloriesData, but with the distance data set built by getDistanceDataSet.
     */
    private boolean insertDistanceData(int distance, long startTime, long endTime) {

        Status distanceInsertStatus = Fitness.HistoryApi
                .insertData(mGoogleApiClient, getDistanceDataSet(distance, startTime, endTime))
                .await(1, TimeUnit.MINUTES);

        if (!distanceInsertStatus.isSuccess()) {
            Log.e(TAG, "Error in inserting steps");
            return false;
        } else {
            updateLastSyncTime();
            return true;
        }
    }

    /**
     * Builds a single distance-delta point over the interval; the int distance is stored as a
     * float in FIELD_DISTANCE.
     */
    private DataSet getDistanceDataSet(int distance, long startTime, long endTime) {
        DataSource distanceDataSource = new DataSource.Builder()
                .setAppPackageName(this)
                .setDataType(DataType.TYPE_DISTANCE_DELTA)
                .setName(TAG + " - distance covered")
                .setType(DataSource.TYPE_RAW)
                .build();

        DataSet distanceDataSet = DataSet.create(distanceDataSource);

        DataPoint distanceDataPoint = distanceDataSet.createDataPoint().
                setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS);

        distanceDataPoint.getValue(Field.FIELD_DISTANCE).setFloat(distance);

        distanceDataSet.add(distanceDataPoint);

        dumpDataSet(distanceDataSet);

        return distanceDataSet;
    }

    /**
     * Height is inserted first, and weight is built and inserted only inside the success branch of
     * that insert, so a failed height upload also skips weight.
     */
    private void uploadUserProfile(int heightCm, int weightKg) {

        DataSource heightDataSource = new DataSource.Builder()
                .setAppPackageName(this)
                .setDataType(DataType.TYPE_HEIGHT)
                .setName(TAG + " - User Profile, Height")
                .setType(DataSource.TYPE_DERIVED)
                .build();

        DataSet heightDataSet = DataSet.create(heightDataSource);

        DataPoint heightDataPoint = heightDataSet.createDataPoint().
                setTimestamp(System.currentTimeMillis(), TimeUnit.MILLISECONDS);

        //convert height in centimetres to metres
        float height = ((float) heightCm / 100);
        // For example, 175 cm becomes 175 / 100 = 1.75 m; the cast to float before dividing keeps
        // the fraction that integer division would drop.
        heightDataPoint.getValue(Field.FIELD_HEIGHT).setFloat(height);

        heightDataSet.add(heightDataPoint);

        dumpDataSet(heightDataSet);

        Status heightInsertStatus = Fitness.HistoryApi.insertData(mGoogleApiClient, heightDataSet)
                .await(1, TimeUnit.MINUTES);
        if (!heightInsertStatus.isSuccess()) {
            Log.e(TAG, "Error in inserting height");
        } else {
            updateLastSyncTime();

            DataSource weightDataSource = new DataSource.Builder()
                    .setAppPackageName(this)
                    .setDataType(DataType.TYPE_WEIGHT)
                    .setName(TAG + " - User Profile, Weight")
                    .setType(DataSource.TYPE_DERIVED)
                    .build();

            DataSet weightDataSet = DataSet.create(weightDataSource);

            DataPoint weightDataPoint = weightDataSet.createDataPoint().
                    setTimestamp(System.currentTimeMillis(), TimeUnit.MILLISECONDS);

            // Weight is stored as the given kilograms with no conversion, timestamped separately
            // with the current time.
            weightDataPoint.getValue(Field.FIELD_WEIGHT).setFloat(weightKg);

            weightDataSet.add(weightDataPoint);

            dumpDataSet(weightDataSet);

            Status weightInsertStatus = Fitness.HistoryApi.insertData(mGoogleApiClient, weightDataSet)
                    .await(1, TimeUnit.MINUTES);
            if (!weightInsertStatus.isSuccess()) {
                Log.e(TAG, "Error in inserting weight");
            } else {
                updateLastSyncTime();
            }
        }
    }

    /**
     * Loads one workout row into a DataMap, turns it into a session insert request, inserts it,
     * and then, if fine location permission is granted, reads the session back over the same time
     * span.
     */
    private void uploadWorkout(long workoutId) {
        Log.i(TAG, "Uploading workout data: " + workoutId);

        // Column names double as DataMap keys; getFitnessSession and the read-back below look them
        // up by these exact strings.
        String[] workoutProjection =
                new String[]{"inout", "timestamp",
                        "key_times", "plot_hr",
                        "plot_distance", "gps_points"
                };

        DataMap workoutDataMap = new DataMap();

        Database db = Database.getInstance(this);

        // The selection is built by concatenating the id, for example "_id = 42"; when no row
        // matches, the DataMap stays empty.
        Cursor c = db.query("workouts", workoutProjection,
                "_id = " + Long.toString(workoutId));
        if (c != null) {
            if (c.moveToFirst()) {
                // Columns are typed by name: timestamp as long, the four text columns as strings,
                // and anything else, here only inout, as int.
                for (String col : c.getColumnNames()) {
                    switch (col) {
                        case "timestamp":
                            workoutDataMap.putLong(col, c.getLong(c.getColumnIndex(col)));
                            break;
                        case "key_times":
                        case "plot_hr":
                        case "plot_distance":
                        case "gps_points":
                            workoutDataMap.putString(col, c.getString(c.getColumnIndex(col)));
                            break;
                        default:
                            workoutDataMap.putInt(col, c.getInt(c.getColumnIndex(col)));
                            break;
                    }
                }
            }
            c.close();
        }

        // Null comes back when the workout end time is not after its start time, and the upload
        // stops there.
        SessionInsertRequest insertRequest = getFitnessSession(workoutDataMap);
        if (insertRequest == null) {
            Log.e(TAG, "insert request is null, aborting");
            return;
        }

        Status insertStatus = Fitness.SessionsApi.insertSession(mGoogleApiClient,
                insertRequest).await(1, TimeUnit.MINUTES);

        // Data sets are taken from the request object, so they are available whether or not the
        // insert succeeded.
        for (DataSet dataSet : insertRequest.getDataSets()) {
            dumpDataSet(dataSet);
        }

        // Before querying the session, check to see if the insert succeeded.
        if (!insertStatus.isSuccess()) {
            Log.i(TAG, "There was a problem inserting the session: " +
                    insertStatus.getStatusMessage());
        } else {
            updateLastSyncTime();

            // At this point, the session has been inserted and can be read.
            Log.i(TAG, "Workout session insert status: " + insertStatus.toString());

            // The read-back is gated on ACCESS_FINE_LOCATION because the read request below
            // includes the location-track data type.
            boolean locationPermissionEnabled = false;
            if (PackageManager.PERMISSION_GRANTED ==
                    ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                locationPermissionEnabled = true;
            }

            if (locationPermissionEnabled) {

                // Repeats the key_times parsing from getFitnessSession, so the read window matches
                // the inserted session's start and end exactly.
                String keyTimes = workoutDataMap.getString("key_times");

                keyTimes = keyTimes.replace("[", "");
                keyTimes = keyTimes.replace("]", "");
                String[] keyTimesList = keyTimes.split("\\,");

                long endWorkoutTimestamp = workoutDataMap.getLong("timestamp");
                long startTimestamp = Long.parseLong(keyTimesList[0].trim());

                // The read asks for heart-rate, distance and location types and is limited to
                // sessions named SESSION_NAME within the workout span.
                SessionReadRequest readHrSumRequest = readFitnessSession(startTimestamp,
                        endWorkoutTimestamp);

                SessionReadResult sessionReadResult =
                        Fitness.SessionsApi.readSession(mGoogleApiClient,
                                readHrSumRequest).await(1, TimeUnit.MINUTES);

                // Each returned session and its data sets are passed to the dump helpers.
                for (Session session : sessionReadResult.getSessions()) {
                    // Process the session
                    dumpSession(session);

                    // Process the data sets for this session
                    List<DataSet> dataSets = sessionReadResult.getDataSet(session);
                    for (DataSet dataSet : dataSets) {
                        dumpDataSet(dataSet);
                    }
                }
            }
        }
    }

    /**
     * Turns the workout DataMap into a running session spanning the first key time to the workout
     * timestamp, attaching only those data sets that exist and have points.
     */
    private SessionInsertRequest getFitnessSession(DataMap workoutDataMap) {

        // An inout value of 0 marks an indoor treadmill run; it selects the treadmill activity and
        // suppresses the GPS-based location and distance sets.
        boolean isTreadmill = (workoutDataMap.getInt("inout") == 0);

        // key_times is stored as a bracketed comma list; for "[1000, 2000, 3000]", stripping
        // brackets and splitting on commas gives "1000" first, and after trim the start time is
        // 1000.
        String keyTimes = workoutDataMap.getString("key_times");

        keyTimes = keyTimes.replace("[", "");
        keyTimes = keyTimes.replace("]", "");
        String[] keyTimesList = keyTimes.split("\\,");

        long endWorkoutTimestamp = workoutDataMap.getLong("timestamp");
        long startTimestamp = Long.parseLong(keyTimesList[0].trim());

        // An end time equal to or before the start would give an empty or reversed session
        // interval, so null is returned and uploadWorkout aborts.
        if (endWorkoutTimestamp <= startTimestamp) {
            //return null insert request
            Log.e(TAG, "end time lesser than start time:" + startTimestamp + ","
                    + endWorkoutTimestamp);
            return null;
        }

        // Create the data sets
        DataSet hrDataset = getWorkoutHrPlots(workoutDataMap, startTimestamp, endWorkoutTimestamp);
        DataSet hrSummaryDataset = getWorkoutHrSummary(workoutDataMap, startTimestamp,
                endWorkoutTimestamp);

        DataSet locationDataset = null;
        DataSet distanceDataset = null;
        if (!isTreadmill) {
            locationDataset = getWorkoutLocationPlots(workoutDataMap, startTimestamp,
                    endWorkoutTimestamp);
            distanceDataset = getWorkoutDistancePlots(workoutDataMap, startTimestamp,
                    endWorkoutTimestamp);
        }

        // Create a session with metadata about the activity.
        Session session = new Session.Builder()
                .setName(SESSION_NAME)
                .setDescription(isTreadmill ? "motobody indoor running" : "motobody running")
                .setActivity(isTreadmill ? FitnessActivities.RUNNING_TREADMILL :
                        FitnessActivities.RUNNING)
                .setStartTime(startTimestamp, TimeUnit.MILLISECONDS)
                .setEndTime(endWorkoutTimestamp, TimeUnit.MILLISECONDS)
                .build();

        SessionInsertRequest.Builder insertRequestBuilder = new SessionInsertRequest.Builder()
                .setSession(session);


        // Adding only non-empty sets means a workout with no usable samples still inserts a bare
        // session carrying just its metadata.
        if (hrDataset != null && hrDataset.getDataPoints().size() > 0) {
            insertRequestBuilder.addDataSet(hrDataset);
        }

        if (hrSummaryDataset != null && hrSummaryDataset.getDataPoints().size() > 0) {
            insertRequestBuilder.addDataSet(hrSummaryDataset);
        }

        if (locationDataset != null && locationDataset.getDataPoints().size() > 0) {
            insertRequestBuilder.addDataSet(locationDataset);
        }

        if (distanceDataset != null && distanceDataset.getDataPoints().size() > 0) {
            insertRequestBuilder.addDataSet(distanceDataset);
        }

        return insertRequestBuilder.build();
    }

    /**
     * Converts cumulative distance samples of the form time|distance into distance-delta intervals
     * within the workout span, one point per increase.
     */
    private DataSet getWorkoutDistancePlots(DataMap workoutDataMap, long startTimestamp,
                                            long endWorkoutTimestamp) {
        DataSource distanceDataSource = new DataSource.Builder()
                .setAppPackageName(getPackageName())
                .setDataType(DataType.TYPE_DISTANCE_DELTA)
                .setName(SESSION_NAME + "- distance")
                .setType(DataSource.TYPE_DERIVED)
                .build();

        DataSet workoutDistanceDataset = new DataSet(distanceDataSource);

        String distancePlot = workoutDataMap.getString("plot_distance");
        String[] distPlotSplit = CommonUtils.getPlotValues(getApplicationContext(), distancePlot);
        // Running state for the deltas: the last accepted cumulative distance and the time the
        // next interval starts from, seeded by the first in-range sample.
        int prevDistance = 0;
        long prevTimestamp = 0;
        boolean isReadFirstTimestamp = false;
        for (String distWithTimeStamp : distPlotSplit) {

            //split distance with time stamp
            String[] distWithTime = distWithTimeStamp.split("\\|");
            long timeStamp;
            int distance;

            try {

                timeStamp = Long.parseLong(distWithTime[0]);
                distance = Integer.parseInt(distWithTime[1]);

                if (timeStamp < startTimestamp ||
                        timeStamp > endWorkoutTimestamp) {
                    continue;
                }

                if (!isReadFirstTimestamp) {
                    prevTimestamp = timeStamp;
                    isReadFirstTimestamp = true;
                }

                // Non-increasing distances are skipped without updating prevTimestamp, so the next
                // interval stretches back over the flat stretch and no zero or negative delta is
                // written.
                if ((distance - prevDistance) <= 0) {
                    continue;
                }

                // A sample with a higher distance but no later time cannot form an interval, so it
                // only advances the baseline.
                if (timeStamp <= prevTimestamp) {
                    prevDistance = distance;
                    prevTimestamp = timeStamp;
                    continue;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                continue;
            }

            DataPoint distDatapoint = workoutDistanceDataset.createDataPoint()
                    .setTimeInterval(prevTimestamp, timeStamp, TimeUnit.MILLISECONDS);

            distDatapoint.getValue(Field.FIELD_DISTANCE).setFloat(distance - prevDistance);

            workoutDistanceDataset.add(distDatapoint);

            prevDistance = distance;
            prevTimestamp = timeStamp;
        }

        if (workoutDistanceDataset != null) {
            dumpDataSet(workoutDistanceDataset);
        }
        return workoutDistanceDataset;
    }

    /**
     * Maps GPS plot entries of the form time|latitude|longitude into location-track points within
     * the workout span, with accuracy set to 0.
     */
    private DataSet getWorkoutLocationPlots(DataMap workoutDataMap, long startTimestamp,
                                            long endWorkoutTimestamp) {
        DataSource locationDataSource = new DataSource.Builder()
                .setAppPackageName(getPackageName())
                .setDataType(DataType.TYPE_LOCATION_TRACK)
                .setName(SESSION_NAME + "- location")
                .setType(DataSource.TYPE_RAW)
                .build();

        String locationPlot = workoutDataMap.getString("gps_points");
        String[] gpsPoints = CommonUtils.getPlotValues(getApplicationContext(), locationPlot);

        // Entries are read up to length - 1, so the final element of gpsPoints is not turned into
        // a point.
        DataSet workoutLocationDataset = DataSet.create(locationDataSource);

        for (int i = 0; i < gpsPoints.length - 1; i++) {
            String[] gpsPointAttributes = gpsPoints[i].split("\\|");
            // Parsing here is not wrapped in a try block, so a malformed entry throws out of the
            // method, unlike the heart-rate and distance parsers.
            long timeStamp = Long.parseLong(gpsPointAttributes[0]);

            if (timeStamp >= startTimestamp &&
                    timeStamp <= endWorkoutTimestamp) {

                DataPoint locationPoint = workoutLocationDataset.
                        createDataPoint().setTimestamp(timeStamp, TimeUnit.MILLISECONDS);
                locationPoint.getValue(Field.FIELD_LATITUDE).
                        setFloat(Float.parseFloat(gpsPointAttributes[1]));
                locationPoint.getValue(Field.FIELD_LONGITUDE).
                        setFloat(Float.parseFloat(gpsPointAttributes[2]));
                locationPoint.getValue(Field.FIELD_ACCURACY).
                        setFloat(0);

                workoutLocationDataset.add(locationPoint);
            }
        }

        if (workoutLocationDataset != null) {
            dumpDataSet(workoutLocationDataset);
        }
        return workoutLocationDataset;
    }

    /**
     * Turns time|bpm plot entries into one heart-rate point per in-range sample; entries that fail
     * to parse or fall outside the span are skipped silently.
     */
    private DataSet getWorkoutHrPlots(DataMap workoutDataMap, long startTimestamp,
                                      long endWorkoutTimestamp) {
        DataSource hrDataSource = new DataSource.Builder()
                .setAppPackageName(getPackageName())
                .setDataType(DataType.TYPE_HEART_RATE_BPM)
                .setName(SESSION_NAME + "- HR Plots")
                .setType(DataSource.TYPE_DERIVED)
                .build();


        DataSet hrDataSet = DataSet.create(hrDataSource);

        String heartRatePlot = workoutDataMap.getString("plot_hr");
        String[] hrPlotSplit = CommonUtils.getPlotValues(getApplicationContext(), heartRatePlot);

        for (String hrWithTimeStamp : hrPlotSplit) {

            //split hr with time stamp
            String[] hrWithTime = hrWithTimeStamp.split("\\|");
            long timeStamp;
            int hr;

            try {
                timeStamp = Long.parseLong(hrWithTime[0]);
                hr = Integer.parseInt(hrWithTime[1]);

                if (timeStamp < startTimestamp ||
                        timeStamp > endWorkoutTimestamp) {
                    continue;
                }

            } catch (Exception ex) {
                continue;
            }

            DataPoint hrDatapoint = hrDataSet.createDataPoint()
                    .setTimestamp(timeStamp, TimeUnit.MILLISECONDS);

            hrDatapoint.getValue(Field.FIELD_BPM).setFloat(hr);

            hrDataSet.add(hrDatapoint);
        }

        // An empty set is replaced with null, which getFitnessSession checks for before adding the
        // set to the request.
        if (hrDataSet.getDataPoints().isEmpty()) {
            hrDataSet = null;
        }

        return hrDataSet;
    }

    /**
     * Folds the in-range heart-rate samples into one summary point holding the average, maximum
     * and minimum over the interval from the first to the last accepted sample.
     */
    private DataSet getWorkoutHrSummary(DataMap workoutDataMap, long startWorkoutTimestamp,
                                        long endWorkoutTimestamp) {

        DataSource hrDataSource = new DataSource.Builder()
                .setAppPackageName(getPackageName())
                .setDataType(DataType.AGGREGATE_HEART_RATE_SUMMARY)
                .setName(SESSION_NAME + "- HR Summary")
                .setType(DataSource.TYPE_RAW)
                .build();

        // maxHr starts at 0, and any positive bpm replaces it; minHr is seeded from the first
        // accepted sample so a starting 0 cannot stay as the minimum.
        float minHr = 0;
        float maxHr = 0;
        float hrSum = 0;
        int count = 0;

        DataSet hrDataSet = DataSet.create(hrDataSource);

        String heartRatePlot = workoutDataMap.getString("plot_hr");
        String[] hrPlotSplit = CommonUtils.getPlotValues(getApplicationContext(), heartRatePlot);

        long startTimestamp = 0;
        long endTimestamp = 0;

        for (String hrWithTimeStamp : hrPlotSplit) {

            //split hr with time stamp
            String[] hrWithTime = hrWithTimeStamp.split("\\|");

            try {
                // Unlike getWorkoutHrPlots, both parts are trimmed before parsing, so entries with
                // spaces around the separator still count.
                long timeStamp = Long.parseLong(hrWithTime[0].trim());
                int hr = Integer.parseInt(hrWithTime[1].trim());

                if (timeStamp < startWorkoutTimestamp ||
                        timeStamp > endWorkoutTimestamp) {
                    continue;
                }

                if (count == 0) {
                    startTimestamp = timeStamp;
                    minHr = hr;
                }

                hrSum += hr;

                if (hr > maxHr) {
                    maxHr = hr;
                }

                if (hr < minHr) {
                    minHr = hr;
                }
                endTimestamp = timeStamp;
                count++;

            } catch (Exception ex) {
                Log.e(TAG, "Exception!!!");
                ex.printStackTrace();
                continue;
            }
        }

        // With samples 1000|80, 2000|100 and 3000|90 the point covers 1000 to 3000 with average
        // 270 / 3 = 90, max 100 and min 80; with one sample or none, end does not exceed start, no
        // point is added, and the empty set returned is dropped by getFitnessSession.
        if (endTimestamp > startTimestamp) {

            DataPoint hrSummaryDatapoint = hrDataSet.createDataPoint()
                    .setTimeInterval(startTimestamp, endTimestamp, TimeUnit.MILLISECONDS);

            hrSummaryDatapoint.getValue(Field.FIELD_AVERAGE).setFloat(hrSum / count);
            hrSummaryDatapoint.getValue(Field.FIELD_MAX).setFloat(maxHr);
            hrSummaryDatapoint.getValue(Field.FIELD_MIN).setFloat(minHr);

            hrDataSet.add(hrSummaryDatapoint);
        }

        return hrDataSet;
    }

    /**
     * Subscribes the account to step-count deltas through the Recording API, then lists the active
     * step subscriptions to the log.
     */
    private void enableStepsRecording() {
        Log.i(TAG, "Enabling recording of steps....");

        // To create a subscription, invoke the Recording API. As soon as the subscription is
        // active, fitness data will start recording.
        Status status = Fitness.RecordingApi.subscribe(mGoogleApiClient, DataType.TYPE_STEP_COUNT_DELTA)
                .await(1, TimeUnit.MINUTES);

        if (status.isSuccess()) {
            // SUCCESS_ALREADY_SUBSCRIBED still counts as success, so repeating this request does
            // no harm and only logs that a subscription already exists.
            if (status.getStatusCode() == FitnessStatusCodes.SUCCESS_ALREADY_SUBSCRIBED) {
                Log.i(TAG, "Existing subscription for steps detected.");
            } else {
                Log.i(TAG, "Successfully subscribed to steps!");
            }
        } else {
            Log.i(TAG, "There was a problem subscribing to steps.");
        }

        // List current subscriptions.
        ListSubscriptionsResult subscriptionResult =
                Fitness.RecordingApi.listSubscriptions(mGoogleApiClient, DataType.TYPE_STEP_COUNT_DELTA)
                        .await(1, TimeUnit.MINUTES);
        for (Subscription sc : subscriptionResult.getSubscriptions()) {
            DataType dt = sc.getDataType();
            Log.i(TAG, "Active subscription for data type: " + dt.getName());
        }
    }

    /**
     * Loads the row's timestamp and heart rate by id and inserts them as one point; returns true
     * only when the row exists and the insert succeeds.
     */
    private boolean uploadPassiveHr(long hrId) {
        // -1 is the default uploadData gets when the id extra is absent, so it is rejected before
        // querying the database.
        if (hrId == -1) {
            Log.e(TAG, "got invalid hr row id");
            return false;
        }

        boolean status = false;
        Database db = Database.getInstance(this);
        Cursor c = db.query("passive_data",
                new String[]{"timestamp",
                        "heart_rate"},
                "_id = " + hrId);

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // Columns are read by position, in the order given in the projection: index 0
                    // is timestamp and index 1 is heart_rate.
                    long ts = c.getLong(0);
                    int hr = c.getInt(1);

                    Status hrStatus = Fitness.HistoryApi.insertData(mGoogleApiClient,
                            getPassiveHrDataSet(hr, ts)).await(1, TimeUnit.MINUTES);
                    if (hrStatus.isSuccess()) {
                        status = true;
                        updateLastSyncTime();
                    } else {
                        Log.e(TAG, "Error in inserting passive hr");
                    }
                }
            } finally {
                // The cursor is closed in finally so it is released even when the insert call
                // throws.
                CommonUtils.closeQuietly(c);
            }
        }

        return status;
    }

    /**
     * Unlike the on-demand path, the point carries the stored sample time, so Fit records when the
     * reading was taken rather than when it was uploaded.
     */
    private DataSet getPassiveHrDataSet(int hr, long timeStamp) {

        DataSource hrDataSource = new DataSource.Builder()
                .setAppPackageName(this)
                .setDataType(DataType.TYPE_HEART_RATE_BPM)
                .setName(TAG + " - passive hr")
                .setType(DataSource.TYPE_RAW)
                .build();

        DataSet dataSet = DataSet.create(hrDataSource);

        DataPoint hrPoint = dataSet.createDataPoint()
                .setTimestamp(timeStamp, TimeUnit.MILLISECONDS);

        hrPoint.getValue(Field.FIELD_BPM).setFloat(hr);

        dataSet.add(hrPoint);

        dumpDataSet(dataSet);

        return dataSet;
    }

    /**
     * Disconnects only a connected client; the next intent builds a fresh client in
     * connectToGoogleFit anyway.
     */
    private void cleanupGoogleFit() {
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
    }

    /**
     * Stores wall-clock time after each successful insert, so a single request that inserts
     * several data sets can update it more than once.
     */
    private void updateLastSyncTime() {
        SettingsManager sm = SettingsManager.getInstance();
        sm.setGoogleFitLastUploadedTime(getApplicationContext(),
                System.currentTimeMillis());
    }

    /**
     * Create and return a {@link SessionReadRequest} for the workout session data in the
     * given time interval.
     */
    private SessionReadRequest readFitnessSession(long startTime, long endTime) {
        // The same time interval and session name used at insert time make the read return the
        // session just written.
        Log.i(TAG, "Reading History API results for session: " + SESSION_NAME);
        SessionReadRequest readRequest = new SessionReadRequest.Builder()
                .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                .read(DataType.AGGREGATE_HEART_RATE_SUMMARY)
                .read(DataType.TYPE_HEART_RATE_BPM)
                .read(DataType.TYPE_DISTANCE_DELTA)
                .read(DataType.TYPE_LOCATION_TRACK)
                .setSessionName(SESSION_NAME)
                .build();
        return readRequest;
    }

    /**
     * Has an empty body, so the calls in uploadWorkout pass the session in and nothing is done
     * with it.
     */
    private void dumpSession(Session session) {
    }

    /**
     * Has an empty body, so the calls in every upload path leave the data sets unchanged and
     * produce no output.
     */
    private void dumpDataSet(DataSet dataSet) {
    }
}
