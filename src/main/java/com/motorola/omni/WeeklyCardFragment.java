/*
 * Draws a seven-day ring of per-day progress bars, one bar per weekday, plus an optional second
 * bar stacked after the first. Subclasses supply day values and centre text through the abstract
 * methods, and pass SparseIntArray maps keyed by Calendar day constants to updateValues.
 * updateValues draws each day at once, except today's entry, which can animate from a last value
 * to the new one. A Handler created in onStart schedules those animations, so calls that animate
 * must come between onStart and onStop. Tapping a day moves the indicator and switches the centre
 * text between one day and the week total, using static selection state.
 */
package com.motorola.omni;

import android.animation.ValueAnimator;
import android.app.Fragment;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Base for weekly cards; subclasses decide which values to show and what the centre text says,
 * while this class owns bar drawing, animation timing and day selection.
 */
public abstract class WeeklyCardFragment extends Fragment{

    /**
     * Static, so one selected day is shared by every instance of every subclass, not kept per
     * card.
     */
    protected static int mCurrentSelectedDay;
    /**
     * True while the centre shows the week total; the click listener reads it to choose between
     * selecting a day and returning to the total.
     */
    protected static boolean mShowingTotalCenter;
    abstract int getDayValue(int day);
    abstract void updateCenterTextToDay(boolean showNumber, int day);
    abstract void updateCenterTextToWeek();
    abstract boolean isAnimatingIntro();

    /**
     * Drawables are reapplied on every draw, so changing these ids affects only later draws.
     */
    private int mColorBarDrawableId = R.drawable.cards_daily_bar_filled;
    private int mColorBarSecondaryDrawableId = R.drawable.cards_daily_bar_filled;
    /**
     * Chooses between the single-bar and two-bar paths in updateValues.
     */
    private boolean mUseSecondaryProgress = false;
    /**
     * Kept so a new single-bar animation can be passed the previous animator and onStop can clean
     * it up.
     */
    private ValueAnimator mLoadingAnimator;
    private Handler mHandler;
    /**
     * Set when today's bar starts animating and cleared about 1100 ms after the delayed start;
     * while set, updateDataVisuals skips today entirely.
     */
    private boolean mLoadingAnimationInProgress = false;

