/*
 * Test screen that generates a fake workout of a typed length and inserts it into the workouts
 * table. A click checks the minutes field, packs it with the two radio choices into Args and
 * starts CompressTask. The task shows a blocking progress dialog, generates and stores the record
 * off the UI thread, then puts the insert result or the error text in the status view.
 */
package com.motorola.omni.debug;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.omni.Database;
import com.motorola.omni.R;
import com.motorola.omni.Utils;
import com.motorola.omni.common.fitness.WorkOutsDBObject;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;

public class WorkoutTestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workout_test);

        // Defaults are monotonic and outdoor, so an untouched form gives a GPS track that moves
        // toward its base point.
        RadioButton monotonic = (RadioButton) findViewById(R.id.monotonic);
        monotonic.setChecked(true);
        // final copies let the click listener read each radio's state at click time.
        final RadioButton monotonicButton = monotonic;

        RadioButton outdoor = (RadioButton) findViewById(R.id.outdoor);
        outdoor.setChecked(true);
        final RadioButton outdoorButton = outdoor;

        Button send = (Button) findViewById(R.id.compute);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText input = (EditText) findViewById(R.id.minutes);
                // Empty or non-integer text shows a toast and starts nothing, so the 60 default is
                // always replaced or never used.
                String val = input.getText().toString();
                int mins = 60;
                boolean err = false;
                if (!TextUtils.isEmpty(val)) {
                    try {
                        mins = Integer.parseInt(val);
                    } catch (NumberFormatException e) {
                        err = true;
                    }
                } else err = true;

                if (err)
                    Toast.makeText(WorkoutTestActivity.this, "Enter a valid duration", Toast.LENGTH_SHORT).show();
                else {
                    Args args = new Args();
                    args.minutes = mins;
                    // random is the opposite of the monotonic choice; outdoor becomes the 1 or 0
                    // that the generator checks before adding GPS points.
                    args.random = !monotonicButton.isChecked();
                    args.outdoor = outdoorButton.isChecked() ? 1 : 0;

                    // A new task is made on each click because an AsyncTask instance can run only
                    // once.
                    new CompressTask().execute(args);
                }
            }
        });
    }

    /** Store a test workout in the database. Empty optional fields are left unset. */
    private String storeWorkout(WorkOutsDBObject obj) throws IOException {
        // Required columns are always put; optional text columns only when non-empty, and
        // key_times whenever non-null. Any failure is rethrown as IOException so doInBackground
        // reports it as text.
        Database db = Database.getInstance(getApplicationContext());
        try {
            ContentValues cv = new ContentValues();
            cv.put("type", obj.type);
            cv.put("goal_type", obj.goalType);
            cv.put("goal_value", obj.goalValue);
            cv.put("inout", obj.inout);
            cv.put("is_favorite", obj.isFvrt);
            cv.put("goal_met", obj.goalMet);
            cv.put("timestamp", obj.timeStamp);
            cv.put("duration", obj.duration);
            cv.put("lap_length", obj.lapLength);
            cv.put("summary", obj.summary);
            cv.put("device_id",  Utils.getDeviceId());
            if (obj.keyTimes != null) cv.put("key_times", obj.keyTimes);
            if (!TextUtils.isEmpty(obj.laps)) cv.put("laps", obj.laps);
            if (!TextUtils.isEmpty(obj.plotHR)) cv.put("plot_hr", obj.plotHR);
            if (!TextUtils.isEmpty(obj.plotCals)) cv.put("plot_cal", obj.plotCals);
            if (!TextUtils.isEmpty(obj.plotSteps)) cv.put("plot_steps", obj.plotSteps);
            if (!TextUtils.isEmpty(obj.plotPace)) cv.put("plot_pace", obj.plotPace);
            if (!TextUtils.isEmpty(obj.plotDistance)) cv.put("plot_distance", obj.plotDistance);
            if (!TextUtils.isEmpty(obj.gpsPoints)) cv.put("gps_points", obj.gpsPoints);
            // generate a UUID for this workout
            // deviceId is the high 64 bits, the current time is the low 64 bits
            cv.put("uuid", new UUID(Utils.getDeviceId(), System.currentTimeMillis()).toString());
            // The value insert returns is shown to the user as the stored id.
            long inserted = db.insert("workouts", cv);
            return "Stored workout with id:" + inserted;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
    /**
     * doInBackground runs on a worker thread; onPreExecute and onPostExecute run on the UI thread
     * to show and dismiss the dialog.
     */
    private class CompressTask extends AsyncTask<Args, Void, String> {

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and cannot be cancelled, so the screen waits until
            // onPostExecute dismisses it.
            dialog = ProgressDialog.show(WorkoutTestActivity.this, "Computing...", "Generating...", true, false);
        }

        @Override
        protected String doInBackground(Args... args) {
            // Only the first Args is read; the click handler always passes exactly one.
            Args a = args[0];
            WorkoutGenerator generator = new WorkoutGenerator(a.minutes, a.random, a.outdoor);
            String result;
            try {
                WorkOutsDBObject obj = generator.generateWorkout();
                result = storeWorkout(obj);
            } catch (IOException | JSONException e) {
                result = "Exception encountered:" + e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // report back when done
            dialog.dismiss();
            TextView tv = (TextView) findViewById(R.id.status);
            tv.setText(result);
        }
    }

    /**
     * Form values read on the UI thread and handed to the task.
     */
    private static class Args {
        public int minutes;
        public boolean random;
        public int outdoor;
    }
}
