/*
 * Supplies one chart page fragment per week of data to a ViewPager. Each page gets a fresh Bundle
 * of display properties plus that week's values and calorie data. In line-chart mode a page also
 * gets the previous week's values for comparison. Because getItemPosition always answers
 * POSITION_NONE, notifyChartChanged rebuilds every page with the new chart type.
 */
package com.motorola.omni.charts;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.motorola.omni.ChartPageFragment;
import com.motorola.omni.R;

import java.util.ArrayList;
import java.util.Map;

public class ChartPagerAdapter extends
        FragmentStatePagerAdapter {

    private Bundle mPropertiesBundle;
    private int mViewMode = 9;
    private boolean mIsLineChart = false;
    /**
     * Page count taken from byWeek's size in the constructor; entries added to the list later are
     * not paged.
     */
    private int mCount = 0;
    private ArrayList<Map<Long, Integer>> mByWeek;
    private final int mGoal;
    private final ChartUtils.ChartGesturesListener mChartGesturesListener;
    /**
     * Per-week calorie lists indexed like byWeek; there must be an entry for every page index.
     */
    private ArrayList<ArrayList<Integer>> mRMRCalories;
    private boolean mIsRestoreInProgress = false;
    private int mRMRCal;

    public ChartPagerAdapter(FragmentManager fm, ArrayList<Map<Long, Integer>> byWeek,
            ArrayList<ArrayList<Integer>> byWeekRMRCalories, int goal, int rmr, int viewMode,
            ChartUtils.ChartGesturesListener chartGesturesListener, boolean isLineChart) {
        super(fm);
        this.mViewMode = viewMode;
        this.mIsLineChart = isLineChart;
        this.mRMRCalories = byWeekRMRCalories;
        this.mGoal = goal;
        this.mByWeek = byWeek;
        this.mChartGesturesListener = chartGesturesListener;
        this.mRMRCal = rmr;
        mCount = mByWeek.size();
    }

    /**
     * Builds a new adapter on every call; no instance is cached.
     */
    public static ChartPagerAdapter getInstance(FragmentManager fm,
            ArrayList<Map<Long, Integer>> byWeek, ArrayList<ArrayList<Integer>> byWeekRMRCalories,
            int goal, int rmr, int viewMode, ChartUtils.ChartGesturesListener chartGesturesListener,
            boolean isLineChart) {

        return new ChartPagerAdapter(fm, byWeek, byWeekRMRCalories, goal, rmr, viewMode,
                chartGesturesListener, isLineChart);
    }

    /**
     * The new chart type reaches every page, because getItemPosition makes the pager rebuild all
     * fragments after notifyDataSetChanged.
     */
    public void notifyChartChanged(boolean isLineChart) {
        this.mIsLineChart = isLineChart;
        notifyDataSetChanged();
    }

    /**
     * Creates a new Bundle on each call, so pages never share one. Restore state and the other
     * fields are read at that moment.
     */
    private void populatePropertiesBundle() {
        mPropertiesBundle = new Bundle();
        mPropertiesBundle.putInt("chartView", mViewMode);
        mPropertiesBundle.putInt("barValueFormatType", 3);
        mPropertiesBundle.putInt("projectedRMR", mRMRCal);
        mPropertiesBundle.putInt("goal", mGoal);
        mPropertiesBundle.putInt("dataColorRes", R.color.steps);
        mPropertiesBundle.putBoolean("restore_in_progress", mIsRestoreInProgress);
    }

    /**
     * Affects only pages created afterwards; no data-set change is signalled here.
     */
    public void setIsRestoreInProgress(boolean isRestoreInProgress){
        mIsRestoreInProgress = isRestoreInProgress;
    }

    @Override
    public Fragment getItem(int pos) {
        Fragment fragment = instantiateFragment(pos);
        return fragment;
    }

    /**
     * For a line chart, page index 0 gets empty past lists. Example: index 2 compares week 2's
     * values with week 1's. Values are taken in each map's iteration order.
     */
    private Fragment instantiateFragment(int index) {

        populatePropertiesBundle();
        mPropertiesBundle.putBoolean("isLineChart", mIsLineChart);
        if (mIsLineChart) {
            mPropertiesBundle.putInt("goal", mGoal);
            mPropertiesBundle.putInt("valueFormat", 3);
        }
        ArrayList<Integer> currentRMR = new ArrayList<>();
        // The calorie list is copied into a new list, so the fragment's arguments do not hold the
        // adapter's own list.
        currentRMR.addAll(mRMRCalories.get(index));
        mPropertiesBundle.putIntegerArrayList("caloriesRMRData", currentRMR);
        if (mIsLineChart) {
            ArrayList<Integer> pastData = new ArrayList<>();
            ArrayList<Integer> currData = new ArrayList<>();
            ArrayList<Integer> pastRMR = new ArrayList<>();
            
            if (index > 0) {
                pastData.addAll(mByWeek.get(index - 1).values());
                pastRMR.addAll(mRMRCalories.get(index - 1));
            }
            currData.addAll(mByWeek.get(index).values());
            mPropertiesBundle.putIntegerArrayList("pastData", pastData);
            mPropertiesBundle.putIntegerArrayList("currentData", currData);
            mPropertiesBundle.putIntegerArrayList("pastCaloriesRMRData",
                    pastRMR);
        }

        Fragment f = ChartPageFragment.newInstance(mByWeek.get(index), mGoal, mPropertiesBundle,
                mChartGesturesListener);
        return f;
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every existing page as stale, so notifyDataSetChanged destroys and recreates all
        // of them instead of keeping cached fragments.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return (mByWeek == null) ? 0 : mCount;
    }

}
