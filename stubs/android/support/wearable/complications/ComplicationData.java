// Stand-in for the Wear support library's ComplicationData (not served here): the typed value a provider sends, built with its Builder.
package android.support.wearable.complications;

import android.app.PendingIntent;
import android.graphics.drawable.Icon;

public class ComplicationData {
    public static final int TYPE_SHORT_TEXT = 3;
    public static final int TYPE_LONG_TEXT = 4;
    public static final int TYPE_RANGED_VALUE = 5;
    public static final int TYPE_NO_DATA = 10;

    private final int mType;
    private ComplicationText mShortText;
    private ComplicationText mLongText;
    private PendingIntent mTapAction;
    private float mValue;
    private float mMinValue;
    private float mMaxValue;
    private Icon mIcon;

    private ComplicationData(int type) {
        mType = type;
    }

    public int getType() { return mType; }
    public ComplicationText getShortText() { return mShortText; }
    public ComplicationText getLongText() { return mLongText; }
    public PendingIntent getTapAction() { return mTapAction; }
    public float getValue() { return mValue; }
    public float getMinValue() { return mMinValue; }
    public float getMaxValue() { return mMaxValue; }
    public Icon getIcon() { return mIcon; }

    public static final class Builder {
        private final ComplicationData mData;

        public Builder(int type) {
            mData = new ComplicationData(type);
        }

        public Builder setShortText(ComplicationText text) { mData.mShortText = text; return this; }
        public Builder setLongText(ComplicationText text) { mData.mLongText = text; return this; }
        public Builder setTapAction(PendingIntent action) { mData.mTapAction = action; return this; }
        public Builder setValue(float value) { mData.mValue = value; return this; }
        public Builder setMinValue(float value) { mData.mMinValue = value; return this; }
        public Builder setMaxValue(float value) { mData.mMaxValue = value; return this; }
        public Builder setIcon(Icon icon) { mData.mIcon = icon; return this; }

        /**
         * The stub returns the object as built, without checking fields. The library's build
         * throws IllegalStateException when a field the type requires, such as short text for
         * TYPE_SHORT_TEXT, was not set.
         */
        public ComplicationData build() {
            return mData;
        }
    }
}
