/*
 * Settings screen that shows the goal focus, distance units, goal and heart activity notification
 * switches, the app enable switch and a usage statistics switch, reads their values from
 * SettingsManager and writes user changes back. onCreateView binds the views and attaches
 * listeners, and onResume copies the stored values into them. Row clicks either flip a switch,
 * whose change reaches onCheckedChanged to store and log it through CheckinManager, or open a
 * popup handled by onMenuItemClick. Between onStart and onStop a local broadcast receiver reruns
 * the same refresh when a setting changes elsewhere. The app enable value decides whether the
 * other rows are enabled.
 */
package com.motorola.omni;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.omni.analytics.CheckinManager;
import com.motorola.omni.util.Log;

import java.lang.ref.WeakReference;

public class MBPreferencesFragment extends Fragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        PopupMenu.OnMenuItemClickListener {
    private static final String LOGTAG = MBPreferencesFragment.class.getSimpleName();

    /**
     * Created once per fragment and registered only between onStart and onStop; it holds the
     * fragment through a weak reference.
     */
    private final SettingsChangeReceiver mSettingsReceiver = new SettingsChangeReceiver(this);
    private RelativeLayout mFocusInput;
    private RelativeLayout mMetricInput;
    private RelativeLayout mFocusNotification;
    private RelativeLayout mHeartNotification;
    private RelativeLayout mAppNotification;

    private TextView mFocusText;
    private TextView mFocusDesc;
    private TextView mMetricText;
    private TextView mMetricDesc;
    private TextView mFocusNotfnText;
    private TextView mFocusNotfnDesc;
    private TextView mHeartNotText;
    private TextView mHeartNotDesc;

    private SwitchCompat mGoalFocusNotfn;
    private SwitchCompat mHeartActivityNotfn;
    private SwitchCompat mAppNotfn;

    /**
     * Singleton through which every read and write of these settings passes, always with the host
     * activity as context.
     */
    private SettingsManager mSM = SettingsManager.getInstance();

