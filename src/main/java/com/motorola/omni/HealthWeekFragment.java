/*
 * Draws a weekly ring of seven day bars, one per day, with a center text that summarises how many
 * days reached the 30-minute mark, and lets the user tap a day to see that day's minutes.
 * onCreateView draws the data cached by the last load. onStart starts a background DataLoader
 * whose result replaces the static sData and sLastData maps, which are keyed by Calendar
 * day-of-week constants, and redraws the view. pageNowInView runs a tutorial label animation and a
 * fill animation for today's bar. mAnimating blocks day taps while the center is changing, and the
 * selection state is static, so every instance shares it.
 */
package com.motorola.omni;

import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.motorola.omni.analytics.CheckinManager;
import com.motorola.omni.common.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class HealthWeekFragment extends Fragment implements PageInViewNotifier {
    /**
     * Calendar day-of-week constant of the day whose label and center text are shown; it is
     * static, so it outlives any single fragment instance.
     */
    private static int mCurrentSelectedDay = 0;
    /**
     * True while the center shows week totals rather than one day's minutes; onClick uses it to
     * decide between selecting a day and returning to the week view.
     */
    private static boolean mShowingTotalCenter = false;

    /**
     * Static and only ever set to true here, so once the label has shown, the "not seen today"
     * test in pageNowInView stays false for every later instance.
     */
    private static boolean sLabelSeenToday = false;

    /**
     * Newest loaded weekly minutes. Day taps read it through getDayValue; a key with no entry
     * reads as 0.
     */
    private static SparseIntArray sData;
    /**
     * Data last drawn into a view. Completion counts and today's fill animation read it;
     * onPostExecute sets it only when a view exists.
     */
    private static SparseIntArray sLastData;
    /**
     * Set while a center or label animation runs; onClick ignores taps until it is cleared.
     */
    private boolean mAnimating;
    private Handler mHandler;
    private DataLoader mLoader = null;
    private ValueAnimator mLoadingAnimator;
    /**
     * Makes today's fill animation run once per onStart; pageNowInView checks it on every call.
     */
    private boolean mLoadingAnimationDone;
    /**
     * Persisted count of tutorial label showings; pageNowInView raises it until it reaches 3.
     */
    private int mLabelSeenCount;

    /**
     * Reset in onStart so the label can show at most once between onStart and onStop, even when
     * pageNowInView fires repeatedly.
     */
    private boolean mLabelShownThisSession;

    private static int getCurrentDay() {
       Calendar calendar = Calendar.getInstance();
       return calendar.get(Calendar.DAY_OF_WEEK);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.health_week, container, false);
        Resources res = getResources();
        // Creates an empty map on first use, so later sLastData.get calls return 0 instead of
        // failing on null.
        if (sLastData == null) {
           sLastData = new SparseIntArray();
        }
        updateUi(view, sLastData);
        setLabelBounds(view);
        // Starts each new view on today with week totals, and with no day highlighted.
        mCurrentSelectedDay = getCurrentDay();
        mShowingTotalCenter = true;
        setupDayClickListeners(view);
        return view;
    }

    public void onStart() {
        super.onStart();
        // Cleared on every start so the next pageNowInView runs today's fill animation again.
        mLoadingAnimationDone = false;
        mAnimating = false;
        mHandler = new Handler();
        mLoader = new DataLoader(this);

        mLabelShownThisSession = false;
        // Loads the persisted count before pageNowInView compares it against 3.
        mLabelSeenCount = TutorialUtils.getLabelCount(getActivity(), "health_week_label_count");
        // Runs the load on the shared thread pool; onPostExecute then redraws this fragment's view
        // if one still exists.
        mLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void onStop() {
        if (mLoader != null) {
            // Cancelling with false does not interrupt the query, but AsyncTask skips
            // onPostExecute for a cancelled task, so a late result is dropped.
            mLoader.cancel(false);
            mLoader = null;
        }
        OmniAnimationUtils.cleanupAnimator(mLoadingAnimator);
        if (mHandler != null) {
           // Drops every pending label and center runnable. Nulling the handler makes
           // startLabelAnimation and updateCenterTextToDay do nothing until onStart creates a new
           // one.
           mHandler.removeCallbacksAndMessages(null);
           mHandler = null;
        }
        super.onStop();
    }

    private void setLabelBounds(View view) {
        if (view != null) {
            // Caps the three wrapping center labels at half the screen width so they stay inside
            // the ring.
            int width = OmniAnimationUtils.getPercentPixelsWidth(getActivity(), .5f);
            TextView label = (TextView) view.findViewById(R.id.today_label);
            label.setMaxWidth(width);
            TextView summaryLabel = (TextView) view.findViewById(R.id.detail_header);
            summaryLabel.setMaxWidth(width);
            TextView lowerBlurb = (TextView) view.findViewById(R.id.summary_center_info);
            lowerBlurb.setMaxWidth(width);
        }
    }

    private void updateUi(View v, SparseIntArray healthData) {
        if (v != null) {
            if (healthData != null) {
                updateDataVisuals(v, healthData);
            }
            updateDayLabel(v, mCurrentSelectedDay);
        }
    }

    /**
     * Counts days with at least 30 minutes. For example {Mon:45, Tue:10, Wed:30} gives 2; a null
     * or empty map gives 0.
     */
    private int getCompletionCount(SparseIntArray healthData) {
       int count = 0;
       if (healthData != null) {
          for (int day =0; day< healthData.size(); day++) {
              if (healthData.valueAt(day) >= 30) {
                 count++;
              }
          }
       }
       return count;
    }

    private void updateDataVisuals(View v, SparseIntArray healthData) {
        for (int day = 0; day < healthData.size(); day++) {
            drawDay(v, healthData.keyAt(day), healthData.valueAt(day));
        }
        int completionCount = getCompletionCount(healthData);
        updateText(v, completionCount);
    }

    private void setTodayToZero(View v) {
       int currentDay = getCurrentDay();
       drawDay(v, currentDay, 0);
    }

    private void updateText(View v, int completionCount) {
        Resources res = getResources();
        View hidden = null;
        View shown = null;
        TextView lowerBlurb = (TextView) v.findViewById(R.id.summary_center_info);

        // With no completed day, the large label shows the goal of 5 days and the "none" blurb.
        if (completionCount == 0) {
            shown = v.findViewById(R.id.day_center_label);
            TextView shownTV = (TextView) shown;
            hidden = v.findViewById(R.id.summary_center_header);
            shownTV.setText(String.valueOf(5));
            lowerBlurb.setText(R.string.health_week_detail_center_none);
        } else if (completionCount < 5) {
            shown = v.findViewById(R.id.summary_center_header);
            hidden = v.findViewById(R.id.day_center_label);
            TextView headerView = (TextView) v.findViewById(R.id.day_count);
            headerView.setText(String.valueOf(completionCount));
            lowerBlurb.setText(R.string.health_week_detail_center);
        } else if (completionCount >= 5) {
            shown = v.findViewById(R.id.day_center_label);
            TextView shownTV = (TextView) shown;
            hidden = v.findViewById(R.id.summary_center_header);
            shownTV.setText(R.string.health_week_success_header);
            lowerBlurb.setText(res.getString(R.string.health_week_success_center, completionCount));
        }
        if (shown != null) {
            shown.setVisibility(View.VISIBLE);
        }
        if (hidden != null) {
            hidden.setVisibility(View.GONE);
        }
    }

    private void drawDay(View v, int day, int minutes) {
        // Clamps minutes to the range 0–30, so any day at or above the mark draws as a full
        // segment.
        if (minutes >= 30) {
            minutes = 30;
        }

        if (minutes < 0) minutes = 0;
        ProgressBar bar = getDayFillBar(v, day);

        if (bar != null) {
            // Scales 0–30 minutes to progress 0–50. For example, 18 minutes gives 50 × 18 / 30 =
            // 30, and 45 minutes is clamped first, giving 50.
            float data = 50.0f * ((float )minutes/( (float)30));
            bar.setProgress((int)data);
            Resources res = getResources();
            bar.setProgressDrawable(res
                    .getDrawable(R.drawable.health_progress_fill_notched));
        }
    }

    /**
     * Rotates the label bar and the highlight bar to the segment of the given day. Each step of
     * 51.4 degrees is about a seventh of a circle. For Wednesday (index 2) the label bar turns to
     * 270.7 + 102.8 = 373.5 and the highlight bar to 102.8. A value that is not a Calendar weekday
     * leaves both unchanged.
     */
    protected void updateDayLabel(View v, int day) {
        if (v != null) {
            int index = getDayStartAngleIndex(day);
            if (index >= 0) {
                ProgressBar bar = (ProgressBar) v.findViewById(R.id.label_bar);
                float angle = 270.7f + (index
                        * 51.4f);
                bar.setRotation(angle);
                angle = index * 51.4f;
                v.findViewById(R.id.fade_in_bar).setRotation(angle);
            }
        }
    }
    /**
     * Orders the week Monday-first: Monday maps to 0 and Sunday to 6. Any other value gives -1,
     * which callers treat as "no segment".
     */
    private int getDayStartAngleIndex(int day) {
        int index = -1;
        switch(day) {
        case Calendar.MONDAY:
            index = 0;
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
        }
        return index;
    }

    private void startLoadingAnimation() {
       setTodayToZero(getView());
       final ProgressBar bar = getDayFillBar(getView(), getCurrentDay());
       // SparseIntArray.get returns 0 for a missing day, so current is never null here and an
       // absent day animates to an empty bar.
       Integer current = (Integer ) sLastData.get(getCurrentDay());
       float activeData = -1;
       if (current != null) {
          activeData = current.intValue();
       }
       // Today's bar was zeroed above, and the value is then clamped and scaled the same way as in
       // drawDay, so the animation fills from empty to the drawn height.
       if (activeData < 0) return;
       if (activeData > 30) activeData = 30;
       final float data = 50.0f * (activeData/((float )30));

       // Waits 300 ms, then animates today's bar from its current state to the scaled value; the
       // animator is kept so onStop can clean it up.
       mHandler.postDelayed(new Runnable() {
           public void run() {
               // Animate today's fill bar up to its value
               mLoadingAnimator = OmniAnimationUtils.startLoadingFillAnimation(mLoadingAnimator, bar,
                       data, bar.getRotation(), 500);
           }
       }, 300L);
       // Set as soon as the animation is scheduled, not when it finishes, so later page-in calls
       // do not queue a second one.
       mLoadingAnimationDone = true;
    }


    /**
     * Maps a Calendar weekday to its fill bar; a null view or an unknown day returns null.
     */
    private ProgressBar getDayFillBar(View v, int day) {

       ProgressBar bar = null;
       if (v != null) {
          int viewID = -1;
          switch (day) {
          case Calendar.MONDAY:
             viewID = R.id.monday_bar;
             break;
          case Calendar.TUESDAY:
            viewID = R.id.tuesday_bar;
             break;
          case Calendar.WEDNESDAY:
             viewID = R.id.wednesday_bar;
             break;
          case Calendar.THURSDAY:
            viewID = R.id.thursday_bar;
             break;
          case Calendar.FRIDAY:
             viewID = R.id.friday_bar;
             break;
          case Calendar.SATURDAY:
             viewID = R.id.saturday_bar;
             break;
          case Calendar.SUNDAY:
             viewID = R.id.sunday_bar;
             break;
          }

          if (viewID != -1) {
              bar = (ProgressBar) v.findViewById(viewID);
          }
       }

       return bar;
    }
    private void startLabelAnimation() {
        // Does nothing after onStop has nulled the handler. Otherwise it sets mAnimating, which
        // stays set until LabelAnimationRunnable clears it.
        if (mHandler != null) {
            mAnimating = true;

            // reset the week data for today prior to animation.
            ProgressBar dayBar = getDayFillBar(getView(), getCurrentDay());
            // Empties today's bar so the later fill animation has something to grow from.
            dayBar.setProgress(0);

            View v = getView().findViewById(R.id.label_view);
            v.setVisibility(View.GONE);
            v = getView().findViewById(R.id.summary_center_header);
            v.setVisibility(View.GONE);

            // Show the label for the current day
            animateLabel();
        }
    }

    private void animateLabel() {
        View v = getView();
        if (v != null) {
            v.findViewById(R.id.today_label).setVisibility(View.VISIBLE);
        }
        // Keeps the today label visible for 2.3 seconds before the runnable slides it away and
        // brings in the center.
        mHandler.postDelayed(new LabelAnimationRunnable(), 2300L);
    }

    private class LabelAnimationRunnable implements Runnable {
        public void run() {
            OmniAnimationUtils.crossSlideViews(getActivity(), mHandler, getView(),
                    R.id.today_label, -1);
            animateInCenter(getActivity(), mHandler, getView());
            // Clearing the flag here makes the days tappable again once the center animation has
            // been started.
            mAnimating = false;
        }
    }

    private void animateInCenter(Context c, Handler h, View v) {
        // first set centers to be invisible
        View shown = v.findViewById(R.id.day_center_label);
        // INVISIBLE, unlike GONE, keeps the layout space, so the slide-ins start from hidden views
        // in their final positions.
        shown.setVisibility(View.INVISIBLE);
        v.findViewById(R.id.day_count).setVisibility(View.INVISIBLE);
        v.findViewById(R.id.detail_day_suffix).setVisibility(View.INVISIBLE);
        v.findViewById(R.id.summary_center_info).setVisibility(View.INVISIBLE);

        int completionCount = getCompletionCount(sLastData);
        View summaryCenter = v.findViewById(R.id.label_view);
        if (summaryCenter != null) {
           summaryCenter.setVisibility(View.VISIBLE);
        }

        // Uses the same three completion-count ranges as updateText, so the views slid in match
        // the text that updateText set.
        if (completionCount == 0 || completionCount >= 5) {
            OmniAnimationUtils.slideInView(c, h, v, R.id.day_center_label);
        } else if (completionCount < 5){
            shown = v.findViewById(R.id.summary_center_header);
            if (shown != null) {
               shown.setVisibility(View.VISIBLE);
            }
            OmniAnimationUtils.slideInView(c, h, v, R.id.day_count);
            OmniAnimationUtils.slideInView(c, h, v, R.id.detail_day_suffix);
        }

        // The blurb is slid in for every count.
        OmniAnimationUtils.slideInView(c, h, v, R.id.summary_center_info);
    }

    private void setupDayClickListeners(View v){
        if (v != null) {
           View target = v.findViewById(R.id.monday_fill);
           target.setOnClickListener(new OnDaySelectClickListener(Calendar.MONDAY));
           target = v.findViewById(R.id.tuesday_fill);
           target.setOnClickListener(new OnDaySelectClickListener(Calendar.TUESDAY));
           target = v.findViewById(R.id.wednesday_fill);
           target.setOnClickListener(new OnDaySelectClickListener(Calendar.WEDNESDAY));
           target = v.findViewById(R.id.thursday_fill);
           target.setOnClickListener(new OnDaySelectClickListener(Calendar.THURSDAY));
           target = v.findViewById(R.id.friday_fill);
           target.setOnClickListener(new OnDaySelectClickListener(Calendar.FRIDAY));
           target = v.findViewById(R.id.saturday_fill);
           target.setOnClickListener(new OnDaySelectClickListener(Calendar.SATURDAY));
           target = v.findViewById(R.id.sunday_fill);
           target.setOnClickListener(new OnDaySelectClickListener(Calendar.SUNDAY));
        }
    }

    private int getDayValue(int day) {
        // Returns 0 before the first load and for days without data, so such days can't be
        // selected in onClick.
        return sData == null ? 0 : sData.get(day);
    }

    private class OnDaySelectClickListener implements View.OnClickListener {
        private int mDay;

        public OnDaySelectClickListener(int day) {
            mDay = day;
        }

        public void onClick(View v) {
           View units = getView();
           // Taps are ignored during animations and after the view is gone.
           if (!mAnimating && units != null) {
              int dayMinutes = getDayValue(mDay);
              // From the week view, only a day with recorded minutes can be selected; the
              // highlight bar fades in only on this first selection.
              if (mShowingTotalCenter == true) {
                 if (dayMinutes > 0) {
                    updateDayLabel(units, mDay);
                    updateCenterTextToDay(mDay);
                    OmniAnimationUtils.fadeInView(units, R.id.fade_in_bar);
                    mCurrentSelectedDay = mDay;
                    mShowingTotalCenter = false;
                 }
              } else if (mDay != mCurrentSelectedDay) {
                 if (dayMinutes > 0) {
                    updateDayLabel(units, mDay);
                    updateCenterTextToDay(mDay);
                    mCurrentSelectedDay = mDay;
                    mShowingTotalCenter = false;
                 }
              } else {
                 updateCenterTextToWeek();
                 updateDayLabel(units, getCurrentDay());
                 mCurrentSelectedDay = getCurrentDay();
                 OmniAnimationUtils.fadeOutView(units, R.id.fade_in_bar);
                 mShowingTotalCenter = true;
              }
           }
        }
    }

    private void updateCenterTextToDay(int day) {
        final View v = getView();
        if (v != null && mHandler != null) {
            int dayMinutes = getDayValue(day);
            // Blocks taps until the delayed runnables below have finished the change.
            mAnimating = true;
            final int minuteText = dayMinutes;

            TextView dayTV = (TextView) v.findViewById(R.id.detail_header);
            String name = getReadableDateString(day);
            dayTV.setText(name);

            // The caller sets mShowingTotalCenter to false only after this method returns, so the
            // check below still sees whether the center showed week totals.
            int completionCount = getCompletionCount(sLastData);
            View summaryCenter = v.findViewById(R.id.label_view);
            if (summaryCenter != null) {
              summaryCenter.setVisibility(View.VISIBLE);
            }
            // If a minute value is when the center showed an aggregrate value
            if (completionCount != 0 && completionCount < 5 && mShowingTotalCenter) {
                //drop the labels first
                OmniAnimationUtils.slideOutView(getActivity(), mHandler, v, R.id.day_count);
                // Only a 1–4 day count uses the separate day_count and suffix views; every other
                // case swaps the single large label directly.
                OmniAnimationUtils.slideOutView(getActivity(), mHandler, v, R.id.detail_day_suffix);
                OmniAnimationUtils.slideInView(getActivity(), mHandler, v, R.id.detail_header);
            } else {
                // replacement is a value of days count to a value amount
                OmniAnimationUtils.crossSlideViews(getActivity(), mHandler, v, R.id.day_center_label,
                        R.id.detail_header);

            }
            OmniAnimationUtils.slideOutView(getActivity(), mHandler, v, R.id.summary_center_info);
            // After 1.3 s, when the slide-outs have finished, it writes the minutes, swaps the
            // header back for the large label and slides the blurb back in.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    View v = getView();
                    if (v != null) {
                        v.findViewById(R.id.day_center_label).setVisibility(View.GONE);
                        updateDayMinutesText(v, minuteText);

                        OmniAnimationUtils.crossSlideViews(getActivity(), mHandler, v, R.id.detail_header,
                                R.id.day_center_label);
                        OmniAnimationUtils.slideInView(getActivity(), mHandler, v, R.id.summary_center_info);

                        // Keeps taps blocked for 330 ms more while the last slides finish. If
                        // onStop has nulled the handler, the flag is cleared right away so it
                        // cannot stay set.
                        if (mHandler != null) {
                           mHandler.postDelayed(new Runnable() {
                               public void run() {
                                   mAnimating = false;
                               }
                           }, 330L);
                        } else {
                           mAnimating = false;
                        }
                    }
                }
            }, 1300L);
        }
    }

    private void updateDayMinutesText(View v, int minuteText) {
        if (v != null) {
            // Negative minutes are shown as 0.
            if (minuteText < 0) minuteText = 0;
            int needed = Utils.getMaxHealthyMinutes() - minuteText;
            Resources res = getResources();
            TextView dayCountTV = (TextView) v.findViewById(R.id.day_center_label);
            dayCountTV.setText(String.valueOf(minuteText));

            TextView dayHeader = (TextView) v.findViewById(R.id.summary_center_info);
            // The blurb under a single day's minutes is the same fixed string for every day.
            dayHeader.setText(R.string.health_week_week_info_center);
       }
    }

    private void updateCenterTextToWeek() {
        final View v = getView();
        if (v !=null) {
           int completionCount = getCompletionCount(sLastData);
           Resources res = getResources();
           // Uses the same three ranges as updateText, but animates from the day's minutes back to
           // the week text.
           if (completionCount == 0) {
               View shown = v.findViewById(R.id.day_center_label);
               shown.setVisibility(View.VISIBLE);
               OmniAnimationUtils.slideToUpdateCurrentText(getActivity(),
                       mHandler, getView(), R.id.day_center_label, String.valueOf(5));
               OmniAnimationUtils.slideToUpdateCurrentText(getActivity(),
                       mHandler, getView(), R.id.summary_center_info,
                       res.getString(R.string.health_week_detail_center_none));
           } else if (completionCount < 5) {
               // center changes from day minutes back to days completed
               TextView completionCountTV = (TextView) v.findViewById(R.id.day_count);
               completionCountTV.setText(String.valueOf(completionCount));
               // The count and blurb are set to GONE after the text is set, so the slide-ins below
               // reveal the new values.
               completionCountTV.setVisibility(View.GONE);
               TextView lowerBlurb = (TextView) v.findViewById(R.id.summary_center_info);
               lowerBlurb.setText(R.string.health_week_detail_center);
               lowerBlurb.setVisibility(View.GONE);

               OmniAnimationUtils.slideOutView(getActivity(),
                       mHandler, v, R.id.day_center_label);

               View shown = v.findViewById(R.id.summary_center_header);
               shown.setVisibility(View.VISIBLE);
               OmniAnimationUtils.slideInView(getActivity(),
                       mHandler, v, R.id.day_count);
               OmniAnimationUtils.slideInView(getActivity(),
                       mHandler, v, R.id.detail_day_suffix);
               OmniAnimationUtils.slideInView(getActivity(),
                       mHandler, v, R.id.summary_center_info);

           } else if (completionCount >= 5) {
               View shown = v.findViewById(R.id.day_center_label);
               shown.setVisibility(View.VISIBLE);
               OmniAnimationUtils.slideToUpdateCurrentText(getActivity(),
                       mHandler, getView(), R.id.day_center_label,  res.getString(R.string.health_week_success_header));
               OmniAnimationUtils.slideToUpdateCurrentText(getActivity(),
                       mHandler, getView(), R.id.summary_center_info,
                       res.getString(R.string.health_week_success_center, completionCount));
           }
        }
    }

    private String getReadableDateString(int day) {
        String format = "EEEE, MMMM dd";

        Calendar calendar = Calendar.getInstance();
        // Setting DAY_OF_WEEK moves the date within the current week as the default locale defines
        // it.
        calendar.set(Calendar.DAY_OF_WEEK, day);
        // care must be taken if it is a Sunday and the "new" Omni definition of the week (starting
        // on Monday) is repressing it as the "last" day instead of the "first".  If this is done,
        // then the Sunday date must be subtracted by 7 two that it shows the last Sunday
        int currentDay = getCurrentDay();
        // Example: today is Sunday the 14th in a Sunday-first locale, and Monday is tapped.
        // Setting Monday gives the 15th, and subtracting 7 gives the 8th, which is the Monday of
        // the week shown.
        if (calendar.getFirstDayOfWeek() == Calendar.SUNDAY && currentDay ==Calendar.SUNDAY) {
            if (day != currentDay ) {
                calendar.add(Calendar.DAY_OF_MONTH, -7);
            }
        }
        Date date = calendar.getTime();
        // Lets the locale choose the order and punctuation of weekday, month and day.
        String bestFormat = DateFormat.getBestDateTimePattern(Locale.getDefault(), format);
        CharSequence result = DateFormat.format(bestFormat, date);
        return result.toString();
    }

    private static class DataLoader extends AsyncTask<Object, Object, SparseIntArray> {
        /**
         * Only a weak reference is held, so a pending load does not keep the fragment from being
         * collected.
         */
        private WeakReference<HealthWeekFragment> mFragmentRef = null;

        private DataLoader(HealthWeekFragment fragment) {
            mFragmentRef = new WeakReference<HealthWeekFragment>(fragment);
        }

        @Override
        protected SparseIntArray doInBackground(Object[] params) {
            // Returns null if the fragment has been collected; onPostExecute then also finds no
            // fragment.
            HealthWeekFragment fragment = mFragmentRef.get();
            return fragment == null ?  null : CommonUtils.getWeeklyHealthStats(
                    fragment.getActivity(), Database.getInstance(fragment.getActivity()), System.currentTimeMillis());
        }

        @Override
        protected void onPostExecute(SparseIntArray data) {
            HealthWeekFragment fragment = mFragmentRef.get();
            if (fragment != null) {
                // Stored even when no view exists, so taps and pageNowInView can still see the new
                // data.
                sData = data;
                // The view is redrawn and sLastData updated only while a view exists; otherwise
                // sLastData keeps the older data.
                if (fragment.getView() != null) {
                   fragment.mLoader = null;
                   fragment.updateUi(fragment.getView(), data);
                   sLastData= data;
                }
            }
        }

    }

    /**
     * Called when the page scrolls into view. It may show the tutorial label, start today's fill
     * animation and record one check-in count.
     */
    public void pageNowInView() {
        /*
         show the label if the seen count is less than 3
         OR
         if the current days configured seen status does not match the
         last known status.
         */
        if (mAnimating == false
             && mLabelShownThisSession == false
             && (mLabelSeenCount < 3
                    || (sData != null && sLastData.get(getCurrentDay()) > sData.get(getCurrentDay()))
                    || (sLabelSeenToday == false && sLastData.get(getCurrentDay()) == 0))) {
            // Empties today's bar first, so the label plays over an empty segment before the fill
            // animation refills it.
            setTodayToZero(getView());
            startLabelAnimation();
            /*
              Logically, this seems incorrect since the animation isn't done.
              However, due to how the pageInView is sent to the page, multiple displays
              can occur as the two adjacent pages share the same representation view
              during page movement until the deck is finalized for a single page.
              As a result, the mLabelShownThisSession is set to prevent this.
            */
            mLabelShownThisSession = true;
            sLabelSeenToday = true;
            // The persisted count stops at 3; after that, only the data checks can show the label
            // again.
            if (mLabelSeenCount < 3) {
               mLabelSeenCount++;
               TutorialUtils.incrementLabelCount(getActivity(), "health_week_label_count");
            }
        }
        // Runs on every page-in until the first fill animation has been scheduled after onStart.
        if (mLoadingAnimationDone == false) {
           startLoadingAnimation();
        }
        // Adds 1 to the "ha_wk" count on every call, whether or not an animation ran.
        CheckinManager.getInstance(getActivity()).updatePrefCount("ha_wk", 1);
    }
}
