/*
 * Supplies a pager with four pages, each backed by a stack of fragment classes; a click on a page
 * cycles which class in its stack is shown. mStackIndices tracks the current class per page, and
 * getItem instantiates that class by reflection. Returning POSITION_NONE makes the pager rebuild
 * every page after notifyDataSetChanged.
 */
package com.motorola.omni;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

import java.util.Arrays;

public class ScreensAdapter extends FragmentStatePagerAdapter {
    /**
     * One row per page. Each class needs a public no-argument constructor for newInstance to
     * succeed.
     */
    private static final Class[][] sFragments = {
            new Class[] {StepsDistanceFragment.class, WeeklyStepsFragment.class},
            new Class[] {CaloriesFragment.class, WeeklyCalorieFragment.class},
            new Class[] {HeartRateFragment.class, HeartRateSummaryFragment.class, HealthWeekFragment.class},
            new Class[] {AboutFragment.class},
    };

    /**
     * One index per row, each kept within 0 up to that row's length minus one.
     */
    private final int[] mStackIndices = new int[sFragments.length];

    public ScreensAdapter(FragmentManager fm) {
        super(fm);
        Arrays.fill(mStackIndices, 0);
    }

    @Override
    public Fragment getItem(int position) {
        try {
            // If reflection fails, null is returned instead of a fragment.
            return (Fragment) sFragments[position][mStackIndices[position]].newInstance();
        } catch (ReflectiveOperationException e) {
            return null; // shouldn't happen
        }
    }

    @Override
    public int getCount() {
        return sFragments.length;
    }

    /**
     * Wraps around the stack. Page 2 has three classes and goes 0, 1, 2, 0; page 3 has one class
     * and stays at 0. index must be between 0 and 3.
     */
    public void handleClick(int index) {
        mStackIndices[index]++;
        if (mStackIndices[index] >= sFragments[index].length) {
            mStackIndices[index] = 0;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // We'll handle all data changes ourselves, so just signal for a full teardown every time.
        return POSITION_NONE;
    }
}
