/*
 * Shows a scrolling list of launcher cards. It always has three summary cards with progress bars
 * for today's healthy minutes, steps and calories, followed by status cards for workouts, heart
 * rate, learning, and either a phone-app download prompt or a profile prompt. DataLoader gathers
 * the data off the main thread: today's history, wellness goals, this week's workout count and a
 * one-row steps cursor. onPostExecute then stores the list and cursor, and updateList pushes them
 * into the adapter. Data reloads on resume, on a local config-update broadcast and whenever the
 * observed cursor reports a change. Tapping a card routes its action string through
 * launchSelectedApp.
 */
package com.motorola.omni;

import android.app.Activity;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.motorola.omni.analytics.CheckinManager;
import com.motorola.omni.common.CommonDB;
import com.motorola.omni.common.CommonUtils;
import com.motorola.omni.common.fitness.WorkOutsDBObject;
import com.motorola.omni.fitness.WorkoutManager;
import com.motorola.omni.fitness.ui.WorkoutActivity;
import com.motorola.omni.fitness.ui.WorkoutRunningActivity;
import com.motorola.omni.fitness.ui.WorkoutSetupActivity;
import com.motorola.omni.onboarding.OnboardingPagerActivity;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * LauncherFragment provides user with list view for app launch & status.
 */
public class LauncherFragment extends ListFragment {
    /**
     * Tag for the error logged when getView meets an unknown view type.
     */
    private static final String LOGTAG = LauncherFragment.class.getSimpleName();

    /**
     * View-type values returned by getItemViewType; summary and status entries are drawn from two
     * different layouts, and undefined is reported only when the adapter has no list.
     */
    private static final int ENTRY_TYPE_SUMMARY = 0;
    private static final int ENTRY_TYPE_STATUS = 1;
    private static final int ENTRY_TYPE_UNDEFINED = -1;
    /**
     * Fallback goal for all three summary bars when no goals bundle is available.
     */
    private static final int LAUNCHER_ITEM_GOAL_MAX = 100;

    /**
     * Registered on whichever cursor setCursor installs, so a database change seen through that
     * cursor triggers reloadData.
     */
    private final CursorObserver mCursorObserver = new CursorObserver();

    /**
     * Owned by the fragment and kept only to observe changes; setCursor replaces it and
     * releaseCursor unregisters and closes it.
     */
    private Cursor mCursor = null;
    private LauncherItemAdapter mDataAdapter;
    private DataLoader mDataLoader = null;
    /**
     * Latest list produced by DataLoader; it stays null until the first load completes, which
     * keeps updateList from building the adapter too early.
     */
    private ArrayList<LauncherEntryItems> mListData = null;
    private Handler mHandler = new Handler();
    /**
     * Static, so shared by every instance; it is reset on each onCreateView and set again by the
     * delayed runnable.
     */
    private static boolean splashScreenShown = false;
    /**
     * Written during DataLoader's background work and read by prepareAdapterData in the same pass
     * to choose the workout card's subtitle and target.
     */
    private int mWorkoutHistoryCount = 0;


    /**
     * inflate layout when fragment is first entered
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides the list until the delay elapses: if loading finishes after 400 ms, updateList
        // returns early and this runnable shows the list at 1500 ms; if loading finishes after
        // 2000 ms, onPostExecute's own updateList call shows it.
        splashScreenShown = false;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                splashScreenShown = true;
                updateList();
            }
        }, 1500);
        return inflater.inflate(R.layout.launcher_list, container, false);
    }

    /**
     * Reload the list data when fragment is resumed
     */
    @Override
    public void onResume() {
        super.onResume();
        // A fresh load on every resume so counts changed elsewhere appear when the user returns.
        reloadData();
    }

    /**
     * Register config change receiver when fragment becomes visible
     */
    @Override
    public void onStart() {
        super.onStart();
        // Listens on the local broadcast manager for the config-updated action; onStop unregisters
        // the same receiver, so each start is paired with one registration.
        IntentFilter triggerFilter = new IntentFilter("com.motorola.omni.AppCheckService.CONFIG_UPDATED");
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(mConfigChangeReceiver, triggerFilter);
    }

