/*
 * Backs an expandable list with one group per WeeklyStat and one child per workout in that stat's
 * list. Group rows show the week's name, time, distance with a mi or km label, pace, and an arrow
 * that points up or down. Child rows show a workout's date, start and end times, duration,
 * distance, pace and an indoor or outdoor icon. Both kinds of row reuse inflated views through a
 * holder stored in the view's tag. Ids are plain positions, so they are reported as not stable.
 */
package com.motorola.omni.fitness;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.omni.R;
import com.motorola.omni.Utils;
import com.motorola.omni.common.fitness.Workout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
    private static final String TAG = ExpandableListAdapter.class.getSimpleName();
    private Context mContext;
    private List<WeeklyStat> mWeeklyStats;
    private boolean mbImperialUnit;
    /**
     * Built once from the fitness_date_display_fmt string and reused for every child row's date.
     */
    private SimpleDateFormat mSimpleDateFormate;

    public ExpandableListAdapter(Context context, List<WeeklyStat> weeklyStats, boolean bImperialUnit) {
        mContext = context;
        mWeeklyStats = weeklyStats;
        mbImperialUnit = bImperialUnit;
        mSimpleDateFormate = new SimpleDateFormat(mContext.getString(R.string.fitness_date_display_fmt));
    }

    /**
     * Only swaps the reference; no data-change notification is sent here, so shown rows stay as
     * they were until one is sent.
     */
    public void setWeeklyStats(List<WeeklyStat> weeklyStats) {
       mWeeklyStats = weeklyStats;
    }

    public Workout getChild(int groupPosition, int childPosition) {
        // Casts an element of getWorkouts to Workout; both positions must be in range.
        return (Workout) mWeeklyStats.get(groupPosition).getWorkouts().get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public int getChildrenCount(int groupPosition) {
        WeeklyStat weeklyStat = getGroup(groupPosition);
        // A null week or a null workout list counts as zero children.
        return (weeklyStat == null) || (weeklyStat.getWorkouts() == null) ? 0 : weeklyStat.getWorkouts().size();
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public int getGroupCount() {
        // A null list makes an empty adapter, and getGroup returns null for it.
        return mWeeklyStats != null ? mWeeklyStats.size() : 0;
    }

    public boolean hasStableIds() {
        return false;
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public WeeklyStat getGroup(int groupPosition) {
        return mWeeklyStats != null ? mWeeklyStats.get(groupPosition) : null;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder groupViewHolderTmp;
        // Unlike getGroup, this reads the list directly, so the list must be non-null here.
        WeeklyStat weeklyStat = mWeeklyStats.get(groupPosition);
        // Only a new row is inflated and has its views looked up; a recycled row goes straight to
        // binding through its tagged holder.
        if (convertView == null) {
            convertView = ((LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.workout_group_item, null);
            groupViewHolderTmp = new GroupViewHolder();
            groupViewHolderTmp.header = (TextView) convertView.findViewById(R.id.section_header);
            groupViewHolderTmp.time = (TextView) convertView.findViewById(R.id.time_value);
            groupViewHolderTmp.distance = (TextView) convertView.findViewById(R.id.distance_value);
            groupViewHolderTmp.distance_metric= (TextView) convertView.findViewById(R.id.distance_metrics);
            groupViewHolderTmp.pace = (TextView) convertView.findViewById(R.id.pace_value);
            groupViewHolderTmp.group_arrow = (ImageView) convertView.findViewById(R.id.group_arrow);
            convertView.setTag(groupViewHolderTmp);
        }
        GroupViewHolder groupViewHolder= (GroupViewHolder) convertView.getTag();
        if (isExpanded == true) {
            groupViewHolder.group_arrow.setImageResource(R.drawable.mobile_fitness_running_expand_up);
        } else {
            groupViewHolder.group_arrow.setImageResource(R.drawable.mobile_fitness_running_expand);
        }
        groupViewHolder.time.setText(Utils.generateDurationString(weeklyStat.getTime(), false, mContext));
        groupViewHolder.distance.setText(Utils.generateDistanceString(mContext, weeklyStat.getDistance(), mbImperialUnit));
        // The unit label must match the imperial flag that was passed to the distance string
        // above.
        if (mbImperialUnit) {
            groupViewHolder.distance_metric.setText(mContext.getString(R.string.mi));
        } else {
            groupViewHolder.distance_metric.setText(mContext.getString(R.string.km));
        }
        groupViewHolder.pace.setText(Utils.generatePaceString(weeklyStat.getPace(), mbImperialUnit));
        groupViewHolder.header.setText(weeklyStat.getName());
        return convertView;
    }

    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView,
                             ViewGroup parentView) {
        Workout workout = getChild(groupPosition, childPosition);
        ChildViewHolder childViewHolderTmp;
        if (convertView == null) {
            convertView = ((LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.workout_list_item,null);
            childViewHolderTmp = new ChildViewHolder();
            childViewHolderTmp.runTypeIcon = (ImageView)convertView.findViewById(R.id.runTypeIcon);
            childViewHolderTmp.dateText = (TextView) convertView.findViewById(R.id.workout_date);
            childViewHolderTmp.timeText = (TextView) convertView.findViewById(R.id.workout_time);
            childViewHolderTmp.durationText = (TextView) convertView.findViewById(R.id.workout_duration);
            childViewHolderTmp.distanceText = (TextView)convertView.findViewById(R.id.workout_distance);
            childViewHolderTmp.paceText = (TextView)convertView.findViewById(R.id.workout_pace);
            childViewHolderTmp.topLayout = convertView.findViewById(R.id.workout_top_layout);
            convertView.setTag(childViewHolderTmp);
        }
        ChildViewHolder childViewHolder = (ChildViewHolder)convertView.getTag();

        childViewHolder.durationText.setText(Utils.generateDurationString(workout.getDuration(),
                false, mContext));
        childViewHolder.distanceText.setText(Utils.getDistanceDisplayString(mContext, workout.getDistance()));
        childViewHolder.paceText.setText(Utils.generatePaceString(workout.getPace(), mbImperialUnit));

        // Start and end times are epoch milliseconds, wrapped in Dates for formatting.
        Date startDateTime = new Date();
        Date endDateTime = new Date();
        startDateTime.setTime(workout.getStartTime());
        endDateTime.setTime(workout.getEndTime());

        childViewHolder.dateText.setText(mSimpleDateFormate.format(startDateTime));

        // Both times use the device's time format and fill the workout_date pattern as start, then
        // end.
        childViewHolder.timeText.setText(mContext.getString(R.string.workout_date,
                DateFormat.getTimeFormat(mContext).format(startDateTime),
                DateFormat.getTimeFormat(mContext).format(endDateTime)));
        // Type 0 shows the indoor icon; any other value shows the outdoor icon.
        if (workout.getWorkoutType() == 0) {
            childViewHolder.runTypeIcon.setImageResource(R.drawable.ic_fitness_indoor_dashboard_active);
        } else {
            childViewHolder.runTypeIcon.setImageResource(R.drawable.ic_fitness_outdoor_dashboard_active);
        }
        childViewHolder.topLayout.setBackgroundColor(mContext.getResources().getColor(
                R.color.sky_blue));
        int dividerHeight = mContext.getResources().getDimensionPixelSize(
                R.dimen.workout_divider_height);

        // The last child of a group gets no bottom padding and the others get the divider height;
        // with 3 children, positions 0 and 1 are padded.
        if (childPosition == getChildrenCount(groupPosition) - 1) {
            childViewHolder.topLayout.setPadding(0, 0, 0, 0);
        } else {
            childViewHolder.topLayout.setPadding(0, 0, 0, dividerHeight);
        }

        return convertView;
    }



    /**
     * Views of one child row, found once per inflated row.
     */
    private class ChildViewHolder {
        ImageView runTypeIcon;
        TextView dateText;
        TextView timeText;
        TextView distanceText;
        TextView paceText;
        TextView durationText;
        View topLayout;
    }

    /**
     * Views of one group row, found once per inflated row.
     */
    private class GroupViewHolder {
        ImageView group_arrow;
        TextView header;
        TextView time;
        TextView distance;
        TextView distance_metric;
        TextView pace;
    }
}
