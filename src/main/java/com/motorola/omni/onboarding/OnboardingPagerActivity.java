/*
 * Hosts the onboarding and profile-setup pages in a PagedViewPager backed by ProfileSetupAdapter,
 * and grows the page list as the user answers. In the settings flow it starts at the height page
 * with no page indicator. Otherwise it shows pages 0 and 1, then either the setup-profile and
 * height pages or the download page, depending on the store status. Each onEventSelected call from
 * a page adds the next pages and then moves one page forward.
 */
package com.motorola.omni.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.motorola.omni.PagedViewPager;
import com.motorola.omni.R;
import com.motorola.omni.Utils;
import com.motorola.omni.profile.OnEventInteractionListener;

/*
 * Activity hosting the onboarding and profile setup pages
 * in a ViewPager.
 */
public class OnboardingPagerActivity extends Activity implements OnEventInteractionListener{

    private ProfileSetupAdapter mAdapter;
    PagedViewPager viewPager;
    Handler mHandler = new Handler();
    /**
     * Public and static, so other classes can read it. It is reset to false on every onCreate, so
     * a launch without the extra never inherits an earlier true.
     */
    public static boolean isSettingsFlow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isSettingsFlow = false;
        Bundle extraInfo = getIntent().getExtras();
        // Extras are read only when the SETTINGSFLOW key exists, which also avoids dereferencing a
        // null extras bundle.
        if(getIntent().hasExtra("SETTINGSFLOW")) {
            isSettingsFlow = extraInfo.getBoolean("SETTINGSFLOW");
        }

        getWindow().getDecorView().setBackgroundColor(getResources().getColor(android.R.color.white));
        setContentView(R.layout.activity_onboarding_pager);

        initUi();
    }

    private void initUi() {
        viewPager = (PagedViewPager) findViewById(R.id.pager);
        // Must come before any addNextPage call, because getSetupAdapter clears the static page
        // list left over from earlier instances.
        mAdapter = ProfileSetupAdapter.getSetupAdapter(getFragmentManager());
        if (isSettingsFlow) {
            mAdapter.addNextPage(4);
        } else {
            PagedViewPager.PageIndicator pagerIndicator =
                    (PagedViewPager.PageIndicator) findViewById(R.id.pageIndicator);
            viewPager.setPageIndicator(pagerIndicator);
            mAdapter.addNextPage(0);
            mAdapter.addNextPage(1);

            int PlayServicesStatus = Utils.isAppStoreAvailable(this);
            // Status 2 adds the setup-profile and height pages (keys 3 and 4), and status 1 adds
            // the download page (key 2). Any other value adds nothing, leaving two pages.
            if (PlayServicesStatus == 2) {
                mAdapter.addNextPage(3);
                mAdapter.addNextPage(4);
            } else if (PlayServicesStatus == 1) {
                mAdapter.addNextPage(2);
            }
        }

        // The adapter is attached once the initial pages exist; all later pages come from
        // onEventSelected.
        viewPager.setAdapter(mAdapter);
    }

    @Override
    public void onEventSelected(int id) {
        if (id == 4) { // got selection for height
            mAdapter.addNextPage(5);
        }
        if (id == 5) { //got selection for weight
            mAdapter.addNextPage(6);
        }
        if (id == 6) { // got selection for age
            mAdapter.addNextPage(7);
            if (!isSettingsFlow) {     // profile and steps pages only during first-time onboarding
                mAdapter.addNextPage(8);
                mAdapter.addNextPage(9);
            }
        }
        // The pager advances for every id, including ids that add no page. Example in first-time
        // onboarding: id 6 adds keys 7, 8 and 9, then moves from the age page to gender. Because
        // addNextPage drops duplicates, answering height again after going back adds nothing but
        // still moves forward.
        int currentItem = viewPager.getCurrentItem();
        viewPager.setCurrentItem(currentItem + 1, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared in onPause and set in onResume, so the screen stays on only while this activity
        // is in the foreground.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
