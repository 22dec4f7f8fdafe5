/*
 * Shows auto-lap progress for the current workout session: the current lap's number, its duration
 * and its distance toward the auto-km or auto-mile lap length, chosen by the metric/imperial
 * setting, plus a list of completed laps with duration and pace. onCreateView binds the views,
 * sizes the progress bar to that lap length, builds the adapter from the parent WorkoutActivity's
 * session and then calls refreshUi. refreshUi re-reads the session each time and hands a fresh
 * completed-lap list to the same adapter. The scroll view's bottom margin follows the paused
 * state, set from both refreshUi and sessionStateChanged, while the ambient methods swap
 * drawables, text colour and anti-aliasing.
 */
package com.motorola.omni.fitness.ui;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.motorola.omni.R;
import com.motorola.omni.SettingsManager;
import com.motorola.omni.common.fitness.WorkOutSessionLap;
import com.motorola.omni.common.fitness.WorkoutSessionTypedLap.LapType;
import com.motorola.omni.fitness.SessionState;
import com.motorola.omni.fitness.WorkoutSession;
import com.motorola.omni.fitness.WorkoutSessionUtils;

import java.util.List;

public class WorkoutSessionLapsFragment extends WorkoutSessionFragment {

    /**
     * Read once in onCreateView and reused by refreshUi and the adapter's pace formatting, so a
     * unit change made later is only seen when the view is recreated.
     */
    private boolean mImperialUnits;
    private ProgressBar mProgress;
    private TextView mCurrentCount;
    private TextView mCurrentDuration;
    private ImageView mBackgroundImg;
    private RecyclerView mList;
    private ListEntryAdapter mAdapter;
    private ScrollView mScrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.workout_session_laps_outter_view, container, false);
        mBackgroundImg = (ImageView) view.findViewById(R.id.progress_background_img);
        mProgress = (ProgressBar) view.findViewById(R.id.progressBar);
        mCurrentCount = (TextView) view.findViewById(R.id.ws_laps_counter);
        mCurrentDuration = (TextView) view.findViewById(R.id.ws_laps_duration);
        mList = (RecyclerView) view.findViewById(R.id.ws_laps_list);
        mScrollView = (ScrollView) view.findViewById(R.id.ws_laps_scroll_view);

        mList.setLayoutManager(new ScaledLinearLayoutManager(getActivity()));
        mList.setHasFixedSize(false);

        mImperialUnits = !SettingsManager.getInstance().isMetricSystem(getActivity());
        // Lap length in metres for the chosen unit system; it becomes the progress bar maximum, so
        // the current lap's distance fills the bar as that lap nears completion.
        long maxDistance = mImperialUnits ? LapType.AUTO_MILE_LAP.getDistanceInMtrs() : LapType.AUTO_KM_LAP.getDistanceInMtrs();

        // The cast drops any fractional part, and refreshUi casts the current distance the same
        // way so both share one scale.
        mProgress.setMax((int) maxDistance);

        WorkoutActivity parent = (WorkoutActivity) getActivity();
        // With no activity or no session, mAdapter stays null and refreshUi creates it on a later
        // call once a session exists.
        if (parent != null) {
            WorkoutSession session = parent.getCurrentSession();
            if (session != null) {
                LapType type = mImperialUnits ? LapType.AUTO_MILE_LAP : LapType.AUTO_KM_LAP;
                mAdapter = new ListEntryAdapter(session.getLaps().getCompletedLaps(type));
                mList.setAdapter(mAdapter);
            }
        }
        // Fills the header and margin straight away instead of waiting for the first outside
        // refresh.
        refreshUi();

        return view;
    }

    @Override
    public void refreshUi() {
        WorkoutActivity parent = (WorkoutActivity) getActivity();
        if (parent != null) {
            WorkoutSession session = parent.getCurrentSession();
            if (session != null) {
                LapType type = mImperialUnits ? LapType.AUTO_MILE_LAP : LapType.AUTO_KM_LAP;
                // Runs on every refresh so the margin also catches state changes that arrived
                // before the view existed.
                updateScrollViewBottomMargin();
                // Null only when onCreateView found no session to build it from.
                if (mAdapter == null) {
                    mAdapter = new ListEntryAdapter(session.getLaps().getCompletedLaps(type));
                    mList.setAdapter(mAdapter);
                } else {
                    mAdapter.setDataSet(session.getLaps().getCompletedLaps(type));
                    mAdapter.notifyDataSetChanged();
                }

                WorkOutSessionLap currentLap = session.getLaps().getCurrentLap(type);
                // Appending "" turns the numeric id into the text shown as the lap counter.
                mCurrentCount.setText(currentLap.getId() + "");
                mCurrentDuration.setText(WorkoutSessionUtils.generateDurationString((int) currentLap.getDuration(), false, null));
                // ProgressBar clamps values above the maximum set in onCreateView, so a lap that
                // overshoots its length shows a full bar.
                mProgress.setProgress((int) currentLap.getDistance());
            }
        }
    }

    @Override
    public void sessionStateChanged() {
        updateScrollViewBottomMargin();
    }

    /**
     * Inner, non-static class, so rows use the fragment's mImperialUnits and getResources. It
     * keeps the list reference it is given rather than a copy.
     */
    public class ListEntryAdapter extends RecyclerView.Adapter<ListEntryAdapter.ViewHolder> {
        private List<WorkOutSessionLap> mDataSet;

        public ListEntryAdapter(List<WorkOutSessionLap> dataSet) {
            mDataSet = dataSet;
        }

        /**
         * Callers must follow this with a change notification, as refreshUi does, or the
         * RecyclerView keeps showing the old rows.
         */
        public void setDataSet(List<WorkOutSessionLap> dataSet) {
            mDataSet = dataSet;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final RelativeLayout mItemLayout;
            public final TextView mIndex;
            public final TextView mDuration;
            public final TextView mPace;
            public ViewHolder(View v) {
                super(v);
                mItemLayout = (RelativeLayout) v.findViewById(R.id.ws_laps_entry);
                mIndex = (TextView) v.findViewById(R.id.ws_entry_laps_count_tv);
                mDuration = (TextView) v.findViewById(R.id.ws_laps_overall_duration_tv);
                mPace = (TextView) v.findViewById(R.id.ws_laps_pace_tv);
            }
        }

        @Override
        public ListEntryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.workout_session_laps_entry, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ListEntryAdapter.ViewHolder holder, int position) {
            // Each row shows the lap id, its duration and its average pace in the chosen units.
            holder.mIndex.setText(mDataSet.get(position).getId() + "");
            holder.mDuration.setText(WorkoutSessionUtils.generateDurationString((int)mDataSet.get(position).getDuration(), false, null));

            String pace = WorkoutSessionUtils.generatePaceString(mDataSet.get(position).getAvgPace(), mImperialUnits);
            // When generatePaceString returns null, the placeholder string is shown instead of an
            // empty field.
            holder.mPace.setText(pace != null ? pace : getResources().getString(R.string.placeholder));
        }

        @Override
        public int getItemCount() {
            return mDataSet.size();
        }
    }

    @Override
    public void enterAmbientView() {
        WorkoutActivity parent = (WorkoutActivity) getActivity();
        if (parent != null) {
            if(null != mProgress)
            {
                mProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_ambient));
            }
            // The ambient background and black duration text go with anti-aliasing turned off on
            // both header labels, and exitAmbientView restores all four.
            mBackgroundImg.setImageResource(R.drawable.intervals_background_ambient);
            mCurrentDuration.setTextColor(getResources().getColor(android.R.color.black));
            mCurrentDuration.getPaint().setAntiAlias(false);
            mCurrentCount.getPaint().setAntiAlias(false);
        }
    }

    @Override
    public void exitAmbientView() {
        WorkoutActivity parent = (WorkoutActivity) getActivity();
        if (parent != null) {
            if(null != mProgress)
            {
                mProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar));
            }
            mBackgroundImg.setImageResource(R.drawable.intervals_background);
            mCurrentCount.getPaint().setAntiAlias(true);
            mCurrentDuration.setTextColor(getResources().getColor(android.R.color.white));
            mCurrentDuration.getPaint().setAntiAlias(true);
        }
    }

    /**
     * Uses the larger margin while the session is PAUSED, judging by its name to leave room for a
     * pause icon, and the normal margin otherwise. setMargins also zeroes the other three sides,
     * and setLayoutParams re-applies the params so the layout is redone. With no activity or
     * session the margin is left unchanged.
     */
    private void updateScrollViewBottomMargin() {
        WorkoutActivity parent = (WorkoutActivity) getActivity();
        if (parent != null) {
            WorkoutSession session = parent.getCurrentSession();
            final int bottomMarginwithPause = getResources().getDimensionPixelSize(R.dimen.ws_scroll_view_bottom_margin_with_pause_icon);
            final int bottomMargin = getResources().getDimensionPixelSize(R.dimen.ws_scroll_view_bottom_margin);
            if ( session != null) {
                if (session.getState() == SessionState.PAUSED) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mScrollView.getLayoutParams();
                    params.bottomMargin = bottomMarginwithPause;
                    params.setMargins(0, 0, 0, bottomMarginwithPause);
                    mScrollView.setLayoutParams(params);

                } else {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mScrollView.getLayoutParams();
                    params.bottomMargin = bottomMargin;
                    params.setMargins(0, 0, 0, bottomMargin);
                    mScrollView.setLayoutParams(params);
                }
            }
        }
    }

    @Override
    public void onPageFocus() {
        // nothing to do for now
    }
}
