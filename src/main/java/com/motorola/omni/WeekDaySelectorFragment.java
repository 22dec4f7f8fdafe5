/*
 * Shows one week as seven radio buttons, Monday to Sunday, for the week at position index among
 * size weeks; index size-1 is treated as the current week. Each onStart launches a background
 * DataLoader that reads daily step history and wellness goals, turns them into a level per day,
 * and sets each button's top drawable to that level. Checking a button sends a local
 * ACTION_DAY_SELECTED broadcast and records the day in mSelectedDay. A setSelectedDay call made
 * while the fragment is stopped is held in mPendingSelection and applied at the end of onStart,
 * and onStop cancels the loader.
 */
package com.motorola.omni;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.motorola.omni.common.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WeekDaySelectorFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    /**
     * ARG_INDEX and ARG_SIZE hold the week's position and the number of weeks; onStart and
     * DataLoader both treat index size-1 as the current week and lower indexes as earlier weeks.
     */
    private static final String ARG_INDEX = "com.motorola.omni.WeekDaySelectorFragment.Arg.Index";
    private static final String ARG_SIZE = "com.motorola.omni.WeekDaySelectorFragment.Arg.Size";
    static final String ACTION_DAY_SELECTED = "com.motorola.omni.WeekDaySelectorFragment.Action.DaySelected";
    static final String EXTRA_DAY = "com.motorola.omni.WeekDaySelectorFragment.Extra.Day";
    public static final String EXTRA_INDEX = "com.motorola.omni.WeekDaySelectorFragment.Extra.Index";
    /**
     * A LinkedHashMap keeps insertion order, so every loop over it runs Monday to Sunday; the
     * button disabling in onStart and the level assignment in onDataLoaded both rely on that
     * order.
     */
    private static final Map<Integer, Integer> DAY_MAP;

    /**
     * -1 means no day is selected; onCheckedChanged sets it and setSelectedDay(-1) resets it.
     */
    private int mSelectedDay = -1;
    private DataLoader mDataLoader = null;
    private boolean mStarted = false;
    /**
     * Integer.MIN_VALUE marks that no selection is pending; only the last setSelectedDay call made
     * while stopped is kept.
     */
    private int mPendingSelection = Integer.MIN_VALUE;

    static {
        DAY_MAP = new LinkedHashMap<>();
        DAY_MAP.put(Calendar.MONDAY, R.id.monday);
        DAY_MAP.put(Calendar.TUESDAY, R.id.tuesday);
        DAY_MAP.put(Calendar.WEDNESDAY, R.id.wednesday);
        DAY_MAP.put(Calendar.THURSDAY, R.id.thursday);
        DAY_MAP.put(Calendar.FRIDAY, R.id.friday);
        DAY_MAP.put(Calendar.SATURDAY, R.id.saturday);
        DAY_MAP.put(Calendar.SUNDAY, R.id.sunday);
    }

    public static WeekDaySelectorFragment getInstance(int index, int size) {
        final WeekDaySelectorFragment f = new WeekDaySelectorFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_INDEX, index);
        args.putInt(ARG_SIZE, size);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.week_day_selector, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        for (int id : DAY_MAP.values()) {
            final RadioButton rb = (RadioButton) view.findViewById(id);
            // Every day's button reports to onCheckedChanged, which is how a checked button
            // becomes a broadcast.
            rb.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        mStarted = true;

        final Bundle args = getArguments();
        final int index = args.getInt(ARG_INDEX);
        final int size = args.getInt(ARG_SIZE);

        // A new loader is started on each onStart and replaces any earlier one.
        loadData(index, size);

        if (size - 1 == index) {
            // This is the current week, initialise button state. Disable radio buttons for
            // current week from the first day to come
            final int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

            // isFuture turns true only after today's key has been visited, so disabling starts at
            // the next day. If today is Wednesday, Thursday to Sunday are disabled; on a Sunday
            // nothing is disabled because Sunday comes last. No code in this class re-enables
            // these buttons.
            boolean isFuture = false;
            for (int key : DAY_MAP.keySet()) {
                if (isFuture && null != getView()) {
                    getView().findViewById(DAY_MAP.get(key)).setEnabled(false);
                }
                if (key == today) {
                    isFuture = true;
                }
            }
        }

        // This runs after mStarted is set, so setSelectedDay takes the normal path instead of
        // storing the day again.
        if (Integer.MIN_VALUE != mPendingSelection) {
            setSelectedDay(mPendingSelection);
            mPendingSelection = Integer.MIN_VALUE;
        }
    }

    @Override
    public void onStop() {
        // Once the loader is cancelled its onPostExecute does not run after the stop; the next
        // onStart starts a fresh one.
        cancelDataLoading();
        mStarted = false;
        super.onStop();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Uncheck events, from the previously checked button in the group or from clearCheck, are
        // ignored, so only the newly checked button broadcasts.
        if (isChecked) {
            // For an id not handled by the switch, these defaults send Monday at position 0.
            int day = Calendar.MONDAY;
            int index = 0;
            switch (buttonView.getId()) {
                case R.id.monday:
                    day = Calendar.MONDAY;
                    index = 0;
                    break;
                case R.id.tuesday:
                    day = Calendar.TUESDAY;
                    index = 1;
                    break;
                case R.id.wednesday:
                    day = Calendar.WEDNESDAY;
                    index = 2;
                    break;
                case R.id.thursday:
                    day = Calendar.THURSDAY;
                    index = 3;
                    break;
                case R.id.friday:
                    day = Calendar.FRIDAY;
                    index = 4;
                    break;
                case R.id.saturday:
                    day = Calendar.SATURDAY;
                    index = 5;
                    break;
                case R.id.sunday:
                    day = Calendar.SUNDAY;
                    index = 6;
                    break;
            }

            // The broadcast carries the Calendar day, the week index from the arguments and a
            // 0-based position from Monday 0 to Sunday 6. For example, Saturday sends
            // Calendar.SATURDAY with position 5.
            final Intent i = new Intent(ACTION_DAY_SELECTED);
            i.putExtra(EXTRA_DAY, day);
            i.putExtra(EXTRA_INDEX, getArguments().getInt(ARG_INDEX));
            i.putExtra("selected_day_index", index);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);

            mSelectedDay = day;
        }
    }

    public void setSelectedDay(int day) {
        // Before onStart or after onStop the day is only stored, and onStart applies it later.
        if (!mStarted) {
            mPendingSelection = day;
            return;
        }

        if (null == getView()) {
            return;
        }

        // setChecked fires onCheckedChanged only when the button was not already checked, so
        // selecting the same day again sends no broadcast.
        if (DAY_MAP.containsKey(day)) {
            final RadioButton rb = (RadioButton) getView().findViewById(DAY_MAP.get(day));
            rb.setChecked(true);
        } else if (-1 == day) {
            final RadioGroup rg = (RadioGroup) getView().findViewById(R.id.week);
            rg.clearCheck();
            mSelectedDay = -1;
        }
    }

    private void loadData(int index, int size) {
        cancelDataLoading();
        mDataLoader = new DataLoader(this);
        // THREAD_POOL_EXECUTOR runs the load in parallel instead of queueing it behind other
        // AsyncTasks on the default serial executor. The context, index and size go in as Objects
        // and doInBackground unpacks them by position.
        mDataLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity(), index, size);
    }

    private void cancelDataLoading() {
        if (null != mDataLoader) {
            // cancel(false) lets a running doInBackground finish, but AsyncTask then skips
            // onPostExecute.
            mDataLoader.cancel(false);
            mDataLoader = null;
        }
    }

    private void onDataLoaded(int[] levels) {
        if (null != getView()) {
            int cnt = 0;
            for (int key : DAY_MAP.keySet()) {
                final RadioButton rb = (RadioButton) getView().findViewById(DAY_MAP.get(key));
                final Drawable[] d = rb.getCompoundDrawables();

                // Days past the end of levels get level 0; for example, a three-entry array sets
                // Monday to Wednesday and zeroes Thursday to Sunday. Entries beyond seven are
                // never read.
                if (cnt < levels.length) {
                    // Index 1 of getCompoundDrawables is the top drawable, and every button is
                    // expected to have one, whose level selects what it shows.
                    d[1].setLevel(levels[cnt]);
                } else {
                    d[1].setLevel(0);
                }

                cnt += 1;
            }
        }
    }

    /**
     * A static class holding only a weak reference, so the running task does not keep the fragment
     * alive.
     */
    private static class DataLoader extends AsyncTask<Object, Object, int[]> {

        private WeakReference<WeekDaySelectorFragment> mFragmentRef = null;

        public DataLoader(WeekDaySelectorFragment fragment) {
            super();

            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected int[] doInBackground(Object... params) {
            final Context context = (Context) params[0];
            final int index = (Integer) params[1];
            final int size = (Integer) params[2];
            int numDays = 0;
            long fromDate;

            final Calendar cal = Calendar.getInstance();

            // Compute the from date and the number of days
            final boolean isCurrentWeek = ((size - 1) == index);
            // For the current week, fromDate is now and numDays counts back from today to Monday.
            // On a Wednesday the loop counts Wed, Tue and Mon before reaching Sunday, giving 3; on
            // a Sunday it is the full 7.
            if (isCurrentWeek) {
                fromDate = cal.getTimeInMillis();

                if (Calendar.SUNDAY == cal.get(Calendar.DAY_OF_WEEK)) {
                    numDays = 7;
                } else {
                    while (Calendar.SUNDAY != cal.get(Calendar.DAY_OF_WEEK)) {
                        numDays += 1;
                        cal.add(Calendar.DAY_OF_WEEK, -1);
                    }
                }
            } else {
                numDays = 7;

                // Moves to the most recent Sunday before today, which ends the previous
                // week.
                do {
                    cal.add(Calendar.DAY_OF_WEEK, -1);
                } while (Calendar.SUNDAY != cal.get(Calendar.DAY_OF_WEEK));

                // Steps back whole weeks from that Sunday. Index size-2 stays on it and each lower
                // index goes 7 days further; for example, with size 4, index 0 moves back 14 days.
                cal.add(Calendar.DAY_OF_WEEK, -(((size - 2) - index) * 7));
                fromDate = cal.getTimeInMillis();
            }

            final ContentValues[] values = CommonUtils.getDailyStepsHistory(
                    context,
                    Database.getInstance(context),
                    fromDate,
                    numDays);

            final Bundle goals = Utils.getWellnessGoals(context);
            final Map<String, String> m = new HashMap<>();
            // Maps the history column names to the keys of the goals bundle.
            m.put("steps", "com.motorola.omni.common.Key.Steps");
            m.put("calories", "com.motorola.omni.common.Key.Calories");
            m.put("healthy_minutes", "com.motorola.omni.common.Key.HealthyMinutes");

            // Check goals
            int[] levels = new int[values.length];
            for (int i = 0; i < levels.length; i++) {
                levels[i] = 0;

                for (String key : m.keySet()) {
                    // Reads values from the end, so levels[i] comes from values[length-1-i] and
                    // the levels are in reverse order of the history.
                    final int val = values[(levels.length - 1) - i].getAsInteger(key);
                    // Healthy minutes use a fixed goal of 30, while steps and calories use the
                    // stored goals. Each goal met adds 1, so a level ranges from 0 to 3.
                    final int minGoal = ("healthy_minutes".equals(key)) ? 30 : goals.getInt(m.get(key));
                    if (val >= minGoal) {
                        levels[i] += 1;
                    }
                }
            }

            if (isCurrentWeek && levels.length > 0) {
                // Adding 4 moves the last level of the current week into the range 4 to 7, apart
                // from every other day's 0 to 3.
                levels[levels.length - 1] += 4;
            }

            return levels;
        }

        @Override
        protected void onPostExecute(int[] result) {
            WeekDaySelectorFragment f;

            if (null == mFragmentRef) {
                f = null;
            } else {
                f = mFragmentRef.get();
            }

            // The fragment may have been collected or detached by the time the load ends; in that
            // case the result is dropped.
            if (null != f && null != f.getActivity()) {
                f.onDataLoaded(result);
            }
        }
    }
}
