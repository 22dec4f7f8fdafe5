/*
 * A pager adapter that builds one fragment per class in the given array and reuses a page's
 * instance while it is still reachable. Each page has a slot holding a weak reference. getItem
 * returns the live fragment from that slot, or makes a new one with the class's no-argument
 * constructor and stores it there.
 */
package com.motorola.omni;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class CachedFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private static class FragmentReference extends WeakReference<Fragment> {
        public FragmentReference(Fragment fragment) {
            super(fragment);
        }
    }

    private Class[] mItems = null;
    private FragmentReference[] mCache = null;

    public CachedFragmentPagerAdapter(FragmentManager fm, Class[] items) {
        super(fm);

        mItems = items;
        // A null items array gives an empty cache and a count of 0, so no page is ever asked for.
        mCache = new FragmentReference[items == null ? 0 : items.length];
        Arrays.fill(mCache, null);
    }

    @Override
    public Fragment getItem(int position) {
        // An empty slot, or a reference whose fragment has been garbage collected, leads to a
        // fresh instance.
        Fragment fragment = (mCache[position] == null ? null : mCache[position].get());

        if (fragment == null) {
            fragment = instantiateFragment(position);
            mCache[position] = new FragmentReference(fragment);
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.length;
    }

    protected Fragment instantiateFragment(int position) {
        Fragment fragment = null;
        try {
            Class fragmentClass = mItems[position];
            // newInstance needs an accessible no-argument constructor. Without one, the exception
            // below is caught.
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            // the fragment stays null if it can't be created
        }
        return fragment;
    }

}
