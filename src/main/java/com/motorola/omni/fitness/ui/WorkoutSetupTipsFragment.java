/*
 * Reads how many workout tips were shown from default preferences and displays the matching tip
 * text and icon for counts 1 to 5. A count of 0, the default, or any other value leaves the
 * inflated layout unchanged.
 */
package com.motorola.omni.fitness.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.wearable.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Fragment showing a workout tip chosen by the number of tips already shown.
 */
public class WorkoutSetupTipsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.workout_setup_tips_fragment, container, false);
        initUi(view);

        return view;
    }

    private void initUi(View view) {
        // The stored count selects the tip directly; for example, 3 shows tip 3.
        int tipNum = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("workoutTipsNumberShown", 0);

        switch (tipNum) {
            case 1:
                setTextIcon(view, R.string.workout_tip_1, R.drawable.ic_workout_tip_1);
                break;
            case 2:
                setTextIcon(view, R.string.workout_tip_2, R.drawable.ic_workout_tip_2);
                break;
            case 3:
                setTextIcon(view, R.string.workout_tip_3, R.drawable.ic_workout_tip_3);
                break;
            case 4:
                setTextIcon(view, R.string.workout_tip_4, R.drawable.ic_workout_tip_4);
                break;
            case 5:
                setTextIcon(view, R.string.workout_tip_5, R.drawable.ic_workout_tip_5);
                break;
        }

    }

    /**
     * Both resource ids are looked up in the given root view, so it must be the inflated tips
     * layout.
     */
    private void setTextIcon(View view, int text, int icon) {
        TextView textView = (TextView) view.findViewById(R.id.tip_description);
        ImageView imageView = (ImageView) view.findViewById(R.id.icon);
        textView.setText(text);
        imageView.setImageResource(icon);
    }
}