    /**
     * Release cursor, unregister config change receiver and cancel loading
     * when fragment steps out of visibility
     */
    @Override
    public void onStop() {
        super.onStop();
        // Closing the cursor here stops content-change reloads while the fragment is not visible;
        // onResume's reload installs a new cursor.
        releaseCursor();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .unregisterReceiver(mConfigChangeReceiver);
        if (mDataLoader != null) {
            // cancel(false) does not interrupt doInBackground, but onCancelled then runs instead
            // of onPostExecute and closes the cursor that pass opened.
            mDataLoader.cancel(false);
        }
    }

    /**
     * Launch the target of the clicked list item
     * @param l The ListView where the click happened
     * @param v The view that was clicked within the ListView
     * @param position The position of the view in the list
     * @param id The row id of the item that was clicked
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // getItemAtPosition accounts for the header view added in updateList, and the header is
        // added as non-selectable, so the position here maps to a real entry.
        LauncherEntryItems item = (LauncherEntryItems) l.getItemAtPosition(position);
        launchSelectedApp(item.targetIntent);
    }

    /**
     * @param action Launch target
     */
    public void launchSelectedApp(String action) {
        // Does nothing when the fragment is detached or the entry has no action; the action
        // strings come from the targetIntent values set in prepareAdapterData.
        Activity activity = getActivity();
        if (activity == null || !isAdded() || action == null) {
            return;
        }
        switch (action) {
            case ".fitness.ui.WorkoutSetupActivity":
                Intent setupExercise = new Intent();
                setupExercise.setClass(activity, WorkoutSetupActivity.class);
                setupExercise.setAction(Intent.ACTION_MAIN);
                startActivity(setupExercise);
                // Counts this launch in the analytics preference counters.
                CheckinManager.getInstance(getActivity())
                        .updatePrefCount("rn_st_ln", 1);
                break;

            case ".fitness.ui.WorkoutActivity":
                Intent inWorkout = new Intent();
                inWorkout.setClass(activity, WorkoutActivity.class);
                startActivity(inWorkout);
                CheckinManager.getInstance(getActivity())
                        .updatePrefCount("rn_ss_ln", 1);
                break;

            case ".DownloadPhoneApp":
                Context ctxt = activity.getApplicationContext();
                // One branch opens the local DownloadPhoneApp screen; the other asks the wearable
                // companion app to open the store page for this package name.
                if (Utils.isChinaProduct(activity) && Utils.isPhoneOsAndroid(activity)) {
                    Intent intent = new Intent(activity, DownloadPhoneApp.class);
                    startActivity(intent);
                } else {
                    Intent downPhoneAppIntent = new Intent(
                            "com.google.android.clockwork.home.LAUNCH_PLAY_STORE_ACTION");
                    downPhoneAppIntent.setPackage("com.google.android.wearable.app");
                    downPhoneAppIntent.putExtra("package_name", ctxt.getPackageName());
                    startActivity(downPhoneAppIntent);
                }
                // Re-checks for the phone app after the download screen has been opened.
                AppCheckService.checkForPhoneApp(ctxt);
                CheckinManager.getInstance(ctxt).logInstallAppStats(
                        "mpap", 1);
                break;
            case ".onboarding.OnboardingPagerActivity":
                Intent onBoardingIntent = new Intent(activity, OnboardingPagerActivity.class);
                onBoardingIntent.putExtra("SETTINGSFLOW", true);
                startActivity(onBoardingIntent);
                break;
            case ".fitness.ui.WorkoutRunningActivity":
                Intent historyIntent = new Intent();
                historyIntent.setClass(activity, WorkoutRunningActivity.class);
                // Starts the workout history screen in a new, cleared task instead of on top of
                // this one.
                historyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(historyIntent);
                break;

            // Every other action, for example ".HeartRateActivity", opens MainActivity with that
            // string as the intent action.
            default:
                Intent intent = new Intent();
                intent.setClass(activity, MainActivity.class);
                intent.setAction(action);
                startActivity(intent);
                break;
        }
    }

