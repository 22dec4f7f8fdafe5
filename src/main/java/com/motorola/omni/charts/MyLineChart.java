/*
 * Builds and configures a line chart that compares a current series with a past series, both read
 * from a Bundle of integer lists. The constructor pulls the values, view type, value format, color
 * and goal from the arguments. inValidateView then sets the x range from the view type, and
 * setLineChart fills the data, styles the chart and axes, and attaches a tooltip marker.
 * createData shifts the values right by an offset that depends on the view, so empty slots frame
 * the points, and adds a calorie baseline or per-day RMR for calorie charts. The class also
 * handles the chart's own gestures and selections, recoloring the tapped point and forwarding
 * zoom, pinch and selection events to the activity's listener.
 */
package com.motorola.omni.charts;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.motorola.omni.R;
import com.motorola.omni.common.CommonUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;

/**
 * This class has all the logic to generate LineChart.
 */
public class MyLineChart implements OnChartGestureListener, OnChartValueSelectedListener {
    /**
     * Line Chart object.
     */
    private LineChart mLineChart;

    /**
     * Data for the chart.
     */
    private ArrayList<Integer> mPastVals;
    /**
     * Current-period values; createData skips negative items, so a negative value leaves a gap in
     * the line at that slot.
     */
    private ArrayList<Integer> mCurrentVals;
    /**
     * Per-day RMR calories for the current series, added to each value in the view-16 and calorie
     * weekly layouts; may be null.
     */
    private ArrayList<Integer> mRMRCal;
    /**
     * Per-day RMR for the past series; only calorie charts fill it from the bundle.
     */
    private ArrayList<Integer> mPastRMRCal;
    /**
     * Dates for the current series, read by the marker at the entry's x slot rather than at the
     * value-list index.
     */
    private ArrayList<Long> mDates;
    /**
     * Dates for the past series, indexed the same way as mDates.
     */
    private ArrayList<Long> mPMonthDates;
    /**
     * Set only when the value format is 3; it turns on the RMR baseline and the RMR-gated points
     * in createData.
     */
    private boolean isCalories = false;

    /**
     * Chart View type.
     */
    private int mViewType = 9;
    /**
     * Range for X - axis.
     */
    private int mXRange;

    /**
     * Gesture listener in the Activity.
     */
    private ChartUtils.ChartGesturesListener mChartGesturesListener;

    /**
     * variable holding icon color chart info.
     */
    private int mColor;

    /**
     * variable holding the goal value.
     */
    private int mGoal;

    /**
     * Context of Activity.
     */
    private final Context mContext;

    /**
     * Chart value format int.
     */
    private final int mValueFormat;
    /**
     * Default constructor.
     *
     * @param context context.
     * @param lineChart LineChart Object.
     * @param args Arguments.
     * @param lcgListener Gesture Listener.
     * @param dates Dates of the current data.
     * @param pMonthDates Dates of the past data.
     */
    public MyLineChart(Context context, LineChart lineChart, Bundle args, ChartUtils.ChartGesturesListener lcgListener,
                   ArrayList<Long> dates,ArrayList<Long> pMonthDates) {
        mLineChart = lineChart;
        mContext = context;
        mDates = dates;
        mPMonthDates = pMonthDates;

        // The view type doubles as the number of x slots. createData treats 41 as the month
        // layout, 16 as the RMR-summed layout, and any other value, including the default 9, as
        // the one-slot-padded layout.
        mViewType = args.getInt("chartView", 9);

        // Format 3 marks a calorie chart and format 1 makes the marker show plural minutes; any
        // other format shows a plain formatted number.
        mValueFormat = args.getInt("valueFormat", 2);
        if (mValueFormat == 3) {
            isCalories = true;
        }

        // No null check follows, and createData calls size() on both lists, so the bundle must
        // carry currentData and pastData.
        mCurrentVals = args.getIntegerArrayList("currentData");
        mPastVals = args.getIntegerArrayList("pastData");
        // Starts as an empty list so that a non-calorie chart still has a non-null past RMR list.
        // Only format 3 replaces it, and Bundle returns null when the key is absent.
        mPastRMRCal = new ArrayList<Integer>();
        mRMRCal = args.getIntegerArrayList("caloriesRMRData");
        if (mValueFormat == 3) {
            mPastRMRCal = args.getIntegerArrayList("pastCaloriesRMRData");
        }
        // This is a color resource id, not a color value, so createLineDataSet resolves it with
        // getColor.
        mColor = args.getInt("dataColorRes", R.color.orange);
        mGoal = args.getInt("goal", 0);

        try {
            mChartGesturesListener = lcgListener;
        } catch (ClassCastException e) {
            throw new ClassCastException(mChartGesturesListener.toString()
                    + " must implement MyBarChart.OnChartGestureListener");
        }

        // The chart is built at once, so the LineChart and every list must be ready before
        // construction.
        inValidateView();
    }

