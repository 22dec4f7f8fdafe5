package com.motorola.omni.fitness.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.omni.R;

public class WorkoutCalibrationInfoFragment extends Fragment {

    private Handler mHandler;
    private Runnable mTipsRunnable;

    /**
     * The given message is stored under the "extra-info" argument key and shown as the tip.
     */
    public static WorkoutCalibrationInfoFragment getInstance(String fragmentTag) {
        Bundle args = new Bundle();
        args.putString("extra-info", fragmentTag);
        WorkoutCalibrationInfoFragment frag = new WorkoutCalibrationInfoFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.workout_list_calibration_info, container, false);
        ImageView iv = (ImageView) view.findViewById(R.id.workout_setup_item_image);
        TextView tv = (TextView) view.findViewById(R.id.workout_setup_item_text);
        iv.setImageResource(R.drawable.ic_tips_running);
        // the editor passes its calibration message; the summary's tips page passes none
        String info = getArguments() == null ? null : getArguments().getString("extra-info");
        tv.setText(info != null ? info : getString(R.string.omni_workout_tips_infoui));

        mHandler = new Handler();
        mTipsRunnable = new Runnable() {
            @Override
            public void run() {
                // A WorkoutSummaryActivity host shows its summary; the edit-value host moves on to
                // the editor. A null activity, after detach, skips the hand-off.
                if (getActivity() instanceof WorkoutSummaryActivity) {
                    WorkoutSummaryActivity fragmentCallBack = (WorkoutSummaryActivity) getActivity();
                    fragmentCallBack.showSummaryScreen();
                } else if (getActivity() instanceof WorkoutEditValueActivity) {
                    ((WorkoutEditValueActivity) getActivity()).addValueEditPage();
                }
            }
        };
        // The tip stays on screen for 6000ms (6 seconds) before switching to the summary screen.
        mHandler.postDelayed(mTipsRunnable, 6000);

        return view;
    }

}
