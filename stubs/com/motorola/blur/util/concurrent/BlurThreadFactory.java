// Stand-in for the vendor's thread factory (not served here): named threads at an Android thread priority.
package com.motorola.blur.util.concurrent;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class BlurThreadFactory implements ThreadFactory {
    private final String mName;
    private final int mPriority;
    private final AtomicInteger mCount = new AtomicInteger();

    public BlurThreadFactory(String name, int priority) {
        mName = name;
        mPriority = priority;
    }

    @Override
    public Thread newThread(final Runnable r) {
        return new Thread(new Runnable() {
            public void run() {
                Process.setThreadPriority(mPriority);
                r.run();
            }
        }, mName + "-" + mCount.incrementAndGet());
    }
}
