/*
 * Draws a workout as three overlaid smooth curves (pace, calories and heart rate) on one line
 * chart, with one curve emphasised by a metric code. Callers set the data with setGraphData,
 * configure the chart once with initGraph, then call plotGraph(metric) for each view. plotGraph
 * rebuilds the shared dataset list through addToDatasets and sizes the left axis with setYAxis.
 * That axis gets labelled horizontal lines from generateLimitLines, and plotGraph may add a
 * vertical goal line. The anonymous marker view reads the same graph data to fill a tooltip, so it
 * assumes setGraphData has already been called.
 */
package com.motorola.omni.charts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.motorola.omni.R;
import com.motorola.omni.Utils;
import com.motorola.omni.fitness.HRZoneClassifier;

import java.util.ArrayList;

public class WorkoutChart extends LineChart {

    private static final String LOGTAG = WorkoutChart.class.getSimpleName();
    /**
     * Datasets for the next setData call. plotGraph clears this list and refills it in the order
     * pace, calories, heart rate, so the heart-rate curve is added last.
     */
    private ArrayList<LineDataSet> mLineDataSets = new ArrayList<LineDataSet>();

    /**
     * Stays null until setGraphData is called; plotGraph does nothing while it is null.
     */
    private WorkoutGraphHelper.WorkoutGraphData mGraphData;

    public WorkoutChart(Context context) {
        super(context);
    }

    public WorkoutGraphHelper.WorkoutGraphData getGraphData() {
        return mGraphData;
    }

    public void setGraphData(WorkoutGraphHelper.WorkoutGraphData graphData) {
        mGraphData = graphData;
    }

    /**
     * Turns on touch and drag so the tooltip can follow a finger, while zooming and scaling stay
     * off. It also hides the legend and grid, and attaches the tooltip marker. It relies on
     * mMarkerView, which is built by a field initializer before any constructor body runs.
     */
    public void initGraph() {
        // no description text
        setDescription("");
        // This text is shown until plotGraph supplies data through setData.
        setNoDataTextDescription(getResources().getString(R.string.loading_graph));

        setHighlightEnabled(false);

        setHighlightIndicatorEnabled(false);

        setTouchEnabled(true);
        setDragEnabled(true);
        setDragDecelerationEnabled(false);
        setScaleYEnabled(false);
        setScaleXEnabled(false);
        setDrawGridBackground(false);

        setPinchZoom(false);

        setBackgroundColor(Color.WHITE);
        setDrawBorders(false);
        setDrawGridBackground(false);

        setDrawMarkerViews(true);

        setDoubleTapToZoomEnabled(false);

        setScaleXEnabled(false);
        setScaleYEnabled(false);

        Paint p = getPaint(Chart.PAINT_INFO);
        p.setTypeface(Typeface.create("sans-serif-regular", Typeface.NORMAL));

        // get the legend
        Legend l = getLegend();
        l.setEnabled(false);

        // Left-axis labels are hidden because setYAxis shows axis values as labels on limit lines
        // instead.
        YAxis leftAxis = getAxisLeft();
        leftAxis.setDrawLabels(false);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        leftAxis.setDrawTopYLabelEntry(false);
        // Reserves 25 percent headroom above the highest value.
        leftAxis.setSpaceTop(25);
        leftAxis.setDrawLimitLinesBehindData(true);

        YAxis rightAxis = getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawLabels(true);
        rightAxis.setSpaceTop(25);
        rightAxis.setEnabled(false); // Right axis is never shown

        XAxis xAxis = getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(true);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setSpaceBetweenLabels(0);
        xAxis.setAvoidFirstLastClipping(false);

        // Marker View
        super.setMarkerView(mMarkerView);
    }

    /**
     * Each curve has no point circles and zero-size value text, so only the line is drawn. The
     * bold flag picks the wider line-width dimension resource.
     */
    public void addToDatasets(ArrayList<Entry> entries, String label, int color, boolean bold) {
        LineDataSet lineDataSet = new LineDataSet(entries, label);
        lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        lineDataSet.setDrawCircles(false);
        if (bold) {
            lineDataSet.setLineWidth(getResources().getDimension(R.dimen.line_chart_selected_line_width));
        } else {
            lineDataSet.setLineWidth(getResources().getDimension(R.dimen.line_chart_line_width));
        }
        lineDataSet.setColor(color);
        lineDataSet.setValueTextColor(Color.WHITE);
        lineDataSet.setValueTextSize(0f);
        lineDataSet.setDrawCubic(true);
        mLineDataSets.add(lineDataSet);
    }

