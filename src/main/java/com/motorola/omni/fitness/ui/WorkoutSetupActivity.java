/*
 * Runs the watch's workout setup flow as a series of pages in a view pager, then starts the
 * workout. onCreate first sends the user to the launcher if the microapp is disabled, or to the
 * running workout if one is active. Otherwise it shows an intro splash, then builds a page adapter
 * that starts with either a tips page (on the first five launches) or the location page. Later
 * pages are appended one at a time as choices are made, and a settings change cuts the pages back.
 * A run-setup check-in record collects the choices and is logged once per setup session, when the
 * activity is destroyed or a new intent arrives.
 */
package com.motorola.omni.fitness.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.motorola.omni.LauncherActivity;
import com.motorola.omni.PagedViewPager;
import com.motorola.omni.PhoneConnectionHelper;
import com.motorola.omni.PhoneSyncService;
import com.motorola.omni.R;
import com.motorola.omni.SettingsManager;
import com.motorola.omni.Utils;
import com.motorola.omni.analytics.CheckinManager;
import com.motorola.omni.common.CommonPermissionsUtils;
import com.motorola.omni.fitness.GpsLocationUtils;
import com.motorola.omni.fitness.HapticFeedback;
import com.motorola.omni.fitness.SamplingFrequency;
import com.motorola.omni.fitness.WorkoutManager;
import com.motorola.omni.fitness.WorkoutSensorEventListener;
import com.motorola.omni.fitness.WorkoutSessionUtils;
import com.motorola.omni.fitness.WorkoutSettings;
import com.motorola.omni.fitness.WorkoutSettingsChangeListener;
import com.motorola.omni.fitness.model.WorkoutCheckinRunSetup;

import java.util.ArrayList;

/**
 * The settings-change callback refreshSetupSettings comes from the interface this activity
 * registers on mWorkoutSettings in onCreate.
 */
