/*
 * Binds HrPicker entries to rows of a WearableListView. Each row is an inner ViewHolder
 * FrameLayout inflated from hr_picker_layout and wrapped in a WearableListView.ViewHolder. Binding
 * casts itemView back to fill the icon and label. The row nearest the center scales its icon up to
 * 1.1, and every other row scales it down to 0.8.
 */
package com.motorola.omni;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class HrPickerAdapter extends WearableListView.Adapter {

    private Context mContext;
    private ArrayList<HrPicker.HrPickerEntry> mDataEntry;

    public HrPickerAdapter(Context context, ArrayList<HrPicker.HrPickerEntry> dataEntry) {
        mContext = context;
        // Keeps the caller's list rather than a copy, so rows reflect that list's contents at bind
        // time.
        mDataEntry = dataEntry;
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WearableListView.ViewHolder(new HrPickerAdapter.ViewHolder(mContext));
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        // itemView is the inner ViewHolder passed in onCreateViewHolder, so this cast always
        // matches.
        HrPickerAdapter.ViewHolder viewholder = (HrPickerAdapter.ViewHolder) holder.itemView;
        ImageView icon = (ImageView) viewholder.findViewById(R.id.icon);
        // The text view id comes from the wearable support library's resources, matching the
        // lookup in the ViewHolder constructor.
        TextView text = (TextView) viewholder.findViewById(android.support.wearable.R.id.text);
        icon.setImageResource(mDataEntry.get(position).mIcon);
        text.setText(mDataEntry.get(position).mText);
    }

    @Override
    public int getItemCount() {
        return mDataEntry.size();
    }

    public final class ViewHolder extends FrameLayout
            implements WearableListView.OnCenterProximityListener {

        public final View mItemLayout;
        public final ImageView mIcon;
        public final TextView mText;

        public ViewHolder(Context context) {
            super(context);
            View.inflate(context, R.layout.hr_picker_layout, this);
            mItemLayout = findViewById(R.id.item);
            mIcon = (ImageView) findViewById(R.id.icon);
            mText = (TextView) findViewById(android.support.wearable.R.id.text);

        }

        @Override
        public void onCenterPosition(boolean animate) {
            // The animate flag is not checked, so the scale change is always animated.
            mIcon.animate().scaleX(1.1f).scaleY(1.1f);
        }

        @Override
        public void onNonCenterPosition(boolean animate) {
            mIcon.animate().scaleX(0.8f).scaleY(0.8f);
        }
    }
}
