/*
 * Lets the user choose between a smart goal and a custom goal value for the preferred metric.
 * onResume loads the metric, the latest average, and the stored goal type and value, then selects
 * the matching option. All clicks go through onClick, which selects smart or custom, cancels, or
 * saves. Saving compares the screen against the loaded values and persists through Utils and
 * SettingsManager. It then refreshes the GoalSettingsFragment found by its class-name tag and pops
 * back. A global-layout listener, added in onCreateView and removed in onDestroyView, hides the
 * Save/Cancel row while the soft keyboard is up.
 */
package com.motorola.omni;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.NumberFormat;

/**
 * Implements View.OnClickListener so that all six clickable views dispatch through one onClick by
 * id.
 */
public class GoalTypeSettingsFragment extends Fragment implements View.OnClickListener {

    private LinearLayout mCurrentAvgLayout;
    private LinearLayout mActionButtonsLayout;
    private TextView mCurrentAvgTextview;
    private TextView mCancelTextview;
    private TextView mSaveTextview;
    private RelativeLayout mSmartGoalLayout;
    private RelativeLayout mCustomGoalLayout;
    private RadioButton mSmartRadioButton;
    private RadioButton mCustomRadioButton;
    private FocusResetableEditText mGoalValueEdittext;
    /**
     * Kept in a field so that onDestroyView can remove the same instance it added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;

    /**
     * Loaded in onResume (0 means smart, 1 means custom) and compared against the screen state in
     * hasGoalChanged.
     */
    private int mCurrentGoalType;
    private int mCurrentGoalValue;
    private int mPreferredMetric;

