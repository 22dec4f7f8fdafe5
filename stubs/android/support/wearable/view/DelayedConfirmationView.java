// Stand-in for the Wear support library's DelayedConfirmationView (not served here): counts down the set time, then reports onTimerFinished; a tap before that cancels the countdown and reports onTimerSelected.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class DelayedConfirmationView extends ImageView {
    private DelayedConfirmationListener mListener;
    private long mTotalTimeMs;

    private final Runnable mFinish = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                mListener.onTimerFinished(DelayedConfirmationView.this);
            }
        }
    };

    public DelayedConfirmationView(Context context) {
        this(context, null);
    }

    public DelayedConfirmationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeCallbacks(mFinish);
                if (mListener != null) {
                    mListener.onTimerSelected(v);
                }
            }
        });
    }

    public void setListener(DelayedConfirmationListener listener) {
        mListener = listener;
    }

    public void setTotalTimeMs(long totalTimeMs) {
        mTotalTimeMs = totalTimeMs;
    }

    /**
     * The stub only schedules the finish callback and draws nothing for the countdown. The
     * library's view draws a progress ring that fills over the total time.
     */
    public void start() {
        removeCallbacks(mFinish);
        postDelayed(mFinish, mTotalTimeMs);
    }

    public interface DelayedConfirmationListener {
        void onTimerFinished(View view);

        void onTimerSelected(View view);
    }
}
