// Stand-in for Google Play services' fitness Session (not served here): a named, timed activity.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public class Session {
    private String mName;
    private String mDescription;
    private String mActivity;
    private long mStartMillis;
    private long mEndMillis;

    public String getName() {
        return mName;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(mStartMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(mEndMillis, TimeUnit.MILLISECONDS);
    }

    public static class Builder {
        private final Session mSession = new Session();

        public Builder setName(String name) {
            mSession.mName = name;
            return this;
        }

        public Builder setDescription(String description) {
            mSession.mDescription = description;
            return this;
        }

        public Builder setActivity(String activity) {
            mSession.mActivity = activity;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit unit) {
            mSession.mStartMillis = unit.toMillis(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit unit) {
            mSession.mEndMillis = unit.toMillis(time);
            return this;
        }

        /**
         * Returns the builder's own Session without checks, so later setters still change it; the
         * public build copies and requires a start time.
         */
        public Session build() {
            return mSession;
        }
    }
}