    private SettingsManager mSM = SettingsManager.getInstance();
    /**
     * Set in onAttach and cleared in onDetach; methods here use it without a null check, so they
     * must run while the fragment is attached.
     */
    private Context mContext;

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        this.mContext = ctx;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.settings_goal_type, container, false);
        setupToolbar(view);
        initUi(view);
        // Pan mode leaves the window size unchanged, so the keyboard shows up as a shortfall in
        // the visible frame that the listener below measures.
        setAdjustPanFlag();
        /***
         * Hides the action buttons layout while the keyboard is shown
         */
        mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                view.getWindowVisibleDisplayFrame(r);

                int screenHeight = view.getRootView().getHeight();
                // Example: root height 2000 and visible bottom 1400 give 600, which is more than
                // 300 (15%), so the buttons hide; a visible bottom of 1950 gives 50, so they show.
                int keypadHeight = screenHeight - r.bottom;

                if (keypadHeight > screenHeight * 0.15) {
                    mActionButtonsLayout.setVisibility(View.GONE);
                } else {
                    mActionButtonsLayout.setVisibility(View.VISIBLE);
                }
            }
        };
        view.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        return view;
    }

    @Override
    public void onDestroyView() {
        ViewTreeObserver viewTreeObserver = getView().getViewTreeObserver();
        // A dead observer throws IllegalStateException on removal, so removal is attempted only
        // while the observer is alive.
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        mPreferredMetric = mSM.getPreferredMetric(mContext);
        // Only the first entry of the result is read.
        ContentValues[] stats = Utils.getAverageStats(mContext,
                1, true);
        // With no averages, the current-average row is hidden rather than showing a value.
        if (stats == null || stats.length == 0) {
            Log.e("GoalTypeSettingsFrag",
                    "Requested to update current average while there no averages calculated");
            mCurrentAvgLayout.setVisibility(View.GONE);
        } else {
            mCurrentAvgLayout.setVisibility(View.VISIBLE);
            String metricKey = mPreferredMetric == 0 ? "com.motorola.omni.common.Key.Steps"
                    : "com.motorola.omni.common.Key.Calories";
            int value = stats[0].getAsInteger(metricKey);
            // Example: steps metric with 8423 stored gives "8,423" in a grouping locale, followed
            // by the steps unit string.
            String val = getString(R.string.settings_current_average,
                    NumberFormat.getInstance().format(value), mPreferredMetric == 0 ?
                            getString(R.string.metric_steps) : getString(R.string.metric_calories));
            mCurrentAvgTextview.setText(val);
        }
        mCurrentGoalType = mSM.getPreferredGoalType(mContext);
        Bundle bundle = Utils.getWellnessGoals(mContext);
        if (mPreferredMetric == 0) {
            // Defaults of 10000 steps and 250 calories match those shown by GoalSettingsFragment.
            mCurrentGoalValue = bundle.getInt("com.motorola.omni.common.Key.Steps", 10000);
        } else {
            mCurrentGoalValue = bundle.getInt("com.motorola.omni.common.Key.Calories", 250);
        }

        // A goal type other than 0 or 1 leaves the radio buttons as the layout set them.
        if (mCurrentGoalType == 0) {
            onSmartGoalLayoutSelected();
        } else if (mCurrentGoalType == 1) {
            onCustomGoalLayoutSelected();
        }
    }

    private void setupToolbar(View v) {
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.goal_type_settings_toolbar);
        toolbar.setBackground(getActivity().getResources().getDrawable(R.color.turquoise));
        // The title is fixed from the metric when the view is created.
        toolbar.setTitle(mSM.getPreferredMetric(mContext) ==
                0 ?
                R.string.daily_steps_goal : R.string.daily_calorie_burn_goal);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        toolbar.setTitleTextColor(Color.WHITE);
    }

    private void initUi(View v) {
        mCurrentAvgLayout = (LinearLayout) v.findViewById(R.id.layout_current_average);
        mActionButtonsLayout = (LinearLayout) v.findViewById(R.id.layout_action_buttons);
        mSmartGoalLayout = (RelativeLayout) v.findViewById(R.id.layout_smart_goal);
        mCustomGoalLayout = (RelativeLayout) v.findViewById(R.id.layout_custom_goal);
        mSmartRadioButton = (RadioButton) v.findViewById(R.id.radio_button_smart);
        mCustomRadioButton = (RadioButton) v.findViewById(R.id.radio_button_custom);
        mCurrentAvgTextview = (TextView) v.findViewById(R.id.currentAvgTextview);
        mCancelTextview = (TextView) v.findViewById(R.id.textview_cancel);
        mSaveTextview = (TextView) v.findViewById(R.id.textview_save);
        mGoalValueEdittext = (FocusResetableEditText) v.findViewById(R.id.edittext_custom_value);
        mCurrentAvgTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        mGoalValueEdittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Save stays enabled only for a positive integer: "", "0", "-5", "abc" and values
                // beyond int range all disable it, while "12000" enables it.
                if (isValidGoalValue(s)) {
                    mSaveTextview.setEnabled(true);
                } else {
                    mSaveTextview.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        mSmartGoalLayout.setOnClickListener(this);
        mCustomGoalLayout.setOnClickListener(this);
        mCancelTextview.setOnClickListener(this);
        mSaveTextview.setOnClickListener(this);
        mSmartRadioButton.setOnClickListener(this);
        mCustomRadioButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_smart_goal:
            case R.id.radio_button_smart:
                onSmartGoalLayoutSelected();
                break;
            case R.id.layout_custom_goal:
            case R.id.radio_button_custom:
                onCustomGoalLayoutSelected();
                break;
            case R.id.textview_cancel:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                break;
            case R.id.textview_save:
                updateGoals();
                break;
        }
    }

    /**
     * Smart mode needs no value, so Save is always enabled; the keyboard is hidden using the radio
     * button's window token.
     */
    private void onSmartGoalLayoutSelected() {
        mSmartRadioButton.setChecked(true);
        mCustomRadioButton.setChecked(false);
        mGoalValueEdittext.setVisibility(View.GONE);
        mSaveTextview.setEnabled(true);
        InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSmartRadioButton.getWindowToken(), 0);
    }

    private void onCustomGoalLayoutSelected() {
        mSmartRadioButton.setChecked(false);
        mCustomRadioButton.setChecked(true);
        mGoalValueEdittext.setVisibility(View.VISIBLE);
        setAdjustPanFlag();
        // The field is filled only when empty, so text typed earlier survives switching to smart
        // and back.
        if (TextUtils.isEmpty(mGoalValueEdittext.getText().toString())) {
            mGoalValueEdittext.setText(Integer.toString(mCurrentGoalValue));
        }
        mSaveTextview.setEnabled(isValidGoalValue(mGoalValueEdittext.getText()));
    }

    private static boolean isValidGoalValue(CharSequence s) {
        if (TextUtils.isEmpty(s)) {
            return false;
        }
        try {
            return Integer.parseInt(s.toString()) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Stored smart: changed only when custom is now checked with a positive value; the && skips
     * parsing while smart is checked. Stored custom: switching to smart counts as a change,
     * otherwise only a different positive value does, so 8000 stored with "8000" typed returns
     * false and "9000" returns true. Any other stored type always counts as changed.
     */
    private boolean hasGoalChanged() {
        if (0 == mCurrentGoalType) {
            return (!mSmartRadioButton.isChecked()) &&
                    (Integer.parseInt(mGoalValueEdittext.getText().toString()) > 0);
        } else if (1 == mCurrentGoalType) {
            if (mSmartRadioButton.isChecked()) {
                // switching from custom to smart goal
                return true;
            }
            // In custom mode Save is enabled only for a valid positive integer, so this parse runs
            // on text that passed isValidGoalValue.
            Integer editTextValue = Integer.parseInt(mGoalValueEdittext.getText().toString());
            return (editTextValue > 0) && (mCurrentGoalValue != editTextValue);
        }
        return true;
    }

    private void updateGoals() {
        Activity activity = getActivity();
        if (hasGoalChanged()) {
            // Changes have been done to the goal, persist new goal and update
            // type
            int newGoalType = 0;
            if (mSmartRadioButton.isChecked()) {
                // Smart uses the two-argument overload with no explicit value.
                Utils.updateGoals(mContext, false);
            } else if (mCustomRadioButton.isChecked()) {
                newGoalType = 1;
                int newGoalValue = Integer.parseInt(mGoalValueEdittext.getText().toString());
                Utils.updateGoals(mContext, false, newGoalValue, newGoalType);
            }
            // The type is saved after the goal values, so both are stored by the time the settings
            // screen refreshes.
            mSM.persistPreferredGoalType(mContext, newGoalType);
            if (activity != null) {
                // The settings screen is refreshed and the snackbar queued before popping back, so
                // the screen is up to date when it is revealed.
                Fragment f = activity.getFragmentManager().findFragmentByTag(
                        GoalSettingsFragment.class.getName());
                if (f instanceof GoalSettingsFragment) {
                    GoalSettingsFragment g = (GoalSettingsFragment) f;
                    g.updateOptions();
                    g.showGoalUpdatedSnackbar();
                }
            }
        }

        // Runs whether or not anything changed, so saving an unchanged goal behaves like cancel.
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /**
     * Called from onCreateView and again each time custom mode is selected, since the edit field
     * is where the keyboard appears.
     */
    private void setAdjustPanFlag() {
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the context is not held after detach; methods that read it must not run
        // after this point.
        mContext = null;
    }
}
