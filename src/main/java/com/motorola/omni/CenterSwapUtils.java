package com.motorola.omni;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;

/**
 *
 * Some screens use content in both the top and middle portion. Additional complexity is
 * added when the user can swap between the goal in the mid and current data in the top or the
 * current data in the mid and the goal in the top.
 *
 * CenterSwapUtils handles the animations around displaying and swapping the mid and top portions.
 *
 */
public class CenterSwapUtils {

  /**
   * This swaps the textviews in the mid and center portion of the card.
   *
   * @param context
   * @param handler
   * @param mainView
   * @param currentCenter
   * @return the new center value
   */
  public static int swapCenter(Context context,
                               Handler handler,
                               View mainView,
                               int currentCenter) {

    int outContentViewId = 0, outLabelViewId = 0, inContentViewId = 0, inLabelViewId = 0;

    int newCenter = currentCenter;

    // Center 0 means the center texts are showing and 1 means the heart-rate texts are. The
    // visible pair slides out, the other pair slides in, and the other value is returned. Any
    // other value returns unchanged with no animation, so the zero ids are never used.
    switch (currentCenter) {
      case 0:
        inContentViewId = R.id.heartrate_main_text;
        inLabelViewId = R.id.heartrate_label_text;
        outContentViewId = R.id.center_main_text;
        outLabelViewId = R.id.center_label_text;
        newCenter = 1;
        break;
      case 1:
        inContentViewId = R.id.center_main_text;
        inLabelViewId = R.id.center_label_text;
        outContentViewId = R.id.heartrate_main_text;
        outLabelViewId = R.id.heartrate_label_text;
        newCenter = 0;
        break;
      default:
        return newCenter;
    }

    OmniAnimationUtils.crossSlideViews(context, handler, mainView, outContentViewId,
        inContentViewId);
    OmniAnimationUtils.crossSlideViews(context, handler, mainView, outLabelViewId, inLabelViewId);

    return newCenter;
  }

  /**
   * Uses the same mapping: 0 slides in the center pair and 1 the heart-rate pair. An unknown value
   * returns before anything is hidden.
   */
  public static void animateInCenter(Context context,
                               Handler handler,
                               View mainView,
                               int currentCenter) {
    int inContentViewId = 0, inLabelViewId = 0;

    switch (currentCenter) {
      case 0:
        inContentViewId = R.id.center_main_text;
        inLabelViewId = R.id.center_label_text;
        break;
      case 1:
        inContentViewId = R.id.heartrate_main_text;
        inLabelViewId = R.id.heartrate_label_text;
        break;
      default:
        return;
    }

    // All four texts are hidden first, so only the pair slid in ends up visible. The heart-rate
    // icon is kept visible whichever pair is chosen.
    setAllTextViewsInvisible(mainView);
    View heartRateIconView = mainView.findViewById(R.id.heartrate_icon);
    if (heartRateIconView != null) {
      heartRateIconView.setVisibility(View.VISIBLE);
    }
    OmniAnimationUtils.slideInView(context, handler, mainView, inContentViewId);
    OmniAnimationUtils.slideInView(context, handler, mainView, inLabelViewId);

  }

  /**
   * The lookups here are not null-checked, so mainView must contain all four text views.
   */
  private static void setAllTextViewsInvisible(View mainView) {
    View heartRateMainText = mainView.findViewById(R.id.heartrate_main_text);
    heartRateMainText.setVisibility(View.INVISIBLE);
    mainView.findViewById(R.id.heartrate_label_text).setVisibility(View.INVISIBLE);

    mainView.findViewById(R.id.center_main_text).setVisibility(View.INVISIBLE);
    mainView.findViewById(R.id.center_label_text).setVisibility(View.INVISIBLE);
  }

  /**
   * Immediately set the views to the appropriate values for the given current center value.
   *
   * @param mainView
   * @param currentCenter
   */
  public static void setCenterViews(View mainView, int currentCenter) {

    int inContentViewId = 0, inLabelViewId = 0, outContentViewId = 0, outLabelViewId = 0;

    // The cases are listed in a different order, but the mapping matches swapCenter's result: 1
    // shows the heart-rate pair and 0 the center pair. An unknown value leaves all visibility
    // untouched.
    switch (currentCenter) {
      case 1:
        inContentViewId = R.id.heartrate_main_text;
        inLabelViewId = R.id.heartrate_label_text;
        outContentViewId = R.id.center_main_text;
        outLabelViewId = R.id.center_label_text;
        break;
      case 0:
        inContentViewId = R.id.center_main_text;
        inLabelViewId = R.id.center_label_text;
        outContentViewId = R.id.heartrate_main_text;
        outLabelViewId = R.id.heartrate_label_text;
        break;
      default:
        return;
    }

    View inView = mainView.findViewById(inContentViewId);
    if (inView != null) {
      inView.setVisibility(View.VISIBLE);
    }

    inView = mainView.findViewById(inLabelViewId);
    if (inView != null) {
      inView.setVisibility(View.VISIBLE);
    }

    inView = mainView.findViewById(outContentViewId);
    if (inView != null) {
      inView.setVisibility(View.INVISIBLE);
    }

    inView = mainView.findViewById(outLabelViewId);
    if (inView != null) {
      inView.setVisibility(View.INVISIBLE);
    }

  }

  /**
   * Returns the main text view id for the given current center value.
   *
   * @param currentCenter
   * @return view id, or -1 for an unknown center value
   */
  public static int getCurrentCenterMainTextId(int currentCenter) {
    int mainTextID;

    switch (currentCenter) {
      case 0:
        mainTextID = R.id.center_main_text;
        break;
      case 1:
        mainTextID = R.id.heartrate_main_text;
        break;
      default:
        // Callers must check for -1 before using the result as a view id.
        mainTextID = -1;
        break;

    }

    return mainTextID;
  }

  /**
   * Returns the label view id for the given current center value.
   *
   * @param currentCenter
   * @return view id, or -1 for an unknown center value
   */
  public static int getCurrentCenterLabelTextId(int currentCenter) {
    int currentCenterLabelID;

    switch (currentCenter) {
      case 0:
        currentCenterLabelID = R.id.center_label_text;
        break;
      case 1:
        currentCenterLabelID = R.id.heartrate_label_text;
        break;
      default:
        currentCenterLabelID = -1;
        break;

    }
    return currentCenterLabelID;
  }

  /**
   * When the text size goes over a certain threshold, we adjust the text size to fit.
   *
   * @param res
   * @param primaryTextValue
   * @return size of text
   */
  public static float getScaledPrimaryTextSize(Resources res,
                                               int primaryTextValue) {

    // 10000 is the first five-digit value. For example, 9999 keeps the normal size and 10000
    // switches to the smaller dimension.
    boolean useSmallFontSize = (primaryTextValue >= 10000);

    float primaryTextSize = res.getDimensionPixelSize(R.dimen.center_main_font_size);

    if (useSmallFontSize) {
      primaryTextSize = res.getDimensionPixelSize(R.dimen.center_main_font_size_4_digits);
    }
    return primaryTextSize;

  }

}
