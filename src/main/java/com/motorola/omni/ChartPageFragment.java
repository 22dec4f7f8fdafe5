/*
 * Builds one page of a bar or line chart from a map of timestamped integer values. newInstance
 * flattens the map into fragment arguments and stores the gesture listener in a static field.
 * onCreateView reads those arguments back and copies the properties bundle. It then either shows a
 * progress container while a restore is flagged, or picks a chart view mode. Each mode pads the
 * value lists with leading -1 entries so the first value lines up with its slot, and returns the x
 * values that MyBarChart or MyLineChart receive along with the adjusted bundle.
 */
package com.motorola.omni;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.motorola.omni.charts.ChartUtils;
import com.motorola.omni.charts.MyBarChart;
import com.motorola.omni.charts.MyLineChart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

public class ChartPageFragment extends Fragment {

    /**
     * Month-number labels returned by setMonths as they are, without a copy: 1 to 12 framed by a
     * 12 before and a 1 after, fourteen entries in all.
     */
    public static final ArrayList<Long> MONTH_X_VALUES = new ArrayList<Long>(Arrays.asList(Long.valueOf(12),
            Long.valueOf(1), Long.valueOf(2), Long.valueOf(3), Long.valueOf(4),
            Long.valueOf(5), Long.valueOf(6), Long.valueOf(7), Long.valueOf(8),
            Long.valueOf(9), Long.valueOf(10), Long.valueOf(11), Long.valueOf(12), Long.valueOf(1)));

    private Bundle mPropertiesBundle;
    private boolean mIsLineChart = false;
    private boolean mIsRestoreInProgress = false;

    /**
     * Static, so every instance shares it: each newInstance call replaces it, and onCreateView
     * passes whichever listener was set last.
     */
    private static ChartUtils.ChartGesturesListener mChartGesturesListener;

    public static ChartPageFragment newInstance(Map<Long, Integer> data,
                                                 int wellnessGoal,
                                                Bundle propertiesBundle,
                                        ChartUtils.ChartGesturesListener chartGesturesListener) {
        ChartPageFragment fragment = new ChartPageFragment();
        Bundle args = new Bundle();

        // get the data
        ArrayList<Integer> barData = new ArrayList<>();
        barData.addAll(data.values());
        ArrayList<Long> barDates = new ArrayList<>();
        barDates.addAll(data.keySet());
        // Start and end are the first and last keys in the map's iteration order, so they are the
        // earliest and latest dates only if the map iterates in time order. An empty map stores 0
        // for both, and the view-mode methods then fall back to the current time.
        long startDate = 0;
        if (!barDates.isEmpty() && barDates.size() > 0) {
            startDate = barDates.get(0);
        }

        args.putIntegerArrayList("barData", barData);
        args.putLong("barStartDate", startDate);
        args.putLong("barEndDate", barDates.isEmpty() ? 0L : barDates.get(barDates.size() - 1));
        args.putInt("barWellnessGoal", wellnessGoal);
        args.putBundle("barPropertiesBundle", propertiesBundle);
        fragment.setArguments(args);

        mChartGesturesListener = chartGesturesListener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Bundle arguments = getArguments();

        int goal = arguments.getInt("barWellnessGoal");
        // Copied because the view-mode methods insert padding into this list; without the copy,
        // each view recreation would add more padding to the list held in the arguments.
        ArrayList<Integer> barData = new ArrayList<Integer>(
                arguments.getIntegerArrayList("barData"));
        ArrayList<Long> mPXVals = null;

        // The Bundle copy constructor copies only the mapping, so the lists it holds are still
        // shared with the arguments; copyIntegerList swaps in private copies of the four lists
        // that the view-mode methods may pad.
        mPropertiesBundle = new Bundle(arguments.getBundle("barPropertiesBundle"));
        copyIntegerList(mPropertiesBundle, "currentData");
        copyIntegerList(mPropertiesBundle, "pastData");
        copyIntegerList(mPropertiesBundle, "caloriesRMRData");
        copyIntegerList(mPropertiesBundle, "pastCaloriesRMRData");
        mIsLineChart = mPropertiesBundle.getBoolean(
                "isLineChart", false);
        mIsRestoreInProgress = mPropertiesBundle.getBoolean(
                "restore_in_progress", false);
        View view = inflater.inflate(R.layout.chart, container, false);

        LinearLayout progressLayout = (LinearLayout)
        view.findViewById(R.id.progress_container);
        // While a restore is flagged, only the progress container is shown and no chart is built
        // or given a listener.
        if (mIsRestoreInProgress == true) {
            progressLayout.setVisibility(View.VISIBLE);
        } else {
            progressLayout.setVisibility(View.GONE);

            BarChart barChart = (BarChart) view.findViewById(R.id.barChart);
            LineChart lineChart = (LineChart) view.findViewById(R.id.lineChart);
            ArrayList<Long> xVals = null;

            // The chart view value decides how the data is padded and which x values are used.
            // Case 16 also multiplies the goal by 29. Case 41 also builds x values for the
            // preceding month. Any other value uses the week layout.
            switch (mPropertiesBundle.getInt("chartView")) {
                case 16:
                    goal *= 29;
                    xVals = setMonths(view, arguments, barData);
                    break;

                case 41:
                    xVals = setDays(view, arguments, barData);
                    mPXVals = getPreviousMonthDays(arguments);
                    break;

                default:
                    xVals = setDatesForWeekView(view, arguments, barData);
                    break;
            }

            barChart.setVisibility(mIsLineChart ? View.GONE : View.VISIBLE);
            lineChart.setVisibility(mIsLineChart ? View.VISIBLE : View.GONE);
            // Stored after the switch so the bundle handed to either chart carries the goal as
            // scaled above.
            mPropertiesBundle.putInt("goal", goal);
            if (mIsLineChart) {
                MyLineChart myLineChart =
                        new MyLineChart(getActivity(), lineChart, mPropertiesBundle,
                                mChartGesturesListener, xVals, mPXVals);
                lineChart.setOnChartValueSelectedListener(myLineChart);
            } else {
                MyBarChart myBarChart =
                        new MyBarChart(getActivity(), mChartGesturesListener, barChart,
                                barData, xVals, goal, mPropertiesBundle);
                barChart.setOnChartValueSelectedListener(myBarChart);
            }
        }
        return view;
    }

