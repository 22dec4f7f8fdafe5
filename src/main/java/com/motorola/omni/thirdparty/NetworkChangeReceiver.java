/*
 * Reacts to connectivity broadcasts: when the active network is connected it runs the third-party
 * network hook, retries failed uploads and, with upload turned on, checks whether to start auto
 * restore; when it is lost it cancels any restore.
 */
package com.motorola.omni.thirdparty;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.motorola.omni.RestoreService;
import com.motorola.omni.SettingsManager;
import com.motorola.omni.UploaderService;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Broadcasts with a null or different action are ignored.
        if (intent.getAction() != null && intent.getAction().equals(
                ConnectivityManager.CONNECTIVITY_ACTION)) {
            ConnectivityManager cm =
                    (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network counts as disconnected, so the restore is cancelled in that
            // case too.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();
            if (isConnected) {
                // Network is connected
                ThirdPartyUtils.onNetworkConnected(context);
                UploaderService.tryFailedUploads(context);
                if (SettingsManager.getInstance().isUploadOn(context))
                    RestoreService.checkAndStartAutoRestore(context);
            } else {
                // Network is disconnected
                RestoreService.cancelRestore(context);
            }
        }
    }
}
