/*
 * Shows the run start menu as a RecyclerView list of two ListEntryAdapter.SetupEntryItem entries,
 * with this activity receiving the item clicks. The entry id, not the list position, decides what
 * happens: id 0 opens WorkoutSetupActivity and any other id opens CurrentWeekHistory.
 */
package com.motorola.omni.fitness.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.R;
import android.view.View;
import android.widget.TextView;

import com.motorola.omni.analytics.CheckinManager;

import java.util.ArrayList;

public class WorkoutRunningActivity extends Activity implements ListEntryAdapter.OnItemClickListener
{
    private RecyclerView mList;

    private final ArrayList<ListEntryAdapter.SetupEntryItem> mGoalList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workout_setup_list);


        // The leading 0 and 1 are the ids that onClick compares against, so changing them changes
        // which screen each entry opens.
        mGoalList.add(new ListEntryAdapter.SetupEntryItem(0, R.string.workout_start_run,
                                                          R.drawable.ic_run_start, R.drawable.ic_run_start_selected));
        mGoalList.add(new ListEntryAdapter.SetupEntryItem(1, R.string.workout_history_title,
                                                          R.drawable.ic_run_history, R.drawable.ic_run_history));

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.workout_run_title);

        mList = (RecyclerView) findViewById(R.id.list);
        mList.setLayoutManager(new ScaledLinearLayoutManager(this));

        mList.setHasFixedSize(false);

        mList.setAdapter(new ListEntryAdapter(mGoalList, this));

    }

    @Override
    public void onClick(final View v, final int position, final int id)
    {

        // Only id 0 starts a run; every other id, including any entry added later, goes to the
        // history screen.
        if (id == 0)
        {
                Intent intent = new Intent(WorkoutRunningActivity.this, WorkoutSetupActivity.class);
                startActivity(intent);
        }
        else
        {
                Intent resumeIntent = new Intent(this,CurrentWeekHistory.class);
                startActivity(resumeIntent);
                // Each history visit adds 1 to the "rn_hs" usage count kept by CheckinManager.
                CheckinManager.getInstance(this).updatePrefCount("rn_hs", 1);
        }
    }
}
