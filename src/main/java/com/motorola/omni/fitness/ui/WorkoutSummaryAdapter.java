/*
 * Supplies pager pages from a static, ordered list of fragment classes that all instances share.
 * Each factory method resets that list to one starting page, the summary or the calibration info,
 * and addNextPage appends more by key. getItem builds a fresh fragment from the class at a
 * position through its no-argument constructor, returning null if that fails. Since the list is
 * static, creating a new adapter also changes the pages seen by any earlier instance.
 */
package com.motorola.omni.fitness.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class WorkoutSummaryAdapter extends FragmentStatePagerAdapter {
    /**
     * Page keys: 0 is the calibration info fragment, 1 the workout summary fragment.
     */
    private static HashMap<Integer, Class> sFragmentMap;
    /**
     * Its size is getCount, and its order sets page positions.
     */
    private static ArrayList<Class> currentFragments;

    static {
        sFragmentMap = new HashMap<>();
        currentFragments = new ArrayList<>();

        sFragmentMap.put(0, WorkoutCalibrationInfoFragment.class);
        sFragmentMap.put(1, WorkoutSummaryFragment.class);
    }

    /**
     * Private so instances come only from the factories, which fill the page list first.
     */
    private WorkoutSummaryAdapter(FragmentManager fm) {
        super(fm);
    }

    public static WorkoutSummaryAdapter getSetupAdapter(FragmentManager fm) {
        if (currentFragments.size() > 0) {
            currentFragments.clear();
        }
        currentFragments.add(sFragmentMap.get(1));

        return new WorkoutSummaryAdapter(fm);
    }

    public static WorkoutSummaryAdapter getSetupAdapterWithTips(FragmentManager fm) {
        if (currentFragments.size() > 0) {
            currentFragments.clear();
        }
        currentFragments.add(sFragmentMap.get(0));

        return new WorkoutSummaryAdapter(fm);
    }

    @Override
    public Fragment getItem(int position) {
        try {
            return (Fragment) currentFragments.get(position).newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void addNextPage(int nextPage) {
        // Unknown keys add nothing, but the pager is still notified.
        if (sFragmentMap.containsKey(nextPage)) {
            currentFragments.add(sFragmentMap.get(nextPage));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return currentFragments.size();
    }
}
