package com.motorola.omni;

import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Parent class that manages the animations on the daily counters.
 *
 */
public abstract class DailyCounterCardFragment extends Fragment {
  protected ValueAnimator mLoadingMainBarAnimator;
  protected ValueAnimator mLoadingSecondaryBarAnimator;
  protected ValueAnimator mOverageAnimator;
  /**
   * True from the moment the main-bar runnable is posted until it runs. It makes overlapping
   * updateUi calls return early.
   */
  private boolean mIsAnimating;

  /**
   * Sets the progress bar without any animation. The progress bar will start out at 0 and fill to
   * the value given.
   *
   * @param loadingBar
   * @param value
   * @param maxValue
   */
  protected void setAdjustedValues(ProgressBar loadingBar, int value, int maxValue) {
    // Progress uses a fixed 0..1000 scale capped at full. For example, 7500 of 10000 gives 750 and
    // 12000 of 10000 gives 1000. A maxValue of 0 gives a full bar for a positive value (infinity,
    // capped) and 0 for a zero value (NaN casts to 0).
    float percentValue = (float) value / maxValue;
    if (percentValue > 1.f) {
      percentValue = 1.f;
    }

    int progressBarValue = (int) (1000 * percentValue);

    loadingBar.setMax(1000);
    loadingBar.setProgress(progressBarValue);

  }

  /**
   * Uses an animator to fill the progress bar from 0 to the given value, over the given
   * duration, starting at the view's rotation.
   *
   * @param valueAnimator
   * @param loadingBar
   * @param value
   * @param maxValue
   * @param duration for this animation
   */
  protected void setAdjustedValuesWithAnimation(ValueAnimator valueAnimator,
      ProgressBar loadingBar, int value, int maxValue, int duration) {
    setAdjustedValuesWithAnimation(valueAnimator, loadingBar, 0, value, maxValue, duration);
  }

  /**
   * Uses an animator to fill the progress bar from the start value to the end value, over the
   * given duration, starting at the view's rotation.  The start value is in cases where
   * we have some configuration that fills part way before the main loading animates.
   *
   *
   * @param valueAnimator
   * @param loadingBar
   * @param startValue
   * @param endValue
   * @param maxValue
   * @param duration for this animation
   */
  protected void setAdjustedValuesWithAnimation(ValueAnimator valueAnimator,
      ProgressBar loadingBar, int startValue, int endValue, int maxValue, int duration) {

    // Both ends are capped at full. For example, start 2000 and end 6000 with max 8000 animates
    // from 250 to 750 out of 1000.
    float startPercentValue = (float) startValue / maxValue;
    float endPercentValue = (float) endValue / maxValue;
    if (endPercentValue > 1.f) {
      endPercentValue = 1.f;
    }
    if (startPercentValue > 1.f) {
      startPercentValue = 1.f;
    }
    int startProgressBarValue = (int) (1000 * startPercentValue);
    int endProgressBarValue = (int) (1000 * endPercentValue);

    loadingBar.setMax(1000);

    OmniAnimationUtils.startLoadingFillAnimation(valueAnimator, loadingBar,
        startProgressBarValue, endProgressBarValue, loadingBar.getRotation(), duration);

  }

  /**
   * Set the overage counter without animation. This counter only rotates. Therefore, the amount
   * rotated must be calculated from 0 to the value represented.
   *
   * @param value
   * @param maxValue
   */
  protected void setOverage(int value, int maxValue) {

    View overageBar = getView().findViewById(R.id.loading_bar_overage);
    overageBar.setVisibility(View.VISIBLE);

    float rotation = calculateOverageRotation(value, maxValue);
    overageBar.setRotation(rotation);

  }

