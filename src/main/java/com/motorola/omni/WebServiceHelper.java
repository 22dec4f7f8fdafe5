/*
 * Binds to the web service whose intent comes from CCEUtils, always through the application
 * context. In SYNC mode, connectSync blocks a background thread on a latch for up to five minutes
 * while the bind completes. After that, getWebService returns the binder and disconnect unbinds.
 * The service, connected and pending fields are always changed together through updateState under
 * the object's monitor. This is how a disconnect issued while a bind is pending can unbind and
 * release the waiting thread.
 */
package com.motorola.omni;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.motorola.blur.service.blur.IMMApiWebService;
import com.motorola.ccc.cce.CCEUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * helper class for binding to web service
 */
public class WebServiceHelper {
    public enum ConnectMode {
        SYNC, ASYNC

    }

    private final Context mContext;
    private static final String TAG = WebServiceHelper.class.getSimpleName();
    private final ConnectMode mMode;

    private ServiceConnection mConnection;
    private IMMApiWebService mService;
    private boolean mConnected;
    /**
     * True from just before bindService until the bind succeeds, times out, fails or is cancelled.
     */
    private boolean mConnectionPending; // to sequence connect & disconnect
    private CountDownLatch mBindLatch;

    public WebServiceHelper(Context context, ConnectMode mode) {
        mContext = context.getApplicationContext();
        mMode = mode;
    }

    /**
     * Throws in ASYNC mode or on the main thread, because it blocks while waiting. When already
     * connected, it returns true without binding again.
     */
    public boolean connectSync() throws IllegalAccessException {
        if (mMode == ConnectMode.ASYNC || isMainThread()) {
            throw new IllegalAccessException("mode mismatch or sync called from main thread");
        }

        if (!mConnected) {

            final CountDownLatch latch = new CountDownLatch(1);
            mBindLatch = latch;

            mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    updateState(IMMApiWebService.Stub.asInterface(service), true, false);
                    latch.countDown();
                }
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // do nothing
                }
            };

            Intent bindIntent = getBindIntent();

            // Pending is set before bindService so a disconnect arriving during the wait can
            // unbind and release the latch.
            updateState(null, false, true);

            boolean bindSuccess = mContext.bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
            if (bindSuccess) {
                try {
                    // Waits 300000 ms. It wakes early when onServiceConnected or disconnect counts
                    // the latch down.
                    latch.await(TimeUnit.MINUTES.toMillis(5), TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Log.e(TAG, "interrupted while waiting for web service bind", e);
                }

                // NOTE: if there was a timeout, we try to disconnect
                synchronized (this) {
                    // Still pending but not connected means the wait timed out. If disconnect
                    // already ran, pending is false, so the binding is not released twice.
                    if (!mConnected && mConnectionPending) {
                        mContext.unbindService(mConnection);
                        updateState(null, false, false);
                    }
                }
            } else {
                updateState(null, false, false);
                Log.e(TAG, "failed to bind to web service");
            }
        }
        return mConnected;
    }

    /**
     * Throws only when called from a background thread in ASYNC mode. It does nothing when neither
     * connected nor pending, and returns true whenever it does not throw.
     */
    public boolean disconnect() throws IllegalAccessException {
        if (mMode == ConnectMode.ASYNC && !isMainThread()) {
            throw new IllegalAccessException("must be called from main thread");
        }

        synchronized (this) {
            if (mConnected || mConnectionPending) {
                mContext.unbindService(mConnection);
                updateState(null, false, false);
                if (mBindLatch != null) {
                    // Releases a connectSync that is still waiting, so it returns false right away
                    // instead of waiting out the timeout.
                    mBindLatch.countDown();
                }
            }
        }
        return true;
    }

    public IMMApiWebService getWebService() {
        return mService;
    }

    private void updateState(IMMApiWebService service, boolean connected, boolean pending) {
        synchronized(this) {
            mService = service;
            mConnected = connected;
            mConnectionPending = pending;

            if (mMode == ConnectMode.ASYNC) {
                // In ASYNC mode, notifyAll wakes any thread waiting on this object's monitor after
                // each state change.
                notifyAll();
            }
        }
    }

    private boolean isMainThread() {
        // A thread without a Looper has a null myLooper, so it counts as not the main thread.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    private Intent getBindIntent() {
        Intent intent = CCEUtils.getWSProxyServiceIntent(mContext);
        return intent;
    }
}
