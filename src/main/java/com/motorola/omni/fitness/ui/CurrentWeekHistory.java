/*
 * Shows the workouts recorded since the start of the current week in a scrolling list. onCreate
 * starts a background query; a nested AsyncTask reads workout summaries from the database, turns
 * each into a Workout with distance, pace and times, and on the main thread hands the list to a
 * HistoryAdapter. Tapping a row opens WorkoutSummaryActivity for that workout's database id and
 * records a checkin count.
 */
package com.motorola.omni.fitness.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.R;
import android.view.View;
import android.widget.TextView;

import com.motorola.omni.Database;
import com.motorola.omni.analytics.CheckinManager;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.fitness.WorkOutsDBObject;
import com.motorola.omni.common.fitness.Workout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentWeekHistory extends Activity implements HistoryAdapter.OnItemClickListener{

    private TextView mTitle;
    private RecyclerView mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_week_history);

        // Started before mList is assigned; this still works because onPostExecute is posted to
        // the main thread and cannot run until onCreate returns and the list view exists.
        QueryWorkOutsTask task = new QueryWorkOutsTask(getApplicationContext());
        task.execute();

        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText(R.string.workout_history_title);

        mList = (RecyclerView) findViewById(R.id.list);
        mList.setLayoutManager(new ScaledLinearLayoutManager(this));
        mList.setHasFixedSize(false);
    }

    @Override
    public void onClick(View view, int position, int dbId) {
        // Opens the summary for the tapped workout, identified by its database id rather than its
        // list position, with the history flag set, then adds one to the checkin preference count.
        Intent intent = new Intent(this, WorkoutSummaryActivity.class);
        intent.putExtra("dbId", dbId);
        intent.putExtra("history", true);
        startActivity(intent);
        CheckinManager.getInstance(this).updatePrefCount("rn_sm_hs", 1);
    }

    private class QueryWorkOutsTask extends AsyncTask<Void, Void, ArrayList<Workout>> {

        private Context mContext;

        public QueryWorkOutsTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<Workout> doInBackground(Void... voids) {
            // start of this week's Monday; if that lies in the future, use last week's
            Calendar c = Calendar.getInstance();
            // Moves the date within the calendar's current week according to the locale's first
            // day; where weeks start on Sunday, running on a Sunday lands on the following Monday,
            // which the check below pulls back seven days.
            c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            long startTime = CommonUtils.getStartOfDay(c, c.getTimeInMillis());
            if (startTime > System.currentTimeMillis()){
                c.add(Calendar.DAY_OF_YEAR, -7);
                startTime = CommonUtils.getStartOfDay(c, c.getTimeInMillis());
            }

            // Uses a strict greater-than on timestamp, so a record stamped exactly at the start of
            // Monday is left out; deleted rows are excluded too.
            String condition = "(timestamp > " + Long.toString(startTime) + " AND is_deleted = 0)";

            Database db = Database.getInstance(mContext);
            List<WorkOutsDBObject> dataList = CommonUtils.getWorkOutsSummary(mContext, db, condition, false, true);
            JSONObject jsonObject;

            ArrayList<Workout> workouts = new ArrayList<>();
            Workout workout;
            // pace is reset for each workout, so a summary without "avgPace" gives 0.
            int distance, pace = 0;
            long duration;

            for (int i = 0; i < dataList.size(); i++){
                workout = new Workout();
                duration = dataList.get(i).duration;
                int sensorDistance = 0, gpsDistance = 0, calibratedDistance = 0;
                pace = 0;

                try {
                    // Only the JSONObject constructor can throw here, since optInt returns 0 for
                    // missing or non-numeric keys; a malformed summary therefore leaves every
                    // distance and the pace at 0.
                    jsonObject = new JSONObject(dataList.get(i).summary);
                    sensorDistance = jsonObject.optInt("sensorDistance");
                    gpsDistance = jsonObject.optInt("gpsDistance");
                    calibratedDistance = jsonObject.optInt("calibratedDistance");
                    pace = jsonObject.optInt("avgPace");
                } catch (JSONException ignored){
                }

                // Prefers calibrated, then GPS, then sensor distance: calibrated 0, GPS 5000 and
                // sensor 4800 give 5000; all zero gives 0.
                if (calibratedDistance > 0) {
                    distance = calibratedDistance;
                } else if (gpsDistance > 0) {
                    distance = gpsDistance;
                } else {
                    distance = sensorDistance;
                }

                workout.setDuration(duration);
                workout.setDistance(distance);
                workout.setEndTime(dataList.get(i).timeStamp);
                workout.setPace(pace);
                // Strips the first and last characters, such as brackets, and takes the first
                // comma-separated entry as the start time: "[1000,2000]" gives 1000. keyTimes
                // needs at least two characters and a numeric first entry, or the parse throws on
                // the background thread.
                String keyTimes = dataList.get(i).keyTimes.substring(1, dataList.get(i).keyTimes.length() - 1);
                String startTimeArr[] = keyTimes.split(",");
                workout.setStartTime(Long.parseLong(startTimeArr[0]));
                workout.setWorkoutid(dataList.get(i).id);
                workout.setWorkoutType(dataList.get(i).inout);

                workouts.add(workout);
            }

            return workouts;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(ArrayList<Workout> result) {
            // Runs on the main thread, so attaching the adapter here is allowed; this activity is
            // passed as both the second and third arguments.
            HistoryAdapter adapter = new HistoryAdapter(result, CurrentWeekHistory.this,
                    CurrentWeekHistory.this);
            mList.setAdapter(adapter);
        }
    }
}
