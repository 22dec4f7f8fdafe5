/*
 * Shows live heart-rate and activity readings sent by a Wearable node as debug messages, next to a
 * strap heart rate received by system broadcast, and records the watch samples to a text log.
 * Wearable messages arrive through the message listener and are ignored unless the current intent
 * says a BLE device is paired. Accepted messages are handled on a background handler thread that
 * every instance of the activity shares. That thread turns each data message into a local
 * broadcast, which the inner receiver shows in the text views on the main thread. It also writes
 * one log row per raw sample straight to the open file. Start and stop messages open and close the
 * log, and a stop passes the finished file to feedback storage with the workout id from the
 * message.
 */
package com.motorola.omni.debug;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.motorola.omni.R;
import com.motorola.omni.common.Feedback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class HeartActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        MessageApi.MessageListener {

    private static final String TAG = HeartActivity.class.getSimpleName();
    private static final String ACTION_UPDATE_HR_DATA = TAG + ".UPDATE_HR_DATA";
    /**
     * Static so that one background thread is created per process and reused by later instances;
     * the thread is never quit here.
     */
    private static Looper sLooper;
    private GoogleApiClient mApiClient;
    /**
     * Posts onto the shared background looper; all reads and writes of mOutputStream, mFile and
     * mFileName go through it.
     */
    private Handler mHandler;
    private TextView mWatchHrText;
    private TextView mStrapHrText;
    private TextView mLedText;
    private TextView mRfText;
    private TextView mIcanText;
    private TextView mDcText;
    /**
     * The int and string pairs below hold the latest HRM_DATA values; only the string forms go
     * into the broadcast.
     */
    private String mStringHr;
    private int mIntHr;
    private int mDeviceHR;
    private String mStrStepFreq;
    private int mStepFreq;
    private String mStrSteps;
    private int mSteps;
    private String mStrDistance;
    private String mStrCalories;
    private String mStrSpeed;
    private int mDistance;
    private int mCalories;
    private int mSpeed;
    private String mStrStrideLength;
    private int mStrideLength;
    private FileOutputStream mOutputStream;
    private File mFile;
    private String mFileName;
    private TextView mStepRateText;
    /**
     * Smoothed step rate shown by the receiver, kept across messages so each update blends with
     * the previous one.
     */
    private float mWatchFreq;
    private MessageReceiver mMessageReceiver;
    /**
     * Start empty, then each HRM_DATA message replaces them with the lists from its DataMap.
     */
    private ArrayList<Integer> mRawChartList = new ArrayList<>();
    private ArrayList<Integer> mRawChartListCopy = new ArrayList<>();
    private ArrayList<Integer> mChartAccelXlist = new ArrayList<>();
    private ArrayList<Integer> mChartAccelYlist = new ArrayList<>();
    private ArrayList<Integer> mChartAccelZlist = new ArrayList<>();
    /**
     * Runs on the main thread for each of the four filtered actions and reads the same extra for
     * all of them.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions that carry no such extra give null here, which blanks the strap text and
            // resets mDeviceHR to 0.
            String hr = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
            mStrapHrText.setText(hr);
            int deviceHr = 0;
            if (hr != null) {
                try {
                    // Surrounding whitespace is trimmed first, so " 72 " parses as 72; text that
                    // still fails to parse leaves the value at 0.
                    deviceHr = Integer.parseInt(hr.trim());
                } catch (NumberFormatException ex) {
                    Log.w(TAG, "unexpected heart rate value");
                }
            }
            // Read later on the handler thread as the strap column of each log row, so every row
            // carries the most recent strap value.
            mDeviceHR = deviceHr;
        }
    };
    /**
     * Replaced by the raw list of each broadcast and used only to average it.
     */
    private ArrayList<Integer> mListenerList = new ArrayList<>();

    /**
     * Matches the action strings the strap broadcasts use; the receiver does not tell the actions
     * apart.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hrm_debug);
        // onConnected adds the message listener only after this asynchronous connect succeeds.
        mApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        mApiClient.connect();

        // keeps screen on while app in use
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mWatchHrText = (TextView)findViewById(R.id.textWatch);
        mStrapHrText = (TextView)findViewById(R.id.textStrap);
        mLedText = (TextView)findViewById(R.id.textLed);
        mRfText = (TextView)findViewById(R.id.textRF);
        mIcanText = (TextView)findViewById(R.id.textICan);
        mDcText = (TextView)findViewById(R.id.textDC);
        mStepRateText = (TextView)findViewById(R.id.textWatchSteps);
        // Must run before any message is handled, because handleDebugMessage posts to mHandler.
        createLooper();

        IntentFilter messageFilter = new IntentFilter(ACTION_UPDATE_HR_DATA);
        mMessageReceiver = new MessageReceiver();
        // Registered with the local manager, so only broadcasts sent in this process, such as the
        // one from handleDebugMessage, reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, messageFilter);

        // A plain context registration, matched by the unregisterReceiver call in onDestroy.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so that onMessageReceived checks the pairing flag of the
        // latest launch.
        setIntent(intent);
    }

    private void createLooper() {
        // Only the first call starts a thread; later instances wrap the same looper in a new
        // Handler.
        if (sLooper == null) {
            HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            sLooper = thread.getLooper();
        }
        mHandler = new Handler(sLooper);
    }

    public void goToBle(View view) {
        Intent intent = new Intent(this, DeviceScanActivity.class);
        // CLEAR_TASK is only honoured together with NEW_TASK, and it clears the task that will
        // hold the scan screen before that screen starts.
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Both receivers are removed before the client disconnects, so no new broadcast or message
        // is delivered after this point.
        unregisterReceiver(mGattUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        disconnectApiClient();
        // A log still open is closed after the messages before it; only a stop message, which
        // names the workout, registers a log.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Feedback.FileUtils.closeSilently(mOutputStream);
                mOutputStream = null;
            }
        });
        // The posted close can still run after super.onDestroy, because the shared thread outlives
        // this instance.
        super.onDestroy();
    }

    /**
     * The message listener is removed only while connected; the client is disconnected either way,
     * which also cancels a connection still in progress.
     */
    private void disconnectApiClient() {
        if (mApiClient != null) {
            if (mApiClient.isConnected()) {
                Wearable.MessageApi.removeListener(mApiClient, this);
            }
            mApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Until this point no messages are delivered, so data sent before the connection completes
        // is not seen.
        Wearable.MessageApi.addListener(mApiClient, this);
    }

    @Override
    public void onConnectionSuspended(int i) { }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) { }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // The payload is parsed before the pairing check, so a malformed payload fails even when
        // the message would be ignored.
        DataMap dataMap = DataMap.fromByteArray(messageEvent.getData());
        Intent intent = getIntent();
        // The flag defaults to false, so an intent without the extra drops every message.
        if (!intent.getBooleanExtra("extra-ble-paired", false)) {
            // no paired device so do nothing
            return;
        }
        // Messages on any other path are ignored.
        switch (messageEvent.getPath()) {
            case "/com.motorola.omni.common.Message/DebugInfoRequestResponse":
                handleDebugMessage(dataMap);
                break;
        }
    }

    /**
     * With true, any open log is closed and a new one is started; with false, a file is opened
     * only when none is open, so data that comes before a start message is still logged.
     */
    private void createLogFile(boolean hrmTurnedOn) {
        if (hrmTurnedOn && mOutputStream != null) {
            Feedback.FileUtils.closeSilently(mOutputStream);
            mOutputStream = null;
            mFile = null;
            mFileName = null;
        }
        if (mOutputStream == null) {
            try {
                // Named from the current epoch milliseconds, so each log gets a new file in the
                // app's private files directory.
                mFileName = System.currentTimeMillis() + "_debugHrmlog.txt";
                mFile = new File(getFilesDir(), mFileName);
                mOutputStream = new FileOutputStream(mFile);
                Log.v(TAG,"START:writing to file:" + mFileName);
            } catch (final IOException ex) {
                // The handler thread cannot show a Toast reliably, so the message is moved to the
                // UI thread; mOutputStream stays null and later rows are only logged to Logcat.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(HeartActivity.this,"Failed to create log file", Toast
                                .LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * All work is posted to the background handler so that file access runs off the main thread
     * and in message order.
     */
    private void handleDebugMessage(final DataMap dataMap) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Context context = HeartActivity.this;
                String key = dataMap.getString("com.motorola.omni.common.Key.DebugInfoId");
                // A DataMap without this key gives null, and a switch on a null String throws.
                switch (key) {
                    case "START_HRM_LOG": {
                        createLogFile(true);
                        break;
                    }
                    case "HRM_DATA": {
                        // Opens a log only when none is open.
                        createLogFile(false);
                        mIntHr = dataMap.getInt("watchHr");
                        mStringHr = String.valueOf(mIntHr);
                        mStepFreq = dataMap.getInt("stepFrequency");
                        mStrStepFreq = String.valueOf(mStepFreq);
                        mSteps = dataMap.getInt("steps");
                        mStrSteps = String.valueOf(mSteps);
                        mDistance = dataMap.getInt("distance");
                        mStrDistance = String.valueOf(mDistance);
                        mCalories = dataMap.getInt("calories");
                        mStrCalories = String.valueOf(mCalories);
                        mSpeed = dataMap.getInt("speed");
                        mStrSpeed = String.valueOf(mSpeed);
                        mStrideLength = dataMap.getInt("strideLength");
                        mStrStrideLength = String.valueOf(mStrideLength);
                        // These lists are passed on unchanged; writeToFile indexes all five with
                        // the index of the first, so the others must be at least as long.
                        mRawChartList = dataMap.getIntegerArrayList("watchRaw");
                        mRawChartListCopy = dataMap.getIntegerArrayList("watchRawTwo");
                        mChartAccelXlist = dataMap.getIntegerArrayList("valueX");
                        mChartAccelYlist = dataMap.getIntegerArrayList("valueY");
                        mChartAccelZlist = dataMap.getIntegerArrayList("valueZ");
                        String ledVal = String.valueOf(dataMap.getInt("ledValue"));
                        String rfVal = String.valueOf(dataMap.getInt("rfValue"));
                        String icanVal = String.valueOf(dataMap.getInt("icanValue"));

                        // Only string extras and integer lists are sent; the receiver parses
                        // numbers back from the strings.
                        Intent intent = new Intent();
                        intent.setAction(ACTION_UPDATE_HR_DATA);
                        intent.putExtra("watchHr", mStringHr);
                        intent.putIntegerArrayListExtra("watchRaw", mRawChartList);
                        intent.putIntegerArrayListExtra("watchRawTwo", mRawChartListCopy);
                        intent.putIntegerArrayListExtra("valueX", mChartAccelXlist);
                        intent.putIntegerArrayListExtra("valueY", mChartAccelYlist);
                        intent.putIntegerArrayListExtra("valueZ", mChartAccelZlist);
                        intent.putExtra("stepFrequency", mStrStepFreq);
                        intent.putExtra("ledValue", ledVal);
                        intent.putExtra("rfValue", rfVal);
                        intent.putExtra("icanValue", icanVal);
                        intent.putExtra("steps", mStrSteps);
                        intent.putExtra("distance", mStrDistance);
                        intent.putExtra("calories", mStrCalories);
                        intent.putExtra("speed", mStrSpeed);
                        intent.putExtra("strideLength", mStrStrideLength);
                        // Delivery through the local manager is asynchronous, so the views update
                        // later on the main thread.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                        // Called directly on this handler thread, not through the receiver, so the
                        // row is written before the next posted message runs.
                        mMessageReceiver.writeToFile(intent);
                        break;
                    }
                    case "STOP_HRM_LOG": {
                        // A stop with no open log does nothing and registers no entry.
                        if (mOutputStream != null) {
                            Log.v(TAG,"STOP:writing to file:" + mFileName);
                            Feedback.FileUtils.closeSilently(mOutputStream);
                            mOutputStream = null;
                            // The workout id is taken from the stop message itself and recorded
                            // with the file's name and absolute path.
                            String uuid = dataMap.getString("uuid");

                            DebugHrmLog hrmLog = new DebugHrmLog();
                            hrmLog.fileName = mFileName;
                            hrmLog.workoutUid = uuid;
                            hrmLog.logPath = mFile.getAbsolutePath();

                            FeedbackStorage feedbackStorage = FeedbackStorage.getInstance(context);
                            feedbackStorage.addHrmLog(hrmLog);

                            // Cleared only after the entry is built, because the entry reads both
                            // of them.
                            mFileName = null;
                            mFile = null;
                        }
                        break;
                    }
                }
            }
        });
    }

    /**
     * Its onReceive updates the views, while writeToFile is only called from the handler thread.
     */
    public class MessageReceiver extends BroadcastReceiver {

        /**
         * Builds one comma-separated row per raw sample and appends all rows to the open log in a
         * single write.
         */
        public void writeToFile(Intent intent) {
            String watchHr = intent.getStringExtra("watchHr");
            String strWatchSteps = intent.getStringExtra("steps");
            String strWatchDistance = intent.getStringExtra("distance");
            String strWatchStrLength = intent.getStringExtra("strideLength");
            String strWatchFreq = intent.getStringExtra("stepFrequency");
            ArrayList<Integer> listener = intent.getIntegerArrayListExtra("watchRaw");
            ArrayList<Integer> listenerCopy = intent.getIntegerArrayListExtra("watchRawTwo");
            ArrayList<Integer> listenerAccelXaxis = intent.getIntegerArrayListExtra("valueX");
            ArrayList<Integer> listenerAccelYaxis = intent.getIntegerArrayListExtra("valueY");
            ArrayList<Integer> listenerAccelZaxis = intent.getIntegerArrayListExtra("valueZ");

            String line = "";
            int watchHeartRate = 0;
            // A missing heart rate is logged as 0, but the distance, frequency and stride strings
            // are parsed without such a check.
            if (watchHr != null) { watchHeartRate = Integer.valueOf(watchHr); }
            int strapHeartRate = mDeviceHR;
            // Gives two decimals, for example "1000" becomes 1000 × 0.000621371 = 0.621371,
            // formatted as "0.62".
            String watchDistance = String.format("%.02f", (Float.valueOf(strWatchDistance)) *
                    0.000621371);

            // Every row shares the message's scalar values and differs only in its sample values
            // and the time at which it was formatted.
            for (int i = 0; i < listener.size(); i++) {
                line += "sensor_log, " + Timestamp.getCurrentTime() + ", " +
                        listener.get(i) + ", " + listenerCopy.get(i) + ", " + listenerAccelXaxis
                        .get(i) + ", " + listenerAccelYaxis.get(i) + ", " + listenerAccelZaxis
                        .get(i) + ", " + watchHeartRate + ", " + strapHeartRate + ", "
                        + Integer.valueOf(strWatchFreq) + ", " + strWatchSteps + ", " + watchDistance + ", "
                        + Integer.valueOf(strWatchStrLength) +
                        "\n";
            }
            try {
                Log.v(TAG, line);
                // Without an open stream the rows still reach Logcat but no file.
                if (mOutputStream != null) {
                    mOutputStream.write(line.getBytes());
                }
            } catch (IOException ex) {
                Log.e(TAG, "failed to write to mFile");
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String watchHr = intent.getStringExtra("watchHr");
            mWatchHrText.setText(watchHr);
            String strWatchSteps = intent.getStringExtra("steps");
            TextView mTextSteps = (TextView) findViewById(R.id.textSteps);
            mTextSteps.setText(strWatchSteps);
            String strWatchDistance = intent.getStringExtra("distance");
            // Same scaling as in writeToFile, for example "1000" is shown as "0.62".
            String watchDistance = String.format("%.02f", (Float.valueOf(strWatchDistance)) *
                    0.000621371);
            TextView mTextDistance = (TextView) findViewById(R.id.textDistance);
            mTextDistance.setText(watchDistance);
            String watchCal = intent.getStringExtra("calories");
            TextView mTextCal = (TextView) findViewById(R.id.textCal);
            mTextCal.setText(watchCal);
            String strWatchSpeed = intent.getStringExtra("speed");
            // For example, "100" becomes 100 × 0.0223693629 = 2.23693629, shown as "2.24".
            String watchSpeed = String.format("%.02f", (Float.valueOf(strWatchSpeed)) *
                    0.0223693629);
            TextView mTextSpeed = (TextView) findViewById(R.id.textSpeed);
            mTextSpeed.setText(watchSpeed);
            String strWatchFreq = intent.getStringExtra("stepFrequency");
            // Shows the smoothed value from the previous message, so the display trails the update
            // below by one broadcast.
            mStepRateText.setText("" + ((int)(mWatchFreq)));
            if (strWatchFreq != null) {
                // Keeps 80% of the old value and adds 20% of the new value divided by 100 and
                // multiplied by 60, for example from 0 with "150" the result is 18, and a second
                // "150" gives 0.8 × 18 + 18 = 32.4.
                mWatchFreq = (mWatchFreq * 0.8f) + (0.2f * Float.valueOf(strWatchFreq) / 100 * 60);
            } else {
                mWatchFreq = 0f;
            }
            String rf = intent.getStringExtra("rfValue");
            String ican = intent.getStringExtra("icanValue");
            String led = intent.getStringExtra("ledValue");
            mLedText.setText(led);
            mRfText.setText(rf);
            mIcanText.setText(ican);
            mListenerList = intent.getIntegerArrayListExtra("watchRaw");
            long total = 0;
            for (int i = 0; i < mListenerList.size(); i++) {
                total += mListenerList.get(i);
            }
            int avg = 0;
            if (mListenerList.size() > 0) {
                // The cast applies to the sum before the division, for example samples 100000 and
                // 120000 give 220000 / 2 = 110000, then 110000 / 1000 = 110.
                int mInt = (int) total / mListenerList.size();
                avg = mInt / 1000;
            }
            // An empty sample list shows 0.
            mDcText.setText(" " + avg);
        }

    }
}
