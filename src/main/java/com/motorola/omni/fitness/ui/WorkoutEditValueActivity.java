/*
 * Hosts a value-entry screen that returns its result to the caller, and can show a
 * distance-calibration info page before it. onCreate reads the launch extras and then either puts
 * WorkoutSetValueFragment straight into the content area or shows WorkoutCalibrationInfoFragment
 * first. addValueEditPage is the step from the info page to editing. In calibration mode the info
 * page keeps appearing until addValueEditPage has saved the "calibraion_info_shown" preference.
 * The screen ends through cancelValue or selectValue, which set the result and finish.
 */
package com.motorola.omni.fitness.ui;

import com.motorola.omni.R;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;

public class WorkoutEditValueActivity extends WorkoutBaseActivity {


  private float mPreviousValue = 0f;
  private int mValueType;
  private boolean mCalibrationInfoShown = false;
  private boolean mDistanceCalibration = false;
  private boolean mShowInfoOnly;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before any content is added, so this comes before the
    // fragment transactions below.
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    View view = getWindow().getDecorView();
    view.setBackgroundColor(getResources().getColor(android.R.color.white));


    mPreviousValue = getIntent().getFloatExtra("previous_value", 0f);
    mValueType = getIntent().getIntExtra("value_type", 0);
    mDistanceCalibration = getIntent().getBooleanExtra("dist_calibration", false);
    mShowInfoOnly = getIntent().getBooleanExtra("show_info_only", false);

    // Plain edits skip the preference check. Info-only mode always shows the info page, and
    // calibration shows it until the flag has been saved.
    if (!mDistanceCalibration && !mShowInfoOnly) {
      addValueEditPage();
    } else {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      mCalibrationInfoShown = prefs.getBoolean("calibraion_info_shown", false);

      if (mCalibrationInfoShown && !mShowInfoOnly) {
        addValueEditPage();
      } else {
        addDistanceCalibrationInfo();
      }
    }


  }

  private void addDistanceCalibrationInfo() {

    final FragmentManager fm = getFragmentManager();
    final FragmentTransaction transaction = fm.beginTransaction();

    String message = mShowInfoOnly?getString(R.string.decr_calibration_info_settings): getString(R.string.decr_calibration_info);
    WorkoutCalibrationInfoFragment frag = WorkoutCalibrationInfoFragment.getInstance(message);

    transaction.replace(android.R.id.content, frag);
    transaction.commit();
  }

  public float getPreviousValue() {
    return mPreviousValue;
  }
  public int getValueType() {
    return mValueType;
  }

  public void addValueEditPage() {

    // In info-only mode there is no value to edit, so the activity finishes with RESULT_OK and no
    // data, and the flag is not written to preferences.
    if (mShowInfoOnly) {
      mCalibrationInfoShown = true;
      setResult(RESULT_OK);
      finish();
    } else {
      if (mDistanceCalibration && !mCalibrationInfoShown) {
        mCalibrationInfoShown = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean("calibraion_info_shown", mCalibrationInfoShown).apply();
      }
      final FragmentManager fm = getFragmentManager();
      final FragmentTransaction transaction = fm.beginTransaction();
      WorkoutSetValueFragment frag = new WorkoutSetValueFragment();

      transaction.replace(android.R.id.content, frag);
      transaction.commit();
    }

  }

  public void cancelValue() {
    setResult(RESULT_CANCELED);
    finish();
  }

  public void selectValue(float arg) {
    Intent resultData = new Intent();
    // The caller reads the chosen number from the float extra "selected_value".
    resultData.putExtra("selected_value", arg);
    setResult(RESULT_OK, resultData);
    finish();
  }

  public boolean isDistanceCalibration() {
    return mDistanceCalibration;
  }
}
