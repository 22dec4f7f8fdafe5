/*
 * Lets the user enter a workout goal on two or three cyclic number wheels, reading the value type
 * from the host WorkoutEditValueActivity (1 time, 2 distance, 3 calories). onStart creates the
 * Handler, then onResume calls refreshUI, which sets the ranges and labels and calls one setter to
 * load the activity's previous value. Each setter starts an odometer-style roll-in animation that
 * onStop cancels. When set is pressed, convertValue turns the wheel positions into milliseconds,
 * meters or calories. A nonzero result is stored in default shared preferences (except during
 * distance calibration) and passed to selectValue, while cancel calls cancelValue.
 */
package com.motorola.omni.fitness.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.wearable.R;
import android.view.ContextThemeWrapper;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.motorola.omni.SettingsManager;
import com.motorola.omni.fitness.WorkoutSessionUtils;

/**
 * Lets the user pick a time, distance or calorie goal for a workout on tumblers.
 */
public class WorkoutSetValueFragment extends Fragment implements NumberPicker.OnValueChangeListener {

    private static final String TAG = WorkoutSetValueFragment.class.getSimpleName();

    /**
     * Left wheel holds the most significant part: hours, whole distance units or calorie hundreds.
     */
    private WheelVerticalView mLeftTumbler;
    private NumericWheelAdapter mLeftTumblerAdapter;
    /**
     * Right wheel holds minutes, hundredths of a distance unit or calorie units, and it is the
     * first to move in every animation.
     */
    private WheelVerticalView mRightTumbler;
    private NumericWheelAdapter mRightTumblerAdapter;
    /**
     * Center wheel is used only for calories, as the tens digit; for time and distance it gets no
     * adapter and refreshUI hides it.
     */
    private WheelVerticalView mCenterTumbler;
    private NumericWheelAdapter mCenterTumblerAdapter;

    // UI elements
    private ImageButton mValueSetView;
    private TextView mValue_period;
    private TextView mValue_timer_decimal_title;
    private TextView mValue_timer_mantissa_title;
    /**
     * Set in onCreateView from the settings; it chooses miles over kilometers for both showing and
     * converting distance.
     */
    private boolean mImperialUnits = false;
    /**
     * 1 = time, 2 = distance, 3 = calories, read from the activity in initUi and again on each
     * refreshUI; -1 until then.
     */
    private int mValueType = -1;
    /**
     * Last converted goal in ms, meters or calories depending on the type; refreshUI resets it to
     * -1.
     */
    private float mValue = -1;
    private TextView mTitle;
    private ImageButton mCancelBtn;

    // Runs the delayed tumbler animation steps
    private Handler mHandler;
    // Flags for which tumblers still have to animate
    private boolean mbAnimateRight = true;
    private boolean mbAnimateLeft = false;
    private boolean mbAnimateCenter = false;