  /**
   * Set the overage counter with animation. We calculate the amount that the overage circle needs
   * to rotate based on the current rotation relative to endpoint the rotation value we want, not
   * simply the way it is from 0.
   *
   * @param overageAnimator
   * @param value
   * @param maxValue
   */
  protected void setOverageWithAnimation(ValueAnimator overageAnimator, int value, int maxValue) {

    View overageBar = getView().findViewById(R.id.loading_bar_overage);
    overageBar.setVisibility(View.VISIBLE);

    // The animation starts from the current rotation, so repeated updates turn only the remaining
    // difference rather than starting from 0.
    float startRotation = overageBar.getRotation();
    float endRotation = calculateOverageRotation(value, maxValue);
    int rotationDuration = getRotationDuration((int) startRotation, (int) endRotation);

    mOverageAnimator = OmniAnimationUtils.startRotationAnimation(mOverageAnimator, overageBar,
        overageBar.getRotation(), endRotation, rotationDuration);

    // getHandler is null when the view is detached, and then updateAfterAnimation is not
    // scheduled.
    Handler handler = getView().getHandler();

    if (handler != null) {
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          updateAfterAnimation();
        }
      }, rotationDuration);
    }
  }

  /**
   * Values at or below the goal give 0 degrees, and each full goal beyond it is one turn. For
   * example, value 12500 with max 10000 gives 2500 over, which is 25% or 90 degrees.
   */
  private float calculateOverageRotation(int value, int maxValue) {
    float endRotation;
    int overage = value - maxValue;
    if (overage < 0) {
      endRotation = 0.0f;
    } else {
      float percentOverage = (float) overage / maxValue;
      endRotation = 360.0f * percentOverage;
    }
    return endRotation;
  }

  private int getRotationDuration(int startDegrees, int endDegrees) {
    int rotationDegrees = endDegrees - startDegrees;

    // Timing is 2500 ms per full turn, clamped to 0..5000. For example, 90 to 270 degrees takes
    // 1250 ms, and turning backwards takes 0 ms.
    float rotationDuration = 2500
        * ((endDegrees - startDegrees) / 360.0f);

    if (rotationDuration < 0) {
      rotationDuration = 0;
    }

    if (rotationDuration > 5000) {
      rotationDuration = 5000;
    }
    return (int) rotationDuration;
  }

  protected int getAnimationDuration(int value, int maxValue) {
    return getAnimationDuration(0, value, maxValue);
  }

  protected int getAnimationDuration(int startValue, int endValue, int maxValue) {

    // Only progress up to the goal is timed. For example, 0 to 5000 of 10000 takes 1250 ms, and
    // anything past the goal is capped at 2500 ms. A value that goes down gets 0 ms.
    int adjustedEndValue = endValue;
    if (adjustedEndValue > maxValue) {
      adjustedEndValue = maxValue;
    }
    float duration = 2500
        * ((adjustedEndValue - startValue) / (float) maxValue);

    if (duration < 0) {
      duration = 0;
    }

    if (duration > 2500) {
      duration = 2500;
    }

    return (int) duration;
  }

  protected void cleanupAnimators() {
    OmniAnimationUtils.cleanupAnimator(mLoadingMainBarAnimator);
    OmniAnimationUtils.cleanupAnimator(mLoadingSecondaryBarAnimator);
    OmniAnimationUtils.cleanupAnimator(mOverageAnimator);
  }

  /**
   * Updates the UI based on change in values to display.  This version of the method is for
   * cards with yesterday value.
   *
   * @param context
   * @param handler
   * @param maximum
   * @param currentValue
   * @param yesterdayValue
   * @param lastCurrentValue
   * @param lastYesterdayValue
   */
  public void updateUi(Context context, final Handler handler, final int maximum,
      final int currentValue, final int yesterdayValue, final int lastCurrentValue,
      final int lastYesterdayValue) {

    final View mainView = getView();

    if (mainView != null) {

      if (mLoadingMainBarAnimator != null && mLoadingMainBarAnimator.isRunning()) {
        return;
      }

      if (mLoadingSecondaryBarAnimator != null && mLoadingSecondaryBarAnimator.isRunning()) {
        return;
      }

      // Skips while a main-bar update is posted but has not yet run.
      if (mIsAnimating) {
        return;
      }

      final ProgressBar loadingBar = (ProgressBar) getView().findViewById(R.id.loading_bar_main);
      final ProgressBar loadingBarSecondary = (ProgressBar) getView()
          .findViewById(R.id.loading_bar_secondary);

      // if the current value goes down, reset the bars
      if (currentValue < lastCurrentValue) {
        // Clearing the yesterday flag makes the secondary bar animate again on this call.
        updateYesterdayBarAnimated(false);
        setAdjustedValues(loadingBar, 0, maximum);
        clearOverageBar();
        setAdjustedValues(loadingBarSecondary, 0, maximum);
      }

      // if the last value is above the maximum, we set the overage view right away
      if (lastCurrentValue > maximum) {
        // The overage bar is placed at the previous position, so the animated rotation continues
        // from there.
        setOverage(lastCurrentValue, maximum);
      }

      // The main bar waits 500 ms. When the yesterday bar animates, the wait is extended so the
      // main bar starts 250 ms before the yesterday fill ends. For example, a 1500 ms fill gives a
      // 1750 ms wait, while yesterday runs from 500 to 2000.
      int animationDelayDuration = 500;

      if (yesterdayValue != 0) {
        if (!getYesterdayBarAnimated()) {

          final int fullBarAnimationDuration = getAnimationDuration(yesterdayValue, maximum);
          if (fullBarAnimationDuration >= 250) {
            animationDelayDuration += fullBarAnimationDuration - 250;
          }

          handler.postDelayed(new Runnable() {
            @Override
            public void run() {

              setAdjustedValuesWithAnimation(mLoadingSecondaryBarAnimator, loadingBarSecondary,
                  yesterdayValue, maximum, fullBarAnimationDuration);

              updateYesterdayBarAnimated(true);
              updateLastYesterdayValue(yesterdayValue);
            }
          }, 500);
        } else {
          setAdjustedValues(loadingBarSecondary, yesterdayValue,
              maximum);
        }
      }

      if (handler != null) {
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {

            // This holds a value rather than an angle. It drops to 0 when the value went down,
            // matching the reset bars above.
            int startingAngle = lastCurrentValue;
            if (currentValue < lastCurrentValue) {
              startingAngle = 0;
            }
            int overageAnimationLaunchDelay = 0;
            // If the previous value was already past the goal, the bar is full, so the fill is
            // skipped and the overage starts with no delay.
            if (startingAngle <= maximum) {
              int animationDuration = getAnimationDuration(startingAngle, currentValue, maximum);
              overageAnimationLaunchDelay = animationDuration;

              setAdjustedValuesWithAnimation(mLoadingMainBarAnimator, loadingBar, startingAngle,
                  currentValue, maximum, animationDuration);

            }

            // Overage rotation starts after the main fill finishes. setOverageWithAnimation calls
            // updateAfterAnimation itself once its rotation ends.
            if (handler != null && currentValue > maximum) {
              handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                  setOverageWithAnimation(mOverageAnimator, currentValue, maximum);

                }
              }, overageAnimationLaunchDelay);

            } else if (handler != null) {
              handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  updateAfterAnimation();
                }
              }, overageAnimationLaunchDelay);
            }

            updateLastValue(currentValue);
            mIsAnimating = false;
          }
        }, animationDelayDuration);
        // Set after posting. The posted runnable clears it when it runs.
        mIsAnimating = true;
      }
    } // if view != null

  }

  /**
   * Make sure the overage is cleared. "Clear" here means turning off the visibility and setting
   * the rotation to 0 so it doesn't draw.
   */
  protected void clearOverageBar() {

    View mainView = getView();
    if (mainView != null) {
      View overageBar = getView().findViewById(R.id.loading_bar_overage);
      if (overageBar != null) {
        overageBar.setVisibility(View.GONE);
        // Rotation returns to 0 so the next animated overage turns from zero.
        overageBar.setRotation(0);
      }
    }

  }

  /**
   * Set loading bars to no value, clear overage.
   */
  protected void clearBars() {
    clearOverageBar();
    View mainView = getView();
    if (mainView != null) {
      ProgressBar loadingBar = (ProgressBar) getView().findViewById(R.id.loading_bar_main);
      // Only progress is reset here, and the bar's max is left as it was.
      loadingBar.setProgress(0);

      loadingBar = (ProgressBar) getView().findViewById(R.id.loading_bar_secondary);
      loadingBar.setProgress(0);
    }

  }

  abstract void updateLastYesterdayValue(int yesterdayValue);

  /**
   * This is used by some child cards.
   *
   * @param yesterdayBarAnimated
   */
  abstract void updateYesterdayBarAnimated(boolean yesterdayBarAnimated);

  /**
   * This is used by some child cards.
   *
   * @return "is yesterday card animated"
   */
  abstract boolean getYesterdayBarAnimated();

  /**
   * Set the new current value.
   *
   * @param currentStepCount
   */
  abstract void updateLastValue(int currentStepCount);

  /**
   * Update the parent after an animation completes.
   */
  abstract void updateAfterAnimation();
}
