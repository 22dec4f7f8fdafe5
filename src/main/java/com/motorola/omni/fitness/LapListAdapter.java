/*
 * Shows a workout's laps as list rows, each with a lap label, a running split time and the lap
 * pace, and highlights one fastest lap. The constructor picks the lap length from the unit
 * setting: 1609 m per mile or 1000 m per km. It then moves a short final lap to the front of the
 * caller's list, in place. Last, it sums durations over that reordered list, so mSplitTimes lines
 * up index by index with the rows that getView fills.
 */
package com.motorola.omni.fitness;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.omni.R;
import com.motorola.omni.Utils;
import com.motorola.omni.common.fitness.WorkOutSessionLap;

import java.util.ArrayList;
import java.util.List;

public class LapListAdapter extends BaseAdapter {
    private Context mContext;
    private List<WorkOutSessionLap> mLapList;
    private boolean mbImperialUnit;
    /**
     * getView compares this by reference, so it must be the very same object as one in the lap
     * list for that row to be highlighted.
     */
    private WorkOutSessionLap maxPaceLap;
    private int mLapDistance;
    private List<Long> mSplitTimes; // summed duration from each lap to the end of the list

    public LapListAdapter(Context context, List<WorkOutSessionLap> lapDatas,
            WorkOutSessionLap aMaxPaceLap) {
        this.mContext = context;
        mbImperialUnit = !Utils.isMetricSystem(mContext);
        if (mbImperialUnit) {
            mLapDistance = 1609;
        } else {
            mLapDistance = 1000;
        }
        this.mLapList = adjustLaps(lapDatas);
        this.maxPaceLap = aMaxPaceLap;
        updateSplitTimes(lapDatas);
    }

    /**
     * Changes and returns the passed list itself. A last lap shorter than mLapDistance is removed
     * from the end and inserted at index 0. A list of zero or one lap is left as it is.
     */
    private List<WorkOutSessionLap> adjustLaps(List<WorkOutSessionLap> laps) {
        // the last lap can be shorter; move it to the front
        if (laps.size() > 1) {
            WorkOutSessionLap lastLap = laps.get(laps.size() - 1);
            if (lastLap.getDistance() < mLapDistance) {
                laps.remove(laps.size() - 1);
                laps.add(0, lastLap);
            }
        }
        return laps;
    }

    /**
     * Walks from the last lap back to the first, keeping a running total and inserting it at the
     * front. Example: durations [120, 300, 310] give totals 310, 610 and 730, so the list is [730,
     * 610, 310] and row 0 shows the full time.
     */
    private void updateSplitTimes(List<WorkOutSessionLap> laps) {
        mSplitTimes = new ArrayList<Long>(laps.size());
        long cumulativeTime = 0;
        for (int i = laps.size() - 1; i >=0; i--) {
            WorkOutSessionLap lap = laps.get(i);
            cumulativeTime += lap.getDuration();
            mSplitTimes.add(0, cumulativeTime);
        }
    }

    @Override
    public int getCount() {
        return mLapList.size();
    }

    @Override
    public Object getItem(int position) {
        return mLapList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.lap_list_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.mainLayout = convertView.findViewById(R.id.main_layout);
            holder.lapId = (TextView) convertView.findViewById(R.id.lap_id);
            holder.lapTime = (TextView) convertView.findViewById(R.id.lap_time);
            holder.lapPace = (TextView) convertView.findViewById(R.id.lap_pace);
            holder.lapPaceMax = (ImageView) convertView.findViewById(R.id.lap_image);

            convertView.setTag(holder);
        }

        final ViewHolder holder = (ViewHolder) convertView.getTag();
        WorkOutSessionLap lapData = (WorkOutSessionLap) getItem(position);
        // Full-length laps are labelled with their id; the short lap moved to the front shows its
        // distance instead.
        if (lapData.getDistance() >= mLapDistance) {
            holder.lapId.setText(String.valueOf(lapData.getId()));
        } else {
            holder.lapId.setText(Utils.generateDistanceString(mContext, lapData.getDistance(),
                    mbImperialUnit));
        }

        holder.lapTime.setText(Utils.generateDurationString(mSplitTimes.get(position).longValue(),
                false, mContext));

        if (lapData.getAvgPace() > 0) {
            holder.lapPace.setText(Utils.generatePaceString(lapData.getAvgPace(), mbImperialUnit));
        } else if (lapData.getDistance() > 0) {
            holder.lapPace.setText(Utils.generatePaceString(lapData.getDuration()
                    / lapData.getDistance(), mbImperialUnit));
        } else {
            holder.lapPace.setText(mContext.getString(R.string.empty_string));
        }

        if (lapData == maxPaceLap) {
            holder.lapPaceMax.setImageResource(R.drawable.mobile_fitness_laps_fastest);
            holder.lapPaceMax.setVisibility(View.VISIBLE);
            holder.mainLayout.setBackgroundColor(mContext.getResources()
                    .getColor(R.color.sky));
        } else {
            // A recycled row may still carry the highlight from an earlier position, so rows that
            // are not the fastest reset both background and icon explicitly.
            holder.mainLayout.setBackgroundColor(mContext.getResources()
                    .getColor(android.R.color.white));
            holder.lapPaceMax.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    private class ViewHolder {
        View mainLayout;
        TextView lapId;
        TextView lapTime;
        TextView lapPace;
        ImageView lapPaceMax;
    }
}
