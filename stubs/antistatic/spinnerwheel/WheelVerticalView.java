// Stand-in for android-spinnerwheel's WheelVerticalView (not served here): a plain wheel keeping its adapter and current item (wrapping when cyclic), showing the current item's text and telling its changing listeners of each change; scroll() steps on from the current item over the given time (not before the wheel has a size).
package antistatic.spinnerwheel;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

public class WheelVerticalView extends AbstractWheel {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private NumericWheelAdapter mAdapter;
    private int mCurrentItem;
    private boolean mCyclic;
    private Interpolator mInterpolator;

    public WheelVerticalView(Context context) {
        this(context, null);
    }

    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.DKGRAY); // its one host, the value editor, is white
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(32f * getResources().getDisplayMetrics().density);
    }

    public void setViewAdapter(NumericWheelAdapter adapter) {
        mAdapter = adapter;
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
    }

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    // Only the current item is shown.
    public void setVisibleItems(int count) {
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        int count = mAdapter == null ? 0 : mAdapter.getItemsCount();
        if (count <= 0) {
            return;
        }
        if (mCyclic) {
            index = ((index % count) + count) % count;
        } else if (index < 0 || index >= count) {
            return;
        }
        int old = mCurrentItem;
        mCurrentItem = index;
        invalidate();
        notifyChangingListeners(old, index);
    }

    // Steps from whatever item is current as it goes; a wheel not laid out yet has no item height
    // to scroll by, so nothing moves.
    public void scroll(final int itemsToScroll, int time) {
        if (getHeight() == 0) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, itemsToScroll);
        animator.setDuration(time);
        if (mInterpolator != null) {
            animator.setInterpolator(mInterpolator);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private int mScrolled;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int scrolled = Math.round((Float) animation.getAnimatedValue());
                setCurrentItem(mCurrentItem + scrolled - mScrolled);
                mScrolled = scrolled;
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mAdapter != null && mCurrentItem < mAdapter.getItemsCount()) {
            canvas.drawText(mAdapter.getItemText(mCurrentItem).toString(), getWidth() / 2f,
                    (getHeight() - mPaint.ascent() - mPaint.descent()) / 2f, mPaint);
        }
    }
}
