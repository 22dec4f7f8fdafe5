/*
 * Draws a gauge at the bottom of the view: five numbered sections on the upper half of an ellipse,
 * and a small triangular pointer placed along it by a 0–100 progress value. The section whose
 * index equals the current zone is drawn with the selected paints. Callers push values through
 * setZoneAndProgress. An immediate change commits zone and progress at once. An animated change
 * stores the target in mNextZone/mNextProgress and runs a 300 ms ValueAnimator that moves the
 * drawn progress frame by frame, committing the target when it ends. pause and entering ambient
 * mode cancel any animation and snap to the pending target; ambient mode also swaps every paint to
 * its ambient color and disables anti-aliasing. The value -1 means "unset" for zone and progress,
 * and the pointer is hidden while the drawn progress lies outside 0..100.
 */
package com.motorola.omni.fitness.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.motorola.omni.R;

public class HRZoneView extends View {

    private static final String TAG = HRZoneView.class.getSimpleName();

    /**
     * Non-null only while an animated transition runs; setZoneAndProgress checks it to decide
     * whether an unchanged request can be skipped.
     */
    private ValueAnimator mAnimator;
    /**
     * Progress the pointer is actually drawn at; a float so it can hold intermediate animated
     * values, and -1 hides the pointer.
     */
    private float mCurrentProgress;
    /**
     * Target progress of the running animation, or -1 when nothing is pending; committed to
     * mProgress when the animation ends or is cancelled with a snap.
     */
    private int mNextProgress;
    private int mNextZone;
    /**
     * Committed progress; it lags behind mCurrentProgress during an animation.
     */
    private int mProgress;
    /**
     * Committed zone, -1 to 4; the arc and label with this index use the selected paints, and -1
     * selects none.
     */
    private int mZone;

    private Paint mSelectedPaint;
    private Paint mSelectedTextPaint;
    private Paint mUnselectedPaint;
    private Paint mUnselectedTextPaint;

    private Paint mLinePaint;

    private Path mMarkerPath;
    private Paint mMarkerBorder;
    private Paint mMarkerFill;

    private boolean mInAmbientMode;

    /**
     * Constructor.
     *
     * @param context context
     */
    @SuppressWarnings("unused")
    public HRZoneView(Context context) {
        this(context, null);
    }

    /**
     * Constructor.
     *
     * @param context context.
     * @param attrs   attributes.
     */
    @SuppressWarnings("unused")
    public HRZoneView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor.
     *
     * @param context      context.
     * @param attrs        attributes.
     * @param defStyleAttr style attribute.
     */
    @SuppressWarnings("unused")
    public HRZoneView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Constructor.
     *
     * @param context         context
     * @param attrs           attributes.
     * @param defStyleAttr    style attribute.
     * @param defStyleRes     style resource
     */
    @SuppressWarnings("unused")
    public HRZoneView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Builds every paint and the pointer path once; sizes are given in dp and converted to pixels
     * through getPixels.
     */
    private void init() {
        mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectedPaint.setColor(getResources().getColor(R.color.omni_workout_hrzone_selected));
        // drawArcs, drawText and onDraw all read this stroke width back to inset the oval and to
        // place the labels and pointer, so changing it moves all three.
        mSelectedPaint.setStrokeWidth(getPixels(23));
        mSelectedPaint.setStrokeCap(Paint.Cap.BUTT);
        mSelectedPaint.setStyle(Paint.Style.STROKE);
        mUnselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mUnselectedPaint.setColor(getResources().getColor(R.color.omni_workout_hrzone_unselected));
        mUnselectedPaint.setStrokeWidth(getPixels(23));
        mUnselectedPaint.setStrokeCap(Paint.Cap.BUTT);
        mUnselectedPaint.setStyle(Paint.Style.STROKE);
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(getResources().getColor(R.color.omni_workout_hrzone_line));
        mLinePaint.setStrokeWidth(getPixels(2));
        mLinePaint.setStrokeCap(Paint.Cap.BUTT);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mSelectedTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectedTextPaint.setColor(getResources().getColor(R.color.omni_workout_hrzone_text_selected));
        mSelectedTextPaint.setTextAlign(Paint.Align.CENTER);
        Typeface tface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        mSelectedTextPaint.setTypeface(tface);
        mSelectedTextPaint.setTextSize(getResources().getDimension(R.dimen.omni_workout_hrzone_textsize));
        mSelectedTextPaint.setStrokeCap(Paint.Cap.BUTT);
        mSelectedTextPaint.setStyle(Paint.Style.STROKE);
        mUnselectedTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mUnselectedTextPaint.setColor(getResources().getColor(R.color.omni_workout_hrzone_text_unselected));
        mUnselectedTextPaint.setTextAlign(Paint.Align.CENTER);
        tface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        mUnselectedTextPaint.setTypeface(tface);
        mUnselectedTextPaint.setTextSize(getResources().getDimension(R.dimen.omni_workout_hrzone_textsize));
        mUnselectedTextPaint.setStrokeCap(Paint.Cap.BUTT);
        mUnselectedTextPaint.setStyle(Paint.Style.STROKE);
        // Assign rendering path for triangular pointer
        mMarkerPath = new Path();
        // The path is an equilateral triangle with its base centred on the origin and its apex
        // pointing toward negative y; e.g. 10dp at density 2 gives a 20px side with the apex about
        // 17.3px above the base.
        float edgeLength = getPixels(10);
        // Line to the left end
        mMarkerPath.lineTo(-edgeLength / 2, 0);
        // Line to the top end
        mMarkerPath.lineTo(0, (float) -(edgeLength * Math.sin(Math.PI / 3)));
        // Line to the right end
        mMarkerPath.lineTo(edgeLength / 2, 0);
        // Going back to initial point
        mMarkerPath.lineTo(0, 0);
        mMarkerBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerBorder.setColor(getResources().getColor(R.color.omni_workout_hrzone_pointer_border));
        mMarkerBorder.setStrokeWidth(getPixels(2));
        mMarkerBorder.setStrokeCap(Paint.Cap.BUTT);
        mMarkerBorder.setStyle(Paint.Style.STROKE);
        mMarkerFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerFill.setColor(getResources().getColor(R.color.omni_workout_hrzone_pointer_fill));
        mMarkerFill.setStyle(Paint.Style.FILL);
        // Everything starts at -1, so no section is selected and the pointer stays hidden until
        // the first setZoneAndProgress.
        mNextProgress = -1;
        mProgress = -1;
        mNextZone = -1;
        mZone = -1;
        mCurrentProgress = -1f;
    }

