/*
 * Keeps one process-wide instance that reads today's step history on a background thread and then
 * asks the watch complication providers to refresh. Callers queue (complication, provider) pairs
 * through requestWellnessUpdate. At most one read is started while mbRunning is set, and its
 * result is handed to the main handler. The main handler stores the data and time, sends an update
 * request for every queued pair, and empties the queue. A separate counter of active complications
 * decides whether the screen-on and screen-off local broadcasts are sent.
 */
package com.motorola.omni.complications;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.complications.ProviderUpdateRequester;
import android.util.Log;

import com.motorola.omni.Database;
import com.motorola.omni.Utils;
import com.motorola.omni.WellnessService;
import com.motorola.omni.common.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class WellnessDataManager {
    private static final String TAG = WellnessDataManager.class.getSimpleName();

    /**
     * Stays 0 until the first read completes on the main handler.
     */
    private long lastReceivedTime;
    private boolean mbRunning = false;

    private Context mContext;
    private Handler mBackHandler;
    private Handler mMainHandler;

    private List<ComplicationUpdateRequest> pendingUpdateList;

    /**
     * Null until the first background read has been delivered, so readers of getComplicationData
     * must handle null.
     */
    ContentValues mCurrentWellnessData;

    private static WellnessDataManager sInstance;

    private int mTotActiveComplications = 0;

    public void incrementActiveComplicationsCount(){
        mTotActiveComplications ++;
    }

    public void decrementActiveComplicationsCount(){
        mTotActiveComplications --;
    }

    public int getActiveWellnessComplications(){
        return mTotActiveComplications;
    }

    public void sendAppScreenOnBroadCast() {
        // The service is restarted first when it is not running, so a receiver of the on-screen
        // broadcast has a live service to act on.
        if(mTotActiveComplications > 0) {
            if(!WellnessService.isRunning()){
                Log.d(TAG, "Wellness service is stoped, restart again");
                WellnessService.start(mContext, WellnessService.ACTION_START_FROM_UI);
            }
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
            Intent intent = new Intent(Utils.ACTION_APP_ON_SCREEN);
            lbm.sendBroadcast(intent);
        }
    }

    public void sendAppScreenOffBroadCast() {

        // Sent only when the count is exactly zero, so increment and decrement calls need to be
        // paired.
        if(mTotActiveComplications == 0) {

            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
            Intent intent = new Intent(Utils.ACTION_APP_OFF_SCREEN);
            lbm.sendBroadcast(intent);
        }

    }

    private WellnessDataManager(Context ctx){
        mContext  = ctx;
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mBackHandler = new Handler(thread.getLooper());
        // The no-argument Handler binds to the looper of the thread that first calls getInstance,
        // so that thread must have a Looper, normally the main thread.
        mMainHandler = new Handler();

        pendingUpdateList = new ArrayList<>();

        mTotActiveComplications = 0;
    }

    public static synchronized WellnessDataManager getInstance(Context ctx){
        if (sInstance == null) {
            sInstance = new WellnessDataManager(ctx);
        }
        return sInstance;
    }

    public void addPendingComplicationUpdate(int complicationId, int providerId){
        ComplicationUpdateRequest request = new ComplicationUpdateRequest(complicationId, providerId);
        // Equality compares both ids, so asking twice for (5, 1) before a read finishes queues one
        // request.
        if (!pendingUpdateList.contains(request)) {
            pendingUpdateList.add(request);
        }
    }

    public long getLastReceivedTime() {
        return lastReceivedTime;
    }

    public ContentValues getComplicationData() {
        return mCurrentWellnessData;
    }

    public boolean isRunning() {
        return mbRunning;
    }

    public void requestWellnessUpdate(int complicationid, int providerId) {
        addPendingComplicationUpdate(complicationid, providerId);
        // While a read is in flight the new pair is only queued, and the running read serves it
        // because updatePendingComplication walks the whole list.
        if (!isRunning()) {
            // Start wellness update operation regardless of WellnessService state
            mbRunning = true;
            mBackHandler.post(new Runnable() {
                @Override
                public void run() {
                    final Database db = Database.getInstance(mContext);
                    // Always use 1 day active steps history
                    final ContentValues value = CommonUtils.getDailyStepsHistory(mContext, db, System.currentTimeMillis(), 1)[0];
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // mbRunning, the data and the time are changed only on the main
                            // handler, and the flag is cleared just before dispatch, so a request
                            // made during dispatch starts a fresh read.
                            mbRunning = false;
                            mCurrentWellnessData = value;
                            lastReceivedTime = System.currentTimeMillis();
                            updatePendingComplication();
                        }
                    });
                }
            });
        }
    }

    private void updatePendingComplication() {
        for (ComplicationUpdateRequest request : pendingUpdateList) {
            ComponentName providerComponentName = null;
            // Provider ids map 1 to steps, 2 to calories and 3 to healthy minutes; any other id
            // sends nothing but is still cleared below.
            if (request.getProviderId() == 1) {
                providerComponentName = new ComponentName(mContext, StepsComplicationProvider.class);
            } else if(request.getProviderId() == 2){
                providerComponentName = new ComponentName(mContext, CalorieComplicationProvider.class);
            } else if(request.getProviderId() == 3){
                providerComponentName = new ComponentName(mContext, HealthyMinutesComplicationProvider.class);
            }
            if (providerComponentName != null) {
                ProviderUpdateRequester providerUpdateRequester = new ProviderUpdateRequester(mContext,
                        providerComponentName);
                providerUpdateRequester.requestUpdate(request.getComplicationId());
            }
        }
        pendingUpdateList.clear();
    }

    public static class ComplicationUpdateRequest {
        private int complicationId;
        private int providerId;

        public ComplicationUpdateRequest(int complicationId, int providerId) {
            this.complicationId = complicationId;
            this.providerId = providerId;
        }

        public int getComplicationId() {
            return complicationId;
        }

        public int getProviderId() {
            return providerId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ComplicationUpdateRequest that = (ComplicationUpdateRequest) o;

            if (complicationId != that.complicationId) return false;
            return providerId == that.providerId;
        }

        @Override
        public int hashCode() {
            // Matches equals on both ids, for example (5, 1) hashes to 31 * 5 + 1 = 156.
            int result = complicationId;
            result = 31 * result + providerId;
            return result;
        }
    }

}
