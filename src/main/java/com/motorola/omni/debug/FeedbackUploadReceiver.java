/*
 * Passes every broadcast it receives to the shared FeedbackManager by calling handleUploadFeedback
 * with true.
 */
package com.motorola.omni.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for handling feedback upload
 */
public class FeedbackUploadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        FeedbackManager feedbackManager = FeedbackManager.getInstance(context);
        feedbackManager.handleUploadFeedback(true);
    }
}