    /**
     * resume.
     */
    public void resume() {
    }

    /**
     * pause.
     */
    public void pause() {
        // Snapping to the final position leaves a paused view showing the target value instead of
        // an intermediate pointer position.
        cancelAnimation(true);
    }

    /**
     * set in ambient mode drawing.
     *
     * @param ambientMode ambientMode
     */
    public void setInAmbientMode(boolean ambientMode) {
        // Acts only on an actual change, so repeated calls neither reload colors nor redraw.
        if (mInAmbientMode != ambientMode) {
            if (ambientMode) {
                // Snaps to the pending target first, because setZoneAndProgress never animates in
                // ambient mode and the frame must show the final value.
                cancelAnimation(true);
                // Set all the colors to grey scale.
                mSelectedPaint.setColor(getResources().getColor(R.color.omni_workout_hrzone_selected_ambient));
                mUnselectedPaint.setColor(getResources().getColor(R.color.omni_workout_hrzone_unselected_ambient));
                mLinePaint.setColor(getResources().getColor(R.color.omni_workout_hrzone_line_ambient));
                mSelectedTextPaint.setColor(getResources().getColor(R.color.omni_workout_hrzone_text_selected_ambient));
                mUnselectedTextPaint.setColor(getResources().getColor(R.color.omni_workout_hrzone_text_unselected_ambient));
                mMarkerBorder.setColor(getResources().getColor(R.color.omni_workout_hrzone_pointer_border_ambient));
                mMarkerFill.setColor(getResources().getColor(R.color.omni_workout_hrzone_pointer_fill_ambient));
                // Turn off anti-alias render
                mSelectedPaint.setAntiAlias(false);
                mUnselectedPaint.setAntiAlias(false);
                mLinePaint.setAntiAlias(false);
                mSelectedTextPaint.setAntiAlias(false);
                mUnselectedTextPaint.setAntiAlias(false);
                mMarkerBorder.setAntiAlias(false);
                mMarkerFill.setAntiAlias(false);
            } else {
                // Set all colors to original color
                mSelectedPaint.setColor(getResources().getColor(R.color.omni_workout_hrzone_selected));
                mUnselectedPaint.setColor(getResources().getColor(R.color.omni_workout_hrzone_unselected));
                mLinePaint.setColor(getResources().getColor(R.color.omni_workout_hrzone_line));
                mSelectedTextPaint.setColor(getResources().getColor(R.color.omni_workout_hrzone_text_selected));
                mUnselectedTextPaint.setColor(getResources().getColor(R.color.omni_workout_hrzone_text_unselected));
                mMarkerBorder.setColor(getResources().getColor(R.color.omni_workout_hrzone_pointer_border));
                mMarkerFill.setColor(getResources().getColor(R.color.omni_workout_hrzone_pointer_fill));
                // Turn on anti-alias render
                mSelectedPaint.setAntiAlias(true);
                mUnselectedPaint.setAntiAlias(true);
                mLinePaint.setAntiAlias(true);
                mSelectedTextPaint.setAntiAlias(true);
                mUnselectedTextPaint.setAntiAlias(true);
                mMarkerBorder.setAntiAlias(true);
                mMarkerFill.setAntiAlias(true);
            }

            // The flag is stored after the paints are swapped, and invalidate redraws the view
            // with the new colors.
            mInAmbientMode = ambientMode;
            invalidate();
        }
    }

