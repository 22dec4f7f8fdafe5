/*
 * Detects double taps from raw touch events by comparing each ACTION_DOWN with the time of the
 * previous unpaired down, notifying the listener when the gap is under the system double-tap
 * timeout. The first tap's time lives in a static field shared by all instances, and a delayed
 * handler message clears it when the timeout passes, so a late second tap starts a new pair.
 */
package com.motorola.omni;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class DoubleTapController {
    final private DoubleTapListener listener;
    final private ViewConfiguration configuration;
    final private Handler mHandler;
    private static long mPreviousEventTime = 0;
    public DoubleTapController(Activity context, DoubleTapListener listener) {
        this.listener = listener;
        configuration = ViewConfiguration.get(context);
        mHandler = new GestureHandler();
    }

    /**
     * Returns true for every event, but only ACTION_DOWN is examined.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            postIfDoubleTap(event);
            break;
        }
        return true;
    }
    public boolean onDoubleTap(MotionEvent e) {
        if (mPreviousEventTime != 0 ) {
            mPreviousEventTime = 0 ;
       }
       listener.onDoubleTap();
       return true ;
    }

    public void postIfDoubleTap(MotionEvent currentDownEvent) {
        if ((mPreviousEventTime != 0) &&
                (currentDownEvent != null)) {
           final long deltaBetweenTapTime =
                   currentDownEvent.getEventTime() - mPreviousEventTime;
           // With the timeout at 300 ms, downs at 1000 and 1200 give 200 and fire; downs at 1000
           // and 1400 give 400 and do not, and the reset below means the next tap starts fresh.
           if (deltaBetweenTapTime < ViewConfiguration.getDoubleTapTimeout()) {
                onDoubleTap(currentDownEvent);
            }
            mPreviousEventTime = 0;
        } else if (currentDownEvent!= null) {
            mPreviousEventTime = currentDownEvent.getEventTime();
            // Forget the first tap once the double-tap timeout has passed
            mHandler.removeMessages(0);
            mHandler.sendEmptyMessageDelayed(0, ViewConfiguration.getDoubleTapTimeout());
        }
    }

    private static class GestureHandler extends Handler {
        public GestureHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
           // Message 0 is the only one posted, by postIfDoubleTap.
           if(msg.what == 0) {
               mPreviousEventTime = 0;
           }
        }
    }
    public interface DoubleTapListener {
        void onDoubleTap();
    }
}
