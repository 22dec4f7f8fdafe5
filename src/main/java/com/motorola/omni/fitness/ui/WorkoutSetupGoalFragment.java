/*
 * Lists the goal choices supplied by the setup activity and stores the tapped entry's id as the
 * goal type in the shared workout settings. Goal 0 moves straight to the next page; any other goal
 * opens the goal editor.
 */
package com.motorola.omni.fitness.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Fragment responsible for the workout setup features.
 * It allows the user to select the goal results that he wants
 * to achieve.
 */
public class WorkoutSetupGoalFragment extends Fragment implements ListEntryAdapter.OnItemClickListener {
    private RecyclerView mList;
    private ScrollView mScrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.workout_setup_list, container, false);
        initUi(view);

        return view;
    }

    private void initUi(View view) {

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.workout_goal_title);

        mList = (RecyclerView) view.findViewById(R.id.list);
        mScrollView = (ScrollView) view.findViewById(R.id.scroll_container);

        mList.setLayoutManager(new ScaledLinearLayoutManager(getActivity()));
        mList.setHasFixedSize(false);

        // The adapter gets its entries from the activity and reports clicks back to this
        // fragment's onClick.
        mList.setAdapter(new ListEntryAdapter(((WorkoutSetupActivity) getActivity()).getGoalList(), this));
    }

    @Override
    public void onResume() {
        super.onResume();

        final ListEntryAdapter adapter = (ListEntryAdapter) mList.getAdapter();
        // scroll back to the top when nothing is selected
        if (!adapter.isAnyItemSelected())
            mScrollView.smoothScrollTo(0, 0);
        // Redraws every entry on each resume so the list matches the current settings.
        mList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Callback method fired when the entry item is clicked.
     */
    @Override
    public void onClick(View view, int position, int id) {
        final WorkoutSetupActivity parent = (WorkoutSetupActivity) getActivity();

        if (parent != null) {
            // The entry id, not its list position, is stored as the goal type.
            parent.mWorkoutSettings.setGoalType(id);

            // Re-reads the stored value, so the page choice follows whatever setGoalType kept.
            if (parent.mWorkoutSettings.getGoalType() == 0)
                parent.nextPage();
            else
                parent.launchEditGoal();
        }
    }
}