    /**
     * Each run does one animation step, in the fixed order right, center, left, clearing that
     * wheel's flag so the next post picks the following wheel.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mbAnimateRight) {
                // Rolls the right wheel back the 4 items startTumblerAnimation jumped it ahead,
                // over 2 seconds.
                mRightTumbler.scroll(-4, 2000);
                mbAnimateRight = false;
                // The next step is posted after the same 2 seconds so it starts once the right
                // wheel has settled; a null handler means onStop already ran, and the chain ends.
                if (mbAnimateCenter) {
                    if (mHandler != null)
                        mHandler.postDelayed(mRunnable, 2000);
                } else if (mbAnimateLeft) {
                    if (mHandler != null)
                        mHandler.postDelayed(mRunnable, 2000);
                }
            } else if (mbAnimateCenter) {
                // Carry step: undoes the one-item advance given to the center wheel when the right
                // wheel wrapped.
                mCenterTumbler.scroll(-1, 1000);
                mbAnimateCenter = false;
                if (mbAnimateLeft) {
                    if (mHandler != null)
                        mHandler.postDelayed(mRunnable, 1000);
                }
            } else if (mbAnimateLeft) {
                mbAnimateLeft = false;
                // Last step of the chain; it posts nothing further.
                mLeftTumbler.scroll(-1, 1000);
            }
        }
    };

    /**
     * Makes an odometer roll-in: each wheel is first moved past its real value, then mRunnable
     * scrolls it back so it counts down onto the value. Example for time 00:58: minutes go to
     * 58+4, which the cyclic 0-59 wheel shows as 02. That smaller index marks a wrap, so hours are
     * moved to 01 as well. The runnable then rolls minutes back 4 and hours back 1, ending at
     * 00:58. Does nothing before onStart or after onStop, since mHandler is null then.
     */
    public void startTumblerAnimation(int delay) {

        if (mHandler != null) {
            // Flags left from an earlier, cancelled run are cleared so that only the wheels moved
            // here get scrolled back.
            mbAnimateRight = mbAnimateLeft = mbAnimateCenter = false;
            switch (mValueType) {
                case 1: // time
                    int previousRight = mRightTumbler.getCurrentItem();
                    mRightTumbler.setCurrentItem(mRightTumbler.getCurrentItem() + 4);
                    mbAnimateRight = true;
                    // Posting before the carry checks below is fine, because the runnable reads
                    // the flags only when it fires, delay ms later.
                    mHandler.postDelayed(mRunnable, delay);

                    if (previousRight > mRightTumbler.getCurrentItem()) {
                        mLeftTumbler.setCurrentItem(mLeftTumbler.getCurrentItem() + 1);
                        mbAnimateLeft = true;
                    }
                    break;
                case 2: // distance
                    int previousMiles = mRightTumbler.getCurrentItem();
                    mRightTumbler.setCurrentItem(mRightTumbler.getCurrentItem() + 4);
                    mbAnimateRight = true;
                    mHandler.postDelayed(mRunnable, delay);

                    if (previousMiles > mRightTumbler.getCurrentItem()) {
                        mLeftTumbler.setCurrentItem(mLeftTumbler.getCurrentItem() + 1);
                        mbAnimateLeft = true;
                    }
                    break;
                case 3: // calories
                    int previousUnits = mRightTumbler.getCurrentItem();
                    mRightTumbler.setCurrentItem(mRightTumbler.getCurrentItem() + 4);
                    mbAnimateRight = true;
                    mHandler.postDelayed(mRunnable, delay);

                    // Calories need a two-level carry: a wrap of the units bumps the tens, and if
                    // that makes the tens wrap from 9 to 0 the hundreds are bumped too. Example
                    // 198: units 8+4 wraps to 2, tens 9+1 wraps to 0 and hundreds become 2, then
                    // the chain rolls back right, center, left to show 198 again.
                    int prevTens = mCenterTumbler.getCurrentItem();
                    if (previousUnits > mRightTumbler.getCurrentItem()) {
                        mCenterTumbler.setCurrentItem(mCenterTumbler.getCurrentItem() + 1);
                        mbAnimateCenter = true;
                    }

                    if (prevTens > mCenterTumbler.getCurrentItem()) {
                        mLeftTumbler.setCurrentItem(mLeftTumbler.getCurrentItem() + 1);
                        mbAnimateLeft = true;
                    }
                    break;
            }
        }
    }

    /**
     * Nulling the handler both cancels pending steps and stops a running step from posting
     * another; onStart makes a fresh one.
     */
    public void stopTumblerAnimation() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The wheels are inflated through a cloned inflater that applies TumblerTheme on top of
        // the activity theme.
        Context themeContext = new ContextThemeWrapper(getActivity(), R.style.TumblerTheme);
        LayoutInflater localInflater = inflater.cloneInContext(themeContext);
        View view = localInflater.inflate(R.layout.workout_set_value_fragment, container, false);

        initUi(view);

