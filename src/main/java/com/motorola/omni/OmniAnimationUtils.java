package com.motorola.omni;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * All functionality where animation is a secondary means to the end (ie. crossfade, slide).
 */
public class OmniAnimationUtils {

    /**
     * Holds the view weakly so a running animator does not keep it alive; updates after the view
     * is collected are dropped.
     */
    private static class ImageRotationUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        WeakReference<View> mViewReference = null;

        ImageRotationUpdateListener(View v) {
            mViewReference = new WeakReference<View>(v);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            View v = mViewReference.get();
            if (v != null) {
                float value = (float) animation.getAnimatedValue();
                v.setRotation(value);
            }
        }
    }

    /**
     * Same weak-reference rule as ImageRotationUpdateListener, for a progress bar.
     */
    private static class LoadingFillAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        WeakReference<ProgressBar> mProgressBarReference = null;

        LoadingFillAnimatorUpdateListener(ProgressBar b) {
            mProgressBarReference = new WeakReference<ProgressBar>(b);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            ProgressBar b = mProgressBarReference.get();
            if (b != null) {
                float value = (float) animation.getAnimatedValue();
                updateProgressBar(b, value);
            }
        }
    }

    /**
     * Update a progress bar
     *
     * @param progressBar
     * @param value
     */
    private static void updateProgressBar(ProgressBar progressBar, float value) {
        if (progressBar != null) {
            // The cast truncates, so 42.9 becomes 42. ProgressBar clamps the value to its own
            // 0..max range.
            progressBar.setProgress((int) value);
        }
    }

    /**
     * Animate the fill percentage of the passed in progress bar from 0 to targetValue
     *
     * @param animator
     * @param progressBar
     * @param targetValue
     * @param initialImageRotation
     * @param duration
     */
    public static ValueAnimator startLoadingFillAnimation(ValueAnimator animator, ProgressBar progressBar,
            float targetValue, float initialImageRotation, int duration) {
        // Fills from 0, so the bar visibly empties first even if it already showed progress.
        return startLoadingFillAnimation(animator, progressBar, 0f, targetValue, initialImageRotation, duration);
    }

    /**
     * Animate the fill of the passed in progress bar - from given start value to target value
     *
     * @param animator
     * @param progressBar
     * @param startValue
     * @param targetValue
     * @param initialImageRotation
     * @param duration
     */
    public static ValueAnimator startLoadingFillAnimation(ValueAnimator animator,
            ProgressBar progressBar, float startValue, float targetValue, float initialImageRotation, int duration) {

        if (progressBar != null) {
            // Rotation is set once before the fill, so the fill starts from this angle for the
            // whole animation.
            progressBar.setRotation(initialImageRotation);
            // A new animator is built on every call and returned, so the caller can keep it and
            // cancel it.
            animator = ValueAnimator.ofFloat(startValue, targetValue);
            animator.addUpdateListener(new LoadingFillAnimatorUpdateListener(progressBar));
            animator.setDuration(duration);
            animator.setInterpolator(new LinearInterpolator());  // default interpolator eases in and out
            animator.start();
        }
        return animator;
    }

    /**
     * Animations required for progress and pending goal progress bars
     *
     * @param handler
     * @param progressBar1
     * @param progressBar2
     * @param startValue1
     * @param targetValue1
     * @param target1StartAngle
     * @param startValue2
     * @param targetValue2
     * @param target2StartAngle
     * @param target2EndAngle
     * @param duration1
     * @param duration2
     * @param secondStageDelay
     */
    public static void startDoubleFillLoadingAnimation(Handler handler, final ProgressBar progressBar1, final ProgressBar progressBar2,
                                                       float startValue1, float targetValue1, float target1StartAngle,
                                                       final float startValue2, final float targetValue2, float target2StartAngle, final float target2EndAngle,
                                                       final int duration1, final int duration2, int secondStageDelay) {

        // Without a handler nothing runs at all, not even the first stage.
        if (handler != null) {
            ValueAnimator firstFowardsFillAnimator = new ValueAnimator();
            ValueAnimator firstRotationAnimator = new ValueAnimator();
            // no animation necessary
           if (startValue1 == targetValue1
                    &&
                    startValue2 == targetValue2
                    &&
                    target2StartAngle == target2EndAngle) {
            } else { // generate animation (if possible)
                // Animate first bar partially filling
                OmniAnimationUtils.startLoadingFillAnimation(firstFowardsFillAnimator, progressBar1,
                        startValue1, targetValue1, target1StartAngle, duration1);
                // The first bar's fill and the second bar's rotation run side by side, both for
                // duration1.
                OmniAnimationUtils.startRotationAnimation(firstRotationAnimator, progressBar2, target2StartAngle, target2EndAngle, duration1);
            }
            // Follow up with:
            // Animate second bar partially filling from its end angle

            // run 2nd stage with delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressBar2 != null) {
                        ValueAnimator secondFowardsFillAnimator = new ValueAnimator();
                        // The second bar starts at target2EndAngle, the angle where the
                        // first-stage rotation ended, so the hand-off does not jump.
                        OmniAnimationUtils.startLoadingFillAnimation(secondFowardsFillAnimator,
                                progressBar2, startValue2, targetValue2, target2EndAngle, duration2);
                    }
                }
            }, secondStageDelay);
        }
    }

    /**
     * Start a rotation animation
     *
     * @param animator
     * @param target
     * @param startAngle
     * @param targetAngle
     * @param duration
     */
    public static ValueAnimator startRotationAnimation(ValueAnimator animator,
            View target, float startAngle, float targetAngle, int duration) {

        // A null target is ignored and no animator is started.
        if (target != null) {
            animator = ValueAnimator.ofFloat(startAngle, targetAngle);
            animator.addUpdateListener(new ImageRotationUpdateListener(target));
            animator.setDuration(duration);
            animator.setInterpolator(new LinearInterpolator());  // default interpolator eases in and out
            animator.start();
        }
        return animator;
    }

    /**
     * Stop a value animator
     *
     * @param loadingFillAnimator
     */
    public static void cleanupAnimator(ValueAnimator loadingFillAnimator) {
        // Null is allowed, so this can be called before any animation was started.
        if (loadingFillAnimator != null) {
            loadingFillAnimator.cancel();
        }
    }

    /**
     * Fade out a view
     *
     * @param parentView
     * @param viewIdToFade
     */
    public static void fadeOutView(View parentView, int viewIdToFade) {
        // 165 ms, the same delay the slide helpers below use.
        fadeOutView(parentView, viewIdToFade, 165);
    }

    /**
     * Fade out a view (specify duration)
     *
     * @param parentView
     * @param viewIdToFade
     * @param animDuration
     */
    public static void fadeOutView(View parentView, int viewIdToFade, int animDuration) {
        if (parentView != null) {
            final View fadeOutView = parentView.findViewById(viewIdToFade);
            if (fadeOutView != null) {
                // Forcing full alpha and VISIBLE first makes the fade start from fully shown, even
                // if the view was hidden.
                fadeOutView.setAlpha(1.0f);
                fadeOutView.setVisibility(View.VISIBLE);
                fadeOutView.animate().alpha(0.0f)
                        .setDuration(animDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // GONE also frees the view's layout space.
                                fadeOutView.setVisibility(View.GONE);
                            }
                        });
            }
        }
    }

    /**
     * Fade in a view
     *
     * @param parentView
     * @param viewIdToFade
     */
    public static void fadeInView(View parentView, int viewIdToFade) {
        fadeInView(parentView, viewIdToFade, 165);
    }

    /**
     * Fade in a view (specify duration)
     *
     * @param parentView
     * @param viewIdToFade
     * @param animDuration
     */
    public static void fadeInView(View parentView, int viewIdToFade, int animDuration) {
        if (parentView != null) {
            final View fadeInView = parentView.findViewById(viewIdToFade);
            if (fadeInView != null) {
                // Starts from fully transparent, whatever alpha the view had before.
                fadeInView.setAlpha(0.0f);
                fadeInView.setVisibility(View.VISIBLE);
                fadeInView.animate().alpha(1.0f)
                        .setDuration(animDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                fadeInView.setVisibility(View.VISIBLE);
                            }
                        });
            }
        }
    }

    /**
     * Cross slide two views
     *
     * @param context
     * @param slideNotifHandler
     * @param parentView
     * @param slideOutViewId
     * @param slideInViewId
     */
    public static void crossSlideViews(
            Context context, Handler slideNotifHandler, View parentView,
            int slideOutViewId, int slideInViewId) {

        if (parentView != null && slideNotifHandler != null) {
            int preAnimDelay = 0;
            // An id of -1 means there is no view to slide out.
            final View slideOutView = (slideOutViewId == -1)
                    ? null : parentView.findViewById(slideOutViewId);
            final View slideInView = parentView.findViewById(slideInViewId);
            if (slideInView != null) {
                if (slideOutView != null) {
                    // The slide-in waits 165 ms so it starts after the slide-out has begun.
                    preAnimDelay = 165;
                    slideOutView.setVisibility(View.VISIBLE);
                    final Animation slide_out_uptop = AnimationUtils.loadAnimation(context, R.anim.slide_out_uptop);
                    slideOutView.startAnimation(slide_out_uptop);
                }
                final Animation slide_in_frombottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_frombottom);
                // With no slide-out view the delay is 0, but the slide-in still runs on a later
                // handler pass, not during this call.
                slideNotifHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        slideInView.setVisibility(View.VISIBLE);
                        slideInView.startAnimation(slide_in_frombottom);
                        if (slideOutView != null) {
                            // INVISIBLE keeps the slid-out view's layout space, unlike
                            // fadeOutView's GONE.
                            slideOutView.setVisibility(View.INVISIBLE);
                        }
                    }
                }, preAnimDelay);
            } else if (slideOutView != null) {
                preAnimDelay = 165;
                slideOutView.setVisibility(View.VISIBLE);
                final Animation slide_out_uptop = AnimationUtils.loadAnimation(context, R.anim.slide_out_uptop);
                slideOutView.startAnimation(slide_out_uptop);
                slideNotifHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (slideOutView != null) {
                            slideOutView.setVisibility(View.INVISIBLE);
                        }
                    }
                }, preAnimDelay);
            }
        }
    }

    /**
     * Slide in a view
     *
     * @param context
     * @param slideNotifHandler
     * @param parentView
     * @param slideInViewId
     */
    public static void slideInView(Context context,
             Handler slideNotifHandler, View parentView, int slideInViewId) {

        if (parentView != null && slideNotifHandler != null) {
            final View slideInView = parentView.findViewById(slideInViewId);
            if (slideInView != null) {
                final Animation slide_in_frombottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_frombottom);
                // The fixed 165 ms delay keeps timing in step with slideOutView and
                // crossSlideViews.
                slideNotifHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        slideInView.setVisibility(View.VISIBLE);
                        slideInView.startAnimation(slide_in_frombottom);
                    }
                }, 165L); // default
            }
        }
    }

    /**
     * Slide out a view
     *
     * @param context
     * @param slideNotifHandler
     * @param parentView
     * @param slideOutViewId
     */
    public static void slideOutView(Context context,
            Handler slideNotifHandler, View parentView, int slideOutViewId) {

        if (parentView != null && slideNotifHandler != null) {

            final View slideOutView = parentView.findViewById(slideOutViewId);
            if (slideOutView != null) {
                slideOutView.setVisibility(View.VISIBLE);
                final Animation slide_out_uptop = AnimationUtils.loadAnimation(context, R.anim.slide_out_uptop);
                slideOutView.startAnimation(slide_out_uptop);
                slideNotifHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (slideOutView != null) {
                            slideOutView.setVisibility(View.INVISIBLE);
                        }
                    }
                }, 165L);
            }
        }
    }

    /**
     * Slide an existing textview off screen, force its new value into place, and slide
     * it back on.
     *
     * @param context
     * @param slideNotifHandler
     * @param parentView
     * @param newViewId
     * @param newText
     */
    public static void slideToUpdateCurrentText(
            final Context context, Handler slideNotifHandler, View parentView,
            int newViewId, final String newText) {

        // A size of -1 means keep the current text size.
        slideToUpdateCurrentText(context, slideNotifHandler, parentView, newViewId, newText, -1F);
    }

    /**
     * Slide an existing textview off screen, force its value and FONT SIZE, and slide
     * it back on.
     *
     * @param context
     * @param slideNotifHandler
     * @param parentView
     * @param newViewId
     * @param newText
     * @param newSize
     */
    public static void slideToUpdateCurrentText(
            final Context context, Handler slideNotifHandler, View parentView,
            int newViewId, final String newText, final float newSize) {

        if (parentView != null && slideNotifHandler != null) {
            final TextView textView = (TextView)parentView.findViewById(newViewId);
            if (textView != null) {
                // Only a visible view is animated. A hidden one gets its text at once and keeps
                // its current size, even when newSize is given.
                if (textView.getVisibility() == View.VISIBLE) {
                    final Animation slideAnim = AnimationUtils.loadAnimation(context, R.anim.slide_out_uptop);
                    textView.startAnimation(slideAnim);
                    slideNotifHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (textView != null) {
                                textView.setText(newText);
                                // newSize is in pixels, not sp; zero or below leaves the size
                                // alone.
                                if (newSize > 0F) {
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                                }
                                final Animation slide_in_frombottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_frombottom);
                                textView.startAnimation(slide_in_frombottom);
                            }
                        }
                    }, 165L);
                } else {
                    // no wait in animation
                    textView.setText(newText);
                }
            }
        }
    }

    /**
     * Return given fraction percent of the current display width.
     *
     * @param context
     * @param fraction
     * @return pixel of dimension
     */
    public static int getPercentPixelsWidth(Context context, float fraction) {
        int dimension = 0;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point pointSize = new Point();

        display.getSize(pointSize);
        dimension = pointSize.x;

        // fraction is a 0..1 ratio, not a percentage. Example: 1080 px wide with 0.333 gives
        // 359.64, truncated to 359.
        return (int)(dimension * fraction);
    }

    /**
     * Return given fraction percent of the current display height.
     *
     * @param context
     * @param fraction
     * @return pixel of dimension
     */
    public static int getPercentPixelsHeight(Context context, float fraction) {
        int dimension = 0;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point pointSize = new Point();

        display.getSize(pointSize);
        // Same rule as the width variant, applied to pointSize.y.
        dimension = pointSize.y;

        return (int)(dimension * fraction);
    }
}
