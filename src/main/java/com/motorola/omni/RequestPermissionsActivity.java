/*
 * Either forwards at once or waits for the permission result. onCreate forwards when
 * requestPermissions returns false. The result callback forwards only if the permissions now hold,
 * and otherwise just finishes.
 */
package com.motorola.omni;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.motorola.omni.common.CommonPermissionsUtils;

/**
 * Asks for the missing phone permissions and, once they are granted, continues to
 * GoogleFitAuthActivity with the same is_enable extra.
 */
public class RequestPermissionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null check skips the request on recreation, so a rotated screen does not ask twice.
        if (savedInstanceState == null && !CommonPermissionsUtils.requestPermissions(this)) {
            continueToGoogleFit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if (CommonPermissionsUtils.hasPermissions(this)) {
            continueToGoogleFit();
        } else {
            finish();
        }
    }

    private void continueToGoogleFit() {
        Intent intent = new Intent(this, GoogleFitAuthActivity.class);
        // A missing extra is passed on as false.
        intent.putExtra("is_enable", getIntent().getBooleanExtra("is_enable", false));
        startActivity(intent);
        finish();
    }
}
