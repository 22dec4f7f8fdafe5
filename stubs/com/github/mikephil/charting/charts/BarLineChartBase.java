// Stand-in for MPAndroidChart 2.x's BarLineChartBase (not served here): draws the plot area, limit lines, x labels and the marker over the whole x range (no zooming), and turns touch gestures into selection and listener calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.Highlight;

public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<? extends Entry>>> extends Chart<T> {
    protected final RectF mPlot = new RectF();
    protected final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float mDensity;
    protected boolean mHighlightIndicatorEnabled = true;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private boolean mDrawGridBackground = true;
    private int mGridBackgroundColor = Color.rgb(240, 240, 240);
    private boolean mDragEnabled = true;
    private boolean mHighlightPerDrag = true;
    private boolean mScaleXEnabled = true;
    private boolean mScaleYEnabled = true;
    private MotionEvent mCurrentEvent;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mHighlightEnabled) {
                    selectByTouch(e);
                }
                if (mGestureListener != null) {
                    mGestureListener.onChartSingleTapped(e);
                }
                return true;
            }

            // On a double tap this stub only tells the gesture listener, while the library's chart
            // also zooms in by default.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mGestureListener != null) {
                    mGestureListener.onChartDoubleTapped(e);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mGestureListener != null) {
                    mGestureListener.onChartLongPressed(e);
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mGestureListener != null) {
                    mGestureListener.onChartFling(e1, e2, velocityX, velocityY);
                }
                return true;
            }

            // A drag here never pans the content, since the whole x range is always shown; it only
            // moves the highlight to the touched value and passes the negated distances to
            // onChartTranslate, while the library pans the zoomed viewport.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dX, float dY) {
                if (!mDragEnabled) {
                    return false;
                }
                if (mHighlightPerDrag) {
                    selectByTouch(e2);
                }
                if (mGestureListener != null) {
                    mGestureListener.onChartTranslate(e2, -dX, -dY);
                }
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // A pinch here only reports the scale factor to the listener, with 1 for a disabled
            // direction; the library's chart zooms the viewport itself.
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (mGestureListener != null && (mScaleXEnabled || mScaleYEnabled)) {
                    float f = detector.getScaleFactor();
                    mGestureListener.onChartScale(mCurrentEvent, mScaleXEnabled ? f : 1f, mScaleYEnabled ? f : 1f);
                }
                return true;
            }
        });
    }

    protected abstract void drawData(Canvas canvas);

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    protected float getSlotWidth() {
        return mPlot.width() / Math.max(1, mData.getXValCount());
    }

    protected float xPx(float xIndex) {
        return mPlot.left + (xIndex + 0.5f) * getSlotWidth();
    }

    protected float yPx(YAxis.AxisDependency dependency, float value) {
        YAxis axis = dependency == YAxis.AxisDependency.RIGHT ? mAxisRight : mAxisLeft;
        float f = (value - axis.getAxisMinValue()) / (axis.getAxisMaxValue() - axis.getAxisMinValue());
        return mPlot.bottom - (axis.isInverted() ? 1f - f : f) * mPlot.height();
    }

    public float getYValueByTouchPoint(float x, float y, YAxis.AxisDependency dependency) {
        YAxis axis = dependency == YAxis.AxisDependency.RIGHT ? mAxisRight : mAxisLeft;
        float f = (mPlot.bottom - y) / mPlot.height();
        if (axis.isInverted()) {
            f = 1f - f;
        }
        return axis.getAxisMinValue() + f * (axis.getAxisMaxValue() - axis.getAxisMinValue());
    }

    protected boolean isDrawn(Entry e) {
        return e.getXIndex() <= mPhaseX * mData.getXValCount();
    }

    protected boolean isHighlighted(int xIndex, int dataSetIndex) {
        if (mIndicesToHighlight != null) {
            for (Highlight h : mIndicesToHighlight) {
                if (h.getXIndex() == xIndex && h.getDataSetIndex() == dataSetIndex) {
                    return true;
                }
            }
        }
        return false;
    }

    private Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null || mData.getXValCount() == 0) {
            return null;
        }
        int xIndex = Math.max(0, Math.min(mData.getXValCount() - 1, (int) ((x - mPlot.left) / getSlotWidth())));
        Highlight best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            DataSet<? extends Entry> set = mData.getDataSetByIndex(i);
            float val = set.getYValForXIndex(xIndex);
            if (!Float.isNaN(val) && Math.abs(yPx(set.getAxisDependency(), val) - y) < bestDistance) {
                bestDistance = Math.abs(yPx(set.getAxisDependency(), val) - y);
                best = new Highlight(xIndex, i);
            }
        }
        return best;
    }

    private void selectByTouch(MotionEvent e) {
        Highlight h = getHighlightByTouchPoint(e.getX(), e.getY());
        highlightValues(h == null ? null : new Highlight[] {h});
        if (mSelectionListener != null) {
            if (h == null) {
                mSelectionListener.onNothingSelected();
            } else {
                mSelectionListener.onValueSelected(mData.getDataSetByIndex(h.getDataSetIndex())
                        .getEntryForXIndex(h.getXIndex()), h.getDataSetIndex(), h);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) {
            return false;
        }
        mCurrentEvent = event;
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null) {
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mInfoPaint);
            if (!TextUtils.isEmpty(mNoDataTextDescription)) {
                canvas.drawText(mNoDataTextDescription, getWidth() / 2f,
                        getHeight() / 2f + mInfoPaint.getTextSize() * 1.5f, mInfoPaint);
            }
            return;
        }
        // Unlike the library, this stub reserves space only for bottom x labels and draws no
        // y-axis labels, grid lines, axis lines or legend, so the plot fills the rest of the
        // padded view.
        mPlot.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        boolean xLabels = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled();
        float xLabelSize = mXAxis.getTextSize() * mDensity;
        if (xLabels && mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
            mPlot.bottom -= xLabelSize * 1.5f;
        }
        mAxisLeft.calculate(mData.getYMin(), mData.getYMax());
        mAxisRight.calculate(mData.getYMin(), mData.getYMax());

        if (mDrawGridBackground) {
            mRenderPaint.setStyle(Paint.Style.FILL);
            mRenderPaint.setColor(mGridBackgroundColor);
            canvas.drawRect(mPlot, mRenderPaint);
        }
        drawLimitLines(canvas, true);
        canvas.save();
        canvas.clipRect(mPlot);
        drawData(canvas);
        canvas.restore();
        drawLimitLines(canvas, false);

        if (xLabels) {
            mTextPaint.setColor(mXAxis.getTextColor());
            mTextPaint.setTextSize(xLabelSize);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            float y = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                    ? mPlot.bottom + xLabelSize * 1.2f : mPlot.bottom - xLabelSize * 0.3f;
            for (int i = 0; i < mData.getXValCount(); i += mXAxis.getLabelsToSkip() + 1) {
                canvas.drawText(mData.getXVals().get(i), xPx(i), y, mTextPaint);
            }
        }
        if (!TextUtils.isEmpty(mDescription)) {
            mTextPaint.setColor(Color.BLACK);
            mTextPaint.setTextSize(9f * mDensity);
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, mPlot.right - 4f * mDensity, mPlot.bottom - 4f * mDensity, mTextPaint);
        }
        drawMarker(canvas);
    }

    private void drawLimitLines(Canvas canvas, boolean behindData) {
        AxisBase[] axes = {mXAxis, mAxisLeft, mAxisRight};
        for (AxisBase axis : axes) {
            if (!axis.isEnabled() || axis.isDrawLimitLinesBehindDataEnabled() != behindData) {
                continue;
            }
            boolean vertical = axis == mXAxis;
            for (LimitLine l : axis.getLimitLines()) {
                float p = vertical ? xPx(l.getLimit()) : yPx(axis == mAxisRight
                        ? YAxis.AxisDependency.RIGHT : YAxis.AxisDependency.LEFT, l.getLimit());
                mRenderPaint.setStyle(Paint.Style.STROKE);
                mRenderPaint.setColor(l.getLineColor());
                mRenderPaint.setStrokeWidth(l.getLineWidth() * mDensity);
                if (vertical) {
                    canvas.drawLine(p, mPlot.top, p, mPlot.bottom, mRenderPaint);
                } else {
                    canvas.drawLine(mPlot.left, p, mPlot.right, p, mRenderPaint);
                }
                if (!TextUtils.isEmpty(l.getLabel())) {
                    boolean left = l.getLabelPosition() == LimitLine.LimitLabelPosition.POS_LEFT;
                    float pad = 4f * mDensity;
                    mTextPaint.setColor(l.getTextColor());
                    mTextPaint.setTextSize(l.getTextSize() * mDensity);
                    mTextPaint.setTextAlign(vertical == left ? Paint.Align.RIGHT : Paint.Align.LEFT);
                    canvas.drawText(l.getLabel(),
                            vertical ? p + (left ? -pad : pad) : (left ? mPlot.left + pad : mPlot.right - pad),
                            vertical ? mPlot.top + mTextPaint.getTextSize() : p - pad, mTextPaint);
                }
            }
        }
    }

    private void drawMarker(Canvas canvas) {
        if (mMarkerView == null || !mDrawMarkerViews || mIndicesToHighlight == null) {
            return;
        }
        for (Highlight h : mIndicesToHighlight) {
            DataSet<? extends Entry> set = mData.getDataSetByIndex(h.getDataSetIndex());
            Entry e = set == null ? null : set.getEntryForXIndex(h.getXIndex());
            if (e == null || !isDrawn(e)) {
                continue;
            }
            mMarkerView.refreshContent(e, h.getDataSetIndex());
            if (mMarkerView.getVisibility() != VISIBLE) {
                continue;
            }
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            mMarkerView.measure(unspecified, unspecified);
            mMarkerView.layout(0, 0, mMarkerView.getMeasuredWidth(), mMarkerView.getMeasuredHeight());
            canvas.save();
            canvas.translate(xPx(e.getXIndex()) + mMarkerView.getXOffset(),
                    yPx(set.getAxisDependency(), e.getVal()) + mMarkerView.getYOffset());
            mMarkerView.draw(canvas);
            canvas.restore();
        }
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setGridBackgroundColor(int color) {
        mGridBackgroundColor = color;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDrag = enabled;
    }

    public void setHighlightIndicatorEnabled(boolean enabled) {
        mHighlightIndicatorEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleXEnabled = mScaleYEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    // The whole x range is always shown: no zooming, no borders.
    public void setVisibleXRange(float range) {
    }

    /**
     * Empty here; in the library this call resets all zooming and dragging.
     */
    public void fitScreen() {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setDrawBorders(boolean enabled) {
    }
}