    /**
     * set zone and progress for UI display.
     *
     * @param zone     zone.
     * @param progress progress.
     * @param animate  animate between previous and the new zone and progress.
     */
    public void setZoneAndProgress(int zone, int progress, boolean animate) {
        // Zone must be -1..4, one per arc, and progress must be -1..100; anything else throws
        // IllegalArgumentException.
        if (zone < -1 || zone >= 5) {
            throw new IllegalArgumentException("invalid zone:" + zone);
        }
        if (progress < -1 || progress > 100) {
            throw new IllegalArgumentException("invalid progress:" + progress);
        }
        // Skips the request only when no animation is running and both values equal the committed
        // ones. While an animation runs, even a repeat of its target goes on to restart from the
        // current position.
        if (mAnimator == null && mZone == zone && progress == mProgress) {
            return;
        }
        // Does not snap: mCurrentProgress keeps the intermediate value so the next animation can
        // resume from where the pointer is.
        cancelAnimation(false);
        if (!animate) {
            mZone = zone;
            mProgress = progress;
            mCurrentProgress = progress;
            invalidate();
        } else {
            // These requests are applied at once even when animate is true: ambient mode, a hidden
            // pointer (-1), or an unchanged progress where only the zone differs.
            if (mInAmbientMode || progress == -1 || progress == mProgress) {
                mZone = zone;
                mProgress = progress;
                mCurrentProgress = progress;
                invalidate();
            } else {
                // mZone is left unchanged here, so the selected arc switches only when the
                // animation ends, after the pointer arrives.
                mNextZone = zone;
                mNextProgress = progress;
                float startProgress = mCurrentProgress;
                // A hidden pointer has no position to start from, so it sweeps from 0; e.g. the
                // first animated call with progress 40 animates 0→40.
                if (startProgress == -1) {
                    startProgress = 0;
                }
                startAnimation(startProgress, progress);
            }
        }
    }

    /**
     * With moveToFinalPosition false, only the animator is dropped. With true, any pending target
     * is committed and the drawn progress is aligned to it, with a redraw only if the pointer
     * actually moves.
     */
    private void cancelAnimation(boolean moveToFinalPosition) {
        boolean needReDraw = false;
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        if (moveToFinalPosition) {
            // A target of -1 never reaches startAnimation, because setZoneAndProgress applies it
            // at once, so -1 here reliably means no target is pending.
            if (mNextProgress != -1) {
                mProgress = mNextProgress;
                mZone = mNextZone;
            }
            if (mCurrentProgress != mProgress) {
                needReDraw = true;
            }
            mCurrentProgress = mProgress;
            mNextProgress = -1;
            mNextZone = -1;
        }
        if (needReDraw) {
            invalidate();
        }
    }

