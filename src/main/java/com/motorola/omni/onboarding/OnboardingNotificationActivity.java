/*
 * Shows onboarding feature pages from OnboardingNotificationAdapter and keeps the screen on while
 * the activity is in front. initUi first wires the page indicator, then adds pages 0 to 2
 * unconditionally and page 3 only under the store and phone checks. It attaches the adapter last,
 * so the pager sees the final page list from the start.
 */
package com.motorola.omni.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.motorola.omni.PagedViewPager;
import com.motorola.omni.R;
import com.motorola.omni.Utils;

/*
 * Onboarding activity paging through the feature screens
 * opened from the onboarding notifications.
 */
public class OnboardingNotificationActivity extends Activity{

    private PagedViewPager mViewPager;
    private OnboardingNotificationAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_notification);

        initUi();
    }

    private void initUi() {
        mViewPager = (PagedViewPager) findViewById(R.id.pager);
        // getInstance empties the page list that all adapter instances share statically, so pages
        // from an earlier launch do not carry over. The addNextPage calls below must therefore
        // come after it.
        mPagerAdapter = OnboardingNotificationAdapter.getInstance(getFragmentManager());
        PagedViewPager.PageIndicator pagerIndicator =
                (PagedViewPager.PageIndicator) findViewById(R.id.pageIndicator);
        mViewPager.setPageIndicator(pagerIndicator);
        mPagerAdapter.addNextPage(0);
        mPagerAdapter.addNextPage(1);
        mPagerAdapter.addNextPage(2);
        // Only status 1 passes the check below; any other value returned by Utils leaves the pager
        // with three pages.
        int PlayServicesStatus = Utils.isAppStoreAvailable(OnboardingNotificationActivity.this);
        // Phone app page only when the store is available on an Android phone without the app
        if (PlayServicesStatus == 1 &&
                Utils.isPhoneOsAndroid(OnboardingNotificationActivity.this) == true &&
                Utils.isPhoneAppAvailable(OnboardingNotificationActivity.this) == false) {
            mPagerAdapter.addNextPage(3);
        }
        mViewPager.setAdapter(mPagerAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set in onResume and cleared in onPause, so the keep-screen-on flag applies only while
        // this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
