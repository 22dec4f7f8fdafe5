/*
 * Shows the saved summary of one run, chosen by the integer id in the launching intent. A
 * background task loads the workout record, its laps, the stored personal bests, the chart points
 * and the heart-rate zone ranges. It then posts a runnable to the main thread that fills the
 * stats, bests, lap list and zone list and plots the chart, while the task itself goes on to parse
 * GPS points for outdoor runs. The route is stored in a static table keyed by its hash code and
 * drawn once both the parsed route and the asynchronously delivered GoogleMap exist, since drawMap
 * is reached from either path and returns until both are present. The chart type picked with the
 * radio buttons is saved in shared preferences and restored on the next launch.
 */
package com.motorola.omni;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.motorola.omni.analytics.CheckinManager;
import com.motorola.omni.charts.WorkoutChart;
import com.motorola.omni.charts.WorkoutGraphHelper;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.fitness.WorkOutSessionLaps;
import com.motorola.omni.common.fitness.WorkOutsDBObject;
import com.motorola.omni.common.fitness.WorkoutBest;
import com.motorola.omni.common.fitness.WorkoutBests;
import com.motorola.omni.common.fitness.WorkoutSessionTypedLap;
import com.motorola.omni.debug.WorkoutFeedbackActivity;
import com.motorola.omni.fitness.ClickOnlyView;
import com.motorola.omni.fitness.HRZoneClassifier;
import com.motorola.omni.fitness.HRZoneData;
import com.motorola.omni.fitness.HRZoneListAdapter;
import com.motorola.omni.fitness.LapListAdapter;
import com.motorola.omni.fitness.MapUtils;
import com.motorola.omni.fitness.WorkoutBestLayout;
import com.motorola.omni.fitness.WorkoutManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkOutSummaryActivity extends AppCompatActivity implements
        OnMapReadyCallback {

    private static final String LOGTAG = WorkOutSummaryActivity.class.getSimpleName();

    /**
     * Lets another screen look up a route by the key it was sent; the table is null until a
     * summary screen is created and again after one is destroyed.
     */
    public static HashMap<Integer, ArrayList<ArrayList<LatLng>>> getLatLngMap() {
        return sLatLngMap;
    }

    /**
     * Route as segments of points. Its hashCode is both the key in sLatLngMap and the extra sent
     * to the route screen, so replacing this list without storing it again breaks that lookup.
     */
    private ArrayList<ArrayList<LatLng>> mLatLngList;

    /**
     * Written on the worker thread in doInBackground and read on the main thread afterwards; the
     * menu handlers check it for null because the query may not have finished yet.
     */
    private WorkOutsDBObject mData = null;

    private ListAdapter mLapsAdapter;

    private HRZoneListAdapter mHRZAdapter;

    // Views
    private TextView mDurationView;

    private TextView mDistanceView;

    private TextView mDistanceMetricsView;

    private TextView mDurationHeaderView;

    private TextView mDistanceHeaderView;

    private TextView mDistMetricsHeaderView;

    private TextView mPaceHeaderView;

    private TextView mDateView;

    private TextView mTimeView;

    private TextView mTotalCalorieView, mCalMinView;

    private TextView mMaxHRView, mAvgHRView;

    private TextView mMaxPaceiew, mAvgPaceView;

    private WorkoutChart mChart;

    private GoogleMap mGoogleMap;
    private MapUtils.MapData mMapData;
    /**
     * Set only in onMapDataGenerated, after GPS parsing has finished; drawMap waits on it as well
     * as on the map itself.
     */
    private boolean mMapDataReady = false;
    /**
     * Shared by every instance: created in onCreate if absent, filled in onMapDataGenerated, and
     * set to null in onDestroy.
     */
    private static HashMap<Integer,ArrayList<ArrayList<LatLng>>> sLatLngMap;

    private WorkoutBestLayout mBestDistView, mBestDurationView, mBestPaceView, mBestHRView,
            mBestCalView;

    /**
     * Installs the toolbar as the action bar with an up arrow. On Lollipop and later it also adds
     * elevation and colours the status bar, and setStatusBarColor only takes effect once
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setTitle() {

        mToolbar.setBackground(getResources().getDrawable(R.color.workout_stats_header));
        mToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(mToolbar);
        // Read after setSupportActionBar so that it returns the action bar wrapping this toolbar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mToolbar.setElevation(5.0F);
            Window window = getWindow();
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.status_orange));
        }
    }

    // mInvisibleView is a view only for passing down click events to map
    private ClickOnlyView mInvisibleView;

    private ScrollView mScrollView;

    private List<HRZoneData> mHRZList = new ArrayList<HRZoneData>();

    private WorkoutGraphHelper mGraphHelper;

    private WorkoutGraphHelper.WorkoutGraphData mGraphData;

    private RadioGroup mGraphSelected;

    private RadioButton mPaceToggle, mHeartToggle, mCalToggle;

    /**
     * Graph type code, 1 calorie, 2 heart rate, 3 pace. It is passed to setGraphTitle and
     * WorkoutChart.plotGraph and persisted under "last_selected".
     */
    private int mLastSelected = 0;

    private TextView mGraphTitle;

    private RelativeLayout mMainLayout;

    private ListView mLapsListView, mHRZListView;

    private View mGraphLoadingView, mLapsHeader, mHRZHeader, mLapsNotFound, mZoneNotFound;

    private TextView mLapsTitle;

    private WorkOutSessionLaps mLaps;

    private HRZoneClassifier mZoneClassifier;

    private WorkoutBests mWorkoutBest;

    private MapView mMapView;

    private SharedPreferences mPrefs;

    private Toolbar mToolbar;

    /**
     * Intent extra holding the workout id; if the extra is absent, onCreate reads -1.
     */
    public static String WORK_OUT_ID = "WorkOutID";

    private SimpleDateFormat mDateFormat;

    private int mWorkOutId;

    /**
     * True when Utils reports a non-metric locale. It selects mile or km labels, the distance and
     * pace formatting, and the lap type.
     */
    private boolean bImperialUnit;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workouts_summary_view);
        mDateFormat = new SimpleDateFormat(
                getString(R.string.fitness_summary_date_display_fmt));
        mPrefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        mMapView = (MapView)findViewById(R.id.mapView);
        // MapView must receive the saved state in onCreate before getMapAsync; onMapReady then
        // arrives later on the main thread.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
        // Created lazily so that an instance started while another is alive reuses the same table.
        if(sLatLngMap == null)  {
            sLatLngMap = new HashMap<Integer, ArrayList<ArrayList<LatLng>>>();
        }
        mLapsListView = (ListView) findViewById(R.id.list);
        mHRZListView = (ListView) findViewById(R.id.hrzlist);
        mScrollView = (ScrollView) findViewById(R.id.mainScrollView);
        mWorkOutId = getIntent().getIntExtra(WORK_OUT_ID, -1);
        mGraphSelected = (RadioGroup) findViewById(R.id.graph_selected);
        mPaceToggle = (RadioButton) findViewById(R.id.pace_toggle);
        mHeartToggle = (RadioButton) findViewById(R.id.heart_toggle);
        mCalToggle = (RadioButton) findViewById(R.id.cal_toggle);
        mGraphTitle = (TextView) findViewById(R.id.graph_title);
        mMainLayout = (RelativeLayout) findViewById(R.id.graphLayout);
        mChart = new WorkoutChart(this);
        mDateView = (TextView) findViewById(R.id.workout_date);
        mTimeView = (TextView) findViewById(R.id.workout_time);

        mDurationHeaderView = (TextView) findViewById(R.id.workout_duration);

        mDistMetricsHeaderView = (TextView) findViewById(R.id.workout_distance_metrics);
        mDistanceHeaderView = (TextView) findViewById(R.id.workout_distance);
        mPaceHeaderView = (TextView) findViewById(R.id.workout_pace);

        mDurationView = (TextView) findViewById(R.id.duration_value);
        mDistanceView = (TextView) findViewById(R.id.distance_value);
        mDistanceMetricsView = (TextView) findViewById(R.id.distance_metrics);
        mTotalCalorieView = (TextView) findViewById(R.id.total_cal_value);
        mCalMinView = (TextView) findViewById(R.id.cal_min_value);

        mMaxHRView = (TextView) findViewById(R.id.max_hr_value);
        mAvgHRView = (TextView) findViewById(R.id.avg_hr_value);
        mMaxPaceiew = (TextView) findViewById(R.id.max_pace_value);
        mAvgPaceView = (TextView) findViewById(R.id.avg_pace_value);
        mBestDistView = (WorkoutBestLayout) findViewById(R.id.bestDistView);
        mBestDurationView = (WorkoutBestLayout) findViewById(R.id.bestDurationView);
        mBestPaceView = (WorkoutBestLayout) findViewById(R.id.bestPaceView);
        mBestHRView = (WorkoutBestLayout) findViewById(R.id.bestHRView);
        mBestCalView = (WorkoutBestLayout) findViewById(R.id.bestCalView);
        mLapsHeader = findViewById(R.id.laps_header);
        mLapsTitle = (TextView) findViewById(R.id.laps_title);
        mGraphLoadingView = findViewById(R.id.graph_loading);
        mHRZHeader = findViewById(R.id.hrz_header);
        mLapsNotFound = findViewById(R.id.no_lap_found);
        mZoneNotFound = findViewById(R.id.no_zone_found);
        mInvisibleView = (ClickOnlyView) findViewById(R.id.invisible_view);

        mDateView = (TextView) findViewById(R.id.workout_date);
        mTimeView = (TextView) findViewById(R.id.workout_time);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Maps the checked radio id to a type code, logs it, saves it and replots. An unknown id
        // keeps the previous code, so the same title and plot are simply repeated.
        final RadioGroup.OnCheckedChangeListener graphListener = new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.pace_toggle:
                        mLastSelected = 3;
                        CheckinManager.getInstance(WorkOutSummaryActivity.this).logViewTrendsStats(
                                "rn_gp_p", 1);
                        break;
                    case R.id.heart_toggle:
                        mLastSelected = 2;
                        CheckinManager.getInstance(WorkOutSummaryActivity.this).logViewTrendsStats(
                                "rn_gp_h", 1);
                        break;
                    case R.id.cal_toggle:
                        mLastSelected = 1;
                        CheckinManager.getInstance(WorkOutSummaryActivity.this).logViewTrendsStats(
                                "rn_gp_c", 1);
                        break;
                    default:
                        break;

                }

                setGraphTitle(mLastSelected);
                // apply writes asynchronously; the value is read back at the next onCreate with
                // pace (3) as the default.
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putInt("last_selected", mLastSelected);
                editor.apply();
                mChart.plotGraph(mLastSelected);
            }
        };
        //Show the last selected graph (1 = calorie, 2 = heart rate, 3 = pace)
        mLastSelected = mPrefs.getInt("last_selected", 3);
        // Runs before the listener is attached at setOnCheckedChangeListener below. A stored value
        // outside 1 to 3 leaves every toggle unchecked and the title empty.
        switch (mLastSelected) {
            case 1:
                mCalToggle.setChecked(true);
                break;
            case 3:
                mPaceToggle.setChecked(true);
                break;
            case 2:
                mHeartToggle.setChecked(true);
                break;
            default:
                mPaceToggle.setChecked(false);
                mHeartToggle.setChecked(false);
                mCalToggle.setChecked(false);
        }
        setGraphTitle(mLastSelected);
        mGraphSelected.setOnCheckedChangeListener(graphListener);
        // The classifier is a shared instance; the task sets the user's age on it before computing
        // the zone ranges.
        mZoneClassifier = HRZoneClassifier.getInstance();
        bImperialUnit = !Utils.isMetricSystem(this);
        // Started after all views are bound, because its main-thread runnable touches them.
        QueryWorkOutsTask queryTask = new QueryWorkOutsTask();
        queryTask.execute();
        setTitle();
    }

    /**
     * Uses the same codes as mLastSelected. Any other code clears the text and uses the pace
     * colour.
     */
    private void setGraphTitle(int type) {
        switch (type) {
            case 1:
                mGraphTitle.setText(R.string.calorie);
                mGraphTitle.setTextColor(getResources().getColor(R.color.graph_cal_selected));
                break;
            case 3:
                mGraphTitle.setText(R.string.pace);
                mGraphTitle.setTextColor(getResources().getColor(R.color.graph_pace_selected));
                break;
            case 2:
                mGraphTitle.setText(R.string.heart_rate);
                mGraphTitle.setTextColor(getResources().getColor(R.color.graph_heart_selected));
                break;
            default:
                mGraphTitle.setText("");
                mGraphTitle.setTextColor(getResources().getColor(R.color.graph_pace_selected));
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.workout_summary, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The feedback item stays visible only on debug builds with workout feedback enabled.
        SettingsManager sm = SettingsManager.getInstance();

        if (!CommonUtils.isDebugBuild() || !sm.isWorkoutFeedbackEnabled(this)) {
            menu.findItem(R.id.workout_feedback).setVisible(false);
        }
        return true;
    }

    /**
     * Feedback requires a loaded record with a positive timestamp. Delete is ignored until the
     * record has loaded; otherwise it removes the run, logs it, returns RESULT_OK to the caller
     * and closes. Every handled id returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.workout_feedback:
                if (mData != null && mData.timeStamp > 0) {
                    Intent intent = new Intent(this, WorkoutFeedbackActivity.class);
                    intent.putExtra("uid", mData.uuid);
                    intent.putExtra("time", mData.timeStamp);
                    startActivity(intent);
                }
                break;
            case R.id.delete_run:
                if (mData == null) {
                    break;
                }
                WorkoutManager.getInstance(this).deleteWorkout(mData);
                CheckinManager.getInstance(this).logRunDelete();
                Toast.makeText(this, R.string.workout_deleted, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onResume() {
        // MapView needs each lifecycle call of its host forwarded to it, here and in the callbacks
        // below.
        mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        // Drops the shared route table, so getLatLngMap returns null from here until another
        // summary screen is created.
        sLatLngMap = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * doInBackground loads and prepares data on a worker thread, posts the view updates to the
     * main thread, then parses GPS. onPostExecute runs on the main thread and hands the parsed
     * route to the map.
     */
    private class QueryWorkOutsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Database db = Database.getInstance(WorkOutSummaryActivity.this);
            // Marks the workout as visited before its record is read.
            CommonUtils.updatedVisited(db, mWorkOutId);
            mData = CommonUtils.getWorkOut(WorkOutSummaryActivity.this, db, mWorkOutId);
            // laps holds serialized lap data; a null or empty value leaves mLaps null, which
            // displayWorkoutData shows as "no laps".
            if (!TextUtils.isEmpty(mData.laps)) {
                mLaps = WorkOutSessionLaps.create(mData.laps);
            }

            // Obtain best
            mWorkoutBest = WorkoutManager.getInstance(getApplicationContext())
                    .readCurrentBestsStats();
            mGraphHelper = new WorkoutGraphHelper(WorkOutSummaryActivity.this, mData);
            mGraphData = mGraphHelper.generateGraphEntries();
            // Zone boundaries depend on age, so setAge must come before calculateZonesRange.
            mZoneClassifier.setAge(CommonUtils.getUserProfileFloat(
                    getApplicationContext(), "age"));
            mZoneClassifier.calculateZonesRange();
            // Views may only be touched on the main thread, so the UI work is posted there through
            // a handler bound to the main looper.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Update UI on main thread
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    displayWorkoutData();
                    mChart.setGraphData(mGraphData);
                    mChart.initGraph();
                    // The chart is added to the layout only after its data is set and initialised,
                    // then plotted with the restored type.
                    mMainLayout.addView(mChart);
                    mChart.plotGraph(mLastSelected);
                    mGraphLoadingView.setVisibility(View.GONE);
                }
            };
            // post returns immediately, so generateMapData runs on this worker thread while the
            // runnable waits for the main thread.
            mainHandler.post(myRunnable);
            generateMapData();
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread once GPS parsing has returned.
            onMapDataGenerated();
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Parses the summary JSON into totals, takes the first positive of the three distances, builds
     * the heart-rate zone list with percentages, and fills the headers, stats, bests, laps, zones
     * and toolbar title.
     */
    private void displayWorkoutData() {
        String summary = mData.summary;
        int totalCal = 0;
        int totalDistance = 0;
        int avgHR = 0;
        int avgPace = 0;
        int maxHR = 0;
        int maxPace = 0;
        JSONArray HRZDataArray = new JSONArray();
        try {
            // A missing distance reads as 0; getInt throws on any other missing key, which skips
            // every later read, so those values stay 0 and HRZData is not read.
            JSONObject obj = new JSONObject(summary);
            totalCal = obj.getInt("totalCalorie");
            // optInt yields 0 for a missing key, so the first positive value wins: calibrated 0,
            // GPS 5200 and sensor 5000 give 5200.
            int calibDistance = obj.optInt("calibratedDistance");
            int gpsDistance = obj.optInt("gpsDistance");
            int sensorDistance = obj.optInt("sensorDistance");
            if (calibDistance > 0) {
                totalDistance = calibDistance;
            } else if (gpsDistance > 0) {
                totalDistance = gpsDistance;
            } else {
                totalDistance = sensorDistance;
            }

            avgHR = obj.getInt("avgHR");
            avgPace = obj.getInt("avgPace");
            maxHR = obj.getInt("maxHR");
            maxPace = obj.getInt("maxPace");
            // Without HRZData the array stays empty and the zone loop below adds nothing.
            if (obj.has("HRZData")) {
                HRZDataArray = obj.getJSONArray("HRZData");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (HRZDataArray != null) {
            try {
                int totalDuration = 0;

                for (int i = 0; i < HRZDataArray.length(); i++) {
                    JSONObject dataObj = HRZDataArray.getJSONObject(i);
                    int zoneId = dataObj.getInt("zoneId");
                    // Entries with zone -1 are skipped and also left out of the total duration.
                    if (zoneId != -1) {
                        HRZoneData hrzData = new HRZoneData();

                        hrzData.setZoneId(dataObj.getInt("zoneId"));
                        hrzData.setDuration(dataObj.getLong("duration"));
                        hrzData.setAvgHR(dataObj.getInt("avgHR"));
                        totalDuration += hrzData.getDuration();
                        mHRZList.add(hrzData);
                    }
                }

                for (HRZoneData data : mHRZList) {
                    // The float cast avoids integer division: durations 300 and 900 give a total
                    // of 1200, and 300 / 1200f * 100 rounds to 25.
                    data.setDurationPercentage((Math.round(data.getDuration() / (float)totalDuration * 100)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // The record timestamp serves as the end time: it is the date shown and the second time of
        // the range.
        long endDate = mData.timeStamp;

        // keyTimes is a bracketed, comma separated list; the first entry is the start time
        String times = mData.keyTimes.substring(1, mData.keyTimes.length() - 1);

        // For example "[1000,2000]" becomes "1000,2000", and its first entry, 1000, is the start
        // time.
        long workoutStartTime = Long.parseLong(times.split(",")[0]);
        mDateView.setText(convertDateToString(endDate));

        // DateFormat.getTimeFormat follows the device's 12 or 24 hour setting.
        mTimeView.setText(getString(R.string.workout_date,
                DateFormat.getTimeFormat(this).format(workoutStartTime),
                DateFormat.getTimeFormat(this).format(endDate)));

        mDistanceHeaderView
                .setText(Utils.generateDistanceString(getApplicationContext(),
                        totalDistance, bImperialUnit));

        if (bImperialUnit) {
            mDistMetricsHeaderView.setText(getString(R.string.mi));
        } else {
            mDistMetricsHeaderView.setText(getString(R.string.km));
        }

        mDurationHeaderView.setText(Utils.generateDurationString(mData.duration,
                false, getApplicationContext()));

        mPaceHeaderView.setText(Utils.generatePaceString(avgPace, bImperialUnit));

        mDistanceView.setText(Utils.generateDistanceString(getApplicationContext(), totalDistance,
                bImperialUnit));

        if (bImperialUnit) {
            mDistanceMetricsView.setText(getString(R.string.mi));
        } else {
            mDistanceMetricsView.setText(getString(R.string.km));
        }

        mDurationView.setText(Utils.generateDurationString(mData.duration, false,
                getApplicationContext()));

        mAvgPaceView.setText(Utils.generatePaceString(avgPace, bImperialUnit));
        mMaxPaceiew.setText(Utils.generatePaceString(maxPace, bImperialUnit));
        // Zero shows the empty-data placeholder instead of a number, as with the heart-rate values
        // below.
        mTotalCalorieView
                .setText((totalCal > 0) ? Integer.toString(totalCal)
                        : getString(R.string.workout_empty_data));

        // An empty result from calsPerMin also shows the placeholder.
        String calsPerMin = Utils.calsPerMin(totalCal, mData.duration);
        mCalMinView
                .setText((TextUtils.isEmpty(calsPerMin)) ? getString(R.string.workout_empty_data)
                        : calsPerMin);

        mMaxHRView.setText((maxHR > 0) ? Integer.toString(maxHR)
                : getString(R.string.workout_empty_data));
        mAvgHRView.setText((avgHR > 0) ? Integer.toString(avgHR)
                : getString(R.string.workout_empty_data));

        // If no bests were read, the best views are left as they are.
        if (mWorkoutBest != null) {
            WorkoutBest bestDuration = mWorkoutBest.getWorkoutBest("bestDuration");
            WorkoutBest bestDist = mWorkoutBest.getWorkoutBest("bestDistance");
            WorkoutBest bestPace = mWorkoutBest.getWorkoutBest("bestPace");
            WorkoutBest bestHR = mWorkoutBest.getWorkoutBest("bestHR");
            WorkoutBest bestCAl = mWorkoutBest.getWorkoutBest("bestCalBurnt");

            mBestDistView.setBest(mData.timeStamp, totalDistance, bestDist);
            mBestDurationView.setBest(mData.timeStamp, mData.duration, bestDuration);
            // The pace and heart-rate bests are given this run's maximum values, not its averages.
            mBestPaceView.setBest(mData.timeStamp, maxPace, bestPace);
            mBestHRView.setBest(mData.timeStamp, maxHR, bestHR);
            mBestCalView.setBest(mData.timeStamp, totalCal, bestCAl);
        }

        // Lap type follows the unit: mile laps for imperial, km laps for metric.
        WorkoutSessionTypedLap.LapType currentlapType;
        if (bImperialUnit) {
            currentlapType = WorkoutSessionTypedLap.LapType.AUTO_MILE_LAP;
        } else {
            currentlapType = WorkoutSessionTypedLap.LapType.AUTO_KM_LAP;
        }

        // No lap data, a null lap list or an empty lap list for this type all show the "no laps"
        // message and hide the list.
        if (mLaps == null || mLaps.getCompletedLaps(currentlapType) == null
                || mLaps.getCompletedLaps(currentlapType).size() == 0) {
            mLapsNotFound.setVisibility(View.VISIBLE);
            mLapsHeader.setVisibility(View.GONE);
            mLapsListView.setVisibility(View.GONE);
        } else {
            mLapsNotFound.setVisibility(View.GONE);
            mLapsHeader.setVisibility(View.VISIBLE);
            mLapsListView.setVisibility(View.VISIBLE);
            mLapsAdapter = new LapListAdapter(this,
                    mLaps.getCompletedLaps(currentlapType),
                    mLaps.getMaxLap(currentlapType));
            mLapsListView.setAdapter(mLapsAdapter);
            // The list title string also depends on the unit.
            mLapsTitle.setText((bImperialUnit) ? R.string.workout_laps_no : R.string.km_title);
        }

        if (mHRZList == null || mHRZList.size() == 0) {
            mZoneNotFound.setVisibility(View.VISIBLE);
            mHRZHeader.setVisibility(View.GONE);
            mHRZListView.setVisibility(View.GONE);
        } else {
            mZoneNotFound.setVisibility(View.GONE);
            mHRZHeader.setVisibility(View.VISIBLE);
            mHRZListView.setVisibility(View.VISIBLE);
            mHRZAdapter = new HRZoneListAdapter(this, mHRZList);
            mHRZListView.setAdapter(mHRZAdapter);
        }
        // Returns to the top once the lists have been filled.
        mScrollView.smoothScrollTo(0, 0);

        // inout: 0 = indoor, 1 = outdoor
        if (mData.inout == 0) {
            mToolbar.setTitle(R.string.indoor_run);
        } else {
            mToolbar.setTitle(R.string.outdoor_run);
        }
    }

    /**
     * Formats epoch milliseconds with the date pattern loaded from resources in onCreate.
     */
    private String convertDateToString(long cal) {
        Date date = new Date(cal);
        return mDateFormat.format(date);
    }

    /**
     * Parses a route only for outdoor runs (inout 1) that have a record while the screen is alive;
     * otherwise it clears both route fields. An empty or null parse result leaves the fields
     * unchanged.
     */
    private void generateMapData() {
        if(this.isDestroyed() || mData == null || mData.inout != 1) {
            mLatLngList = null;
            mMapData = null;
            return;
        }
        ArrayList<ArrayList<LatLng>> list = MapUtils.parseGpsData(this, mData.gpsPoints);
        if(list !=null && list.size()>0) {
            mLatLngList = list;
            mMapData = MapUtils.generateMapData(this, list);
        }
    }

    /**
     * Does nothing once the screen is destroyed. Without a record it empties the shared table;
     * otherwise it stores the route, marks the data ready and tries to draw.
     */
    private void onMapDataGenerated() {
        if(this.isDestroyed())  {
            return;
        }
        if(mData == null) {
            sLatLngMap.clear();
            return;
        }
        if(mLatLngList!=null) {
            // ArrayList.hashCode depends on its contents, so two identical routes share one key.
            sLatLngMap.put(mLatLngList.hashCode(), mLatLngList);
        }
        // Marked ready even when no route was parsed; drawMap then returns because mMapData is
        // null.
        mMapDataReady = true;
        drawMap();
    }

    /**
     * Whichever of this callback and onMapDataGenerated comes second is the one whose drawMap call
     * actually draws.
     */
    @Override
    public void onMapReady(GoogleMap gMap) {
        if(gMap!=null) {
            mGoogleMap = gMap;
            drawMap();
        }
    }

    /**
     * Draws only when the data is ready, the map has arrived, and the map data has a start
     * coordinate; after drawing it shows an offline error if needed and wires the map clicks.
     */
    private void drawMap() {
        if(!mMapDataReady || mGoogleMap == null || mMapData == null || mMapData.startCoord == null) {
            return;
        }
        MapUtils.drawMap(this, mMapView, mGoogleMap, mInvisibleView, mMapData, false);

        final LinearLayout mapLoadErrorLayout = (LinearLayout) findViewById(R.id.mapLoadErrorLayout);
        // Show Map Network Error Message
        if (!MapUtils.isOnline(this)) {
            MapUtils.showMapLoadErrorMessage(mapLoadErrorLayout);
        }

        if (mInvisibleView != null) {
            // Clicks reach the map through the invisible overlay. Tapping the map opens the route
            // screen, and both error-area clicks open it only when no error is showing; the error
            // button otherwise hides the error.
            mInvisibleView.setClickCoordinateListener(new ClickOnlyView.ClickCoordinateListener() {
                @Override
                public void onMapviewClick() {
                    Intent intent = new Intent(WorkOutSummaryActivity.this, WorkOutSummaryRouteActivity.class);
                    // The route screen gets only this key and reads the list itself through
                    // getLatLngMap.
                    intent.putExtra("latLngListId", mLatLngList.hashCode());
                    startActivity(intent);

                    CheckinManager.getInstance(getApplicationContext()).updatePrefCount(
                                "rn_mp", 1);
                }

                @Override
                public void onErrorButtonClick() {
                    if (mapLoadErrorLayout.getVisibility() == View.GONE) {
                        // No error shown: open the map detail
                        onMapviewClick();
                    } else {
                        // Otherwise dismiss the error message
                        MapUtils.hideMapLoadErrorMessage(mapLoadErrorLayout);
                    }
                }

                @Override
                public void onErrorTextClick() {
                    if (mapLoadErrorLayout.getVisibility() == View.GONE) {
                        // Open the map detail only when no error is shown
                        onMapviewClick();
                    }
                }
            });
        }
    }
}