    /**
     * Puts a fresh copy of the list back under the same key so later inserts leave the original
     * untouched; an absent key stays absent.
     */
    private static void copyIntegerList(Bundle bundle, String key) {
        ArrayList<Integer> list = bundle.getIntegerArrayList(key);
        if (list != null) {
            bundle.putIntegerArrayList(key, new ArrayList<Integer>(list));
        }
    }

    /**
     * Pads the lists so the first value falls on its weekday within a Monday-first week. It
     * returns nine x values: a 0 sentinel, seven daily timestamps from Monday to Sunday, and a
     * closing 0.
     */
    private ArrayList<Long> setDatesForWeekView(View view, Bundle arguments, ArrayList<Integer>
            barData) {
        long startTimeStamp = arguments.getLong("barStartDate");
        ArrayList<Integer> currLineData = null;
        ArrayList<Integer> pastLineData = null;

        if (mIsLineChart) {
            currLineData = mPropertiesBundle.getIntegerArrayList("currentData");
        } else {
            currLineData = new ArrayList<Integer>();
        }
        if (mIsLineChart) {
            pastLineData = mPropertiesBundle.getIntegerArrayList("pastData");
        } else {
            pastLineData = new ArrayList<Integer>();
        }
        Calendar calendar = Calendar.getInstance();
        if (startTimeStamp != 0) {
            calendar.setTimeInMillis(startTimeStamp);
        }

        int startOffaet = calendar.get(Calendar.DAY_OF_WEEK);

        // Calendar numbers Sunday 1 and Monday 2, so the pad count is the weekday minus 2, with
        // Sunday counted as 8: a Wednesday start (4) gets 2 leading -1 entries, a Sunday start 6,
        // a Monday start none.
        if (startOffaet != 2) {
            for (int i = 0; i <
                    (calendar.get(Calendar.DAY_OF_WEEK) == 1 ? 8 : calendar.get(Calendar
                            .DAY_OF_WEEK)) - 2; i++) {
                // barData takes inserts at rising indexes and the line lists at index 0, but each
                // ends up with the same run of -1 entries at the front.
                barData.add(i, -1);
                currLineData.add(0, -1);
                pastLineData.add(0, -1);
            }
        }

        if (mIsLineChart) {
            mPropertiesBundle.putIntegerArrayList("currentData", currLineData);
            mPropertiesBundle.putIntegerArrayList("pastData", pastLineData);
        }
        ArrayList<Long> dates = new ArrayList<Long>();
        // With Monday as the first day of the week, setting the weekday to Monday moves back to
        // the Monday of the start date's week, e.g. six days back from a Sunday, matching the
        // padding above.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.DAY_OF_WEEK, 2);
        dates.add(0L);

        // Steps one day at a time until the weekday wraps back to Monday, so exactly seven
        // timestamps are added.
        while (true) {
            dates.add(calendar.getTimeInMillis());
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            if (calendar.get(Calendar.DAY_OF_WEEK) == 2) {
                break;
            }
        }
        dates.add(0L);
        return dates;
    }

