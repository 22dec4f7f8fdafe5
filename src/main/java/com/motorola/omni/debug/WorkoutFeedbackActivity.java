/*
 * Collects a feedback form about one recorded workout and passes it to FeedbackManager. onCreate
 * looks up the views, sets defaults, reads the workout uid and time from the launching intent, and
 * then wires the listeners. Tapping a picker field opens ValuePicker with the current choice
 * preselected; confirming calls onDialogItemSelected, which writes the chosen text back and
 * recomputes which sections are shown. The displayed text of each picker field is the form's
 * state: validation, visibility and the final WorkoutFeedback are all derived by comparing that
 * text with resource strings and string-array entries. Submit validates with canSubmitForm, fills
 * the single mFeedback object created in initData, and finishes the activity.
 */
package com.motorola.omni.debug;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.omni.R;
import com.motorola.omni.Utils;

public class WorkoutFeedbackActivity extends Activity {

    /**
     * Agree/disagree rating groups; mapRadioSelection turns each checked button into a code from 1
     * to 6.
     */
    private RadioGroup mPaceAcc;
    private RadioGroup mDistanceAcc;
    private RadioGroup mCalorieAcc;
    private RadioGroup mHrAcc;
    private RadioGroup mGpsSpeed;
    private RadioGroup mDataReadEase;
    private RadioGroup mPauseEase;
    private RadioGroup mEndEase;
    private RadioGroup mBatteryImpact;
    /**
     * Picker fields whose visible text is compared against string resources and array entries, so
     * their text is the selected value.
     */
    private TextView mDeviceType;
    private TextView mUserType;
    private TextView mWorkoutType;
    private TextView mTestType;
    private TextView mRefDevName;
    private TextView mWorkoutIntensity;
    /**
     * Free-text and numeric entries; blank or unparsable numeric entries become -1 when the
     * feedback is built.
     */
    private EditText mRefUserDevName;
    private EditText mRefDevDistance;
    private EditText mRefDevAvgPace;
    private EditText mRefDevMaxPace;
    private EditText mRefDevAvgHr;
    private EditText mRefDevMaxHr;
    private EditText mRefDevCalories;
    private EditText mRefFixedDistance;
    private EditText mPaceComment;
    private EditText mDistanceComment;
    private EditText mCalorieComment;
    private EditText mHrComment;
    private EditText mGpsComment;
    private EditText mGeneralComments;
    private Button mSubmitButton;
    /**
     * Optional sections that onValuesChanged shows or hides; canSubmitForm reads
     * mSectionRefDevApp's visibility, so that check depends on onValuesChanged having run.
     */
    private View mSectionWorkoutType;
    private View mSectionRefDevApp;
    private View mSectionFixedDistance;
    private View mSectionUserDeviceName;
    private TextView mRefDevDistanceTitle;
    private TextView mRefDevNameTitle;
    private TextView mRefFixedDistanceTitle;

    /**
     * Taken from the intent's "uid" and "time" extras; time is -1 when the extra is absent.
     */
    private String mWorkoutUid;
    private long mWorkoutTime;
    /**
     * Created once in initData and refilled by createFeedback on each submit.
     */
    private WorkoutFeedback mFeedback;

