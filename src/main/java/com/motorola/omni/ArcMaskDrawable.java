/*
 * Draws a bitmap stretched over the bounds, but only inside a pie wedge. setArcValues sets the
 * wedge's start and sweep and asks for a redraw. draw maps the bitmap onto the bounds through the
 * shader's local matrix, then rotates the canvas a quarter turn back so that angle 0 falls at
 * twelve o'clock. Alpha and the color filter go on the same paint, so they tint only the wedge.
 */
package com.motorola.omni;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap, scaled to the bounds, inside the wedge of an arc. Angles are measured clockwise
 * from the top, like the heart rate clock drawn into the bitmap.
 */
public class ArcMaskDrawable extends Drawable {
    private final Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mStartAngle = 0;
    /**
     * The default start 0 and sweep 360 draw the whole oval until setArcValues is called.
     */
    private int mSweep = 360;

    public ArcMaskDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
        // CLAMP repeats the edge pixels, though the matrix set in draw makes the bitmap cover the
        // bounds exactly.
        mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    public void setArcValues(int startAngle, int sweep) {
        mStartAngle = startAngle;
        mSweep = sweep;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        mRect.set(getBounds());
        Matrix matrix = new Matrix();
        // FILL scales each axis on its own, so a 100x100 bitmap in 200x100 bounds is stretched
        // twice as wide and not kept square.
        matrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), mRect,
                Matrix.ScaleToFit.FILL);
        mPaint.getShader().setLocalMatrix(matrix);
        canvas.save();
        // the bitmap's angle 0 is at three o'clock
        canvas.rotate(-90, mRect.centerX(), mRect.centerY());
        // useCenter true closes the arc through the centre, giving a pie slice rather than a ring
        // segment.
        canvas.drawArc(mRect, mStartAngle, mSweep, true, mPaint);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The area outside the wedge is left transparent, so the drawable can never be opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
