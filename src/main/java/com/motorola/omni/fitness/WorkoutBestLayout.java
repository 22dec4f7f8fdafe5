/*
 * Builds a vertical panel that shows one workout statistic alongside the stored personal best for
 * it. Every constructor calls addView, which styles the panel and inflates its three text views.
 * setBest then fills them from the current workout's time and value and a WorkoutBest record,
 * choosing the unit and the label by the record's stat name.
 */
package com.motorola.omni.fitness;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.omni.R;
import com.motorola.omni.Utils;
import com.motorola.omni.common.fitness.WorkoutBest;

public class WorkoutBestLayout extends LinearLayout {

    private TextView mBestValueText;
    private TextView mBestLabelText;
    private TextView mBestMetricsText;
    private boolean mbImperialUnit;

    public WorkoutBestLayout(Context context) {
        super(context);
        addView();
    }

    public WorkoutBestLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView();
    }

    public WorkoutBestLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addView();
    }

    /**
     * The four-argument LinearLayout constructor exists only from API 21.
     */
    @TargetApi(21)
    public WorkoutBestLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        addView();
    }


    /**
     * Takes no argument, so it sits beside ViewGroup's addView overloads rather than replacing
     * one. A subclass that overrides it changes what every constructor builds.
     */
    protected void addView() {
        this.setOrientation(android.widget.LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.best_layout_padding);
        // Padding goes on the left, top and bottom only; the right edge gets none.
        setPadding(padding, padding, 0, padding);
        setBackgroundColor(getResources().getColor(R.color.workout_best_background));

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the inflated children join this layout and the returned
        // view is this layout itself, so the lookups below search it.
        View view = inflater.inflate(R.layout.workout_best_layout, this, true);

        mBestValueText = (TextView) view.findViewById(R.id.bestValue);
        mBestLabelText = (TextView) view.findViewById(R.id.bestLabel);
        mBestMetricsText = (TextView) view.findViewById(R.id.best_metrics);
    }

    /**
     * When workoutTime is positive and a record exists, a workoutTime equal to the record's own
     * workout time marks this workout as the record holder. In that case it shows curValue with
     * the personal-best icon and the new-best label. Otherwise it shows the stored stat value with
     * a label for that stat. Stat names match case-insensitively, and an unknown name leaves all
     * three texts as they were.
     */
    public void setBest(long workoutTime, long curValue, WorkoutBest workoutBest) {
        // The unit is read on every call, so a unit change shows the next time setBest runs.
        mbImperialUnit = !Utils.isMetricSystem(getContext().getApplicationContext());
        if (workoutTime > 0 && workoutBest != null) {
            if (workoutTime == workoutBest.getWorkoutTime()) {
                // The icon sits to the left of the value text, at the drawable's own size.
                mBestValueText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                        R.drawable.mobile_fitness_personal_best_icon), null, null, null);
                // Duration and pace set no metrics text, so that view keeps whatever it held
                // before.
                if ("bestDuration".equalsIgnoreCase(workoutBest.getStatName())) {
                    mBestValueText.setText(Utils.generateDurationString(curValue, false,
                            getContext().getApplicationContext()));
                    mBestLabelText.setText(getContext().getString(R.string.new_best));
                } else if ("bestDistance".equalsIgnoreCase(workoutBest.getStatName())) {
                    // Both the distance value and the mi or km unit follow the unit setting.
                    mBestValueText.setText(Utils.generateDistanceString(getContext(), curValue,
                            mbImperialUnit));
                    if (mbImperialUnit) {
                        mBestMetricsText.setText(getContext().getString(R.string.mi));
                    } else {
                        mBestMetricsText.setText(getContext().getString(R.string.km));
                    }
                    mBestLabelText.setText(getContext().getString(R.string.new_best));
                } else if ("bestPace".equalsIgnoreCase(workoutBest.getStatName())) {
                    mBestValueText.setText(Utils.generatePaceString(curValue, mbImperialUnit));
                    mBestLabelText.setText(getContext().getString(R.string.new_best));
                } else if ("bestHR".equalsIgnoreCase(workoutBest.getStatName())) {
                    // Heart rate and calories show the raw number, with a bpm or calorie unit.
                    mBestValueText.setText(String.valueOf(curValue));
                    mBestLabelText.setText(getContext().getString(R.string.new_best));
                    mBestMetricsText.setText(getContext().getString(R.string.heart_bpm));
                } else if ("bestCalBurnt".equalsIgnoreCase(workoutBest.getStatName())) {
                    mBestValueText.setText(String.valueOf(curValue));
                    mBestLabelText.setText(getContext().getString(R.string.new_best));
                    mBestMetricsText.setText(getContext().getString(R.string.metric_calories));
                }
            } else {
                if ("bestDuration".equalsIgnoreCase(workoutBest.getStatName())) {
                    mBestValueText.setText(Utils.generateDurationString(workoutBest.getStatValue(),
                            false, getContext().getApplicationContext()));
                    mBestLabelText.setText(getContext().getString(R.string.best_duration));
                } else if ("bestDistance".equalsIgnoreCase(workoutBest.getStatName())) {
                    mBestValueText.setText(Utils.generateDistanceString(getContext(),
                            workoutBest.getStatValue(), mbImperialUnit));
                    if (mbImperialUnit) {
                        mBestMetricsText.setText(getContext().getString(R.string.mi));
                    } else {
                        mBestMetricsText.setText(getContext().getString(R.string.km));
                    }
                    mBestLabelText.setText(getContext().getString(R.string.best_distance));
                } else if ("bestPace".equalsIgnoreCase(workoutBest.getStatName())) {
                    // The stored pace passes through Math.abs, so a negative stored value shows as
                    // its magnitude. The new-best branch formats curValue as it is.
                    mBestValueText.setText(Utils.generatePaceString(
                            Math.abs(workoutBest.getStatValue()), mbImperialUnit));
                    mBestLabelText.setText(getContext().getString(R.string.best_pace));
                } else if ("bestHR".equalsIgnoreCase(workoutBest.getStatName())) {
                    mBestValueText.setText(String.valueOf(workoutBest.getStatValue()));
                    mBestLabelText.setText(getContext().getString(R.string.best_hr));
                    mBestMetricsText.setText(getContext().getString(R.string.heart_bpm));
                } else if ("bestCalBurnt".equalsIgnoreCase(workoutBest.getStatName())) {
                    mBestValueText.setText(String.valueOf(workoutBest.getStatValue()));
                    mBestLabelText.setText(getContext().getString(R.string.best_cals));
                    mBestMetricsText.setText(getContext().getString(R.string.metric_calories));

                }
            }
        } else {
            // Only the label and value are cleared here; the metrics text and the left-hand icon
            // keep whatever an earlier call set.
            mBestLabelText.setText("");
            mBestValueText.setText("");
        }
    }
}
