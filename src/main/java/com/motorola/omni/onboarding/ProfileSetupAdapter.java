/*
 * Pager adapter for first-time onboarding and profile setup, mapping keys 0 to 9 to fragment
 * classes from the onboarding and profile packages. Pages appear in the order of addNextPage
 * calls, not in key order. That order lives in a static list, which getSetupAdapter empties before
 * returning a new instance. getItem builds each page's fragment by reflection.
 */
package com.motorola.omni.onboarding;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.motorola.omni.profile.AgeFragment;
import com.motorola.omni.profile.ChooseProfileFragment;
import com.motorola.omni.profile.GenderFragment;
import com.motorola.omni.profile.HeightFragment;
import com.motorola.omni.profile.SetupProfileFragment;
import com.motorola.omni.profile.StepsCalSelection;
import com.motorola.omni.profile.WeightFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class ProfileSetupAdapter extends FragmentStatePagerAdapter {

    static private HashMap<Integer, Class> sFragmentMap;
    /**
     * Shared by all instances. The constructor is private, so instances come only from
     * getSetupAdapter, which clears this list first.
     */
    static private ArrayList<Class> currentFragments;

    static {
        sFragmentMap = new HashMap<>();
        currentFragments = new ArrayList<>();
        sFragmentMap.put(0, NotificationTrackFragment.class);
        sFragmentMap.put(1, NotificationTrendsFragment.class);
        sFragmentMap.put(2, DownloadFragment.class);
        sFragmentMap.put(3, SetupProfileFragment.class);
        sFragmentMap.put(4, HeightFragment.class);
        sFragmentMap.put(5, WeightFragment.class);
        sFragmentMap.put(6, AgeFragment.class);
        sFragmentMap.put(7, GenderFragment.class);
        sFragmentMap.put(8, ChooseProfileFragment.class);
        sFragmentMap.put(9, StepsCalSelection.class);
    }

    private ProfileSetupAdapter(FragmentManager fm) {
        super(fm);
    }

    public static ProfileSetupAdapter getSetupAdapter(FragmentManager fm) {
        if (currentFragments.size() > 0)
            currentFragments.clear();
        return new ProfileSetupAdapter(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        try {
            // newInstance calls the class's public no-argument constructor. If reflection fails,
            // the stack trace is printed and null is returned.
            fragment = (Fragment) currentFragments.get(position).newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return currentFragments.size();
    }


    public void addNextPage(int nextPage) {
        // Duplicates are detected by class, so adding key 4 twice keeps one height page.
        // notifyDataSetChanged runs even when nothing was added, so the pager always recounts
        // pages through getCount.
        if(sFragmentMap.containsKey(nextPage) && !currentFragments.contains(sFragmentMap.get(nextPage))) {
            currentFragments.add(sFragmentMap.get(nextPage));
        }
        notifyDataSetChanged();
    }
}
