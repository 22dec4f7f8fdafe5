/*
 * Turns a list of items into three kinds of list rows: action cards (type 0), workout cards (type
 * 1) and average-and-goal cards (type 2), with getItemViewType choosing the kind from the item's
 * category. getView inflates the matching layout only when no recycled view is passed in, then
 * binds the item's data every time. Workout rows keep their child views in a WorkoutHolder stored
 * as the row's tag. The other two kinds store the text view's original background in that text
 * view's own tag, so a recycled row can restore it. Icons come from getItemIcon, which picks from
 * three static maps keyed by item type. The goal buttons on type 2 rows all share the one click
 * listener passed to the constructor.
 */
package com.motorola.omni;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicContentAdapter extends BaseAdapter {
    /**
     * Icons for the STREAK, FREQUENCY and PROGRESS categories, keyed by item type.
     */
    private static final Map<DynamicContentManager.Type, Integer> ACTION_ICON_MAP = new HashMap<>();
    /**
     * Icons for unvisited AVERAGESNGOALS and TIP items, and for every ARTICLE item.
     */
    private static final Map<DynamicContentManager.Type, Integer> DYNAMIC_ICON_MAP = new HashMap<>();
    /**
     * Icons for visited AVERAGESNGOALS and TIP items; for HEART_ACTIVITY, INFO and FEATURE_TIP
     * they match the dynamic map, so only steps and calories look different once visited.
     */
    private static final Map<DynamicContentManager.Type, Integer> INACTIVE_ICON_MAP = new HashMap<>();
    static {
        ACTION_ICON_MAP.put(DynamicContentManager.Type.HEART_ACTIVITY, R.drawable.action_heart);
        ACTION_ICON_MAP.put(DynamicContentManager.Type.STEPS, R.drawable.action_steps);
        ACTION_ICON_MAP.put(DynamicContentManager.Type.CALORIES, R.drawable.action_cal_burn);
        ACTION_ICON_MAP.put(DynamicContentManager.Type.INFO, R.drawable.dynamic_article);
        ACTION_ICON_MAP.put(DynamicContentManager.Type.FEATURE_TIP, R.drawable.dynamic_new_feature);
        DYNAMIC_ICON_MAP.put(DynamicContentManager.Type.STEPS, R.drawable.dynamic_steps);
        DYNAMIC_ICON_MAP.put(DynamicContentManager.Type.CALORIES, R.drawable.dynamic_cal_burn);
        DYNAMIC_ICON_MAP.put(DynamicContentManager.Type.HEART_ACTIVITY, R.drawable.dynamic_heart);
        DYNAMIC_ICON_MAP.put(DynamicContentManager.Type.INFO, R.drawable.dynamic_article);
        DYNAMIC_ICON_MAP.put(DynamicContentManager.Type.FEATURE_TIP, R.drawable.dynamic_new_feature);
        INACTIVE_ICON_MAP.put(DynamicContentManager.Type.STEPS, R.drawable.dynamic_steps_inactive);
        INACTIVE_ICON_MAP.put(DynamicContentManager.Type.CALORIES, R.drawable.dynamic_cal_burn_inactive);
        INACTIVE_ICON_MAP.put(DynamicContentManager.Type.HEART_ACTIVITY, R.drawable.dynamic_heart);
        INACTIVE_ICON_MAP.put(DynamicContentManager.Type.INFO, R.drawable.dynamic_article);
        INACTIVE_ICON_MAP.put(DynamicContentManager.Type.FEATURE_TIP, R.drawable.dynamic_new_feature);
    }

    private Context mContext;
    /**
     * Read only when formatting the workout pace.
     */
    private boolean mbImperialUnit;
    /**
     * May be null, in which case getCount reports an empty list.
     */
    private List<DynamicContentManager.Item> mData = null;
    /**
     * Wired to both goal buttons on every type 2 row.
     */
    private View.OnClickListener mGoalUpdateListener;

    public DynamicContentAdapter(List<DynamicContentManager.Item> data, Context ctx, boolean bImperialUnit, View.OnClickListener listener) {
        mData = data;
        mContext = ctx;
        mbImperialUnit = bImperialUnit;
        mGoalUpdateListener = listener;
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public DynamicContentManager.Item getItem(int i) {
        // A null list, or an index at or past the end, yields null instead of throwing.
        return mData != null && i < mData.size() ? mData.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id names whatever item is at that index now.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The type is worked out first because it chooses both the layout to inflate and the
        // branch that binds data.
        int type = getItemViewType(position);
        View view = null;
        // Because the view type methods are overridden, the list only passes back a convertView of
        // the same type, so a recycled view already holds the right layout and tags.
        if(convertView == null) {
            Context context = parent.getContext();
            LayoutInflater inflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (type == 0) {
                view = inflater.inflate(R.layout.dynamic_content_item, parent, false);
            } else if(type ==1){
                view = inflater.inflate(R.layout.workout_list_item, parent, false);
                // Caching the lookups here saves a findViewById call per field on every bind; the
                // holder is read back from the tag further down.
                WorkoutHolder holder = new WorkoutHolder();
                holder.runTypeIcon = (ImageView)view.findViewById(R.id.runTypeIcon);
                holder.dateText = (TextView)view.findViewById(R.id.workout_date);
                holder.timeText = (TextView)view.findViewById(R.id.workout_time);
                holder.durationText = (TextView)view.findViewById(R.id.workout_duration);
                holder.distanceText = (TextView)view.findViewById(R.id.workout_distance);
                holder.paceText = (TextView)view.findViewById(R.id.workout_pace);
                holder.layout = view.findViewById(R.id.workout_layout);
                holder.topLayout = view.findViewById(R.id.workout_top_layout);
                view.setTag(holder);
            }else{
                view = inflater.inflate(R.layout.dynamic_analysis_item, parent, false);
            }
            // The background is saved only when the view is inflated, before any binding changes
            // it, so the tag always holds the layout's default and never the past_card colour.
            if (type != 1) {
                // Keep the layout's own text background so unvisited rows can restore it.
                View text = view.findViewById(R.id.text);
                text.setTag(text.getBackground());
            }
        } else {
            view = convertView;
        }
        DynamicContentManager.Item dataItem = getItem(position);
        if(type == 0) {
            TextView actionText = (TextView) view.findViewById(R.id.text);
            actionText.setText(dataItem.text);
            actionText.setEnabled(dataItem.enabled);
            actionText.setCompoundDrawablesRelativeWithIntrinsicBounds(getItemIcon(dataItem), 0, 0, 0);
            // A recycled row may still show past_card from its previous item, so both branches set
            // the background explicitly.
            if (dataItem.isVisited){
                actionText.setBackground(ContextCompat.getDrawable(mContext, R.color.past_card));
            } else {
                actionText.setBackground((Drawable) actionText.getTag());
            }
        }else if(type == 1){ //workout
            // Set as the tag when this row was inflated; workout rows never carry any other tag.
            WorkoutHolder holder = (WorkoutHolder)view.getTag();
            //bg
            holder.layout.setBackgroundColor(dataItem.workout.isVisited() ?
                    mContext.getResources().getColor(R.color.day_bg_selected) :
                    mContext.getResources().getColor(R.color.white));
            //averages
            holder.durationText.setText(Utils.generateDurationString(dataItem.workout.getDuration(), false, mContext));
            holder.distanceText.setText(Utils.getDistanceDisplayString(mContext, dataItem.workout.getDistance()));
            holder.paceText.setText(Utils.generatePaceString(dataItem.workout.getPace(), mbImperialUnit));
            //date & time
            Date startTime = new Date();
            Date endTime = new Date();
            startTime.setTime(dataItem.workout.getStartTime());
            endTime.setTime(dataItem.workout.getEndTime());
            int workoutType = dataItem.workout.getWorkoutType();
            //date
            holder.dateText.setText(R.string.run_dashboard);
            //time
            holder.timeText.setText(mContext.getString(R.string.workout_date,
                    DateFormat.getTimeFormat(mContext).format(startTime), DateFormat.getTimeFormat(mContext).format(endTime)));
            //icon
            if (workoutType == 0) {
                // Workout type 0 gets the indoor icon and any other value gets the outdoor one;
                // visited workouts use the inactive version.
                holder.runTypeIcon.setImageResource(dataItem.workout.isVisited() ? R.drawable.ic_fitness_indoor_dashboard_inactive : R.drawable.ic_fitness_indoor_dashboard_active);
            } else {
                holder.runTypeIcon.setImageResource(dataItem.workout.isVisited() ? R.drawable.ic_fitness_outdoor_dashboard_inactive : R.drawable.ic_fitness_outdoor_dashboard_active);
            }
            //margin between cards
            final int padding = mContext.getResources().getDimensionPixelSize(R.dimen.list_divider_thikness);
            // Every card is padded above and at the sides, and only the last one is also padded
            // below. For example, with 5 items only position 4 gets bottom padding. Both branches
            // set all four sides because a recycled row can move to a different position.
            if(position == getCount() - 1) {
                holder.topLayout.setPadding(padding, padding, padding, padding);
            }else{
                holder.topLayout.setPadding(padding, padding, padding, 0);
            }
        }else{ //Average&Goal
            TextView actionText = (TextView) view.findViewById(R.id.text);
            actionText.setText(dataItem.text);
            actionText.setEnabled(dataItem.enabled);
            actionText.setCompoundDrawablesRelativeWithIntrinsicBounds(getItemIcon(dataItem), 0, 0, 0);
            //divider
            View leftDivider = view.findViewById(R.id.left_divider);
            View rightDivider = view.findViewById(R.id.right_divider);
            // These casts require both dividers to sit directly inside a RelativeLayout.
            RelativeLayout.LayoutParams lDividerParams = (RelativeLayout.LayoutParams)leftDivider.getLayoutParams();
            RelativeLayout.LayoutParams rDividerParams = (RelativeLayout.LayoutParams)rightDivider.getLayoutParams();

            //set goal button
            RelativeLayout actionLayout = (RelativeLayout)view.findViewById(R.id.action_layout);
            // The goal buttons are hidden only when the item is visited and its id is not -1; an
            // item with id -1 keeps its buttons even when visited. The dividers then stretch to
            // the bottom of the text instead of the bottom of the button row.
            if(dataItem.isVisited && dataItem.id != -1){
                actionLayout.setVisibility(View.GONE);
                lDividerParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.text);
                rDividerParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.text);
            } else {
                actionLayout.setVisibility(View.VISIBLE);
                // The item id is stored on the button row before the shared listener is attached.
                actionLayout.setTag(dataItem.id);
                TextView goalUpdate = (TextView) view.findViewById(R.id.action_goal_ok);
                TextView goalKeep = (TextView) view.findViewById(R.id.action_goal_settings);
                // The listener is set again on every bind, so a recycled row carries the same
                // listener for whichever item it shows.
                goalUpdate.setOnClickListener(mGoalUpdateListener);
                goalKeep.setOnClickListener(mGoalUpdateListener);
                //divider
                lDividerParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.action_layout);
                rDividerParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.action_layout);
            }
            // Visited and unvisited backgrounds are handled the same way as for type 0 rows.
            if (dataItem.isVisited){
                actionText.setBackground(ContextCompat.getDrawable(mContext, R.color.past_card));
            } else {
                actionText.setBackground((Drawable) actionText.getTag());
            }
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // There are three types, numbered 0 to 2 as returned by getItemViewType, and the list
        // keeps a separate pool of recycled views for each.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        DynamicContentManager.Item dataItem = getItem(position);
        // WORKOUT maps to 1, AVERAGESNGOALS maps to 2, and any other category maps to 0.
        return (dataItem.category == DynamicContentManager.Category.WORKOUT)? 1:
                (dataItem.category == DynamicContentManager.Category.AVERAGESNGOALS)? 2 : 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list check isEnabled for each position.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // A row whose item has enabled set to false cannot be clicked in the list.
        DynamicContentManager.Item dataItem = mData.get(position);
        return dataItem.enabled;
    }

    public void setData(List<DynamicContentManager.Item> data) {
        mData = data;
        // Observers redraw from the new list; a null list shows as empty.
        notifyDataSetChanged();
    }

    /**
     * A broken record takes precedence over completion, and either one overrides the category
     * lookup. By category, STREAK, FREQUENCY and PROGRESS use the action map; AVERAGESNGOALS and
     * TIP use the inactive map when visited and the dynamic map otherwise; ARTICLE uses the
     * dynamic map. Any other category leaves 0, which means no icon. For example, a visited TIP
     * item of type STEPS gets dynamic_steps_inactive.
     */
    private int getItemIcon(DynamicContentManager.Item item) {
        int iconRes = 0;
        if (item.recordBroken)
            iconRes = R.drawable.action_record;
        else if (item.comlete)
            iconRes = R.drawable.action_done;
        else {
            switch (item.category) {
                case STREAK:
                case FREQUENCY:
                case PROGRESS:
                    iconRes = ACTION_ICON_MAP.get(item.type);
                    break;
                case AVERAGESNGOALS:
                case TIP:
                    iconRes = item.isVisited ? INACTIVE_ICON_MAP.get(item.type) : DYNAMIC_ICON_MAP.get(item.type);
                    break;
                case ARTICLE:
                    iconRes = DYNAMIC_ICON_MAP.get(item.type);
                    break;
            }
        }
        return iconRes;
    }

    /**
     * Used only by workout rows and stored in the row view's tag.
     */
    private class WorkoutHolder {
        ImageView runTypeIcon;
        TextView dateText;
        TextView timeText;
        TextView durationText;
        TextView distanceText;
        TextView paceText;
        View layout;
        View topLayout;
    }
}