    /**
     * In the normal case the axis runs from 0 to 1.7 × axisMaxValue, so for heart rate (220) the
     * top is 374 and the labelled lines reaching 220 fill the lower part of the chart. When
     * invertCurve is set, the minimum becomes -0.7 × axisMaxValue and the axis is flipped. For a
     * pace maximum of 9, the axis runs from -6.3 to 9 with larger values drawn lower. Limit lines
     * are always built from axisMaxValue, not from the padded maximum.
     */
    public void setYAxis(int color, float axisMaxValue, int axisMetric, boolean invertCurve) {
        float maxValue = axisMaxValue;
        float offset = 0.7f * axisMaxValue;
        YAxis yl = getAxisLeft();
        yl.setTextColor(color);
        // Clears any custom minimum from an earlier call before a new one is set.
        yl.resetAxisMinValue();

        if (invertCurve) {
            float minValue = axisMaxValue * 0.7f;
            yl.setStartAtZero(false);
            yl.setAxisMinValue(-minValue);
        } else {
            maxValue += offset;
            yl.setStartAtZero(true);
            yl.setAxisMinValue(0);
        }
        yl.setAxisMaxValue(maxValue);
        // Without this, lines from earlier plots would pile up on the axis.
        yl.removeAllLimitLines();
        ArrayList<LimitLine> limitLineArrayList = generateLimitLines(axisMetric, axisMaxValue);
        for (LimitLine ll : limitLineArrayList) {
            yl.addLimitLine(ll);
        }
        yl.setDrawLimitLinesBehindData(true);
        yl.setInverted(invertCurve);
    }

    /**
     * Judging by the colour choices, metric 1 selects calories, 2 heart rate and 3 pace; metrics 0
     * and 3 invert the curve. The axis maximum is fixed at 220 for metric 2 and 15 for metric 1.
     * Otherwise it is the mean pace truncated to a whole number, so 8.7 becomes 8.
     */
    public void plotGraph(int metric) {
        if (mGraphData != null) {
            mLineDataSets.clear();
            boolean invertCurve = false;
            long axisMaxValue;
            if (metric == 3 || metric == 0) {
                invertCurve = true;
            }

            if (metric == 2) {
                axisMaxValue = 200 + 20;
            } else if (metric == 1) {
                axisMaxValue = 10 + 5;
            } else {
                axisMaxValue = (long) mGraphData.getMeanPaceInMinutes();
            }

            // Only the curve that matches the metric gets its selected colour; metric 0 leaves all
            // three curves in their unselected colours.
            int heartColor = metric == 2 ? getResources()
                    .getColor(R.color.graph_heart_selected) : getResources().getColor(R.color
                    .graph_heart_unselected);

            int calColor = metric == 1 ? getResources().getColor(R
                    .color.graph_cal_selected) : getResources().getColor(R.color
                    .graph_cal_unselected);

            int paceColor = metric == 3 ? getResources()
                    .getColor(R.color.graph_pace_selected) : getResources()
                    .getColor(R.color.graph_pace_unselected);

            addToDatasets(mGraphData.getPaceEntries(metric), "HR Pace Graph", paceColor, false);
            addToDatasets(mGraphData.getCalEntries(metric), "HR Cals Graph", calColor, false);
            // The heart-rate curve is drawn wide for every metric.
            addToDatasets(mGraphData.getHREntries(metric), "Only HR Graph", heartColor, true);
            setYAxis(Color.RED, axisMaxValue, metric, invertCurve);
            LineData data = new LineData(mGraphData.getXVals(), mLineDataSets);
            setData(data);
            highlightValues(null); // Dismiss Marker View Tooltip
            XAxis xAxis = getXAxis();
            // Integer arithmetic aims at about three label intervals. For example, a max label of
            // 50 gives (50 + 10) / 3 - 1 = 19, so one label in every 20 is shown.
            xAxis.setLabelsToSkip((mGraphData.getMaxLabel() + 10) / 3 -
                    1); // 3 intervals
            // Removes the previous goal line before the data decides whether to add a new one.
            xAxis.removeAllLimitLines();
            if (mGraphData != null && mGraphData.getGoalMet() > 0) {
                generateGoalLimitLine(Long.valueOf(mGraphData.getGoalValue()), mGraphData.getGoalXIndex());
            }

            // The chart recalculates from the new data first, then invalidate schedules a redraw.
            notifyDataSetChanged();
            invalidate();
        }
    }

