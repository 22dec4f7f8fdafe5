// Stand-in for MPAndroidChart 2.x's YAxis (not served here): the value range of an axis (custom or from the data plus top space) and its direction.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    public enum YAxisLabelPosition { INSIDE_CHART }

    private float mCustomMin = Float.NaN;
    private float mCustomMax = Float.NaN;
    private float mAxisMinimum;
    private float mAxisMaximum;
    private float mSpaceTop = 10f;
    private boolean mStartAtZero = true;
    private boolean mInverted;

    public void calculate(float dataMin, float dataMax) {
        mAxisMinimum = !Float.isNaN(mCustomMin) ? mCustomMin : mStartAtZero ? 0f : dataMin;
        mAxisMaximum = !Float.isNaN(mCustomMax) ? mCustomMax
                : dataMax + Math.abs(dataMax - mAxisMinimum) * mSpaceTop / 100f;
        if (mAxisMaximum <= mAxisMinimum) {
            mAxisMaximum = mAxisMinimum + 1f;
        }
    }

    public void setAxisMinValue(float min) {
        mCustomMin = mAxisMinimum = min;
    }

    public void resetAxisMinValue() {
        mCustomMin = Float.NaN;
    }

    public float getAxisMinValue() {
        return mAxisMinimum;
    }

    public void setAxisMaxValue(float max) {
        mCustomMax = mAxisMaximum = max;
    }

    public float getAxisMaxValue() {
        return mAxisMaximum;
    }

    public void setSpaceTop(float percent) {
        mSpaceTop = percent;
    }

    public void setStartAtZero(boolean enabled) {
        mStartAtZero = enabled;
    }

    public void setInverted(boolean enabled) {
        mInverted = enabled;
    }

    public boolean isInverted() {
        return mInverted;
    }

    // Y labels are not drawn by this plain renderer.
    public void setPosition(YAxisLabelPosition position) {
    }

    /**
     * Ignored here; in MPAndroidChart this flag decides whether the topmost y-axis label is drawn.
     */
    public void setDrawTopYLabelEntry(boolean enabled) {
    }
}
