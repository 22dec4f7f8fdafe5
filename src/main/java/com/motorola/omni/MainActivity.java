/*
 * Runs in one of two modes chosen in onCreate. If the launch intent names a watch screen,
 * getWatchAdapter returns a FlowAdapter and the activity shows only a paged view of that adapter's
 * fragments; every later lifecycle method returns early when mWatchAdapter is set. Otherwise it
 * sends a first launch to onboarding or to an auto-restore already in progress, starts background
 * sync work, builds a navigation drawer and swaps fragments keyed by FRAGMENT_MAP ids into
 * R.id.container. The last shown id is saved in default SharedPreferences and read back by
 * onBackPressed and showSnackbar. While resumed, a Timer and a local broadcast receiver run;
 * onPause stops both.
 */
package com.motorola.omni;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.omni.analytics.CheckinManager;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.mlinsights.InsightGenerationIntentService;
import com.motorola.omni.mlinsights.utils.CheckInAlarmUtils;
import com.motorola.omni.thirdparty.ConnectApps;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main activity
 * Contains the fragments
 **/
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
        UserProfileLoader.UserProfileLoad {
    private static final String LOGTAG = MainActivity.class.getSimpleName();

    /**
     * Each row is {title string, icon drawable, fragment id}. The third column becomes the list
     * item id and the FRAGMENT_MAP key, so ids 1, 3 and 7 have no drawer row. Example: the steps
     * row gives id 4, which maps to StepsChartFragment.
     */
    private static final int[][] NAVIGATION_ITEMS = new int[][]{
            {R.string.nav_dashboard, R.drawable.icon_nav_dashboard, 0},
            {R.string.nav_heart_activity, R.drawable.icon_heart, 2},
            {R.string.nav_steps, R.drawable.icon_steps, 4},
            {R.string.calorie_title, R.drawable.icon_nav_cal_burn, 5},
            {R.string.nav_workouts, R.drawable.icon_nav_running, 6},
            {R.string.nav_settings, R.drawable.icon_settings, 8}
    };

    // Used by the nav drawer item to key back to the right fragment
    private static final Map<Integer, Class> FRAGMENT_MAP = new HashMap<>();

    /**
     * Set by onUserProfileLoaded and cleared in onResume when there is no account; setAccount
     * reads the photo, id and name from it.
     */
    public Bundle mProfileBundle = null;

    static {
        // Ids here match the third column of NAVIGATION_ITEMS and the stored last fragment id.
        // Each class name is also used as the fragment tag, which is how isDefaultFragment finds
        // the dashboard under id 0.
        FRAGMENT_MAP.put(0, DashboardMainFragment.class);
        FRAGMENT_MAP.put(1, UnderConstructionFragment.class);
        FRAGMENT_MAP.put(2, HeartActivityChartFragment.class);
        FRAGMENT_MAP.put(3, UnderConstructionFragment.class);
        FRAGMENT_MAP.put(4, StepsChartFragment.class);
        FRAGMENT_MAP.put(5, CaloriesChartFragment.class);
        FRAGMENT_MAP.put(6, WorkOutsListFragment.class);
        FRAGMENT_MAP.put(7, UserProfileFragment.class);
        FRAGMENT_MAP.put(8, SettingsFragment.class);
    }

    /**
     * Created in onCreate only on the phone path, after the drawer exists; onUserProfileLoaded
     * posts through it, and the profile load is only requested from onResume, which runs after
     * onCreate.
     */
    private Handler mHandler;

    @Override
    public void onUserProfileLoaded(Bundle userData) {
        Log.v(LOGTAG, "onUserProfileLoaded");
        mProfileBundle = userData;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.v(LOGTAG, "setprofile data");
                setAccount(mProfileBundle);
                Utils.setupCheckinCfg(getApplicationContext());
            }
        });
    }

    /**
     * Broadcast receiver for events.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A switch on a null String throws NullPointerException, so intents without an action
            // are dropped first.
            if (intent == null || intent.getAction() == null) {
                return;
            }

            switch (intent.getAction()) {
                case "com.motorola.omni.internal.action_auto_restore_status":
                    // The toast needs both conditions: the restore has finished, and the user
                    // chose to be notified, which the dashboard snackbar action in showSnackbar
                    // turns on.
                    if (RestoreService.isAutoRestoreComplete(getApplicationContext()) &&
                            RestoreService.notifyOnCompletionEnabled(getApplicationContext()) ) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.notify_complete),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "com.motorola.omni.Utils.GoalsUpdated": {
                    // The braces limit newIntent to this case. The reset is sent to the insight
                    // service through the receiver's own context.
                    Intent newIntent = new Intent(MainActivity.this, InsightGenerationIntentService.class);
                    newIntent.setAction("com.motorola.omni.mlinsights.reset_insights");
                    context.startService(newIntent);
                    break;
                }
            }
        }
    };

    /**
     * Runs on the Timer's background thread, first at once and then every 15 seconds while the
     * activity is resumed. The class is static and keeps only a weak reference to the application
     * context, so a pending task does not hold the activity.
     */
    private static class UpdateTask extends TimerTask {
        private WeakReference<Context> mContextRef = null;

        private UpdateTask(Context context) {
            // Use application context to avoid memory leaks
            mContextRef = new WeakReference<>(context.getApplicationContext());
        }

        @Override
        public void run() {
            // The referent can be collected; in that case this tick sends nothing and the next
            // tick tries again.
            Context context = mContextRef.get();
            if (context != null) {
                // transient data needs to be updated based on
                // watch state
                Intent intent = new Intent(context, WatchSyncService.class);
                intent.setAction("com.motorola.omni.WatchSyncService.Action.RequestLiveDBUpdate");
                context.startService(intent);
            }
        }
    }

    /**
     * Made by setupDrawer, so it stays null in watch mode and on the onboarding and restore
     * branches of onCreate; onConfigurationChanged checks for that.
     */
    private DrawerToggle mToggle = null;
    /**
     * Set when the watch opened one of its screens here; the phone's drawer UI is then not built.
     */
    private FlowAdapter mWatchAdapter = null;
    /**
     * Created in each onResume and cancelled and cleared in onPause, so at most one timer runs
     * while the activity is in front.
     */
    private Timer mTimer = null;
    /**
     * Inflated in setupDrawer; setAccount looks up the photo, id, name and account switch views
     * inside it.
     */
    private View mNavListHeader = null;
    /**
     * This and the day value below are held here only for callers of the public getters and
     * setters; both stay -1 until a caller sets them.
     */
    private int mLastSelectedWeekIndex = -1;
    private int mLastSelectedDayOfWeek = -1;
    /**
     * Only stored and returned through isFragAnimationComplete and setFragAnimationComplete; the
     * activity itself never reads it.
     */
    private boolean mFragAnimationComplete = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The watch check comes first, so a watch launch skips the account listener, sync
        // services, onboarding checks and drawer setup.
        mWatchAdapter = getWatchAdapter();
        if (mWatchAdapter != null) {
            setContentView(R.layout.activity_launcher);
            PagedViewPager viewPager = (PagedViewPager) findViewById(R.id.launcher_pager);
            viewPager.setPageIndicator((PagedViewPager.PageIndicator) findViewById(R.id.pageIndicator));
            viewPager.setAdapter(mWatchAdapter);
            // When a page comes into view it is told so if its fragment implements
            // PageInViewNotifier; other pages are left alone.
            viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    Fragment f = mWatchAdapter.getItem(position);
                    if (f instanceof PageInViewNotifier) {
                        ((PageInViewNotifier) f).pageNowInView();
                    }
                }
            });
            // Returning here leaves mToggle, mHandler and mNavListHeader null, which is why the
            // lifecycle and back methods check mWatchAdapter first.
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Initiate the account listener to be notified when user
        // adds or removes a motoaccount
        MotoAccountManager accMgr = MotoAccountManager.get(getApplicationContext());
        accMgr.addAccountChangeListener(new MotoIDAccountListener(getApplicationContext()));

        Bundle extras = getIntent().getExtras();
        // getInt returns 0 when the key is missing, so only an explicit 1 opens connected apps.
        // That fragment is added and onCreate then goes on with the branches below.
        if ( (extras != null) && (extras.getInt("mode_notification") == 1)){
            goToConnectedApps();
        }

        //Start Watch Data initialization if it was stopped or not started
        WatchSyncService.startDataInitIfNeeded(getApplicationContext());

        // Launch onboarding if first launch
        if (!prefs.getBoolean("com.motorola.omni.MainActivity.Pref.OnBoardingComplete", false)) {
            // finish() makes onboarding replace this activity, so the drawer and fragments are
            // never built on this path.
            Intent intent = new Intent();
            intent.setClass(this, OnBoardingActivity.class);
            startActivity(intent);
            finish();
        } else if (prefs.getBoolean("com.motorola.omni.MainActivity.Pref.FirstRun", true)
                && Utils.isOnline(getApplicationContext())
                && RestoreService.isStepsAutoRestoreInProgress(getApplicationContext())) {
            // auto-restore process would have started by now. Let it continue 
            launchRestoreUI();

        } else {
            // Runs on THREAD_POOL_EXECUTOR, so it can run alongside other AsyncTasks instead of
            // waiting in the default serial queue, while setContentView and the drawer setup below
            // continue on the main thread.
            new AsyncTask<Context, Object, Object>() {
                @Override
                protected Object doInBackground(Context... params) {
                    Context ctx = params[0];
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                    Intent intent;

                    // First run tasks
                    if (prefs.getBoolean("com.motorola.omni.MainActivity.Pref.FirstRun", true)) {
                        // Start watch plugin if in the background
                        intent = new Intent(ctx, WatchSyncService.class);
                        intent.setAction("com.motorola.omni.WatchSyncService.Action.StartSensorListener");
                        ctx.startService(intent);

                        // Start up a database sync
                        intent = new Intent(ctx, WatchSyncService.class);
                        intent.setAction("com.motorola.omni.WatchSyncService.Action.RequestDBSync");
                        ctx.startService(intent);

                        // Schedule periodic tasks for first run
                        CleanupService.scheduleCleanup(ctx);
                        AppNotifUtilService.scheduleMCUpdateAlarm(ctx);

                        // Disable First Run
                        prefs.edit().putBoolean("com.motorola.omni.MainActivity.Pref.FirstRun", false).commit();

                        // This is done to avoid unneeded early checkins
                        Utils.disableNetworkChangeReceiver(ctx);

                    }
                    // Perform Sync irrespective of first time or not
                    intent = new Intent(ctx, WatchSyncService.class);
                    // Sent on every non-first launch as well, so sync can resume if it is needed.
                    intent.setAction("com.motorola.omni.WatchSyncService.Action.RequestDBSyncIfNeeded");
                    ctx.startService(intent);
                    // Post the check-in alarms once
                    boolean menabled = prefs.getBoolean(
                            "com.motorola.omni.MainActivity.Pref.MLSurveysEnabled.20150708_v5a", false);
                    // The preference acts as a one-time guard: the alarms are posted the first
                    // time, and the flag then stops this from running again.
                    if (!menabled) {
                        CheckInAlarmUtils.postCheckInAlarms(ctx);
                        prefs.edit().putBoolean(
                                "com.motorola.omni.MainActivity.Pref.MLSurveysEnabled.20150708_v5a", true).commit();
                    }
                    SettingsManager sMngr = SettingsManager.getInstance();
                    // Uploads are configured only when the upload setting is already on.
                    if (sMngr.isUploadOn(ctx)) {
                        UploaderService.configureUploads(ctx, true, false);
                    }

                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);

            // Setup the main UI
            setContentView(R.layout.main);
            setupDrawer();

            mHandler = new Handler();

            // Bring up the dashboard fragment
            if (savedInstanceState == null) {
                startFragment(0);
            } else {
                goToFragment(0);
            }

            // Open the daily goal settings if requested
            if ((extras != null) && (extras.getBoolean("com.motorola.omni.Utils.GotoDailyGoalFragment", false))) {
                gotoGoalTypeSettingsFragment();
            }
        }
    }

    /**
     * The watch's launcher, HrPicker and complications name a screen by the action or by the
     * activity alias they start (".StepsActivity" ...). Null for the phone's own start.
     */
    private FlowAdapter getWatchAdapter() {
        // An action starting with "." names the screen directly. Otherwise the class name is cut
        // from its last dot, keeping the dot. Example: component class "a.b.StepsActivity" gives
        // ".StepsActivity" and a StepsAdapter. The phone's own ".MainActivity" falls to default
        // and gives null.
        String name = getIntent().getAction();
        if (name == null || !name.startsWith(".")) {
            String className = getIntent().getComponent().getClassName();
            name = className.substring(className.lastIndexOf('.'));
        }
        FragmentManager fm = getFragmentManager();
        switch (name) {
            case ".StepsActivity":
                return new StepsAdapter(fm);
            case ".CaloriesActivity":
                return new CaloriesAdapter(fm);
            case ".HealthActivity":
                return new HealthAdapter(fm);
            case ".HeartRateActivity":
                // Heart rate has no adapter subclass; the base FlowAdapter is given the two
                // fragment classes in page order.
                return new FlowAdapter(fm, new Class[] {HeartRateFragment.class, HeartRateSummaryFragment.class});
            case ".LearningActivity":
                return new LearningAdapter(fm);
            case ".CollectionActivity":
                return new CollectionAdapter(fm);
            default:
                return null;
        }
    }

    /**
     * finish() keeps the user from going back into a half-set-up main screen while the restore
     * runs.
     */
    private void launchRestoreUI() {
        Intent intent = new Intent();
        intent.setClass(this, AutoRestoreActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * Builds ConnectApps by reflection and adds it over android.R.id.content, above the whole
     * layout and without a back stack entry. Any failure is logged and the screen stays as it was.
     */
    public void goToConnectedApps() {
        try {
            Class clazz = ConnectApps.class;
            Fragment fragment = (Fragment) clazz.newInstance();
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
        } catch (Exception e) {
            Log.e(LOGTAG, "Failed to launch ConnectApps Fragment " + e.getMessage());
        }
    }

    /**
     * setSupportActionBar must run before getSupportActionBar is used below. The header is added
     * before setAdapter, which older ListView versions require. Because the header takes position
     * 0, onItemClick uses the item id and not the position.
     */
    private void setupDrawer() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getTitle());
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer);
        mToggle = new DrawerToggle(this, drawer);
        drawer.setDrawerListener(mToggle);

        getSupportActionBar().setDisplayOptions(
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP |
                        ActionBar.DISPLAY_SHOW_CUSTOM);
        ListView navList = (ListView) findViewById(R.id.drawer_list);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mNavListHeader = inflater.inflate(R.layout.nav_list_header, navList, false);
        navList.addHeaderView(mNavListHeader);
        navList.setAdapter(new NavigationAdapter());
        navList.setOnItemClickListener(this);
    }

    /**
     * syncState after restore makes the toolbar indicator match whether the drawer is open; watch
     * mode has no toggle.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mWatchAdapter != null) {
            return;
        }

        mToggle.syncState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mWatchAdapter != null) {
            return;
        }
        // Adds one to the "ln_db" check-in count on each start, the same key onItemClick uses for
        // drawer id 0.
        CheckinManager.getInstance(this).updatePrefCount("ln_db", 1);
        SettingsManager sMngr = SettingsManager.getInstance();
        if (!sMngr.isUploadOn(this)) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWatchAdapter != null) {
            return;
        }
        // Delay 0 sends the first live update at once; the period is 15 * 1000 = 15000 ms.
        mTimer = new Timer();
        mTimer.schedule(new UpdateTask(this), 0, 15 * 1000);

        MotoAccountManager mgr = MotoAccountManager.get(getApplicationContext());
        MotoAccount account = mgr.getAccount();
        // With an account, the loader later calls onUserProfileLoaded. Without one, the header is
        // reset at once to the welcome state.
        if (account != null) {
            UserProfileLoader.getInstance(this).loadProfile(this);
        } else {
            mProfileBundle = null;
            setAccount(null);
        }

        // the goal for today have been updated, possibliy the insights are not correct
        // reset insights, so inisghts can be generated again
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.omni.internal.action_auto_restore_status");
        filter.addAction("com.motorola.omni.Utils.GoalsUpdated");

        // Registered in each onResume and unregistered in onPause, so the receiver only runs while
        // the activity is in front and is never registered twice.
        LocalBroadcastManager.getInstance(
                getApplicationContext()).registerReceiver(mReceiver, 
                                                          filter);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The delivered intent is neither read nor stored with setIntent, so its extras, such as
        // mode_notification, have no effect here. The dashboard replaces the container's content
        // each time.
        if (mWatchAdapter == null) {
            goToFragment(0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // mToggle is null in watch mode and on the onboarding and restore paths.
        if (mToggle != null) {
            mToggle.onConfigurationChanged(config);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home/up tap by opening or closing the drawer; other items go to
        // the default handling.
        return mToggle.onOptionsItemSelected(item) ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // cancel stops future runs and purge drops the cancelled task. A cancelled Timer cannot
        // schedule again, so the field is cleared and onResume makes a new one.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }

        LocalBroadcastManager.getInstance(
                getApplicationContext()).unregisterReceiver(mReceiver);

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Checks run in this order: close an open drawer; pop a goal settings entry on top; with last
     * id 8, pop the whole back stack and show settings again when exactly one entry was popped;
     * with last id 0, pop workout options on top. Otherwise go to the dashboard, or leave when it
     * is already shown. Example: on the steps chart (id 4) with an empty back stack, back shows
     * the dashboard.
     */
    @Override
    public void onBackPressed() {
        if (mWatchAdapter != null) {
            super.onBackPressed();
            return;
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer);
        if (mToggle.isDrawerOpened()) {
            drawer.closeDrawers();
        } else {
            FragmentManager fm = getFragmentManager();
            int bsCount = fm.getBackStackEntryCount();
            if ((bsCount > 0) && fm.getBackStackEntryAt(bsCount - 1).getName()
                    .equals(GoalTypeSettingsFragment.class.getName())) {
                fm.popBackStack();
                return;
            }
            int lastFragmentId = getLastFragmentId();
            if (lastFragmentId == 8) {
                if (bsCount > 0) {
                    fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    if (bsCount == 1) {
                        goToFragment(8);
                    }
                    return;
                }
            } else if (lastFragmentId == 0) {
                if (bsCount > 0 &&
                        fm.getBackStackEntryAt(bsCount - 1).getName()
                                .equals(WorkoutOptionsFragment.class.getName())) {

                    fm.popBackStack();
                    return;
                }
            }

            if(!isDefaultFragment()) {
                goToFragment(0);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Used to check if screen is Dashboard or not
     * @return true if screen is dashboard
     */
    private boolean isDefaultFragment() {
        boolean isDefaultFragment = false;
        // A replace removes the dashboard from the manager, so its class-name tag is found only
        // while the dashboard is the content.
        Fragment currentFragment = getFragmentManager()
                .findFragmentByTag(FRAGMENT_MAP.get(0).getName());
        if(currentFragment != null){
            isDefaultFragment = true;
        }
        return isDefaultFragment;
    }

    public void onChooseProfileClicked(View view) {
        // Leaves the app for the account manager's settings screen; the header is updated again in
        // the next onResume.
        openMotoAccountSettings();
    }

    public int getLastSelectedWeekIndex(){return mLastSelectedWeekIndex;}

    public void setLastSelectedWeekIndex(int lastSelectedWeekIndex){
        mLastSelectedWeekIndex = lastSelectedWeekIndex;
    }

    public int getLastSelectedDayofWeek(){return mLastSelectedDayOfWeek;}

    public void setLastSelectedDayofWeek(int lastSelectedDayofWeek){
        mLastSelectedDayOfWeek = lastSelectedDayofWeek;
    }

    /**
     * Set the Account information to the views
     *
     * @param accountBundle Uses the MotoAccount class to update UI
     */
    private void setAccount(Bundle accountBundle) {
        // Needs mNavListHeader from setupDrawer, so it works only on the phone path.
        ImageView account = (ImageView) mNavListHeader.findViewById(R.id.userphoto);
        TextView user = (TextView) mNavListHeader.findViewById(R.id.userid);
        TextView userName = (TextView) mNavListHeader.findViewById(R.id.username);
        ImageView accountSwitch = (ImageView) mNavListHeader.findViewById(R.id.account_select);

        // With a bundle, the photo falls back to a circle-cropped default image, the user id comes
        // from "data1", and the name view is hidden when "display_name" is empty. With null, the
        // name view shows the welcome text and the id and switch views are hidden.
        if (accountBundle != null) {
            //Update Photo if available
            if (accountBundle.getParcelable("com.motorola.omni.MainActivity.PhotoThumbnail") != null) {
                account.setImageBitmap((Bitmap) accountBundle.getParcelable("com.motorola.omni.MainActivity.PhotoThumbnail"));
            } else {
                account.setImageBitmap(CommonUtils.cropToCircle(BitmapFactory.decodeResource(getResources(),
                        R.drawable.graphic_profile_fff)));
            }
            //Update User Id and User Name if available
            user.setText(accountBundle.getString("data1"));
            if (TextUtils.isEmpty(accountBundle.getString("display_name"))) {
                userName.setVisibility(View.GONE);
            } else {
                userName.setVisibility(View.VISIBLE);
                userName.setText(accountBundle.getString("display_name"));
            }

            //Make sure all the views are visible if necessary data is available
            user.setVisibility(View.VISIBLE);
            accountSwitch.setVisibility(View.VISIBLE);

        } else {
            //Set Default Icon
            userName.setText(getResources().getString(R.string.welcome_info));
            userName.setVisibility(View.VISIBLE);
            account.setImageResource(R.drawable.graphic_profile_fff);
            //Make other views gone
            user.setVisibility(View.GONE);
            accountSwitch.setVisibility(View.GONE);
        }
    }

 @Override
 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
     // id is NavigationAdapter.getItemId, the table's third column. A header click gives -1, which
     // FRAGMENT_MAP does not hold, so goToFragment returns and no case below matches.
     goToFragment((int) id);
     if (mToggle.isDrawerOpened()) {
         DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer);
         drawer.closeDrawers();
     }

     // Each drawer id adds one to its own check-in count key; ids without a case add nothing.
     switch ((int) id) {
         case 0:
             CheckinManager.getInstance(this).updatePrefCount("ln_db",
                     1);
             break;
        case 2:
            CheckinManager.getInstance(this).updatePrefCount(
                    "ln_ha", 1);
            break;
        case 4:
            CheckinManager.getInstance(this).updatePrefCount(
                    "ln_stp", 1);
            break;
        case 5:
            CheckinManager.getInstance(this).updatePrefCount(
                    "ln_cal", 1);
            break;
        case 6:
            CheckinManager.getInstance(this).updatePrefCount(
                    "rl", 1);
            break;
        case 8:
            CheckinManager.getInstance(this).updatePrefCount(
                    "ln_set", 1);
            break;
        }
    }

    private int getLastFragmentId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to 0, the dashboard, when no id has been stored yet.
        return prefs.getInt("com.motorola.omni.MainActivity.Pref.LastFragmentId", 0);
    }

    private void setLastFragmentId(int fragId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // apply() writes to disk in the background but updates the in-memory value at once, so the
        // next getLastFragmentId already sees it.
        prefs.edit().putInt("com.motorola.omni.MainActivity.Pref.LastFragmentId", fragId).apply();
    }

    private Fragment getFragmentById(int id) {
        // Returns null for ids missing from the map, or when creating the instance throws; the
        // exception is swallowed.
        Class cls = FRAGMENT_MAP.get(id);
        Fragment fragment = null;
        if (cls != null) {
            try {
                fragment = (Fragment) cls.newInstance();
            } catch (Exception e) {
                // All the fragments have a default constructor
            }
        }
        return fragment;
    }

    private void startFragment(int id) {
        Fragment fragment = getFragmentById(id);

            // Adds rather than replaces and is meant for an empty container. Unlike goToFragment
            // it does not store the last fragment id.
            getFragmentManager().beginTransaction()
                    .add(R.id.container, fragment, FRAGMENT_MAP.get(id).getName()).commit();
    }

    private void goToFragment(int id) {
        Fragment fragment = getFragmentById(id);

        if (fragment == null)
            return;

        // Id 7 goes to openUserProfileFragment, which calls the two-argument overload with a
        // "mode" argument, so the instance made above is not used.
        if (7 == id) {
            openUserProfileFragment();
        } else {
            // Replaces whatever is in the container without a back stack entry, tagging it with
            // the class name so isDefaultFragment can find the dashboard.
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment, FRAGMENT_MAP.get(id).getName())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
            setLastFragmentId(id);
        }
    }

    void gotoGoalTypeSettingsFragment () {
        Bundle bundle = new Bundle();
        // Same key as the launch extra checked in onCreate, passed as an argument to the settings
        // fragment.
        bundle.putBoolean("com.motorola.omni.Utils.GotoDailyGoalFragment", true);
        goToFragment(8, bundle);
    }

    public void openWorkoutOptionsFragment() {
        Fragment fragment = new WorkoutOptionsFragment();
        // Added over the whole content, not the container, and pushed on the back stack under its
        // class name, which onBackPressed pops while the last id is 0.
        getFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, WorkoutOptionsFragment.class.getName())
                .addToBackStack(WorkoutOptionsFragment.class.getName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    /**
     * This overload has no special case for id 7, so openUserProfileFragment ends here and does
     * not loop back.
     */
    private void goToFragment(int id, Bundle bundle) {
        Fragment fragment = getFragmentById(id);

        if (fragment == null)
            return;

        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, FRAGMENT_MAP.get(id).getName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
        setLastFragmentId(id);
    }

    private void openMotoAccountSettings() {
        MotoAccountManager mgr = MotoAccountManager.get(getApplicationContext());
        Intent intent = mgr.newAccountSettingsIntent();
        startActivity(intent);
    }

    //This function is called from dashboard to open the corresponding chart fragment.
   public void openStepsFragment(int position) {
       // The dashboard's position is passed on to the chart's factory; the check-in key matches
       // the drawer click for id 4.
       launchFragment(4, position);
       CheckinManager.getInstance(this).updatePrefCount("ln_stp",
               1);
   }

    //This function is called from dashboard to open the corresponding chart fragment.
    public void openCaloriesFragment(int position) {
        launchFragment(5, position);
        CheckinManager.getInstance(this).updatePrefCount(
                "ln_cal", 1);
    }

    //This function is called from dashboard to open the corresponding chart fragment.
    public void openHearActivityFragment(int position) {
        launchFragment(2, position);
        CheckinManager.getInstance(this).updatePrefCount("ln_ha",
                1);
    }

    /**
     * Only ids 2, 4 and 5 are handled; other ids return without a change. Like goToFragment,
     * this stores the last fragment id, so back handling and showSnackbar see the chart screen.
     */
    private void launchFragment(int id, int position) {
        Fragment fragment = null;

        switch (id) {
            case 2:
                // Each chart is built through its own getInstance(position) rather than by
                // reflection, so the position reaches it.
                fragment = HeartActivityChartFragment.getInstance(position);

                break;

            case 4:
                fragment = StepsChartFragment.getInstance(position);
                break;

            case 5:
                fragment = CaloriesChartFragment.getInstance(position);
                break;
            default:
                break;
        }

        if (fragment == null)
            return;

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The tag comes from FRAGMENT_MAP, the same one drawer navigation uses for that id.
        ft.replace(R.id.container, fragment, FRAGMENT_MAP.get(id).getName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
        setLastFragmentId(id);
    }

    public void openUserProfileFragment() {
        Bundle bundle = new Bundle();
        // The profile fragment reads "mode" from its arguments; 2 is the only value sent from
        // here.
        bundle.putInt("mode", 2);
        goToFragment(7, bundle);
    }

     public boolean isFragAnimationComplete() {
         return mFragAnimationComplete;
     }

     public void setFragAnimationComplete(boolean mFragAnimationComplete) {
         this.mFragAnimationComplete = mFragAnimationComplete;
     }


    public void showPrivacyPolicy(View v) {
        // Tries a system activity for the privacy policy first. If none handles the intent, it
        // shows a dialog when offline, or else opens the in-app web view.
        Intent intent = new Intent("com.motorola.intent.action.MOTOROLA_FULL_PRIVACY_POLICY");
        intent.putExtra("topic_id", "m360");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (!Utils.isOnline(this)) {
                // Show Dialog (NoInternet)
                this.showInfoDialog();
                return;
            }
            Intent privacyPolicy = new Intent(this, PrivacyWebViewActivity.class);
            // The new-task flag is set on the fallback web view launch.
            privacyPolicy.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(privacyPolicy);
        }
    }

    private void showInfoDialog() {
        String title = this.getString(R.string.privacy_title);
        // The message resource is formatted with the privacy address as its one argument.
        String msg = this.getString(R.string.offline_dlg_message, "www.vendor.example/device-privacy");
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog dialog = ad.create();
        dialog.show();

        ad.setCancelable(true);
    }

    // This function computes which tab/screen user is on and shows a snackbar accordingly
    public void showSnackbar() {
        // The choice rests on the stored last fragment id, not on the fragment actually shown. Ids
        // 1, 3, 7 and 8 show nothing.
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);

        int lastFragmentId = getLastFragmentId();
        switch (lastFragmentId) {
            case 0:
                // Shows a snackbar on dashboard
                final Snackbar snackbarDashboard = Snackbar.make(coordinatorLayout, getString(R.string.notify_text), Snackbar.LENGTH_LONG);
                snackbarDashboard.setAction(getString(R.string.notify_button), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.notify_button_toast),
                                Toast.LENGTH_SHORT).show();
                        // Sets the preference that the auto-restore receiver checks before showing
                        // its completion toast.
                        RestoreService.enableNotifyOnCompletion(getApplicationContext()); // once user clicks notify button, set the preference true
                    }
                });
                snackbarDashboard.setActionTextColor(getResources().getColor(R.color.orange));
                snackbarDashboard.show();
                break;
            case 2:
            case 4:
            case 5:
                // Shows a snackbar on Steps, HA and Calories page
                final Snackbar snackbarAllCharts = Snackbar.make(coordinatorLayout, getString(R.string.enable_sync), Snackbar.LENGTH_LONG);
                snackbarAllCharts.setAction(getString(R.string.enable_button), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.enable_button_toast),
                                Toast.LENGTH_SHORT).show();

                        SettingsManager settingsManager = SettingsManager.getInstance();
                        // Turns on the upload setting and cloud sync together, the same setting
                        // onCreate checks before configuring uploads.
                        settingsManager.setUploadOn(getApplicationContext(), true);
                        CloudUtils.enableCloudSync(MainActivity.this, true);
                    }
                });
                snackbarAllCharts.setActionTextColor(getResources().getColor(R.color.orange));
                snackbarAllCharts.show();
                break;
            case 6:
                // Shows a snackbar on Workouts page
                final Snackbar snackbarWorkout = Snackbar.make(coordinatorLayout, getString(R.string.enable_workouts_sync), Snackbar.LENGTH_LONG);
                snackbarWorkout.setAction(getString(R.string.enable_button), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.enable_button_toast),
                                Toast.LENGTH_SHORT).show();

                        SettingsManager settingsManager = SettingsManager.getInstance();
                        // Same action as the chart snackbar; only the message text differs.
                        settingsManager.setUploadOn(getApplicationContext(), true);
                        CloudUtils.enableCloudSync(MainActivity.this, true);
                    }
                });
                snackbarWorkout.setActionTextColor(getResources().getColor(R.color.orange));
                snackbarWorkout.show();
                break;
        }
    }

   /**
    * Static and stateless, it serves the rows of NAVIGATION_ITEMS; getItemId exposes the fragment
    * id column so clicks do not depend on position.
    */
   public static class NavigationAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return NAVIGATION_ITEMS.length;
        }

        @Override
        public Object getItem(int position) {
            return NAVIGATION_ITEMS[position];
        }

        @Override
        public long getItemId(int position) {
            return NAVIGATION_ITEMS[position][2];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Context context = parent.getContext();

            // Reuses a recycled row when one is given and inflates only when convertView is null.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.nav_item, parent, false);
            }

            TextView text = (TextView) convertView.findViewById(R.id.text);
            text.setText(NAVIGATION_ITEMS[position][0]);

            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            icon.setImageResource(NAVIGATION_ITEMS[position][1]);

            View dividerView = convertView.findViewById(R.id.bottom_divider);
            // The switch is on the title resource, so only the dashboard and workouts rows show a
            // bottom divider; a new row needs a case here to get one.
            switch (NAVIGATION_ITEMS[position][0]) {
                case R.string.nav_dashboard:
                case R.string.nav_workouts:
                    dividerView.setVisibility(View.VISIBLE);
                    break;
                default:
                    dividerView.setVisibility(View.GONE);
                    break;
            }
            return convertView;
        }
    }

    /**
     * Keeps its own open flag, set from the open and closed callbacks. While the drawer is being
     * dragged, isDrawerOpened still returns the last settled state.
     */
    public static class DrawerToggle extends ActionBarDrawerToggle {
        private boolean mDrawerOpened = false;

        public DrawerToggle(Activity activity, DrawerLayout drawerLayout) {
            super(activity, drawerLayout, R.string.acc_drawer_open, R.string.acc_drawer_close);
        }

        @Override
        public void onDrawerClosed(View view) {
            super.onDrawerClosed(view);
            mDrawerOpened = false;
        }

        @Override
        public void onDrawerOpened(View view) {
            super.onDrawerOpened(view);
            mDrawerOpened = true;
        }

        public boolean isDrawerOpened() {
            return mDrawerOpened;
        }
    }

}