    /**
     * To invalidate view.
     */
    public void inValidateView() {
        // The visible range equals the view type, so the number of slots built in createData
        // matches the visible window.
        mXRange = mViewType;

        setLineChart();
    }

    /**
     * To set up the chart.
     */
    private void setLineChart() {
        // Chart Config.
        mLineChart.setData(createData());
        mLineChart.notifyDataSetChanged();
        mLineChart.invalidate();
        mLineChart.setDescription("");
        mLineChart.setVisibleXRange(mXRange);
        mLineChart.animateX(1000);
        mLineChart.setPinchZoom(false);
        mLineChart.setScaleEnabled(true);
        mLineChart.setPinchZoom(true);
        mLineChart.setDrawGridBackground(true);
        mLineChart.setLogEnabled(false);
        mLineChart.setDrawBorders(false);
        mLineChart.setBackgroundResource(android.R.color.white);
        mLineChart.setGridBackgroundColor(mContext.getResources().getColor(R.color.chartBackground));
        // With drag highlighting off, a point is selected only by tapping, which reaches
        // onValueSelected.
        mLineChart.setHighlightPerDragEnabled(false);
        mLineChart.getLegend().setEnabled(false);
        mLineChart.setDoubleTapToZoomEnabled(false);
        // This object receives both value selections and gestures; those callbacks recolor points
        // and forward events to mChartGesturesListener.
        mLineChart.setOnChartValueSelectedListener(this);
        mLineChart.setOnChartGestureListener(this);
        mLineChart.setTouchEnabled(true);

        // call axis methods
        setXAxis();
        setRightAxis();
        setLeftAxis();
        setMarkerView();
        // fit the view to the data
        mLineChart.fitScreen();
        // Unhighlight all values
        mLineChart.highlightValue(-1, 0);
    }

