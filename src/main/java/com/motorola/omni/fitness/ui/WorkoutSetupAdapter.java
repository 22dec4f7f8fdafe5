package com.motorola.omni.fitness.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The page list is static and shared by all instances. Each factory method clears it, so only the
 * newest adapter's pages are valid.
 */
public class WorkoutSetupAdapter extends FragmentStatePagerAdapter {
    // page index -> fragment class (0: tips, 1: location, 2: goal, 4: confirm)
    private static HashMap<Integer, Class> sFragmentMap = new HashMap<Integer, Class>();

    private static ArrayList<Class> currentFragments = new ArrayList<Class>();

    private WorkoutSetupAdapter(FragmentManager fm) {
        super(fm);
    }

    static {
        sFragmentMap.put(0, WorkoutSetupTipsFragment.class);
        sFragmentMap.put(1, WorkoutSetupLocationFragment.class);
        sFragmentMap.put(2, WorkoutSetupGoalFragment.class);
        sFragmentMap.put(4, WorkoutSetupConfirmFragment.class);
    }

    /**
     * Returns the adapter without tips page
     *
     * @param  fm     Reference to the apps FragmentManager
     * @return WorkoutSetupAdapter Returns the adapter without tips page
     */
    public static WorkoutSetupAdapter getSetupAdapter(FragmentManager fm) {
        if (currentFragments.size() > 0) {
            currentFragments.clear();
        }

        // Without tips, the list starts at the location page, so pager positions run one behind
        // page indices.
        currentFragments.add(sFragmentMap.get(1));

        return new WorkoutSetupAdapter(fm);
    }

    /**
     * Returns the adapter with tips page
     *
     * @param  fm     Reference to the apps FragmentManager
     * @return WorkoutSetupAdapter Returns the adapter with tips page
     */
    public static WorkoutSetupAdapter getSetupAdapterWithTips(FragmentManager fm) {
        if (currentFragments.size() > 0) {
            currentFragments.clear();
        }

        currentFragments.add(sFragmentMap.get(0));
        return new WorkoutSetupAdapter(fm);
    }

    /**
     * Return the fragment at the specified position
     *
     * @param  position The page position
     * @return Fragment The current fragment at the specified position
     */
    @Override
    public Fragment getItem(int position) {
        try {
            // Pages are created by reflection, so each page class needs a public no-argument
            // constructor. If creation fails, null is returned.
            return (Fragment) (currentFragments.get(position).newInstance());
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the current number of workout fragments
     *
     * @return int The current number of workout fragments
     */
    @Override
    public int getCount() {
        return currentFragments.size();
    }

    /**
     * Adds the provided page to the current set of page fragments
     *
     * @param nextPage The index of the page to be added to currentFragments
     */
    public void addNextPage(int nextPage) {
        // Unknown indices, such as 3, add nothing but still notify the pager.
        if (sFragmentMap.containsKey(nextPage)) {
            currentFragments.add(sFragmentMap.get(nextPage));
        }
        notifyDataSetChanged();
    }

    /**
     * Removes the page fragments after the given position
     *
     * @param position The last position to keep
     */
    public void resetPagesToPosition(int position) {
        // Removes from the end down to position + 1. For example, size 3 and position 0 removes
        // entries 2 and 1; a position of -1 empties the list.
        for (int i = (currentFragments.size() - 1); i > position; i--) {
            if (currentFragments.size() != 0) {
                currentFragments.remove(i);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Save the fragment open state when the settings change or back is pressed.
     *
     * @param  pageFragment The fragment at the given position
     * @return int The fragments new position
     */
    @Override
    public int getItemPosition(Object pageFragment) {
        Class previousFrag = pageFragment.getClass();
        // Only WorkoutSetValueFragment pages are rebuilt on notify; all others keep their state
        // and position.
        if (previousFrag == WorkoutSetValueFragment.class) {
            return POSITION_NONE;
        } else {
            return POSITION_UNCHANGED;
        }
    }
}
