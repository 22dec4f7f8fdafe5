/*
 * Runs the daily-goal settings screen. It shows the preferred metric (steps or calories), the
 * current goal with smart or custom wording, and two notification switches. Tapping the focus row
 * opens GoalFocusPicker. The picker stores the chosen metric and posts a Message back through
 * DialogHandler, which redraws the goal views. Tapping the goal-type row pushes
 * GoalTypeSettingsFragment on top of this one. Switch changes write per-metric and heart
 * notification settings through SettingsManager, keep a combined all-notifications flag in step,
 * and log checkin stats. mContext is set in onAttach and cleared in onDetach, and most methods do
 * nothing while it is null.
 */
package com.motorola.omni;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.motorola.omni.analytics.CheckinManager;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;

/**
 * Implements OnCheckedChangeListener so that both switches report to one onCheckedChanged, which
 * tells them apart by view id.
 */
public class GoalSettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    private TextView mGoalFocusTextView;
    private TextView mDailyGoalKeyTextview;
    private TextView mDailyGoalValueTextview;
    private SwitchCompat mHeartActivitySwitch;
    private SwitchCompat mWatchFocusSwitch;
    private LinearLayout mGoalFocusLayout;
    private LinearLayout mGoalTypeLayout;
    private CoordinatorLayout mCoordinatorLayout;
    /**
     * Holds the attach context; null means detached, and each update and setter method returns
     * early when it is null.
     */
    private Context mContext;

    /**
     * Built with the fragment, so the Handler binds to the Looper of the constructing thread; it
     * holds the fragment only weakly.
     */
    private final DialogHandler mDialgHandler = new DialogHandler(this);
    private SettingsManager mSM = SettingsManager.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View settingsView = inflater.inflate(R.layout.settings_goals, container, false);
        // setupToolBar reads mContext, which onAttach has already set before onCreateView runs.
        setupToolBar(settingsView);
        initUi(settingsView);
        return settingsView;
    }

    /**
     * Either onAttach overload may be the one invoked, and both store the same reference, so
     * mContext is set whichever one runs.
     */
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

    /**
     * Settings are refreshed on every resume. The jump flag is cleared once it has been acted on.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The views are refreshed before the jump check, so the screen left underneath the pushed
        // fragment shows current values.
        updateOptions();
        Bundle args = getArguments();
        if (args != null) {
            if (args.getBoolean("com.motorola.omni.Utils.GotoDailyGoalFragment", false)) {
                // Without this removal, any later resume of this fragment would push the goal-type
                // screen again.
                args.remove("com.motorola.omni.Utils.GotoDailyGoalFragment");
                gotoGoalTypeSettingsFragment();
            }
        }
    }

    private void initUi(View v) {
        mGoalFocusTextView = (TextView) v.findViewById(R.id.daily_progess_tv);
        mDailyGoalKeyTextview = (TextView) v.findViewById(R.id.textview_daily_goal_key);
        mDailyGoalValueTextview = (TextView) v.findViewById(R.id.textview_daily_goal_value);
        mGoalFocusLayout = (LinearLayout) v.findViewById(R.id.goal_focus_layout);
        mGoalTypeLayout = (LinearLayout) v.findViewById(R.id.goal_type_layout);
        mCoordinatorLayout = (CoordinatorLayout) v.findViewById(R.id.goals_coordinator_layout);
        mHeartActivitySwitch = (SwitchCompat) v.findViewById(R.id.heart_activity_switch);
        mWatchFocusSwitch = (SwitchCompat) v.findViewById(R.id.watch_focus_switch);
        // Both switches share this listener; the update methods detach it and reattach it around
        // each programmatic setChecked.
        mHeartActivitySwitch.setOnCheckedChangeListener(this);
        mWatchFocusSwitch.setOnCheckedChangeListener(this);
        // obtainMessage sets the handler as target and 0 as what; the picker copies both when it
        // replies.
        mGoalFocusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // what 0: daily goal focus selection
                GoalFocusPicker.show(getActivity(), mDialgHandler.obtainMessage(0));
            }
        });
        mGoalTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoGoalTypeSettingsFragment();
            }
        });
    }

    /**
     * Called by GoalTypeSettingsFragment after a save, so the view and mCoordinatorLayout must
     * already exist.
     */
    public void showGoalUpdatedSnackbar() {
        Snackbar.make(mCoordinatorLayout, getString(R.string.goal_updated_status), Snackbar.LENGTH_LONG).show();
    }

    /**
     * Uses add rather than replace, so this fragment stays alive under the new one; the back-stack
     * entry lets a back press pop only the goal-type screen.
     */
    private void gotoGoalTypeSettingsFragment(){
        FragmentManager fm = getFragmentManager();
        fm.beginTransaction()
            .add(android.R.id.content, new GoalTypeSettingsFragment(), GoalTypeSettingsFragment.class.getName())
            .addToBackStack(GoalTypeSettingsFragment.class.getName())
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .commit();
    }

    /**
     * Public so that GoalTypeSettingsFragment can refresh this screen after a goal is saved.
     */
    public void updateOptions() {
        updateGoalFocusView();
        updateWatchFocusNotification();
        updateHeartActivityNotification();
    }

    /**
     * The listener is detached while the switch is refreshed, so a refresh neither writes the
     * setting nor logs a checkin stat. A metric other than 0 or 1 leaves the switch unchecked.
     */
    private void updateWatchFocusNotification() {
        if (this.mContext == null || getView() == null) {
            // Context or view may not be available yet.
            return;
        }

        boolean state = false;
        // The switch mirrors the notification flag of whichever metric is currently preferred.
        switch (mSM.getPreferredMetric(mContext)) {
        case 0:
            state = mSM.areStepNotificationsOn(mContext);
            break;

        case 1:
            state = mSM.areCalorieNotificationsOn(mContext);
            break;
        }
        mWatchFocusSwitch.setOnCheckedChangeListener(null);
        mWatchFocusSwitch.setChecked(state);
        mWatchFocusSwitch.setOnCheckedChangeListener(this);

    }
    /**
     * Reads the stored metric; the dialog path instead calls the int overload directly with the
     * picker's value.
     */
    private void updateGoalFocusView() {
        if (this.mContext == null || getView() == null) {
            // Context or view may not be available yet.
            return;
        }
        updateGoalFocusView(mSM.getPreferredMetric(mContext));
    }
  /**
   * Example: metric 0, no stored steps key, goalType 0: goalValue defaults to 10000, which is
   * formatted with locale grouping (for example 10,000), chosen as a plural by 10000 and wrapped
   * in the smart-goal wording.
   */
  private void updateGoalFocusView(int preferredMetric) {
        if (this.mContext == null || getView() == null) {
            // Context or view may not be available yet.
            return;
        }
        int goalType = mSM.getPreferredGoalType(mContext);
        Bundle goals = Utils.getWellnessGoals(mContext);
        if (preferredMetric == 0) {
            mGoalFocusTextView.setText(R.string.settings_steps_daily_progress);
            mDailyGoalKeyTextview.setText(R.string.daily_steps_goal);
            int goalValue = goals.getInt("com.motorola.omni.common.Key.Steps", 10000);
            String quantityString;
            // A value of exactly 1 is passed as the Integer itself, while any other value is
            // passed as a grouped string; the calorie branch always formats.
            quantityString = getResources().getQuantityString(R.plurals.steps_goal, goalValue, goalValue == 1 ? goalValue
                    : NumberFormat.getInstance().format(goalValue));
            // Any goal type other than 0 gets the custom wording.
            if(goalType == 0) {
                mDailyGoalValueTextview.setText(getString(R.string.settings_focus_smart_goal_value, quantityString));
            } else {
                mDailyGoalValueTextview.setText(getString(R.string.settings_focus_custom_goal_value, quantityString));
            }
        } else {
            mGoalFocusTextView.setText(R.string.settings_cals_daily_progress);
            mDailyGoalKeyTextview.setText(R.string.daily_calorie_burn_goal);
            int goalValue = goals.getInt("com.motorola.omni.common.Key.Calories", 250);
            String quantityString = getResources().getQuantityString(R.plurals.calories_goal, goalValue,
                    NumberFormat.getInstance().format(goalValue));
            if(goalType == 0) {
                mDailyGoalValueTextview.setText(getString(R.string.settings_focus_smart_goal_value, quantityString));
            } else {
                mDailyGoalValueTextview.setText(getString(R.string.settings_focus_custom_goal_value, quantityString));
            }
        }
    }

    /**
     * Same detach-and-reattach pattern as the watch switch, so a refresh writes nothing and logs
     * no stat.
     */
    private void updateHeartActivityNotification() {
        if (this.mContext == null || getView() == null) {
            return;
        }
        mHeartActivitySwitch.setOnCheckedChangeListener(null);
        mHeartActivitySwitch.setChecked(mSM.areHeartNotificationsOn(mContext));
        mHeartActivitySwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Because refreshes detach this listener, it sees only user toggles; each toggle logs 1 for on
     * and 0 for off under its own stat key.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Just to make sure there's no context loss....
        if (this.mContext == null) {
            return;
        }

        switch (compoundButton.getId()) {
        case R.id.watch_focus_switch:
            setGoalFocusNotification(b);
            CheckinManager.getInstance(mContext).logSettingsTrendsStats("se_fn", b ? 1 : 0);
            break;
        case R.id.heart_activity_switch:
            setHeartActivityNotfn(b);
            CheckinManager.getInstance(mContext).logSettingsTrendsStats("se_ha", b ? 1 : 0);
            break;
        }
    }

    /**
     * Writes only the current metric's flag, and only when it differs. Turning the switch on
     * always sets the all-flag on. Turning it off clears the all-flag only when heart
     * notifications are already off and the all-flag is on. Example: heart is off and the user
     * turns this switch off, so the all-flag becomes false; with heart on, the all-flag stays as
     * it was.
     */
    private void setGoalFocusNotification(boolean state) {
        if (this.mContext == null) {
            return;
        }
        switch (mSM.getPreferredMetric(mContext)) {
        case 0:
            if (mSM.areStepNotificationsOn(mContext) != state) {
                // notifications were changed, propagate the change.
                mSM.setStepNotificationsOn(mContext, state);
            }
            break;
        case 1:
            if (mSM.areCalorieNotificationsOn(mContext) != state) {
                mSM.setCalorieNotificationsOn(mContext, state);
            }
            break;
        }

        if (state) {
            mSM.setAllNotificationsOn(mContext, state);
        } else {
            // heart activity is offed, all is offed too
            if (!mSM.areHeartNotificationsOn(mContext)) {
                if (mSM.areAllNotificationsOn(mContext)) {
                    mSM.setAllNotificationsOn(mContext, state);
                }
            }
        }
    }

    /**
     * Mirrors setGoalFocusNotification. Heart on forces the all-flag on, and heart off clears the
     * all-flag only when the preferred metric's notifications are also off.
     */
    private void setHeartActivityNotfn(boolean state) {
        if (this.mContext == null) {
            return;
        }

        //Heart activity has changed, propagate
        if (mSM.areHeartNotificationsOn(mContext) != state) {
            mSM.setHeartNotificationsOn(mContext, state);
        }

        if (state) {
            mSM.setAllNotificationsOn(mContext, state);
        } else {
            // Starts as false, so a metric other than 0 or 1 counts as off and lets the all-flag
            // be cleared.
            boolean currentState = false;
            switch (mSM.getPreferredMetric(mContext)) {
            case 0:
                currentState = mSM.areStepNotificationsOn(mContext);
                break;
            case 1:
                currentState = mSM.areCalorieNotificationsOn(mContext);
                break;
            }
            // goals were offed too, all is offed too
            if (!currentState) {
                if (mSM.areAllNotificationsOn(mContext)) {
                    mSM.setAllNotificationsOn(mContext, state);
                }
            }
        }
    }

    private void setupToolBar(View v) {
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.goals_settings_toolbar);
        toolbar.setBackground(this.mContext.getResources().getDrawable(R.color.turquoise));
        toolbar.setTitle(R.string.goals);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        // Back navigation goes through the activity, which pops the back stack or finishes.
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

    @Override
    public void onDetach() {
        super.onDetach();
        // Once this is null, every guarded method becomes a no-op until the fragment is attached
        // again.
        this.mContext = null;
    }

    /**
     * Static, and holds the fragment through a WeakReference, so a pending message does not keep
     * the fragment alive. Messages that arrive after the fragment is collected or detached are
     * dropped.
     */
    public static class DialogHandler extends Handler {
        private WeakReference<GoalSettingsFragment> mFragmentRef = null;

        public DialogHandler(GoalSettingsFragment fragment) {
            mFragmentRef = new WeakReference<GoalSettingsFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            GoalSettingsFragment fragment = mFragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            switch (msg.what) {
            case 0:
                // daily goal focus selection; arg1 holds the chosen metric
                fragment.updateGoalFocusView(msg.arg1);
                // The picker has already saved the new metric before replying, so this read of the
                // stored metric matches the choice.
                fragment.updateWatchFocusNotification();
                break;
            }
        }
    }

    /**
     * A dialog with a two-entry NumberPicker for choosing steps or calories. It saves the choice
     * itself and then replies with a copy of the Message it was given.
     */
    public static class GoalFocusPicker extends DialogFragment implements DialogInterface.OnClickListener {

        private static final String KEY_RESPONSE_MESSAGE = GoalFocusPicker.class.getName()
                + ".Key.RESPONSE_MESSAGE";
        protected int mPreferredMetric = 0;
        /**
         * A template reply; only its target and what are used when the reply is sent.
         */
        private Message mResponseMsg = null;

        /**
         * The response is set before show, so it is present when the dialog is created.
         */
        public static void show(Activity activity, Message response) {
            GoalFocusPicker choiceDlg = new GoalFocusPicker();
            choiceDlg.setResponseMessage(response);
            choiceDlg.show(activity.getFragmentManager(), GoalFocusPicker.class.getName());
        }

        public void setResponseMessage(Message response) {
            mResponseMsg = response;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                // A Message read back from a Parcel carries no target handler, so after recreation
                // the target check in onClick suppresses the reply.
                mResponseMsg = savedInstanceState.getParcelable(KEY_RESPONSE_MESSAGE);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            if (mResponseMsg != null) {
                outState.putParcelable(KEY_RESPONSE_MESSAGE, mResponseMsg);
            }
            super.onSaveInstanceState(outState);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Both buttons route to this class's onClick; the picker view inside the layout is
            // looked up later, once the dialog has content.
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(
                    R.string.settings_your_focus).setView(
                    View.inflate(getActivity(), R.layout.profile_measurement_picker, null))
                    .setPositiveButton(android.R.string.ok, this).setNegativeButton(
                            R.string.cancel, this).create();
            return dialog;
        }

        @Override
        public void onStart() {
            // super.onStart shows the dialog and so creates its content; only after that can
            // findViewById locate the picker.
            super.onStart();
            // Re-read on each start; any stored value other than 0 selects index 1 (calories).
            mPreferredMetric = SettingsManager.getInstance().getPreferredMetric(getActivity());
            String steps = getActivity().getResources().getString(R.string.settings_steps_daily_progress);
            String kcal = getActivity().getResources().getString(R.string.settings_cals_daily_progress);
            final String[] values = {steps, kcal};

            NumberPicker picker = (NumberPicker) (getDialog().findViewById(R.id.measurement_picker));
            picker.setMinValue(0);
            picker.setMaxValue(1);
            picker.setDisplayedValues(values);
            // Blocking descendant focus keeps the picker's inner text field from taking focus or
            // opening the keyboard, so the value is changed only by scrolling.
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            picker.setValue(mPreferredMetric == 0 ? 0 : 1);
        }

        @Override
        public void onClick(DialogInterface dialog, int button) {
            // The negative button does nothing here; AlertDialog dismisses itself either way.
            if (DialogInterface.BUTTON_POSITIVE == button) {
                NumberPicker picker = (NumberPicker) (getDialog().findViewById(R.id.measurement_picker));
                SettingsManager sm = SettingsManager.getInstance();
                boolean isSteps = false;
                isSteps = (picker.getValue() == 0);
                // The metric is saved before the reply is sent, so the handler's refresh reads the
                // new value; the stat logs 0 for steps and 1 for calories.
                sm.setPreferredMetric(
                        getActivity(),
                        isSteps ? 0 : 1);
                CheckinManager.getInstance(getActivity()).logSettingsTrendsStats("se_af",
                        isSteps ? 0 : 1);
                if (mResponseMsg != null && mResponseMsg.getTarget() != null) {
                    // A fresh message is built from the template's target and what, and the picker
                    // index is added as arg1.
                    Message msg = Message.obtain(mResponseMsg.getTarget(), mResponseMsg.what);
                    msg.arg1 = picker.getValue();
                    msg.sendToTarget();
                }
            }
        }
    }
}
