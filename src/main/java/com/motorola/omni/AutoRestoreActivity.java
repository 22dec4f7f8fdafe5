/*
 * Keeps the user on a three-page swipeable carousel while an automatic restore runs, and sends
 * them to MainActivity once it is over. Three paths leave the screen. onResume checks that the
 * device is online and a restore is in progress. A local broadcast receiver reacts to restore
 * status updates. A weak-reference timer handler fires after 60 seconds. While the activity is
 * resumed, a runnable on mHandler advances the carousel every 4 seconds and swipes go through a
 * gesture detector; both keep the PageIndicator dots in step with the ViewFlipper. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.motorola.omni;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import java.lang.ref.WeakReference;

public class AutoRestoreActivity extends Activity
{
    private static final String LOGTAG = AutoRestoreActivity.class.getSimpleName();

    /**
     * Created when the field is initialized; it gets every touch on the flipper and turns flings
     * into page changes through SimpleGestureDetector.
     */
    private final GestureDetector gestureDetector = new GestureDetector(new SimpleGestureDetector());

    private ViewFlipper mViewFlipper;
    private PageIndicator mPageIndicator = null;

    private Handler mHandler;
    /**
     * A message with what 0 is the restore timeout. onCreate schedules it and onDestroy removes
     * it.
     */
    private RestoreTimerHandler mTimerHandler; //weak ref handler for restore timer
    /**
     * True only between onResume and onPause. The flip runnable checks it so that it stops
     * reposting itself once the activity is paused.
     */
    private boolean mbResumed = false;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the auto restore status action is handled. The exit test uses the steps restore
            // flag, not the general flag checked in onCreate and onResume, so a broadcast leaves
            // this screen when RestoreService reports no steps restore in progress.
            if (intent.getAction() != null && intent.getAction().equals("com.motorola.omni.internal.action_auto_restore_status")) {
                if (!RestoreService.isStepsAutoRestoreInProgress(getApplicationContext())) {
                    Intent mainIntent = new Intent();
                    mainIntent.setClass(getApplicationContext(), MainActivity.class);
                    startActivity(mainIntent);
                    AutoRestoreActivity.this.finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter("com.motorola.omni.internal.action_auto_restore_status");
        // LocalBroadcastManager delivers only intents sent inside this app's process. The receiver
        // stays registered until onDestroy, so it also reacts while the activity is paused.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver,intentFilter);

        setContentView(R.layout.activity_auto_restore);

        mTimerHandler = new RestoreTimerHandler(this);
        mHandler = new Handler();

        mViewFlipper = (ViewFlipper) this.findViewById(R.id.view_flipper);
        /**
         * implementing OnTouchListener to listen swipe move
         */
        mViewFlipper.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // pass the events to the gesture detector
                gestureDetector.onTouchEvent(event);
                // Returning true claims the whole gesture, so the detector also gets the move and
                // up events that make up a fling.
                return true;
            }
        });

        mPageIndicator = (PageIndicator) findViewById(R.id.page_indicator_restore);
        // Three dots match the three pages that startPageFlipping cycles through. Because setSize
        // resets the last index to -1, the displayed child is highlighted at once and no earlier
        // dot needs resetting.
        mPageIndicator.setSize(3);
        mPageIndicator.onViewFlipped(mViewFlipper.getDisplayedChild());

        if (RestoreService.isAutoRestoreInProgress(getApplicationContext())) {
            // Removing any pending timeout first leaves only one 60 second timer in the queue.
            mTimerHandler.removeMessages(0);
            // set timer to timeout auto restore after certain amount of time
            mTimerHandler.sendEmptyMessageDelayed(0, 60000L);
        }

    }

    public void startPageFlipping() {
        // Wraps modulo 3, so from page 2 the next page is (2 + 1) % 3 = 0. The 3 must match the
        // page count given to setSize.
        int nextPage = (mViewFlipper.getDisplayedChild() + 1 ) % 3;
        mViewFlipper.setDisplayedChild(nextPage);
        mPageIndicator.onViewFlipped(nextPage);
    }

    /**
     * Reposts itself every 4 seconds only while mHandler exists and the activity is resumed. One
     * post from onResume keeps the carousel turning until onPause removes it.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            startPageFlipping();
            if (mHandler != null && mbResumed) {
                mHandler.postDelayed(mRunnable, 4000L);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // One failing check is enough to leave: if the device is offline or no restore is in
        // progress, the user goes to MainActivity and this activity finishes.
        boolean bRestoreInProgress = Utils.isOnline(getApplicationContext()) && RestoreService.isAutoRestoreInProgress(getApplicationContext());
        if (!bRestoreInProgress) {
            Intent mainIntent = new Intent();
            mainIntent.setClass(getApplicationContext(), MainActivity.class);
            startActivity(mainIntent);
            AutoRestoreActivity.this.finish();

        } else {
            mbResumed = true;
            // onPause removes this callback, so each resume starts exactly one flipping chain.
            mHandler.postDelayed(mRunnable, 4000L);
        }
    }

    @Override
    protected void onPause() {
        mbResumed = false;
        mHandler.removeCallbacks(mRunnable);

        super.onPause();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
        // Setting mHandler to null stops a runnable that is already running from reposting.
        // Dropping the pending timeout keeps it from starting MainActivity after this activity is
        // gone.
        mHandler = null;
        mTimerHandler.removeMessages(0);
        super.onDestroy();
    }

    private class SimpleGestureDetector extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // A fling counts as a swipe when the finger moved more than 120 pixels across at more
            // than 200 pixels per second. For example, a fling from x 400 to x 250 at velocity
            // -500 gives 150 > 120 and 500 > 200, so the next page slides in from the right.
            if(e1.getX() - e2.getX() > 120.0F && Math.abs(velocityX) > 200.0F)
            {
                // right to left swipe
                mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right));
                mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left));
                mViewFlipper.showNext();
                mPageIndicator.onViewFlipped(mViewFlipper.getDisplayedChild());

            }
            else if (e2.getX() - e1.getX() > 120.0F && Math.abs(velocityX) > 200.0F)
            {
                // left to right swipe
                mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_left));
                mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_right));
                // showNext and showPrevious wrap around the flipper's children, so the indicator
                // reads the new index from getDisplayedChild instead of computing it.
                mViewFlipper.showPrevious();
                mPageIndicator.onViewFlipped(mViewFlipper.getDisplayedChild());
            }

            return true;
        }
    }


    /**
     * A row of dot images, one per page. The current page's dot uses the large drawable and the
     * others use the small one. mLastPageIndex remembers the highlighted dot so that only that dot
     * needs resetting.
     */
    public static class PageIndicator extends LinearLayout {
        private int mLastPageIndex = -1;

        public PageIndicator(Context context) {
            super(context);
        }

        public PageIndicator(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public PageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public void setSize(int size) {
            removeAllViews();
            for (int i = 0; i < size; ++i) {
                ImageView pageView = new ImageView(getContext());
                pageView.setImageResource(R.drawable.omni_indicator_white_small_shadow);
                addView(pageView);
            }
            mLastPageIndex = -1;
        }

        /**
         * Sets the previous dot back to small before enlarging the new one. getChildAt returns
         * null for an index outside the children, so an out-of-range index changes no image but is
         * still stored.
         */
        public void onViewFlipped(int current) {
            if (mLastPageIndex >= 0) {
                ImageView view = (ImageView)getChildAt(mLastPageIndex);
                if (view != null) {
                    view.setImageResource(R.drawable.omni_indicator_white_small_shadow);
                }
            }

            ImageView view = (ImageView)getChildAt(current);
            if (view != null) {
                view.setImageResource(R.drawable.omni_indicator_white_large_shadow);
            }
            mLastPageIndex = current;
        }
    }

    /**
     * Holds the activity weakly so that a pending 60 second message does not keep a destroyed
     * activity in memory. If the reference has been cleared or the activity is finishing, the
     * message does nothing.
     */
    private static class RestoreTimerHandler extends Handler {
        private WeakReference<AutoRestoreActivity> mRef = null;

        private RestoreTimerHandler(AutoRestoreActivity activity) {
            mRef = new WeakReference<AutoRestoreActivity>(activity);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            AutoRestoreActivity activity = mRef.get();
            if (activity != null && !activity.isFinishing()) {
                switch (inputMessage.what) {
                    case 0:
                        Intent mainIntent = new Intent();
                        mainIntent.setClass(activity.getApplicationContext(), MainActivity.class);
                        // The intent is started from the application context, which is not an
                        // activity, so FLAG_ACTIVITY_NEW_TASK is required.
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.getApplicationContext().startActivity(mainIntent);
                        activity.finish();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
