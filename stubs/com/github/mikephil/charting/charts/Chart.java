// Stand-in for MPAndroidChart 2.x's Chart (not served here): a plain View keeping the data, highlight, marker and listeners; BarLineChartBase draws it.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;

public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {
    public static final int PAINT_INFO = 7;

    protected T mData;
    protected Highlight[] mIndicesToHighlight;
    protected MarkerView mMarkerView;
    protected OnChartValueSelectedListener mSelectionListener;
    protected OnChartGestureListener mGestureListener;
    protected boolean mTouchEnabled = true;
    protected boolean mHighlightEnabled = true;
    protected boolean mDrawMarkerViews = true;
    protected float mPhaseX = 1f;
    protected String mDescription;
    protected String mNoDataTextDescription;
    protected final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend mLegend = new Legend();

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInfoPaint.setColor(Color.rgb(247, 189, 51));
        mInfoPaint.setTextAlign(Paint.Align.CENTER);
        mInfoPaint.setTextSize(12f * getResources().getDisplayMetrics().density);
    }

    public void setData(T data) {
        mData = data;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    /**
     * This stub only redraws; the library's call recomputes the data bounds and offsets.
     */
    public void notifyDataSetChanged() {
        invalidate();
    }

    public float getYMax() {
        return mData == null ? 0f : mData.getYMax();
    }

    public String getXValue(int index) {
        return mData == null || index < 0 || index >= mData.getXValCount() ? null : mData.getXVals().get(index);
    }

    public void highlightValue(int xIndex, int dataSetIndex) {
        highlightValues(mData == null || xIndex < 0 || xIndex >= mData.getXValCount()
                || dataSetIndex < 0 || dataSetIndex >= mData.getDataSetCount()
                ? null : new Highlight[] {new Highlight(xIndex, dataSetIndex)});
    }

    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs == null || highs.length == 0 ? null : highs;
        invalidate();
    }

    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * The legend returned here is never drawn, unlike the library's chart, which draws its legend.
     */
    public Legend getLegend() {
        return mLegend;
    }

    /**
     * Any other constant gives null in this stub, while the library returns the chart's matching
     * paint, such as the description paint.
     */
    public Paint getPaint(int which) {
        return which == PAINT_INFO ? mInfoPaint : null;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setNoDataTextDescription(String description) {
        mNoDataTextDescription = description;
    }

    public void setMarkerView(MarkerView markerView) {
        mMarkerView = markerView;
    }

    public void setDrawMarkerViews(boolean enabled) {
        mDrawMarkerViews = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        mGestureListener = listener;
    }

    // No logging and no fling deceleration in this plain renderer.
    public void setLogEnabled(boolean enabled) {
    }

    public void setDragDecelerationEnabled(boolean enabled) {
    }
}
