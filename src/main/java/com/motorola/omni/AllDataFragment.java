/*
 * Screen that shows today's steps, distance, calories and healthy minutes, each measured from a
 * baseline that the button resets to the current values. A background task reads the latest daily
 * snapshot and opens a one-row cursor on the steps table. The cursor is used only to register an
 * observer, so any change to the steps data releases it and reloads. Loading starts in onStart and
 * is cancelled and released in onStop. Baselines are static, so they are shared by every instance
 * and persist until the process ends.
 */
package com.motorola.omni;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.omni.common.CommonDB;
import com.motorola.omni.common.CommonUtils;

public class AllDataFragment extends Fragment implements View.OnClickListener {
    /**
     * Kept open only to deliver change notifications; it is closed by releaseCursor.
     */
    private Cursor mCursor = null;
    private CursorObserver mCursorObserver = null;
    private AsyncTask mCursorLoader = null;

    /**
     * Baselines set by the button. Every displayed value is the current value minus one of these.
     */
    private static int sStartSteps = 0;
    private static int sStartDistance = 0;
    private static int sStartActiveCal = 0;
    private static int sStartMinutes = 0;
    private static int sStartRMR = 0;

    /**
     * Values from the last completed load. They are written only in onPostExecute on the main
     * thread.
     */
    private int mCurrentSteps = 0;
    private int mCurrentDistance = 0;
    private int mCurrentActiveCal = 0;
    private int mCurrentMinutes = 0;
    private int mCurrentRMR = 0;

