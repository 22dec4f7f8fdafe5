/*
 * A RelativeLayout that claims every touch sequence and turns only single taps into callbacks.
 * onTouchEvent passes each event to a GestureDetector built on the first touch. From down until up
 * or cancel it stops the parent from intercepting, so a scrolling parent cannot take over the
 * gesture. The tap listener uses resource dimensions to split the view into a map area and, below
 * it, an error strip whose right end is a button, and calls the matching ClickCoordinateListener
 * method.
 */
package com.motorola.omni.fitness;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.motorola.omni.R;

public class ClickOnlyView extends RelativeLayout {
    private static final String TAG = ClickOnlyView.class.getSimpleName();
    private GestureDetector mGestureDetector = null;
    private ClickCoordinateListener mClickCoordinateListener = null;
    private final Context mContext;

    public ClickOnlyView(Context context) {
        super(context);
        mContext = context;
    }

    public ClickOnlyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * The listener is captured when the detector is built on the first touch, so it must be set
     * before then; later calls never reach the detector.
     */
    public void setClickCoordinateListener(ClickCoordinateListener ccl) {
        mClickCoordinateListener = ccl;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int motionEvent = event.getAction();
        if (mGestureDetector == null) {
            mGestureDetector = new GestureDetector(mContext, new ClickGestureListener(mContext,this, mClickCoordinateListener));
        }
        mGestureDetector.onTouchEvent(event);

        // Down and move block parent interception; up and cancel release it so the next gesture
        // starts unblocked.
        switch (motionEvent) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            }
        // Returning true for every event keeps the rest of the sequence coming to this view.
        return true;
    }

    public interface ClickCoordinateListener {
        void onMapviewClick();

        void onErrorButtonClick();

        void onErrorTextClick();
    }

    /**
     * Sorts single taps into regions; every other gesture is ignored and reported as not handled.
     */
    private static class ClickGestureListener implements GestureDetector.OnGestureListener {

        private final ClickOnlyView mView;
        private final ClickCoordinateListener mCoordinateListener;
        private final float mMapHeight;
        private final float mErrorMsgHeight;
        private final float mButtonWidth;

        ClickGestureListener(Context context, ClickOnlyView view,
                ClickCoordinateListener ccl) {
            mView = view;
            mCoordinateListener = ccl;
            Resources res = context.getResources();
            mMapHeight = res.getDimensionPixelSize(R.dimen.mapview_height);
            mErrorMsgHeight =
                    res.getDimensionPixelSize(R.dimen.map_load_error_message_height);
            mButtonWidth =
                    res.getDimensionPixelSize(R.dimen.map_load_error_button_width);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            // ignore
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            float x = e.getX();
            float y = e.getY();
            float width = mView.getWidth();
            // Example with map 300 px, message strip 60 px, width 1000 px and button 200 px: y 200
            // is a map click; y 260 at x 850 hits the button (850 >= 800); y 260 at x 100 hits the
            // text.
            if (y < mMapHeight - mErrorMsgHeight) {
                mCoordinateListener.onMapviewClick();
            } else if (x >= width - mButtonWidth) {
                mCoordinateListener.onErrorButtonClick();
            } else {
                mCoordinateListener.onErrorTextClick();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // ignore
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            return false;
        }
    }
}
