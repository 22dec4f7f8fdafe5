// Stand-in for MPAndroidChart 2.x's DataSet (not served here): entries with their colours and lookups by x index.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> {
    private final List<T> mYVals;
    private final List<Integer> mColors = new ArrayList<Integer>();
    private int mHighLightColor = Color.rgb(255, 187, 115);
    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;

    /**
     * The label is dropped here, unlike MPAndroidChart, which keeps it for the legend and
     * getLabel.
     */
    public DataSet(List<T> yVals, String label) {
        mYVals = yVals == null ? new ArrayList<T>() : yVals;
        mColors.add(Color.rgb(140, 234, 255));
    }

    public List<T> getYVals() {
        return mYVals;
    }

    public int getEntryCount() {
        return mYVals.size();
    }

    public int getIndexInEntries(int xIndex) {
        for (int i = 0; i < mYVals.size(); i++) {
            if (mYVals.get(i).getXIndex() == xIndex) {
                return i;
            }
        }
        return -1;
    }

    public T getEntryForXIndex(int xIndex) {
        int i = getIndexInEntries(xIndex);
        return i < 0 ? null : mYVals.get(i);
    }

    public float getYValForXIndex(int xIndex) {
        T e = getEntryForXIndex(xIndex);
        return e == null ? Float.NaN : e.getVal();
    }

    public void setColor(int color) {
        mColors.clear();
        mColors.add(color);
    }

    public void setColors(int[] colors) {
        mColors.clear();
        for (int c : colors) {
            mColors.add(c);
        }
    }

    public int getColor() {
        return mColors.get(0);
    }

    public int getColor(int index) {
        return mColors.get(index % mColors.size());
    }

    public void setHighLightColor(int color) {
        mHighLightColor = color;
    }

    public int getHighLightColor() {
        return mHighLightColor;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }

    public YAxis.AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    // Value labels are not drawn by this plain renderer.
    public void setDrawValues(boolean enabled) {
    }

    public void setValueTextColor(int color) {
    }

    public void setValueTextSize(float size) {
    }
}
