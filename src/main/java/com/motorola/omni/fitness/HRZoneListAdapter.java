/*
 * Feeds a list widget one row per HRZoneData, showing the zone id, time in zone, average heart
 * rate and percentage of time. Each row comes from one layout. Its child views are looked up once,
 * cached in a ViewHolder kept as the view's tag, and refilled on every getView call. The caller's
 * list is held by reference, so changes to it show up once the adapter is notified.
 */
package com.motorola.omni.fitness;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.motorola.omni.R;
import com.motorola.omni.Utils;

import java.util.List;

public class HRZoneListAdapter extends BaseAdapter {
    private Context mContext;
    private List<HRZoneData> mHRZList;
    private boolean mbImperialUnit;

    public HRZoneListAdapter(Context context, List<HRZoneData> hrzData) {
        mContext = context;
        mHRZList = hrzData;
        mbImperialUnit = !Utils.isMetricSystem(mContext);
    }

    @Override
    public int getCount() {
        return mHRZList.size();
    }

    @Override
    public Object getItem(int position) {
        return mHRZList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position also serves as the row id, since a row carries no id of its own.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null convertView means no recycled row is on offer, so a new one is inflated and its
        // child views are found once and stored in the tag. Recycled rows reuse that holder.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.hrz_list_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.mainLayout = convertView.findViewById(R.id.main_layout);
            holder.zoneId = (TextView) convertView.findViewById(R.id.zone_id);
            holder.zoneTime = (TextView) convertView.findViewById(R.id.zone_time);
            holder.avgHR = (TextView) convertView.findViewById(R.id.avg_hr);
            holder.perHR = (TextView) convertView.findViewById(R.id.zone_per);

            convertView.setTag(holder);
        }

        final ViewHolder holder = (ViewHolder) convertView.getTag();
        HRZoneData hrzData = (HRZoneData) getItem(position);

        holder.zoneId.setText(Integer.toString(hrzData.getZoneId()));
        holder.zoneTime.setText(Utils.generateDurationString(hrzData.getDuration(), false,
                mContext));
        holder.avgHR.setText(String.valueOf(hrzData.getAvgHR()));
        // The percentage is passed into a format string resource, so the resource supplies the
        // text around the number.
        holder.perHR.setText( mContext.getString(R.string.hr_zone_pecentage,
            String.valueOf(hrzData.getDurationPercentage())));

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports itself as disabled, so rows take no clicks and show no selection.
        return false;
    }

    private class ViewHolder {
        View mainLayout;
        TextView zoneId;
        TextView zoneTime;
        TextView avgHR;
        TextView perHR;
    }
}