    /**
     * Restart loading of the list data in the background
     */
    private void reloadData() {
        Activity activity = getActivity();
        if (activity == null || !isAdded()) {
            return;
        }
        // Only one loader is live at a time; the old one is cancelled so that its onPostExecute
        // never overwrites newer results.
        if (mDataLoader != null) {
            mDataLoader.cancel(false);
        }
        // Runs on the thread pool so this load is not queued behind other AsyncTasks on the serial
        // executor.
        mDataLoader = (DataLoader) new DataLoader()
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        activity.getApplicationContext());
    }

    private void setCursor(Cursor cursor) {
        // Releasing first unregisters the observer from the old cursor and closes it before the
        // reference is overwritten.
        releaseCursor();
        mCursor = cursor;
        if (mCursor != null) {
            mCursor.registerContentObserver(mCursorObserver);
        }
    }

    private void releaseCursor() {
        if (mCursor != null) {
            mCursor.unregisterContentObserver(mCursorObserver);
            mCursor.close();
            mCursor = null;
        }
    }

    /**
     * Prepares the launcher list entries
     */
    private ArrayList<LauncherEntryItems> prepareAdapterData(ContentValues[] mData,
            Bundle bundle, Context ctxt) {
        // Builds the card list in display order. It returns null when either context is missing;
        // onPostExecute then stores null and updateList skips drawing.
        int steps = 0;
        int calorie = 0;
        int rmrCalorie = 0;
        int healthyMinutes = 0;
        int stepsGoal = LAUNCHER_ITEM_GOAL_MAX;
        int calorieGoal = LAUNCHER_ITEM_GOAL_MAX;
        int healthyMinGoal = LAUNCHER_ITEM_GOAL_MAX;

        Activity activity = getActivity();
        if (ctxt == null || activity == null) {
            return null;
        }

        // Only the first row is read, because DataLoader requests a single day of history; with no
        // rows, all values stay 0.
        if (mData != null && mData.length > 0) {
            steps = mData[0].getAsInteger("steps");
            calorie = mData[0].getAsInteger("calories");
            rmrCalorie = mData[0].getAsInteger("rmr_calories");
            healthyMinutes = mData[0].getAsInteger("healthy_minutes");
        }

        // Steps and healthy-minute goals come from the goals bundle, but the calorie goal comes
        // from Utils.getMaxCalories.
        if (bundle != null) {
            stepsGoal = bundle.getInt("com.motorola.omni.common.Key.Steps");
            calorieGoal = Utils.getMaxCalories(ctxt);
            healthyMinGoal = bundle.getInt("com.motorola.omni.common.Key.HealthyMinutes");
        }

        ArrayList<LauncherEntryItems> adapterData = new ArrayList<LauncherEntryItems>();
        // Locale-aware grouping, so 12345 steps show as "12,345" in an English locale.
        NumberFormat nf = NumberFormat.getInstance();

        // Summary cards: healthy minutes, steps, calories
        adapterData.add(new LauncherSummaryItem(R.drawable.ic_hm, healthyMinutes, healthyMinGoal,
                R.drawable.progress_hm, activity.getString(R.string.status_text_hm_min, healthyMinutes),
                R.string.healthy_minutes, ".HealthActivity"));
        adapterData.add(new LauncherSummaryItem(R.drawable.ic_steps, steps, stepsGoal,
                R.drawable.progress_steps, nf.format(steps), R.string.steps,
                ".StepsActivity"));
        adapterData.add(new CalorieSummaryItem(R.drawable.ic_burn_calorie, calorie, calorieGoal,
                R.drawable.progress_calorie, nf.format(calorie),
                R.string.calorie, ".CaloriesActivity", rmrCalorie));

        // The workout card is added only when Utils.is360Gen2 is true. Its title reflects whether
        // a workout is active. Its tap target is the in-workout screen when a workout is active,
        // otherwise history when this week has workouts, otherwise setup.
        if(Utils.is360Gen2(ctxt)){
            WorkoutManager manager = WorkoutManager.getInstance(ctxt);
            boolean isAnyActiveWorkout = manager.isAnyActiveWorkout();
            final int entryString = isAnyActiveWorkout ? R.string.in_workout_launcher_title : R.string.exercise_launcher_title ;
            if (mWorkoutHistoryCount > 0) {
                adapterData.add(new LauncherStatusItem(R.drawable.ic_workout_launcher, entryString,
                        ctxt.getResources().getQuantityString(R.plurals.workout_history_launcher_subtitle,
                        mWorkoutHistoryCount, mWorkoutHistoryCount),
                        isAnyActiveWorkout ? ".fitness.ui.WorkoutActivity" :
                        ".fitness.ui.WorkoutRunningActivity"));
            } else {
                adapterData.add(new LauncherStatusItem(R.drawable.ic_workout_launcher, entryString,
                        null, isAnyActiveWorkout ? ".fitness.ui.WorkoutActivity" :
                        ".fitness.ui.WorkoutSetupActivity"));
            }
        }

        // A stored value of 0 means no reading, which leaves the subtitle null so getView hides
        // it.
        final int lastHRRate = getPreviousHRReading(ctxt);
        final String heartRate = lastHRRate == 0 ? null
                : activity.getString(R.string.last_hr_reading, lastHRRate);
        adapterData.add(new LauncherStatusItem(R.drawable.ic_hr_card, R.string.heart_rate,
                heartRate, ".HeartRateActivity"));

        adapterData.add(new LauncherStatusItem(R.drawable.ic_learning, R.string.learning,
                null, ".LearningActivity"));

        // On an Android phone, the download card appears only while the phone app is missing;
        // otherwise the profile card appears only while the profile is incomplete.
        if (Utils.isPhoneOsAndroid(ctxt)) {
            if(!Utils.isPhoneAppAvailable(ctxt)) {
                adapterData.add(new LauncherStatusItem(R.drawable.ic_motorola_connected_phone, R.string.motorola_phone_app,
                        activity.getString(R.string.download_phone_app_msg), ".DownloadPhoneApp"));
            }
        } else {
            if (!Utils.isProfileComplete(ctxt)) {
                adapterData.add(new LauncherStatusItem(R.drawable.ic_profile, R.string.summary_profile_text, null,
                        ".onboarding.OnboardingPagerActivity"));
            }
        }
        return adapterData;
    }

    /**
     * Returns 0, the "no reading" value, when there is no context or the fragment is detached.
     */
    private int getPreviousHRReading(Context ctxt) {
        int lastHrAbsent = 0;
        if (ctxt == null || !isAdded()) {
            return lastHrAbsent;
        } else {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(ctxt);
            return prefs.getInt(Utils.LAST_READ_HEART_RATE, 0);
        }
    }

    /**
     * Called both from onPostExecute and from the splash runnable; it draws only once both the
     * data and the elapsed delay are present.
     */
    private void updateList() {
        Activity activity = getActivity();
        if (activity == null || !isAdded()) {
            return;
        }

        if (mListData == null || !splashScreenShown) {
            return;
        }

        // ArrayAdapter keeps the list it is given as its backing store, so later clear and addAll
        // calls edit the same list that mEntryData reads.
        if (mDataAdapter == null) {
            mDataAdapter = new LauncherItemAdapter(activity, R.layout.launcher_list, mListData);
            setListAdapter(mDataAdapter);
        } else {
            mDataAdapter.clear();
            mDataAdapter.addAll(mListData);
            mDataAdapter.notifyDataSetChanged();
        }

        // Header and footer are added only once, after the list adapter is set.
        if (getListView() != null && getListView().getHeaderViewsCount() == 0) {
            View header = View.inflate(activity, R.layout.list_header, null);
            getListView().addHeaderView(header, null, false);

            // Footer spacer view providing bottom padding for the list.
            View view = new View(getActivity());
            // The spacer's height is taken from the learning_fab_size dimension.
            view.setMinimumHeight((int)getResources().getDimension(R.dimen.learning_fab_size));
            getListView().addFooterView(view, null, false);

        }
    }

    /**
     * AsyncTask class to prepare data off main application thread
     */
    private class DataLoader extends AsyncTask<Object, Object, ArrayList<LauncherEntryItems>> {
        private WeakReference<LauncherFragment> mFragmentRef = null;
        private ContentValues[] mData = null;
        private Context mContext;
        private Bundle mProfile = null;
        private Cursor mLocalCursor;

        protected ArrayList<LauncherEntryItems> doInBackground(Object... objects) {
            // reloadData passes the application context as the only argument.
            mContext = (Context) objects[0];
            Database database = Database.getInstance(mContext);

            // Requests one day of history ending now, so prepareAdapterData reads only row 0.
            mData = CommonUtils.getDailyStepsHistory(mContext, database,
                    System.currentTimeMillis(), 1);
            mProfile = Utils.getWellnessGoals(mContext);

            // Start of the current week (Monday)
            Calendar cal = Calendar.getInstance();
            // Setting the day to Monday can move forward: on a Sunday with a Sunday-first week, it
            // resolves to the following Monday, which is after now. The check below then steps
            // back seven days to this week's Monday.
            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            long timestampMondayStart = CommonUtils.getStartOfDay(cal, cal.getTimeInMillis());
            if (timestampMondayStart > System.currentTimeMillis()) {
                cal.add(Calendar.DAY_OF_YEAR, -7);
                timestampMondayStart = CommonUtils.getStartOfDay(cal, cal.getTimeInMillis());
            }
            List<WorkOutsDBObject> data = CommonUtils
                    .getWorkOutsSummary(mContext, database, timestampMondayStart,
                            true, true);
            // Number of workouts since the start of this week's Monday; prepareAdapterData reads
            // it on the next line.
            mWorkoutHistoryCount = data.size();

            ArrayList<LauncherEntryItems> mListData = prepareAdapterData(mData, mProfile, mContext);

            // One-row cursor on the newest steps entry. It is never displayed; it exists so
            // CursorObserver hears about new step data.
            Cursor cr = database.query("steps", new String[]{"_id"},
                    "timestamp > 0 ORDER BY timestamp DESC LIMIT 1");
            mLocalCursor = cr;
            return mListData;
        }

        protected void onPostExecute(ArrayList<LauncherEntryItems> listData) {
            // Runs on the main thread and takes ownership of the cursor. Clearing mDataLoader
            // afterwards means onStop has no finished task to cancel.
            setCursor(mLocalCursor);
            mListData = listData;
            updateList();
            mDataLoader = null;
        }

        protected void onCancelled(ArrayList<LauncherEntryItems> listData) {
            // A cancelled pass never reaches setCursor, so its cursor is closed here instead.
            if (mLocalCursor != null) {
                mLocalCursor.close();
            }
        }
    }

    /**
     * DB observer to receive update
     */
    private class CursorObserver extends CommonDB.Observer {
        @Override
        public void onContentChange(boolean selfChange, Uri uri) {
            // Any change seen through the observed cursor starts a full reload, which cancels a
            // load already in progress.
            reloadData();
        }
    }

    /**
     * Reloads the cards when the config-updated broadcast registered in onStart arrives.
     */
    private BroadcastReceiver mConfigChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadData();
        }
    };

    /**
     * Caches the summary card's child views in the row's tag so recycled rows skip findViewById.
     */
    private static class SummaryViewHolder {
        ImageView icon;
        TextView primaryText;
        TextView secondaryText;
        ProgressBar progress;
    }

    /**
     * Besides child views, this holds the background and divider visibility as inflated, so
     * recycled rows can be reset before per-card overrides.
     */
    private static class StatusViewHolder {
        ImageView icon;
        TextView primaryText;
        TextView secondaryText;
        Drawable background;
        int dividerVisibility;
    }

    private class LauncherItemAdapter extends ArrayAdapter {
        private ArrayList<LauncherEntryItems> mEntryData = null;

        LauncherItemAdapter(Context context, int resourceId,
                ArrayList<LauncherEntryItems> data) {
            super(context, resourceId, data);
            mEntryData = data;
        }

        @Override
        public int getCount() {
            return (mEntryData == null) ? 0 : mEntryData.size();
        }

        @Override
        public Object getItem(int position) {
            return (mEntryData == null) ? null : mEntryData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Items have no stable ids; every row reports 0.
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return (mEntryData == null) ? ENTRY_TYPE_UNDEFINED : mEntryData.get(position).entryType;
        }

        @Override
        public int getViewTypeCount() {
            // Counts distinct entry types in the data: summary plus status entries give 2, and an
            // empty or missing list gives 1, so the type values 0 and 1 stay below the count.
            int count = 1;
            if (mEntryData != null) {
                ArrayList<Integer> countSet = new ArrayList<Integer>();
                for (int i = 0; i < mEntryData.size(); i++) {
                    if (!countSet.contains(mEntryData.get(i).entryType)) {
                        countSet.add(mEntryData.get(i).entryType);
                    }
                }
                count = !countSet.isEmpty() ? countSet.size() : 1;
            }
            return count;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context ctxt = parent.getContext();
            LayoutInflater inflater = (LayoutInflater) ctxt
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            int type = getItemViewType(position);
            switch (type) {
                case ENTRY_TYPE_SUMMARY:
                    SummaryViewHolder summaryViewHolder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.launcher_summary_card,
                                parent, false);
                        summaryViewHolder = new SummaryViewHolder();
                        summaryViewHolder.icon = (ImageView)convertView.findViewById(R.id.icon);
                        summaryViewHolder.primaryText =
                                (TextView)convertView.findViewById(R.id.text);
                        summaryViewHolder.secondaryText =
                                (TextView)convertView.findViewById(R.id.title);
                        summaryViewHolder.progress =
                                (ProgressBar)convertView.findViewById(R.id.progress_bar);
                        convertView.setTag(summaryViewHolder);
                    } else {
                        summaryViewHolder = (SummaryViewHolder) convertView.getTag();
                    }

                    LauncherSummaryItem d1 = (LauncherSummaryItem)mEntryData.get(position);
                    summaryViewHolder.icon.setImageResource(d1.iconResource);
                    summaryViewHolder.primaryText.setText(d1.primaryEntryText);
                    summaryViewHolder.secondaryText.setText(d1.primaryEntryTitle);
                    // The calorie card is recognised by its title resource and drawn as three
                    // layered bars instead of a single max/progress bar.
                    if (d1.primaryEntryTitle == R.string.calorie) {
                        summaryViewHolder.progress.setProgressDrawable(ctxt
                                .getDrawable(d1.progressDrawable));
                        CalorieSummaryItem calorieItem = (CalorieSummaryItem) d1;
                        // Maintenance is daily RMR × 1.3, and the bar spans maintenance plus goal.
                        // With RMR 1500 and goal 500, maintReading is 1950 and maxReading is 2450.
                        // With 250 active calories and 1000 RMR so far, the levels are 8979, 7959
                        // and 4081 out of the 0–10000 level range.
                        final float maintReading = CommonUtils.getDailyRmrCalories(ctxt) * 1.3f;
                        final float maxReading = maintReading + d1.entryGoal;
                        // Scale the active progress to 10,000
                        int personalProgress = (int) ((d1.entryValue + maintReading) * 10000 / maxReading);
                        // Scale the maintenance progress to 10,000
                        int maintenanceProgress = (int) (10000 * maintReading / maxReading);
                        // Scale the current day RMR progress to 10,000
                        int rmrProgress = (int) (calorieItem.currentDayRmr * 10000 / maxReading);

                        LayerDrawable graphView = (LayerDrawable)summaryViewHolder
                                .progress.getProgressDrawable();
                        Drawable progressSection = graphView.findDrawableByLayerId(R.id.progress);
                        Drawable secondSection = graphView.findDrawableByLayerId(R.id.second_progress);
                        Drawable thirdSection = graphView.findDrawableByLayerId(R.id.third_progress);

                        progressSection.setLevel(personalProgress);
                        secondSection.setLevel(maintenanceProgress);
                        thirdSection.setLevel(rmrProgress);

                        NumberFormat nf = NumberFormat.getInstance();
                        // The number shown is active calories plus today's RMR calories, not the
                        // entry's preformatted text.
                        summaryViewHolder.primaryText
                                .setText(nf.format(d1.entryValue + calorieItem.currentDayRmr));
                    } else {
                        // Other summary cards use a plain bar with max set to the goal; for
                        // example, 3000 steps against a 6000 goal fills half.
                        summaryViewHolder.progress.setMax(d1.entryGoal);
                        summaryViewHolder.progress.setProgress(d1.entryValue);
                        summaryViewHolder.progress.setProgressDrawable(ctxt
                                .getDrawable(d1.progressDrawable));
                    }
                    break;

                case ENTRY_TYPE_STATUS:
                    StatusViewHolder statusViewHolder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.trigger_card_tile, parent, false);
                        statusViewHolder = new StatusViewHolder();
                        statusViewHolder.icon = (ImageView)convertView.findViewById(R.id.icon);
                        statusViewHolder.primaryText =
                                (TextView)convertView.findViewById(R.id.text);
                        statusViewHolder.secondaryText =
                                (TextView)convertView.findViewById(R.id.title);
                        // Captured once at inflate time as the row's default look.
                        statusViewHolder.background = convertView.getBackground();
                        statusViewHolder.dividerVisibility =
                                convertView.findViewById(R.id.divider).getVisibility();
                        convertView.setTag(statusViewHolder);
                    } else {
                        statusViewHolder = (StatusViewHolder) convertView.getTag();
                    }

                    LauncherStatusItem d2 = (LauncherStatusItem)mEntryData.get(position);
                    statusViewHolder.icon.setImageResource(d2.iconResource);
                    statusViewHolder.primaryText.setText(d2.primaryEntryText);
                    if (d2.secondaryEntryText == null) {
                        statusViewHolder.secondaryText.setVisibility(View.GONE);
                    } else {
                        statusViewHolder.secondaryText.setVisibility(View.VISIBLE);
                        statusViewHolder.secondaryText.setText(d2.secondaryEntryText);
                    }

                    // Restores the defaults first, because a recycled row may carry the colored
                    // background or forced divider of a previous card.
                    convertView.setBackground(statusViewHolder.background);
                    convertView.findViewById(R.id.divider)
                            .setVisibility(statusViewHolder.dividerVisibility);
                    // Per-card overrides: the phone-app card gets a solid color background, and
                    // the exercise card always shows its divider.
                    switch(d2.primaryEntryText){

                        case R.string.motorola_phone_app:
                            convertView.setBackground(new ColorDrawable(
                                    getResources().getColor(R.color.phone_app_card_background)));
                            break;
                        case R.string.exercise_launcher_title:
                            View divider = convertView.findViewById(R.id.divider);
                            divider.setVisibility(View.VISIBLE);
                            break;
                    }

                    break;

                default:
                    // Only reached if an entry's type is neither summary nor status; the row is
                    // returned unchanged.
                    Log.e(LOGTAG, "Invalid entryType type= " +  type);
                    break;
            }

            return convertView;
        }
    }

    /**
     * Fields common to every card: the view type, the icon, and the action string passed to
     * launchSelectedApp.
     */
    private class LauncherEntryItems {
        protected int entryType = ENTRY_TYPE_UNDEFINED;
        protected int iconResource = 0;
        protected String targetIntent = null;
    }

    /**
     * Card with a progress bar; the value and goal drive the bar, and the text is already
     * formatted for display.
     */
    private class LauncherSummaryItem extends LauncherEntryItems {
        private String primaryEntryText = null;
        private int primaryEntryTitle = 0;
        private int entryValue = 0;
        private int entryGoal = 0;
        private int progressDrawable = 0;

        LauncherSummaryItem(int iconRes, int value, int goal, int prodrawable, String text,
                int textRes, String intent) {
            entryType = ENTRY_TYPE_SUMMARY;
            iconResource = iconRes;
            primaryEntryText = text;
            primaryEntryTitle = textRes;
            entryValue = value;
            entryGoal = goal;
            progressDrawable = prodrawable;
            targetIntent = intent;
        }
    }

    private class CalorieSummaryItem extends LauncherSummaryItem {
        /**
         * Today's RMR calories, added to the active value for the displayed total and drawn as the
         * third bar layer.
         */
        private int currentDayRmr;
        CalorieSummaryItem(int iconRes, int value, int goal, int prodrawable, String text,
                           int textRes, String intent, int dailyRmr) {
            super(iconRes, value, goal, prodrawable, text, textRes, intent);
            currentDayRmr = dailyRmr;
        }
    }

    private class LauncherStatusItem extends LauncherEntryItems {
        /**
         * Title as a string resource and an optional subtitle; a null subtitle hides the secondary
         * line.
         */
        private int primaryEntryText = 0;
        private String secondaryEntryText = null;

        LauncherStatusItem(int iconRes, int textRes, String text, String intent) {
            entryType = ENTRY_TYPE_STATUS;
            iconResource = iconRes;
            primaryEntryText = textRes;
            secondaryEntryText = text;
            targetIntent = intent;
        }
    }
}
