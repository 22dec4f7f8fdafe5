/*
 * Watches a wearable settings content URI for Play Store availability and runs
 * AppCheckService.checkForAppStore whenever it changes, plus once at registration. Callbacks run
 * on a dedicated HandlerThread created in registerObserver. That method must come before
 * unregisterContentObserver, which unregisters the observer and quits that thread.
 */
package com.motorola.omni;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

public class PlayStoreAvailabilityListener {
    private static final String TAG = PlayStoreAvailabilityListener.class.getSimpleName();
    private static final Uri PLAY_STORE_AVAILABILITY_URI = new Uri.Builder()
            .scheme("content")
            .authority("com.google.android.wearable.settings")
            .path("play_store_availability")
            .build();

    private Context mContext;
    private ContentObserver mObserver;
    private HandlerThread mHandlerThread;

    /**
     * Keeping only the application context stops the listener from holding a shorter-lived context
     * alive.
     */
    public PlayStoreAvailabilityListener(Context context) {
        // Let's be defensive here...
        mContext = context.getApplicationContext();
    }

    /**
     * Sets up the thread and observer that unregisterContentObserver later releases.
     */
    public void registerObserver() {
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        Handler handler = new Handler(mHandlerThread.getLooper());

        ContentResolver contentResolver = mContext.getContentResolver();
        watchPlayStoreAvailability(handler, contentResolver);
    }

    public void unregisterContentObserver() {
        ContentResolver contentResolver = mContext.getContentResolver();
        contentResolver.unregisterContentObserver(mObserver);
        mHandlerThread.quitSafely();
    }

    private void watchPlayStoreAvailability(Handler handler, ContentResolver contentResolver) {
        // Both onChange overloads end in the URI check. The one-argument form has no URI, so it
        // supplies the watched URI itself.
        mObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                this.onChange(selfChange, PLAY_STORE_AVAILABILITY_URI);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Because descendants are watched, changes on child URIs also arrive here, but
                // only the exact watched URI triggers the check.
                if (PLAY_STORE_AVAILABILITY_URI.equals(uri)) {
                    AppCheckService.checkForAppStore(mContext);
                }
            }
        };
        contentResolver.registerContentObserver(PLAY_STORE_AVAILABILITY_URI, true, mObserver);
        // Posts a change to the handler right away, giving an initial check on the handler thread
        // without waiting for a real change.
        mObserver.dispatchChange(true, PLAY_STORE_AVAILABILITY_URI);
    }
}
