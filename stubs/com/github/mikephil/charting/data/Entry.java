// Stand-in for MPAndroidChart 2.x's Entry (not served here): a y value at an x index, with optional data.
package com.github.mikephil.charting.data;

public class Entry {
    private final float mVal;
    private final int mXIndex;
    private final Object mData;

    public Entry(float val, int xIndex) {
        this(val, xIndex, null);
    }

    public Entry(float val, int xIndex, Object data) {
        mVal = val;
        mXIndex = xIndex;
        mData = data;
    }

    public float getVal() {
        return mVal;
    }

    public int getXIndex() {
        return mXIndex;
    }

    public Object getData() {
        return mData;
    }
}
