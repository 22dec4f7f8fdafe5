package com.motorola.omni;

import android.app.FragmentManager;

/**
 * FlowAdapter with CaloriesFragment, WeeklyCalorieFragment and CaloriesInfoFragment
 *
 */
public class CaloriesAdapter extends FlowAdapter {

  public CaloriesAdapter(FragmentManager fm) {
    super(fm, sFragments);
  }

  /**
   * Array position is the pager page index, so reordering these changes navigation.
   */
  private static final Class[] sFragments = {
      //order matters for navigation
      CaloriesFragment.class,
      WeeklyCalorieFragment.class,
      CaloriesInfoFragment.class, };
}
