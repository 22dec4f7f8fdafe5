// Stand-in for android-spinnerwheel's NumericWheelAdapter (not served here): the numbers min..max as formatted texts (the item layout is not used; the wheel draws the text itself).
package antistatic.spinnerwheel.adapters;

import android.content.Context;

public class NumericWheelAdapter {
    private final String mFormat;
    private int mMinValue = 0;
    private int mMaxValue = 9;

    public NumericWheelAdapter(Context context, String format, int itemResource, int itemTextResource) {
        mFormat = format;
    }

    public void setMinValue(int minValue) {
        mMinValue = minValue;
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
    }

    public int getItemsCount() {
        return mMaxValue - mMinValue + 1;
    }

    public CharSequence getItemText(int index) {
        int value = mMinValue + index;
        return mFormat != null ? String.format(mFormat, value) : Integer.toString(value);
    }
}
