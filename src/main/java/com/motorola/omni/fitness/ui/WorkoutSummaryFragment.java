/*
 * Shows the summary of one workout (duration, distance, pace, heart rate, calories), with lap
 * splits and heart-rate zones in two RecyclerView lists. onCreateView reads the history flag from
 * the hosting WorkoutSummaryActivity, then initView fills the screen in one of two ways. For a
 * live workout it takes the current session from WorkoutManager and fills the views at once. For a
 * history entry it loads a stored session on an AsyncTask and fills them in onPostExecute. For an
 * outdoor live run the user can correct the distance in WorkoutEditValueActivity; onStop then
 * passes the corrected session to WorkoutManager and logs the deviation through CheckinManager.
 */
package com.motorola.omni.fitness.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.omni.R;
import com.motorola.omni.SettingsManager;
import com.motorola.omni.analytics.CheckinManager;
import com.motorola.omni.common.fitness.WorkOutSessionLap;
import com.motorola.omni.common.fitness.Workout;
import com.motorola.omni.common.fitness.WorkoutSessionTypedLap;
import com.motorola.omni.fitness.WorkoutManager;
import com.motorola.omni.fitness.WorkoutSession;
import com.motorola.omni.fitness.WorkoutSessionUtils;
import com.motorola.omni.fitness.model.HRZoneData;
import com.motorola.omni.fitness.model.WorkoutCheckinRunCalibration;

import java.util.ArrayList;
import java.util.List;

public class WorkoutSummaryFragment extends Fragment{

    private static final String LOGTAG = WorkoutSummaryFragment.class.getSimpleName();
    /**
     * Session being shown, set by initView for a live workout or by fetchData on a background
     * thread for history; refreshUi, fetchWorkoutDistance and the calibration code all read it.
     */
    private WorkoutSession mSession;
    private TextView mDurationView;
    private TextView mDistanceView;
    private TextView mAvgPaceView;
    private TextView mMaxPaceiew;
    private TextView mAvgHRView;
    private TextView mMaxHRView;
    private TextView mTotalCalorieView;
    private TextView mCalMinView;
    private RelativeLayout mDoneButton;
    /**
     * Both ids fall back to -1 when the intent lacks the extra; only the one matching mHistoryFlag
     * is read.
     */
    private int mSessionId;
    private int mWorkoutId;

