/*
 * Shows the onboarding entry layout. A tap on continueButton starts OnboardingPagerActivity in a
 * new task through startActivityForResult, using REQUEST_CODE.
 */
package com.motorola.omni.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.motorola.omni.R;

/*
 * Onboarding entry screen; the continue button opens
 * the onboarding pager.
 */
public class OnboardingMainActivity extends Activity{

    /**
     * Request code 1, which tags the pager launch made from the continue button.
     */
    public final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_main);

        View continueView = findViewById(R.id.continueButton);
        continueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(OnboardingMainActivity.this, OnboardingPagerActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(i, REQUEST_CODE);
            }
        });
    }
}