    /**
     * Pads the lists so each value sits at its day-of-month slot. It returns five leading 0
     * entries, one timestamp per day of the start date's month, and a trailing 0.
     */
    private ArrayList<Long> setDays(View view, Bundle arguments, ArrayList<Integer> barData) {
        long startTimeStamp = arguments.getLong("barStartDate");
        ArrayList<Integer> currLineData = null;
        ArrayList<Integer> pastLineData = null;

        if (mIsLineChart) {
            currLineData = mPropertiesBundle.getIntegerArrayList("currentData");
        } else {
            currLineData = new ArrayList<Integer>();
        }
        if (mIsLineChart) {
            pastLineData = mPropertiesBundle.getIntegerArrayList("pastData");
        } else {
            pastLineData = new ArrayList<Integer>();
        }
        Calendar calendar = Calendar.getInstance();
        if (startTimeStamp != 0) {
            calendar.setTimeInMillis(startTimeStamp);
        }

        int startOffaet = calendar.get(Calendar.DAY_OF_MONTH);

        if (startOffaet != 1) {
            // Inserts one -1 for each day before the start day: a start on the 4th runs i = 0, 1,
            // 2, giving three entries.
            for (int i = 0; i <= (calendar.get(Calendar.DAY_OF_MONTH)) - 2; i++) {
                barData.add(i, -1);
                currLineData.add(0, -1);
                pastLineData.add(0, -1);
            }
        }

        if (mIsLineChart) {
            mPropertiesBundle.putIntegerArrayList("currentData", currLineData);
            mPropertiesBundle.putIntegerArrayList("pastData", pastLineData);
        }
        ArrayList<Long> dates = new ArrayList<Long>();
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        for (int i = 1; i <= 5; i++) {
            dates.add(0L);
        }

        // Adding by day of year crosses into the next month, and the loop stops on reaching that
        // month's 1st, so a 30-day month yields 30 timestamps.
        while (true) {
            dates.add(calendar.getTimeInMillis());
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            if (calendar.get(Calendar.DAY_OF_MONTH) == 1) {
                break;
            }
        }
        dates.add(0L);
        return dates;
    }

    /**
     * Builds comparison x values for the month before the start date, laid out like setDays: five
     * leading entries, each day of that month, then a trailing 0.
     */
    private ArrayList<Long> getPreviousMonthDays(Bundle arguments) {
        long startTimeStamp = arguments.getLong("barStartDate");

        Calendar calendar = Calendar.getInstance();
        if (startTimeStamp != 0) {
            calendar.setTimeInMillis(startTimeStamp);
        }

        ArrayList<Long> dates = new ArrayList<>();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, -1);
        // A separate copy walks backward from that 1st, so the five leading entries are the five
        // days before it, newest first.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(calendar.getTimeInMillis());

        for (int i = 1; i <= 5; i++) {
            cal.add(Calendar.DAY_OF_YEAR, -1);
            dates.add(cal.getTimeInMillis());
        }

        while (true) {
            dates.add(calendar.getTimeInMillis());
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            if (calendar.get(Calendar.DAY_OF_MONTH) == 1) {
                break;
            }
        }
        dates.add(0L);

        return dates;
    }

    /**
     * Pads the lists by the start date's zero-based month so index 0 corresponds to January: a
     * start in April (MONTH = 3) inserts three -1 entries at the front. The RMR lists are padded
     * only when present.
     */
    private ArrayList<Long> setMonths(View view, Bundle arguments, ArrayList<Integer> barData) {
        Calendar cal = Calendar.getInstance();

        if (arguments.getLong("barStartDate") != 0) {
            cal.setTimeInMillis(arguments.getLong("barStartDate"));
        }
        int month = cal.get(Calendar.MONTH);
        ArrayList<Integer> currLineData = null;
        ArrayList<Integer> pastLineData = null;

        if (mIsLineChart) {
            currLineData = mPropertiesBundle.getIntegerArrayList("currentData");
        } else {
            currLineData = new ArrayList<Integer>();
        }
        if (mIsLineChart) {
            pastLineData = mPropertiesBundle.getIntegerArrayList("pastData");
        } else {
            pastLineData = new ArrayList<Integer>();
        }
        ArrayList<Integer> rmrData = mPropertiesBundle
                .getIntegerArrayList("caloriesRMRData");
        ArrayList<Integer> pastRmrData = mPropertiesBundle
                .getIntegerArrayList("pastCaloriesRMRData");

        for (int i = month; i > 0; i--) {
            barData.add(0, -1);
            currLineData.add(0, -1);
            pastLineData.add(0, -1);
            if (rmrData != null) {
                rmrData.add(0, -1);
            }
            if (pastRmrData != null) {
                pastRmrData.add(0, -1);
            }
        }

        if (mIsLineChart) {
            mPropertiesBundle.putIntegerArrayList("currentData", currLineData);
            mPropertiesBundle.putIntegerArrayList("pastData", pastLineData);
        }
        // RMR data is written back even when null, while past RMR data is written back only when
        // present.
        mPropertiesBundle.putIntegerArrayList("caloriesRMRData", rmrData);
        if (pastRmrData != null) {
            mPropertiesBundle.putIntegerArrayList("pastCaloriesRMRData",
                    pastRmrData);
        }

        return MONTH_X_VALUES;
    }
}
