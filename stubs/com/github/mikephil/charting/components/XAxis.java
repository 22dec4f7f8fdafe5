// Stand-in for MPAndroidChart 2.x's XAxis (not served here): label position and label skipping.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { BOTTOM, BOTTOM_INSIDE }

    private XAxisPosition mPosition = XAxisPosition.BOTTOM;
    private int mLabelsToSkip;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }

    public void setLabelsToSkip(int count) {
        mLabelsToSkip = Math.max(0, count);
    }

    public int getLabelsToSkip() {
        return mLabelsToSkip;
    }

    // Labels are placed at their x index without spacing or clipping adjustments.
    public void setSpaceBetweenLabels(int characters) {
    }

    public void setAvoidFirstLastClipping(boolean enabled) {
    }
}