    /**
     * Steps from 0 in thirds of axisMaxValue, and adds axisMaxValue itself as a final line if the
     * steps do not land on it exactly. For 220 the step is about 73.33, giving lines near 0, 73,
     * 147 and 220. A maximum of 0 yields one line at 0, and a negative maximum yields an empty
     * list.
     */
    private ArrayList<LimitLine> generateLimitLines(int metric, float axisMaxValue) {
        ArrayList<LimitLine> limitLineArrayList = new ArrayList<>();
        float increVal = axisMaxValue / 3;
        float val = 0;
        while (val <= axisMaxValue) {
            LimitLine limitLine = new LimitLine(val, WorkoutGraphHelper.axisValueFormatter
                    (getContext(), metric, val));
            limitLine.setLineWidth(getResources().getDimension(R.dimen
                    .line_chart_horizontal_line_width));
            limitLine.setLineColor(getResources().getColor(R.color.xLinesLight));
            limitLine.setTextSize(12);
            // For pace the unit label goes on the top line, while calories and heart rate put
            // their unit on the zero line. The other lines in those three cases use the sky-blue
            // colour. Metric 0 matches no branch here and keeps the formatter label and light line
            // colour.
            if (metric == 3) {
                if (val == axisMaxValue) {
                    if (mGraphData.isImperialUnit()) {
                        limitLine.setLabel(getResources().getString(R.string.pace_minmi));
                    } else {
                        limitLine.setLabel(getResources().getString(R.string.pace_minkm));
                    }
                    limitLine.setLineColor(getResources().getColor(R.color.xLinesLight));
                } else {
                    limitLine.setLineColor(getResources().getColor(R.color.sky_blue));
                }
                limitLine.setTextColor(getResources().getColor(R.color.graph_pace_selected));
            } else if (metric == 1) {
                if (val == 0) {
                    limitLine.setLabel(getResources().getString(R.string.workout_cals_per_min));
                    limitLine.setLineColor(getResources().getColor(R.color.xLinesLight));
                } else {
                    limitLine.setLineColor(getResources().getColor(R.color.sky_blue));
                }
                limitLine.setTextColor(getResources().getColor(R.color.graph_cal_selected));
            } else if (metric == 2) {
                if (val == 0) {
                    limitLine.setLabel(getResources().getString(R.string.heart_bpm));
                    limitLine.setLineColor(getResources().getColor(R.color.xLinesLight));
                } else {
                    limitLine.setLineColor(getResources().getColor(R.color.sky_blue));
                }
                limitLine.setTextColor(getResources().getColor(R.color.graph_heart_selected));
            }
            limitLine.setLabelPosition(LimitLine.LimitLabelPosition.POS_LEFT);
            limitLineArrayList.add(limitLine);

            // Floating-point steps can overshoot slightly, for example 3 × 73.33 > 220. This
            // branch then snaps to the exact maximum so the top line is still drawn. The final
            // branch pushes val past the maximum so the loop ends.
            if (val + increVal <= axisMaxValue) {
                val += increVal;
            } else if (val < axisMaxValue) {
                // Add Axis Max Value in last
                val = axisMaxValue;
            } else {
                val += increVal; // moves past the max to end the loop
            }
            // A zero step (axisMaxValue 0) would leave val unchanged forever, so the loop stops
            // after one line.
            if (increVal <= 0) {
                break;
            }
        }
        return limitLineArrayList;
    }

    /**
     * Places a vertical line on the x axis at goalTime, used as an x index. Its label is the goal
     * duration formatted from goalValue. plotGraph clears x-axis limit lines before calling this,
     * so at most one goal line is present after each plot.
     */
    public void generateGoalLimitLine(long goalValue, long goalTime) {
        LimitLine limitLine;

        String goalLabel = getResources().getString(R.string.graph_goal_label,
                Utils.generateDurationString(goalValue, false, getContext().
                        getApplicationContext()));

        limitLine = new LimitLine(goalTime, goalLabel);

        limitLine.setLineWidth(1f);
        limitLine.setLineColor(getResources().getColor(R.color.orange));
        limitLine.setTextSize(12);
        limitLine.setTextColor(getResources().getColor(R.color.goal_text_color));
        limitLine.setLabelPosition(LimitLine.LimitLabelPosition.POS_LEFT);

        XAxis xAxis = getXAxis();
        xAxis.addLimitLine(limitLine);
    }

