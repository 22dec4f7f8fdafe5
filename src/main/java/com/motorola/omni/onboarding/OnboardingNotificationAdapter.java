/*
 * Pager adapter whose pages come from a static, ordered list of fragment classes, picked by key
 * from a fixed map of keys 0 to 3. Callers obtain an instance through getInstance, which empties
 * that list, and then call addNextPage once per key. getItem builds a fresh fragment for a
 * position by reflection.
 */
package com.motorola.omni.onboarding;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class OnboardingNotificationAdapter extends FragmentStatePagerAdapter {

    final static private String TAG = OnboardingNotificationAdapter.class.getSimpleName();
    static private HashMap<Integer, Class> sFragmentMap;
    /**
     * Static, so every adapter instance shares one list; only getInstance resets it, and the
     * private constructor forces callers through that method.
     */
    static private ArrayList<Class> currentFragments;

    static {
        sFragmentMap = new HashMap<>();
        currentFragments = new ArrayList<>();
        sFragmentMap.put(0, NotificationTrackFragment.class);
        sFragmentMap.put(1, NotificationTrendsFragment.class);
        sFragmentMap.put(2, NotificationWatchAppFragment.class);
        sFragmentMap.put(3, NotificationPhoneAppFragment.class);
    }

    private OnboardingNotificationAdapter(FragmentManager fm) {
        super(fm);
    }

    public static OnboardingNotificationAdapter getInstance(FragmentManager fm) {
        if (currentFragments.size() > 0)
            currentFragments.clear();
        return new OnboardingNotificationAdapter(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        try {
            // newInstance needs a public no-argument constructor. If reflection fails, the stack
            // trace is printed and null is returned.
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
        // Unknown keys and classes already in the list are skipped; for example, calling
        // addNextPage(1) twice leaves one trends page. notifyDataSetChanged runs in either case.
        if(sFragmentMap.containsKey(nextPage) && !currentFragments.contains(sFragmentMap.get(nextPage))) {
            currentFragments.add(sFragmentMap.get(nextPage));
        }
        notifyDataSetChanged();
    }
}
