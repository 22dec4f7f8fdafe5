/*
 * Common base for workout pages, letting the host push ambient, refresh, state-change and focus
 * events to each page.
 */
package com.motorola.omni.fitness.ui;

import android.app.Fragment;

public abstract class WorkoutSessionFragment extends Fragment
{

  public abstract void enterAmbientView();
  public abstract void exitAmbientView();
  public abstract void refreshUi();
  public abstract void sessionStateChanged();
  public abstract void onPageFocus();

}