    /**
     * Callers must cancel any previous animator first; a second concurrent animation throws
     * IllegalStateException.
     */
    private void startAnimation(float current, int target) {
        if (mAnimator != null) {
            throw new IllegalStateException("already in an animation");
        }
        mAnimator = ValueAnimator.ofFloat(current, target).setDuration(300);
        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Commits the target and clears the pending fields, leaving the view in the same
                // state as an immediate set.
                mAnimator = null;
                mProgress = mNextProgress;
                mZone = mNextZone;
                mNextZone = -1;
                mNextProgress = -1;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame only moves the drawn pointer and redraws; zone and committed progress
                // stay unchanged until the end.
                mCurrentProgress = (float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The origin moves to the bottom centre, so the ellipse has radii width/2 and height, and
        // angles 180°–360° trace its upper half.
        int xCenter = getWidth() / 2;
        int yCenter = getHeight();
        int saveCount = canvas.save();
        canvas.translate(xCenter, yCenter);

        // Draw arcs
        drawArcs(canvas, xCenter, yCenter);

        // draw text
        drawText(canvas, xCenter);

        // draw pointer
        drawMarker(canvas, mCurrentProgress, xCenter, mSelectedPaint.getStrokeWidth());

        // Drawing order matters: arcs first, then labels, then the pointer on top of both.
        canvas.restoreToCount(saveCount);
    }

    /**
     * The parameter receives the full view height. The oval is inset by half the stroke so the
     * stroke stays inside the view. Each of the five sections sweeps 36°. Sections 0–3 are
     * shortened by 0.5° and sections 1–4 start 0.05° late to leave gaps; e.g. section 0 covers
     * 180°–215.5° and section 1 covers 216.05°–251.55°.
     */
    private void drawArcs(Canvas canvas, int xHalf, int yHalf) {
        // We need split the whole sector into five section.
        // Each section is split by thin empty gap. So it requires epsilon param to help the split.
        float epsilon = 0.5f;
        // The start position of arc. (180 degree)
        float startPoint = 180.0f;
        // Default stroke is 23dp.
        float strokeWidth = mSelectedPaint.getStrokeWidth();
        // Calculates arc field
        RectF oval = new RectF(-xHalf + strokeWidth / 2, -yHalf + strokeWidth / 2, xHalf - strokeWidth / 2, yHalf - strokeWidth / 2);
        // Calculates the exact arc range and start point
        float swipe = startPoint / 5;
        for (int i = 0; i < 5; i++) {
            if (i == 0) {
                canvas.drawArc(oval, startPoint, swipe - epsilon, false, i == mZone ? mSelectedPaint : mUnselectedPaint);
            } else if (i == 4) {
                canvas.drawArc(oval, startPoint + epsilon / 10, swipe, false, i == mZone ? mSelectedPaint : mUnselectedPaint);
            } else {
                canvas.drawArc(oval, startPoint + epsilon / 10, swipe - epsilon, false, i == mZone ? mSelectedPaint : mUnselectedPaint);
            }
            startPoint += swipe;
        }
        // Deflate the rectangle by half of the stroke width.
        oval.inset(strokeWidth / 2, strokeWidth / 2);
    }

    /**
     * Labels 1–5 are centred on each section's middle angle. Each is drawn upright at distance
     * xHalf − 0.8×stroke above the origin and then rotated: section 0's centre of 18° gives a
     * rotation of −72° (left), section 2 gives 0° (top) and section 4 gives +72° (right). The
     * radius comes from the width alone, so labels sit on the arcs when the height equals half the
     * width.
     */
    private void drawText(Canvas canvas, int xHalf) {
        // Default stroke is 23dp.
        float strokeWidth = mSelectedPaint.getStrokeWidth();
        // startPoints: the arc start point
        float startPoint = 0.0f;
        // The sweep of each of the five sections of the 180 degree arc.
        float swipe = 180.0f / 5;
        // The distance from the origin point at xAxis to the text inside the stroke line.
        int distance2Arc = (int) (xHalf - strokeWidth * 0.8f);
        for (int i = 0; i < 5; i++) {
            canvas.save();
            float centerDegree = startPoint + swipe / 2;
            // Angle of the section center measured from the vertical axis.
            centerDegree = 90.0f - centerDegree;
            // Rotate counterclockwise for the left half.
            centerDegree = -centerDegree;
            canvas.rotate(centerDegree, 0, 0);
            // The center of text has the same distance to origin point as arc center.
            // That means the arc center and text center are in the same rotated line with origin point.
            canvas.drawText("" + (i + 1), 0, -distance2Arc, i == mZone ? mSelectedTextPaint : mUnselectedTextPaint);
            canvas.restore();
            startPoint += swipe;
        }
    }

    /**
     * Any progress outside 0..100, including -1 and NaN, draws no pointer. Progress maps linearly
     * to a rotation from the vertical: 0 → −90° (left end), 50 → 0° (top), 100 → +90° (right end).
     */
    private void drawMarker(Canvas canvas, float progress, int xHalf, float strokeWidth) {
        if (!(progress >= 0 && progress <= 100)) {
            return;
        }
        int count = canvas.save();
        float degree = 180.0f;
        degree = degree * progress / 100f;
        degree = 90.0f - degree;
        // Graph rotate called by degree
        canvas.rotate(-degree);
        // Moves the triangle's base to the inner edge of the arc stroke, so its apex points
        // outward into the arc.
        canvas.translate(0, -(xHalf - strokeWidth));
        // Draw pointer border
        canvas.drawPath(mMarkerPath, mMarkerBorder);
        // Draw pointer fill
        canvas.drawPath(mMarkerPath, mMarkerFill);
        // The border is stroked first and the fill is painted over it, so the fill covers the
        // inner half of the border line.
        canvas.restoreToCount(count);
    }

    /**
     * Converts dp to pixels with the display density; e.g. 23dp at density 2.0 gives 46px.
     */
    private float getPixels(int input) {
        Resources r = getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, input, r.getDisplayMetrics());
    }
}
