// Stand-in for Google Play services' SessionReadRequest (not served here): which sessions and data types to read.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SessionReadRequest {
    private long mStartMillis;
    private long mEndMillis;
    private String mSessionName;
    private final List<DataType> mDataTypes = new ArrayList<DataType>();

    public long getStartTime(TimeUnit unit) {
        return unit.convert(mStartMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(mEndMillis, TimeUnit.MILLISECONDS);
    }

    public String getSessionName() {
        return mSessionName;
    }

    public List<DataType> getDataTypes() {
        return mDataTypes;
    }

    public static class Builder {
        private final SessionReadRequest mRequest = new SessionReadRequest();

        /**
         * Accepts any values; the public builder rejects a start time not above zero or an end not
         * after the start.
         */
        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            mRequest.mStartMillis = unit.toMillis(start);
            mRequest.mEndMillis = unit.toMillis(end);
            return this;
        }

        public Builder read(DataType dataType) {
            mRequest.mDataTypes.add(dataType);
            return this;
        }

        public Builder setSessionName(String name) {
            mRequest.mSessionName = name;
            return this;
        }

        public SessionReadRequest build() {
            return mRequest;
        }
    }
}