    private Handler mHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.all_data, container, false);
        View v = root.findViewById(R.id.button);
        v.setOnClickListener(this);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        loadCursor();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new handler is created on each resume and cleared on pause, with all of its pending
        // callbacks removed, so nothing queued runs while paused.
        mHandler = new Handler();
    }

    @Override
    public void onPause() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (mCursorLoader != null) {
            // cancel(false) does not interrupt a running query. Its cursor reaches onCancelled and
            // is closed there instead of being stored.
            mCursorLoader.cancel(false);
            mCursorLoader = null;
        }
        releaseCursor();
        super.onStop();
    }

    /**
     * The observer is unregistered and stopped before the cursor is closed, so a closed cursor can
     * no longer trigger a reload.
     */
    private void releaseCursor() {
        if (mCursor != null) {
            if (mCursorObserver != null) {
                mCursor.unregisterContentObserver(mCursorObserver);
                mCursorObserver.stop();
                mCursorObserver = null;
            }
            mCursor.close();
            mCursor = null;
        }
    }

    private void loadCursor() {
        // Cancelling the earlier load makes its result go to onCancelled, where it is closed,
        // instead of overwriting mCursor.
        if (mCursorLoader != null) {
            mCursorLoader.cancel(false);
        }

        // Values read on the worker thread are kept in the task's own fields and copied to the
        // fragment only in onPostExecute, so fragment state changes only on the main thread.
        mCursorLoader = new AsyncTask<Context, Object, Cursor>() {
            private int currentSteps;
            private int currentDistance;
            private int currentActiveCal;
            private int currentRMR;
            private int currentMinutes;

            @Override
            protected Cursor doInBackground(Context... contexts) {
                final Context context = contexts[0];
                final long now = System.currentTimeMillis();
                // get the latest snapshot for today
                ContentValues[] data = CommonUtils.getDailyStepsHistory(context,
                        Database.getInstance(context), now, 1);
                // If there is no snapshot for today, these fields stay 0.
                if (data.length > 0) {
                    currentSteps = data[0].getAsInteger("steps");
                    currentDistance = data[0].getAsInteger("distance");
                    currentActiveCal = data[0].getAsInteger("calories");
                    currentRMR = data[0].getAsInteger("rmr_calories");
                    currentMinutes = data[0].getAsInteger("healthy_minutes");
                }
                // the cursor is only used to observe changes to the steps data
                Database db = Database.getInstance(context);
                // ORDER BY and LIMIT are appended to the selection, so the query returns at most
                // the newest row with a timestamp at or before now.
                final Cursor cursor = db.query("steps", new String[] {
                        "calories",
                        "steps",
                        "distance",
                        "healthy_minutes",
                }, "timestamp <= " + Long.toString(now) + " ORDER BY timestamp DESC LIMIT 1");
                return cursor;
            }

            @Override
            protected void onCancelled(Cursor result) {
                if (result != null) {
                    result.close();
                }
            }

            @Override
            protected void onPostExecute(Cursor result) {
                mCursorLoader = null;
                // Callers reach this point only after onStop or the observer has released the
                // previous cursor, so no open cursor is replaced here.
                mCursor = result;
                if (mCursor != null) {
                    mCursorObserver = new CursorObserver();
                    mCursor.registerContentObserver(mCursorObserver);
                }
				mCurrentSteps = currentSteps;
				mCurrentDistance = currentDistance;
				mCurrentActiveCal = currentActiveCal;
				mCurrentRMR = currentRMR;
				mCurrentMinutes = currentMinutes;
                // The task may finish after the view is destroyed; in that case the values are
                // stored without being drawn.
                if (getView() != null) {
                    refreshUi();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
    }

    private void refreshUi() {
        View root = getView();
        if (root != null) {
            Resources res = getResources();
            TextView tv = (TextView) root.findViewById(R.id.alldata_steps);
            // For example, 5200 current steps against a baseline of 1200 shows 4000.
            int data = mCurrentSteps - sStartSteps;
            tv.setText(res.getString(R.string.Steps_text,
                                     Utils.commaFormatNumber(data)));

            tv = (TextView) root.findViewById(R.id.alldata_distance);
            data = mCurrentDistance - sStartDistance;
            // The distance delta is passed through Utils.convertMetersToMiles and then formatted
            // by Utils.convertFloatTo2fString.
            final String s = Utils.convertFloatTo2fString(Utils.convertMetersToMiles(data));
            tv.setText(res.getString(R.string.Distance_text, s));

            tv = (TextView) root.findViewById(R.id.alldata_activecalories);
            data = mCurrentActiveCal - sStartActiveCal;
            tv.setText(res.getString(R.string.Totalcalories_text,
                                     Utils.commaFormatNumber(data)));

            tv = (TextView) root.findViewById(R.id.alldata_RMR);
            // The total adds both calorie deltas; for example RMR 1500 - 500 = 1000 and active 300
            // - 100 = 200 show a total of 1200 with 1000 as the RMR part.
            int TotalData = mCurrentRMR - sStartRMR + mCurrentActiveCal - sStartActiveCal;
            tv.setText(res.getString(R.string.RMR_Total_text,
                                     Utils.commaFormatNumber(TotalData),
                                     Utils.commaFormatNumber(mCurrentRMR - sStartRMR)));

            tv = (TextView) root.findViewById(R.id.alldata_minutes);
            data = mCurrentMinutes - sStartMinutes;
            tv.setText(res.getString(R.string.HealthyMinutes_text,
                                     Utils.commaFormatNumber(data)));
        }
    }

    private void resetValues() {
        sStartSteps = mCurrentSteps;
        sStartDistance = mCurrentDistance;
        sStartActiveCal = mCurrentActiveCal;
        sStartMinutes = mCurrentMinutes;
        sStartRMR = mCurrentRMR;
    }

    @Override
    public void onClick(View v) {
        // The baseline is reset first, so the refresh immediately shows every value as 0.
        resetValues();
        refreshUi();
    }

    private class CursorObserver extends CommonDB.Observer {
        @Override
        public void onContentChange(boolean selfChange, final Uri uri) {
            // Releasing first unregisters this observer, so only the new cursor from loadCursor is
            // watched.
            releaseCursor();
            loadCursor();
        }
    }
}
