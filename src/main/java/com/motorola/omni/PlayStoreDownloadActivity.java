/*
 * Opens either the in-app download screen on China-product builds or this package's Play Store
 * page through the wearable app. It then logs an install statistic on both paths and finishes at
 * once, showing no UI of its own.
 */
package com.motorola.omni;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.motorola.omni.analytics.CheckinManager;

public class PlayStoreDownloadActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Utils.isChinaProduct(this)) {
            Intent intent = new Intent(this, DownloadPhoneApp.class);
            startActivity(intent);
        } else {
            // Launch the Play Store for this package through the wearable app.
            Intent playIntent = new Intent("com.google.android.clockwork.home.LAUNCH_PLAY_STORE_ACTION");
            playIntent.setPackage("com.google.android.wearable.app");
            playIntent.putExtra("package_name", getPackageName());
            startActivity(playIntent);
        }

        CheckinManager.getInstance(this).logInstallAppStats("mpap", 3);
        finish();
    }
}