    /**
     * This method creates reqd Entry.
     * @return returns data for chart.
     */
    private LineData createData() {
        // One empty label per slot sets how many x positions exist. The loops below stop at
        // mXRange - 2, so the last slot always stays empty.
        ArrayList<String> xVals = new ArrayList<String>();
        ArrayList<Entry> currentValues = new ArrayList<>();
        ArrayList<Entry> pastValues = new ArrayList<>();
        ArrayList<LineDataSet> dataSets = new ArrayList<>();
        // A baseline added to every plotted value in the month and default layouts; it stays 0
        // unless the chart shows calories.
        float val = 0.0f;

        for (int i = 0; i < mXRange; i++) {
            // x labels are left empty
            xVals.add("");
        }

        // if it is a calories chart
        if (isCalories) {
            // val should be sum of RMR & Total Calories.
            val = (int)(1.3F * CommonUtils.getDailyRmrCalories(mContext));
        }
        // Example: with a daily RMR of 1500, val is 1950, and for view 16 it becomes 56550.
        if (mViewType == 16) {
            val *= 29.0F;
        }

        // for Month
        if (mViewType == 41) {
            // Leave empty slots before the first and after the last value
            for (int i = 5, j = 0; i < mXRange - 1; i++, j++) {
                // With mXRange 41, x runs from 5 to 39, so list items 0 to 34 are plotted and any
                // later items are dropped.
                if ((j < mPastVals.size()) && (mPastVals.get(j) >= 0)) {
                    float pastMVal = mPastVals.get(j) + val;
                    // The entry's data flag, false for past and true for current, is what the
                    // marker reads to choose the date list.
                    pastValues.add(new Entry(pastMVal, i, false));
                }
                if ((j < mCurrentVals.size()) && (mCurrentVals.get(j) >= 0)) {
                    float currentMVal = mCurrentVals.get(j) + val;
                    currentValues.add(new Entry(currentMVal, i, true));
                }
            }
        } else if (mViewType == 16) {
            // Leave empty slots before the first and after the last value
            for (int i = 2, j = 0; i < mXRange - 1; i++, j++) {
                // With mXRange 16, x runs from 2 to 14 for items 0 to 12. Each value is summed
                // with that day's RMR, or with 0 when the RMR list is null or too short.
                if ((j < mPastVals.size()) && (mPastVals.get(j) >= 0)) {
                    int pastMRmr = 0;
                    if ((mPastRMRCal != null) && (j < mPastRMRCal.size())) {
                        pastMRmr = mPastRMRCal.get(j);
                    }
                    int pastMVal = (mPastVals.get(j) + pastMRmr);
                    pastValues.add(new Entry(pastMVal, i, false));
                }
                if ((j < mCurrentVals.size()) && (mCurrentVals.get(j) >= 0)) {
                    int currentMRmr = 0;
                    if ((mRMRCal !=  null) && (j < mRMRCal.size())) {
                        currentMRmr = mRMRCal.get(j);
                    }
                    int currentMVal = (mCurrentVals.get(j) + currentMRmr);
                    currentValues.add(new Entry(currentMVal, i, true));
                }
            }
        } else {
            // Leave one empty slot before the first and after the last value
            for (int i = 1, j = 0; i < mXRange - 1; i++, j++) {
                // With the default mXRange of 9, x runs from 1 to 7 for items 0 to 6, leaving x 0
                // and x 8 empty.
                if ((j < mPastVals.size()) && (mPastVals.get(j) >= 0)) {
                    float pastWVal = mPastVals.get(j) + val;
                    // For a weekly calorie chart, a past point is drawn only when that day's RMR
                    // value is above 0. When an RMR entry exists, the value becomes the stored
                    // value plus that RMR, replacing val.
                    if (isCalories) {
                        int pastRmr = 0;
                        if ((mPastRMRCal !=  null) && (j < mPastRMRCal.size())) {
                            pastRmr = mPastRMRCal.get(j);
                            pastWVal = mPastVals.get(j) + pastRmr;
                        }
                        if (pastRmr > 0) {
                            pastValues.add(new Entry(pastWVal, i, false));
                        }
                    } else {
                        pastValues.add(new Entry(pastWVal, i, false));
                    }
                }
                if ((j < mCurrentVals.size()) && (mCurrentVals.get(j) >= 0)) {
                    float currentWVal = mCurrentVals.get(j) + val;
                    // The current series follows the same RMR gate as the past one. Example: a
                    // value of 400 with an RMR of 1500 plots at 1900, while an RMR of 0 drops the
                    // point.
                    if (isCalories) {
                       int currentRmr = 0;
                        if ((mRMRCal !=  null) && (j < mRMRCal.size())) {
                            currentRmr = mRMRCal.get(j);
                            currentWVal = mCurrentVals.get(j) + currentRmr;
                        }
                        if (currentRmr > 0) {
                            currentValues.add(new Entry(currentWVal, i, true));
                        }
                    } else {
                        currentValues.add(new Entry(currentWVal, i, true));
                    }
                }
            }
        }

        // pastData is drawn below currentData

        // set Past data color
        dataSets.add(createLineDataSet(pastValues, false));

        // set Current data color
        dataSets.add(createLineDataSet(currentValues, true));

        // Index 0 is the past set and index 1 the current set; the dataSetIndex received in
        // onValueSelected refers to this order.
        LineData data = new LineData(xVals, dataSets);
        // Per-point value labels are off, so values appear only in the marker popup.
        data.setDrawValues(false);
        return data;
    }