    private static final String TAG = WorkoutFeedbackActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_layout);

        final ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.feedback_title);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        // initControls must run first because the following steps dereference the view fields it
        // assigns.
        initControls();
        initDefaults();
        initData(getIntent());
        initListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Up navigation closes the form without submitting anything.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void initControls() {
        mDeviceType = (TextView) findViewById(R.id.device_type_response);
        mUserType = (TextView) findViewById(R.id.user_type_response);
        mWorkoutType = (TextView) findViewById(R.id.workout_type_response);
        mTestType = (TextView) findViewById(R.id.test_type_response);
        mSectionWorkoutType = findViewById(R.id.layout_workout_type);
        mSectionRefDevApp = findViewById(R.id.section_ref_values);
        mSectionFixedDistance = findViewById(R.id.layout_fixed_distance);
        mSectionUserDeviceName = findViewById(R.id.layout_user_device_name);
        mRefDevName = (TextView) findViewById(R.id.ref_devapp_response);
        mRefDevNameTitle = (TextView) findViewById(R.id.ref_devapp);
        mRefDevDistance = (EditText) findViewById(R.id.ref_devapp_distance);
        mRefDevAvgPace = (EditText) findViewById(R.id.ref_devapp_avgpace);
        mRefDevMaxPace = (EditText) findViewById(R.id.ref_devapp_maxpace);
        mRefDevAvgHr = (EditText) findViewById(R.id.ref_devapp_avghr);
        mRefDevMaxHr = (EditText) findViewById(R.id.ref_devapp_maxhr);
        mRefDevCalories = (EditText) findViewById(R.id.ref_devapp_totalcals);
        mRefFixedDistance = (EditText) findViewById(R.id.ref_fixed_distance);
        mRefUserDevName = (EditText) findViewById(R.id.ref_devapp_name_user);
        mRefDevDistanceTitle = (TextView) findViewById(R.id.ref_devapp_distance_title);
        mRefFixedDistanceTitle = (TextView) findViewById(R.id.ref_fixed_distance_title);

        mPaceAcc = (RadioGroup) findViewById(R.id.rate_pace);
        mDistanceAcc = (RadioGroup) findViewById(R.id.rate_distance);
        mCalorieAcc = (RadioGroup) findViewById(R.id.rate_calories);
        mHrAcc = (RadioGroup) findViewById(R.id.rate_hr);
        mGpsSpeed = (RadioGroup) findViewById(R.id.rate_gps);
        mPaceComment = (EditText) findViewById(R.id.pace_acc_comment);
        mDistanceComment = (EditText) findViewById(R.id.distance_acc_comment);
        mCalorieComment = (EditText) findViewById(R.id.calories_acc_comment);
        mHrComment = (EditText) findViewById(R.id.hr_acc_comment);
        mGpsComment = (EditText) findViewById(R.id.gps_speed_comment);

        mDataReadEase = (RadioGroup) findViewById(R.id.rate_dataReadEase);
        mPauseEase = (RadioGroup) findViewById(R.id.rate_pauseEase);
        mEndEase = (RadioGroup) findViewById(R.id.rate_endEase);
        mBatteryImpact = (RadioGroup) findViewById(R.id.rate_battery);
        mWorkoutIntensity = (TextView) findViewById(R.id.workout_intensity_response);
        mGeneralComments = (EditText) findViewById(R.id.general_comments_response);
        mSubmitButton = (Button) findViewById(R.id.submit);
    }

    private void initListeners() {
        mDeviceType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each picker passes the array it displays and its current text, so the dialog can
                // preselect the matching entry.
                showFragment(ValuePicker.DEVICE_TYPE, R.array.device_type_values,
                        mDeviceType.getText());
            }
        });

        mUserType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(ValuePicker.USER_TYPE, R.array.user_type_values,
                        mUserType.getText());
            }
        });

        mWorkoutType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(ValuePicker.WORKOUT_TYPE, R.array.workout_type_values,
                        mWorkoutType.getText());
            }
        });

        mTestType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(ValuePicker.TEST_TYPE, R.array.test_type_values,
                        mTestType.getText());
            }
        });

        mRefDevName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reference list depends on the chosen test type; for any other test type,
                // tapping this field does nothing.
                String testType = mTestType.getText().toString();
                if (getString(R.string.entry_ref_device).equals(testType)) {
                    showFragment(ValuePicker.REF_DEVICE_TYPE, R.array.ref_device_values,
                            mRefDevName.getText());
                } else if (getString(R.string.entry_ref_app).equals(testType)) {
                    showFragment(ValuePicker.REF_APP_TYPE, R.array.ref_app_values,
                            mRefDevName.getText());
                }
            }
        });

        mWorkoutIntensity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(ValuePicker.WORKOUT_INTENSITY, R.array.workout_intensity_values,
                        mWorkoutIntensity.getText());
            }
        });

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation happens only here, when Submit is pressed, not as the user types.
                if (!canSubmitForm()) {
                    Toast.makeText(WorkoutFeedbackActivity.this,
                            getString(R.string.err_form), Toast.LENGTH_LONG).show();
                } else {
                    submitForm();
                }
            }
        });

        // These watchers take no action, so typing in these fields does not change visibility or
        // validation.
        mRefDevDistance.addTextChangedListener(mWatcher);
        mRefFixedDistance.addTextChangedListener(mWatcher);
        mRefUserDevName.addTextChangedListener(mWatcher);
    }

    private void submitForm() {
        // createFeedback refills and returns the shared mFeedback instance rather than a new
        // object.
        WorkoutFeedback feedback = createFeedback();

        FeedbackManager manager = FeedbackManager.getInstance(this);
        // The last argument is true for every user type except the QA entry.
        manager.handleWorkoutFeedback(null, mWorkoutUid, mWorkoutTime, feedback, !isQaTest());

        finish();
    }

    private boolean isQaTest() {
        String userType = mUserType.getText().toString();
        // Exact, case-sensitive match against the QA user type string.
        return getString(R.string.user_type_qa).equals(userType);
    }

    /**
     * Maps each displayed picker value to its 1-based array position with getIntValue, so the
     * value is -1 when the text is still a placeholder. Hidden sections are read as well, so their
     * last contents are stored even when they are not shown.
     */
    private WorkoutFeedback createFeedback() {
        // general questions
        mFeedback.deviceType = getIntValue(mDeviceType.getText().toString(),
                R.array.device_type_values);
        mFeedback.testerType = getIntValue(mUserType.getText().toString(),
                R.array.user_type_values);
        mFeedback.workoutType = getIntValue(mWorkoutType.getText().toString(),
                R.array.workout_type_values);

        // reference app/device
        mFeedback.testType = getIntValue(mTestType.getText().toString(), R.array.test_type_values);
        // Derived from the numeric test type, so it depends on the order of entries in
        // test_type_values.
        mFeedback.referenceType = mapReferenceType(mFeedback.testType);
        // "Other" takes the user-typed name, the placeholder text stores an empty string, and any
        // listed entry stores its own text.
        if (getString(R.string.entry_other).equals(mRefDevName.getText().toString())) {
            mFeedback.referenceDeviceApp = mRefUserDevName.getText().toString();
        } else if (getString(R.string.feedback_select).equals(mRefDevName.getText().toString())) {
            mFeedback.referenceDeviceApp = "";
        } else {
            mFeedback.referenceDeviceApp = mRefDevName.getText().toString();
        }

        // reference app values
        if (getString(R.string.entry_fixed_distance).equals(mTestType.getText().toString())) {
            // The fixed-distance test type reads its own field; every other test type reads the
            // reference distance field, which yields -1 if that field is blank.
            mFeedback.referenceDistance = normalizeDistance(parseDouble(mRefFixedDistance));
        } else {
            mFeedback.referenceDistance = normalizeDistance(parseDouble(mRefDevDistance));
        }
        mFeedback.referenceAvgPace = normalizePace(parseDouble(mRefDevAvgPace));
        mFeedback.referenceMaxPace = normalizePace(parseDouble(mRefDevMaxPace));
        // Integer fields reject decimals; for example, "150.5" fails to parse and is stored as -1.
        mFeedback.referenceTotalCalories = parseInteger(mRefDevCalories);
        mFeedback.referenceAvgHr = parseInteger(mRefDevAvgHr);
        mFeedback.referenceMaxHr = parseInteger(mRefDevMaxHr);

        // Omni values
        mFeedback.paceAccuracy = mapRadioSelection(mPaceAcc.getCheckedRadioButtonId());
        mFeedback.paceComment = parseString(mPaceComment);
        mFeedback.distanceAccuracy = mapRadioSelection(mDistanceAcc.getCheckedRadioButtonId());
        mFeedback.distanceComment = parseString(mDistanceComment);
        mFeedback.calorieAccuracy = mapRadioSelection(mCalorieAcc.getCheckedRadioButtonId());
        mFeedback.calorieComment = parseString(mCalorieComment);
        mFeedback.heartRateAccuracy = mapRadioSelection(mHrAcc.getCheckedRadioButtonId());
        mFeedback.heartRateComment = parseString(mHrComment);
        mFeedback.gpsFixSpeed = mapRadioSelection(mGpsSpeed.getCheckedRadioButtonId());
        mFeedback.gpsFixComment = parseString(mGpsComment);
        mFeedback.workoutIntensity = getIntValue(mWorkoutIntensity.getText().toString(),
                R.array.workout_intensity_values);
        mFeedback.pauseResumeExperience = mapRadioSelection(mPauseEase.getCheckedRadioButtonId());
        mFeedback.dataReadability = mapRadioSelection(mDataReadEase.getCheckedRadioButtonId());
        mFeedback.endWorkoutExperience = mapRadioSelection(mEndEase.getCheckedRadioButtonId());
        mFeedback.batteryExperience = mapRadioSelection(mBatteryImpact.getCheckedRadioButtonId());
        mFeedback.generalComments = parseString(mGeneralComments);
        // Copies the time received from the intent, which is -1 if no "time" extra was supplied.
        mFeedback.workoutTime = mWorkoutTime;
        return mFeedback;
    }

    /**
     * Converts kilometres or miles to metres, leaving the -1 sentinel untouched. For example, 5 km
     * becomes 5000 and 3 miles becomes 4827. A typed value of exactly -1 is indistinguishable from
     * a blank entry.
     */
    private double normalizeDistance(double distance) {
        if (distance != -1) {
            if (Utils.isMetricSystem(this)) {
                distance = distance * 1000;
            } else {
                distance = distance * 1609;
            }
        }
        return distance;
    }

    /**
     * Scales by 60: for example, 5.5 becomes 330 in metric. In imperial it also divides by 1.609,
     * so 8 becomes about 298.3, turning a per-mile figure into a per-kilometre one. An entry such
     * as "5:30" fails to parse upstream and stays -1.
     */
    private double normalizePace(double pace) {
        if (pace != -1) {
            if (Utils.isMetricSystem(this)) {
                pace = pace * 60;
            } else {
                pace = pace * 60 / 1.609;
            }
        }
        return pace;
    }

    /**
     * Returns -1 for empty text or text Double.parseDouble rejects; the failure is only logged,
     * not shown to the user.
     */
    private double parseDouble(EditText control) {
        double result = -1;
        CharSequence entry = control.getText();
        if (!TextUtils.isEmpty(entry)) {
            try {
                result = Double.parseDouble(entry.toString());
            } catch (NumberFormatException e) {
                Log.e(TAG, "failed to parse entry as double " + entry);
            }
        }
        return result;
    }

    private int parseInteger(EditText control) {
        int result = -1;
        CharSequence entry = control.getText();
        if (!TextUtils.isEmpty(entry)) {
            try {
                result = Integer.parseInt(entry.toString());
            } catch (NumberFormatException e) {
                Log.e(TAG, "failed to parse entry as integer " + entry);
            }
        }
        return result;
    }

    /**
     * Never returns null, so comment fields are stored as an empty string when left blank.
     */
    private String parseString(EditText control) {
        CharSequence entry = control.getText();
        return TextUtils.isEmpty(entry) ? "" : entry.toString();
    }

    @SuppressWarnings("deprecation")
    private void showFragment(int id, int displValues, CharSequence oldValue) {
        // Any dialog already tagged "dialog" is removed in the same transaction, so at most one
        // picker is shown at a time.
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        final Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }

        // getIntValue is 1-based and never returns 0. For example, the third entry gives 3, which
        // becomes index 2. Unknown text stays -1, which opens the list with nothing checked.
        int selected = getIntValue(oldValue.toString(), displValues);
        if (selected > 0) {
            selected = selected - 1;
        }

        final DialogFragment device = ValuePicker.getInstance(id, displValues, selected);
        device.show(ft, "dialog");
    }

    /**
     * Codes follow the order of test_type_values entries: 1 through 4 map to the four labels, and
     * -1 or any other code yields an empty string.
     */
    private String mapReferenceType(int feedbackCode) {
        String value = "";
        switch (feedbackCode) {
            case 1:
                value = "device";
                break;
            case 2:
                value = "app";
                break;
            case 3:
                value = "fixed";
                break;
            case 4:
                value = "none";
                break;
        }
        return value;
    }

    /**
     * Expects a checked button id from one of the rating groups; any unrecognised id, including
     * the -1 a group reports when nothing is checked, maps to -1.
     */
    private int mapRadioSelection(int id) {
        int code;
        switch (id) {
            case R.id.opt_strong_agree:
                code = 1;
                break;
            case R.id.opt_agree:
                code = 2;
                break;
            case R.id.opt_neutral:
                code = 3;
                break;
            case R.id.opt_disagree:
                code = 4;
                break;
            case R.id.opt_strong_disagree:
                code = 5;
                break;
            case R.id.opt_dont_know:
                code = 6;
                break;
            default:
                code = -1;
                break;
        }
        return code;
    }

    /**
     * Linear, exact-match lookup in the given string array. It returns the first match's position
     * plus one, or -1 when the text is not an entry, such as the placeholder text.
     */
    private int getIntValue(String valueName, int id) {
        String[] values = getResources().getStringArray(id);
        int size = values.length;
        for (int i = 0; i < size; i++) {
            if (values[i].equals(valueName)) {
                return i + 1;
            }
        }
        return -1;
    }

    private void initDefaults() {
        // All optional sections start hidden; onValuesChanged reveals them once pickers are set.
        mSectionWorkoutType.setVisibility(View.GONE);
        mSectionRefDevApp.setVisibility(View.GONE);
        mSectionFixedDistance.setVisibility(View.GONE);
        mSectionUserDeviceName.setVisibility(View.GONE);

        // Every rating starts at neutral, so an untouched group submits code 3 rather than -1.
        mPaceAcc.check(R.id.opt_neutral);
        mDistanceAcc.check(R.id.opt_neutral);
        mCalorieAcc.check(R.id.opt_neutral);
        mHrAcc.check(R.id.opt_neutral);
        mGpsSpeed.check(R.id.opt_neutral);
        mDataReadEase.check(R.id.opt_neutral);
        mPauseEase.check(R.id.opt_neutral);
        mEndEase.check(R.id.opt_neutral);
        mBatteryImpact.check(R.id.opt_neutral);

        String unitString;
        // Both distance titles name the unit that normalizeDistance will convert from, so they
        // must stay consistent with Utils.isMetricSystem.
        if (Utils.isMetricSystem(this)) {
            unitString = getString(R.string.ref_distance,
                    getString(R.string.unit_kilometres));
        } else {
            unitString = getString(R.string.ref_distance,
                    getString(R.string.unit_miles));
        }
        mRefFixedDistanceTitle.setText(unitString);
        mRefDevDistanceTitle.setText(unitString);
    }

    /**
     * Recomputes section visibility from the current picker texts after each dialog choice. A test
     * type matching none of the four entries leaves the reference sections as they were.
     */
    private void onValuesChanged() {
        String userType = mUserType.getText().toString();
        if (getString(R.string.user_type_qa).equals(userType)) {
            mSectionWorkoutType.setVisibility(View.VISIBLE);
        } else {
            mSectionWorkoutType.setVisibility(View.GONE);
        }

        String testType = mTestType.getText().toString();
        if (getString(R.string.entry_ref_app).equals(testType) ||
                getString(R.string.entry_ref_device).equals(testType)) {
            mSectionRefDevApp.setVisibility(View.VISIBLE);
            mSectionFixedDistance.setVisibility(View.GONE);
            // The title follows the test type, while the picked name in mRefDevName is kept even
            // when the test type changes.
            mRefDevNameTitle.setText(getRefDeviceTitle(testType));
        } else if (getString(R.string.entry_fixed_distance).equals(testType)) {
            mSectionRefDevApp.setVisibility(View.GONE);
            mSectionFixedDistance.setVisibility(View.VISIBLE);
        } else if (getString(R.string.entry_no_reference).equals(testType)) {
            mSectionRefDevApp.setVisibility(View.GONE);
            mSectionFixedDistance.setVisibility(View.GONE);
        }

        // Checks the visibility of the name view itself rather than its section, then shows the
        // free-text name entry only when "Other" is selected.
        if (mRefDevName.getVisibility() == View.VISIBLE && getString(R.string.entry_other)
                .equals(mRefDevName.getText().toString())) {
            mSectionUserDeviceName.setVisibility(View.VISIBLE);
        } else {
            mSectionUserDeviceName.setVisibility(View.GONE);
        }
    }

    private String getRefDeviceTitle(String testType) {
        // Any test type other than the reference-app entry gets the device title.
        return testType.equals(getString(R.string.entry_ref_app)) ?
                getString(R.string.entry_ref_app_title) :
                    getString(R.string.entry_ref_device_title);
    }

    /**
     * Shared by the three text fields registered in initListeners; every callback is empty.
     */
    private TextWatcher mWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // don't care
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // don't care
        }

        @Override
        public void afterTextChanged(Editable s) {
            // don't care
        }

    };

    /**
     * Device, user and test type must each differ from the placeholder; otherwise the method
     * returns false. QA users also need a workout type, and reference or fixed-distance tests need
     * their distance entered. When the reference section is visible, a listed name or a typed name
     * for "Other" is required.
     */
    private boolean canSubmitForm() {
        boolean enable = false;
        String selectValue = getString(R.string.feedback_select);
        String device = mDeviceType.getText().toString();
        if (!selectValue.equals(device)) {
            String user = mUserType.getText().toString();
            if (!selectValue.equals(user)) {
                String test = mTestType.getText().toString();
                if (!selectValue.equals(test)) {
                    String workoutType = mWorkoutType.getText().toString();

                    // make sure QA users provide workout type
                    if (getString(R.string.user_type_qa).equals(user) && selectValue.equals(workoutType)) {
                        return false;
                    }

                    // verify additional parts of form based on test type selected
                    if ((getString(R.string.entry_ref_app).equals(test) ||
                            getString(R.string.entry_ref_device).equals(test))) {
                        if (isEmpty(mRefDevDistance)) {
                            return false;
                        }
                    } else if (getString(R.string.entry_fixed_distance).equals(test)) {
                        if (isEmpty(mRefFixedDistance)) {
                            return false;
                        }
                    }

                    // Relies on visibility set by onValuesChanged rather than re-checking the test
                    // type, so the two must agree on when the reference section applies.
                    if (mSectionRefDevApp.getVisibility() == View.VISIBLE) {
                        // make sure ref_app/device is specified
                        String deviceSelected = mRefDevName.getText().toString();
                        if (getString(R.string.entry_other).equals(deviceSelected)) {
                            if (isEmpty(mRefUserDevName)) {
                                return false;
                            }
                        } else if (selectValue.equals(deviceSelected)) {
                            return false;
                        }
                    }
                    enable = true;
                }
            }
        }
        return enable;
    }

    private boolean isEmpty(EditText control) {
        CharSequence entry = control.getText();
        return TextUtils.isEmpty(entry);
    }

    /**
     * getStringExtra returns null when "uid" is missing, and that null is passed to
     * FeedbackManager unchanged.
     */
    private void initData(Intent intent) {
        mWorkoutUid = intent.getStringExtra("uid");
        mWorkoutTime = intent.getLongExtra("time", -1L);
        mFeedback = new WorkoutFeedback();
    }

    /**
     * Called by ValuePicker when the user confirms a choice, with the dialog's id constant and the
     * chosen array string. Ids without a case are ignored, but visibility is still recomputed.
     */
    public void onDialogItemSelected(int id, String value) {
        switch (id) {
            case ValuePicker.DEVICE_TYPE:
                mDeviceType.setText(value);
                break;
            case ValuePicker.USER_TYPE:
                mUserType.setText(value);
                break;
            case ValuePicker.WORKOUT_TYPE:
                mWorkoutType.setText(value);
                break;
            case ValuePicker.TEST_TYPE:
                mTestType.setText(value);
                break;
            // Both reference lists write to the same field, so the stored name does not record
            // which list it came from.
            case ValuePicker.REF_DEVICE_TYPE:
                mRefDevName.setText(value);
                break;
            case ValuePicker.REF_APP_TYPE:
                mRefDevName.setText(value);
                break;
            case ValuePicker.WORKOUT_INTENSITY:
                mWorkoutIntensity.setText(value);
                break;
        }
        onValuesChanged();
    }

    /**
     * Single-choice list dialog over a string array. The caller's id and array resource travel in
     * the fragment arguments, so the dialog can be rebuilt by the framework.
     */
    public static class ValuePicker extends DialogFragment implements
            DialogInterface.OnClickListener {
        private int mDisplayValues;
        private String[] mValues;
        private int mSelected;
        private int mId;

        /**
         * Routing ids echoed back to onDialogItemSelected to tell which field to update.
         */
        public static final int TEST_TYPE = 4;
        public static final int REF_DEVICE_TYPE = 5;
        public static final int REF_APP_TYPE = 6;
        public static final int WORKOUT_TYPE = 3;
        public static final int USER_TYPE = 2;
        public static final int DEVICE_TYPE = 1;
        public static final int WORKOUT_INTENSITY = 7;

        /**
         * Fragments need a public no-argument constructor so the framework can recreate them;
         * state comes from the arguments instead.
         */
        public ValuePicker() {
        }

        /**
         * Packs the id, array resource and preselected index (-1 for none) into arguments under
         * the keys read back in onCreate.
         */
        public static ValuePicker getInstance(int id, int displValues,
                int selected) {
            ValuePicker d = new ValuePicker();
            Bundle b = new Bundle();
            b.putInt("id", id);
            b.putInt("values", displValues);
            b.putInt("selected", selected);
            d.setArguments(b);
            return d;
        }

        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            // mValues must be loaded here, since onClick indexes it with mSelected when OK is
            // pressed.
            mValues = getActivity().getResources().getStringArray(
                    mDisplayValues);
            b.setSingleChoiceItems(mValues, mSelected, this)
                    .setPositiveButton(android.R.string.ok, this)
                    .setNegativeButton(android.R.string.cancel, this);

            AlertDialog dlg = b.create();
            // Removes the separators between list rows.
            dlg.getListView().setDivider(null);
            return dlg;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Runs before onCreateDialog in the fragment lifecycle, so mDisplayValues is set
            // before the array is loaded.
            Bundle args = getArguments();
            mDisplayValues = args.getInt("values");
            mSelected = args.getInt("selected");
            mId = args.getInt("id");
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // A non-negative value is a tapped list row, which only updates the selection. Buttons
            // arrive as negative constants, so OK commits only if some row was selected, and
            // Cancel does nothing before the dialog closes.
            if (which >= 0) {
                mSelected = which;
            } else if (which == Dialog.BUTTON_POSITIVE && mSelected >= 0) {
                String value = mValues[mSelected];
                WorkoutFeedbackActivity activity = (WorkoutFeedbackActivity) getActivity();
                // getActivity can be null once the fragment is detached, in which case the choice
                // is dropped.
                if (activity != null) {
                    activity.onDialogItemSelected(mId, value);
                }
            }
        }
    }
}
