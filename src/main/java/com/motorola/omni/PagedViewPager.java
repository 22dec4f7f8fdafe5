/*
 * Extends the support-library ViewPager with a row of dots that marks the current page and hides
 * itself after a short pause in touch input, and lets several listeners receive page change
 * events. The base pager has a single registered listener, MasterListener, which forwards every
 * callback to each listener added to it, the indicator included. Setting an indicator or an
 * adapter rebuilds the dots and marks the current page. Each intercepted touch shows the indicator
 * and restarts an 800 ms timer; when the timer fires, InactivityHandler fades the indicator out
 * and sets it GONE.
 */
package com.motorola.omni;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * Customization of ViewPager that supports the following:
 * <ol>
 * <li>fade out effect for indicator (if indicator is added)</li>
 * <li>support multiple page change listeners</li>
 * </ol>
 **/
public class PagedViewPager extends ViewPager {

    /**
     * Optional; while it is null, the adapter, touch and timer code does no indicator work.
     */
    private PageIndicator mPageIndicator = null;
    /**
     * Exists only while an indicator is set and holds that indicator weakly; it is replaced
     * whenever the indicator changes.
     */
    private InactivityHandler mInactivityHandler = null;
    private MasterListener mMasterListener = new MasterListener();

    public PagedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calls the base method directly, because the override below would add the master listener
        // to its own set instead of registering it with ViewPager.
        super.setOnPageChangeListener(mMasterListener);
    }

    public PagedViewPager(Context context) {
        this(context, null);
    }

    public void setPageIndicator(PageIndicator pageIndicator) {
        // Drops pending fade messages for the old indicator so they cannot hide anything after the
        // indicator is replaced.
        if (mInactivityHandler != null) {
            mInactivityHandler.removeCallbacksAndMessages(null);
            mInactivityHandler = null;
        }
        mPageIndicator = pageIndicator;
        if (mPageIndicator != null) {
            // Goes through the override, so the indicator joins the master listener's set and gets
            // onPageSelected as pages change.
            setOnPageChangeListener(mPageIndicator);
            PagerAdapter adapter = getAdapter();
            if (adapter != null) {
                mPageIndicator.setSize(adapter.getCount());
                mPageIndicator.onPageSelected(getCurrentItem());
            }
            mInactivityHandler = new InactivityHandler(mPageIndicator);
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        if (mPageIndicator != null) {
            // A null or empty adapter clears all dots and starts no timer; otherwise the fresh
            // dots get page 0 marked before the base pager takes the adapter.
            if (adapter != null && adapter.getCount() > 0) {
                mPageIndicator.setSize(adapter.getCount());
                mPageIndicator.onPageSelected(0);
                setupInactivityTimer();
            } else {
                mPageIndicator.setSize(0);
            }
        }
        super.setAdapter(adapter);
    }

    /**
     * Restarts the hide countdown. Clearing every queued message first means only the latest
     * call's 800 ms delay counts; for example, touches at 0 and 500 ms hide the indicator at 1300
     * ms. Does nothing while no indicator is set.
     */
    private void setupInactivityTimer() {
        if (mInactivityHandler != null) {
            mInactivityHandler.removeCallbacksAndMessages(null);
            mInactivityHandler.sendEmptyMessageDelayed(0, 800);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mPageIndicator != null) {
            // Runs for every touch the pager sees, whatever super returns, so any touch brings the
            // indicator back before the countdown restarts.
            mPageIndicator.setVisibility(View.VISIBLE);
            setupInactivityTimer();
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * @deprecated To allow multiple listeners, please use {@link PagedViewPager#addOnPageChangeListener(ViewPager.OnPageChangeListener)}
     */
    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Adds to the listener set instead of replacing a listener, so earlier listeners keep
        // receiving events.
        addOnPageChangeListener(listener);
    }

    @Override
    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mMasterListener.addListener(listener);
    }

    /**
     * Hides the indicator with a fade out animation when its message is handled
     */
    private static class InactivityHandler extends Handler {
        /**
         * Weak, so a queued fade message does not keep a detached indicator alive; if the view has
         * been collected, the message does nothing.
         */
        private WeakReference<View> mViewrRef = null;

        private InactivityHandler(View view) {
            mViewrRef = new WeakReference<View>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            View view = mViewrRef.get();
            if (view != null) {
                // Starts the fade-out and then sets the view GONE; the next intercepted touch sets
                // it VISIBLE again.
                Animation fadeOut = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_out);
                view.startAnimation(fadeOut);
                view.setVisibility(GONE);
            }
        }
    }

    /**
     * Horizontal layout of X dots, automatically adjusted to ViewPager page size.
     */
    public static class PageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

        /**
         * Index of the dot currently drawn as selected, or -1 when none is, as after setSize.
         */
        private int mLastPageIndex = -1;

        public PageIndicator(Context context) {
            super(context);
        }

        public PageIndicator(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Restores the previous dot first; for example, moving from page 1 to page 2 deselects
            // dot 1 and selects dot 2. getChildAt returns null for an index that has no dot, so
            // positions beyond the dot count change nothing.
            if (mLastPageIndex >= 0) {
                ImageView imageView = (ImageView)getChildAt(mLastPageIndex);
                if (imageView != null) {
                    imageView.setImageResource(R.drawable.dot_deselect);
                }
            }
            ImageView imageView = (ImageView)getChildAt(position);
            if (imageView != null) {
                imageView.setImageResource(R.drawable.dot_select);
            }
            mLastPageIndex = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        /**
         * Rebuilds the row as size deselected dots and forgets the selection, so callers follow it
         * with onPageSelected to mark a page. A size of zero or less leaves the row empty.
         */
        public void setSize(int size) {
            removeAllViews();
            for (int i=0; i < size; i++) {
                ImageView imageView = new ImageView(getContext());
                imageView.setImageResource(R.drawable.dot_deselect);
                addView(imageView);
            }
            mLastPageIndex = -1;
        }

    }

    /**
     * Add support for multiple listeners
     */
    private static class MasterListener implements ViewPager.OnPageChangeListener {

        /**
         * Adding the same listener twice registers it only once, and HashSet defines no iteration
         * order, so callback order is not fixed. Adding and every dispatch lock on this set.
         */
        private final Set<ViewPager.OnPageChangeListener> mListeners = new HashSet<OnPageChangeListener>();

        public void addListener(ViewPager.OnPageChangeListener listener) {
            synchronized (mListeners) {
                mListeners.add(listener);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            synchronized (mListeners) {
                for(ViewPager.OnPageChangeListener listener : mListeners) {
                    listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            synchronized (mListeners) {
                for(ViewPager.OnPageChangeListener listener : mListeners) {
                    listener.onPageSelected(position);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            synchronized (mListeners) {
                for(ViewPager.OnPageChangeListener listener : mListeners) {
                    listener.onPageScrollStateChanged(state);
                }
            }
        }
    }

}