    // Custom Tooltip
    private MarkerView mMarkerView = new MarkerView(getContext(),
            R.layout.fiteness_chart_tooltip) {

        // The tooltip views are looked up once, from the inflated tooltip layout.
        private TextView duration = (TextView) findViewById(R.id.tooltip_duration);
        private TextView pace = (TextView) findViewById(R.id.tooltip_pace);
        private TextView cal = (TextView) findViewById(R.id.tooltip_cal);
        private TextView heart_rate = (TextView) findViewById(R.id.tooltip_heart_rate);
        private TextView cal_metric = (TextView) findViewById(R.id.tooltip_cal_metric);
        private TextView heart_rate_metric = (TextView) findViewById(R.id.tooltip_heart_rate_metric);
        private ImageView heart_rate_icon = (ImageView) findViewById(R.id.tooltip_heart_rate_icon);
        private ImageView pace_icon = (ImageView) findViewById(R.id.tooltip_pace_icon);
        private ImageView cal_icon = (ImageView) findViewById(R.id.tooltip_cals_icon);

        @Override
        public void refreshContent(Entry e, int layoutResource) {
            // Data lists start at the graph's x offset, so an x index is shifted by that offset
            // before lookup. With offset 10 and x index 130, pace and heart rate use entry 120.
            // Calories use entry (130 - 10) / 60 = 2, because that list holds one value per 60 x
            // positions.
            int xIndex = e.getXIndex();
            // No tooltip within the graph's x offset
            if (xIndex <= mGraphData.getGraphXOffset()) {
                setVisibility(GONE);
            } else {
                if (duration != null) {
                    duration.setText(getXValue(xIndex));
                }
                setVisibility(VISIBLE);
                float pacePerMile = mGraphData.getPaceEntries().get(xIndex - mGraphData.getGraphXOffset()).getVal();
                pace.setText(WorkoutGraphHelper.convertPaceString(getContext(), pacePerMile));
                int kCal = (int) mGraphData.getCalorieEntries().get((xIndex - mGraphData.getGraphXOffset()) / 60).getVal();
                // A non-positive calorie value shows an empty string and hides the unit text.
                if (kCal > 0) {
                    cal.setText(String.valueOf(kCal));
                    cal_metric.setVisibility(View.VISIBLE);
                } else {
                    cal.setText(getResources().getString(R.string.empty_string));
                    cal_metric.setVisibility(View.GONE);
                }

                int heartRate = (int) mGraphData.getHREntries().get(xIndex - mGraphData.getGraphXOffset()).getVal();
                if (heartRate > 0) {
                    // Zones 1 to 5 each get their own icon; any other zone id falls back to the
                    // zone 1 icon.
                    int zone = HRZoneClassifier.getInstance().getZoneId(heartRate);
                    switch (zone) {
                        case 1:
                            heart_rate_icon.setImageResource(R.drawable.ic_fitness_tooltip_hr_1);
                            break;
                        case 2:
                            heart_rate_icon.setImageResource(R.drawable.ic_fitness_tooltip_hr_2);
                            break;
                        case 3:
                            heart_rate_icon.setImageResource(R.drawable.ic_fitness_tooltip_hr_3);
                            break;
                        case 4:
                            heart_rate_icon.setImageResource(R.drawable.ic_fitness_tooltip_hr_4);
                            break;
                        case 5:
                            heart_rate_icon.setImageResource(R.drawable.ic_fitness_tooltip_hr_5);
                            break;
                        default:
                            heart_rate_icon.setImageResource(R.drawable.ic_fitness_tooltip_hr_1);
                            break;
                    }
                    heart_rate.setText(String.valueOf(heartRate));
                    heart_rate_metric.setVisibility(View.VISIBLE);
                } else {
                    heart_rate.setText(getContext().getString(R.string.empty_string));
                    heart_rate_metric.setVisibility(View.GONE);
                }
            }
        }

        // Shifts the marker left by half its width so it is centred on the touched point.
        @Override
        public int getXOffset() {
            // this will center the marker-view horizontally
            return -(getWidth() / 2);
        }

        // Lifting by 21/20 of the height leaves a 5 percent gap; a 100-pixel marker moves up 105
        // pixels.
        @Override
        public int getYOffset() {
            // this will cause the marker-view to be above the selected value
            return -(getHeight() * 21 / 20);
        }
    };


}
