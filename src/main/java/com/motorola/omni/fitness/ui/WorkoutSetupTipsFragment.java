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
        View view = inflater.inflate(2130903104, container, false);
        initUi(view);

        return view;
    }

    private void initUi(View view) {
        // The counter is only read here. Values 1 to 5 pick a tip text and icon. 0, the default,
        // or any other value leaves the layout's own content.
        int tipNum = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("workoutTipsNumberShown", 0);

        switch (tipNum) {
            case 1:
                setTextIcon(view, 2131165664, 2130837736);
                break;
            case 2:
                setTextIcon(view, 2131165666, 2130837705);
                break;
            case 3:
                setTextIcon(view, 2131165667, 2130837707);
                break;
            case 4:
                setTextIcon(view, 2131165668, 2130837706);
                break;
            case 5:
                setTextIcon(view, 2131165669, 2130837738);
                break;
        }

    }

    /**
     * Both views must exist in the inflated layout.
     */
    private void setTextIcon(View view, int text, int icon) {
        TextView textView = (TextView) view.findViewById(R.id.tip_description);
        ImageView imageView = (ImageView) view.findViewById(R.id.icon);
        textView.setText(text);
        imageView.setImageResource(icon);
    }
}
