/*
 * Shows a list of SetupEntryItem choices, each with a title string resource and one of two
 * background drawables chosen by its mSelected flag. Tapping a row selects that entry's
 * identifier, gives haptic feedback and reports the identifier to the listener, with position -1.
 * The adapter keeps the caller's list and changes the items' mSelected flags in place.
 * isAnyItemSelected lets the caller check whether a choice has been made.
 */
package com.motorola.omni.fitness.ui;

import android.support.v7.widget.RecyclerView;
import android.support.wearable.R;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ListEntryAdapter extends RecyclerView.Adapter<ListEntryAdapter.ViewHolder> {

    private static final String TAG = ListEntryAdapter.class.getSimpleName();

    private ArrayList<SetupEntryItem> mDataSet;

    private OnItemClickListener mListener;

    /**
     * Constructor.
     *
     * @param dataSet  DataSet.
     * @param listener Listener.
     */
    public ListEntryAdapter(ArrayList<SetupEntryItem> dataSet, OnItemClickListener listener) {
        mDataSet = dataSet;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout comes from the app's R, while the title id comes from the imported wearable
        // library R, so the layout must use both namespaces as ViewHolder expects.
        View v = LayoutInflater.from(parent.getContext()).inflate(com.motorola.omni.R.layout.workout_list_setup_entry_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {


        holder.mTextView.setText(mDataSet.get(position).mText);

        // Selected entries show mSelectedIcon and the rest show mIcon, applied as a background
        // resource rather than an image.
        holder.mImageView.setBackgroundResource(mDataSet.get(position).mSelected ? mDataSet.get(position).mSelectedIcon : mDataSet.get(position).mIcon);

        final int id = mDataSet.get(position).mIdentifier;
        if (mListener != null) {
            holder.mItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The flags are updated before the callback, so the listener already sees this
                    // entry as the only selected one.
                    updateSelection(id);
                    // send haptic to confirm the touch action
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    mListener.onClick(v, -1, id);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Sets mSelected on every entry whose identifier equals id and clears it on all others.
     * Duplicate identifiers are all selected, and an unknown id clears every entry. Only the flags
     * change; rows show the new icon the next time they are bound.
     */
    public void updateSelection(int id) {

        if (mDataSet != null) {
            for (int i = 0; i < mDataSet.size(); i++) {
                if (id == mDataSet.get(i).mIdentifier) {
                    mDataSet.get(i).mSelected = true;
                } else {
                    mDataSet.get(i).mSelected = false;
                }
            }
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mItemLayout;
        public final TextView mTextView;
        public final ImageView mImageView;

        /**
         * Constructor.
         *
         * @param v View v.
         */
        public ViewHolder(View v) {
            super(v);
            mItemLayout = v.findViewById(com.motorola.omni.R.id.item_layout);
            // Uses the wearable library's R.id.title, unlike the other two lookups.
            mTextView = (TextView) v.findViewById(R.id.title);
            mImageView = (ImageView) v.findViewById(com.motorola.omni.R.id.icon);
        }
    }

    public interface OnItemClickListener {
        void onClick(View v, int position, int type);
    }

    /**
     * Define the setup item.
     */
    public static class SetupEntryItem {
        /**
         * mIdentifier is what clicks report; mText, mIcon and mSelectedIcon are resource ids.
         */
        public int mIdentifier;
        public int mText;
        public int mIcon;
        public int mSelectedIcon;
        public boolean mSelected;

        /**
         * Constructor.
         *
         * @param identifier Identifier.
         * @param text       Text Id.
         * @param rsc        Background picture.
         * @param selectedRsc Selected background picture.
         */
        public SetupEntryItem(int identifier, int text, int rsc, int selectedRsc) {
            mIdentifier = identifier;
            mText = text;
            mIcon = rsc;
            mSelectedIcon = selectedRsc;
            mSelected = false;
        }

    }

    /**
     * Returns false for a null or empty list, and true as soon as one flagged entry is found.
     */
    public boolean isAnyItemSelected() {
        boolean any = false;
        if (mDataSet != null) {
            for (SetupEntryItem item : mDataSet) {
                if (item.mSelected) {
                    any = true;
                    break;
                }
            }
        }
        return any;
    }

}
