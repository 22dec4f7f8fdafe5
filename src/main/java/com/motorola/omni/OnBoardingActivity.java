/*
 * Runs a numbered onboarding sequence: screen 0 is a splash, 1–3 are value-proposition pages, 4–6
 * are option pages (goal focus, heart info, account opt-in), 7 hosts UserProfileFragment and 8
 * hosts ConnectApps. The shared static mCurrentScreen is the only position; showScreen sets it and
 * inflates that screen's layout, nextScreen and onBackPressed move it, and advancing past 8 writes
 * the onboarding-complete preference and opens MainActivity. On screen 6, updateUserId picks an
 * account name and setMotoID either continues with the existing account or starts account
 * creation, whose result returns through onActivityResult. Accepting turns cloud upload on;
 * showProfileView turns it off and marks the user opted out, which changes where back navigation
 * from screen 8 lands.
 */
package com.motorola.omni;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.omni.analytics.CheckinManager;
import com.motorola.omni.thirdparty.ConnectApps;

public class OnBoardingActivity extends PermissionsCompliantActivity implements
    UserProfileLoader.UserProfileLoad {
  private static final String LOGTAG = OnBoardingActivity.class.getSimpleName();
  /**
   * Account name offered on the opt-in screen. It is null until updateUserId runs and "" when no
   * account could be found; setMotoID branches on null.
   */
  private String mUserMotoId;
  /**
   * Filled only by onUserProfileLoaded. While it is null, back from screen 8 jumps to the opt-in
   * screen 6 instead of the profile screen.
   */
  public Bundle mProfileBundle = null;
  /**
   * Account name returned by the account chooser (request 1). updateUserId prefers it over the
   * device's first Google account.
   */
  private String mUserGoogleId = null;
  private boolean mNotNow = false;
  /**
   * Set by showProfileView and cleared each time screen 6 is shown, so it only reflects the latest
   * pass through the opt-in choice.
   */
  private boolean mUserOptedOut = false;
  /**
   * Static, so the position is shared by every instance in the process. onCreate resets it from
   * the intent when the activity is first created, not when it is recreated.
   */
  private static int mCurrentScreen = 0;
  /**
   * Screen the intent asked to start on. Back on screen 6 finishes the activity only when
   * onboarding began there.
   */
  private static int mStartScreen = 0;

  @Override
  public void onUserProfileLoaded(Bundle userData) {
    Log.v(LOGTAG, "onUserProfileLoaded");
    mProfileBundle = userData;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState == null) {
      mCurrentScreen = getIntent().getIntExtra("onBoarding_screen_number", 0);
      mStartScreen = mCurrentScreen;
    }
  }

  @Override
  protected void onResume() {
    showScreen(mCurrentScreen);
    super.onResume();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  public void onBackPressed() {

    if (mCurrentScreen >= 8) {
      if (mProfileBundle == null) {
        showScreen(6);
        return;
      } else if (mUserOptedOut) {
        showScreen(6);
        return;
      }
    }

    if (mCurrentScreen == mStartScreen && mCurrentScreen == 6) {
      finish();
    } else {
      showScreen(--mCurrentScreen);
    }
  }

  /**
   * view may be null because internal callers pass null. Example: on screen 8, 8 + 1 > 8, so
   * completion is recorded and the dashboard opens; on screen 5 it advances to 6.
   */
  public void nextScreen(View view) {
    Log.v(LOGTAG, "nextScreen is " + "mCurrentScreen " + mCurrentScreen);
    if (mCurrentScreen + 1 > 8) {
      updatePrefsAndExit();
      goToDashBoard(view);
    } else {
      showScreen(++mCurrentScreen);
    }
  }

  /**
   * Writes the same key that isUserProfileSet reads (default false). apply() saves asynchronously.
   */
  public void updatePrefsAndExit() {
    SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    prefs.edit().putBoolean("com.motorola.omni.MainActivity.Pref.OnBoardingComplete", true).apply();
  }

  public boolean isUserProfileSet() {
    SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    return prefs.getBoolean("com.motorola.omni.MainActivity.Pref.OnBoardingComplete", false);
  }

  /**
   * finish() drops onboarding from the back stack so back from the dashboard does not return here.
   */
  public void goToDashBoard(View view) {
    Intent mbIntent = new Intent(OnBoardingActivity.this, MainActivity.class);
    startActivity(mbIntent);
    finish();
  }

  public void goToShowMoreScreen() {
    try {
      // Screen 8 replaces the fragment in the profile container layout set by showScreen.
      Fragment fragment = (Fragment) ConnectApps.class.newInstance();
      Bundle bundle = new Bundle();
      bundle.putInt("mode", 0);
      fragment.setArguments(bundle);
      getFragmentManager().beginTransaction()
          .replace(R.id.container, fragment)
          .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
          .commit();
      // Set only after the commit call returns, so a failed fragment creation leaves the screen
      // number unchanged.
      mCurrentScreen = 8;
    } catch (Exception e) {
      Log.e(LOGTAG, "Failed to launch ConnectApps Fragment " + e.getMessage());
    }

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.v(LOGTAG, "onActivityResult" + resultCode);
    switch (requestCode) {
      case 1:
        if (resultCode == Activity.RESULT_OK) {
          String userID = null;

          if (data != null) {
            userID = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
          }
          Log.v(LOGTAG, "userID" + userID);
          mUserGoogleId = userID;
          // A non-empty chosen name is shown directly, because updateUserId only falls back to
          // other sources when its argument is empty.
          updateUserId(userID);
        }
        break;
      case 2:
        if (resultCode == Activity.RESULT_OK) {
          MotoAccountManager mam = MotoAccountManager.get(getApplicationContext());
          mam.getAccount();
          UserProfileLoader.getInstance(this).loadProfile(this);
          enableCloudUpload(true);
          nextScreen(null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
          onChooseProfileClicked(null);
        }
        break;
    }
  }

  /**
   * Each case inflates a fresh layout and then configures it, so views from the previous screen
   * never remain. Any number outside 0–8 finishes the activity.
   */
  private void showScreen(int which) {
    mCurrentScreen = which;
    Log.v(LOGTAG, "showScreen" + mCurrentScreen);
    switch (which) {
      case 0:
        setContentView(R.layout.mb_splash_screen);
        break;
      case 2:
      case 3:
      case 1:
        setContentView(R.layout.mb_value_prop_screens);
        setupValuePropScreens(which);
        break;
      case 5:
      case 4:
      case 6:
        setContentView(R.layout.mb_options_screens);
        setupOptionsScreens(which);
        if (which == 6) {
          mUserOptedOut = false;
        }
        break;
      case 7:
        setContentView(R.layout.mb_profile_container);
        goToUserProfileFragment();
        break;
      case 8:
        setContentView(R.layout.mb_profile_container);
        goToShowMoreScreen();
        break;
      default:
        finish();
    }
  }

  /**
   * Screens 1–3 share one layout and differ only in image, title and body text.
   */
  private void setupValuePropScreens(int which) {
    ImageView graphic = (ImageView) findViewById(R.id.value_prop_image);
    TextView title = (TextView) findViewById(R.id.value_prop_title);
    TextView text = (TextView) findViewById(R.id.value_prop_text);

    switch (which) {
      case 1:
        graphic.setImageResource(R.drawable.graphic_tutorial_1);
        title.setText(R.string.onBoard_value_prop_text_one_title);
        text.setText(R.string.onBoard_value_prop_text_one);
        break;
      case 2:
        graphic.setImageResource(R.drawable.graphic_tutorial_2);
        title.setText(R.string.onBoard_value_prop_text_two_title);
        text.setText(R.string.onBoard_value_prop_text_two);
        break;
      case 3:
        graphic.setImageResource(R.drawable.graphic_tutorial_3);
        title.setText(R.string.onBoard_value_prop_text_three_title);
        text.setText(R.string.onBoard_value_prop_text_three);
        break;
      default:
        finish();
    }

  }

  /**
   * Starts with every optional part and button hidden, then reveals only what the given screen
   * needs. On screen 4, Next stays disabled until setGoalFocus records a choice. Screen 6 fills in
   * the account via updateUserId("").
   */
  private void setupOptionsScreens(int which) {
    TextView title = (TextView) findViewById(R.id.top_container_title);
    TextView text = (TextView) findViewById(R.id.top_container_text);
    TextView link = (TextView) findViewById(R.id.top_container_link);
    link.setVisibility(View.GONE);
    ViewStub choose_focus_view = (ViewStub) findViewById(R.id.choose_focus_activity);
    ViewStub heart_info_view = (ViewStub) findViewById(R.id.heart_activity_info);
    ViewStub opt_in_view = (ViewStub) findViewById(R.id.opt_in_info);
    RelativeLayout email_opt_in_view = (RelativeLayout) findViewById(R.id.email_opt_in);

    choose_focus_view.setVisibility(View.GONE);
    heart_info_view.setVisibility(View.GONE);
    opt_in_view.setVisibility(View.GONE);
    email_opt_in_view.setVisibility(View.GONE);

    Button nextButton = (Button) findViewById(R.id.next_button);
    RelativeLayout option_Buttons = (RelativeLayout) findViewById(R.id.opt_in_button_container);
    nextButton.setVisibility(View.GONE);
    option_Buttons.setVisibility(View.GONE);

    switch (which) {
      case 4:
        title.setText(R.string.onBoard_choose_activity_title);
        text.setText(R.string.onBoard_choose_activity_text);
        choose_focus_view.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setEnabled(false);
        break;
      case 5:
        title.setText(R.string.onBoard_learn_about_heart_title);
        text.setText(R.string.onBoard_learn_about_heart_text);
        heart_info_view.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        break;
      case 6:
        title.setText(R.string.onBoard_opt_in_title);
        text.setText(R.string.onBoard_opt_in_text);
        link.setText(R.string.onBoard_opt_in_learn_link);
        link.setVisibility(View.VISIBLE);
        opt_in_view.setVisibility(View.VISIBLE);
        option_Buttons.setVisibility(View.VISIBLE);
        email_opt_in_view.setVisibility(View.GONE);
        updateUserId("");
        break;
      default:
        finish();
    }
  }

  /**
   * The upload setting is written only when it changes. Enabling also turns the email digest on,
   * while disabling leaves the digest as it is. GCM registration and the cloud-sync call run in
   * both directions.
   */
  private void enableCloudUpload(boolean enabled) {
    mNotNow = enabled;

    SettingsManager sm = SettingsManager.getInstance();
    boolean old = sm.isUploadOn(this);

    if (enabled) {
      if (!old) {
        sm.setUploadOn(this, true);
      }
      sm.persistEmailDigestOn(this, true);
    } else {
      if (old) {
        sm.setUploadOn(this, false);
      }
    }
    CloudUtils.registerForGcmNotifications(getApplicationContext());
    CloudUtils.enableCloudSync(this, enabled);
  }

  public void showGoogleFitPrivacy(View view) {
    try {
      Intent myIntent =
          new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com/policies/privacy/#"));
      startActivity(myIntent);
    } catch (android.content.ActivityNotFoundException e) {
      e.printStackTrace();
    }
  }

  /**
   * The views exist only in the screen 4 layout, hence the null check. Both choices are cleared
   * and Next is disabled first; tapping steps stores metric 0 and logs 3, and calorie burn stores
   * metric 1 and logs 4.
   */
  public void setGoalFocus(View view) {
    SettingsManager sm = SettingsManager.getInstance();
    ImageView steps = (ImageView) findViewById(R.id.steps_activity_icon);
    ImageView c_burn = (ImageView) findViewById(R.id.calorie_burn_activity_icon);

    Button next_button = (Button) findViewById(R.id.next_button);
    if (steps != null && c_burn != null && next_button != null) {
      next_button.setEnabled(false);
      steps.setSelected(false);
      c_burn.setSelected(false);
      switch (view.getId()) {
        case R.id.steps_activity:
          sm.setPreferredMetric(this, 0);
          steps.setSelected(true);
          next_button.setEnabled(true);

          CheckinManager.getInstance(this).logSettingsTrendsStats("se_af", 3);

          break;
        case R.id.calorie_burn_activity:
          sm.setPreferredMetric(this, 1);
          c_burn.setSelected(true);
          next_button.setEnabled(true);

          CheckinManager.getInstance(this).logSettingsTrendsStats("se_af", 4);

          break;
      }
    }
  }

  /**
   * Dialog 0 explains the account requirement on the opt-in screen.
   */
  public void showMotoIDInfo(View view) {
    showInfoDialog(0);
  }

  public void showPrivacyPolicy(View v) {
    // If no system handler shows the privacy policy, fall back to an in-app web view
    Intent intent = new Intent("com.motorola.intent.action.MOTOROLA_FULL_PRIVACY_POLICY");
    intent.putExtra("topic_id", "m360");
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      // When offline, the web view would have nothing to load, so the offline privacy dialog (1)
      // is shown instead.
      if (!Utils.isOnline(this)) {
        showInfoDialog(1);
        return;
      }

      Intent in = new Intent(this, PrivacyWebViewActivity.class);
      in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(in);
    }
  }

  /**
   * Toggles the email digest from its stored value, not from the icon, and logs 1 for on and 0 for
   * off.
   */
  public void subscribeToEmail(View view) {
    SettingsManager sm = SettingsManager.getInstance();
    ImageView optIn = (ImageView) findViewById(R.id.email_icon);

    if (sm.isEmailDigestOn(this)) {
      optIn.setImageResource(R.drawable.checkbox_off);
      sm.setEmailDigestOn(this, false);

      CheckinManager.getInstance(this).logSettingsTrendsStats("se_eo", 0);
    } else {
      optIn.setImageResource(R.drawable.checkbox_on);
      sm.setEmailDigestOn(this, true);

      CheckinManager.getInstance(this).logSettingsTrendsStats("se_eo", 1);
    }

  }

  /**
   * The icon's selected state serves as the toggle. GoogleFitAuthActivity is started with the new
   * desired state in both directions.
   */
  public void syncWithGoogleFit(View view) {
    boolean enableGFSync;
    ImageView googleFitIcon = (ImageView) findViewById(R.id.google_fit_icon);
    if (googleFitIcon.isSelected()) {
      googleFitIcon.setSelected(false);
      enableGFSync = false;
    } else {
      googleFitIcon.setSelected(true);
      enableGFSync = true;
    }
    Intent intent = new Intent(this, GoogleFitAuthActivity.class);
    intent.putExtra("is_enable", enableGFSync);
    startActivity(intent);
  }

  /**
   * The icon's selected state is the toggle. The new value is saved to preferences and passed to
   * the checkin configuration.
   */
  public void analyticsPrefUpdate(View view) {
    boolean enableAnalytics;
    ImageView analyIcon = (ImageView) findViewById(R.id.analytics_icon);
    if (analyIcon.isSelected()) {
      analyIcon.setSelected(false);
      enableAnalytics = false;
    } else {
      analyIcon.setSelected(true);
      enableAnalytics = true;
    }
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    sp.edit().putBoolean("com.motorola.omni.MBPreferences.CHECKIN", enableAnalytics).apply();
    // Update the Checkin Cfg to be in the expected state.
    CheckinManager.getInstance(this).setupCheckinCfg(enableAnalytics);
  }

  /**
   * Returns the name of the first account of type com.google, or null when the device has none.
   */
  private String getGoogleUserId(Context context) {
    String emailId = null;
    Account[] accounts =
        AccountManager.get(context).getAccountsByType("com.google");
    if (accounts.length > 0) {
      emailId = accounts[0].name;
    }
    return emailId;
  }

  /**
   * The decline path on screen 6: upload is disabled and opted-out is set before moving to the
   * profile screen.
   */
  public void showProfileView(View v) {
    Log.v(LOGTAG, "showProfileView");
    enableCloudUpload(false);
    mUserOptedOut = true;
    showScreen(7);
  }

  public void showGetMoreScreen(View v) {
    showScreen(8);
  }

  /**
   * Fills the container from mb_profile_container with mode 0. Unlike screen 8, mCurrentScreen is
   * already 7 from showScreen.
   */
  private void goToUserProfileFragment() {
    try {
      Fragment fragment = (Fragment) UserProfileFragment.class.newInstance();
      Bundle bundle = new Bundle();
      bundle.putInt("mode", 0);
      fragment.setArguments(bundle);
      getFragmentManager().beginTransaction()
          .replace(R.id.container, fragment)
          .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
          .commit();

    } catch (Exception e) {
      Log.e(LOGTAG, "Failed to launch UserProfileFragment " + e.getMessage());
    }
  }

  /**
   * Only 0 (account info) and 1 (offline privacy) produce text. Any other number leaves title null
   * and shows nothing.
   */
  private void showInfoDialog(int which) {

    String title = null;
    String text = null;

    switch (which) {
      case 0:
        title = getString(R.string.moto_id_title);
        text = getString(R.string.moto_id_text);
        break;
      case 1:
        title = getString(R.string.privacy_title);
        text = getString(R.string.offline_dlg_message, "www.vendor.example/device-privacy");
    }
    if (title == null || text == null) {
      return;
    }
    AlertDialog.Builder infoDialog = new AlertDialog.Builder(this);
    infoDialog.setTitle(title).setMessage(text)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
          }
        });
    infoDialog.create().show();
    infoDialog.setCancelable(true);
  }

  /**
   * Uses the views of the screen 6 layout. The name is taken in order from the argument, the
   * current MotoAccount login, the chooser result, and then the first Google account on the
   * device. Example: with argument "", no MotoAccount, no chooser result and one Google account,
   * that account's name is shown and Yes is enabled. If none is found, mUserMotoId becomes "" and
   * Yes is disabled.
   */
  private void updateUserId(String id) {
    Log.v(LOGTAG, "updateUserId" + id);
    String userMotoId = id;
    TextView userIdView = (TextView) findViewById(R.id.userid);
    userIdView.setHint(R.string.add_google_account);
    userIdView.setHintTextColor(getResources().getColor(R.color.day_bg_pressed));

    ViewStub stub = (ViewStub) findViewById(R.id.opt_in_info);
    TextView optInAccountText = (TextView) findViewById(R.id.opt_in_account_text);
    if (TextUtils.isEmpty(userMotoId)) {
      userMotoId = getMotorolaId();
    }

    if (TextUtils.isEmpty(userMotoId)) {
      if (mUserGoogleId == null) {
        userMotoId = getGoogleUserId(getApplicationContext());
      } else {
        userMotoId = mUserGoogleId;
      }
    }

    Button yesButtton = (Button) findViewById(R.id.yes_button);

    if (!TextUtils.isEmpty(userMotoId)) {
      yesButtton.setEnabled(true);
      yesButtton.setClickable(true);
      mUserMotoId = userMotoId;
      userIdView.setText(mUserMotoId);
      optInAccountText.setText(R.string.change_label);
      userIdView.invalidate();
    } else {
      yesButtton.setEnabled(false);
      yesButtton.setClickable(false);
      mUserMotoId = "";
      optInAccountText.setText(R.string.add_account_opt_in);
    }
  }

  /**
   * Returns null for a missing account, an exception from getLogin, or an empty login, so callers
   * only need a null test.
   */
  private String getMotorolaId() {
    String userId = null;
    MotoAccountManager mam = MotoAccountManager.get(getApplicationContext());

    MotoAccount ma = mam.getAccount();

    if (ma != null) {
      try {
        userId = ma.getLogin();
      } catch (Exception e) {
      }
    }
    if (TextUtils.isEmpty(userId)) {
      userId = null;
    }
    return userId;
  }

  /**
   * With no existing account, this opens the Google account chooser limited to com.google
   * accounts, with the result on request 1. Otherwise it opens account settings.
   */
  public void pickMotoId(View view) {
    String motoId = getMotorolaId();
    if (motoId == null) {
      Intent intent = AccountManager.newChooseAccountIntent(null, null,
          new String[] {"com.google"}, true,
          null, null, null, null);
      startActivityForResult(intent, 1);
    } else {
      startMotoIdSettingsActivity();
    }
  }

  /**
   * If the shown name equals the current account's login, it continues as an accepted opt-in
   * (profile load, upload on, next screen). Any mismatch or exception starts account creation for
   * that name; null means updateUserId has not run, so an account is picked first.
   */
  public void setMotoID(View view) {
    Log.v(LOGTAG, "setMotoID");
    if (mUserMotoId == null) {
      pickMotoId(null);
    } else {
      MotoAccountManager mam = MotoAccountManager.get(getApplicationContext());
      MotoAccount ma = mam.getAccount();
      if (ma != null) {
        try {
          if (TextUtils.equals(mUserMotoId, ma.getLogin())) {
            UserProfileLoader.getInstance(this).loadProfile(this);
            enableCloudUpload(true);
            nextScreen(null);
            return;
          }
        } catch (Exception e) {
        }
      }
      createNewMotoAccount(mUserMotoId);
    }
  }

  /**
   * Creates a Google-provider account for the given email. The result arrives as request 2 in
   * onActivityResult.
   */
  private void createNewMotoAccount(String selectedEmail) {
    MotoAccountManager mam = MotoAccountManager.get(getApplicationContext());
    Intent intent = mam.newCreateAccountIntent(MotoAccount.Provider.Google, selectedEmail, false);
    startActivityForResult(intent, 2);
  }

  /**
   * Also used when account creation is cancelled, with a null view.
   */
  public void onChooseProfileClicked(View v) {
    startMotoIdSettingsActivity();
  }

  private void startMotoIdSettingsActivity() {
    MotoAccountManager mam = MotoAccountManager.get(getApplicationContext());
    Intent intent = mam.newAccountSettingsIntent();
    startActivity(intent);
  }
}