        // Read before onResume runs, so refreshUI and setDistance see the current unit setting.
        mImperialUnits = !SettingsManager.getInstance().isMetricSystem(getActivity());
        return view;
    }

    /**
     * Finds the wheels and buttons and attaches adapters and listeners, leaving ranges and values
     * to refreshUI. The host must be a WorkoutEditValueActivity, and nothing is set up if no
     * activity is attached.
     */
    private void initUi(View layout) {
        WorkoutEditValueActivity act = (WorkoutEditValueActivity) getActivity();
        if (act != null) {
            mValueType = act.getValueType();

            mValue_period = (TextView) layout.findViewById(R.id.value_period);

            mLeftTumbler = (WheelVerticalView) layout.findViewById(R.id.left_tumbler);
            mRightTumbler = (WheelVerticalView) layout.findViewById(R.id.right_tumbler);
            mCenterTumbler = (WheelVerticalView) layout.findViewById(R.id.center_tumbler);

            // Every wheel wraps around and shows one item; the carry checks in
            // startTumblerAnimation depend on this wrap-around.
            mLeftTumbler.setCyclic(true);
            mLeftTumbler.setInterpolator(new AnticipateOvershootInterpolator());
            mLeftTumbler.setVisibleItems(1);
            mRightTumbler.setCyclic(true);
            mRightTumbler.setInterpolator(new AnticipateOvershootInterpolator());
            mRightTumbler.setVisibleItems(1);
            mCenterTumbler.setCyclic(true);
            mCenterTumbler.setInterpolator(new AnticipateOvershootInterpolator());
            mCenterTumbler.setVisibleItems(1);

            switch (mValueType) {

                case 1: // time
                    // Starts a 4-item, 2-second spin on each wheel that this type shows.
                    mLeftTumbler.scroll(-4, 2000);
                    mRightTumbler.scroll(-4, 2000);
                    // With %02d the parts show two digits, so the right distance wheel's 5 reads
                    // as 05, that is five hundredths.
                    mLeftTumblerAdapter =
                            new NumericWheelAdapter(getActivity(), "%02d",
                                    R.layout.tumbler_item,
                                    R.id.tumbler_text);
                    mRightTumblerAdapter =
                            new NumericWheelAdapter(getActivity(), "%02d",
                                    R.layout.tumbler_item,
                                    R.id.tumbler_text);
                    break;
                case 2: // distance
                    mLeftTumbler.scroll(-4, 2000);
                    mRightTumbler.scroll(-4, 2000);
                    mLeftTumblerAdapter =
                            new NumericWheelAdapter(
                                    getActivity(),
                                    "%02d",
                                    R.layout.tumbler_item,
                                    R.id.tumbler_text);
                    mRightTumblerAdapter =
                            new NumericWheelAdapter(
                                    getActivity(),
                                    "%02d",
                                    R.layout.tumbler_item,
                                    R.id.tumbler_text);
                    break;
                case 3: // calories
                    mLeftTumbler.scroll(-4, 2000);
                    mCenterTumbler.scroll(-4, 2000);
                    mRightTumbler.scroll(-4, 2000);
                    // Each calorie wheel is a single decimal digit, so plain %d is enough.
                    mLeftTumblerAdapter =
                            new NumericWheelAdapter(getActivity(), "%d",
                                    R.layout.tumbler_item,
                                    R.id.tumbler_text);
                    mRightTumblerAdapter =
                            new NumericWheelAdapter(getActivity(), "%d",
                                    R.layout.tumbler_item,
                                    R.id.tumbler_text);
                    mCenterTumblerAdapter =
                            new NumericWheelAdapter(getActivity(), "%d",
                                    R.layout.tumbler_item,
                                    R.id.tumbler_text);
                    break;
            }

            mLeftTumbler.setViewAdapter(mLeftTumblerAdapter);
            mRightTumbler.setViewAdapter(mRightTumblerAdapter);
            // Only the calorie type creates a center adapter.
            if (mCenterTumblerAdapter != null) {
                mCenterTumbler.setViewAdapter(mCenterTumblerAdapter);
                mCenterTumblerAdapter.setMinValue(0);
            }

            // Minimums are set once here; maximums depend on the type and are set in refreshUI.
            mLeftTumblerAdapter.setMinValue(0);
            mRightTumblerAdapter.setMinValue(0);

            mValue_timer_decimal_title = (TextView) layout.findViewById(R.id.timer_decimal_title);
            mValue_timer_mantissa_title = (TextView) layout.findViewById(R.id.timer_mantissa_title);
            mValueSetView = (ImageButton) layout.findViewById(R.id.value_set);

            mCancelBtn = (ImageButton) layout.findViewById(R.id.value_cancel);
            // Set converts and submits the current wheel values; toggleSetButton makes it
            // unclickable while all digits are zero.
            mValueSetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    convertValue();
                }
            });

            mCancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    WorkoutEditValueActivity act = (WorkoutEditValueActivity) getActivity();
                    if (act != null) {
                        act.cancelValue();
                    }
                }
            });
            mTitle = (TextView) layout.findViewById(R.id.title);

            // Re-checks the set button each time any wheel's current item changes.
            OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
                @Override
                public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                    if (oldValue != newValue) {
                        toggleSetButton();
                    }
                }
            };
            mLeftTumbler.addChangingListener(wheelListener);
            mCenterTumbler.addChangingListener(wheelListener);
            mRightTumbler.addChangingListener(wheelListener);
        }
    }

    /**
     * Each resume reloads the type and the previous value, so wheel positions that were not
     * submitted are discarded.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshUI();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Created here, before onResume triggers refreshUI and its animation, which needs a
        // non-null handler.
        mHandler = new Handler();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopTumblerAnimation();
    }

    /**
     * Applies the type's ranges, separator and labels, then loads the activity's previous value
     * (-1 meaning none) into the wheels. The setters also start the roll-in. Maximums must be set
     * before the setters place items.
     */
    public void refreshUI() {

        View layout = getView();

        if (layout != null) {
            WorkoutEditValueActivity act = (WorkoutEditValueActivity) getActivity();
            if (act != null) {
                mValueType = act.getValueType();
                mValue = -1; // Reset to default
                switch (mValueType) {
                    case 1: // time
                        mValue_period.setVisibility(View.VISIBLE);
                        mValue_period.setText(":");
                        mCenterTumbler.setVisibility(View.GONE);
                        // Time: 0-12 hours on the left and 0-59 minutes on the right, so at most
                        // 12:59.
                        mLeftTumblerAdapter.setMaxValue(12);
                        mRightTumblerAdapter.setMaxValue(59);
                        mValue_timer_decimal_title.setText(R.string.unit_hours_short);
                        mValue_timer_mantissa_title.setText(R.string.unit_minutes_short);
                        setTime(act.getPreviousValue());
                        mTitle.setText(R.string.set_value_time_title);
                        break;
                    case 2: // distance
                        mValue_period.setVisibility(View.VISIBLE);
                        mValue_period.setText(getString(R.string.value_decimal_point));
                        mCenterTumbler.setVisibility(View.GONE);
                        // Distance: whole units 0-99 and hundredths 0-99, so at most 99.99 km or
                        // mi.
                        mLeftTumblerAdapter.setMaxValue(99);
                        mRightTumblerAdapter.setMaxValue(99);

                        mValue_timer_mantissa_title
                                .setText(mImperialUnits ? R.string.unit_distance_mi : R.string.unit_distance_km);
                        setDistance(act.getPreviousValue());
                        mTitle.setText(R.string.set_value_distance_title);

                        break;

                    case 3: // calories
                        mValue_period.setVisibility(View.GONE);
                        mCenterTumbler.setVisibility(View.VISIBLE);
                        // Calories: three decimal digits, from 0 to 999.
                        mLeftTumblerAdapter.setMaxValue(9);
                        mRightTumblerAdapter.setMaxValue(9);
                        mCenterTumblerAdapter.setMaxValue(9);

                        mValue_timer_decimal_title.setVisibility(View.GONE);
                        mValue_timer_mantissa_title.setVisibility(View.GONE);

                        setCalories(act.getPreviousValue());
                        mTitle.setText(R.string.set_value_calories_title);
                        break;
                }

                toggleSetButton();
            }
        }
    }

    /**
     * Reads the wheels into mValue; a zero result is dropped without notice, so only a nonzero
     * goal reaches the activity.
     */
    private void convertValue() {
        switch (mValueType) {
            case 1: // time
                mValue = getDurationGoalInMs(mLeftTumbler.getCurrentItem(), mRightTumbler.getCurrentItem());
                break;
            case 2: // distance
                mValue = getDistanceGoalInMeters(mLeftTumbler.getCurrentItem(), mRightTumbler.getCurrentItem());
                break;
            case 3: // calories
                mValue = getCalorieGoal(mLeftTumbler.getCurrentItem(), mCenterTumbler.getCurrentItem(), mRightTumbler.getCurrentItem());
                break;
        }

        if (mValue != 0) {
            WorkoutEditValueActivity act = (WorkoutEditValueActivity) getActivity();
            if (act != null) {
                // In distance calibration mode the value still goes to the activity but is not
                // stored as a goal preference.
                if (!act.isDistanceCalibration()) {
                    switch (mValueType) {
                        case 1:
                            putFloatPref("goal_type_timed", mValue);
                            break;
                        case 2:
                            putFloatPref("goal_type_distance", mValue);
                            break;
                        case 3:
                            putFloatPref("goal_type_calories", mValue);
                            break;
                    }
                }
                act.selectValue(mValue);
            }
        }
    }

    /**
     * Writes to the default shared preferences, with apply saving in the background; does nothing
     * without an attached activity and returns a null Void.
     */
    private Void putFloatPref(String key, float value) {
        WorkoutEditValueActivity act = (WorkoutEditValueActivity) getActivity();
        if (act != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(act);
            sharedPref.edit().putFloat(key, value).apply();
        }
        return null;
    }

    /**
     * Splits a calorie count into three digits, defaulting to 250 when the previous value is -1.
     * Example 437: hundreds 4, tens (437-400)/10 = 3, units 437-430 = 7. The int casts cut off
     * fractions.
     */
    private void setCalories(Float cals) {
        int hundreds = 2, tens = 5, units = 0;
        if (cals.floatValue() != -1) { // Set default from previous value if available
            hundreds = (int) (cals / 100);
            tens = (int) ((cals - (hundreds * 100)) / 10);
            units = (int) ((cals - ((hundreds * 100) + (tens * 10))));
        }
        mLeftTumbler.setCurrentItem(hundreds);
        mCenterTumbler.setCurrentItem(tens);
        mRightTumbler.setCurrentItem(units);

        startTumblerAnimation(500);
    }

    /**
     * Inverse of setCalories: 4, 3 and 7 give 437.
     */
    private int getCalorieGoal(int hundreds, int tens, int units) {
        return hundreds * 100 + tens * 10 + units;
    }

    /**
     * Convert to miles or km depending on unit selection and place in the tumbler
     * @param distance distance in meters
     */
    private void setDistance(Float distance) {
        // With no previous value the wheels show 01.00. Despite their names, km and meters hold
        // the whole and hundredths parts of whichever unit is shown.
        int km = 1;
        int meters = 0;
        if (distance.floatValue() != -1) { // Set default from previous value if available
            if(mImperialUnits) {
                float miles = com.motorola.omni.fitness.WorkoutSessionUtils.convertMetersToMiles(distance);
                km = (int) miles;
                // Example: 3.996 miles gives km 3 and round(99.6) = 100, which the check below
                // carries into 4.00.
                meters = Math.round((miles - km) * 100);
                if (meters > 99) {  //Rounding here will lead to 99.xx whose roundoff can make it 100
                    km = km + 1;
                    meters = 0;
                }
            }
            else {
                // Metric keeps tens of meters, truncating: 5432 m becomes 5 and (5432-5000)/10 =
                // 43, shown as 05.43, so the last 2 m are lost.
                km = (int) (distance / 1000);
                meters = (int) ((distance - 1000 * km) / 10);
            }
        }


        mLeftTumbler.setCurrentItem(km);
        mRightTumbler.setCurrentItem(meters);

        startTumblerAnimation(500);
    }

    /**
     * @param miles - integer component of value
     * @param meters - decimal component of value (between 0 to 99)
     * @return distance in meters
     */
    private float getDistanceGoalInMeters(int miles, int meters) {
        float value = 0f;
        // Imperial input is rebuilt as a decimal mile count, e.g. 3 and 25 as 3.25, then converted
        // and rounded up to whole meters. Metric is exact: 5 and 43 give 5430.
        if (mImperialUnits) {
            float milesVal = miles + ((float) meters) / 100f;
            value = (float) Math.ceil(com.motorola.omni.fitness.WorkoutSessionUtils.convertMilesToMeters(milesVal));
        } else {
            value = (miles * 1000 + meters * 10);
        }
        return value;
    }

    /**
     * Splits a millisecond duration into hours and whole minutes, defaulting to 00:30. Example
     * 5,400,000 ms: hours 1, minutes (5,400,000-3,600,000)/60,000 = 30; leftover seconds are
     * dropped.
     */
    private void setTime(Float time) {
        int hours = 0, minutes = 30;
        if (time.floatValue() != -1) {  // Set default from previous value if available
            hours = (int) (time / (60 * 60 * 1000));
            minutes = (int) ((time - (3600000 * hours)) / 60000);
        }
        mLeftTumbler.setCurrentItem(hours);
        mRightTumbler.setCurrentItem(minutes);

        startTumblerAnimation(500);
    }

    /**
     * Inverse of setTime: 1 h 30 min gives 3,600,000 + 1,800,000 = 5,400,000 ms. The largest wheel
     * value, 12:59, is 46,740,000 ms and fits an int.
     */
    private int getDurationGoalInMs(int hours, int minutes) {
        int hoursInMs = (hours * 60 * 60 * 1000); // Convert hours to mS
        int minutesInMs = (minutes * 60 * 1000); // Convert minutes to mS
        return hoursInMs + minutesInMs;
    }

    /**
     * NumberPicker callback that applies the same rule as the wheel listener.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if (oldVal != newVal) {
            toggleSetButton();
        }
    }

    /**
     * Keeps a zero goal from being submitted: the set button stops taking clicks when the left,
     * right and center wheels all sit on item 0. Only clickability changes here; the button's look
     * is left as it is.
     */
    private void toggleSetButton() {
        if (mLeftTumbler.getCurrentItem() == 0 && mRightTumbler.getVisibility() == View.VISIBLE &&
                mRightTumbler.getCurrentItem() == 0 && mCenterTumbler.getCurrentItem() == 0) {
            mValueSetView.setClickable(false);
        }
        else {
            mValueSetView.setClickable(true);
        }
    }
}
