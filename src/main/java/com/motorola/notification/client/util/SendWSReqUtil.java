package com.motorola.notification.client.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.ccc.cce.CCEUtils;

import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a web-service request as a broadcast and blocks the calling thread until the matching
 * response intent arrives or 300 seconds pass.
 */
public class SendWSReqUtil {
    /**
     * This one Random supplies both response-action suffixes and request ids, so neither is
     * guaranteed unique.
     */
    private static final Random messageIDGenerator = new Random();

    /**
     * @return The response Intent
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws TimeoutException
     */
    public static Intent send(Context context,
            ExecutorService fixedThreadsExecutor, JSONObject wsRequest)
            throws JSONException, TimeoutException, ExecutionException,
            InterruptedException {

        /*
         * The request gets a unique response action, so the receiver
         * knows that the result refers to this specific request.
         */

        // Build response action
        final String respAction = "com.motorola.notification.client.wsresp"
                + messageIDGenerator.nextInt();

        // Build request intent
        Intent req = new Intent("com.motorola.blur.service.blur.Actions.CCE_EXTERNAL_WS_REQUEST_ACTION");
        // The caller's JSON is wrapped as {"request": wsRequest} and travels as a string extra.
        JSONObject entities = new JSONObject().put("request", wsRequest);
        req.putExtra("wsRequest", entities.toString());
        // The responder broadcasts its reply on this action, which must equal the IntentFilter
        // action given to the task below.
        req.putExtra("respondTo", respAction);

        // Instantiate the waiting task for the response
        WaitForResponseIntentTask t = new WaitForCCEResponseTask(context, req,
                "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE",
                new IntentFilter(respAction));

        // Launch the Web Service Request and wait for the Web Service Response
        Future<Intent> futureResponse = fixedThreadsExecutor.submit(t);
        // On timeout, the receiver is unregistered first and then the worker is interrupted, and
        // the TimeoutException reaches the caller.
        try {
            // waiting for CCE response until max 5 minutes
            Intent resp = futureResponse.get(300, TimeUnit.SECONDS);
            return resp;
        } catch (TimeoutException e) {
            // Stop waiting for the CCE response
            t.cancel();
            // cancel(true) interrupts the pool thread blocked in wait(), so the thread is not held
            // forever.
            futureResponse.cancel(true);
            throw e;
        }
    }
    
    public static long getNextReqId(){
        return messageIDGenerator.nextLong();
    }
    
    /**
     * This follows the same flow as the base task, but registers and sends through BSUtils and
     * CCEUtils instead of the Context.
     */
    static class WaitForCCEResponseTask extends WaitForResponseIntentTask {

        public WaitForCCEResponseTask(Context context, Intent req, String permission,
                IntentFilter respFilter) {
            super(context, req, permission, respFilter);
        }

        @Override
        public Intent call() throws Exception {

            // The lock is held from registering to wait(), so a reply received in between blocks
            // in onReceive until this thread is waiting.
            synchronized (mWaitObject) {
                // register receiver and send req
                BSUtils.registerReceiver(mContext, mReceiver, mRespFilter,
                        mPermission, null);
                CCEUtils.sendIntent(mContext, mReq);
                // wait for notification
                mWaitObject.wait();
            }
            // The action is one-shot, so the receiver is dropped once a response has woken this
            // thread.
            BSUtils.unregisterReceiver(mContext, mReceiver);
            return mReceiver.getResponseIntent();
        }

    }
}
