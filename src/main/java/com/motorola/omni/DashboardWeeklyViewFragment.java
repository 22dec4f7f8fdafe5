/*
 * Shows one week of activity as a list with one row per category (heart minutes, steps, calories),
 * each row holding seven day cells from Monday to Sunday. onStart starts a background DataLoader,
 * which turns the timestamp argument into per-day Bundles of values and goals and opens a cursor
 * on the steps table. onDataLoaded then installs a WeekViewAdapter and registers CursorObserver on
 * that cursor, so any content change runs loadData again. onStop cancels the loader and closes the
 * cursor, so loading and observing happen only between start and stop. Tapping a row opens the
 * matching detail screen for mWeekIndex.
 */
package com.motorola.omni;

import android.app.ListFragment;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.List;

/** The fragment which shows the weekly view of wellness info. Week is always started from Monday. */
public class DashboardWeeklyViewFragment extends ListFragment {
    /** The cursor observer. */
    private final CursorObserver mCursorObserver = new CursorObserver(this);
    /** Cursor of the activity database. */
    private Cursor mCursor = null;
    /** The loader of the data to display. */
    private DataLoader mDataLoader = null;
    /** The index of the selected day. First day is 0. */
    private int mSelectedDayIndex = -1;
    /** The index of the week to display the info for. 0 = current week. */
    private int mWeekIndex;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rows are separated by a strip of the normal day background colour, with its height taken
        // from carousel_divider_height.
        final ColorDrawable divider =
                new ColorDrawable(getResources().getColor(R.color.day_bg_normal));
        getListView().setDivider(divider);
        getListView().setDividerHeight(
                getResources().getDimensionPixelSize(R.dimen.carousel_divider_height));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Data is reloaded on every start, because onStop cancelled any pending load and closed
        // the observed cursor.
        loadData();
    }

    @Override
    public void onStop() {
        // Cancelling first means a loader that is still running ends in onCancelled, which closes
        // its own cursor, instead of onPostExecute handing a new cursor to a stopped fragment.
        cancelDataLoading();
        releaseCursor();
        super.onStop();
    }

    /** Load activity data for the current week. */
    private void loadData() {
        // Any earlier load is cancelled so that only the newest one reaches onDataLoaded; this
        // matters when CursorObserver fires several times in a row.
        cancelDataLoading();
        final Bundle args = getArguments();
        // The timestamp chooses the week: DataLoader walks forward from its day to that week's
        // Sunday, or to the last day that is not after now.
        final long timestamp =
                args.getLong("com.motorola.omni.DashboardMainFragment.Arg.Timestamp");
        // When the argument is missing, -1 matches no day cell index (0 to 6), so no cell gets the
        // selected background; week_index is only passed on to MainActivity.
        mSelectedDayIndex = args.getInt("selected_day_index", -1);
        mWeekIndex = args.getInt("week_index", -1);
        mDataLoader = new DataLoader(this);
        // THREAD_POOL_EXECUTOR runs this load alongside other AsyncTasks instead of queuing it
        // behind them on the default serial executor.
        mDataLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                getActivity(), timestamp);
    }

    /** Cancel data loading. */
    private void cancelDataLoading() {
        if (mDataLoader != null) {
            // cancel(false) does not interrupt doInBackground; the query still completes, and the
            // cursor it opens is closed in onCancelled.
            mDataLoader.cancel(false);
            mDataLoader = null;
        }
    }

    /** Set the current database cursor with content observer. */
    private void setCursor(Cursor cursor) {
        // The previous cursor is unregistered and closed first, so only one cursor at a time can
        // trigger reloads.
        releaseCursor();
        mCursor = cursor;
        if (mCursor != null) {
            // A change reported through this cursor reaches CursorObserver.onContentChange, which
            // reloads the whole week.
            mCursor.registerContentObserver(mCursorObserver);
        }
    }

    /** Release the current database cursor with content observer. */
    private void releaseCursor() {
        if (mCursor != null) {
            mCursor.unregisterContentObserver(mCursorObserver);
            mCursor.close();
            mCursor = null;
        }
    }

    /** Called on the UI thread when loading is completed. */
    private void onDataLoaded(Bundle[] data, Cursor cursor) {
        // A new adapter is built for each load and carries the selected day index read by the
        // latest loadData.
        setListAdapter(new WeekViewAdapter(data, mSelectedDayIndex));
        // setListShown needs the fragment's view hierarchy, so it is skipped once the view is
        // gone.
        if (getView() != null)
            setListShown(true);
        setCursor(cursor);
    }

    /** Resting calories for the given day, up to now if the day is today, scaled by 1.3. */
    private static float getCurrentDayRMRCalories(Context context, long timestamp) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        float raw = 0f;
        // Any timestamp at or after local midnight counts as today, so only the milliseconds
        // elapsed since midnight are passed on; at 06:00 that is 21,600,000 ms. Earlier days get
        // the full daily figure.
        if (timestamp >= today.getTimeInMillis()) {
            Calendar now = Calendar.getInstance();
            raw = (float) CommonUtils.getRmrCalories(context,
                    now.getTimeInMillis() - today.getTimeInMillis());
        } else {
            raw = (float) CommonUtils.getDailyRmrCalories(context);
        }
        return raw * 1.3F;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Clicks are ignored unless the host activity is a MainActivity.
        final MainActivity activity = getActivity() != null
                && getActivity() instanceof MainActivity ?
                (MainActivity)getActivity() : null;
        if (activity != null) {
            final WeekViewAdapter adapter = (WeekViewAdapter)getListAdapter();
            // The row's item is its value key from ITEMS, so a category added there needs its own
            // case here, or taps on it do nothing.
            final String keyValue = (String) adapter.getItem(position);
            switch (keyValue) {
                case "value.HeartMinutes":
                    activity.openHearActivityFragment(mWeekIndex);
                    break;
                case "value.Steps":
                    activity.openStepsFragment(mWeekIndex);
                    break;
                case "value.Calories":
                    activity.openCaloriesFragment(mWeekIndex);
                    break;
            }
        }
    }

    /** Implementation of the list adapter for week view content. */
    private static class WeekViewAdapter extends BaseAdapter {
        /** A mapping of the activity categories to show on week view mode. */
        private static final Object[][] ITEMS = new Object[][] {
                {"value.HeartMinutes", "goal.HeartMinutes",
                        R.drawable.progress_bar_heart_round, R.drawable.ic_heart_complete},
                {"value.Steps", "goal.Steps",
                        R.drawable.progress_bar_steps_round, R.drawable.ic_steps_complete},
                {"value.Calories", "goal.Calories",
                        R.drawable.progress_bar_cal_round, R.drawable.ic_steps_complete}};

        /** The data to display. */
        private Bundle[] mData = null;
        /** The index of the day which is currently selected by the user. */
        private int mSelectedDayIndex;

        /**
         * data holds the loader's per-day Bundles, possibly fewer than seven; selectedDay is a
         * 0-based day index or -1.
         */
        public WeekViewAdapter(Bundle[] data, int selectedDay) {
            mData = data;
            mSelectedDayIndex = selectedDay;
        }

        @Override
        public int getCount() {
            // The count is the number of categories, not days; the days are laid out inside each
            // row.
            return ITEMS.length;
        }

        @Override
        public Object getItem(int position) {
            return ITEMS[position][0];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            // A recycled row keeps its earlier state, which is why each day cell below resets its
            // text, bar and done icon.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.db_week_view_item, parent, false);
            }

            // The ids are in Monday-first order, so index i lines up with both mData[i] and
            // mSelectedDayIndex.
            final int[] dayViewIds = new int[] {
                    R.id.monday, R.id.tuesday, R.id.wednesday,
                    R.id.thursday, R.id.friday, R.id.saturday, R.id.sunday};
            for (int i=0; i<dayViewIds.length; ++i) {
                int currValue;
                int goalValue;
                String text;
                final View dayView = convertView.findViewById(dayViewIds[i]);
                final ProgressBar pb  = (ProgressBar) dayView.findViewById(R.id.progress);

                // These defaults apply to days with no data: a steps bar at 0 of 100 and empty
                // text, so the done icon stays hidden because 0 is less than 100.
                int progressId = R.drawable.progress_bar_steps_round;
                currValue = 0;
                goalValue = 100;
                text = "";

                // Days past the end of mData get only the defaults; the loader stops at the last
                // day that is not after now.
                if (i < mData.length) {
                    progressId = (int)ITEMS[position][2];
                    pb.setProgressDrawable(context.getResources().getDrawable(progressId));

                    String valueKey = (String)ITEMS[position][0];
                    String goalKey = (String)ITEMS[position][1];
                    currValue = mData[i].getInt(valueKey);
                    goalValue = mData[i].getInt(goalKey);
                    final long timestamp = mData[i].getLong("value.Timestamp");
                    text = NumberFormat.getInstance().format(currValue);

                    // The calories row shows resting plus active calories. Its bar has three
                    // layers scaled against rmrGoal, which is the full-day resting figure plus the
                    // goal. Example: daily RMR 1500 gives rmrCal 1950; with goal 500, rmrGoal is
                    // 2450. With 300 active and currRmr 975, the text is 1275, and the levels are
                    // activeProgress 9183, rmrProgress 7959 and currRmrProgress 3979.
                    if (ITEMS[position][0] == "value.Calories") {
                        float rmrCal = CommonUtils.getDailyRmrCalories(context) * 1.3F;
                        float rmrGoal = rmrCal + goalValue;
                        float currRmr = getCurrentDayRMRCalories(context, timestamp);
                        int totalCal = (int)currRmr + currValue;
                        text = NumberFormat.getInstance().format(totalCal);
                        int activeProgress = (int) ((currValue + rmrCal)*10000.0f/rmrGoal);
                        int rmrProgress = (int) (10000.0f*(rmrCal)/rmrGoal);
                        int currRmrProgress = (int) (10000.0f*(currRmr)/rmrGoal);

                        // Drawable levels run from 0 to 10000, which is why the levels above are
                        // scaled by 10000.
                        final LayerDrawable layer = (LayerDrawable) pb.getProgressDrawable();
                        Drawable activeCalDrawable = layer.findDrawableByLayerId(R.id.active_cal_progress);
                        Drawable rmrCalDrawable = layer.findDrawableByLayerId(R.id.rmr_cal_progress);
                        Drawable currRmrCalDrawable = layer.findDrawableByLayerId(R.id.curr_rmr_cal_progress);
                        activeCalDrawable.setLevel(activeProgress);
                        rmrCalDrawable.setLevel(rmrProgress);
                        currRmrCalDrawable.setLevel(currRmrProgress);
                    } else {
                        // The other categories use the goal as the bar maximum, so the raw value
                        // is drawn directly against it.
                        pb.setMax(goalValue);
                        pb.setProgress(currValue);
                    }
                } else {
                    // Cells without data still get the plain steps drawable, which replaces any
                    // category drawable left on a recycled view.
                    pb.setProgressDrawable(context.getResources().getDrawable(progressId));
                }
                TextView textView  = (TextView) dayView.findViewById(R.id.text);
                textView.setText(text);
                final ImageView doneView = (ImageView) dayView.findViewById(R.id.progress_done);
                // For calories this compares only the active value with the goal and ignores the
                // resting part shown in the text.
                if (currValue >= goalValue) {
                    doneView.setImageResource((int)ITEMS[position][3]);
                    doneView.setVisibility(View.VISIBLE);
                } else {
                    doneView.setVisibility(View.GONE);
                }
                if (i == mSelectedDayIndex) {
                    dayView.setBackgroundColor(context.getResources().getColor(R.color.day_bg_selected));
                }
            }
            return convertView;
        }
    }

    /** Loads data for the days of the current week. */
    private static class DataLoader extends AsyncTask<Object, Object, Bundle[]> {
        /**
         * Opened in doInBackground; it is passed to the fragment in onPostExecute, or closed here
         * when the fragment is gone or the task was cancelled.
         */
        Cursor mCursor;
        /**
         * A weak reference keeps a pending load from holding the fragment in memory.
         */
        private WeakReference<DashboardWeeklyViewFragment> mFragmentRef = null;

        public DataLoader(DashboardWeeklyViewFragment fragment) {
            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Bundle[] doInBackground(Object... params) {
            final Context context = (Context)params[0];
            final long timestamp = (long)params[1];
            final Calendar calendar = Calendar.getInstance();
            // The current time is read before the calendar is moved, and it caps the last day
            // shown.
            final long now = calendar.getTimeInMillis();
            calendar.setTimeInMillis(timestamp);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // Walks forward to Sunday but stops at the last day that is not after now. Example:
            // with a Wednesday timestamp on a Friday afternoon, it steps to Thursday and Friday,
            // then Saturday midnight is past now, so it steps back to Friday. A Sunday timestamp
            // skips the loop.
            while (Calendar.SUNDAY != calendar.get(Calendar.DAY_OF_WEEK)) {
                calendar.add(Calendar.DAY_OF_WEEK, 1);
                if (calendar.getTimeInMillis() > now) {
                    // End date is in the future
                    calendar.add(Calendar.DAY_OF_WEEK, -1);
                    break;
                }
            }

            // Positions in this list give each DAY_OF_WEEK its Monday-first index.
            List<Integer> weeks = new ArrayList<>();
            weeks.add(Calendar.MONDAY);
            weeks.add(Calendar.TUESDAY);
            weeks.add(Calendar.WEDNESDAY);
            weeks.add(Calendar.THURSDAY);
            weeks.add(Calendar.FRIDAY);
            weeks.add(Calendar.SATURDAY);
            weeks.add(Calendar.SUNDAY);

            final long start = calendar.getTimeInMillis();
            // start is the midnight of the last day shown, not Monday; numDays counts Monday
            // through that day, so Friday gives 5 and Sunday gives 7.
            final int numDays = weeks.indexOf(calendar.get(Calendar.DAY_OF_WEEK)) + 1;
            final Bundle goals = Utils.getWellnessGoals(context);
            final ContentValues[] data =
                    CommonUtils.getDailyStepsHistory(context,
                            Database.getInstance(context), start, numDays);
            final Bundle bundles[] = new Bundle[data.length];
            for (int i=0; i<bundles.length; ++i) {
                // Bundles are filled in the reverse order of the history array; the adapter reads
                // bundles[i] as the i-th day cell from Monday.
                final int index = bundles.length - 1 - i;
                bundles[i] = new Bundle();
                bundles[i].putInt("value.Steps",
                        data[index].getAsInteger("steps"));
                bundles[i].putInt("value.Calories",
                        data[index].getAsInteger("calories"));
                bundles[i].putInt("value.HeartMinutes",
                        data[index].getAsInteger("healthy_minutes"));
                bundles[i].putInt("goal.Steps",
                        goals.getInt("com.motorola.omni.common.Key.Steps"));
                bundles[i].putInt("goal.Calories",
                        goals.getInt("com.motorola.omni.common.Key.Calories"));
                // The heart minutes goal is fixed at 30 rather than read from the wellness goals.
                bundles[i].putInt("goal.HeartMinutes", 30);
                bundles[i].putLong("value.Timestamp",
                        data[index].getAsLong("timestamp"));
            }
            final Database db = Database.getInstance(context);
            // The rows of this cursor are never read; the fragment only registers CursorObserver
            // on it.
            mCursor = db.query("steps", new String[]{"_id"},
                    null, null, "1");
            return bundles;
        }

        @Override
        protected void onCancelled(Bundle[] result) {
            // A cancelled load never gives its cursor to the fragment, so it is closed here.
            if (mCursor != null) {
                mCursor.close();
            }
        }

        @Override
        protected void onPostExecute(Bundle[] result) {
            final DashboardWeeklyViewFragment fragment = mFragmentRef == null ? null :
                    mFragmentRef.get();
            // If the fragment was collected or detached, nothing can take ownership of the cursor,
            // so it is closed.
            if (fragment != null && fragment.getActivity() != null) {
                fragment.onDataLoaded(result, mCursor);
            } else {
                if (mCursor != null) {
                    mCursor.close();
                }
            }
        }
    }

    /** Notifies the fragment when underlying content is changed to update the view. */
    private static class CursorObserver extends CommonDB.Observer {
        private WeakReference<DashboardWeeklyViewFragment> mFragmentRef = null;

        private CursorObserver(DashboardWeeklyViewFragment fragment) {
            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onContentChange(boolean selfChange, Uri uri) {
            // Any change reloads the whole week; loadData cancels a load that is still running,
            // and the activity check stops reloads after the fragment is detached.
            final DashboardWeeklyViewFragment fragment = mFragmentRef.get();
            if (fragment != null && fragment.getActivity() != null) {
                fragment.loadData();
            }
        }
    }
}
