/*
 * Shows the settings menu as a list and opens the chosen settings page on top of the activity
 * content. SettingsAdapter builds each row from LIST_ITEMS. A tap passes the row's id to
 * goToFragment, which looks up the page class in FRAGMENT_MAP, creates it by reflection and adds
 * it to the back stack. The goals and workout rows are greyed out and ignore taps while the micro
 * app is disabled. A notification launch can pass an argument that makes onResume open the goals
 * page directly.
 */
package com.motorola.omni;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.omni.thirdparty.ConnectApps;

import java.util.HashMap;
import java.util.Map;

public class SettingsFragment extends Fragment
            implements OnItemClickListener {

    /**
     * Each row is {title string, icon, page id}. The third column is what getItemId returns and
     * what onItemClick hands to goToFragment, so it must match a key in FRAGMENT_MAP. Positions 1
     * and 2 are also hard-coded as the goals and workout rows in onItemClick, getView and
     * onResume.
     */
    private static final int[][] LIST_ITEMS = {
        { R.string.my_profile,       R.drawable.icon_profile,                   0 },
        { R.string.goals,            R.drawable.icon_settings_goals,            1 },
        { R.string.workout_options,  R.drawable.icon_settings_workout_options,  2 },
        { R.string.data_sharing,     R.drawable.icon_settings_data_share,       3 },
        { R.string.general,          R.drawable.icon_settings_general,          4 },
        { R.string.about,            R.drawable.icon_settings_about,            5 },
    };

    /**
     * Maps page id to fragment class. Each class is created with newInstance, so it needs a public
     * no-argument constructor. Its name also serves as the fragment tag and the back-stack entry
     * name.
     */
    private static final Map<Integer, Class> FRAGMENT_MAP = new HashMap<Integer, Class>();

    static {
        FRAGMENT_MAP.put(0, UserProfileFragment.class);
        FRAGMENT_MAP.put(1, GoalSettingsFragment.class);
        FRAGMENT_MAP.put(2, WorkoutOptionsFragment.class);
        FRAGMENT_MAP.put(3, ConnectApps.class);
        FRAGMENT_MAP.put(4, OptionSettingsFragment.class);
        FRAGMENT_MAP.put(5, AboutFragment.class);
    }

    private SettingsAdapter mAdapter;
    private Bitmap mUserPic = null;
    private Bundle mProfileBundle = null;
    private SettingsManager mSm = null;

    public SettingsFragment() {
        mSm = SettingsManager.getInstance();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // If micro app is disabled, goals and workout are not valid for user to select
        if (isMicroAppEnabled() || (position != 1 && position != 2)) {
            // A page opens only when nothing is on the back stack, so a tap while a settings page
            // is already shown does not stack a second one.
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                goToFragment((int) id);
            }
        }
    }

    private void goToFragment(int which) {
        Fragment fragment = getFragmentById(which);
        if (fragment != null) {
            // The page is added over android.R.id.content instead of replacing the list, and Back
            // pops it to reveal the list again.
            getFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, FRAGMENT_MAP.get(which).getName())
                .addToBackStack(FRAGMENT_MAP.get(which).getName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
        }
    }

    // overload goToFragment so that bundle can be passed to the fragment that user selected
    private void goToFragment(int which, Bundle bundle) {
        Fragment fragment = getFragmentById(which);
        if (fragment != null) {
            // The arguments are set before the transaction commits. The goals page opened from
            // onResume receives the notification bundle this way.
            fragment.setArguments(bundle);
            getFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, FRAGMENT_MAP.get(which).getName())
                .addToBackStack(FRAGMENT_MAP.get(which).getName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
        }
    }

    private Fragment getFragmentById(int which) {
        Fragment fragment = null;
        // Unknown ids give null, and both goToFragment overloads then do nothing.
        if (!FRAGMENT_MAP.containsKey(which)) {
            return fragment;
        }
        // Any reflection failure is swallowed and also yields null, so a page class that cannot be
        // instantiated makes its row do nothing.
        try {
            fragment = (Fragment) FRAGMENT_MAP.get(which).newInstance();
        } catch (Exception e) {
        }
        return fragment;
    }

    @TargetApi(21)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.settings_screen, container, false);
        setupToolBar();
        // Only MainActivity has a profile (the watch launcher hosts this page too). A null profile
        // bundle leaves mUserPic null, so row 0 shows the default icon.
        if (getActivity() instanceof MainActivity) {
            mProfileBundle = ((MainActivity) getActivity()).mProfileBundle;
        }
        if (mProfileBundle != null) {
            if (mProfileBundle.getParcelable("com.motorola.omni.MainActivity.PhotoThumbnail") != null) {
                mUserPic = (Bitmap) mProfileBundle.getParcelable("com.motorola.omni.MainActivity.PhotoThumbnail");
            }
        }

        ListView listView = (ListView) v.findViewById(R.id.settings_list);
        mAdapter = new SettingsAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        // Colouring the status bar needs API 21, hence the version check and the TargetApi
        // annotation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.status_blue));
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Check to see if we were launched by notification and have an argument value which
        // is TRUE...
        // if so, go to the fragment for daily goal
        Bundle bundle = getArguments();
        if (bundle != null) {
            if(bundle.getBoolean("com.motorola.omni.Utils.GotoDailyGoalFragment", false)
                    && getFragmentManager().getBackStackEntryCount() == 0) {
                // A copy is passed so that removing the flag from this fragment's own arguments
                // does not touch the goals page. Removing it stops later resumes, such as after
                // Back from the goals page, from reopening goals.
                goToFragment(1, new Bundle(bundle));
                bundle.remove("com.motorola.omni.Utils.GotoDailyGoalFragment");
            }
        }
    }

    private void setupToolBar() {
        Toolbar toolBar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // The toolbar belongs to the host activity. A host without one skips the styling.
        if (toolBar == null) {
            return;
        }
        Drawable d = (Drawable) getActivity().getResources().getDrawable(R.color.turquoise);
        toolBar.setBackground(d);
        toolBar.setTitle(R.string.nav_settings);
        toolBar.setTitleTextColor(Color.WHITE);
    }

    private boolean isMicroAppEnabled() {
        // With no activity attached there is no Context to check, so the rows count as enabled.
        return getActivity() != null ? mSm.isMicroappEnabled(getActivity()) : true;
    }

    /**
     * Rows recycle views through convertView, so getView resets the enabled state and the icon on
     * every call, not only on inflation.
     */
    public class SettingsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return LIST_ITEMS.length;
        }

        @Override
        public Object getItem(int position) {
            return LIST_ITEMS[position];
        }

        @Override
        public long getItemId(int position) {
            return LIST_ITEMS[position][2];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            if (convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.settings_item, parent, false);
            }

            TextView text = (TextView) convertView.findViewById(R.id.settings_text);
            text.setText(LIST_ITEMS[position][0]);
            // This reset is needed because a recycled view may come from a disabled row.
            text.setEnabled(true);

            ImageView icon = (ImageView) convertView.findViewById(R.id.settings_icon);

            // Row 0 shows the profile photo when onCreateView found one in the profile bundle.
            if (position == 0 && mUserPic != null) {
                icon.setImageBitmap(mUserPic);
            } else {
                icon.setImageResource(LIST_ITEMS[position][1]);
            }
            // This runs after the icon is chosen, so the inactive icons replace it.
            if (!isMicroAppEnabled()) {
                if (position == 1) {
                    text.setEnabled(false);
                    icon.setImageResource(R.drawable.icon_settings_goals_inactive);
                } else if (position == 2) {
                    text.setEnabled(false);
                    icon.setImageResource(R.drawable.icon_settings_workout_options_inactive);
                }
            }

            return convertView;
        }
    }
}
