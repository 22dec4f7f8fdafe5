// Stand-in for MPAndroidChart 2.x's BarChart (not served here): draws each entry as a plain (optionally stacked) bar, the highlighted one in the highlight colour.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends BarLineChartBase<BarData> {

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        mRenderPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            BarDataSet set = mData.getDataSetByIndex(i);
            float half = getSlotWidth() * (100f - Math.min(set.getBarSpacePercent(), 95f)) / 200f;
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry e = set.getYVals().get(j);
                if (!isDrawn(e)) {
                    continue;
                }
                // The bars of every data set sit at the same slot centre here, so several sets
                // overlap, while the library's BarChart places the sets of one x index side by
                // side.
                float x = xPx(e.getXIndex());
                float[] vals = e.getVals() != null ? e.getVals() : new float[] {e.getVal()};
                int hc = set.getHighLightColor();
                float base = 0f;
                for (int k = 0; k < vals.length; k++) {
                    mRenderPaint.setColor(isHighlighted(e.getXIndex(), i)
                            ? Color.argb(set.getHighLightAlpha(), Color.red(hc), Color.green(hc), Color.blue(hc))
                            : set.getColor(e.getVals() != null ? k : j));
                    float y1 = yPx(set.getAxisDependency(), base);
                    float y2 = yPx(set.getAxisDependency(), base + vals[k]);
                    canvas.drawRect(x - half, Math.min(y1, y2), x + half, Math.max(y1, y2), mRenderPaint);
                    base += vals[k];
                }
            }
        }
    }

    // Bars are drawn plain: no shadow, no arrow, no value labels.
    public void setDrawBarShadow(boolean enabled) {
    }

    public void setDrawHighlightArrow(boolean enabled) {
    }

    public void setDrawValueAboveBar(boolean enabled) {
    }
}
