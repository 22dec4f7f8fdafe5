/*
 * Reacts to package add and remove broadcasts. For the one fitness package it records an install
 * stat of 1 on add and 0 on removal. For any broadcast naming this app's own package, whatever the
 * action, it calls AppCheckService.handleAppUpgraded.
 */
package com.motorola.omni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.motorola.omni.analytics.CheckinManager;

/**
 * Receiver for package added/removed broadcasts. Logs Google Fit installs and removals, and
 * notifies AppCheckService when this app's own package changes.
 *
 */
public class AppUpdatedReciever extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    String self = context.getApplicationContext().getPackageName();

    Uri uri = intent.getData();
    // Broadcasts without a data URI are ignored entirely, including the self-package check.
    if (uri != null) {
      // For package: URIs the scheme-specific part is the bare package name.
      String pkg = uri.getSchemeSpecificPart();

      if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
        if (pkg != null && pkg.equals("com.google.android.apps.fitness")) {
          CheckinManager.getInstance(context).logInstallAppStats("gfit", 1);
        }
      } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
        if (pkg != null && pkg.equals("com.google.android.apps.fitness")) {
          CheckinManager.getInstance(context).logInstallAppStats("gfit", 0);
        }
      }
      if (pkg != null && (pkg.equals(self))) {
        AppCheckService.handleAppUpgraded(context.getApplicationContext());
      }
    }
  }
}
