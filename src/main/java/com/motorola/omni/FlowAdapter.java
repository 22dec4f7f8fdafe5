package com.motorola.omni;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

import java.util.Arrays;

/**
 *
 * Implementation of FragmentStatePagerAdapter to be used with multiple fragments. We should always
 * have another class extending this.
 *
 */
public class FlowAdapter extends FragmentStatePagerAdapter {

  private Class[] mFragments = null;
  private Fragment[] mFragmentCache = null;

  public FlowAdapter(FragmentManager fm, Class[] fragments) {
    super(fm);
    mFragments = fragments;
    mFragmentCache = new Fragment[mFragments.length];
    Arrays.fill(mFragmentCache, null);
  }

  @Override
  public Fragment getItem(int position) {
    // Each position builds its fragment once through the no-argument constructor and reuses it
    // until refresh, so every listed class needs an accessible no-argument constructor.
    if (null == mFragmentCache[position]) {
      try {
        mFragmentCache[position] = (Fragment) mFragments[position].newInstance();
      } catch (ReflectiveOperationException e) {
        // report the fragment that can't be created instead of returning an empty slot
        throw new IllegalStateException("Unable to create fragment " + mFragments[position], e);
      }
    }
    // Creation failures are thrown above, so this is not null.
    return mFragmentCache[position];
  }

  @Override
  public int getCount() {
    return mFragments.length;
  }

  public void refresh() {
    // Cached instances are dropped first, so later getItem calls build new fragments.
    Arrays.fill(mFragmentCache, null);
    notifyDataSetChanged();
  }
}
