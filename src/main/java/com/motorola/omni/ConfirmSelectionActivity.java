/*
 * Shows a confirmation icon chosen from an int extra and plays a scale-out animation on it each
 * time the activity resumes. When that animation ends, the activity finishes itself with a
 * fade-out exit transition. It is its own animation listener, and only onAnimationEnd does any
 * work.
 */
package com.motorola.omni;

import android.app.Activity;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * ConfirmSelectionActivity presents an animation on displaying and dismissing to confirm the user's
 * selection of an option.
 *
 */
public class ConfirmSelectionActivity extends Activity implements Animation.AnimationListener {

  public static final String EXTRA_TYPE = ConfirmSelectionActivity.class.getName() + ".Extra.Type";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_confirm_selection);
    // A missing extra defaults to 0, which selects the X icon; any other value selects the
    // checkmark.
    final int type = getIntent().getIntExtra(EXTRA_TYPE, 0);
    ImageView imageView = (ImageView) findViewById(R.id.img);
    int drawable = (type == 0) ? R.drawable.omni_ic_confirm_x_dim
        : R.drawable.omni_ic_confirm_checkmark_dim;
    imageView.setImageResource(drawable);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every resume, so coming back to the activity replays the animation.
    Animation scaleAnim = AnimationUtils.loadAnimation(this, R.anim.fast_scale_out);
    scaleAnim.setAnimationListener(this);
    findViewById(R.id.img).startAnimation(scaleAnim);
  }

  @Override
  public void onAnimationStart(Animation animation) {

  }

  @Override
  public void onAnimationEnd(Animation animation) {
    finish();
    // Called after finish: no enter animation for the next screen, fade-out for this one.
    overridePendingTransition(0, android.R.anim.fade_out);
  }

  @Override
  public void onAnimationRepeat(Animation animation) {

  }

}
