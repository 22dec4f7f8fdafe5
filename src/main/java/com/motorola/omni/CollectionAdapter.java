package com.motorola.omni;

import android.app.FragmentManager;

/**
 * FlowAdapter for managing fragment collection (main flow).
 *
 */
public class CollectionAdapter extends FlowAdapter {

  public CollectionAdapter(FragmentManager fm) {
    super(fm, sFragments);
  }

  /**
   * Array order is page order: AllDataFragment is page 0 and UserProfileFragment page 1.
   */
  private static final Class[] sFragments = { AllDataFragment.class, UserProfileFragment.class,
  };
}
