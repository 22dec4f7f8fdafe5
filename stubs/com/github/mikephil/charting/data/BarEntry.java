// Stand-in for MPAndroidChart 2.x's BarEntry (not served here): a bar value, or stacked values whose sum is the value.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    private final float[] mVals;

    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
        mVals = null;
    }

    public BarEntry(float[] vals, int xIndex) {
        super(sum(vals), xIndex);
        mVals = vals;
    }

    public float[] getVals() {
        return mVals;
    }

    private static float sum(float[] vals) {
        float sum = 0f;
        for (float v : vals) {
            sum += v;
        }
        return sum;
    }
}
