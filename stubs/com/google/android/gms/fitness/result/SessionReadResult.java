// Stand-in for Google Play services' SessionReadResult (not served here): the sessions read and their data sets.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.List;
import java.util.Map;

public class SessionReadResult {
    private final List<Session> mSessions;
    private final Map<Session, List<DataSet>> mDataSets;

    public SessionReadResult(List<Session> sessions, Map<Session, List<DataSet>> dataSets) {
        mSessions = sessions;
        mDataSets = dataSets;
    }

    public List<Session> getSessions() {
        return mSessions;
    }

    public List<DataSet> getDataSet(Session session) {
        return mDataSets.get(session);
    }
}
