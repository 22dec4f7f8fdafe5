/*
 * Shows a finished or past workout's summary in a pager, sometimes preceded by a one-time
 * calibration tip page. The "history" intent extra picks the path, read in both onCreate and
 * onNewIntent: history opens just the summary page, otherwise showInfoScreen decides whether the
 * tip adapter is used. In tip mode the adapter starts with the tip page alone, and the summary
 * page is appended through addNextPage(1), either by showSummaryScreen or by the first
 * scroll-state change while page 0 is current. mIsTipShowing makes that append happen only once
 * per tip adapter.
 */
package com.motorola.omni.fitness.ui;

import com.motorola.omni.R;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.motorola.omni.fitness.WorkoutManager;
import com.motorola.omni.fitness.WorkoutSession;
import com.motorola.omni.fitness.WorkoutSessionUtils;

public class WorkoutSummaryActivity extends WorkoutBaseActivity implements ViewPager.OnPageChangeListener{
    private static final String LOGTAG = WorkoutSummaryActivity.class.getSimpleName();

    private ViewPager mViewPager;
    private boolean mHistoryFlag;
    /**
     * True only while the tip adapter is installed and its summary page has not yet been appended.
     */
    private boolean mIsTipShowing = false;

    private WorkoutSummaryAdapter mSummaryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so getHistoryFlag already reflects the intent during the base
        // class's creation.
        mHistoryFlag = getIntent().getBooleanExtra("history", false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.workout_summary_activity);
        mViewPager = (ViewPager) findViewById(R.id.workout_summary_pager);

        if(!mHistoryFlag) {
            showInfoScreen();
        } else {
            mSummaryAdapter = WorkoutSummaryAdapter.getSetupAdapter(getFragmentManager());
            mViewPager.setAdapter(mSummaryAdapter);
            mViewPager.setCurrentItem(1);
        }
        // Registered after the adapter is set; its scroll-state callback drives the tip-to-summary
        // switch.
        mViewPager.setOnPageChangeListener(this);
    }

    /**
     * Tests if the calibration info should be shown.
     *
     * If calibration is available, the workout location is 0, the calibrated or workout distance
     * is greater than 0, and the info has not been shown before, the adapter is set to start with
     * the tips fragment. In any other case, the adapter is set to only show the summary.
     *
     * @return whether the calibration info was shown or not
     */
    private boolean showInfoScreen() {
        boolean shouldShowInfo = false;
        WorkoutSession workoutSession = WorkoutManager.getInstance(this).getCurrentWorkoutSession();
        // All parts must hold. For example, location 0 with a calibrated distance of 0 but a
        // workout distance of 1.5 passes, while any location other than 0 skips straight to the
        // summary-only adapter.
        if(WorkoutSessionUtils.isCalibrationAvailable(this) && (workoutSession.getSettings().getLocation() == 0) &&
                ((workoutSession.getUserCalibratedDistance()) > 0 || (workoutSession.getWorkoutData().getDistance()) > 0.0f)) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            if(!sharedPrefs.getBoolean("calibraion_info_shown", false)) {
                shouldShowInfo = true;
            }
            if (shouldShowInfo) {
                // The flag is stored as soon as the tip is chosen, so the tip appears at most once
                // per preference store, even if the user never swipes past it.
                sharedPrefs.edit().putBoolean("calibraion_info_shown", true).apply();
                mSummaryAdapter = WorkoutSummaryAdapter.getSetupAdapterWithTips(getFragmentManager());
                mViewPager.setAdapter(mSummaryAdapter);
                mViewPager.setCurrentItem(0);
                mIsTipShowing = true;
            } else {
                mSummaryAdapter = WorkoutSummaryAdapter.getSetupAdapter(getFragmentManager());
                mViewPager.setAdapter(mSummaryAdapter);
                mViewPager.setCurrentItem(1);
                mIsTipShowing = false;
            }
        } else  {
            mSummaryAdapter = WorkoutSummaryAdapter.getSetupAdapter(getFragmentManager());
            mViewPager.setAdapter(mSummaryAdapter);
            mViewPager.setCurrentItem(1);
            mIsTipShowing = false;
        }
        return shouldShowInfo;
    }

    /**
     * Moves from the tips page to the summary page, adding the summary page to the adapter
     */
    public void showSummaryScreen() {

        mIsTipShowing = false;

        // Only acts from the tip page; after a first call the current item is 1, so repeat calls
        // add no extra summary page.
        if(mViewPager.getCurrentItem() == 0){
            mSummaryAdapter.addNextPage(1);
            mViewPager.setCurrentItem(1);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent and the history flag reflect the newest launch,
        // not the original one.
        setIntent(intent);
        mHistoryFlag = getIntent().getBooleanExtra("history", false);

        if(!mHistoryFlag) {
            //test if the calibration info should be shown
            showInfoScreen();
        } else{
            mIsTipShowing = false;
            mSummaryAdapter = WorkoutSummaryAdapter.getSetupAdapter(getFragmentManager());
            mViewPager.setAdapter(mSummaryAdapter);
            mViewPager.setCurrentItem(1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public boolean getHistoryFlag(){
        return mHistoryFlag;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int poitionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

        // Any scroll-state change while the tip is current triggers the switch. Detaching and
        // reattaching the adapter makes the pager rebuild its pages so the newly appended summary
        // page exists before moving to it.
        if(mIsTipShowing && mViewPager.getCurrentItem() == 0){
            mSummaryAdapter.addNextPage(1);
            mViewPager.setAdapter(null);
            mViewPager.setAdapter(mSummaryAdapter);
            mViewPager.setCurrentItem(1);
            mIsTipShowing = false;
        }
    }
}