    private LinearLayout mCalibrateIcon;
    private FrameLayout mCalibrateView;
    /**
     * True between an ACTION_DOWN seen by the calibration touch listener and the UP or CANCEL that
     * ends it; only then does an UP count as a click.
     */
    private boolean mHandlingDown;
    /**
     * Set when the user changes the distance (or, for location 1, when the session has a GPS-only
     * distance); onStop consumes and clears it.
     */
    private boolean mCalibrationPending = false;
    private TextView mDistTypeView;
    private RecyclerView mLapsList;
    private RecyclerView mHRZoneList;
    private LapListEntryAdapter mAdapter;
    private HRZListEntryAdapter mHRAdapter;
    private LinearLayout mHRZLayout;
    private WorkoutSummaryActivity mWorkoutSummaryAcitvity;
    /**
     * Chooses the data source: false means the current live session, true means a stored workout
     * looked up by its database id.
     */
    private boolean mHistoryFlag;
    /**
     * Check-in record that collects whether the editor was launched, whether a value was accepted,
     * and the deviation; it is sent from onStop.
     */
    private WorkoutCheckinRunCalibration mRunCalibrated;
    /**
     * Derived from the metric setting in initView; it must be set before refreshUi because
     * distance, pace, unit label, lap type and lap threshold depend on it.
     */
    private boolean bImperialUnit;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // The cast ties this fragment to WorkoutSummaryActivity; any other host throws
        // ClassCastException here.
        mWorkoutSummaryAcitvity = (WorkoutSummaryActivity)getActivity();
        mHistoryFlag = mWorkoutSummaryAcitvity.getHistoryFlag();
        View view = inflater.inflate(R.layout.workout_summary_fragment, container, false);
        initView(view);
        return view;
    }

    /**
     * Reads the id extra, binds every view, sets up both lists, then loads data. The live path
     * loads synchronously; the history path loads in UpdateUI, so the views are filled later.
     */
    public void initView(View view){
        mRunCalibrated = new WorkoutCheckinRunCalibration();
        if (!mHistoryFlag) {
            mSessionId = getActivity().getIntent().getIntExtra(
                    "workout_session_id", -1);
        } else {
            mWorkoutId = getActivity().getIntent().getIntExtra(
                    "dbId", -1);
        }
        mDurationView = (TextView) view.findViewById(R.id.summary_done_view_workout_time);
        mDistanceView = (TextView) view.findViewById(R.id.distance_value);
        mTotalCalorieView = (TextView) view.findViewById(R.id.total_calories_view_id);
        mCalMinView = (TextView) view.findViewById(R.id.cal_min_view_id);
        mMaxHRView = (TextView) view.findViewById(R.id.HR_max_view_id);
        mAvgHRView = (TextView) view.findViewById(R.id.HR_avg_view_id);
        mMaxPaceiew = (TextView) view.findViewById(R.id.pace_max_view_id);
        mAvgPaceView = (TextView) view.findViewById(R.id.pace_avg_view_id);
        mDoneButton = (RelativeLayout) view.findViewById(R.id.done);
        mCalibrateIcon = (LinearLayout) view.findViewById(R.id.calibration_view_icon);
        mCalibrateView = (FrameLayout) view.findViewById(R.id.calibration_view);
        mDistTypeView = (TextView) view.findViewById(R.id.distance_type);
        mLapsList = (RecyclerView) view.findViewById(R.id.workout_session_lap_view_list);
        mHRZLayout = (LinearLayout) view.findViewById(R.id.hrz_view);
        mHRZoneList = (RecyclerView) view.findViewById(R.id.hrz_list);

		mLapsList.setLayoutManager(new ScaledLinearLayoutManager(getActivity()));
        mLapsList.setHasFixedSize(false);
        mLapsList.setOnClickListener(null);

		mHRZoneList.setLayoutManager(new ScaledLinearLayoutManager(getActivity()));
        mHRZoneList.setHasFixedSize(false);
        mHRZoneList.setOnClickListener(null);

        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitApp(v);
            }
        });
        // Computed before either load path so that refreshUi, which may run immediately below,
        // already sees the unit choice.
        bImperialUnit = !SettingsManager.getInstance().isMetricSystem(getActivity());
        if (!mHistoryFlag) {
            mSession = WorkoutManager.getInstance(getActivity()).getCurrentWorkoutSession();
            refreshUi(mSession);
        } else {
            // History entries cannot be calibrated, and initCalibrationView does nothing when
            // mHistoryFlag is true, so the icon is hidden here.
            mCalibrateIcon.setVisibility(View.GONE);
            UpdateUI updateUI = new UpdateUI(mWorkoutId);
            updateUI.execute();
        }
        // For a live workout this repeats the call already made at the end of refreshUi; setting
        // the listeners again simply replaces the earlier ones.
        initCalibrationView();
        mHandlingDown = false;
        // Adds 1 to the "rn_sm" usage counter each time the view is built, including on
        // recreation.
        CheckinManager.getInstance(getActivity()).updatePrefCount(
                "rn_sm", 1);
    }

    /**
     * Decides whether the distance block can be calibrated. That needs a live session, calibration
     * to be available, outdoor location 0 and a positive distance. In every other case the icon is
     * hidden, so no listener is attached.
     */
    private void initCalibrationView() {
        if (!mHistoryFlag) {
            if ((mSession != null) && WorkoutSessionUtils.isCalibrationAvailable(getActivity())) {
                // location 0: outdoor run, distance can be calibrated by the user
                if (mSession.getSettings().getLocation() == 0) {
                    // Uses the calibrated distance if one exists, so a run already corrected stays
                    // editable; a zero distance leaves nothing to scale.
                    if (fetchWorkoutDistance() > 0) {
                        mCalibrateIcon.setVisibility(View.VISIBLE);
                        mCalibrateView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startEditorActivity(false);
                            }
                        });
                        // Returning true consumes every event, so the click listener above runs
                        // only through performClick here. A press shows the highlight colours, and
                        // UP or CANCEL restores them. The click fires only on an UP whose DOWN
                        // this listener saw; a cancelled gesture never clicks.
                        mCalibrateView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                boolean bHandleClick = false;
                                boolean bExit = false;
                                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                                    mHandlingDown = true;
                                    mDistanceView.setTextColor(getResources().getColor(R.color.summary_accent));
                                    mDistTypeView.setTextColor(getResources().getColor(R.color.summary_accent));
                                    mCalibrateView.setBackgroundColor(getResources().getColor(R.color.summary_accent_pressed));
                                } else if ((event.getActionMasked() == MotionEvent.ACTION_UP)) {
                                    bExit = true;
                                } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                                    bExit = true;
                                    mHandlingDown = false;
                                }
                                if(bExit) {
                                    mDistanceView.setTextColor(getResources().getColor(R.color.summary_text));
                                    mDistTypeView.setTextColor(getResources().getColor(R.color.summary_text));
                                    mCalibrateView.setBackgroundColor(getResources().getColor(R.color.summary_accent));
                                    if (mHandlingDown) {
                                        bHandleClick = true;
                                    }
                                    mHandlingDown = false;
                                }
                                if (bHandleClick) {
                                    mCalibrateView.performClick();
                                }

                                return true;
                            }
                        });
                    } else {
                        mCalibrateIcon.setVisibility(View.GONE);
                    }
                } else if (mSession.getSettings().getLocation() == 1){
                    if (mSession.getGpsOnlyDistance() != 0)
                        mCalibrationPending = true;
                    mCalibrateIcon.setVisibility(View.GONE);
                }
            } else {
                mCalibrateIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both branches mark the editor as launched. The info-only variant uses request code 2 and
     * only records, in onActivityResult, that the info was shown. The edit variant uses request
     * code 1 and passes the current distance as a float under "previous_value".
     */
    private void startEditorActivity(boolean bInfoOnly) {
        mRunCalibrated.setLaunched(1);
        if (bInfoOnly == true) {
            Intent intent = new Intent(getActivity(), WorkoutEditValueActivity.class);
            intent.putExtra("dist_calibration", true);
            intent.putExtra("show_info_only", true);
            startActivityForResult(intent, 2);
        } else {
            Intent intent = new Intent(getActivity(), WorkoutEditValueActivity.class);
            intent.putExtra("previous_value", (float)fetchWorkoutDistance());
            intent.putExtra("value_type", 2);
            intent.putExtra("dist_calibration", true);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Returns the user's calibrated distance when it is positive, otherwise the measured distance
     * truncated to int. For example, calibrated 5200 and measured 5000.7 gives 5200, while
     * calibrated 0 gives 5000. mSession must not be null.
     */
    public int fetchWorkoutDistance() {
        return (mSession.getUserCalibratedDistance() > 0) ? mSession.getUserCalibratedDistance() :
            (int) mSession.getWorkoutData().getDistance();
    }

    /**
     * Fills every summary view from the session, marks the goal value, builds the lap and
     * heart-rate-zone adapters, and re-evaluates calibration. Its lap and zone reads go through
     * mSession, which every shown caller passes in as session.
     */
    public void refreshUi(WorkoutSession session) {
        mDurationView.setText(WorkoutSessionUtils.generateDisplayDurationString(session.getWorkoutData().getDuration(), false, null));
        // Display priority differs from fetchWorkoutDistance by inserting GPS distance. Calibrated
        // 5200 wins; with calibrated 0 and GPS 4900 it shows 4900; with both 0 it shows the
        // measured distance.
        mDistanceView.setText(WorkoutSessionUtils.generateDistanceString(getActivity().getApplicationContext(),
                session.getUserCalibratedDistance() > 0 ? session.getUserCalibratedDistance() :
                (session.getWorkoutData().getGpsDistance() > 0 ? session.getWorkoutData().getGpsDistance() :(int) session.getWorkoutData().getDistance()), bImperialUnit));
        if (bImperialUnit) {
            mDistTypeView.setText(getResources().getText(R.string.unit_mi));
        } else {
            mDistTypeView.setText(getResources().getText(R.string.unit_km));
        }
        // A null pace string (for example when no pace could be computed) is replaced by the
        // placeholder text, as with max pace below.
        String avgPaceStr = WorkoutSessionUtils.generatePaceString(session.getWorkoutDerivedData().getAvgPace(),
            bImperialUnit);
        mAvgPaceView.setText(avgPaceStr == null ? 
            getString(R.string.pace_placeholder) : avgPaceStr);
        String maxPaceStr = WorkoutSessionUtils.generatePaceString(session.getWorkoutDerivedData().getMaxPace(),
            bImperialUnit);
        mMaxPaceiew.setText(maxPaceStr == null ?
                getString(R.string.pace_placeholder) : maxPaceStr);

        mAvgHRView.setText(String.valueOf(session.getWorkoutDerivedData().getAvgHR()));
        mMaxHRView.setText(String.valueOf(session.getWorkoutDerivedData().getMaxHR()));
        mTotalCalorieView.setText(String.valueOf((int)session.getWorkoutData().getTotalCals()));
        // Calories per minute are derived from total calories and duration by the shared utility,
        // so the format matches other screens.
        mCalMinView.setText(WorkoutSessionUtils.valuesPerMin(
                session.getWorkoutData().getTotalCals(), session.getWorkoutData().getDuration()));

        // Mark the value the workout goal was set on
        switch(session.getSettings().getGoalType()) {
            case 2:
                mDistanceView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.ic_goal_marker), null);
                break;
            case 1:
                mDurationView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.ic_goal_marker), null);
                break;
            case 3:
                mTotalCalorieView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.ic_goal_marker), null);
                break;
        }

        // Laps are requested in the unit being displayed, mile laps for imperial and kilometre
        // laps for metric, so each row covers one displayed unit.
        WorkoutSessionTypedLap.LapType currentlapType;
        if (bImperialUnit) {
            currentlapType = WorkoutSessionTypedLap.LapType.AUTO_MILE_LAP;
        } else {
            currentlapType = WorkoutSessionTypedLap.LapType.AUTO_KM_LAP;
        }
        List<WorkOutSessionLap> laps = mSession.getLaps().getCompletedLaps(currentlapType);
        // With no completed laps no adapter is set, so the lap list stays empty.
        if(laps.size() > 0){
            mAdapter = new LapListEntryAdapter(laps);
            mLapsList.setAdapter(mAdapter);
        }
        List<HRZoneData> mHrZoneList;
        // History sessions supply zones through getHRZoneData and live sessions through
        // getAllHRZoneData; both lists are filtered the same way below.
        if (mHistoryFlag) {
            mHrZoneList = mSession.getHRZoneData();
        } else {
            mHrZoneList = mSession.getAllHRZoneData();
        }
        if (mHrZoneList.size() > 0) {
            // A single entry with zone id -1 means there is no real zone data, so the whole zone
            // section is hidden. Other -1 entries are dropped by the adapter constructor.
            if (mHrZoneList.size() == 1 && mHrZoneList.get(0).getZoneId() == -1) {
                mHRZLayout.setVisibility(View.GONE);
            } else {
                mHRAdapter = new HRZListEntryAdapter(mHrZoneList);
                mHRZoneList.setAdapter(mHRAdapter);
            }
        } else {
            mHRZLayout.setVisibility(View.GONE);
        }
        // Runs again here so that the calibration state matches the data just shown, including
        // after an asynchronous history load.
        initCalibrationView();
    }

    /**
     * view is null-checked, so callers without a view still finish the activity, just without
     * haptic feedback.
     */
    public void exitApp(View view) {
            if (view != null) {
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            }
            getActivity().finish();
    }

    /**
     * Called from UpdateUI.doInBackground, so the lookup runs off the main thread. An id of -1
     * leaves mSession unchanged.
     */
    private void fetchData(long id){
        if (id != -1) {
            mSession = WorkoutManager.getInstance(getActivity()).fetchWorkoutSession(id);
        }
    }

    /**
     * Request 1 is the distance editor and request 2 is the info-only screen. Only an OK result
     * from the editor changes the session.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == 1)
                && (resultCode == Activity.RESULT_OK)) {
            mRunCalibrated.setCalibrated(1);
            // The editor returns a float, truncated here. A missing extra yields 0, which the next
            // check ignores.
            int distance = (int)data.getFloatExtra(
                    "selected_value", 0);
            if (distance > 0) {
                // The value is stored only if a measured distance exists and the new value differs
                // from it. With measured 5000, choosing 5000 changes nothing, while choosing 5200
                // stores 5200 as the calibrated distance.
                if ((mSession.getWorkoutData().getDistance() != 0)
                    && (distance != mSession.getWorkoutData().getDistance())) {
                    //If the value has changed, mark in the flag. Also set calibrated
                    //distance in session. This is the value that will be used
                    mSession.setUserCalibratedDistance(distance);
                    // Re-running this keeps the calibration state in line with the new value;
                    // fetchWorkoutDistance now returns the calibrated distance shown next.
                    initCalibrationView();
                    //Now update the UI
                    mDistanceView.setText(WorkoutSessionUtils.generateDistanceString(getActivity().getApplicationContext(),
                            fetchWorkoutDistance(), bImperialUnit));
                    if (bImperialUnit)
                        mDistTypeView.setText(getResources().getText(R.string.unit_mi));
                    else
                        mDistTypeView.setText(getResources().getText(R.string.unit_km));
                    // Defers WorkoutManager processing and the check-in log to onStop, so repeated
                    // edits are processed once.
                    mCalibrationPending = true;
                }
            }
        } else if (requestCode == 2) {
            // Records in default shared preferences that the calibration info was shown, whatever
            // the result code.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            sp.edit().putBoolean("calibraion_info_shown", true).apply();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Processing happens only for outdoor location 0 sessions with a pending change.
        if (mCalibrationPending && mSession != null && mSession.getSettings().getLocation() == 0) {
            WorkoutManager.getInstance(getActivity()).processCalibration(mSession);
            // relative deviation of the measured distance from the user's calibrated distance
            float distDeviation = ((float) mSession.getUserCalibratedDistance() - mSession.getCurrentDistance())
                    / mSession.getUserCalibratedDistance();
            mRunCalibrated.setDeviation(Math.round(100.0F * distDeviation));
            CheckinManager.getInstance(getActivity()).logRunCaliCheckin(mRunCalibrated);
        }
        // Cleared on every stop, so each pending change is processed and logged at most once.
        mCalibrationPending = false;
    }

    /**
     * Loads a stored workout off the main thread. The result parameter is always null; the loaded
     * session is handed over through mSession instead, and onPostExecute reads it back on the main
     * thread.
     */
    private class UpdateUI extends AsyncTask<Void, Void, Workout> {
        private int mWorkoutId;
        public UpdateUI (int workoutId) {
            mWorkoutId = workoutId;
        }
        @Override
        protected Workout doInBackground(Void...params) {
        	// mWorkoutId here is this task's own copy of the id given to the constructor, not the
        	// fragment field.
        	fetchData(mWorkoutId);
            return null;
        }
        @Override
        protected void onPostExecute(Workout result) {
            // a fragment left before the load finished has no screen to fill
            if (isAdded()) {
                refreshUi(mSession);
            }
        }
    }

    /**
     * Shows one row per lap with its split time and pace. The constructor may reorder the list it
     * is given and precomputes cumulative times to match that order.
     */
    public class LapListEntryAdapter extends RecyclerView.Adapter<LapListEntryAdapter.ViewHolder> {
        private List<WorkOutSessionLap> mDataSet;
        private List<Long> mSplitTimes;

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final RelativeLayout mItemLayout;
            public final TextView mIndex;
            public final TextView mDuration;
            public final TextView mPace;

            public ViewHolder(View v) {
                super(v);
                mItemLayout = (RelativeLayout) v.findViewById(R.id.lap_item_layout);
                mIndex = (TextView) v.findViewById(R.id.mile_index);
                mDuration = (TextView) v.findViewById(R.id.mile_time);
                mPace = (TextView) v.findViewById(R.id.mile_pace);
            }
        }

        // Provide a suitable constructor (depends on the kind of dataset)
        public LapListEntryAdapter(List<WorkOutSessionLap> dataSet) {
            // Order matters: split times are computed from the reordered list, so position i in
            // mSplitTimes matches row i.
            mDataSet = adjustLaps(dataSet);
            updateSplitTimes(mDataSet);
        }

        /** if the last lap is partial, move it to the front
         *  of the list */
        private List<WorkOutSessionLap> adjustLaps(List<WorkOutSessionLap> dataSet) {
            // A lap shorter than one full unit (1609 m for a mile, 1000 m for a kilometre) is
            // treated as partial. For example, metric laps of 1000, 1000 and 430 become 430, 1000,
            // 1000. A single lap is never moved, and the list passed in is changed in place.
            if(dataSet.size() > 1) {
                WorkOutSessionLap lastLap = dataSet.get(dataSet.size() - 1);
                int minDist = bImperialUnit ? 1609 : 1000;
                if (lastLap.getDistance() < minDist) {
                    dataSet.remove(dataSet.size() - 1);
                    dataSet.add(0, lastLap);
                }
            }
            return dataSet;
        }

        /**
         * Row i gets the sum of the durations from row i to the end of the list. With durations
         * 120, 300 and 310 the split times become 730, 610 and 310, so the first row shows the
         * total time.
         */
        private void updateSplitTimes(List<WorkOutSessionLap> laps) {
            mSplitTimes = new ArrayList<Long>(laps.size());
            long cumTime = 0;
            for (int i = laps.size() - 1; i >= 0; i--) {
                WorkOutSessionLap lap = laps.get(i);
                cumTime += lap.getDuration();
                mSplitTimes.add(0, cumTime);
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public LapListEntryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.workout_summary_lap_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
			holder.mIndex.setText(mDataSet.get(position).getId() + "");
			holder.mDuration.setText(WorkoutSessionUtils.generateDisplayDurationString((int)mSplitTimes.get(position).longValue(), false, null));
			String paceStr = null;
			// Falls back to duration divided by distance when the lap has no average pace. If both
			// are unavailable, the placeholder is shown.
			if (mDataSet.get(position).getAvgPace() > 0)
			    paceStr = WorkoutSessionUtils.generatePaceString(mDataSet.get(position).getAvgPace(), bImperialUnit);
            else if (mDataSet.get(position).getDistance() > 0)
                paceStr = WorkoutSessionUtils.generatePaceString(mDataSet.get(position).getDuration() / mDataSet.get(position).getDistance(), bImperialUnit);
            //Without a pace, show the default pace text
            holder.mPace.setText(paceStr == null ?
                getResources().getString(R.string.pace_placeholder) : paceStr);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mDataSet.size();
        }
    }

    public class HRZListEntryAdapter extends RecyclerView.Adapter<HRZListEntryAdapter.ViewHolder> {
        /**
         * The adapter keeps its own filtered list, so the list passed in is not altered.
         */
        private List<HRZoneData> mDataSet = new ArrayList<HRZoneData>();

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
		public class ViewHolder extends RecyclerView.ViewHolder {
			public final RelativeLayout mItemLayout;
			public final TextView mZoneId;
			public final TextView mDuration;
			public final TextView mAvgBpm;

			public ViewHolder(View v) {
				super(v);
				mItemLayout = (RelativeLayout) v.findViewById(R.id.item_layout);
                mZoneId = (TextView) v.findViewById(R.id.zone_index);
                mDuration = (TextView) v.findViewById(R.id.zone_duration);
                mAvgBpm = (TextView) v.findViewById(R.id.avg_hr);
			}
		}

        // Provide a suitable constructor (depends on the kind of dataset)
        public HRZListEntryAdapter(List<HRZoneData> dataSet) {
            // Drops entries with zone id -1. For example, zones -1, 1 and 2 give two rows, for
            // zones 1 and 2.
            for (HRZoneData hrZoneItem : dataSet) {
                if (hrZoneItem.getZoneId() != -1)
                    mDataSet.add(hrZoneItem);
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {
                // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.workout_summary_hrz_item, parent, false);
                ViewHolder vh = new ViewHolder(v);
                return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            holder.mZoneId.setText(""+mDataSet.get(position).getZoneId());
            // Zone duration goes through the same formatter as the workout duration, after
            // truncating it to int.
            holder.mDuration.setText(WorkoutSessionUtils.generateDisplayDurationString(
                    (int)mDataSet.get(position).getDuration(), false, null));
            holder.mAvgBpm.setText(String.valueOf(mDataSet.get(position).getAvgHR()));
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
				public int getItemCount() {
            // Counts only the filtered zones, so rows never include a -1 entry.
            return mDataSet.size();
        }
    }
}
