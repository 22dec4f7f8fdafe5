package com.motorola.omni;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity that tells the user to download the phone app.
 *
 */
public class DownloadPhoneApp extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
      // The screen is just this layout, with no other logic.
      setContentView(R.layout.activity_download_phone_app);
  }

}
