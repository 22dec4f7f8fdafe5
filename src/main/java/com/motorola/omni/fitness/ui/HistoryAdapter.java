/*
 * Binds a list of Workout records to rows of workout_summary_item in a RecyclerView. Each row
 * shows an icon chosen by workout type, "duration - distance" text, a distance unit label, and the
 * start date followed by the time. The unit system is read from SettingsManager once, in the
 * constructor. The last position gets the FOOTER view type, which makes its footer separator
 * visible. Tapping a row reports that workout's id to the OnItemClickListener, with position
 * always -1.
 */
package com.motorola.omni.fitness.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.omni.R;
import com.motorola.omni.SettingsManager;
import com.motorola.omni.common.fitness.Workout;
import com.motorola.omni.fitness.WorkoutSessionUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<Workout> mDataSet;
    private OnItemClickListener mListener;
    private boolean bImperialUnit;

    int mSelected;

    /**
     * Constructor
     *
     * @param dataSet  DataSet.
     * @param listener Listener.
     * @param context  Context.
     */
    public HistoryAdapter(ArrayList<Workout> dataSet, OnItemClickListener listener, Context context) {
        mDataSet = dataSet;
        mListener = listener;
        mContext = context;
        mSelected = -1;
        // Evaluated once, so a later settings change shows only in a newly created adapter.
        bImperialUnit = !SettingsManager.getInstance().isMetricSystem(context);
    }

    @Override
    public int getItemViewType(int position) {
        int type = ViewHolder.ITEM;

        // Only the last position is a footer. Separator visibility is set only when a holder is
        // created, so RecyclerView must keep ITEM and FOOTER holders apart by type for the
        // separator to appear on the last row alone.
        if (mDataSet.size() - 1 == position) {
            type = ViewHolder.FOOTER;
        } else {
            type = ViewHolder.ITEM;
        }

        return type;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.workout_summary_item, parent, false);
        View footersep = v.findViewById(R.id.footersep);

        if (viewType == ViewHolder.FOOTER) {
            footersep.setVisibility(View.VISIBLE);
        } else {
            footersep.setVisibility(View.GONE);
        }

        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        String mi;
        if (bImperialUnit) {
            mi = (String) mContext.getResources().getText(R.string.omni_workout_mi);
        } else {
            mi = (String) mContext.getResources().getText(R.string.omni_workout_km);
        }
        // Type 0 gets one icon and every other type gets the other.
        if (mDataSet.get(position).getWorkoutType() == 0) {
            holder.mIcon.setImageResource(R.drawable.icn_eventened);
        } else {
            holder.mIcon.setImageResource(R.drawable.icn_runned);
        }

        Date date = new Date(mDataSet.get(position).getStartTime());
        // The date part uses a pattern from a string resource, while the time uses the device's
        // 12- or 24-hour format from DateFormat.getTimeFormat.
        final SimpleDateFormat dateFormat = new SimpleDateFormat(mContext.getResources().getString
                (R.string.omni_workout_history_date_format));

        String durationStr = WorkoutSessionUtils.generateDisplayDurationString(mDataSet.get(position).getDuration(), false, null);
        final String distanceStr = WorkoutSessionUtils.generateDistanceString(mContext, mDataSet.get(position).getDistance(),
                bImperialUnit, true);

        final String s = durationStr + " - " + distanceStr;

        holder.mDurationDistance.setText(s);
        holder.mKmmi.setText(mi);


        String date2 = dateFormat.format(date);
        String time = DateFormat.getTimeFormat(mContext).format(date);
        String s2 = date2 + " " + time;

        holder.mDateEndTime.setText(s2);

        // Copied into a final local so the click handler reports the id of the workout bound to
        // this row.
        final int workoutId = mDataSet.get(position).getWorkoutId();
        if (mListener != null) {
            holder.mItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onClick(view, -1, workoutId);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * These values only distinguish the two view types.
         */
        public static final int ITEM = 2;
        public static final int FOOTER = 3;

        public final View mItemLayout;
        public final ImageView mIcon;
        public final TextView mKmmi;
        public final TextView mDurationDistance;
        public final TextView mDateEndTime;

        /**
         * Constructor.
         *
         * @param v View v.
         */
        public ViewHolder(View v) {
            super(v);
            mItemLayout = v.findViewById(R.id.item_layout);
            mIcon = (ImageView) v.findViewById(R.id.icon);
            mKmmi = (TextView) v.findViewById(R.id.kmmi);
            mDurationDistance = (TextView) v.findViewById(R.id.duration_distance);
            mDateEndTime = (TextView) v.findViewById(R.id.date_end_time);
        }
    }

    /**
     * Implemented by the screen hosting the list; this adapter always passes -1 as position.
     */
    public interface OnItemClickListener {
        void onClick(View v, int position, int workoutid);
    }
}