public class WorkoutSetupActivity extends WorkoutBaseActivity implements
        ViewPager.OnPageChangeListener, WorkoutSettingsChangeListener {

    private static final String TAG = WorkoutSetupActivity.class
            .getSimpleName();
    /**
     * Holds the chosen location, goal type and goal target; it is passed to startNewWorkout and
     * copied into the check-in record.
     */
    public  WorkoutSettings mWorkoutSettings;
    private PagedViewPager mViewPager;
    private WorkoutSetupAdapter mAdapter;
    private WorkoutSensorEventListener mListener;
    private final ArrayList<ListEntryAdapter.SetupEntryItem> mGoalList = new ArrayList<ListEntryAdapter.SetupEntryItem>();
    private final ArrayList<ListEntryAdapter.SetupEntryItem> mLocationList = new ArrayList<ListEntryAdapter.SetupEntryItem>();
    /**
     * Set by refreshSetupSettings and consumed by refreshViewPager, which rebuilds the pager once
     * and clears it.
     */
    private boolean mResetViewPagerAdapter = false;
    private boolean mSplashShown = false;
    /**
     * Limits the location-settings dialog to one showing per activity instance; onCreate resets it
     * to false.
     */
    private boolean mIsLocDialogShown = false;
    /**
     * True while the tips page is on screen and its automatic advance is pending; cleared by
     * whichever path appends the location page first, so that page is appended only once.
     */
    private boolean mIsTipShowing = false;
    /**
     * True when the adapter has no tips page, so every pager position is one lower than the
     * matching page index.
     */
    private boolean mNoTipsShown;
    private SharedPreferences mPrefs;
    private PhoneConnectionHelper mPhoneConnectionHelper;
    /**
     * Check-in record for the current setup session; it becomes null once logged and is replaced
     * in onNewIntent.
     */
    private WorkoutCheckinRunSetup mRunSetup;
    private View mIntroView;
    private Handler mHandler;
    /**
     * Runs after the splash: it picks the adapter (with or without tips) and builds the pager.
     */
    private Runnable mRunnable;
    /**
     * Moves from the tips page to the location page six seconds after the tips were shown.
     */
    private Runnable mTipsRunnable;
    private DialogFragment mDialog;

    public void setGpsFromWatchorPhone(int mGPSWorP) {
        mRunSetup.setGpsFromWatchorPhone(mGPSWorP);
    }

    public void setLatchTime(long mLatchTime) {
        mRunSetup.setLatchTime(mLatchTime);
    }

    public boolean isSplashShown() {
        // Reads the preference on every call, so a splash shown on an earlier launch is honoured.
        mSplashShown = mPrefs.getBoolean("splashShown", false);
        return mSplashShown;
    }

    public void setSplashShown() {
        mPrefs.edit().putBoolean("splashShown", true).apply();
        mSplashShown = true;
    }

    public boolean isPhoneConnected() {
        // Any connection state other than DISCONNECTED counts as connected.
        return mPhoneConnectionHelper.getConnectionState() != PhoneConnectionHelper.ConnectionState.DISCONNECTED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SettingsManager sm = SettingsManager.getInstance();
        // With the microapp disabled, the launcher opens instead and the method returns before any
        // UI or listener is set up.
        if (!sm.isMicroappEnabled(getApplicationContext())) {
            Intent intent = new Intent(this, LauncherActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        WorkoutManager manager = WorkoutManager
                .getInstance(getApplicationContext());
        // An active workout sends the user straight to its status screen rather than starting a
        // second setup.
        if (manager.isAnyActiveWorkout()) {
            Intent intent = new Intent(this, WorkoutActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(android.R.color.white));
        mWorkoutSettings = new WorkoutSettings();
        mWorkoutSettings.setListener(this);
        setContentView(R.layout.start_workout_activity);
        mIntroView = findViewById(R.id.intro);
        // A returning user skips the intro view at once; mRunnable is then run directly further
        // down.
        if( isSplashShown() ){
            mIntroView.setVisibility(View.GONE);
        }
        mRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isSplashShown()) {
                    mIntroView.setVisibility(View.GONE);
                    setSplashShown();
                }
                // Counts the launches that showed tips: the stored value goes 0 to 1 on the first
                // launch and reaches 5 after the fifth, so the sixth launch reads 5 and builds the
                // adapter without tips.
                int tipNum = mPrefs.getInt("workoutTipsNumberShown", 0);
                if (tipNum >= 5) {
                    // the tips page is only shown the first 5 times
                    mAdapter = WorkoutSetupAdapter.getSetupAdapter(getFragmentManager());
                    mIsTipShowing = false;
                    mNoTipsShown = true;
                } else {
                    mAdapter = WorkoutSetupAdapter.getSetupAdapterWithTips(getFragmentManager());
                    mPrefs.edit().putInt("workoutTipsNumberShown", tipNum + 1).apply();
                    // mHandler is assigned in onCreate before mRunnable can run, so it is not null
                    // here.
                    mHandler.postDelayed(mTipsRunnable, 6000);
                    mIsTipShowing = true;
                    mNoTipsShown = false;
                }
                initUi();
            }
        };
        mTipsRunnable = new Runnable() {
            @Override
            public void run() {
                HapticFeedback.getInstance(getApplicationContext()).vibrateTipsShown();
                // Appends page index 1 (location) after the tips page; refreshViewPager rebuilds
                // the pager only if a settings change asked for it.
                mAdapter.addNextPage(1);
                refreshViewPager();
                mViewPager.setCurrentItem(1);
                mIsTipShowing = false;
            }
        };
        mIsLocDialogShown = false;
        // Must be created before mRunnable is run or posted below, because mRunnable posts
        // mTipsRunnable on it.
        mHandler = new Handler();
        // Called once per instance; the location list is never cleared.
        populateLocationList();
        CheckinManager.getInstance(this).updatePrefCount("rn_st",1);
        mRunSetup = new WorkoutCheckinRunSetup();
        // First launch: the intro stays visible for two seconds before mRunnable hides it and
        // builds the pages.
        if (isSplashShown()) {
            mRunnable.run();
        } else {
            mHandler.postDelayed(mRunnable, 2000);
        }
        mPhoneConnectionHelper = new PhoneConnectionHelper(this);
        mPhoneConnectionHelper.startDetection();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A fresh listener on every start; its sensor data is handed to startNewWorkout, and
        // onStop unregisters it.
        mListener = new WorkoutSensorEventListener();
        WorkoutSessionUtils.registerPedometerSensor(this, mListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        WorkoutSessionUtils.unregisterSensor(this, mListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a location dialog that is still visible so it does not outlive the activity.
        if (mDialog != null && mDialog.isVisible()) {
            mDialog.dismiss();
            mDialog = null;
        }
        // Removes pending splash and tips callbacks so they cannot touch views after destruction.
        if ( mHandler != null ){
            mHandler.removeCallbacks(mRunnable);
            mHandler.removeCallbacks(mTipsRunnable);
        }
        mHandler = null;
        // Logs the session's choices; this does nothing if the record was already logged and set
        // to null.
        checkinRunSetupDetails();
        if ( mPhoneConnectionHelper != null ) {
            mPhoneConnectionHelper.stopDetection();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Logs the previous session before starting a new record, so each setup pass gets its own
        // check-in.
        if ( mRunSetup != null) {
            checkinRunSetupDetails();
        }
        mRunSetup = new WorkoutCheckinRunSetup();
    }

    private void checkinRunSetupDetails() {
        // Copies the current choices into the record, logs it, and sets it to null so the same
        // session is never logged twice.
        if (mRunSetup != null) {
            if (mWorkoutSettings != null) {
                mRunSetup.setInOut(mWorkoutSettings.getLocation());
                mRunSetup.setGoalType(mWorkoutSettings.getGoalType());
                mRunSetup.setGoalValue(mWorkoutSettings.getGoalTarget());
            }
            mRunSetup.setIsAppStoreAvailable(Utils.isAppStoreAvailable(getApplicationContext()));
            CheckinManager.getInstance(getApplicationContext()).logRunSetupCheckin(mRunSetup);
            mRunSetup = null;
        }
    }

    private void initUi() {
        mViewPager = (PagedViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(mAdapter);
        // The margin between pages is filled with black; this activity receives the pager's
        // scroll-state callbacks.
        mViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.workout_selection_margin));
        mViewPager.setPageMarginDrawable(new ColorDrawable(getResources().getColor(android.R.color.black)));
        mViewPager.setOnPageChangeListener(this);
    }

    public void startWorkout() {
        WorkoutManager manager = WorkoutManager
                .getInstance(getApplicationContext());
        // Refuses to start a second workout while one is active and only logs a warning.
        if (!manager.isAnyActiveWorkout()) {
            SamplingFrequency samplingFrequency = SamplingFrequency.getInstance();
            // Battery-saver mode is set on the shared sampling instance first, then the interval
            // read from that same instance is passed to the new workout.
            samplingFrequency.setBatterySaverMode(SettingsManager.getInstance()
                    .isWorkoutBatterySaverOn(getApplicationContext()));
            manager.startNewWorkout(mWorkoutSettings,
                    samplingFrequency.getSamplingFrequencyInMillis(),
                    mListener.getSensorData());
            // Activity to show status
            Intent intent = new Intent(this, WorkoutActivity.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            // Marks the run as started; exitApp finishes the activity, and onDestroy then logs the
            // record with this flag set.
            mRunSetup.setRunStarted(1);
            exitApp();
        } else {
            Log.w(TAG, "Workout already active, aborting start of a new workout");
        }
    }

    private float getFloatPref(final String key, int defValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The int default is widened to float, so a missing key with default -1 returns -1.0.
        return prefs.getFloat(key, defValue);
    }

    public void launchEditGoal() {
        float target = 0.0f;
        // Goal types 1, 2 and 3 match the time, distance and calorie entries in populateGoalList;
        // type 0 (no goal) or any other value sends a previous value of 0.0.
        switch (mWorkoutSettings.getGoalType()) {
        case 1:
            target = getFloatPref("goal_type_timed", -1);
            break;
        case 2:
            target = getFloatPref("goal_type_distance", -1);
            break;
        case 3:
            target = getFloatPref("goal_type_calories", -1);
            break;
        default:
            break;
        }
        Intent intent = new Intent(this, WorkoutEditValueActivity.class);
        intent.putExtra("value_type", mWorkoutSettings.getGoalType());
        intent.putExtra("previous_value", target);
        // The editor's result comes back through onActivityResult, which stores the value and
        // advances the pages.
        startActivityForResult(intent, 1);
    }

    public void nextPage() {
        int nextPagePosition = 1;
        int currentPosition = mViewPager.getCurrentItem();
        if (mNoTipsShown) {
            // without the tips page, pager positions are one behind the
            // page indices
            ++currentPosition;
        }
        // Works in page indices: on the location page (index 1) it appends the goal page (index 2)
        // and rebuilds the goal list first, so getGoalList holds four entries when that page is
        // created; from index 2 or 3 it appends the confirm page (index 4).
        switch (currentPosition) {
        case 1:
            nextPagePosition = 2;
            populateGoalList();
            break;
        case 2:
            nextPagePosition = 4;
            break;
        case 3:
            nextPagePosition = 4;
            break;
        default:
            break;
        }
        mAdapter.addNextPage(nextPagePosition);
        refreshViewPager();
        mViewPager.setCurrentItem(nextPagePosition);
    }

    public void previousPage() {
        // Back on the first page leaves the setup entirely.
        if (mViewPager.getCurrentItem() == 0) {
            exitApp();
        } else {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        }
    }

    @Override
    public void refreshSetupSettings(int changedWorkoutSetting) {
        // Converts a page index to a pager position: without tips, a change on the location page
        // (index 1) keeps position 0 and removes every page after it.
        if (mNoTipsShown) {
            // without the tips page, pager positions are one behind the
            // page indices
            --changedWorkoutSetting;
        }
        mAdapter.resetPagesToPosition(changedWorkoutSetting);
        // The pager is rebuilt on the next refreshViewPager call, which runs when the next page is
        // appended.
        mResetViewPagerAdapter = true;
    }

    private void refreshViewPager() {
        if (mResetViewPagerAdapter) {
            // force reset the view pager adapter to correctly identify
            // the pages
            mViewPager.setAdapter(null);
            mViewPager.setAdapter(mAdapter);
            mResetViewPagerAdapter = false;
        }
    }

    public void cancelGoalTarget(View v) {
        // -1 marks the goal target as unset before returning to the previous page.
        mWorkoutSettings.setGoalTarget(-1);
        this.previousPage();
    }

    public void exitApp() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every OK result is treated as the goal editor's answer; the float value is cut to an
        // int, so 2.7 becomes 2.
        if (resultCode == RESULT_OK) {
            int value = (int) data.getFloatExtra("selected_value", 0);
            mWorkoutSettings.setGoalTarget(value);
            nextPage();
        }
    }

    private void populateGoalList() {
        // Cleared first, so reaching the goal page again does not duplicate the four entries.
        mGoalList.clear();
        mGoalList.add(new ListEntryAdapter.SetupEntryItem(0,
                R.string.workout_no_goal, R.drawable.ic_no_goal_selected,
                R.drawable.ic_no_goal_unselected));
        mGoalList.add(new ListEntryAdapter.SetupEntryItem(1,
                R.string.workout_time_goal,
                R.drawable.ima_wearos_fitnesstracker_dur_set_on,
                R.drawable.ima_wearos_fitnesstracker_dur_set_off));
        mGoalList.add(new ListEntryAdapter.SetupEntryItem(
                2, R.string.workout_distance_goal,
                R.drawable.ima_wearos_fitnesstracker_dist_set_on,
                R.drawable.ima_wearos_fitnesstracker_dist_set_off));
        mGoalList.add(new ListEntryAdapter.SetupEntryItem(
                3, R.string.workout_calories_goal,
                R.drawable.ima_wearos_fitnesstracker_cal_set_on,
                R.drawable.ima_wearos_fitnesstracker_cal_set_off));
    }

    private void populateLocationList() {
        mLocationList.add(new ListEntryAdapter.SetupEntryItem(
                0, R.string.workout_setup_loc_inside,
                R.drawable.ic_no_gps_selected,
                R.drawable.ic_no_gps_unselected));
        // The outdoor option is offered only on a device that has GPS; otherwise only the indoor
        // entry exists.
        if (Utils.hasGps(getApplicationContext())) {
            mLocationList.add(new ListEntryAdapter.SetupEntryItem(
                    1,
                    R.string.workout_setup_loc_outside,
                    R.drawable.ic_outdoor_sensing_selected, R.drawable.ic_outdoor_sensing_unselected));
        }
    }

    public boolean isLocationDialogShown() {
        return mIsLocDialogShown;
    }

    public void setLocationDialogShown(boolean isLocDialogShown) {
        this.mIsLocDialogShown = isLocDialogShown;
    }

    public ArrayList<ListEntryAdapter.SetupEntryItem> getGoalList() {
        return mGoalList;
    }

    public ArrayList<ListEntryAdapter.SetupEntryItem> getLocationList() {
        return mLocationList;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // A swipe on the tips page before the six-second timer fires appends the location page
        // early and cancels the timer, so the page is not appended twice.
        if (mIsTipShowing && mViewPager.getCurrentItem() == 0) {
            mAdapter.addNextPage(1);
            refreshViewPager();
            mViewPager.setCurrentItem(1);
            mIsTipShowing = false;
            mHandler.removeCallbacks(mTipsRunnable);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Only request code 1 is handled here; other codes go to the base class.
        if (requestCode == 1) {
            boolean result = CommonPermissionsUtils.processPermissionsResult(
                    requestCode, permissions, grantResults);
            if (result) {
                // Without GPS on the device, PhoneSyncService is started with an action that asks
                // for the location settings.
                if (!Utils.hasGps(getApplicationContext())) {
                    Intent intent = new Intent(this, PhoneSyncService.class);
                    intent.setAction("com.motorola.omni.PhoneSyncService.Action.GetLocSettings");
                    startService(intent);
                } else {
                    GpsLocationUtils gpsLocUtils = GpsLocationUtils
                            .getInstance();
                    // Location turned off with the dialog not yet shown: the dialog is shown and
                    // the method returns, because GpsDialog.onDismiss advances the pages when the
                    // dialog closes.
                    if (gpsLocUtils.isLocationOff(getApplicationContext())) {
                        if (!isLocationDialogShown()) {
                            setLocationDialogShown(true);
                            mDialog = showLocationSettingDialog();
                            return;
                        }
                    }
                }
            }
            // Reached after a denial, a phone request, location already on, or an earlier dialog;
            // each of these advances the setup right away.
            nextPage();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }
    }

    // Create an instance of the dialog fragment and show it
    public DialogFragment showLocationSettingDialog() {
        // Removes any fragment already tagged "dialog" in the same transaction, so only one dialog
        // is attached; show adds the new one and commits the transaction.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        DialogFragment gpsDialog = new GpsDialog();
        gpsDialog.show(ft, "dialog");
        return gpsDialog;
    }

    /**
     * Static nested class, so the framework can recreate the fragment without a reference to the
     * activity.
     */
    public static class GpsDialog extends DialogFragment implements
            View.OnClickListener {

        private ImageView mCancelBtn;
        private ImageView mSettingsBtn;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Inflated with no parent because the builder attaches the view to the dialog itself.
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_location_setting, null);
            builder.setView(view);

            mSettingsBtn = (ImageView) view.findViewById(R.id.sourcemap_openapp);
            mCancelBtn = (ImageView) view.findViewById(R.id.cancel);
            mSettingsBtn.setOnClickListener(this);
            mCancelBtn.setOnClickListener(this);
            return builder.create();
        }

        @Override
        public void onClick(View v) {
            // Both buttons end in dismiss, and onDismiss then continues the setup.
            switch (v.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.sourcemap_openapp:
                try {
                    Intent intent = new Intent();
                    // Opens the watch settings screen by explicit component; any failure to start
                    // it is printed, and the finally block still closes the dialog.
                    intent.setComponent(new ComponentName(
                            "com.google.android.apps.wearable.settings",
                            "com.google.android.clockwork.settings.SettingsActivity"));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    dismiss();
                }
                break;
            default:
                break;
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // continue the setup once the dialog is closed
            WorkoutSetupActivity parent = (WorkoutSetupActivity) getActivity();
            // The setup advances only while the hosting activity is present and not finishing.
            if (parent != null && !parent.isFinishing()) {
                parent.nextPage();
            }
        }
    }
}
