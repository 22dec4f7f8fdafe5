/*
 * Wraps an MPAndroidChart BarChart. The constructor reads view type, value format, bar color and
 * goal from a Bundle, then inValidateView calls createBarChart, which builds entries in
 * createDataSet, attaches them with setData and then sets up the axes, goal limit lines and a
 * tooltip marker. Bars sit in a fixed number of x slots (9, 16 or 41), with leading padding slots
 * and -1 placeholders where there is no data; value format 3 builds stacked calorie bars with RMR
 * segments instead. The same instance handles chart gestures and selection, forwarding them to a
 * ChartUtils.ChartGesturesListener and keeping the last highlight so that a later single tap can
 * restore it.
 */
package com.motorola.omni.charts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.motorola.omni.R;
import com.motorola.omni.common.CommonUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MyBarChart implements OnChartGestureListener, OnChartValueSelectedListener{

    public static final String LOGTAG = MyBarChart.class.getSimpleName();
    public String mChartLabel = null;
    public int mBarViewType;
    /**
     * Number of x slots in the chart (9, 16 or 41), set in inValidateView and used as the loop
     * bound when createDataSet builds entries.
     */
    private int mXRange;
    private Context mContext;
    private BarChart mBarChart;
    private ArrayList<Integer> mBarVals;
    private ArrayList<Long> mDates;
    private Typeface mTf;
    private int mBarColor = R.color.steps;
    /**
     * 1 makes the marker show a plural minutes label, 3 switches to stacked calorie bars with a
     * calorie tooltip, and any other value shows a plain formatted number.
     */
    private int mValueFormat = 2;
    private ChartUtils.ChartGesturesListener chartGesturesListener;
    /**
     * Last highlight passed to onValueSelected; onChartSingleTapped uses it to decide whether to
     * show the highlight again.
     */
    private Highlight mHighlight = null;
    private int mGoal;
    /**
     * Per-slot RMR calories, loaded from the bundle only in format 3; otherwise it stays an empty
     * list, so createDataSet takes the single-value path.
     */
    private ArrayList<Integer> mRMRCal;
    /**
     * Projected RMR calories used as the upper stack segment in format 3.
     */
    private int mProjectedRMR;

    public MyBarChart(Context context, ChartUtils.ChartGesturesListener cgListener, BarChart barChart,
                      ArrayList<Integer> steps, ArrayList<Long> dates, int wellnessGoal, Bundle propertiesBundle) {
        // Missing bundle keys fall back to view 9, format 2, orange bars, and the wellnessGoal
        // argument for the goal.
        mBarViewType = propertiesBundle.getInt("chartView",
                9);
        mValueFormat = propertiesBundle.getInt("barValueFormatType",
                2);
        mContext = context;
        mBarColor = propertiesBundle.getInt("dataColorRes",
                R.color.orange);
        mGoal = propertiesBundle.getInt("goal", wellnessGoal);
        mDates = dates;
        mBarVals = steps;
        mBarChart = barChart;
        // Initialised before inValidateView runs, because createDataSet reads mRMRCal while the
        // chart is being built.
        mRMRCal = new ArrayList<Integer>();
        if (mValueFormat == 3) {
            mRMRCal = propertiesBundle
                    .getIntegerArrayList("caloriesRMRData");
            mProjectedRMR = propertiesBundle.getInt("projectedRMR");
        }

        try {
            chartGesturesListener = cgListener;
        } catch (ClassCastException e) {
            throw new ClassCastException(chartGesturesListener.toString()
                    + " must implement MyBarChart.OnChartGestureListener");
        }

        // Runs last because building the chart reads every field assigned above.
        inValidateView();
    }

    // Builds the chart for the current view type
    private void inValidateView() {
        // A view type other than 9, 16 or 41 gets the 9-slot layout, but mBarViewType itself keeps
        // its value, so later checks against 9, 16 and 41 still see the original number.
        mXRange = mBarViewType;
        switch(mBarViewType){
        case 9:
            mXRange = 9;
            mBarChart = createBarChart(mBarChart, "EEE",
                    mXRange);
            break;
        case 16:
            mXRange = 16;
            mBarChart = createBarChart(mBarChart, "MMM", mXRange);
            break;
        case 41:
            mXRange = 41;
            mBarChart = createBarChart(mBarChart, "'Wk'W", mXRange);
            break;
        default:
            mXRange = 9;
            mBarChart = createBarChart(mBarChart, "EEE",
                    mXRange);
            break;
        }
    }

    private BarChart createBarChart (BarChart barChart, String timeFormat, int xRange){
        // Data is attached before any display settings are applied, so the visible range, axes and
        // marker below work on the new entries.
        BarData barData = createDataSet(mBarVals, mChartLabel);
        setData(barChart, barData);

        barChart.setDescription("");
        barChart.setOnChartValueSelectedListener(this);
        barChart.setVisibleXRange(xRange);
        barChart.setDrawValueAboveBar(false);
        barChart.animateX(1000);
        barChart.setPinchZoom(true);
        barChart.setLogEnabled(false);
        barChart.setScaleEnabled(true);
        barChart.setPinchZoom(true);
        barChart.setDrawHighlightArrow(false);
        barChart.setDrawBarShadow(false);
        barChart.setDrawGridBackground(true);
        barChart.setBackgroundResource(android.R.color.white);
        barChart.setGridBackgroundColor(mContext.getResources().getColor(R.color.chartBackground));
        barChart.setTouchEnabled(true);
        // Dragging across bars moves the highlight only in the 41-slot view.
        barChart.setHighlightPerDragEnabled(mBarViewType == 41);
        ValueFormatter formatter = ChartUtils.MyValueFormatter.getInstance();

        barChart.getLegend().setEnabled(false);

        setXAxis(barChart);
        setLeftAxis(barChart, formatter);
        setRightAxis(barChart, formatter);

        setMarkerView(barChart, formatter);
        barChart.setOnChartGestureListener(this);
        // mBarChart is the same chart passed in as barChart, so this resets any zoom on the chart
        // being set up.
        mBarChart.fitScreen();
        // A negative x index clears any highlight, so the chart opens with nothing selected.
        mBarChart.highlightValue(-1, 0);

        return barChart;
    }

    /**
     * Slot 0 is always a padding entry. Data begins at slot 5 in the 41-slot view, at slot 2 in
     * the 16-slot view, and at slot 1 otherwise. Slots with no data get -1. For example, 30 values
     * in the 41-slot view fill slots 5 to 34, and slots 35 to 40 get -1.
     */
    public BarData createDataSet(ArrayList<Integer> data, String label) {
        ArrayList<String> xVals = new ArrayList<String>();
        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();

        // A single value per bar is used unless the format is 3 and RMR data is present.
        if (mRMRCal.isEmpty() || mValueFormat != 3) {
            yVals1.add(new BarEntry(-1, 0));
            if (mBarViewType == 41) {
                for (int i = 1; i < 5; i++) {
                    yVals1.add(new BarEntry(-1, i));
                }
                for (int i = 5; i < mXRange; i++) {
                    int index1 = i - 5;
                    BarEntry barEntry;
                    if (index1 < data.size()) {
                        barEntry = new BarEntry(data.get(index1), i);
                    } else {
                        barEntry = new BarEntry(-1, i);
                    }
                    yVals1.add(barEntry);
                }
            } else if (mBarViewType == 16) {
                for (int i = 1; i < 2; i++) {
                    yVals1.add(new BarEntry(-1, i));
                }
                for (int i = 2; i < mXRange; i++) {
                    int index1 = i - 2;
                    BarEntry barEntry;
                    if (index1 < data.size()) {
                        barEntry = new BarEntry(data.get(index1), i);
                    } else {
                        barEntry = new BarEntry(-1, i);
                    }
                    yVals1.add(barEntry);
                }
            } else {
                for (int i = 1; i < mXRange; i++) {
                    BarEntry barEntry;
                    // With 9 slots, data.get(i - 1) fills slots 1 to 8, so a list of 5 values
                    // leaves slots 6 to 8 at -1.
                    if (i <= data.size()) {
                        barEntry = new BarEntry(data.get(i - 1), i);
                    } else {
                        barEntry = new BarEntry(-1, i);
                    }
                    yVals1.add(barEntry);
                }
            }
        } else {
            //for caloric chart
            if (mBarViewType == 9) {
                yVals1.add(new BarEntry(
                        new float[]{-1, -1, -1}, 0));
                for (int i = 1; i < mXRange; i++) {
                    long currentDate;
                    if (mDates.isEmpty()) {
                        currentDate = 0;
                    } else if (mDates.size() > i) {
                        // The date for slot i is read at index i, the same index the x labels use
                        // below.
                        currentDate = mDates.get(i);
                    } else {
                        currentDate = 0;
                    }
                    if (i <= data.size() && i <= mRMRCal.size() &&
                            (mRMRCal.get(i - 1) > 0)) {
                        float actualRMRValue = 0;
                        float projectedRMRValue = mProjectedRMR;
                        Calendar todayTime = Calendar.getInstance();
                        todayTime.set(Calendar.HOUR_OF_DAY, 0);
                        todayTime.set(Calendar.MINUTE, 0);
                        todayTime.set(Calendar.SECOND, 0);
                        todayTime.set(Calendar.MILLISECOND, 0);
                        Calendar currentDateTime = Calendar.getInstance();
                        // A missing date (0) leaves currentDateTime at the current time, so that
                        // slot is treated as today.
                        if (currentDate != 0) {
                            currentDateTime.setTimeInMillis(currentDate);
                        }
                        // For today, actualRMRValue is 1.3 times the RMR calories for the
                        // milliseconds left until tomorrow's midnight, and that amount is taken
                        // off the projected segment. At 18:00, for example, 21,600,000 ms is
                        // passed in. On other days the actual segment is 0 and the projected
                        // segment is the full mProjectedRMR.
                        if (currentDateTime.get(Calendar.YEAR) == todayTime.get(Calendar.YEAR) &&
                                currentDateTime.get(Calendar.DAY_OF_YEAR) == todayTime.get(
                                        Calendar.DAY_OF_YEAR)) {
                            // RMR calories for the rest of today
                            actualRMRValue = CommonUtils.getRmrCalories(mContext,
                                    (todayTime.getTimeInMillis() + 86400000L) -
                                            Calendar.getInstance().getTimeInMillis()) *
                                    1.3f;
                            projectedRMRValue =
                                    mProjectedRMR - actualRMRValue;
                        }
                        // An active-calorie value of 0 is stored as -1. The marker shows such a
                        // value as 0 again.
                        yVals1.add(new BarEntry(
                                new float[]{(data.get(i - 1) == 0) ? -1.0f :
                                        data.get(i - 1), actualRMRValue, projectedRMRValue
                                }, i));

                    } else {
                        yVals1.add(new BarEntry(
                                new float[]{-1, -1, -1}, i));
                    }
                }
            } else {
                // Non-daily calorie bars have two stacks, calories and an RMR segment, and use the
                // same slot offsets as the single-value path.
                yVals1.add(new BarEntry(new float[]{-1, -1}, 0));
                if (mBarViewType == 41) {
                    for (int i = 1; i < 5; i++) {
                        yVals1.add(new BarEntry(new float[]{-1,
                                -1}, i));
                    }
                    for (int i = 5; i < mXRange; i++) {
                        int calValue = 0;
                        if (i - 5 < data.size()) {
                            calValue = data.get(i - 5);
                        }
                        BarEntry barEntry;
                        // A -1 calorie value means no activity and produces a -1 placeholder bar.
                        if (calValue != -1 &&
                                i - 5 < data.size()) {
                            barEntry = new BarEntry(
                                    new float[]{calValue,
                                            mProjectedRMR},
                                    i);
                        } else {
                            // No activity
                            barEntry = new BarEntry(new float[]{-1,
                                    -1}, i);
                        }
                        yVals1.add(barEntry);
                    }
                } else if (mBarViewType == 16) {
                    for (int i = 1; i < 2; i++) {
                        yVals1.add(new BarEntry(new float[]{-1,
                                -1}, i));
                    }
                    for (int i = 2; i < mXRange; i++) {
                        int calValue = 0;
                        if (i - 2 < data.size()) {
                            calValue = data.get(i - 2);
                        }
                        int actualRMRValue = 0;
                        if (i - 2 < mRMRCal.size()) {
                            actualRMRValue = mRMRCal.get(i - 2);
                        }
                        int projectedRMRValue = calValue + actualRMRValue;
                        BarEntry barEntry;
                        if (i - 2 < data.size() &&
                                calValue != -1) {
                            // In the 16-slot view the second stack is that slot's mRMRCal value
                            // rather than mProjectedRMR.
                            barEntry = new BarEntry(new float[]{
                                    calValue, actualRMRValue}, i);
                        } else {
                            // No activity
                            barEntry = new BarEntry(new float[]{-1, -1}, i);
                        }
                        yVals1.add(barEntry);
                    }
                } else {
                    // Only view types other than 9, 16 and 41 reach this branch. Every slot that
                    // has data gets the constant mProjectedRMR as its second stack.
                    for (int i = 1; i < mXRange; i++) {
                        BarEntry barEntry;
                        if (i <= data.size()) {
                            barEntry = new BarEntry(new float[]{
                                    data.get(i - 1), mProjectedRMR
                            }, i);
                        } else {
                            // No activity
                            barEntry = new BarEntry(new float[]{-1, -1}, i);
                        }
                        yVals1.add(barEntry);
                    }
                }
            }
        }

        BarDataSet set = new BarDataSet(yVals1, label);
        // Bar spacing comes from a dimension resource.
        set.setBarSpacePercent(mContext.getResources().getDimension(R.dimen.bar_space));
        set.setDrawValues(false);
        // The colors are listed in the same order as the stack values built above, one per
        // segment.
        if (mValueFormat == 3) {
            if (mBarViewType == 9) {
                set.setStackLabels(new String[]{"calories", "RMR", "projectedRMR"});
                set.setColors(new int[]{mContext.getResources().getColor(R.color.activeCalories
                        ), mContext.getResources().getColor(R.color.actualRMR), mContext
                        .getResources()
                        .getColor(R.color.calories)});
            } else {
                set.setStackLabels(new String[]{"calories", "projectedRMR"});
                set.setColors(new int[]{mContext.getResources().getColor(R.color.activeCalories
                        ), mContext
                        .getResources()
                        .getColor(R.color.calories)});
            }
        } else {
            set.setColor(mContext.getResources().getColor(mBarColor));
        }
        set.setHighLightColor(mContext.getResources().getColor(R.color.highlight));
        set.setHighLightAlpha(255);

        // Slot i is labelled with the date at mDates index i. The slot at index mDates.size() gets
        // the label for 0L, and any later slot gets an empty label. With 3 dates, for example,
        // slots 0 to 2 get dates, slot 3 gets the 0L label, and slots 4 and up are blank.
        for (int i = 0; i < yVals1.size(); i++) {
            if(i <= mDates.size()){
                xVals.add(i, ChartUtils.getDateValueFormat((mDates.size() > i) ?
                        mDates.get(i) : 0L, mContext));
            }else{
                xVals.add(i, "");
            }
        }

        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(set);
        BarData barData = new BarData(xVals, dataSets);
        barData.setValueTextSize(8f);
        barData.setValueTypeface(mTf);
        return barData;
    }

    public void setData(BarChart barChart, BarData barData) {
        barChart.setData(barData);
        // invalidate makes the chart redraw with the new data.
        barChart.invalidate();
    }

    /**
     * X labels are hidden, so the date of a bar appears only in the marker's date TextView. The
     * second setPosition call replaces the first.
     */
    private void setXAxis(BarChart barChart){
        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(false);

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);
        xAxis.setTextSize(0f);
        xAxis.setTextColor(Color.BLUE);
    }

    private void setLeftAxis(BarChart barChart, ValueFormatter valueFormatter){
        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setDrawLabels(false);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawTopYLabelEntry(false);
        // Leaves 25 percent of the axis range empty above the tallest bar.
        leftAxis.setSpaceTop(25f);

        // Goal limit lines come from ChartUtils using mGoal and the bar color, and are drawn
        // behind the bars.
        leftAxis.setDrawLimitLinesBehindData(true);
        ArrayList<LimitLine> limit =
                ChartUtils.generateLimitLines(barChart, mContext,
                        mGoal, mBarColor);
        for (LimitLine l :limit)
            leftAxis.addLimitLine(l);
    }

    private void setRightAxis(BarChart barchart, ValueFormatter valueFormatter){
        YAxis rightAxis = barchart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawLabels(false);

        rightAxis.setSpaceTop(25f);
    }

    private void setMarkerView(BarChart barChart, ValueFormatter valueFormatter) {
        // The 41-slot view uses the larger tooltip layout.
        barChart.setMarkerView(
                new MarkerView (mContext, (mBarViewType == 41) ?
                        R.layout.large_tooltip_layout : R.layout.reg_tooltip_layout) {
            // These initialisers run after the MarkerView constructor has inflated the layout, so
            // findViewById can find the views. dateContentTV is checked for null before use.
            private TextView markerContent = (TextView) findViewById(R.id.MarkerContent);
            private TextView dateContentTV = (TextView) findViewById(R.id.dateContentTV);
            private TextView markerContentCals = (TextView) findViewById(
                    R.id.MarkerContent_cals);

            @Override
            public void refreshContent(Entry e, int dataSetIndex) {
                // Values of 999 or less are padded with two tabs on each side of the number.
                String autoJustify = "";
                if (e.getVal() > 999) {
                    autoJustify = "";
                } else {
                    autoJustify = "\t\t";
                }
                // For stacked entries, getVal returns the sum of the stacks. In the daily view the
                // active value is the first stack; in other views it is the sum minus the second
                // stack, which is also the first stack. For example, stacks [500, 1600] show 500
                // active calories.
                if (mValueFormat == 3 && ((BarEntry) e).getVals() != null) {
                    markerContentCals.setVisibility(View.VISIBLE);
                    BarEntry barEntry = (BarEntry) e;
                    float[] yValues = barEntry.getVals();
                    float val = 0;
                    if (mBarViewType == 9) {
                        // The first stack holds the active calories; 0 is stored as -1 and
                        // shown as 0.
                        val = (yValues[0] == -1.0f) ? 0 : yValues[0];
                    } else {
                        val = e.getVal() - yValues[1];
                    }
                    String calStr = mContext.getString(R.string.graph_active_cals,
                            NumberFormat.getInstance().format((int) val) + autoJustify);
                    markerContentCals.setText(calStr);
                }

                if (dateContentTV != null) {
                    dateContentTV.setText(
                            mBarChart.getXValue(e.getXIndex()));
                }
                if (mValueFormat == 1) {
                    int value = (int) e.getVal();
                    markerContent.setText(mContext.getResources().getQuantityString(
                            R.plurals.min_label, value, value));
                } else if (mValueFormat == 3 && ((BarEntry) e).getVals() != null) {
                    BarEntry barEntry = (BarEntry) e;
                    float[] yValues = barEntry.getVals();
                    float val = 0;
                    if (mBarViewType == 9) {
                        // The daily total leaves out the burned-RMR stack. For example, stacks
                        // [300, 200, 1400] sum to 1900 and show 1700. Other views show the full
                        // sum.
                        val = e.getVal() - yValues[1];
                    } else {
                        val = e.getVal();
                    }
                    String calStr = mContext.getString(R.string.graph_total_cals,
                            NumberFormat.getInstance().format((int) val));
                    markerContent.setText(calStr);
                } else {
                    markerContent
                            .setText(
                                    autoJustify + NumberFormat.getInstance().format((int) e
                                            .getVal()) + autoJustify);
                }
            }

            @Override
            public int getXOffset() {
                // Shifts the marker left by half its width so it is centred on the touched bar.
                return -(getWidth() / 2);
            }

            @Override
            public int getYOffset() {
                // Moves the marker up by some fraction of its height. With a height of 140, the
                // full height gives 140, 21/20 gives 147, and 6/7 gives 120.
                int yOffset;
                if (mBarViewType == 41) {
                    yOffset = getHeight();
                } else if (mBarViewType == 16 &&
                        mValueFormat == 1) {
                        yOffset = getHeight() * 21 / 20;
                } else {
                    yOffset = getHeight() * 6 / 7;
                }
                return -yOffset;
            }
        });
    }

    /**************************Listeners************************************************/
    @Override
    public void onChartLongPressed(MotionEvent me) {

    }

    /**
     * Double taps are only passed on; the chart itself is not changed here.
     */
    @Override
    public void onChartDoubleTapped(MotionEvent e) {
        chartGesturesListener.onChartDoubleTapped();
    }

    /**
     * onValueSelected clears the visible highlight. A later tap at or below the top of the stored
     * bar, measured in left-axis units, shows that highlight again. A tap above the bar leaves
     * nothing highlighted.
     */
    @Override
    public void onChartSingleTapped(MotionEvent me) {
        if (mHighlight != null) {
            float yVal = mBarChart.getData()
                    .getDataSetByIndex(mHighlight.getDataSetIndex()).getYValForXIndex(
                            mHighlight.getXIndex());
            float yTouch = mBarChart.getYValueByTouchPoint(me.getX(), me
                    .getY(), YAxis.AxisDependency.LEFT);
            if (yVal >= yTouch) {
                mBarChart.highlightValue(
                        mHighlight.getXIndex(),
                        mHighlight.getDataSetIndex());
            }
        }
    }

    /**
     * Swipe started and swipe stopped surround the handling. A fling counts only if it is mostly
     * horizontal and both its distance and its x velocity exceed 100. For example, diffX -250,
     * diffY 40 and velocityX -900 send onChartSwipeDrag(-250). Exceptions are logged so that
     * onChartSwipeStopped still runs.
     */
    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX,
                             float velocityY) {
        chartGesturesListener.onChartSwipeStarted();
        try {
            float diffY = me2.getY() - me1.getY();
            float diffX = me2.getX() - me1.getX();

            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > 100f
                        && Math.abs(velocityX) > 100f) {
                    if (diffX > 0) {
                        chartGesturesListener.onChartSwipeDrag(diffX);
                    } else {
                        chartGesturesListener.onChartSwipeDrag(diffX);
                    }
                }
            }
        } catch (Exception e) {
           Log.e(LOGTAG, "Error handling chart fling", e);
        }
        chartGesturesListener.onChartSwipeStopped();
    }

    /**
     * fitScreen undoes the scale, so a pinch never zooms the chart and only reports its direction.
     * If either factor is above 1, onZoom is called; if either is below 1, onPinch is called; if
     * both are exactly 1, neither is called.
     */
    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
        mBarChart.fitScreen();
        if (scaleY > 1f || scaleX > 1f) {
            chartGesturesListener.onZoom();
        } else if (scaleY < 1f || scaleX < 1f) {
            chartGesturesListener.onPinch();
        }
    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {

    }

    /**
     * The library's own highlight is cleared at once and the highlight is kept for
     * onChartSingleTapped.
     */
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight highlight) {
        mHighlight = highlight;
        mBarChart.highlightValue(-1, 0);
        chartGesturesListener.onValueSelected();
    }

    /**
     * Clears the highlight; mHighlight keeps the last selection.
     */
    @Override
    public void onNothingSelected() {
        mBarChart.highlightValue(-1, 0);
    }
}
