// Stand-in for Google Play services' SessionInsertRequest (not served here): a session and its data sets.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.List;

public class SessionInsertRequest {
    private Session mSession;
    private final List<DataSet> mDataSets = new ArrayList<DataSet>();

    public Session getSession() {
        return mSession;
    }

    public List<DataSet> getDataSets() {
        return mDataSets;
    }

    public static class Builder {
        private final SessionInsertRequest mRequest = new SessionInsertRequest();

        public Builder setSession(Session session) {
            mRequest.mSession = session;
            return this;
        }

        public Builder addDataSet(DataSet dataSet) {
            mRequest.mDataSets.add(dataSet);
            return this;
        }

        /**
         * Returns the builder's own request unchecked; the public build requires that a session
         * was set.
         */
        public SessionInsertRequest build() {
            return mRequest;
        }
    }
}
