/*
 * Static helpers for the activity charts: number formatting for labels, rounding of axis values,
 * day labels for the week view, toolbar styling and Y-axis limit lines. generateLimitLines uses
 * axisValue to snap the goal, grid steps and axis top to round numbers, and labels them through
 * axisValueFormatter and MyValueFormatter. The label helpers expect a ViewFlipper with id
 * labelSwitcher whose child 0 is shown for the week view and child 1 for the month view.
 */
package com.motorola.omni.charts;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.motorola.omni.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ChartUtils {
    public static final String LOGTAG = ChartUtils.class.getSimpleName();

    /**
     * Formats number of minutes in form of x hr xx if number of minutes is greater than 999
     * else returns the number of minutes
     */
    public static CharSequence healthyMinVF(int minutes) {
        // Up to 999 minutes, returns plain digits. Above that, returns hours and remaining minutes
        // with a half-size "hr". Example: 1000 gives "16 hr 40".
        CharSequence finalText = minutes + "";
        if (minutes > 999) {
            SpannableString ss = new SpannableString("hr");
            ss.setSpan(new RelativeSizeSpan(0.5f), 0, 2, 0);
            finalText = TextUtils.concat(minutes / 60 + "", " ", ss, " ", minutes % 60 + "");
        }
        return finalText;
    }

    /**
     * Formats number of steps in form of thousands (K) if number of steps > 99,999 or
     * in form of millions if number of steps > 999,999 else returns the locale formatted steps.
     *
     * @param steps total number of steps
     *
     * @return formatted value
     */
    public static CharSequence formatSteps(int steps) {
        // Up to 99,999, steps keep locale grouping. Example: 123,456 becomes 123.456, rounded to
        // 123, giving "123 K". Math.round drops the fraction, so decimalFormat shows no decimals
        // here.
        CharSequence finalText = NumberFormat.getInstance().format(steps) + "";
        if (steps > 99999) {
            SpannableString ss = new SpannableString("K");
            ss.setSpan(new RelativeSizeSpan(0.5f), 0, 1, 0);
            float val = (float) Math.round(steps / (float) 1000);
            finalText = TextUtils.concat(decimalFormat(val), " ", ss);
        }
        // Checked after the thousands branch and overwrites its result. Example: 2,600,000 becomes
        // 2.6, rounded to 3, giving "3 million".
        if (steps > 999999) {
            SpannableString ss = new SpannableString("million");
            ss.setSpan(new RelativeSizeSpan(0.5f), 0, 7, 0);
            float val = (float) Math.round(steps / (float) 1000000);
            finalText = TextUtils.concat(decimalFormat(val), " ", ss);
        }
        return finalText;
    }

    /**
     * Formats input value to a single decimal if number contains fractional value else returns
     * number
     *
     * @param val Input value to be formatted
     *
     * @return formatted string
     */
    public static String decimalFormat(float val) {
        // At most one fractional digit, no grouping, symbols from the default locale. Example: 3.0
        // gives "3" and 1.5 gives "1.5".
        return new DecimalFormat("#.#").format(val);
    }

    /**
     * Rounds up to a step that grows with magnitude: whole units up to 99, tens up to 999,
     * hundreds up to 999,999, thousands above. Examples: 42.3 gives 43, 123 gives 130, 1234 gives
     * 1300, and 1,234,567 gives 1,235,000.
     */
    public static long axisValue(float val) {
        long axisVal = (long) Math.ceil(val);
        if (val > 999999.0f) {
            axisVal = (long) Math.ceil(val / 1000.0f) * 1000;
        } else {
            if (val > 999.0f) {
                axisVal = (long) Math.ceil(val / 100.0f) * 100;
            } else {
                if (val > 99.0f) {
                    axisVal = (long) Math.ceil(val / 10.0f) * 10;
                }
            }
        }
        return axisVal;
    }

    /**
     * Only switches the flipper's displayed child and returns the flipper; nothing is inflated.
     */
    public static ViewFlipper inflateXLabel(View rootView, int childViewIndex) {
        ViewFlipper viewFlipper = (ViewFlipper) rootView.findViewById(R.id.labelSwitcher);
        viewFlipper.setDisplayedChild(childViewIndex);
        return viewFlipper;
    }

    public static void setLabelsForMonthView(View rootView, long startDate) {
        long startTimeStamp = startDate;
        View v = inflateXLabel(rootView, 1);
        Context c = v.getContext();
        Calendar calendar = Calendar.getInstance();
        if (startTimeStamp != 0) {
            calendar.setTimeInMillis(startTimeStamp);
        }
    }

    /**
     * Fills seven labels, Monday through Sunday, for the week containing startDate; 0 means now.
     * Example: a Wednesday start labels the Monday two days earlier through the following Sunday.
     */
    public static void setLabelsForWeekView(View rootView, long startDate) {
        long startTimeStamp = startDate;
        View v = inflateXLabel(rootView, 0);
        Context c = v.getContext();
        Calendar calendar = Calendar.getInstance();

        if (startTimeStamp != 0) {
            calendar.setTimeInMillis(startTimeStamp);
        }

        ArrayList<TextView> dateViews = new ArrayList<>();
        dateViews.add((TextView) v.findViewById(R.id.mTV));
        dateViews.add((TextView) v.findViewById(R.id.tuTV));
        dateViews.add((TextView) v.findViewById(R.id.wTV));
        dateViews.add((TextView) v.findViewById(R.id.thTV));
        dateViews.add((TextView) v.findViewById(R.id.fTV));
        dateViews.add((TextView) v.findViewById(R.id.saTV));
        dateViews.add((TextView) v.findViewById(R.id.suTV));

        // Weeks start on Monday whatever the locale's first day, so a Sunday keeps its own week.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

        for (TextView tv : dateViews) {
            String dateFormat = DateUtils.formatDateTime(c, calendar.getTimeInMillis(),
                    DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE);
            String extraSChar = "";

            // Calendar.MONTH is zero-based, so this leading space is added for January through
            // October. The trailing space below is added for days 1 to 9.
            if (calendar.get(Calendar.MONTH) < 10) {
                extraSChar = " ";
            }
            tv.setText(extraSChar + dateFormat + ((calendar.get(Calendar.DAY_OF_MONTH) < 10)
                    ? " "
                    : ""));
            // Adding to DAY_OF_YEAR rolls over month and year ends, so a week that spans them
            // still gets consecutive dates.
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    /**
     * A non-positive timestamp falls back to the current time. The result is a numeric date with
     * an abbreviated weekday in the device locale's format.
     */
    public static String getDateValueFormat(long timestamp, Context c) {
        Calendar calendar = Calendar.getInstance();

        if (timestamp > 0) {
            calendar.setTimeInMillis(timestamp);
        }

        return DateUtils
                .formatDateTime(c, calendar.getTimeInMillis(), DateUtils.FORMAT_NUMERIC_DATE |
                        DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE |
                        DateUtils.FORMAT_SHOW_WEEKDAY);
    }

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    public static void setToolBar(Activity activity, int resIcon, int resString, int resColor) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        toolbar.setBackground(activity.getResources().getDrawable(resColor));
        toolbar.setTitle(resString);
        toolbar.setTitleTextColor(Color.WHITE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(5.0f);
        }
        activity.getActionBar();
    }

    /**
     * Generates limit lines on Y-axis based on required goal value
     *
     * @param chart   BarChartView ref
     * @param context context
     * @param goal    goal value
     * @param goalColor Color for goal drawable
     *
     * @return list of generated limit lines
     */
    public static ArrayList<LimitLine> generateLimitLines(BarLineChartBase chart,
            Context context, float goal, int goalColor) {
        // The axis top is three grid steps plus half a step, where a step is a third of the larger
        // of the rounded data maximum and the rounded goal. Example: a data maximum of 8000 and a
        // goal of 10000 give a top of 10000, a step of axisValue(3333.3) = 3400 and an axis
        // maximum of 11900. Major lines fall at 3400, 6800 and 10200, quarter lines lie between
        // them, and the goal line sits at 10000.
        ArrayList<LimitLine> limitLines = new ArrayList<>();
        float yMax = chart.getYMax();
        float goalAxis = ChartUtils.axisValue(goal);
        yMax = ChartUtils.axisValue(yMax);
        // When the goal is at or above the data, the goal sets the scale, so its line stays on the
        // chart.
        if (!(goalAxis < yMax)) {
            yMax = goalAxis;
        }
        // First Limit Line Value
        int increVal = (int) ChartUtils.axisValue(yMax / 3.0f);
        // Integer half of the step (6800 / 4 = 1700 for a step of 3400), used as headroom above
        // the third major line.
        int increValLess = (increVal * 2) / 4;
        float axis = (float)(increVal * 3) + increValLess;
        chart.getAxisLeft().setAxisMaxValue(axis);

        LimitLine goalll;
        LimitLine ll;
        LimitLine sll;
        int alpha;
        float maxval;
        float subVal;
        long pVal;
        long val;
        goalll = new LimitLine(goalAxis, axisValueFormatter(context, goalAxis));
        goalll.setLineColor(context.getResources().getColor(goalColor));
        goalll.setLineWidth(2.0f);
        goalll.setLabelPosition(LimitLine.LimitLabelPosition.POS_RIGHT);
        goalll.setTextColor(context.getResources().getColor(goalColor));
        goalll.setTextSize(12f);
        // Read back after setAxisMaxValue. The loop raises it only if a major line would exceed
        // it, and it is applied again after the loop.
        maxval = chart.getAxisLeft().getAxisMaxValue();
        val = increVal;
        pVal = 0;
        for (long i = 1; i <= 3; i++) {
            ll = new LimitLine(ChartUtils.axisValue(val), axisValueFormatter(context, ChartUtils
                    .axisValue(val)));
            ll.setLineWidth(0.5f);
            ll.setTextColor(context.getResources().getColor(R.color.xlinesLabel));
            ll.setLineColor(context.getResources().getColor(R.color.xlinesLabel));
            ll.setTextSize(12f);
            ll.setLabelPosition(LimitLine.LimitLabelPosition.POS_LEFT);

            // Add sub limit line
            float subIncreval = (ChartUtils.axisValue(val) - pVal) / 4.0f;

            for (subVal = pVal + subIncreval; subVal < increVal + pVal; subVal += subIncreval) {
                sll = new LimitLine(subVal, "");
                sll.setLineWidth(0.5f);
                alpha = (subVal == pVal + 2 * subIncreval) ? 153 : 102;
                int colorId = context.getResources().getColor(R.color.xLinesLight);
                int colorWithAlpha = Color.argb(alpha, Color.red(colorId), Color.green(colorId),
                                                    Color.blue(colorId));
                sll.setLineColor(colorWithAlpha);
                sll.setLabelPosition(LimitLine.LimitLabelPosition.POS_LEFT);
                limitLines.add(sll);
            }

            limitLines.add(ll);
            pVal = ChartUtils.axisValue(val);
            if (maxval < val) {
                maxval = (float)val;
            }
            val += increVal;
        }
        // A heavier baseline at zero. The goal line is added last.
        sll = new LimitLine(0.0f, "");
        sll.setLineWidth(1.0f);
        sll.setLineColor(context.getResources().getColor(R.color.xlinesLabel));
        limitLines.add(sll);
        limitLines.add(goalll);
        chart.getAxisLeft().setAxisMaxValue(maxval);
        return limitLines;
    }

    /**
     * Formats number in form of steps in thousands (K)is greater than 999 else returns value
     * as it is
     *
     * @param context context
     * @param val     input value
     *
     * @return formatted value of input value
     */
    public static String axisValueFormatter(Context context, float val) {
        // Truncates to int first, so 999.9 shows "999". Above 999, the value is divided by 1000,
        // formatted with grouping and one decimal, and the kilo label string is appended. Example:
        // 3400 gives "3.4" followed by that label.
        String formattedVal = ((int) val) + "";
        if ((int) val > 999) {
            formattedVal = ChartUtils.MyValueFormatter.getInstance().getFormattedValue(val / 1000)
                    + context.getResources().getString(R.string.kilo_label);
        }
        return formattedVal;
    }

    /**
     * Chart gesture callbacks. ChartPagerAdapter passes one listener to every page it creates.
     */
    public interface ChartGesturesListener {
        void onChartSwipeStarted();

        void onChartSwipeDrag(float distance);

        void onChartSwipeStopped();

        void onChartDoubleTapped();

        void onValueSelected();

        void onPinch();

        void onZoom();
    }

    /**
     * Formats with grouping and at most one decimal. Example: 1234.56 gives "1,234.6" in an
     * English locale. getInstance builds a new formatter on each call.
     */
    public static class MyValueFormatter implements ValueFormatter {

        private DecimalFormat mFormat;

        public static MyValueFormatter getInstance() {
            return new MyValueFormatter();
        }

        public MyValueFormatter() {
            mFormat = new DecimalFormat("#,##0.#");
        }

        @Override
        public String getFormattedValue(float value) {
            return mFormat.format(value);
        }
    }

}