    /**
     * Last popup opened, kept only so onStop can dismiss it; opening another popup overwrites it,
     * and choosing an item does not clear it.
     */
    private PopupMenu mCurrentMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_preferences, container, false);
        initPreferences(view);
        return view;
    }

    @Override
    public void onResume() {
        // Refreshes the widgets before resuming, with their listeners detached, so the refresh
        // writes and logs nothing.
        updatePreferences();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        // Registered in onStart, which runs before onResume, so the refresh in onResume and later
        // broadcasts together keep the widgets current while the fragment is visible.
        lbm.registerReceiver(mSettingsReceiver, new IntentFilter(
                "com.motorola.omni.common.CommonSettingsManager.Action.SettingChanged"));
    }

    @Override
    public void onStop() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.unregisterReceiver(mSettingsReceiver);

        // A popup still showing is closed here so it does not outlive the visible fragment;
        // clearing the field keeps a later onStop from dismissing it again.
        if (mCurrentMenu != null) {
            mCurrentMenu.dismiss();
            mCurrentMenu = null;
        }
        super.onStop();
    }

    /**
     * Looks up every row, switch and label in the inflated layout and attaches this fragment as
     * click and checked-change listener, then sets up the statistics row; the switches are not
     * given their stored values here, which onResume does through updatePreferences.
     */
    private void initPreferences(View view) {
        // init views
        mFocusInput = (RelativeLayout) view.findViewById(R.id.focus_input);
        mMetricInput = (RelativeLayout) view.findViewById(R.id.distance_units);
        mFocusNotification = (RelativeLayout) view.findViewById(R.id.focus_notification);
        mHeartNotification = (RelativeLayout) view.findViewById(R.id.ha_notification);
        mAppNotification = (RelativeLayout) view.findViewById(R.id.application_notfn);

        mGoalFocusNotfn = (SwitchCompat) view.findViewById(R.id.focus_notification_preference);
        mHeartActivityNotfn = (SwitchCompat) view.findViewById(R.id.ha_notification_preference);
        mAppNotfn = (SwitchCompat) view.findViewById(R.id.application_notfn_preference);

        mFocusText = (TextView) view.findViewById(R.id.focus_title);
        mFocusDesc = (TextView) view.findViewById(R.id.focus_desc);
        mMetricText = (TextView) view.findViewById(R.id.distance_unit_title);
        mMetricDesc = (TextView) view.findViewById(R.id.distance_units_desc);
        mFocusNotfnText = (TextView) view.findViewById(R.id.focus_notification_title);
        mFocusNotfnDesc = (TextView) view.findViewById(R.id.focus_notification_desc);
        mHeartNotText = (TextView) view.findViewById(R.id.ha_notification_title);
        mHeartNotDesc = (TextView) view.findViewById(R.id.ha_notification_desc);

        // add listeners
        mFocusInput.setOnClickListener(this);
        mMetricInput.setOnClickListener(this);
        mFocusNotification.setOnClickListener(this);
        mHeartNotification.setOnClickListener(this);
        mAppNotification.setOnClickListener(this);

        mGoalFocusNotfn.setOnCheckedChangeListener(this);
        mHeartActivityNotfn.setOnCheckedChangeListener(this);
        mAppNotfn.setOnCheckedChangeListener(this);

        // The default shared preferences hold the statistics flag, which is stored here rather
        // than in SettingsManager.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        View v = view.findViewById(R.id.statistic_notfn);

        // When the global privacy setting is available the local row is hidden, and the flag is
        // forced to true in both the preferences and CheckinManager each time the view is created.
        if (Utils.isGlobalMotoPrivacySettingAvailable(getActivity())) {
            v.setVisibility(View.GONE);
            sp.edit().putBoolean("com.motorola.omni.MBPreferences.CHECKIN", true).apply();
            CheckinManager.getInstance(getActivity()).setupCheckinCfg(true);
        } else {
            v.setVisibility(View.VISIBLE);
            // Defaults to false when the flag has never been stored.
            final boolean old = sp.getBoolean("com.motorola.omni.MBPreferences.CHECKIN", false);
            final SwitchCompat toggle = (SwitchCompat) view.findViewById(R.id.stat_notfn_preference);
            // The stored value is applied before the listener is attached, so this initial sync
            // neither rewrites the preference nor calls setupCheckinCfg.
            toggle.setChecked(old);
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    sp.edit().putBoolean("com.motorola.omni.MBPreferences.CHECKIN", b).apply();
                    CheckinManager.getInstance(getActivity()).setupCheckinCfg(b);
                }
            });
            // Tapping anywhere on the row toggles the switch, which fires the listener above, so
            // row and switch share one write path.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggle.toggle();
                }
            });
        }
    }

    /**
     * Reads the switch rather than SettingsManager; the receiver calls it after updatePreferences,
     * so the switch already holds the stored value.
     */
    private void showAppOnToast() {
        if (mAppNotfn.isChecked()) {
            Toast.makeText(getActivity(), R.string.app_enabled_text, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), R.string.app_disabled_text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * updateApplicationEnabled runs last because it sets the enabled state of the rows the earlier
     * steps fill; each step does nothing once the activity or view is gone.
     */
    private void updatePreferences() {
        updateGoalFocusNotification();
        updateGoalFocusView();
        updateHeartActivityNotfn();
        updateDistanceUnitsView();
        updateApplicationEnabled();
    }

    /**
     * Metric 0 maps to step notifications, 1 to calorie notifications, any other value to neither;
     * a value is written only when it differs. The master flag is set on any enable, but cleared
     * only when heart notifications are also off: with metric 1, heart on and notifOn false,
     * calorie notifications turn off and the master flag stays on.
     */
    private void setGoalFocusNotification(boolean notifOn) {
        if (getActivity() != null) {
            switch (mSM.getPreferredMetric(getActivity())) {
                case 0:
                    if (mSM.areStepNotificationsOn(getActivity()) != notifOn) {
                        mSM.setStepNotificationsOn(getActivity(), notifOn);
                    }
                    break;
                case 1:
                    if (mSM.areCalorieNotificationsOn(getActivity()) != notifOn) {
                        mSM.setCalorieNotificationsOn(getActivity(), notifOn);
                    }
                    break;
                default:
                    break;
            }

            // it is possible to set all notifications on, if need be
            if (notifOn) {
                mSM.setAllNotificationsOn(getActivity(), true);
            } else if (!(mSM.areHeartNotificationsOn(getActivity()))
                    && mSM.areAllNotificationsOn(getActivity())) {
                // no other notification is on any more, so turn all notifications off
                mSM.setAllNotificationsOn(getActivity(), false);
            }
        }
    }


    /**
     * Mirror of setGoalFocusNotification. With metric 0, steps on and hrState false, heart
     * notifications turn off, state becomes true and the master flag stays on. With a metric other
     * than 0 or 1, state stays false, so turning heart off also clears the master flag.
     */
    private void setHeartActivityNotfn(boolean hrState) {
        if (getActivity() != null) {
            // set heart notification
            if (mSM.areHeartNotificationsOn(getActivity()) != hrState) {
                mSM.setHeartNotificationsOn(getActivity(), hrState);
            }

            // it is possible to set all notifications on, if need be
            if (hrState) {
                mSM.setAllNotificationsOn(getActivity(), true);
            } else {
                boolean state = false;
                switch (mSM.getPreferredMetric(getActivity())) {
                    case 0:
                        state = mSM.areStepNotificationsOn(getActivity());
                        break;
                    case 1:
                        state = mSM.areCalorieNotificationsOn(getActivity());
                        break;
                    default:
                        break;
                }
                // no goal notification is on either, so turn all notifications off
                if (!state) {
                    if (mSM.areAllNotificationsOn(getActivity())) {
                        mSM.setAllNotificationsOn(getActivity(), false);
                    }
                }
            }
        }
    }

    /**
     * Writes only when the stored value differs, but the statistic below is logged on every call,
     * including when nothing changed.
     */
    private void setMicroApp(boolean state) {
        if (getActivity() != null) {
            if (mSM.isMicroappEnabled(getActivity()) != state) {
                mSM.setMicroappEnabled(getActivity(), state);
            }
            // The logged value is the state argument, so it records the value just stored.
            CheckinManager.getInstance(getActivity()).logSettingsTrendsStats(
                    "se_mb", state ? 1 : 0);
        }
    }

    /**
     * Shows the goal notification switch as unchecked when the metric is neither 0 nor 1.
     */
    private void updateGoalFocusNotification() {
        if (getActivity() != null && getView() != null) {
            boolean state = false;
            switch (mSM.getPreferredMetric(getActivity())) {
                case 0:
                    state = mSM.areStepNotificationsOn(getActivity());
                    break;
                case 1:
                    state = mSM.areCalorieNotificationsOn(getActivity());
                    break;
                default:
                    break;
            }
            // The listener is detached around setChecked; otherwise this sync would reach
            // onCheckedChanged, rewrite the setting and log a statistic.
            mGoalFocusNotfn.setOnCheckedChangeListener(null);
            mGoalFocusNotfn.setChecked(state);
            mGoalFocusNotfn.setOnCheckedChangeListener(this);
        }
    }

    private void updateGoalFocusView() {
        if (getActivity() != null && getView() != null) {
            // Any metric other than 0 shows the calorie label, whereas the switch sync above
            // treats unknown metrics as off. The description joins the label and the daily
            // progress text with no separator between them.
            int labelRes = (mSM.getPreferredMetric(getActivity()) == 0)
                    ? R.string.onBoard_steps : R.string.onBoard_calorie_burn;
            mFocusText.setText(labelRes);
            mFocusNotfnDesc.setText(getString(labelRes) + getString(R.string
                    .settings_daily_progress));
        }
    }

    private void updateHeartActivityNotfn() {
        if (getActivity() != null && getView() != null) {
            mHeartActivityNotfn.setOnCheckedChangeListener(null);
            mHeartActivityNotfn.setChecked(mSM.areHeartNotificationsOn(getActivity()));
            mHeartActivityNotfn.setOnCheckedChangeListener(this);
        }
    }

    private void updateDistanceUnitsView() {
        if (getActivity() != null && getView() != null) {
            // Only the title changes with the unit system; the description line is left as the
            // layout set it.
            int labelRes = (mSM.isMetricSystem(getActivity())) ? R.string.kilometers : R.string
                    .miles;
            mMetricText.setText(labelRes);
        }
    }

    private void updateApplicationEnabled() {
        if (getActivity() != null && getView() != null) {
            // Detached for the same reason as in updateGoalFocusNotification, so syncing does not
            // call setMicroApp and log.
            mAppNotfn.setOnCheckedChangeListener(null);
            mAppNotfn.setChecked(mSM.isMicroappEnabled(getActivity()));
            mAppNotfn.setOnCheckedChangeListener(this);
            // The switch now holds the stored value, so the other rows follow the stored app
            // state.
            disableAllSettings(mAppNotfn.isChecked());
        }
    }

    /**
     * true enables and false disables every listed label, switch and row. The app switch, its row
     * and the statistics row are not in the list, so the user can always turn the app back on.
     */
    private void disableAllSettings(boolean value) {
        mFocusText.setEnabled(value);
        mFocusDesc.setEnabled(value);
        mFocusNotfnText.setEnabled(value);
        mFocusNotfnDesc.setEnabled(value);
        mHeartNotText.setEnabled(value);
        mHeartNotDesc.setEnabled(value);
        mMetricText.setEnabled(value);
        mMetricDesc.setEnabled(value);
        mGoalFocusNotfn.setEnabled(value);
        mHeartActivityNotfn.setEnabled(value);
        mFocusNotification.setEnabled(value);
        mHeartNotification.setEnabled(value);
        mFocusInput.setEnabled(value);
        mMetricInput.setEnabled(value);

        // The drop-down arrows on the two popup rows are swapped for greyed versions to match the
        // disabled text.
        if (!value) {
            mFocusText.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, getResources().getDrawable(R.drawable.arrow_down_disabled), null);
            mMetricText.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, getResources().getDrawable(R.drawable.arrow_down_disabled), null);
        } else {
            mFocusText.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, getResources().getDrawable(R.drawable.arrow_down), null);
            mMetricText.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, getResources().getDrawable(R.drawable.arrow_down), null);
        }
    }

    @Override
    public void onClick(View v) {
        if (getActivity() != null) {
            Log.v(LOGTAG, "onClick");
            switch (v.getId()) {
                case R.id.focus_input:
                    // The popup opens only while the row is enabled, which follows the app enable
                    // state set by disableAllSettings.
                    if (mFocusInput.isEnabled()) {
                        PopupMenu goalMenu = new PopupMenu(getActivity(), v);
                        goalMenu.inflate(R.menu.goal_focus);
                        goalMenu.setOnMenuItemClickListener(this);
                        goalMenu.show();
                        mCurrentMenu = goalMenu;
                    }
                    break;
                case R.id.focus_notification:
                    if (getView() != null) {
                        // Flipping the switch with its listener attached routes the change through
                        // onCheckedChanged, which stores and logs it.
                        mGoalFocusNotfn.setChecked(!mGoalFocusNotfn.isChecked());
                    }
                    break;
                case R.id.ha_notification:
                    if (getView() != null) {
                        mHeartActivityNotfn.setChecked(!mHeartActivityNotfn.isChecked());
                    }
                    break;
                case R.id.distance_units:
                    if (mMetricInput.isEnabled()) {
                        PopupMenu distanceMenu = new PopupMenu(getActivity(), v);
                        distanceMenu.inflate(R.menu.distance_units);
                        distanceMenu.setOnMenuItemClickListener(this);
                        distanceMenu.show();
                        mCurrentMenu = distanceMenu;
                    }
                    break;
                case R.id.application_notfn:
                    if (getView() != null) {
                        Log.v(LOGTAG, "onClick app");
                        // Stores the inverse of the switch directly instead of flipping it; the
                        // switch itself changes only when updateApplicationEnabled next runs, on
                        // resume or on a setting-changed broadcast.
                        setMicroApp(!mAppNotfn.isChecked());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only reached for user changes or row clicks, since every programmatic sync detaches this
     * listener first. Statistics log 1 for on and 0 for off.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (getActivity() != null) {
            int id = buttonView.getId();
            switch (id) {
                case R.id.focus_notification_preference:
                    setGoalFocusNotification(isChecked);
                    CheckinManager.getInstance(getActivity()).logSettingsTrendsStats(
                            "se_fn", isChecked ? 1 : 0);
                    break;
                case R.id.ha_notification_preference:
                    setHeartActivityNotfn(isChecked);
                    CheckinManager.getInstance(getActivity()).logSettingsTrendsStats(
                            "se_ha", isChecked ? 1 : 0);
                    break;
                case R.id.application_notfn_preference:
                    Log.v(LOGTAG, "onCheckedChanged app");
                    // For this button mAppNotfn.isChecked() equals isChecked. The row enabled
                    // states are not updated here; they follow on the next updatePreferences.
                    setMicroApp(mAppNotfn.isChecked());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns true for any item while the activity is attached, including ids it does not handle,
     * and false once detached.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean handled = false;
        if (getActivity() != null) {
            switch(item.getItemId()) {
                case R.id.distance_imperial:
                case R.id.distance_metric:
                    boolean oldState = mSM.isMetricSystem(getActivity());
                    boolean newState = item.getItemId() == R.id.distance_metric;

                    // save new preference if necessary
                    if (oldState != newState) {
                        mSM.setMetricSystem(getActivity(), newState);
                    }
                    updateDistanceUnitsView();
                    // The units statistic logs 0 for metric and 1 for imperial, the reverse of the
                    // on/off coding used for the switches.
                    CheckinManager.getInstance(getActivity()).logSettingsTrendsStats(
                            "se_me", newState ? 0 : 1);
                    break;
                case R.id.steps_goal:
                case R.id.calorie_goal:
                    int oldMetric = mSM.getPreferredMetric(getActivity());
                    // Steps maps to metric 0 and calorie burn to 1, the same coding
                    // setGoalFocusNotification and the update methods switch on.
                    int newMetric = item.getItemId() == R.id.steps_goal ? 0 : 1;
                    // save new preference if necessary
                    if (oldMetric != newMetric) {
                        mSM.setPreferredMetric(getActivity(), newMetric);
                    }
                    // Only the labels are refreshed; the goal notification switch, which depends
                    // on the metric, is reread on the next updatePreferences.
                    updateGoalFocusView();
                    CheckinManager.getInstance(getActivity()).logSettingsTrendsStats(
                            "se_af", newMetric == 0 ? 0 : 1);
                    break;
                default:
                    break;
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Static with a weak reference so a receiver still held by LocalBroadcastManager does not keep
     * the fragment alive.
     */
    private static class SettingsChangeReceiver extends BroadcastReceiver {
        private WeakReference<MBPreferencesFragment> mFragmentRef = null;

        public SettingsChangeReceiver(MBPreferencesFragment fragment) {
            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            MBPreferencesFragment fragment = mFragmentRef.get();
            // Skips the work once the fragment has been collected or detached, since every refresh
            // step needs the activity.
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }

            if ("com.motorola.omni.common.CommonSettingsManager.Action.SettingChanged"
                    .equals(intent.getAction())) {
                Log.v(LOGTAG, "ACTION_SETTING_CHANGED");
                // Runs before the toast check so showAppOnToast reads the switch after it has
                // taken the new stored value.
                fragment.updatePreferences();

                // show a toast when the micro app setting has changed
                if (intent.getStringExtra("com.motorola.omni.common.CommonSettingsManager.Extra.Data")
                        .equalsIgnoreCase("MicroappEnabled")) {
                    fragment.showAppOnToast();
                }
            }
        }
    }
}
