/*
 * Checks the phone dashboard, drawer and history charts against step and workout rows written
 * straight into the database before MainActivity starts. Rows are timed with day(), which moves
 * local midnight by whole days and adds an hour. PhoneRows.startPhone marks onboarding complete
 * and launches the app, and ProgramStart.settle lets loaders finish after each page or menu
 * change. Expected texts are read from visible views through ProgramStart.collectTexts, and chart
 * values from the first data set of the bar chart on the visible pager page. Resting calories grow
 * with the clock, so those checks accept a range measured before and after the start.
 */
package com.motorola.omni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.motorola.omni.common.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneDashboardTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Formats expected numbers in the default locale; literals such as "4,321" beside it assume a
     * comma for grouping.
     */
    private final NumberFormat format = NumberFormat.getInstance();

    @After
    public void tearDown() {
        ProgramStart.closeAll();
    }

    @Before
    public void setUp() {
        PhoneRows.reset();
    }

    private static long day(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(PhoneRows.startOfToday());
        day.add(Calendar.DATE, daysFromToday);
        // Calendar.add moves by calendar days, so a 23- or 25-hour day still lands on midnight;
        // the added 3600000 ms keeps the time inside the day, e.g. day(-1) is 1:00 yesterday.
        return day.getTimeInMillis() + 3600000L;
    }

    /** Resting calories up to now as the dashboard counts them. */
    private int restingSoFar() {
        // Elapsed milliseconds since local midnight give the resting calories so far; scaling by
        // 1.3 and truncating to int mirrors the dashboard's count, so the range checks compare
        // like with like.
        return (int) (CommonUtils.getRmrCalories(context, System.currentTimeMillis() - PhoneRows.startOfToday())
                * 1.3F);
    }

    private static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        ProgramStart.collectTexts(view, texts);
        return texts.toString();
    }

    @Test
    public void dashboardShowsTodayAndThisWeekFromTheRows() {
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7; adding 5 modulo 7 maps Monday 2 to 0 and
        // Sunday 1 to 6.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday is 0
        for (int d = 0; d < today; d++) { // the earlier days of this week
            // Day d gets 1000 times (d+1) steps, 100+d active calories and 10+d heart minutes, so
            // each column can be told apart; on a Monday the loop inserts nothing.
            PhoneRows.insertSteps(context, day(d - today), 1000 * (d + 1), 100 + d, 10 + d);
        }
        PhoneRows.insertSteps(context, PhoneRows.startOfToday(), 4321, 210, 42);
        // Sampled on both sides of the start because the dashboard reads the clock while it
        // builds, so its calorie figure falls between the two.
        int restingBefore = restingSoFar();
        MainActivity main = PhoneRows.startPhone(context);
        int restingAfter = restingSoFar();

        String daily = texts(main.findViewById(R.id.container));
        assertTrue(daily, daily.contains("42 / 30 min\n4,321 / 10,000\n"));
        int dayRest = (int) (CommonUtils.getDailyRmrCalories(context) * 1.3F);
        // The line after the steps line reads "calories / goal"; splitting on " / " yields the
        // shown total, then the goal.
        String[] calories = daily.split("4,321 / 10,000\n")[1].split("\n")[0].split(" / ");
        int shown = Integer.parseInt(calories[0].replace(",", ""));
        assertTrue(daily, shown >= 210 + restingBefore && shown <= 210 + restingAfter);
        assertEquals(format.format(dayRest + 250), calories[1]); // resting day + the 250 goal

        // the second page shows the week, Monday first, up to today
        ((ViewPager) main.findViewById(R.id.main_view_pager)).setCurrentItem(1, false);
        ProgramStart.settle();
        // The pager keeps neighbouring pages as children, so the week list is taken from the page
        // on screen.
        ListView week = (ListView) onScreen(main, R.id.main_view_pager).findViewById(android.R.id.list);
        int[] days = {R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday, R.id.saturday,
                R.id.sunday};
        for (int d = 0; d < 7; d++) {
            // Each list row holds one cell per weekday, found by the day id and then its inner
            // text view.
            String[] column = new String[3]; // heart minutes, steps, calories
            for (int row = 0; row < 3; row++) {
                column[row] = ((TextView) week.getChildAt(row).findViewById(days[d]).findViewById(R.id.text))
                        .getText().toString();
            }
            if (d < today) {
                // A finished day shows the whole day's resting calories plus its active ones, e.g.
                // Monday shows dayRest + 100.
                assertArrayEquals(new String[] {"" + (10 + d), format.format(1000 * (d + 1)),
                        format.format(dayRest + 100 + d)}, column);
            } else if (d == today) {
                assertEquals("42", column[0]);
                assertEquals("4,321", column[1]);
                shown = Integer.parseInt(column[2].replace(",", ""));
                assertTrue(shown >= 210 + restingBefore && shown <= 210 + restingAfter);
            } else {
                // Days after today show empty cells, not zeros.
                assertArrayEquals(new String[] {"", "", ""}, column);
            }
        }

        // the drawer lists the program's screens
        ((DrawerLayout) main.findViewById(R.id.drawer)).openDrawer(Gravity.START, false);
        ProgramStart.settle();
        // Position 0 of the drawer is the welcome text, which fixes the positions open() is called
        // with below: 2 heart, 3 steps, 4 calories.
        assertEquals(main.getString(R.string.welcome_info) + "\nDashboard\nHeart activity\nSteps\nCalorie burn\n"
                + "Workouts\nSettings\n", texts(main.findViewById(R.id.drawer_list)));
    }

    @Test
    public void aDayCountsRestoredStepsOverTheWatchsAndListsItsMorningWorkout() {
        // Taking back day()'s added hour gives yesterday's midnight; the offsets below are hours
        // from there.
        long yesterday = day(-1) - 3600000L; // its midnight
        PhoneRows.insertSteps(context, yesterday + 12 * 3600000L, 5000, 200, 20);
        ContentValues restored = new ContentValues(); // the same day restored from the cloud
        restored.put("uuid", "restored");
        restored.put("timestamp", yesterday + 12 * 3600000L);
        restored.put("utc_timestamp",
                CommonUtils.convertToUtcTimestamp(Calendar.getInstance(), yesterday + 12 * 3600000L));
        restored.put("steps", 4321);
        restored.put("fresh_boot", 1);
        restored.put("device_id", -1);
        // This row has a uuid and device_id -1, unlike the device_id 1 rows of insertSteps, and
        // shares its noon time with the 5000-step watch row.
        Database.getInstance(context).insert("steps", restored);
        PhoneRows.insertWorkout(context, yesterday + 8 * 3600000L);

        // The day reports the restored 4321 steps, neither the watch's 5000 nor the sum of both.
        assertEquals(4321L, (long) CommonUtils.getDailyStepsData(context, Database.getInstance(context), yesterday)
                .getAsLong("steps"));
        // A query at 15:00 still finds the workout that ran from 08:00 to 08:20 that day.
        assertEquals(1, CommonUtils.getAllWorkOutsForSelectedDay(context, Database.getInstance(context),
                yesterday + 15 * 3600000L).size()); // asked in the afternoon
    }

    /** The page of a pager that is on screen. */
    private static View onScreen(MainActivity main, int pagerId) {
        ViewPager pager = (ViewPager) main.findViewById(pagerId);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pages sit side by side at multiples of the pager width, so the one whose left edge
            // equals getScrollX is the one showing.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page on screen");
    }

    /** The bars of the chart on screen. */
    private static List<BarEntry> bars(MainActivity main) {
        // getYVals of data set 0 lists every bar in order, padding entries included, so the
        // indexes below count from the chart's first entry.
        return ((BarChart) onScreen(main, R.id.chartPager).findViewById(R.id.barChart)).getData()
                .getDataSetByIndex(0).getYVals();
    }

    private static void open(MainActivity main, int position) {
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        // Taking the child at the adapter position assumes the whole drawer list fits on screen,
        // so that child index equals position.
        drawer.performItemClick(drawer.getChildAt(position), position, drawer.getAdapter().getItemId(position));
        ProgramStart.settle();
    }

    @Test
    public void historyChartsShowTheRowsByWeekMonthAndYear() {
        Calendar firstDay = Calendar.getInstance(); // the 10th, two months back: the first month of history
        // day(0) is 1:00 today; moving back two months and to the 10th keeps that hour.
        firstDay.setTimeInMillis(day(0));
        firstDay.add(Calendar.MONTH, -2);
        firstDay.set(Calendar.DAY_OF_MONTH, 10);
        PhoneRows.insertSteps(context, firstDay.getTimeInMillis(), 6000, 120, 20);
        PhoneRows.insertSteps(context, PhoneRows.startOfToday(), 4321, 210, 42);
        MainActivity main = PhoneRows.startPhone(context);
        // Week charts put Monday at bar 1, so today's bar is the Monday-0 weekday plus 1.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1; // a week's bars start at 1

        open(main, 2); // Heart activity
        assertEquals(42f, bars(main).get(today).getVal(), 0f);
        open(main, 4); // Calorie burn: active calories, then resting ones
        // Calorie bars are stacked; getVals()[0] is the active part.
        assertEquals(210f, bars(main).get(today).getVals()[0], 0f);
        open(main, 3); // Steps
        assertEquals(4321f, bars(main).get(today).getVal(), 0f);

        // month view, paged back to the first month: a bar per day from the 1st (bar 5)
        shadowOf(main).clickMenuItem(R.id.action_month);
        ProgramStart.settle();
        ((ViewPager) main.findViewById(R.id.chartPager)).setCurrentItem(0, false);
        // Paging to item 0 shows the oldest month, the one holding firstDay.
        ProgramStart.settle();
        List<BarEntry> month = bars(main);
        // Day n of the month is bar 4+n: day 9 precedes every row and reads -1, day 10 holds 6000,
        // and the last day, after that row, reads 0.
        assertEquals(-1f, month.get(4 + 9).getVal(), 0f); // before the first row
        assertEquals(6000f, month.get(4 + 10).getVal(), 0f);
        assertEquals(0f, month.get(4 + firstDay.getActualMaximum(Calendar.DAY_OF_MONTH)).getVal(), 0f);

        // year view: a bar per month from January (bar 2)
        shadowOf(main).clickMenuItem(R.id.action_year);
        ProgramStart.settle();
        // Calendar.MONTH is 0 for January, so this month's bar is 2 + MONTH, holding today's 4321
        // steps.
        assertEquals(4321f, bars(main).get(2 + Calendar.getInstance().get(Calendar.MONTH)).getVal(), 0f);
    }
}
