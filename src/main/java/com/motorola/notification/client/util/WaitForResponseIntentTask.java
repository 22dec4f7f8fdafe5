/*
 * Sends one broadcast request and blocks the calling thread until a broadcast matching the
 * response filter arrives, then returns that Intent. The task and its inner receiver share
 * mWaitObject: call() waits on it, onReceive stores the Intent and notifies it, and call() then
 * unregisters the receiver.
 */
package com.motorola.notification.client.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.Callable;

public class WaitForResponseIntentTask implements Callable<Intent> {
    protected final Context mContext;
    protected final Intent mReq;
    protected final String mPermission;
    protected final IntentFilter mRespFilter;
    protected final Object mWaitObject;
    protected final InternalResponseIntentReceiver mReceiver;

    public WaitForResponseIntentTask(Context context, Intent req, String permission,
            IntentFilter respFilter) {
        mContext = context;
        mReq = req;
        mPermission = permission;
        mRespFilter = respFilter;
        mWaitObject = new Object();
        mReceiver = new InternalResponseIntentReceiver(mWaitObject);
    }

    @Override
    public Intent call() throws Exception {

        // The lock is held through registering and sending, so a reply delivered before wait()
        // blocks in onReceive's synchronized block until wait() releases the monitor, and the
        // notify is not lost.
        synchronized (mWaitObject) {
            // register receiver and send req
            mContext.registerReceiver(mReceiver, mRespFilter, mPermission,
                    null);
            mContext.sendBroadcast(mReq, mPermission);
            // wait for notification
            mWaitObject.wait();
        }
        mContext.unregisterReceiver(mReceiver);
        return mReceiver.getResponseIntent();
    }

    /**
     * Unregisters the receiver without notifying mWaitObject, so a thread blocked in call() keeps
     * waiting until it is interrupted.
     */
    public void cancel() {
        mContext.unregisterReceiver(mReceiver);
    }

    protected class InternalResponseIntentReceiver extends BroadcastReceiver {

        final Object waitObject;
        private Intent responseIntent;

        InternalResponseIntentReceiver(Object waitObject) {
            this.waitObject = waitObject;
            this.responseIntent = null;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Keep a reference of the intent object and also notify the
            // associated waiter thread so it can wake up
            this.responseIntent = intent;
            synchronized (waitObject) {
                waitObject.notify();
            }
        }

        /**
         * Null until onReceive has run.
         */
        public Intent getResponseIntent() {
            return responseIntent;
        }
    }
}