    /**
     * To create and set up data set.
     * @param vals Entries.
     * @param isCurrent To check is past data or Current data entry.
     * @return LineDataSet.
     */
    private LineDataSet createLineDataSet(ArrayList<Entry> vals, Boolean isCurrent) {
        String tag;
        if (isCurrent) {
            tag = "currentData";
        } else {
            tag  = "pastData";
        }
        LineDataSet dataSet = new LineDataSet(vals, tag);
        dataSet.disableDashedLine();
        dataSet.setLineWidth(mContext.getResources().getDimension(R.dimen.line_width));
        if (mViewType == 41) {
            // Month view uses its own circle size, because it packs 35 points into the window.
            dataSet.setCircleSize(mContext.getResources().getDimension(R.dimen.month_circle_size));
        } else {
            dataSet.setCircleSize(mContext.getResources().getDimension(R.dimen.circle_size));
        }
        // A transparent highlight color hides the selection crosshair; selection is instead shown
        // by the circle recoloring in onValueSelected.
        dataSet.setHighLightColor(mContext.getResources().getColor(android.R.color.transparent));
        if (isCurrent) {
            dataSet.setCircleColor(mContext.getResources().getColor(mColor));
            dataSet.setColor(mContext.getResources().getColor(mColor));
        } else {
            dataSet.setCircleColor(mContext.getResources().getColor(R.color.past_line));
            dataSet.setColor(mContext.getResources().getColor(R.color.past_line));
        }
        dataSet.setDrawCircleHole(true);
        return dataSet;
    }

    /**
     * To configure Left axis.
     */
    private void setLeftAxis() {
        YAxis leftAxis = mLineChart.getAxisLeft();
        leftAxis.setDrawLabels(false);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        leftAxis.setDrawTopYLabelEntry(false);
        // Leaves 25 percent headroom above the highest value.
        leftAxis.setSpaceTop(25.0F);
        leftAxis.setDrawLimitLinesBehindData(true);
        // The goal lines come from ChartUtils, built from mGoal and mColor, and are drawn behind
        // the data because of the setting just above.
        ArrayList<LimitLine> limitLines = ChartUtils.generateLimitLines(mLineChart, mContext, mGoal, mColor);
        for (LimitLine l : limitLines) {
            leftAxis.addLimitLine(l);
        }
    }

    /**
     * To configure the right axis.
     */
    private void setRightAxis() {
        YAxis rightAxis = mLineChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawLabels(false);
        // Matches the left axis headroom.
        rightAxis.setSpaceTop(25.0F);
    }

    /**
     * To configure the x - axis.
     */
    private void setXAxis() {
        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(false);
        xAxis.setSpaceBetweenLabels(0);
        // A color of 0 is fully transparent, so x labels stay invisible even if drawing is later
        // turned on.
        xAxis.setTextColor(0);
    }

