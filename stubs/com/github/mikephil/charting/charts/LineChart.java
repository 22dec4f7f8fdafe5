// Stand-in for MPAndroidChart 2.x's LineChart (not served here): draws each data set as straight segments with circles, and a highlight indicator line.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineData getLineData() {
        return mData;
    }

    /**
     * No value texts, filled areas or cubic curves are drawn here, unlike the library, which by
     * default writes each value above its point.
     */
    @Override
    protected void drawData(Canvas canvas) {
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            LineDataSet set = mData.getDataSetByIndex(i);
            List<Entry> entries = set.getYVals();
            mRenderPaint.setStyle(Paint.Style.STROKE);
            mRenderPaint.setStrokeWidth(set.getLineWidth() * mDensity);
            mRenderPaint.setColor(set.getColor());
            for (int j = 1; j < entries.size() && isDrawn(entries.get(j)); j++) {
                Entry a = entries.get(j - 1);
                Entry b = entries.get(j);
                canvas.drawLine(xPx(a.getXIndex()), yPx(set.getAxisDependency(), a.getVal()),
                        xPx(b.getXIndex()), yPx(set.getAxisDependency(), b.getVal()), mRenderPaint);
            }
            if (set.isDrawCirclesEnabled()) {
                mRenderPaint.setStyle(Paint.Style.FILL);
                float r = set.getCircleSize() * mDensity;
                for (int j = 0; j < entries.size() && isDrawn(entries.get(j)); j++) {
                    float x = xPx(entries.get(j).getXIndex());
                    float y = yPx(set.getAxisDependency(), entries.get(j).getVal());
                    mRenderPaint.setColor(set.getCircleColor(j));
                    canvas.drawCircle(x, y, r, mRenderPaint);
                    if (set.isDrawCircleHoleEnabled()) {
                        mRenderPaint.setColor(Color.WHITE);
                        canvas.drawCircle(x, y, r / 2f, mRenderPaint);
                    }
                }
            }
            if (mHighlightIndicatorEnabled && mIndicesToHighlight != null) {
                mRenderPaint.setStyle(Paint.Style.STROKE);
                mRenderPaint.setStrokeWidth(mDensity);
                mRenderPaint.setColor(set.getHighLightColor());
                for (int x = 0; x < mData.getXValCount(); x++) {
                    if (isHighlighted(x, i)) {
                        canvas.drawLine(xPx(x), mPlot.top, xPx(x), mPlot.bottom, mRenderPaint);
                    }
                }
            }
        }
    }
}
