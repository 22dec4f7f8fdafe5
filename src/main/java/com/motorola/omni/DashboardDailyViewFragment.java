/*
 * Shows one day's fitness dashboard as a list of three rows (heart minutes, steps and calories),
 * each with a progress bar and a goal banner. onStart starts a background task that reads the
 * day's step history, the wellness goals and a one-row cursor. onCursorLoaded turns these into
 * rows, installs the adapter and keeps the cursor, whose content observer starts a reload whenever
 * the data changes. Once the host activity's fragment animation completes, banners for goals
 * reached today fade in, fade out two seconds later, and a per-type preference records that they
 * were seen. onStop cancels pending banner work, hides the banners, closes the cursor and cancels
 * any load in flight.
 */
package com.motorola.omni;

import android.app.Activity;
import android.app.ListFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.motorola.omni.common.CommonDB;
import com.motorola.omni.common.CommonUtils;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class DashboardDailyViewFragment extends ListFragment {

    /**
     * These three keys identify a row for clicks, choose the layered drawing path for calories,
     * and name the shared preference that stores the day each type's banner was last shown.
     */
    private static final String ITEM_TYPE_STEPS = "com.motorola.omni.DashboardDailyViewFragment.ItemType.Steps";
    private static final String ITEM_TYPE_CALORIES = "com.motorola.omni.DashboardDailyViewFragment.ItemType.Calories";
    private static final String ITEM_TYPE_HEART_MINUTES = "com.motorola.omni.DashboardDailyViewFragment.ItemType.HearMinutes";

    /**
     * Registered on whichever cursor setCursor keeps, so only the latest loaded cursor triggers
     * reloads.
     */
    private final CursorObserver mCursorObserver = new CursorObserver(this);
    /**
     * Carries the animation poll, the delayed hide and the banner callbacks, so onStop can drop
     * all of them with one removeCallbacksAndMessages(null).
     */
    private final Handler mGoalBannerHandler = new Handler();

    /**
     * Kept only so the content observer stays attached; its row is never read in this class.
     */
    private Cursor mCursor = null;
    /**
     * Set while a load is pending and cleared when the result is delivered, so loadCursor can
     * cancel a load that is still running.
     */
    private CursorLoader mCursorLoader = null;
    /**
     * Built in onCursorLoaded; if the list view did not exist yet, onViewCreated attaches it and
     * then clears this field.
     */
    private DashboardAdapter mDashboardAdapter;

    /**
     * Taken from the "week_index" argument, -1 when absent, and passed on to the detail screen
     * opened by a row click.
     */
    private int mWeekIndex;

    // For a timestamp from today, returns the RMR calories burned since midnight;
    // otherwise the full daily RMR calories. Both are scaled by 1.3.
    private static float getCurrentDayRMRCalories(Context context, long timeStamp) {
        // Local midnight of the current day; any timestamp at or after it counts as today.
        // Example: at 18:00 today, ms is 18 hours, measured up to now and not up to the given
        // timestamp.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long todayStart = midnight.getTimeInMillis();
        if (timeStamp >= todayStart) {
            Calendar now = Calendar.getInstance();
            long today = now.getTimeInMillis();
            long ms = today - todayStart;
            return CommonUtils.getRmrCalories(context, ms) * 1.3F;
        }
        return CommonUtils.getDailyRmrCalories(context) * 1.3F;
    }

    /**
     * View model for one row. For calories the three progress values are drawable levels from 0 to
     * 10000; for the other rows only progress is used, as a percentage, and the other two stay at
     * -1.
     */
    private static class AdapterItem {
        String type;
        int actValue, goal;

        int image, progressDrawable;
        String text;
        boolean goalAchieved;
        int progress;
        int secondaryProgress;
        int tertiaryProgress;
        int goalIcon, goalColor, goalText;

        public AdapterItem(String type, String text, int actValue, int goal, int image, int progress, int secondaryProgress, int tertiaryProgress, int progressDrawable, boolean goalAhcieved,
                int goalIcon, int goalColor, int goalText) {
            super();
            this.type = type;
            this.image = image;
            this.text = text;
            this.actValue = actValue;
            this.goal = goal;
            this.progressDrawable = progressDrawable;
            this.progress = progress;
            this.secondaryProgress = secondaryProgress;
            this.tertiaryProgress = tertiaryProgress;
            this.goalAchieved = goalAhcieved;
            this.goalIcon = goalIcon;
            this.goalColor = goalColor;
            this.goalText = goalText;
        }
    }

    /**
     * Reads the day's data off the main thread and hands the cursor plus the collected history,
     * goals and timestamp to onCursorLoaded; on cancellation or detachment it closes the cursor
     * itself.
     */
    private static class CursorLoader extends AsyncTask<Object, Object, Cursor> {    

        private Context mContext;

        private WeakReference<DashboardDailyViewFragment> mFragmentRef = null;
        private ContentValues[] mData = null;
        private Bundle mWellnessGoals = null;
        private long mTimestamp = 0;

        private CursorLoader(DashboardDailyViewFragment fragment) {
            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Cursor doInBackground(Object... params) {
            Cursor cursor = null;

            // The weak reference keeps the task from holding the fragment alive; if the fragment
            // is gone, the task returns null and nothing is delivered.
            DashboardDailyViewFragment fragment = mFragmentRef.get();
            if (fragment != null) {
                // params must be exactly the activity and a boxed long timestamp, as loadCursor
                // passes them.
                mContext = (Context) params[0];
                mTimestamp = (long) params[1];
                Database db = Database.getInstance(mContext);
                // Asks for two days of history; onCursorLoaded builds the rows from the first
                // entry only.
                mData = CommonUtils.getDailyStepsHistory(mContext, db, mTimestamp, 2);
                mWellnessGoals = Utils.getWellnessGoals(mContext);
                // This one-row query exists for observation: the fragment registers its content
                // observer on the returned cursor.
                cursor = db.query("steps", new String[] { "_id" }, null, null, "1");
            }

            return cursor;
        }

        @Override
        protected void onCancelled(Cursor result) {
            if (result != null) {
                result.close();
            }
        }

        @Override
        protected void onPostExecute(Cursor result) {
            // The cursor passes to the fragment only if it is still attached; otherwise it is
            // closed here.
            if (result != null) {
                DashboardDailyViewFragment fragment = mFragmentRef.get();
                if (fragment != null && fragment.getActivity() != null) {
                    fragment.onCursorLoaded(result, mData, mWellnessGoals, mTimestamp);
                } else {
                    result.close();
                }
            }
        }
    }

    private static class CursorObserver extends CommonDB.Observer {

        private WeakReference<DashboardDailyViewFragment> mFragmentRef = null;

        private CursorObserver(DashboardDailyViewFragment fragment) {
            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onContentChange(boolean selfChange, Uri uri) {
            DashboardDailyViewFragment fragment = mFragmentRef.get();
            if (fragment != null && fragment.getActivity() != null) {
                fragment.loadCursor();
            }
        }
    }

    private static class DashboardAdapter extends BaseAdapter {

        private ArrayList<AdapterItem> mData = null;
        private boolean mToday = false;
        private long mDate;

        /**
         * mToday is fixed at construction, so an adapter built before midnight still treats its
         * day as today after midnight until a reload.
         */
        private DashboardAdapter(ArrayList<AdapterItem> data, long day) {
            super();
            mData = data;
            Calendar now = Calendar.getInstance();
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);
            long todayStart = now.getTimeInMillis();
            mToday = day >= todayStart;
            mDate = day;
        }

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are not used; clicks find the item type through the view's tag instead.
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();

            // Recycled rows are reused as they are; every field below is set again on each bind.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.dashboard_list_item, parent, false);
            }

            TextView text = (TextView) convertView.findViewById(R.id.main_text);
            ImageView icon = (ImageView) convertView.findViewById(R.id.image);
            icon.setImageResource(mData.get(position).image);            
            ProgressBar pbTop = (ProgressBar) convertView.findViewById(R.id.progress_bar);
             // force to set too, coz, view are reused.
            pbTop.setProgressDrawable(context.getResources().getDrawable(mData.get(position).progressDrawable));            

            // The calories row draws three layers of one LayerDrawable and sets each layer's level
            // directly; the other rows use the bar's single progress value.
            if (mData.get(position).type == ITEM_TYPE_CALORIES) {
                LayerDrawable layerDrawable = (LayerDrawable) pbTop.getProgressDrawable();
                Drawable activeDrawable = layerDrawable.findDrawableByLayerId(R.id.active_cal_progress);
                Drawable rmrDrawable = layerDrawable.findDrawableByLayerId(R.id.rmr_cal_progress);
                Drawable currRmrDrawable = layerDrawable.findDrawableByLayerId(R.id.curr_rmr_cal_progress);
                activeDrawable.setLevel(mData.get(position).progress);
                rmrDrawable.setLevel(mData.get(position).secondaryProgress);
                currRmrDrawable.setLevel(mData.get(position).tertiaryProgress);
            } else {
                pbTop.setProgress(mData.get(position).progress);
            }

            StringBuilder startPattern = new StringBuilder();
            // The value is formatted with the same NumberFormat used to build the row text, so
            // formatTextView can find it in that text.
            startPattern.append(NumberFormat.getInstance().format(mData.get(position).actValue));                        
            SpannableString textStr = formatTextView(context, mData.get(position).text, startPattern.toString());
            text.setText(textStr);
            // A banner is shown only for a goal reached on today's page that has not already been
            // shown today.
            boolean showBanner = mData.get(position).goalAchieved && mToday &&
                    !wasGoalBannerShown(context, mData.get(position).type);
            // The tag is rewritten on every bind so a recycled view always carries its current
            // banner flag and type; showGoalBanners, hideGoalBanners and onListItemClick all read
            // it.
            convertView.setTag(new Pair<Boolean, String>(showBanner, mData.get(position).type));
            // This only fills in the banner's color, icon and text; whether it is visible is set
            // by showGoalBanners and hideGoalBanners.
            if (showBanner) {
                View goalBanner = convertView.findViewById(R.id.goal_banner);
                goalBanner.setBackgroundColor(context.getResources().getColor(mData.get(position).goalColor));
                ImageView goalIconText = (ImageView) convertView.findViewById(R.id.goal_icon);
                goalIconText.setImageResource(mData.get(position).goalIcon);
                TextView goalBannerText = (TextView) convertView.findViewById(R.id.goal_text);
                goalBannerText.setText(mData.get(position).goalText);
            }
            return convertView;
        }

        /**
         * Enlarges the part of the text from the value up to the first "/", and colors the whole
         * text. If the value is not found, the span starts at 0. The text needs a "/" after that
         * start, or the span range is invalid. Example: in "1,234/10,000" the large style covers
         * "1,234".
         */
        private SpannableString formatTextView(Context context, String txt, String actValue) {
            SpannableString ss = new SpannableString(txt);

            int startSpan = Math.max(0, txt.indexOf(actValue));
            
            ss.setSpan(new StyleSpan(Typeface.NORMAL), startSpan, txt.indexOf("/"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);           
            ss.setSpan(new TextAppearanceSpan(context, R.style.DashboardTextAppearanceLarge), startSpan, txt.indexOf("/"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);                   
            ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.db_text_color)), 0, txt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return ss;
        }
    }

    /**
     * Compares the stored midnight with today's midnight; the default of 0 means never shown, so
     * the result is false.
     */
    private static boolean wasGoalBannerShown(Context context, String type) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long shown = prefs.getLong(type, 0);
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        long today = now.getTimeInMillis();
        return shown >= today;
    }

    /**
     * Stores today's midnight rather than the current time, so any check made later the same day
     * finds a value at or after midnight.
     */
    private static void setGoalBannerShown(Context context, String type) {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        long today = now.getTimeInMillis();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong(type, today).apply();
    }    

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // This is the same argument key loadCursor reads; the toolbar title shows that day's
        // weekday and date.
        final long timestamp = getArguments().getLong("com.motorola.omni.DashboardMainFragment.Arg.Timestamp");
        toolbar.setTitle(DateUtils.formatDateTime(getActivity(), timestamp, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ColorDrawable dividerDrawable = new ColorDrawable(getResources().getColor(R.color.day_bg_normal));
        getListView().setDivider(dividerDrawable);
        getListView().setDividerHeight(getResources().getDimensionPixelSize(R.dimen.carousel_divider_height));

        // Covers data that arrived before the view existed; the field is cleared so the same
        // adapter is not attached twice.
        if (mDashboardAdapter != null) {
            getListView().setAdapter(mDashboardAdapter);
            setListShown(true);
            mDashboardAdapter = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads on every start, since onStop closed the cursor and its observer.
        loadCursor();
    }

    @Override
    public void onStop() {
        // Pending callbacks are removed first so no poll or delayed hide runs after stop. The hide
        // without animation still records banners that were visible. Releasing the cursor stops
        // observation, and cancel(false) lets a running load finish and then close its own cursor
        // in onCancelled.
        mGoalBannerHandler.removeCallbacksAndMessages(null);
        hideGoalBanners(false);
        releaseCursor();
        if (mCursorLoader != null) {
            mCursorLoader.cancel(false);
        }
        super.onStop();
    }

    private void loadCursor() {
        // Only the newest load may deliver; a superseded task ends in onCancelled and closes its
        // cursor.
        if (mCursorLoader != null) {
            mCursorLoader.cancel(false);
        }

        Activity activity = getActivity();
        if (activity != null) {
            Bundle bundle = getArguments();
            long timeStamp = bundle.getLong("com.motorola.omni.DashboardMainFragment.Arg.Timestamp");
            mWeekIndex = bundle.getInt("week_index", -1);
            mCursorLoader = new CursorLoader(this);
            mCursorLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[] { activity, timeStamp });
        }
    }

    /**
     * Builds the rows in the order heart minutes, steps, calories. It attaches the adapter if the
     * view exists, keeps the cursor for observation and starts polling for the banner animation.
     */
    private void onCursorLoaded(Cursor cursor, ContentValues[] data, Bundle wellnesGoals, long timeStamp) {
        mCursorLoader = null;
        Activity activity = getActivity();
        if (activity == null) {
            cursor.close();
        } else {
            
            int totalSteps = 0;
            int totalCalories = 0;
            int totalDistance;
            int totalHearActivity = 0;
            // With null or empty history, all totals stay 0 and every row shows no progress.
            if (data != null) {
                if (data.length > 0) {
                    totalSteps = data[0].getAsInteger("steps");
                    totalCalories = data[0].getAsInteger("calories");
                    totalDistance = data[0].getAsInteger("distance");
                    totalHearActivity = data[0].getAsInteger("healthy_minutes");
                    if (data.length > 1) {
                        int yesterLastDayTotalSteps = data[1].getAsInteger("steps");
                        int yesterDayTotalCalories = data[1].getAsInteger("calories");
                        int yesterDayTotalDistance = data[1].getAsInteger("distance");
                        int yesterDayHearActicity = data[1].getAsInteger("healthy_minutes");
                    }
                }
            }

            // Missing goal keys read as 0 through Bundle.getInt.
            int stepsGoal = wellnesGoals.getInt("com.motorola.omni.common.Key.Steps");
            int caloriesGoal = wellnesGoals.getInt("com.motorola.omni.common.Key.Calories");
            int distanceGoal = wellnesGoals.getInt("com.motorola.omni.common.Key.Distance");
            // The heart-minutes goal is fixed at 30 rather than read from the goals bundle.
            int heartActivityGoal = 30;

            SettingsManager settingsMgr = SettingsManager.getInstance();
            boolean isMetricSystem = settingsMgr.isMetricSystem(activity);

            // -1 marks the extra progress layers as unused for the heart and steps rows.
            int tertiaryProgress, secondaryProgress;
            tertiaryProgress = secondaryProgress = -1;

            ArrayList<AdapterItem> data1 = new ArrayList<AdapterItem>();           
            NumberFormat numberFormat = NumberFormat.getInstance();
            
            String heartValText = activity.getString(R.string.db_heart_activity_val,
                    numberFormat.format(totalHearActivity),
                    numberFormat.format(heartActivityGoal));
            // Integer percentage, with 100L keeping the multiplication in long. Example: 15 of 30
            // minutes gives 50; above the goal it can exceed 100.
            int heartProgress = (int) ((totalHearActivity * 100L) / heartActivityGoal);
            if (heartValText != null) {
                AdapterItem heartMin = new AdapterItem(ITEM_TYPE_HEART_MINUTES,
                        heartValText,
                        totalHearActivity,
                        heartActivityGoal,
                        R.drawable.ic_heart_color,
                        heartProgress,
                        secondaryProgress,
                        tertiaryProgress,
                        R.drawable.progress_bar_heart,
                        totalHearActivity >= heartActivityGoal,
                        R.drawable.ic_heart_white,
                        R.color.heart,
                        R.string.goal_heart);
                // The order of the adds decides the row order in the list.
                data1.add(heartMin);
            }

            String stepsText = activity.getString(R.string.db_steps_val,
                    numberFormat.format(totalSteps),
                    numberFormat.format(stepsGoal));
            // Example: 7,500 steps against a 10,000 goal gives 75.
            int stepsProgress = (int) ((totalSteps * 100L) / stepsGoal);
            AdapterItem steps = new AdapterItem(ITEM_TYPE_STEPS,
                    stepsText,
                    totalSteps,
                    stepsGoal,
                    R.drawable.ic_steps_color,
                    stepsProgress,
                    secondaryProgress,
                    tertiaryProgress,
                    R.drawable.progress_bar_steps,
                    totalSteps >= stepsGoal,
                    R.drawable.ic_steps_white,
                    R.color.steps,
                    R.string.goal_steps);
            data1.add(steps);

            // The calorie goal is the full-day RMR value times 1.3 plus the active-calorie goal.
            float rmrGoal = CommonUtils.getDailyRmrCalories(getActivity()) * 1.3F;
            float totalCalorieGoal = rmrGoal + caloriesGoal;
            float currDayRmrCalories = getCurrentDayRMRCalories(getActivity(), timeStamp);
            // The displayed burn is the active calories plus the RMR calories counted so far
            // today, or the full day's RMR for a past day.
            String calText = activity.getString(
                    R.string.db_total_calories_val,
                    numberFormat.format((int) ((float) totalCalories + currDayRmrCalories)),
                    numberFormat.format((int) ((float) totalCalorieGoal)));

            // Drawable levels range from 0 to 10000
            int calProgress = (int) (10000 * (totalCalories + rmrGoal) / totalCalorieGoal);
            // Example: rmrGoal 1800 and caloriesGoal 600 give a total of 2400; with 300 active
            // calories, calProgress is 10000*2100/2400 = 8750, secondary is 7500, and a current
            // RMR of 900 gives tertiary 3750. calProgress adds the full-day RMR, not the current
            // RMR.
            secondaryProgress = (int) (10000 * rmrGoal / totalCalorieGoal);
            tertiaryProgress = (int) (10000 * currDayRmrCalories / totalCalorieGoal);
            AdapterItem calories = new AdapterItem(ITEM_TYPE_CALORIES,
                    calText,
                    (int) ((float) totalCalories + currDayRmrCalories),
                    caloriesGoal,
                    R.drawable.icon_cal_burn,
                    calProgress,
                    secondaryProgress,
                    tertiaryProgress,
                    R.drawable.progress_bar_top,
                    totalCalories >= caloriesGoal,
                    R.drawable.ic_cal_white,
                    R.color.steps,
                    R.string.goal_cal);
            data1.add(calories);

            // The adapter's day is the page's timestamp, which decides whether banners can appear.
            mDashboardAdapter = new DashboardAdapter(data1, timeStamp);
            if (getView() != null) {
                getListView().setAdapter(mDashboardAdapter);
                setListShown(true);
            }
            // The new cursor replaces and closes the previous one, so only one observer stays
            // registered.
            setCursor(cursor);
            // Starts polling 100 ms later for the end of the fragment animation before showing
            // banners.
            mGoalBannerHandler.postDelayed(mGoalAnimationRunnable, 100L);                       
        }
    }

    private void setCursor(Cursor cursor) {
        // Closing the old cursor first keeps only one cursor open and observed at a time.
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

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Clicks are acted on only when hosted by MainActivity.
        MainActivity activity = (getActivity() != null && getActivity() instanceof MainActivity) ? (MainActivity) getActivity() :
                null;
        if (activity != null) {

            // Every row view gets this tag in getView, so it is always set here.
            final Pair<Boolean, String> tag = (Pair<Boolean, String>) v.getTag();
            final String type = tag.second;

            switch (type) {
                case ITEM_TYPE_HEART_MINUTES:
                    activity.openHearActivityFragment(mWeekIndex);
                    break;
                case ITEM_TYPE_STEPS:
                    activity.openStepsFragment(mWeekIndex);
                    break;
                case ITEM_TYPE_CALORIES:
                    activity.openCaloriesFragment(mWeekIndex);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Polls every 100 ms until MainActivity reports its fragment animation complete, then shows
     * the banners; polling stops once the fragment is detached. It casts the activity to
     * MainActivity without checking.
     */
    private Runnable mGoalAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                if (activity.isFragAnimationComplete()) {
                    showGoalBanners();
                } else {
                    mGoalBannerHandler.postDelayed(mGoalAnimationRunnable, 100L);
                }
            }
        }
    };

    private void showGoalBanners() {
        Activity activity = getActivity();
        if (activity != null && getView() != null) {
            // The hide is queued before the banners appear, so each shown banner lasts about two
            // seconds.
            mGoalBannerHandler.postDelayed(new Runnable() {
                public void run() {
                    hideGoalBanners(true);
                }
            }, 2000L);

            ListView listView = getListView();
            int count = listView.getChildCount();
            Animation showAnimation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
            // Only rows currently attached to the list are visited; rows off screen get no banner
            // and are not recorded.
            for (int i = 0; i < count; i++) {
                View child = listView.getChildAt(i);
                Pair<Boolean, String> tag = (Pair<Boolean, String>) child.getTag();
                boolean showBanner = tag.first;
                if (showBanner) {
                    View banner = child.findViewById(R.id.goal_banner);
                    banner.startAnimation(showAnimation);
                    banner.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Called with animate false from onStop and true from the delayed hide.
     */
    private void hideGoalBanners(boolean animate) {
        Activity activity = getActivity();
        if (activity != null && getView() != null) {
            ListView listView = getListView();
            int count = listView.getChildCount();
            Animation hideAnimation = animate ? AnimationUtils.loadAnimation(activity, android.R.anim.fade_out) : null;
            for (int i = 0; i < count; i++) {
                View child = listView.getChildAt(i);
                Pair<Boolean, String> tag = (Pair<Boolean, String>) child.getTag();
                boolean showBanner = tag.first;
                if (showBanner) {
                    View banner = child.findViewById(R.id.goal_banner);
                    // Only a banner that actually became visible is recorded as shown, so one that
                    // never appeared is offered again later the same day.
                    boolean wasVisible = banner.getVisibility() == View.VISIBLE;
                    if (animate) {
                        banner.startAnimation(hideAnimation);
                    }
                    banner.setVisibility(View.GONE);
                    if (wasVisible) {
                        setGoalBannerShown(activity, tag.second);
                    }
                }
            }
        }
    }
}