    /**
     * To configure marker view popup.
     */
    private void setMarkerView() {
        // Month view uses the larger tooltip layout.
        int layout = (mViewType == 41) ? R.layout.large_tooltip_layout : R.layout.reg_tooltip_layout;
        mLineChart.setMarkerView(new MarkerView(mContext, layout) {
            // Both views are looked up in the inflated layout. dateContentTV is null-checked
            // below, but markerContent is used without a check, so every layout must contain it.
            private TextView markerContent = (TextView) findViewById(R.id.MarkerContent);
            private TextView dateContentTV = (TextView) findViewById(R.id.dateContentTV);

            @Override
            public void refreshContent(Entry entry, int i) {
                // The flag stored in createData selects the current or past date list.
                Boolean isCurrentMonth = (Boolean)entry.getData();
                if (dateContentTV != null) {
                    if (isCurrentMonth) {
                        // The lookup uses the entry's x slot, which includes the leading offset of
                        // 1, 2 or 5, so each date list must be aligned to x positions.
                        Long date = mDates.get(entry.getXIndex());
                        dateContentTV.setText(
                                ChartUtils.getDateValueFormat(date, mContext));
                    } else {
                        Long date = mPMonthDates.get(entry.getXIndex());
                        dateContentTV.setText(
                                ChartUtils.getDateValueFormat(date, mContext));
                    }
                }
                String s = "";
                // show minutes with a plural label
                if (mValueFormat == 1) {
                    // Minutes are truncated to int and passed both as the plural quantity and as
                    // the format argument.
                    int mins = (int) entry.getVal();
                    markerContent.setText(
                            mContext.getResources()
                                    .getQuantityString(R.plurals.min_label,
                                            mins, mins));
                } else {
                    // pad shorter values
                    if (!(entry.getVal() > 999.0f)) {
                        // Tabs pad values up to 999 on both sides; larger values are shown without
                        // padding.
                        s = "\t\t\t";
                    }
                    // The value is truncated before formatting, so 1234.7 shows as 1,234 in an
                    // English locale.
                    markerContent.setText(s + NumberFormat.getInstance().format((int) entry.getVal()) + s);
                }
            }

            @Override
            public int getXOffset() {
                // This will center the marker-view horizontally
                return - (getWidth() / 2);
            }

            @Override
            public int getYOffset() {
                // This places the marker-view above the entry
                final float Y_OFFSET = MyLineChart.this.mViewType == 41 ?
                        (getHeight() * 21 / 20) : getHeight();
                // Integer math on the height: a 40 px marker sits 42 px above the point in month
                // view, and 40 px above it otherwise.
                return (int) -Y_OFFSET;
            }
        });
    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
        // fit the view to currentValues.
        mLineChart.fitScreen();
        // fitScreen has just reset any zoom, so the chart never stays scaled and only the
        // direction is reported. Zoom is checked first, so growing on one axis while shrinking on
        // the other counts as zoom, and a scale of exactly 1 on both axes reports nothing.
        if (scaleY > 1.0 || scaleX > 1.0) {
            mChartGesturesListener.onZoom();
        } else if (scaleY < 1.0 || scaleX < 1.0) {
            mChartGesturesListener.onPinch();
        }
    }

    // Do nothing
    @Override
    public void onChartLongPressed(MotionEvent me) { }
    @Override
    public void onChartDoubleTapped(MotionEvent me) { }
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        // reset circle colors to each data set's color
        for (LineDataSet lds : mLineChart.getLineData().getDataSets()) {
            // Clears any previous highlight on both sets before the new one is marked.
            lds.setCircleColor(lds.getColor());
        }
        // Now set highlight color to particular data set
        LineDataSet dataSet =  mLineChart.getLineData().getDataSetByIndex(dataSetIndex);
        // One copy of the line color per entry is built, then the highlight color is inserted at
        // the selected entry's position, giving entryCount + 1 colors. Example: with 7 entries and
        // position 2 selected, colors 0 and 1 are the base color, 2 is the highlight, and 3 to 7
        // are the base color.
        ArrayList<Integer> circleColors = new ArrayList<>(Collections.nCopies(dataSet.getEntryCount(),
                dataSet.getColor()));

        if (dataSet.getIndexInEntries(e.getXIndex()) < circleColors.size()) {
            circleColors.add(dataSet.getIndexInEntries(e.getXIndex()),
                    mContext.getResources().getColor(R.color.highlight));
        } else {
            // If the position is not below the list size, the highlight is appended at the end
            // instead.
            circleColors.add(mContext.getResources().getColor(R.color.highlight));
        }
        dataSet.setCircleColors(circleColors);

        // Redraws so the new circle colors show, then tells the activity that a value was
        // selected.
        mLineChart.invalidate();
        mChartGesturesListener.onValueSelected();
    }

    /**
     * Taps are handled through onValueSelected and onNothingSelected, so a bare tap needs no work
     * here.
     */
    @Override
    public void onChartSingleTapped(MotionEvent me) {
    }

    @Override
    public void onNothingSelected() {
        // reset circle colors to each data set's color
        for (LineDataSet lds : mLineChart.getLineData().getDataSets()) {
            // Undoes the per-entry color list from onValueSelected by giving each set its single
            // line color again.
            lds.setDrawCircleHole(true);
            lds.setCircleColor(lds.getColor());
        }
    }

    /**
     * Flings are ignored and are not forwarded to the gesture listener.
     */
    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX,
                             float velocityY) {
    }

    /**
     * Drags are ignored; translation is not reported to the activity.
     */
    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {
    }

}