    /**
     * Returns a Calendar constant, from SUNDAY (1) to SATURDAY (7), matching the keys expected in
     * the value arrays.
     */
    protected static int getCurrentDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new Handler on each start; animateDay calls postDelayed on it without a null check, so
        // animating before onStart or after onStop would fail.
        mHandler = new Handler();
    }

    @Override
    public void onStop() {
        // Stops the running single-bar animation and drops every pending runnable, including the
        // end-of-animation one, so the flag is reset by hand below.
        OmniAnimationUtils.cleanupAnimator(mLoadingAnimator);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        mLoadingAnimationInProgress = false;
        super.onStop();
    }

    /**
     * Will allow the use of the secondary progress bar when called with true.
     */
    protected void useSecondaryProgress(boolean use) {
        mUseSecondaryProgress = use;
        updateSecondaryVisibility(use);
    }

    /**
     * Does nothing when the view does not exist yet, so the visibility must be reapplied after the
     * view is created; the mode flag is still stored by the caller.
     */
    private void updateSecondaryVisibility(boolean visible) {
        View root = getView();
        if (root != null) {
            View monday = root.findViewById(R.id.progress_bar_mon_secondary);
            View tuesday = root.findViewById(R.id.progress_bar_tue_secondary);
            View wednesday = root.findViewById(R.id.progress_bar_wed_secondary);
            View thursday = root.findViewById(R.id.progress_bar_thu_secondary);
            View friday = root.findViewById(R.id.progress_bar_fri_secondary);
            View saturday = root.findViewById(R.id.progress_bar_sat_secondary);
            View sunday = root.findViewById(R.id.progress_bar_sun_secondary);

            // GONE rather than INVISIBLE, so hidden secondary bars take no layout space.
            int visState = visible ? View.VISIBLE : View.GONE;

            monday.setVisibility(visState);
            tuesday.setVisibility(visState);
            wednesday.setVisibility(visState);
            thursday.setVisibility(visState);
            friday.setVisibility(visState);
            saturday.setVisibility(visState);
            sunday.setVisibility(visState);
        }
    }

    /**
     * Caps the four labels at the width OmniAnimationUtils.getPercentPixelsWidth returns for 0.5f,
     * so long text cannot widen them past it.
     */
    protected void setLabelBounds(View view) {
        if (view != null) {
            int width = OmniAnimationUtils.getPercentPixelsWidth(getActivity(), 0.5f);
            ((TextView)view.findViewById(R.id.card_main_unit)).setMaxWidth(width);
            ((TextView)view.findViewById(R.id.card_sub_unit)).setMaxWidth(width);
            ((TextView)view.findViewById(R.id.card_vs)).setMaxWidth(width);
            ((TextView)view.findViewById(R.id.card_date)).setMaxWidth(width);
        }
    }

    /**
     * Sets an alternative primary progress bar drawable resource (default is R.drawable.cards_daily_bar_filled)
     */
    protected void setColorBarDrawableId(int drawableId) {
        mColorBarDrawableId = drawableId;
    }

    /**
     * Sets the secondary progress bar drawable resource (default is R.drawable.cards_daily_bar_filled)
     */
    protected void setSecondaryColorBarDrawableId(int drawableId) {
        mColorBarSecondaryDrawableId = drawableId;
    }

    /**
     * Without the secondary mode this ignores values2 and lastTodayValue2; with it, nothing is
     * drawn unless both arrays are present, but the day label is still updated.
     */
    protected void updateValues(View v, SparseIntArray values, SparseIntArray values2, int goal,
                                int selectedDay, int lastTodayValue, int lastTodayValue2,
                                boolean shouldAnimate) {
        if (!mUseSecondaryProgress) {
            updateValues(v, values, goal, selectedDay, lastTodayValue, shouldAnimate);
        } else {
            if (values != null && values2 != null) {
                updateDataVisuals(v, values, values2, goal, lastTodayValue, lastTodayValue2,
                        shouldAnimate);
            }
            updateDayLabel(v, selectedDay);
        }
    }

    /**
     * Non-animating overload; the secondary path passes zero last values and shouldAnimate false,
     * so every day is drawn directly.
     */
    protected void updateValues(View v, SparseIntArray values, SparseIntArray values2, int goal, int selectedDay) {
        if (!mUseSecondaryProgress) {
            updateValues(v, values, goal, selectedDay);
        } else {
            updateValues(v, values, values2, goal, selectedDay, 0, 0, false);
        }
    }

    protected void updateValues(View v, SparseIntArray values, int goal, int selectedDay) {
        updateValues(v, values, goal, selectedDay, 0, false);
    }

    /**
     * The day label is updated even when values is null, so the indicator can move without
     * redrawing bars.
     */
    protected void updateValues(View v, SparseIntArray values, int goal, int selectedDay, int lastTodayValue, boolean shouldAnimate) {
        if (v != null) {
            if (values != null) {
                updateDataVisuals(v, values, goal, lastTodayValue, shouldAnimate);
            }
            updateDayLabel(v, selectedDay);
        }
    }

    /**
     * Keys must be Calendar day constants; any other key makes getDayFillBar return null and
     * drawDay fail.
     */
    private void updateDataVisuals(View v, SparseIntArray values, int goal, int lastTodayValue, boolean shouldAnimate) {
        for (int i = 0; i < values.size(); i++) {
            // Only today's entry animates; when an animation is already running, today's entry is
            // neither animated nor redrawn, leaving the bar to the running animation.
            if (values.keyAt(i) == getCurrentDay() && shouldAnimate) {
                if (!mLoadingAnimationInProgress) {
                    animateDay(v, values.keyAt(i), values.valueAt(i), lastTodayValue, goal);
                }
            } else {
                drawDay(v, values.keyAt(i), values.valueAt(i), goal);
            }
        }
    }

    /**
     * values2 is read by position, not by key, so it must hold the same days in the same order as
     * values1.
     */
    private void updateDataVisuals(View v, SparseIntArray values1, SparseIntArray values2, int goal, int lastTodayValue1, int lastTodayValue2, boolean shouldAnimate) {
        for (int i = 0; i < values1.size(); i++) {
            if (values1.keyAt(i) == getCurrentDay() && shouldAnimate) {
                if (!mLoadingAnimationInProgress) {
                    animateDay(v, values1.keyAt(i), values1.valueAt(i), values2.valueAt(i), lastTodayValue1, lastTodayValue2, goal);
                }
            } else {
                drawDay(v, values1.keyAt(i), values1.valueAt(i), values2.valueAt(i), goal);
            }
        }
    }

    /**
     * Days outside MONDAY..SUNDAY give index -1 and leave the indicator and mask where they were.
     */
    protected void updateDayLabel(View v, int day) {
        if (v != null) {
            int degAngle = getDayStartAngleIndex(day);
            if (degAngle >= 0) {
                ProgressBar indicator = (ProgressBar)v.findViewById(R.id.center_line_indicator);
                // 51.4 degrees is about one seventh of a turn per day; for Wednesday, index 2, the
                // indicator turns to 270.7 + 102.8 = 373.5 degrees.
                float degRotation = (270.7f + (float)degAngle * 51.4f);
                indicator.setRotation(degRotation);

                // The mask uses the same per-day step without the 270.7 offset, giving 102.8
                // degrees for Wednesday.
                float maskRotation = (float)degAngle * 51.4f;
                View bgMask = v.findViewById(R.id.halo_mask);
                bgMask.setRotation(maskRotation);
            }
        }
    }

    /**
     * Maps Calendar constants to ring positions starting at Monday, so Sunday (Calendar value 1)
     * lands last at index 6.
     */
    private int getDayStartAngleIndex(int day) {
        int index;
        switch (day) {
            case Calendar.MONDAY:
                index = 0; // Monday is the first index
                break;

            case Calendar.TUESDAY:
                index = 1;
                break;

            case Calendar.WEDNESDAY:
                index = 2;
                break;

            case Calendar.THURSDAY:
                index = 3;
                break;

            case Calendar.FRIDAY:
                index = 4;
                break;

            case Calendar.SATURDAY:
                index = 5;
                break;

            case Calendar.SUNDAY:
                index = 6;
                break;

            default:
                index = -1;
                break;
        }

        return index;
    }

    /**
     * Clamps value into 0..goal before scaling, so overshoot fills the bar exactly and negatives
     * show empty.
     */
    private void drawDay(View v, final int day, int value, int goal) {
        int newValue = 0;
        if (value < goal) {
            newValue = value;
        } else {
            newValue = goal;
        }
        if (newValue < 0) {
            newValue = 0;
        }

        ProgressBar dayFill = getDayFillBar(v, day);
        // A full goal maps to 5000 / 3.6, about 1388.9 progress units; value 3000 with goal 6000
        // gives (int) 694.4 = 694.
        int progressOutOfTotal = (int)(5000 / 3.6f * ((float)newValue / (float)goal));
        dayFill.setProgress(progressOutOfTotal);
        dayFill.setProgressDrawable(getResources().getDrawable(mColorBarDrawableId));
    }

    /**
     * Primary is drawn as given, while secondary is cut back so the pair never passes the goal.
     */
    private void drawDay(View v, final int day, int primaryValue, int secondaryValue, int goal) {
        // For primary 4000, secondary 3000 and goal 6000, the sum 7000 exceeds the goal, so
        // secondary becomes 2000.
        if (primaryValue + secondaryValue > goal) {
            secondaryValue = goal - primaryValue;
        }

        // Both are zeroed only when their sum is negative; a single negative value with a
        // non-negative sum passes through.
        if (primaryValue + secondaryValue < 0) {
            primaryValue = 0;
            secondaryValue = 0;
        }

        final ProgressBar primaryDayFill = getDayFillBar(v, day);
        final ProgressBar secondaryDayFill = getDaySecondaryFillBar(v, day);
        int primaryProgressOutOfTotal = (int)(5000 / 3.6f * ((float)primaryValue / (float)goal));
        int secondaryProgressOutOfTotal = (int)(5000 / 3.6f * ((float)secondaryValue / (float)goal));
        // Read before the primary bar's progress changes; the rotation depends on the bar's
        // current rotation and the primary share, not on its progress.
        float newRotation = calculateSecondBarRotation(primaryDayFill, primaryValue, goal);

        primaryDayFill.setProgress(primaryProgressOutOfTotal);
        primaryDayFill.setProgressDrawable(getResources().getDrawable(mColorBarDrawableId));
        secondaryDayFill.setProgress((int)(secondaryProgressOutOfTotal));
        secondaryDayFill.setRotation(newRotation);
        secondaryDayFill.setProgressDrawable(getResources().getDrawable(mColorBarSecondaryDrawableId));
    }

    /**
     * Today's bar runs from lastValue to value, both clamped to 0..goal; a last value already at
     * or above goal skips the animation and leaves the bar unchanged.
     */
    private void animateDay(View v, final int day, int value, int lastValue, int goal) {
        mLoadingAnimationInProgress = true;
        int newValue = 0;
        if (value < goal) {
            newValue = value;
        } else {
            newValue = goal;
        }
        if (newValue < 0) {
            newValue = 0;
        }

        int lastCleanValue = 0;
        if (lastValue < goal) {
            lastCleanValue = lastValue;
        } else {
            // already at the goal, nothing to animate
            mLoadingAnimationInProgress = false;
            return;
        }
        if (lastCleanValue < 0) {
            lastCleanValue = 0;
        }

        final ProgressBar dayFill = getDayFillBar(v, day);
        dayFill.setProgressDrawable(getResources().getDrawable(mColorBarDrawableId));
        // Floats are kept here, unlike drawDay, so the animation endpoints are not truncated.
        float progressOutOfTotal = 5000 / 3.6f * ((float)newValue / (float)goal);
        float lastProgressOutOfTotal = 5000 / 3.6f * ((float)lastCleanValue / (float)goal);

        final float finalProgressOutOfTotal = progressOutOfTotal;
        final float finalLastProgressOutOfTotal = lastProgressOutOfTotal;

        // Starts after 300 ms and runs 1000 ms; the flag is cleared 1100 ms after the start, just
        // past the animation's end.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                mLoadingAnimator = OmniAnimationUtils.startLoadingFillAnimation(mLoadingAnimator, dayFill, finalLastProgressOutOfTotal, finalProgressOutOfTotal, dayFill.getRotation(), 1000);

                if (mHandler != null) {
                    // mHandler is checked again because onStop may have nulled it during the 300
                    // ms wait; then the flag is cleared at once.
                    mHandler.postDelayed(new EndOfLoadingAnimationRunnable(), 1100);
                } else {
                    mLoadingAnimationInProgress = false;
                }
            }
        }, 300);
    }

    /**
     * Two-bar animation of today: the primary grows first, then the secondary follows, and total
     * time is about 1000 ms after a 300 ms delay.
     */
    private void animateDay(View v, final int day, int primaryValue, int secondaryValue, int primaryLastValue, int secondaryLastValue, int goal) {
        mLoadingAnimationInProgress = true;
        if (primaryValue < 0) {
            primaryValue = 0;
        }

        if (secondaryValue < 0) {
            secondaryValue = 0;
        }

        if (primaryLastValue < 0) {
            primaryLastValue = 0;
        }

        if (secondaryLastValue < 0) {
            secondaryLastValue = 0;
        }

        float primaryProgress;
        float secondaryProgress;
        float lastPrimaryProgress;
        float lastSecondaryProgress;
        int firstAnimationDuration;
        int secondAnimationDuration;
        int restartSecondAnimationDelay;

        // When the new pair reaches the goal, secondary is cut to the room left after primary and
        // the secondary bar must shrink as primary grows into it.
        boolean needsShrinkAnimation = false;
        if (primaryValue + secondaryValue >= goal) {
            secondaryValue = goal - primaryValue;
            needsShrinkAnimation = true;
        }

        // The starting pair is capped the same way, so neither the start nor the end state passes
        // the goal.
        if (secondaryLastValue + primaryLastValue >= goal) {
            secondaryLastValue = goal - primaryLastValue;
        }

        final ProgressBar primaryFill = getDayFillBar(v, day);
        final ProgressBar secondaryFill = getDaySecondaryFillBar(v, day);

        // Example: goal 6000, last 3000 and 2000, new 5000 and 3000. Secondary becomes 1000 and
        // shrinks from 2000 to 1000 while primary goes 3000 to 5000.
        if (needsShrinkAnimation) {
            int secondaryNewPortion = goal - primaryValue;
            // Room that was still empty before the change; in the example 6000 - 5000 = 1000.
            final int secondaryExpandPortion = goal - (primaryLastValue + secondaryLastValue);

            firstAnimationDuration = 1000;
            // Fraction of the primary growth that fills empty room before it meets the secondary:
            // 1000 * 1000 / (5000 - 3000) = 500 ms delay and 500 ms for the second part; equal
            // primary values skip the division and give 0.
            restartSecondAnimationDelay = primaryValue == primaryLastValue ? 0
                    : (int) ((float) firstAnimationDuration * ((float) secondaryExpandPortion / (float) (primaryValue - primaryLastValue)));
            secondAnimationDuration = 1000 - restartSecondAnimationDelay;

            primaryProgress = 5000 / 3.6f * ((float) primaryValue / (float) goal);
            lastPrimaryProgress = (5000 / 3.6f * (float) primaryLastValue) / (float) goal;

            secondaryProgress = 5000 / 3.6f * ((float) secondaryNewPortion / (float) goal);
            lastSecondaryProgress = 5000 / 3.6f * ((float) secondaryLastValue / (float) goal);

        } else {
            // Without a shrink, 1000 ms is split in proportion to each bar's growth: deltas 1000
            // and 3000 give 250 ms then 750 ms, starting at 250 ms.
            final int primaryDelta = primaryValue - primaryLastValue;
            final int secondaryDelta = secondaryValue - secondaryLastValue;

            final int totalDelta = (primaryDelta + secondaryDelta);
            // When both deltas are zero, 0f / 0f is NaN and the int cast gives 0, so both
            // durations become 0.
            firstAnimationDuration = (int) (1000 * ((float) primaryDelta / (float) totalDelta));
            secondAnimationDuration = (int) (1000 * ((float) secondaryDelta / (float) totalDelta));
            restartSecondAnimationDelay = firstAnimationDuration;

            primaryProgress = 5000 / 3.6f * ((float) primaryValue / (float) goal);
            lastPrimaryProgress = (5000 / 3.6f * (float) primaryLastValue) / (float) goal;
            secondaryProgress = 5000 / 3.6f * ((float) secondaryValue / (float) goal);
            lastSecondaryProgress = 5000 / 3.6f * ((float) secondaryLastValue / (float) goal);
        }

        // These clamps absorb the odd cases of the timing maths. A restart delay longer than the
        // first duration drives the second duration negative, which ends up here as 0.
        if (firstAnimationDuration < 0) {
            firstAnimationDuration = 0;
        }

        if (secondAnimationDuration < 0) {
            secondAnimationDuration = 0;
        }

        if (restartSecondAnimationDelay < 0) {
            restartSecondAnimationDelay = 0;
        }

        final float finalPrimaryProgress = primaryProgress;
        final float finalSecondaryProgress = secondaryProgress;
        final float finalLastPrimaryProgress = lastPrimaryProgress;
        final float finalLastSecondaryProgress = lastSecondaryProgress;
        final int finalFirstAnimationDuration = firstAnimationDuration;
        final int finalSecondAnimationDuration = secondAnimationDuration;
        final int finalRestartSecondAnimationDelay = restartSecondAnimationDelay;
        // The secondary bar's rotation follows the primary's end, from its start position at the
        // last value to its end position at the new value.
        final float finalStartRotation = calculateSecondBarRotation(primaryFill, primaryLastValue, goal);
        final float finalEndRotation = calculateSecondBarRotation(primaryFill, primaryValue, goal);

        // Both bars show their last values immediately, so nothing jumps during the 300 ms before
        // the animation starts.
        primaryFill.setProgressDrawable(getResources().getDrawable(mColorBarDrawableId));
        primaryFill.setProgress((int) finalLastPrimaryProgress);
        secondaryFill.setProgressDrawable(getResources().getDrawable(mColorBarSecondaryDrawableId));
        secondaryFill.setProgress((int) finalLastSecondaryProgress);
        secondaryFill.setRotation(finalStartRotation);

        // Same timing as the single-bar case: start after 300 ms, flag cleared 1100 ms later, or
        // at once if the handler is gone.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                OmniAnimationUtils.startDoubleFillLoadingAnimation(mHandler, primaryFill, secondaryFill,
                        finalLastPrimaryProgress, finalPrimaryProgress, primaryFill.getRotation(),
                        finalLastSecondaryProgress, finalSecondaryProgress, finalStartRotation, finalEndRotation,
                        finalFirstAnimationDuration, finalSecondAnimationDuration, finalRestartSecondAnimationDelay);

                if (mHandler != null) {
                    mHandler.postDelayed(new EndOfLoadingAnimationRunnable(), 1100);
                } else {
                    mLoadingAnimationInProgress = false;
                }
            }
        }, 300);
    }

    /**
     * Adds up to 50 degrees in proportion to the primary's share: primary 3000 of goal 6000 adds
     * 25 degrees to the primary bar's rotation.
     */
    private float calculateSecondBarRotation(ProgressBar primaryFill, int primaryValue, int goal) {
        // offset the secondary bar by up to 50 degrees, proportional to the primary value's share of the goal
        float newRotation = primaryFill.getRotation() + 50f * primaryValue / goal;

        return newRotation;
    }


    /**
     * Draws today's bar empty without animation, regardless of the loading flag.
     */
    protected void setCurrentDayToZero(View v, int goal) {
        int day = getCurrentDay();
        drawDay(v, day, 0, goal);
    }

    /**
     * Posted 1100 ms after each animation starts; it is the only normal path that lets today
     * animate again.
     */
    private class EndOfLoadingAnimationRunnable implements Runnable {
        public void run() {
            mLoadingAnimationInProgress = false;
        }
    }

    /**
     * Returns null for anything but a Calendar weekday constant; callers dereference the result,
     * so keys must be valid days.
     */
    private ProgressBar getDayFillBar(View v, int day) {
        int id = -1;
        switch (day) {
            case Calendar.MONDAY:
                id = R.id.progress_bar_mon;
                break;
            case Calendar.TUESDAY:
                id = R.id.progress_bar_tue;
                break;
            case Calendar.WEDNESDAY:
                id = R.id.progress_bar_wed;
                break;
            case Calendar.THURSDAY:
                id = R.id.progress_bar_thu;
                break;
            case Calendar.FRIDAY:
                id = R.id.progress_bar_fri;
                break;
            case Calendar.SATURDAY:
                id = R.id.progress_bar_sat;
                break;
            case Calendar.SUNDAY:
                id = R.id.progress_bar_sun;
                break;
        }
        // -1 marks an unmatched day; the switch has no default.
        if (id == -1) {
            return null;
        } else {
            return (ProgressBar) v.findViewById(id);
        }
    }

    /**
     * Same mapping as getDayFillBar for the secondary bar ids; the views exist even when hidden.
     */
    private ProgressBar getDaySecondaryFillBar(View v, int day) {
        int id = -1;
        switch (day) {
            case Calendar.MONDAY:
                id = R.id.progress_bar_mon_secondary;
                break;
            case Calendar.TUESDAY:
                id = R.id.progress_bar_tue_secondary;
                break;
            case Calendar.WEDNESDAY:
                id = R.id.progress_bar_wed_secondary;
                break;
            case Calendar.THURSDAY:
                id = R.id.progress_bar_thu_secondary;
                break;
            case Calendar.FRIDAY:
                id = R.id.progress_bar_fri_secondary;
                break;
            case Calendar.SATURDAY:
                id = R.id.progress_bar_sat_secondary;
                break;
            case Calendar.SUNDAY:
                id = R.id.progress_bar_sun_secondary;
                break;
        }
        if (id == -1) {
            return null;
        } else {
            return (ProgressBar) v.findViewById(id);
        }
    }

    /**
     * Selection goes through three states: week total shown, a day shown, or tapping the shown day
     * to return to the total.
     */
    private class OnDaySelectClickListener implements View.OnClickListener {
        private int mDay;

        public OnDaySelectClickListener(int day) {
            mDay = day;
        }
        @Override
        public void onClick(View v) {
            View view = getView();

            // Ignored while the subclass's intro animation runs or once the view is gone.
            if (isAnimatingIntro() || view == null) {
                return;
            }

            int value = getDayValue(mDay);

            // Days with a value of 0 or less cannot be selected, from the total or from another
            // day.
            if (mShowingTotalCenter) {
                if (value > 0) {
                    updateDayLabel(view, mDay);
                    updateCenterTextToDay(true, mDay);
                    OmniAnimationUtils.fadeInView(view, R.id.halo_mask);
                    mCurrentSelectedDay = mDay;
                    mShowingTotalCenter = false;
                }
            } else if (mDay != mCurrentSelectedDay) {
                if (value > 0) {
                    updateDayLabel(view, mDay);
                    updateCenterTextToDay(true, mDay);
                    mCurrentSelectedDay = mDay;
                    mShowingTotalCenter = false;
                }
            } else {
                // Tapping the selected day again restores the total and points the indicator back
                // at today, so the shared selected day becomes today.
                updateCenterTextToWeek();
                updateDayLabel(view, getCurrentDay());
                mCurrentSelectedDay = getCurrentDay();

                OmniAnimationUtils.fadeOutView(view, R.id.halo_mask);
                mShowingTotalCenter = true;
            }
        }
    }

    /**
     * Each view's listener is bound to a fixed Calendar constant, matching the same ring order as
     * the bar ids.
     */
    protected void setupDayClickListeners(View view) {
        if (view != null) {
            View dayClicker = view.findViewById(R.id.clickable_mon);
            dayClicker.setOnClickListener(new OnDaySelectClickListener(Calendar.MONDAY));

            dayClicker = view.findViewById(R.id.clickable_tue);
            dayClicker.setOnClickListener(new OnDaySelectClickListener(Calendar.TUESDAY));

            dayClicker = view.findViewById(R.id.clickable_wed);
            dayClicker.setOnClickListener(new OnDaySelectClickListener(Calendar.WEDNESDAY));

            dayClicker = view.findViewById(R.id.clickable_thu);
            dayClicker.setOnClickListener(new OnDaySelectClickListener(Calendar.THURSDAY));

            dayClicker = view.findViewById(R.id.clickable_fri);
            dayClicker.setOnClickListener(new OnDaySelectClickListener(Calendar.FRIDAY));

            dayClicker = view.findViewById(R.id.clickable_sat);
            dayClicker.setOnClickListener(new OnDaySelectClickListener(Calendar.SATURDAY));

            dayClicker = view.findViewById(R.id.clickable_sun);
            dayClicker.setOnClickListener(new OnDaySelectClickListener(Calendar.SUNDAY));
        }
    }

    /**
     * The pattern is passed through getBestDateTimePattern, so field order and separators follow
     * the default locale.
     */
    protected String getReadableDateString(int day) {
        String dateFormat = "EEEE, MMMM dd";
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_WEEK, day);
        int today = getCurrentDay();
        // Setting DAY_OF_WEEK picks the day within the calendar's current week; when weeks start
        // on Sunday and today is Sunday, every other day falls in the days after today, so one
        // week is subtracted to show the past days.
        if (cal.getFirstDayOfWeek() == Calendar.SUNDAY && today == Calendar.SUNDAY) { // if week starts on sunday and today is sunday
            if (day != today) { // and the requested day isn't today, subtract a week worth of time
                cal.add(Calendar.DATE, -7);
            }
        }
        Date d = cal.getTime();
        CharSequence output = DateFormat.format(DateFormat.getBestDateTimePattern(Locale
                .getDefault(), dateFormat), d);

        return output.toString();
    }
}
