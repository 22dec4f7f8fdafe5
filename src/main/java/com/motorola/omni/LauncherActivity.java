/*
 * Hosts the launcher pager and reports the app's on-screen state and launches. onCreate runs the
 * first-time check, builds the pager and counts the launch by the notification id in the intent.
 * onResume and onPause broadcast on-screen and off-screen actions locally. Once the microapp is
 * enabled and launch permissions are held, onResume records this in preferences and cancels
 * onboarding notifications. On userdebug and eng builds, repeated page swipes open a collection
 * screen.
 */
package com.motorola.omni;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;

import com.motorola.omni.analytics.CheckinManager;
import com.motorola.omni.onboarding.OnboardingNotificationService;

public class LauncherActivity extends PermissionsCompliantActivity {
    /**
     * Static, so it survives across instances of this activity. On debug builds it is reset on
     * each resume.
     */
    private static int sHiddenSwipeCount = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launcher);
        Utils.performFirstTimeCheck(this);
        initUi();
        // A missing extra defaults to 0, which counts as a plain launch.
        updateLaunchCount(getIntent().getIntExtra("notifid", 0));
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);

        // setIntent makes getIntent return the new intent, so the count uses its id.
        setIntent(i);
        updateLaunchCount(getIntent().getIntExtra("notifid", 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.TYPE.equals("userdebug") || Build.TYPE.equals("eng")) {
            sHiddenSwipeCount = 0;
        }

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent(Utils.ACTION_APP_ON_SCREEN);
        lbm.sendBroadcast(intent);

        // once the launch permissions are granted, record it and drop the onboarding notifications
        SettingsManager sm = SettingsManager.getInstance();
        if (sm.isMicroappEnabled(getApplicationContext())
                && Utils.hasLaunchPermissions(getApplicationContext())) {
            //We have the permission now!
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putBoolean("com.motorola.omni.onboarding.body_sensors_permission", true)
                    .apply();
            OnboardingNotificationService.cancelNotifications(getApplicationContext());
        }
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent(Utils.ACTION_APP_OFF_SCREEN);
        lbm.sendBroadcast(intent);
        super.onPause();
    }

    private void initUi() {
        SettingsManager sm = SettingsManager.getInstance();
        final FragmentStatePagerAdapter fAdapter;
        // The adapter is chosen once here. A later change to the enabled setting shows only after
        // the activity is created again.
        if (!sm.isMicroappEnabled(getApplicationContext())) {
            fAdapter = new AppDisabledAdapter(getFragmentManager());
        } else {
            fAdapter = new LauncherAdapter(getFragmentManager());
        }
        PagedViewPager viewPager = (PagedViewPager) findViewById(R.id.launcher_pager);
        PagedViewPager.PageIndicator pageIndicator =
                (PagedViewPager.PageIndicator) findViewById(R.id.pageIndicator);
        viewPager.setPageIndicator(pageIndicator);

        viewPager.setAdapter(fAdapter);
        viewPager.setBackgroundResource(android.R.color.white);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                Fragment f = fAdapter.getItem(position);
                if (f instanceof  PageInViewNotifier) {
                    ((PageInViewNotifier) f).pageNowInView();
                }
                // on debug builds, enough page swipes open the hidden collection screen
                if (Build.TYPE.equals("userdebug") || Build.TYPE.equals("eng")) {
                    sHiddenSwipeCount++;
                    // The count passes 7 on the eighth selection after a resume. Every selection
                    // after that also starts the screen until the next resume resets the count.
                    if (sHiddenSwipeCount > 7) {
                        Intent intent = new Intent();
                        intent.setClass(LauncherActivity.this, MainActivity.class);
                        intent.setAction(".CollectionActivity");
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position,
                                       float positionOffset,
                                       int positinOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void updateLaunchCount(int notifiId) {
        // Id 0 counts as "ln_mb", 102 as "vstp_n" and 103 as "vcl_n"; any other id is not counted.
        if (notifiId == 0) {
            CheckinManager.getInstance(this).updatePrefCount("ln_mb", 1);
        }else if (notifiId == 102) {
            CheckinManager.getInstance(this).updatePrefCount("vstp_n", 1);
        }else if(notifiId == 103) {
            CheckinManager.getInstance(this).updatePrefCount("vcl_n", 1);
        }
    }
}
