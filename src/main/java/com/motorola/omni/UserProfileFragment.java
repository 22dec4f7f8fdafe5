/*
 * Shows and edits a user's height, weight, birth month and year, gender and unit system, in either
 * an onboarding layout (mode 0) or a settings layout (any other mode). Each entry view opens a
 * modal picker dialog. The dialog writes the choice through CommonUtils or SettingsManager, then
 * sends a Message back to DialogHandler, whose arg1 is the pressed button, and DialogHandler
 * redraws the matching views. Account details arrive later through the UserProfileLoader callback
 * and are posted to a Handler before any view is touched. A local broadcast receiver, live between
 * onStart and onStop, redraws units when the metric setting changes elsewhere. In onboarding the
 * Done button stays disabled until all six fields have text.
 */
package com.motorola.omni;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.omni.analytics.CheckinManager;
import com.motorola.omni.analytics.MBAIntentService;
import com.motorola.omni.common.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * Implements UserProfileLoad so UserProfileLoader can hand back the account profile Bundle. As the
 * click listener, onClick serves every entry view bound in setupBaseViews and tells them apart by
 * view id.
 */
public class UserProfileFragment extends Fragment implements View.OnClickListener,
        UserProfileLoader.UserProfileLoad {

    private static final String LOGTAG = UserProfileFragment.class
            .getSimpleName();

    /**
     * Last profile received from UserProfileLoader. It stays null until a load returns, and
     * setupBaseViews wires the account-settings tap only while it is null.
     */
    private Bundle mProfileBundle;
    /**
     * Present only in the onboarding layout. It is assigned in setupBaseViews when mCurrentView is
     * 0, and every use is guarded by that same check, so it is never read while null.
     */
    private Button mDone;
    /**
     * Created in onCreateView, so onUserProfileLoaded can move its view work onto the thread that
     * built the view. It must exist before onResume starts a profile load.
     */
    private Handler mHandler;
    /**
     * Target of every picker's response Message. It holds this fragment weakly and ignores
     * messages once the fragment has no activity.
     */
    private final DialogHandler mDialgHandler = new DialogHandler(this);
    /**
     * Registered in onStart and unregistered in onStop, so a unit change made elsewhere refreshes
     * this screen only while the screen is started.
     */
    private final SettingsChangeReceiver mSettingsReceiver = new SettingsChangeReceiver(
            this);

    /**
     * Dismissed and cleared in onStop if set.
     */
    private PopupMenu mCurrentMenu;

    /* 0 = welcome (onboarding) screen, 1 = settings screen */
    private int mCurrentView = 1;
    /**
     * Becomes false only in hideMainActToolbar. onStop shows the host toolbar again and resets
     * this to true, and initUI hides the toolbar again on the next resume.
     */
    private boolean mMainActivityToolbarVisible = true;

    /**
     * Splits centimetres into whole feet and rounded inches. Example: 175 cm / 30.48 = 5.741 ft,
     * so foot is 5, and 0.741 * 12 = 8.89 rounds to 9, giving {5, 9}.
     */
    private static int[] cmToFtIn(float cm) {
        int[] result = new int[2];
        int foot = (int) (cm / 30.48F);

        float remainingPercentage = ((cm / 30.48F) - foot);
        int inches = Math
                .round(remainingPercentage * 12.0F);
        // Rounding can reach 12 just below a whole foot. Example: 182.5 cm is 5.988 ft, and 0.988
        // * 12 = 11.85 rounds to 12. The carry keeps inches in 0..11, the inch picker's range, so
        // this shows as 6'0".
        if (inches >= 12) {
            foot += 1;
            inches = 0;
        }

        result[0] = foot;
        result[1] = inches;
        return result;
    }

    /**
     * Turns the picker's feet and inches back into centimetres with no rounding. Example: 5 ft 9
     * in gives 5 * 30.48 + 9 * 2.54 = 152.4 + 22.86 = 175.26 cm.
     */
    private static float ftInToCm(int ft, int in) {
        return (float) ((ft * 30.48F)
                + (in * 2.54F));
    }

    /**
     * Rounds to the nearest whole pound, both for display and for the start value of the imperial
     * weight picker. Example: 70 kg / 0.45359236 = 154.32, shown as 154.
     */
    private static int kgToLb(float kg) {
        return Math.round(kg / 0.45359236F);
    }

    /**
     * No rounding, so a weight stored from the imperial picker can carry a fraction. Example: 154
     * lb becomes 154 * 0.45359236 = 69.853 kg.
     */
    private static float lbToKg(int lb) {
        return lb * 0.45359236F;
    }

    /**
     * Month names from resources. Index 0 is the first entry, which matches the 0-based
     * month_of_birth value and the month picker's range of 0 to the last index.
     */
    private static String[] getMonthNames(Context context) {
        return context.getResources().getStringArray(R.array.months);
    }

    /**
     * Called by UserProfileLoader after loadProfile. The Bundle is stored first, and the view work
     * is posted to mHandler so it runs on that handler's thread. The posted Runnable reads
     * mProfileBundle as it stands when it runs. The checkin setup is skipped if the fragment has
     * lost its activity by then.
     */
    @Override
    public void onUserProfileLoaded(Bundle profile) {
        mProfileBundle = profile;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.v(LOGTAG, "update user profile data");
                updateUserProfileView(mProfileBundle);
                if (getActivity() != null) {
                    Utils.setupCheckinCfg(getActivity()
                            .getApplicationContext());
                }
            }
        });
    }

    /**
     * Picks the layout from the "mode" argument. Mode 0 gives the onboarding screen. Mode 2 gives
     * the settings screen and also hides the host toolbar at once. Mode 1, any other value, or no
     * arguments at all gives the settings screen. Example: arguments with mode 2 inflate
     * mb_profile_settings_screen, hide the toolbar and set mCurrentView to 1.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v;

        Bundle bundle = getArguments();
        if (bundle != null
                && bundle.getInt("mode", 1) == 0) {
            v = inflater.inflate(R.layout.mb_profile_screen, container,
                    false);
            mCurrentView = 0;
        } else {
            v = inflater.inflate(R.layout.mb_profile_settings_screen,
                    container, false);
            if (bundle != null
                    && bundle.getInt("mode", 1) == 2) {
                hideMainActToolbar();
            }
            setupToolBar(v);
            mCurrentView = 1;
        }
        // Created before setupBaseViews and before onResume can start a load, so the loader
        // callback always finds a Handler to post to.
        mHandler = new Handler();
        setupBaseViews(v);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The action string registered here must match the one SettingsChangeReceiver compares in
        // onReceive, or no unit change would ever be handled.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(
                getActivity());
        lbm.registerReceiver(mSettingsReceiver, new IntentFilter(
                "com.motorola.omni.common.CommonSettingsManager.Action.SettingChanged"));
    }

    @Override
    public void onResume() {
        // With no signed-in account the header shows the setup prompt at once. With an account,
        // the details come later through onUserProfileLoaded. In both cases initUI then fills the
        // profile fields from stored values.
        MotoAccountManager mam = MotoAccountManager.get(getActivity()
                .getApplicationContext());
        MotoAccount ma = mam.getAccount();
        if (ma != null) {
            UserProfileLoader.getInstance(getActivity()).loadProfile(this);
        } else {
            updateUserProfileView(null);
        }

        initUI();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Starts UserProfileService each time the screen is paused.
        UserProfileService.start(getActivity());
        super.onPause();
    }

    @Override
    public void onStop() {
        // Reverses what onStart registered, so broadcasts stop reaching a stopped fragment.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(
                getActivity());
        lbm.unregisterReceiver(mSettingsReceiver);
        if (mCurrentMenu != null) {
            mCurrentMenu.dismiss();
            mCurrentMenu = null;
        }

        /*Make the MainActivity toolbar visible if hidden in user profile*/
        if (mCurrentView == 1
                && !mMainActivityToolbarVisible
                && getActivity() != null) {
            // The cast holds because the flag is cleared only in hideMainActToolbar, and that
            // method first checks that the host is MainActivity and that the toolbar view exists.
            Toolbar toolbar =
                    (Toolbar) (((MainActivity) getActivity()).findViewById(
                            R.id.toolbar));
            toolbar.setVisibility(View.VISIBLE);
            mMainActivityToolbarVisible = true;
        }
        super.onStop();
    }

    /**
     * Fills the fields from stored profile values. The settings view always fills birthdate and
     * gender. Onboarding fills them only when OnBoardingActivity reports a profile from an earlier
     * session, so a fresh onboarding keeps these fields empty and Done disabled until the user
     * picks each one.
     */
    private void initUI() {
        updateUnitsView();
        if (mCurrentView != 0) {
            updateBirthdateView();
            updateGenderView();
        } else {
            updateDoneButton();
            if (((OnBoardingActivity) getActivity()).isUserProfileSet()) {         //to populate the values from the previous onboarding session
                updateBirthdateView();
                updateGenderView();
            }
        }
        // Runs on every resume in the settings view because onStop shows the toolbar again each
        // time.
        if (mCurrentView == 1
                && mMainActivityToolbarVisible) {
            hideMainActToolbar();
        }
    }

    private void setupBaseViews(View v) {
        // Setting a ViewStub visible inflates its layout in place of the stub. Both stubs are
        // inflated first, and the entry views below are then bound to this fragment's onClick.
        ViewStub userProfile = (ViewStub) v
                .findViewById(R.id.user_profile_info);
        ViewStub userProfileSettings = (ViewStub) v
                .findViewById(R.id.profile_detail_info);

        userProfile.setVisibility(View.VISIBLE);
        userProfileSettings.setVisibility(View.VISIBLE);
        // The top area opens account settings only in the settings view, and only if no profile
        // had loaded when the view was built. A fragment's first view always gets it, because
        // mProfileBundle starts out null.
        if (mCurrentView == 1
                && mProfileBundle == null) {
            LinearLayout container = (LinearLayout) v
                    .findViewById(R.id.top_container);
            container.setClickable(true);

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMotoAccountSettings();
                }
            });
        }

        TextView height = (TextView) v.findViewById(R.id.height_entry);
        height.setOnClickListener(this);
        TextView heightUnits = (TextView) v.findViewById(R.id.height_units);
        heightUnits.setOnClickListener(this);
        TextView weight = (TextView) v.findViewById(R.id.weight_entry);
        weight.setOnClickListener(this);
        TextView weightUnits = (TextView) v.findViewById(R.id.weight_units);
        weightUnits.setOnClickListener(this);
        TextView birthMonth = (TextView) v.findViewById(R.id.birth_month);
        birthMonth.setOnClickListener(this);
        TextView birthYear = (TextView) v.findViewById(R.id.birth_year);
        birthYear.setOnClickListener(this);
        LinearLayout gender = (LinearLayout) v.findViewById(R.id.gender_text);
        gender.setOnClickListener(this);
        LinearLayout distanceLayout =
                (LinearLayout) v.findViewById(R.id.distance_text);
        distanceLayout.setOnClickListener(this);
        // Done exists only in the onboarding layout, so it is looked up only there.
        if (mCurrentView == 0) {
            mDone = (Button) v.findViewById(R.id.done_button);
            mDone.setOnClickListener(this);
        }
    }

    /**
     * Fills the account header. A null Bundle means there is no account and shows the setup prompt
     * instead. The settings view uses charcoal text and one default graphic; onboarding uses white
     * text, a welcome greeting and another graphic. Nothing happens once the view is gone, which
     * matters because this can run from a Runnable posted earlier.
     */
    public void updateUserProfileView(Bundle profileInfo) {
        if (getView() != null) {
            ImageView userImg = (ImageView) getView()
                    .findViewById(R.id.userphoto);
            TextView username = (TextView) getView()
                    .findViewById(R.id.username);
            TextView userid = (TextView) getView().findViewById(R.id.userid);
            ImageView accDrop = (ImageView) getView()
                    .findViewById(R.id.account_select);

            if (profileInfo != null) {
                userid.setText(profileInfo.getString("data1"));
                userid.setVisibility(View.VISIBLE);
                // The account drop-down shows in onboarding and is hidden again just below for the
                // settings view.
                accDrop.setVisibility(View.VISIBLE);
                if (mCurrentView == 1) {
                    accDrop.setVisibility(View.GONE);
                    // An empty or missing display name hides the name line instead of showing it
                    // blank.
                    if (TextUtils
                            .isEmpty(profileInfo.getString("display_name"))) {
                        username.setVisibility(View.GONE);
                    } else {
                        username.setVisibility(View.VISIBLE);
                        username.setText(profileInfo
                                .getString("display_name"));
                        username.setTextColor(getResources().getColor(
                                R.color.charcoal));
                    }
                    userid.setTextColor(getResources().getColor(
                            R.color.charcoal));
                    // Uses the thumbnail carried in the Bundle if there is one; otherwise the
                    // bundled default graphic is cropped to a circle.
                    if (profileInfo
                            .getParcelable("com.motorola.omni.MainActivity.PhotoThumbnail") != null) {
                        userImg.setImageBitmap((Bitmap) profileInfo
                                .getParcelable("com.motorola.omni.MainActivity.PhotoThumbnail"));
                    } else {
                        userImg.setImageBitmap(CommonUtils
                                .cropToCircle(BitmapFactory.decodeResource(
                                        getActivity().getResources(),
                                        R.drawable.graphic_profile_00c1d5)));
                    }

                } else if (mCurrentView == 0) {
                    if (TextUtils
                            .isEmpty(profileInfo.getString("display_name"))) {
                        username.setVisibility(View.GONE);
                    } else {
                        username.setVisibility(View.VISIBLE);
                        username.setText(getActivity().getString(
                                R.string.welcome, profileInfo
                                        .getString("display_name")));
                        username.setTextColor(getResources().getColor(
                                android.R.color.white));
                    }
                    userid.setTextColor(getResources().getColor(
                            android.R.color.white));
                    if (profileInfo
                            .getParcelable("com.motorola.omni.MainActivity.PhotoThumbnail") != null) {
                        userImg.setImageBitmap((Bitmap) profileInfo
                                .getParcelable("com.motorola.omni.MainActivity.PhotoThumbnail"));
                    } else {
                        userImg.setImageBitmap(CommonUtils
                                .cropToCircle(BitmapFactory.decodeResource(
                                        getActivity().getResources(),
                                        R.drawable.graphic_profile_fff)));
                    }
                }
            } else {
                // With no account, the drop-down stays visible in both views and the two text
                // lines ask the user to set up an account.
                accDrop.setVisibility(View.VISIBLE);
                if (mCurrentView == 1) {
                    username.setText(getActivity().getString(
                            R.string.setup_moto_id));
                    userImg.setImageResource(R.drawable.graphic_profile_00c1d5);
                    userid.setText(
                            getActivity().getString(R.string.setup_moto_id_details));
                    username.setTextColor(getResources().getColor(
                            R.color.charcoal));
                    userid.setTextColor(getResources().getColor(
                            R.color.charcoal));
                } else if (mCurrentView == 0) {
                    username.setText(getActivity().getString(
                            R.string.welcome_setup));
                    userImg.setImageResource(R.drawable.graphic_profile_fff);
                    userid.setText(getActivity().getString(
                            R.string.welcome_info));
                    username.setTextColor(getResources().getColor(
                            android.R.color.white));
                    userid.setTextColor(getResources().getColor(
                            android.R.color.white));
                }
            }
        }
    }

    /**
     * Sets the unit labels from the metric setting, then redraws height and weight in those units.
     * Onboarding redraws a value only if it already shows text or an earlier session set the
     * profile, so switching units never fills an empty field. Example: with 175 cm stored and the
     * setting just switched to imperial, the settings view shows ft, lb, miles and 5'9".
     */
    private void updateUnitsView() {

        if (getActivity() != null && getView() != null) {
            boolean isMetric = SettingsManager.getInstance().isMetricSystem(
                    getActivity());

            TextView heightUnitsView = (TextView) getView()
                    .findViewById(R.id.height_units);
            TextView weightUnitsView = (TextView) getView()
                    .findViewById(R.id.weight_units);
            TextView distanceView = (TextView) getView()
                    .findViewById(R.id.distance_entry);

            heightUnitsView.setText(isMetric ? R.string.cm : R.string.ft);
            weightUnitsView.setText(isMetric ? R.string.kg : R.string.lb);
            distanceView.setText(isMetric
                    ? R.string.kilometers : R.string.miles);

            TextView heightView = (TextView) getView()
                    .findViewById(R.id.height_entry);

            TextView weightView = (TextView) getView()
                    .findViewById(R.id.weight_entry);
            if (mCurrentView == 0) {
                if (!TextUtils.isEmpty(heightView.getText())) {
                    updateHeightView();
                }
                if (!TextUtils.isEmpty(weightView.getText())) {
                    updateWeightView();
                }

                if (((OnBoardingActivity) getActivity()).isUserProfileSet()) {     //to populate the values from the previous onboarding session
                    updateHeightView();
                    updateWeightView();
                }
            } else {
                updateHeightView();
                updateWeightView();
            }
        }
    }

    /**
     * In metric, the stored height is read as an int and shown as is. In imperial it is read as a
     * float, so its fraction survives the conversion. Example: 175.26 cm, stored after picking 5
     * ft 9 in, gives 5.75 ft, and 0.75 * 12 = 9.0, so it shows 5'9".
     */
    private void updateHeightView() {
        if (getActivity() != null && getView() != null) {
            boolean isMetric = SettingsManager.getInstance().isMetricSystem(
                    getActivity());

            TextView heightView = (TextView) getView()
                    .findViewById(R.id.height_entry);

            String text;
            if (isMetric) {
                int height = CommonUtils.getUserProfile(getActivity(),
                        "height");
                text = Integer.toString(height);

            } else {
                float height = CommonUtils.getUserProfileFloat(getActivity(),
                            "height");
                int[] ftin = cmToFtIn(height);
                text = String.format("%d'%d\"", ftin[0], ftin[1]);
            }
            heightView.setText(text);
            // Every field redraw rechecks Done, since filling this field may complete the form.
            updateDoneButton();
        }
    }

    /**
     * Same split as updateHeightView: in metric, whole kilograms are shown; in imperial, the float
     * kilograms are rounded to pounds. Example: 69.853 kg, stored after picking 154 lb, gives
     * 154.0, shown as 154.
     */
    private void updateWeightView() {
        if (getActivity() != null && getView() != null) {
            boolean isMetric = SettingsManager.getInstance().isMetricSystem(
                    getActivity());

            TextView weightView = (TextView) getView()
                    .findViewById(R.id.weight_entry);
            if (isMetric) {
                int weight = CommonUtils.getUserProfile(getActivity(),
                        "weight");
                weightView.setText(Integer.toString(weight));
            } else {
                float weight = CommonUtils.getUserProfileFloat(getActivity(),
                                "weight");
                weightView.setText(Integer.toString(kgToLb(weight)));
            }
            updateDoneButton();
        }
    }

    /**
     * The stored month is used as an index into the month names, so it must lie between 0 and the
     * array's last index. The year is shown exactly as stored.
     */
    public void updateBirthdateView() {
        if (getActivity() != null && getView() != null) {
            String[] months = getMonthNames(getActivity());

            int year = CommonUtils.getUserProfile(getActivity(),
                    "year_of_birth");
            int month = CommonUtils.getUserProfile(getActivity(),
                    "month_of_birth");

            TextView birthMonthView = (TextView) getView()
                    .findViewById(R.id.birth_month);
            TextView birthYearView = (TextView) getView()
                    .findViewById(R.id.birth_year);

            birthMonthView.setText(months[month]);
            birthYearView.setText(String.valueOf(year));

            updateDoneButton();
        }
    }

    /**
     * Redraws only the month after the month picker's OK; the year text is left as it is.
     */
    public void updateBirthMonthView() {
        if (getActivity() != null && getView() != null) {
            String[] months = getMonthNames(getActivity());
            int month = CommonUtils.getUserProfile(getActivity(),
                    "month_of_birth");
            TextView birthMonthView = (TextView) getView()
                    .findViewById(R.id.birth_month);
            birthMonthView.setText(months[month]);
            updateDoneButton();
        }
    }

    /**
     * Redraws only the year after the year picker's OK.
     */
    public void updateBirthYearView() {
        if (getActivity() != null && getView() != null) {
            int year = CommonUtils.getUserProfile(getActivity(),
                    "year_of_birth");
            TextView birthYearView = (TextView) getView()
                    .findViewById(R.id.birth_year);
            birthYearView.setText(String.valueOf(year));

            updateDoneButton();
        }
    }

    /**
     * A stored 1 shows male and any other value shows female. This matches GenderPicker, where
     * index 0 is female and index 1 is male.
     */
    private void updateGenderView() {
        if (getActivity() != null && getView() != null) {
            int gender = CommonUtils.getUserProfile(getActivity(),
                            "gender");
            TextView genderView = (TextView) getView()
                    .findViewById(R.id.gender_entry);
            genderView.setText(1 == gender
                                    ? R.string.male : R.string.female);
            updateDoneButton();
        }
    }

    /**
     * Acts only in onboarding, where Done is enabled exactly when all six fields have text. The
     * button is enabled first and then disabled at the first empty field. Example: with everything
     * filled except gender, the loop reaches the fifth entry, finds it empty and returns with Done
     * disabled.
     */
    private void updateDoneButton() {
        if (getView() != null && mCurrentView == 0) {
            TextView heightView = (TextView) getView()
                    .findViewById(R.id.height_entry);
            TextView weightView = (TextView) getView()
                    .findViewById(R.id.weight_entry);
            TextView birthMonthView = (TextView) getView()
                    .findViewById(R.id.birth_month);
            TextView birthYearView = (TextView) getView()
                    .findViewById(R.id.birth_year);
            TextView genderView = (TextView) getView()
                    .findViewById(R.id.gender_entry);
            TextView distanceView = (TextView) getView()
                    .findViewById(R.id.distance_entry);

            CharSequence[] metrics = { heightView.getText(),
                    weightView.getText(), birthMonthView.getText(),
                    birthYearView.getText(), genderView.getText(),
                    distanceView.getText() };

            mDone.setEnabled(true);
            for (int i = 0; i < metrics.length; i++) {

                if (TextUtils.isEmpty(metrics[i])) {
                    mDone.setEnabled(false);
                    return;
                }
            }
        }
    }

    /**
     * Opens the account settings screen using the intent from the account manager. It is reached
     * only by tapping the top area of the settings view when no profile had loaded.
     */
    private void openMotoAccountSettings() {
        MotoAccountManager mam = MotoAccountManager.get(getActivity()
                .getApplicationContext());
        Intent intent = mam.newAccountSettingsIntent();
        startActivity(intent);

    }

    /**
     * Each entry opens its picker with a Message from mDialgHandler whose what code names the
     * field. The picker sets arg1 to the pressed button and sends the message back. Nothing
     * happens once the fragment has no activity.
     */
    @Override
    public void onClick(View v) {
        if (getActivity() != null) {
            switch (v.getId()) {
                // Done exists only in the onboarding layout, so the host here is
                // OnBoardingActivity. Its two calls run first; after them the checkin service and
                // the daily alarm are started with the application context.
                case R.id.done_button:
                    ((OnBoardingActivity) getActivity()).goToShowMoreScreen();
                    ((OnBoardingActivity) getActivity()).updatePrefsAndExit();
                    CCEUtils.startCheckinService(getActivity()
                            .getApplicationContext());
                    MBAIntentService.scheduleDailyAlarm(getActivity()
                            .getApplicationContext());
                    break;
                case R.id.height_entry:
                    HeightPicker.show(getActivity(),
                            mDialgHandler
                                    .obtainMessage(1001));
                    break;
                case R.id.height_units:
                    // Height units and weight units both open MeasurementPicker with code 1005,
                    // and both write the single metric setting, so changing one changes the other.
                    // Label index 0 is imperial and index 1 is metric.
                    MeasurementPicker.show(getActivity(),
                            mDialgHandler
                                    .obtainMessage(1005),
                                    new String[] {
                                        getActivity().getResources()
                                                .getString(R.string.ft),
                                        getActivity().getResources()
                                                .getString(R.string.cm) },
                                    getActivity().getResources()
                                            .getString(
                                                    R.string.height_measurement));
                    break;
                case R.id.weight_entry:
                    WeightPicker.show(getActivity(),
                            mDialgHandler
                                    .obtainMessage(1002));
                    break;
                case R.id.weight_units:
                    MeasurementPicker.show(getActivity(),
                            mDialgHandler
                                    .obtainMessage(1005),
                                    new String[] {
                                        getActivity().getResources()
                                                .getString(R.string.lb),
                                        getActivity().getResources()
                                                .getString(R.string.kg) },
                                    getActivity().getResources()
                                            .getString(
                                                    R.string.weight_measurement));
                    break;
                case R.id.birth_month:
                    // Both birthdate fields open BirthdatePicker. The title passed here is what
                    // selects month or year mode, so the month field must pass the birth_month
                    // string.
                    BirthdatePicker.show(
                            getActivity(),
                            mDialgHandler
                                    .obtainMessage(1004),
                                    getActivity().getResources()
                                            .getString(
                                                    R.string.birth_month));
                    break;
                case R.id.birth_year:
                    BirthdatePicker.show(
                            getActivity(),
                            mDialgHandler
                                    .obtainMessage(1003),
                                    getActivity().getResources()
                                    .getString(R.string.birth_year));
                    break;
                case R.id.gender_text:
                    GenderPicker.show(getActivity(),
                        mDialgHandler
                                .obtainMessage(1006));
                    break;
                case R.id.distance_text:
                    // Distance units write the same metric setting as the measurement picker, but
                    // report back with code 1007.
                    DistancePicker.show(getActivity(),
                                    mDialgHandler
                                    .obtainMessage(1007));
                    break;
                default:
                    /* No Action */
            }
        }
    }

    /**
     * Holds the fragment weakly and drops broadcasts once the fragment is gone or has no activity.
     * Only the MetricSystem setting named in the extra triggers a redraw; every other setting is
     * ignored.
     */
    private static class SettingsChangeReceiver extends BroadcastReceiver {
        private WeakReference<UserProfileFragment> mFragmentRef = null;

        public SettingsChangeReceiver(UserProfileFragment fragment) {
            mFragmentRef = new WeakReference<UserProfileFragment>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            UserProfileFragment fragment = mFragmentRef.get();
            if (fragment != null && fragment.getActivity() != null) {
                if ("com.motorola.omni.common.CommonSettingsManager.Action.SettingChanged".equals(intent
                        .getAction())) {
                    String setting = intent
                            .getStringExtra("com.motorola.omni.common.CommonSettingsManager.Extra.Data");
                    if ("MetricSystem"
                            .equals(setting)) {
                        fragment.updateUnitsView();
                    }
                }
            }
        }
    }

    /**
     * Receives the messages built in ModalDialogFragment.onClick. The what field is the field code
     * chosen in onClick, and arg1 is the pressed dialog button. Each case redraws only when arg1
     * is the positive button, since cancel writes nothing. The handler is bound to the looper of
     * the thread that constructs the fragment.
     */
    public static class DialogHandler extends Handler {
        private WeakReference<UserProfileFragment> mFragmentRef = null;

        public DialogHandler(UserProfileFragment fragment) {
            mFragmentRef = new WeakReference<UserProfileFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            UserProfileFragment fragment = mFragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                /* UI is not present */
                return;
            }

            switch (msg.what) {
                case 1001: // height
                    // Confirmed height and weight choices are also logged with se_up: 2 for height
                    // and 1 for weight.
                    if (DialogInterface.BUTTON_POSITIVE == msg.arg1) {
                        fragment.updateHeightView();
                        CheckinManager.getInstance(fragment.getActivity())
                            .logSettingsTrendsStats(
                                     "se_up", 2);
                    }
                    break;
                case 1002: // weight
                    if (DialogInterface.BUTTON_POSITIVE == msg.arg1) {
                        fragment.updateWeightView();
                        CheckinManager.getInstance(fragment.getActivity())
                            .logSettingsTrendsStats(
                                     "se_up", 1);
                    }
                    break;
                case 1003: // birth year
                    if (DialogInterface.BUTTON_POSITIVE == msg.arg1) {
                        fragment.updateBirthYearView();
                    }
                    break;
                case 1004: // birth month
                    if (DialogInterface.BUTTON_POSITIVE == msg.arg1) {
                        fragment.updateBirthMonthView();
                    }
                    break;
                case 1005: // measurement units
                    if (DialogInterface.BUTTON_POSITIVE == msg.arg1) {
                        fragment.updateUnitsView();
                    }
                    break;
                case 1006: // gender
                    if (DialogInterface.BUTTON_POSITIVE == msg.arg1) {
                        fragment.updateGenderView();
                    }
                    break;
                case 1007: // distance units
                    if (DialogInterface.BUTTON_POSITIVE == msg.arg1) {
                        fragment.updateUnitsView();
                    }
                    break;
                default:
                    // No Action
            }
        }
    }

    /**
     * Base for every picker dialog. Subclasses build an AlertDialog with this object as the
     * listener for both buttons, set up their pickers in onStart after calling super, and write
     * the result in onFinished. The response Message and the metric flag are kept across a restart
     * through the saved state.
     */
    public abstract static class ModalDialogFragment extends DialogFragment
            implements DialogInterface.OnClickListener {

        private static final String KEY_RESPONSE_MESSAGE = ModalDialogFragment.class
                .getName() + ".Key.RESPONSE_MESSAGE";
        private static final String KEY_IS_METRIC = ModalDialogFragment.class
                .getName() + ".Key.IS_METRIC";

        protected boolean mIsMetric = false;
        private Message mResponseMsg = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Restores the response message and metric flag after the dialog is recreated. On a
            // first create, both keep their defaults.
            if (savedInstanceState != null) {
                mResponseMsg = (Message) savedInstanceState
                        .getParcelable(KEY_RESPONSE_MESSAGE);
                mIsMetric = savedInstanceState.getBoolean(KEY_IS_METRIC);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Reread on every start, so it overrides a restored value and follows a setting
            // changed while the dialog was hidden. Subclasses call super.onStart first so their
            // pickers use the current unit.
            mIsMetric = SettingsManager.getInstance().isMetricSystem(
                    getActivity());
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            if (mResponseMsg != null) {
                outState.putParcelable(KEY_RESPONSE_MESSAGE, mResponseMsg);
            }
            outState.putBoolean(KEY_IS_METRIC, mIsMetric);

            super.onSaveInstanceState(outState);
        }

        /**
         * Lets typed digits move the picker. After each edit, non-empty text is parsed and applied
         * only if it is at least the picker's minimum, so partial input below the range is
         * ignored. Example: on the year picker, typing 1 and then 19 is below MIN_YEAR and
         * ignored, while 1985 is applied. Subclasses call this from onResume, after onStart has
         * set the range.
         */
        public void setUpPickerWatcher(NumberPicker picker) {
            final NumberPicker numberPicker = picker;

            EditText input = findInput(numberPicker);

            final TextWatcher tw = new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before,
                        int count) {
                }

                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                }

                public void afterTextChanged(Editable s) {

                    String str = s.toString();
                    if (str.length() != 0) {
                        Integer value = Integer.parseInt(s.toString());
                        if (value >= numberPicker.getMinValue()) {
                            numberPicker.setValue(value);
                        }
                    }
                }
            };
            input.addTextChangedListener(tw);
        }

        /**
         * Scans the group's children in order and returns the first child that is an EditText, or
         * null if there is none.
         */
        private EditText findInput(ViewGroup group) {

            EditText returnVal = null;
            View child;
            int count = group.getChildCount();

            for (int i = 0; i < count; i++) {
                child = group.getChildAt(i);

                if (child instanceof ViewGroup) {
                    this.findInput((ViewGroup) child);
                } else if (child instanceof EditText) {
                    returnVal = (EditText) child;
                    break;
                }
            }
            return returnVal;
        }

        /**
         * Must be called before the dialog is shown. Without it, a click still reaches onFinished
         * but nothing is sent back to the fragment.
         */
        public void setResponseMessage(Message responseMsg) {
            mResponseMsg = responseMsg;
        }

        /**
         * Runs onFinished before sending, so the profile or setting is written before
         * DialogHandler reads it back. The reply is a new Message carrying only the stored target
         * and what, with arg1 set to the button, for example DialogInterface.BUTTON_POSITIVE.
         * Nothing is sent when no message is stored or it has no target.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            onFinished(which);
            if (mResponseMsg != null && mResponseMsg.getTarget() != null) {
                Message message = Message.obtain(mResponseMsg.getTarget(),
                        mResponseMsg.what);
                message.arg1 = which;
                message.sendToTarget();
            }
        }

        /**
         * Called with the button id for both OK and cancel; each implementation acts only on the
         * positive button.
         */
        protected abstract void onFinished(int which);
    }

    /**
     * One NumberPicker that serves as either the month picker or the year picker, with the mode
     * chosen by sTitle as compared in onStart, onResume and onFinished.
     */
    public static class BirthdatePicker extends ModalDialogFragment {
        /**
         * Fixed when the class first loads: the range spans the current year and the 110 years
         * before it. Example: if the current year is Y, the picker allows Y - 110 through Y.
         */
        private static final int MIN_YEAR = Calendar.getInstance().get(
                Calendar.YEAR) - 110;
        private static final int MAX_YEAR = Calendar.getInstance().get(
                Calendar.YEAR);
        /**
         * Shared by every instance. show() passes it in the arguments, and onCreateDialog sets it
         * from them, so it is also set after a restore. It also selects
         * the mode: a title equal to the birth_month string means the month picker, and any other
         * title means the year picker.
         */
        private static String sTitle;
        /**
         * Argument key that carries the title into onCreateDialog.
         */
        private static final String KEY_TITLE = BirthdatePicker.class
                .getName() + ".Key.TITLE";

        public static void show(Activity activity, Message responseMessage,
                String title) {
            // Setting sTitle here is not enough for a recreated dialog, so the title also goes
            // into the arguments that onCreateDialog reads.
            sTitle = title;
            BirthdatePicker self = new BirthdatePicker();
            Bundle args = new Bundle();
            args.putString(KEY_TITLE, title);
            self.setArguments(args);
            self.setResponseMessage(responseMessage);
            self.show(activity.getFragmentManager(),
                    BirthdatePicker.class.getName());
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            sTitle = getArguments().getString(KEY_TITLE);
            return new AlertDialog.Builder(getActivity())
                    .setTitle(sTitle)
                    .setView(View.inflate(getActivity(), R.layout.birthdate_picker, null))
                    .setPositiveButton(R.string.ok, this)
                    .setNegativeButton(R.string.cancel, this)
                    .create();
        }

        /**
         * Sets the range before the value, because NumberPicker clamps a value to its current
         * bounds. Month mode shows names over indexes 0 to the last month; year mode shows plain
         * numbers from MIN_YEAR to MAX_YEAR.
         */
        @Override
        public void onStart() {
            super.onStart();

            NumberPicker picker = (NumberPicker) getDialog()
                    .findViewById(R.id.month_year);
            if (sTitle.equals(getActivity().getResources().getString(
                    R.string.birth_month))) {
                int birthMonth = CommonUtils.getUserProfile(
                        getActivity(), "month_of_birth");
                String[] months = getMonthNames(getActivity());
                picker.setMinValue(0);
                picker.setMaxValue(months.length - 1);
                picker.setDisplayedValues(months);
                picker.setValue(birthMonth);
            } else {
                int birthYear = CommonUtils.getUserProfile(
                        getActivity(), "year_of_birth");
                picker.setMinValue(MIN_YEAR);
                picker.setMaxValue(MAX_YEAR);
                picker.setValue(birthYear);
            }
        }

        /**
         * Only year mode gets the typing watcher, because month mode shows names that are not
         * numbers.
         */
        @Override
        public void onResume() {
            super.onResume();

            if (!sTitle.equals(getActivity().getResources()
                    .getString(R.string.birth_month))) {

                NumberPicker picker = (NumberPicker) getDialog()
                        .findViewById(R.id.month_year);

                setUpPickerWatcher(picker);
            }
        }

        /**
         * Writes only the picked part of the birthdate: month mode puts the value in the second of
         * the five slots and year mode in the first, with -1 in every other slot.
         */
        @Override
        protected void onFinished(int which) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                NumberPicker picker = (NumberPicker) getDialog().findViewById(
                        R.id.month_year);
                int value = picker.getValue();

                if (sTitle.equals(getActivity().getResources().getString(
                        R.string.birth_month))) {

                    CommonUtils.setUserProfile(getActivity(),
                            -1, value,
                            -1, -1,
                            -1);

                } else {

                    CommonUtils.setUserProfile(getActivity(), value,
                            -1, -1,
                            -1, -1);
                }
            }
        }
    }

    /**
     * Two-entry unit picker. Its labels and title come from show through static fields, so they
     * are shared by all instances, and a later show replaces them for any dialog still open.
     */
    public static class MeasurementPicker extends ModalDialogFragment {
        private static String sTitle;
        private static String[] sValues;

        public static void show(Activity activity, Message responseMessage,
                String[] values, String title) {
            sValues = values;
            sTitle = title;
            MeasurementPicker self = new MeasurementPicker();
            self.setResponseMessage(responseMessage);
            self.show(activity.getFragmentManager(),
                    MeasurementPicker.class.getName());
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity()).setTitle(sTitle)
                    .setView(
                            View.inflate(getActivity(),
                                    R.layout.profile_measurement_picker, null))
                    .setPositiveButton(R.string.ok, this)
                    .setNegativeButton(R.string.cancel, this).create();
        }

        /**
         * Index 0 is the imperial label and 1 the metric one, in the order onClick passes them,
         * and the current setting picks the starting index. Blocking descendant focus keeps the
         * picker's text field from taking focus, so the picker can only be scrolled.
         */
        @Override
        public void onStart() {
            super.onStart();
            NumberPicker picker = (NumberPicker) getDialog().findViewById(
                    R.id.measurement_picker);
            picker.setMinValue(0);
            picker.setMaxValue(1);
            picker.setDisplayedValues(sValues);
            picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            picker.setValue(mIsMetric ? 1 : 0);
        }

        /**
         * Index 1 turns the metric system on and index 0 turns it off. The choice is logged with
         * se_me: 0 for metric and 1 for imperial.
         */
        @Override
        protected void onFinished(int which) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                NumberPicker picker = (NumberPicker) getDialog().findViewById(
                        R.id.measurement_picker);
                SettingsManager sm = SettingsManager.getInstance();
                sm.setMetricSystem(getActivity(), (picker.getValue() == 1));

                if (picker.getValue() == 1) {
                    CheckinManager.getInstance(
                            getActivity().getApplicationContext())
                            .logSettingsTrendsStats(
                                    "se_me", 0);
                } else {
                    CheckinManager.getInstance(
                            getActivity().getApplicationContext())
                            .logSettingsTrendsStats("se_me",
                                    1);
                }
            }
        }
    }

    /**
     * Female is index 0 and male is 1. The stored gender is used directly as the start index, so
     * it must be 0 or 1 to fall in the picker's range.
     */
    public static class GenderPicker extends ModalDialogFragment {

        public static void show(Activity activity, Message responseMessage) {
            GenderPicker self = new GenderPicker();
            self.setResponseMessage(responseMessage);
            self.show(activity.getFragmentManager(),
                    GenderPicker.class.getName());
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.gender)
                    .setView(View.inflate(getActivity(),
                            R.layout.profile_measurement_picker, null))
                    .setPositiveButton(R.string.ok, this)
                    .setNegativeButton(R.string.cancel, this).create();
        }

        @Override
        public void onStart() {
            super.onStart();

            String[] gender = new String[] {
                    getActivity().getResources().getString(R.string.female),
                    getActivity().getResources().getString(R.string.male) };

            NumberPicker picker = (NumberPicker) getDialog().findViewById(
                    R.id.measurement_picker);
            picker.setMinValue(0);
            picker.setMaxValue(1);
            picker.setDisplayedValues(gender);
            picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            int genderValue = CommonUtils.getUserProfile(getActivity(),
                            "gender");
            picker.setValue(genderValue);
        }

        /**
         * Stores the picked index in the third of the five slots, with -1 in every other slot.
         */
        @Override
        protected void onFinished(int which) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                NumberPicker picker = (NumberPicker) getDialog().findViewById(
                        R.id.measurement_picker);

                CommonUtils.setUserProfile(getActivity(),
                        -1, -1,
                        picker.getValue(), -1,
                        -1);
            }
        }
    }

    /**
     * Same flow as MeasurementPicker, with miles at index 0 and kilometers at 1. It writes the
     * same metric setting, so distance, height and weight units always change together.
     */
    public static class DistancePicker extends ModalDialogFragment {

        public static void show(Activity activity, Message responseMessage) {
            DistancePicker self = new DistancePicker();
            self.setResponseMessage(responseMessage);
            self.show(activity.getFragmentManager(),
                    DistancePicker.class.getName());
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.distance_metric)
                    .setView(View.inflate(getActivity(),
                            R.layout.profile_measurement_picker, null))
                    .setPositiveButton(R.string.ok, this)
                    .setNegativeButton(R.string.cancel, this).create();
        }

        @Override
        public void onStart() {
            super.onStart();

            String[] distanceMetric = new String[] {
                    getActivity().getResources().getString(R.string.miles),
                    getActivity().getResources().getString(R.string.kilometers) };

            NumberPicker picker = (NumberPicker) getDialog().findViewById(
                    R.id.measurement_picker);
            picker.setMinValue(0);
            picker.setMaxValue(1);
            picker.setDisplayedValues(distanceMetric);
            picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            picker.setValue(mIsMetric ? 1 : 0);
        }

        @Override
        protected void onFinished(int which) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                NumberPicker picker = (NumberPicker) getDialog().findViewById(
                        R.id.measurement_picker);
                SettingsManager sm = SettingsManager.getInstance();
                sm.setMetricSystem(getActivity(), (picker.getValue() == 1));

                if (picker.getValue() == 1) {
                    CheckinManager.getInstance(
                            getActivity().getApplicationContext())
                            .logSettingsTrendsStats(
                                    "se_me", 0);
                } else {
                    CheckinManager.getInstance(
                            getActivity().getApplicationContext())
                            .logSettingsTrendsStats(
                                    "se_me", 1);
                }
            }
        }
    }

    public static class WeightPicker extends ModalDialogFragment {

        public static void show(Activity activity, Message responseMessage) {
            WeightPicker self = new WeightPicker();
            self.setResponseMessage(responseMessage);
            self.show(activity.getFragmentManager(),
                    WeightPicker.class.getName());
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.weight)
                    .setView(View.inflate(getActivity(),
                            R.layout.weight_picker, null))
                    .setPositiveButton(R.string.ok, this)
                    .setNegativeButton(R.string.cancel, this).create();
        }

        /**
         * The range is 18 to 272 in metric and 40 to 600 in imperial, set before the value. In
         * imperial the start value is the stored float weight rounded to pounds; for example,
         * 69.853 kg starts at 154.
         */
        @Override
        public void onStart() {
            super.onStart();

            NumberPicker weightPicker = (NumberPicker) getDialog().findViewById(
                    R.id.weight);
            TextView units = (TextView) getDialog().findViewById(R.id.units);
            weightPicker.setMinValue(mIsMetric
                    ? 18
                    : 40);
            weightPicker.setMaxValue(mIsMetric
                    ? 272
                    : 600);
            if (mIsMetric) {
                weightPicker.setValue(CommonUtils.getUserProfile(
                        getActivity(), "weight"));
            } else {
                float weight = CommonUtils.getUserProfileFloat(
                            getActivity(), "weight");
                weightPicker.setValue(kgToLb(weight));
            }
            units.setText(mIsMetric ? R.string.kg_dialog : R.string.lb_dialog);
        }

        /**
         * Always stores kilograms, in the fifth slot: the metric value as picked, or the pounds
         * converted without rounding. Example: 154 lb stores 69.853.
         */
        @Override
        protected void onFinished(int which) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                NumberPicker weightPicker = (NumberPicker) getDialog()
                        .findViewById(R.id.weight);
                float weight;

                if (mIsMetric) {
                    weight = weightPicker.getValue();
                } else {
                    weight = lbToKg(weightPicker.getValue());
                }

                CommonUtils.setUserProfile(getActivity(),
                        -1.0F, -1.0F,
                        -1.0F, -1.0F,
                        weight);
            }
        }

        /**
         * The watcher is attached here, after onStart has set the range it compares against.
         */
        @Override
        public void onResume() {
            super.onResume();

            NumberPicker picker = (NumberPicker) getDialog().findViewById(
                    R.id.weight);

            setUpPickerWatcher(picker);
        }
    }

    public static class HeightPicker extends ModalDialogFragment {

        public static void show(Activity activity, Message responseMsg) {
            HeightPicker self = new HeightPicker();
            self.setResponseMessage(responseMsg);
            self.show(activity.getFragmentManager(),
                    HeightPicker.class.getName());
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.height)
                    .setView(View.inflate(getActivity(),
                            R.layout.height_picker, null))
                    .setPositiveButton(R.string.ok, this)
                    .setNegativeButton(R.string.cancel, this).create();
        }

        /**
         * Only the pickers for the current unit get a range and a value; the others stay unset and
         * are hidden by the visibility switch at the end. Metric spans 61 to 241 cm. Imperial
         * spans 2 to 7 ft and 0 to 11 in, which is the inch range that cmToFtIn keeps to.
         */
        @Override
        public void onStart() {
            super.onStart();

            if (mIsMetric) {
                int height = CommonUtils.getUserProfile(getActivity(),
                        "height");
                NumberPicker cm = (NumberPicker) getDialog().findViewById(
                        R.id.cm);
                cm.setMinValue(61);
                cm.setMaxValue(241);
                cm.setValue(height);
            } else {
                float height = CommonUtils.getUserProfileFloat(
                            getActivity(), "height");
                NumberPicker ft = (NumberPicker) getDialog().findViewById(
                        R.id.ft);
                ft.setMinValue(2);
                ft.setMaxValue(7);
                NumberPicker in = (NumberPicker) getDialog().findViewById(
                        R.id.in);
                in.setMinValue(0);
                in.setMaxValue(11);

                // Example: 175 cm starts the pickers at 5 ft and 9 in.
                int[] ftin = cmToFtIn(height);
                ft.setValue(ftin[0]);
                in.setValue(ftin[1]);
            }
            getDialog().findViewById(R.id.metric_picker).setVisibility(
                    mIsMetric ? View.VISIBLE : View.GONE);
            getDialog().findViewById(R.id.imperial_picker).setVisibility(
                    mIsMetric ? View.GONE : View.VISIBLE);
        }

        /**
         * Attaches a typing watcher to each picker in use: the centimetre picker in metric, or
         * both the feet and inch pickers in imperial.
         */
        @Override
        public void onResume() {
            super.onResume();
            if (mIsMetric) {
                NumberPicker cmPicker =
                        (NumberPicker) getDialog().findViewById(R.id.cm);

                setUpPickerWatcher(cmPicker);
            } else {
                NumberPicker ftPicker =
                        (NumberPicker) getDialog().findViewById(R.id.ft);

                setUpPickerWatcher(ftPicker);

                NumberPicker inPicker =
                        (NumberPicker) getDialog().findViewById(R.id.in);

                setUpPickerWatcher(inPicker);
            }
        }

        /**
         * Always stores centimetres, in the fourth slot. Imperial converts without rounding; for
         * example, 5 ft 9 in stores 175.26.
         */
        @Override
        protected void onFinished(int which) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                float height;

                if (mIsMetric) {
                    NumberPicker cm = (NumberPicker) getDialog().findViewById(
                            R.id.cm);
                    height = cm.getValue();

                } else {
                    NumberPicker ft = (NumberPicker) getDialog().findViewById(
                            R.id.ft);
                    NumberPicker in = (NumberPicker) getDialog().findViewById(
                            R.id.in);
                    int feet = ft.getValue();
                    int inches = in.getValue();
                    height = ftInToCm(feet, inches);
                }

                CommonUtils.setUserProfile(getActivity(),
                        -1.0F, -1.0F,
                        -1.0F, height,
                        -1.0F);
            }
        }
    }

    /**
     * Styles the settings layout's own toolbar. Its back arrow calls the host activity's
     * onBackPressed, so it acts the same as the system Back button.
     */
    private void setupToolBar(View v) {
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.settings_toolbar);
        toolbar.setBackground(getActivity().getResources().
            getDrawable(R.color.turquoise));
        toolbar.setTitle(R.string.my_profile);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        toolbar.setTitleTextColor(Color.WHITE);
    }

    /**
     * Records that the toolbar was hidden so that onStop shows it again. The flag is left
     * unchanged if no toolbar view is found or the host is not MainActivity (the watch's settings
     * page opens this screen too).
     */
    private void hideMainActToolbar() {
        if (getActivity() instanceof MainActivity) {
            Toolbar toolbar =
                    (Toolbar) ((MainActivity) getActivity())
                            .findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setVisibility(View.GONE);
                mMainActivityToolbarVisible = false;
            }
        }
    }
}
