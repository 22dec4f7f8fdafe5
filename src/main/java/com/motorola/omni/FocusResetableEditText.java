/*
 * Edit field that drops its focus when the back key reaches it before the input method. It also
 * drops focus on every visibility change, by running the same back-key path with no event.
 */
package com.motorola.omni;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class FocusResetableEditText extends AppCompatEditText {

    public FocusResetableEditText(Context context) {
        super(context);
    }

    public FocusResetableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusResetableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public FocusResetableEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // This reuses the back-key path so that showing or hiding the field also clears its focus.
        onKeyPreIme(KeyEvent.KEYCODE_BACK, null);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The key is still passed to the superclass, so the back press is not consumed here
            // and the return value comes from there.
            clearFocus();
        }

        return super.onKeyPreIme(keyCode, event);
    }
}
