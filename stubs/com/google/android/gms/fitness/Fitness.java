// Stand-in for Google Play services' Fitness APIs (not served here): history, sessions and recording kept in memory for the run.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.data.Subscription;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.ListSubscriptionsResult;
import com.google.android.gms.fitness.result.SessionReadResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Fitness {
    public static final Api HISTORY_API = new Api();
    public static final Api SESSIONS_API = new Api();
    public static final Api RECORDING_API = new Api();
    public static final HistoryApi HistoryApi = new HistoryApi();
    public static final SessionsApi SessionsApi = new SessionsApi();
    public static final RecordingApi RecordingApi = new RecordingApi();

    public static class HistoryApi {
        final List<DataSet> mDataSets = new ArrayList<DataSet>();

        /**
         * Only appends to this process's list and always reports success; Play services checks the
         * data set, can fail and keeps the data in the user's fitness history.
         */
        public synchronized PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
            mDataSets.add(dataSet);
            return new PendingResult<Status>(new Status(0));
        }
    }

    public static class SessionsApi {
        final List<SessionInsertRequest> mSessions = new ArrayList<SessionInsertRequest>();

        /**
         * Kept in memory and never rejected; Play services checks the request and stores the
         * session beyond the run.
         */
        public synchronized PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request) {
            mSessions.add(request);
            return new PendingResult<Status>(new Status(0));
        }

        /** Sessions of the asked name overlapping the interval, with their data sets of the asked types. */
        public synchronized PendingResult<SessionReadResult> readSession(GoogleApiClient client, SessionReadRequest request) {
            List<Session> sessions = new ArrayList<Session>();
            Map<Session, List<DataSet>> dataSets = new HashMap<Session, List<DataSet>>();
            for (SessionInsertRequest inserted : mSessions) {
                Session session = inserted.getSession();
                if ((request.getSessionName() == null || request.getSessionName().equals(session.getName()))
                        && session.getStartTime(TimeUnit.MILLISECONDS) <= request.getEndTime(TimeUnit.MILLISECONDS)
                        && session.getEndTime(TimeUnit.MILLISECONDS) >= request.getStartTime(TimeUnit.MILLISECONDS)) {
                    List<DataSet> sets = new ArrayList<DataSet>();
                    for (DataSet dataSet : inserted.getDataSets()) {
                        if (request.getDataTypes().contains(dataSet.getDataType())) {
                            sets.add(dataSet);
                        }
                    }
                    sessions.add(session);
                    dataSets.put(session, sets);
                }
            }
            return new PendingResult<SessionReadResult>(new SessionReadResult(sessions, dataSets));
        }
    }

    public static class RecordingApi {
        final List<DataType> mSubscribed = new ArrayList<DataType>();

        public synchronized PendingResult<Status> subscribe(GoogleApiClient client, DataType dataType) {
            if (mSubscribed.contains(dataType)) {
                return new PendingResult<Status>(new Status(FitnessStatusCodes.SUCCESS_ALREADY_SUBSCRIBED));
            }
            mSubscribed.add(dataType);
            return new PendingResult<Status>(new Status(0));
        }

        /**
         * Subscriptions here last only while the process runs, unlike Play services, where they
         * persist for the app.
         */
        public synchronized PendingResult<ListSubscriptionsResult> listSubscriptions(GoogleApiClient client, DataType dataType) {
            List<Subscription> subscriptions = new ArrayList<Subscription>();
            if (mSubscribed.contains(dataType)) {
                subscriptions.add(new Subscription(dataType));
            }
            return new PendingResult<ListSubscriptionsResult>(new ListSubscriptionsResult(subscriptions));
        }
    }
}
