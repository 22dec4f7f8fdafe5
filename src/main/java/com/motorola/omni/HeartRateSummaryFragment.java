/*
 * Shows the day's heart-rate readings as a ring of ticks, with the share of readings in the
 * resting, normal and active zones. onResume starts DataLoader on the thread pool. Its
 * onPostExecute trims the result to the last 144 items and passes them to updateDataCircle, which
 * runs UpdateDataCircle on Utils.SERIAL_EXECUTOR to draw a 320x320 bitmap and count the zones,
 * then sets image and text on the UI thread. Both tasks reach the fragment through weak references
 * and clear their field when they deliver. onPause cancels both tasks and recycles the shown
 * bitmap.
 */
package com.motorola.omni;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.omni.common.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class HeartRateSummaryFragment extends Fragment {
    /**
     * The load started in onResume; null once it has delivered its result or onPause has cancelled
     * it.
     */
    private DataLoader mLoader = null;
    private UpdateDataCircle mUpdateDataCircle = null;
    /**
     * Bitmap behind the drawable now shown in R.id.hrdc. The fragment owns it and recycles it when
     * a newer one arrives or in onPause.
     */
    private Bitmap mWorkingBitmap;

    // ticks on the data circle
    private static float TICK_DEGREE = 0.7f;
    /**
     * Half a tick, subtracted from each tick's angle so the 0.7 degree arc is centered on its
     * time.
     */
    private static float ROTATION_OFFSET = TICK_DEGREE / 2.0f;
    private static int TICK_SIZE_PADDING = 28; // minimum radius offset
    private static int TICK_SIZE_RANGE = 104; // range of sizes (above the minimum)
    /**
     * 28 + 104 = 132, the stroke width convertDataToScale returns for 220 bpm or more.
     */
    private static int TICK_SIZE_FULL_BAR = TICK_SIZE_PADDING + TICK_SIZE_RANGE;

    // colors of the HR zones
    private static int RESTING_COLOR;
    /**
     * These are static, so all instances share them. onCreateView sets them from resources, so it
     * must run before getColor is used.
     */
    private static int NORMAL_COLOR;
    private static int ACTIVE_COLOR;

    /**
     * simply removes data points from the top of the data set, keeping the last 144 entries
     * @param input the raw data set
     * @return input if lengthdiff is 0 or less, or the stripped down array if lengthdiff is positive
     */
    private static CommonUtils.HRDataItem[] stripToShowableDataSet(CommonUtils.HRDataItem[] input) {
        final CommonUtils.HRDataItem[] retVal;
        // 12 * 4 * 3 = 144 entries. With 200 input entries, lengthDiff is 56 and entries 56..199
        // are copied into fresh HRDataItem objects. With 144 or fewer, the input array itself is
        // returned and retVal is dropped. input must not be null.
        retVal = new CommonUtils.HRDataItem[12 * 4 * 3];
        int lengthDiff = input.length - retVal.length;
        if (lengthDiff > 0) {
            for (int i = 0; i < retVal.length; i++) {
                retVal[i] = new CommonUtils.HRDataItem(input[lengthDiff + i].getData(),
                        input[lengthDiff + i].getTimestamp());
            }
        } else {
            return input;
        }
        return retVal;
    }

    /**
     * Returns the data value, converted to the scale to show on the clock. Sets an appropriate radius
     * for the tick, since every tick will be the same angular lenght
     */
    private static int convertDataToScale(int value) {
        // Clamps to 0..220 and maps linearly onto 28..132 pixels of stroke width. For example, 110
        // bpm gives 0.5 * 104 + 28 = 80, and 0 or any negative value gives the 28 minimum.
        float workingValue = value;
        // data should only be between 0 - 220 bpm
        if (workingValue < 0.0f) {
            workingValue = 0.0f;
        }
        if (workingValue > 220.0f) {
            workingValue = 220.0f;
        }
        float percentage = workingValue / 220.0f;
        if (percentage > 1.0f) {
            percentage = 1.0f;
        }
        workingValue = percentage * TICK_SIZE_RANGE;
        return (int) (workingValue + TICK_SIZE_PADDING);
    }

    /**
     * returns an array of percentages which will be shown at the bottom of the
     * HR summary  page.
     */
    private static int[] calculatePercentages(final CommonUtils.HRDataItem[] dataItemArray) {
        // Index 0 counts resting readings, 1 normal and 2 active.
        final int[] buckets = new int[3];
        Arrays.fill(buckets, 0);

        // percentages are always taken of the full 144 entry set
        final int tallysneeded = 144;
        for (int i = 0; i < dataItemArray.length; i ++) {
            final int data = dataItemArray[i].getData();

            // Readings outside 40..HR_ACTIVE_UPPERBOUND fall in no bucket. With the default age of
            // 35 the bounds are 40, 92.5, 129.5 and 185, so 100 bpm lands in bucket 1.
            if (data >= 40.0f
                    && data <= HeartUtils.HR_ACTIVE_UPPERBOUND) {
                if (data >= HeartUtils.HR_ACTIVE_LOWERBOUND) {
                    buckets[2] += 1;
                } else if (data >= HeartUtils.HR_NORMAL_LOWERBOUND) {
                    buckets[1] += 1;
                } else if  (data >= HeartUtils.HR_RESTING_LOWERBOUND) {
                    buckets[0] += 1;
                }
            }
        }
        // Integer division truncates, and the divisor stays 144 even when fewer items came in, so
        // a short day gives shares summing below 100. For example, 36 resting readings give 3600 /
        // 144 = 25%.
        final int[] retVal = {
                (buckets[0] * 100) / tallysneeded,
                (buckets[1] * 100) / tallysneeded,
                (buckets[2] * 100) / tallysneeded};

        return retVal;
    }

    /**
     * Expects three values in resting, normal, active order and writes each as a whole number
     * followed by a percent sign.
     */
    private static void setPercentageTextValues(View v, int[] percentages) {
        final TextView t1 = (TextView) v.findViewById(R.id.TextValue1);
        t1.setText(percentages[0] + "%");
        final TextView t2 = (TextView) v.findViewById(R.id.TextValue2);
        t2.setText(percentages[1] + "%");
        final TextView t3 = (TextView) v.findViewById(R.id.TextValue3);
        t3.setText(percentages[2] + "%");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.hr_panel_data_circle,
                container, false);
        // Zeros show until UpdateDataCircle delivers the real shares.
        setPercentageTextValues(v, new int[]{0, 0, 0});

        RESTING_COLOR = getResources().getColor(R.color.cyan_omni);
        NORMAL_COLOR = getResources().getColor(R.color.green_omni);
        ACTIVE_COLOR = getResources().getColor(R.color.red_omni);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh loader on every resume, since onPause cancels and drops the previous one.
        mLoader = new DataLoader(this);
        mLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPause() {
        if (mLoader != null) {
            // cancel(false) does not interrupt the query, but a cancelled AsyncTask skips
            // onPostExecute, so no circle update follows.
            mLoader.cancel(false);
            mLoader = null;
        }
        if (mUpdateDataCircle != null) {
            mUpdateDataCircle.cancel(true);
            mUpdateDataCircle = null;
        }
        // The image is cleared before the bitmap is recycled so the view never draws a recycled
        // bitmap. getView may return null if the view is already gone.
        if (mWorkingBitmap != null) {
            final View v = getView();
            if (v != null) {
                ((ImageView) v.findViewById(R.id.hrdc)).setImageDrawable(null);
            }
            mWorkingBitmap.recycle();
            mWorkingBitmap = null;
        }
        super.onPause();
    }

    /**
     * draws the data circle in the background.  this also calculates the
     * percentage of the particular HR zones
     *
     * @param data simple data array
     */
    private void updateDataCircle(final CommonUtils.HRDataItem[] data) {
        // Null or empty data leaves the current circle and percentages unchanged.
        if (data != null && data.length > 0) {
            if (mUpdateDataCircle != null) {
                // A drawing task still running is cancelled so that only the newest data reaches
                // onPostExecute.
                mUpdateDataCircle.cancel(true);
            }
            mUpdateDataCircle = new UpdateDataCircle(this);
            mUpdateDataCircle.executeOnExecutor(Utils.SERIAL_EXECUTOR, data);
        }
    }

    /**
     * Inclusive at both ends: with the default bounds, both 40 and 185 count.
     */
    private boolean isDataValid(int data) {
        return data >= HeartUtils.HR_RESTING_LOWERBOUND
                && data <= HeartUtils.HR_ACTIVE_UPPERBOUND;
    }

    /**
     * Uses the same HeartUtils bounds as calculatePercentages. Negative values get opaque black,
     * and values at or above HR_ACTIVE_UPPERBOUND get magenta. With the defaults, 100 bpm is at
     * least 92.5 and below 129.5, so it gets NORMAL_COLOR.
     */
    private int getColor(int value) {
        int color;
        if (value < 0) {
            color = 0xFF000000;
        } else if (value < HeartUtils.HR_NORMAL_LOWERBOUND) {
            // resting zone
            color = RESTING_COLOR;
        } else if (value < HeartUtils.HR_ACTIVE_LOWERBOUND) {
            // normal zone
            color = NORMAL_COLOR;
        } else if (value < HeartUtils.HR_ACTIVE_UPPERBOUND) {
            // active zone
            color = ACTIVE_COLOR;
        } else {
            // scale overflow == magenta
            color = 0xFFFF00FF;
        }
        return color;
    }

    /**
     * Holds the fragment only weakly so a pending load does not keep a destroyed fragment alive;
     * each step returns quietly once it is gone.
     */
    public static class DataLoader extends AsyncTask<Object, Object,
            CommonUtils.HRDataItem[]> {
        private WeakReference<HeartRateSummaryFragment> mFragmentRef = null;

        private DataLoader(HeartRateSummaryFragment f) {
            mFragmentRef = new WeakReference<HeartRateSummaryFragment>(f);
        }

        @Override
        protected void onPreExecute() {
            HeartRateSummaryFragment f = mFragmentRef.get();
        }

        @Override
        protected CommonUtils.HRDataItem[] doInBackground(Object... objects) {
            HeartRateSummaryFragment f = mFragmentRef.get();
            if (f == null) {
                return null;
            }

            // Runs off the UI thread and asks CommonUtils for the heart-rate data of the day that
            // contains the current time.
            Database instance = Database.getInstance(f.getActivity());
            CommonUtils.HRDataItem[] items =
                    CommonUtils.getDailyHeartRateData(instance, System.currentTimeMillis());

            return items;
        }

        @Override
        protected void onPostExecute(CommonUtils.HRDataItem[] result) {
            HeartRateSummaryFragment f = mFragmentRef.get();
            if (null != f) {
                // Clearing mLoader marks the load finished, and the items are trimmed to the last
                // 144 before drawing.
                f.mLoader = null;
                f.updateDataCircle(stripToShowableDataSet(result));
            }
        }
    }

    /**
     * Draws the circle and computes the percentages off the UI thread, then installs both on the
     * UI thread. The result is an Object array whose element order onPostExecute casts against.
     */
    private static class UpdateDataCircle extends AsyncTask<CommonUtils.HRDataItem[],
            Object, Object[]> {
        private WeakReference<HeartRateSummaryFragment> mFragmentRef = null;

        private UpdateDataCircle(HeartRateSummaryFragment f) {
            mFragmentRef = new WeakReference<HeartRateSummaryFragment>(f);
        }

        @Override
        protected Object[] doInBackground(CommonUtils.HRDataItem[]... data) {
            final HeartRateSummaryFragment HRSF = mFragmentRef.get();
            if (HRSF == null) {
                return null;
            }

            // Only the first array passed to executeOnExecutor is used.
            final CommonUtils.HRDataItem[] buffer = data[0];

            final Bitmap bm = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
            final Canvas c = new Canvas(bm);
            final Paint p = new Paint();
            p.setAntiAlias(true);
            p.setStrokeCap(Paint.Cap.BUTT);
            p.setStyle(Paint.Style.STROKE);
            // With Paint.Style.STROKE the stroke straddles the oval of rect, so only the inner
            // half of each tick's width lies inside the bitmap.
            RectF rect = new RectF(0, 0, 320, 320); // 0,0 to bitmap dims

            // each valid entry becomes one tick at the angle of its time on a 12 hour clock,
            // with the stroke width scaled by the heart rate
            for (final CommonUtils.HRDataItem d: buffer) {
                // the tick is centered on its angle
                float startAngle = HeartUtils.getStartAngleFromTime(d.getTimestamp()) -
                        ROTATION_OFFSET;
                // Readings outside the valid range get an angle but draw nothing. A reading at
                // 3:30 pm maps to hour 3, so (180 + 30) / 720 * 360 = 105 degrees and its arc
                // starts at 104.65.
                if (HRSF.isDataValid(d.getData())) {
                    p.setColor(HRSF.getColor(d.getData()));
                    final int value = convertDataToScale(d.getData());
                    p.setStrokeWidth(value);
                    c.drawArc(rect, startAngle, TICK_DEGREE, false, p);
                }
            }

            final ArcMaskDrawable arcMaskDrawable = new ArcMaskDrawable(bm);
            arcMaskDrawable.setArcValues(0, 360);
            // Counted over the whole buffer, since calculatePercentages applies its own range
            // check.
            final int[] percentages = calculatePercentages(buffer);

            // return the bitmap, the drawable and the percentages
            return new Object[]{bm, arcMaskDrawable, percentages};
        }

        @Override
        protected void onPostExecute(Object[] drawableAndPercentages) {
            if (drawableAndPercentages == null) {
                // work probably canceled
                return;
            }

            final HeartRateSummaryFragment HRSF = mFragmentRef.get();
            if (HRSF != null) {
                // Nothing is installed if the fragment or its view is gone by now.
                if (HRSF.getView() == null) {
                    return;
                }
            } else {
                return;
            }

            // The old bitmap is recycled before the new one takes its place, so the fragment owns
            // only one bitmap at a time.
            HRSF.mUpdateDataCircle = null;
            if (HRSF.mWorkingBitmap != null) {
                HRSF.mWorkingBitmap.recycle();
            }
            HRSF.mWorkingBitmap = (Bitmap) drawableAndPercentages[0];
            View v = HRSF.getView();

            ImageView iv = (ImageView) v.findViewById(R.id.hrdc);
            iv.setImageDrawable((Drawable) drawableAndPercentages[1]);

            setPercentageTextValues(HRSF.getView(), (int[]) drawableAndPercentages[2]);
        }
    }
}
