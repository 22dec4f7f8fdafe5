/*
 * Follows a voice-started run from setup to history. The voice intent on the workout screen leads
 * to setup, where indoor and a 30-minute time goal are chosen through the value editor before
 * starting. The session service is then run from the start the app queued, next to the workout
 * screen and its notification card. After stop, the test checks the summary screen, the stored
 * workouts row and its JSON totals, then reopens the run from the week history, once abandoning
 * the load, and needs the rebuilt summary to match the live one.
 */
package com.motorola.omni.fitness.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.omni.Database;
import com.motorola.omni.R;
import com.motorola.omni.fitness.WorkoutSessionService;
import com.motorola.omni.fitness.WorkoutWatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WorkoutSetupActivityTest {

    @Test
    public void aRunStartedByVoiceIsSetUpRunEndedSummarizedAndStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WorkoutWatch watch = new WorkoutWatch(app, false);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("splashShown", true).commit();

        // "start a run" by voice opens the setup
        Intent voice = new Intent("vnd.google.fitness.TRACK").putExtra("actionStatus", "ActiveActionStatus");
        // Only create() runs: the workout screen is expected to forward the voice intent by
        // starting setup, and that started intent builds the setup screen.
        Activity voiceScreen = Robolectric.buildActivity(WorkoutActivity.class, voice).create().get();
        ActivityController<WorkoutSetupActivity> setup = Robolectric.buildActivity(WorkoutSetupActivity.class,
                shadowOf(voiceScreen).getNextStartedActivity()).setup();
        watch.steps(1000, 800, 0, 0); // the step count the run starts from
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the tip moves on to the location
        click(setup.get(), "Indoor");
        click(setup.get(), "Time");
        // Tapping Time opened the editor for a result; keeping its intent lets the result be
        // routed back to setup through receiveResult.
        Intent edit = shadowOf(setup.get()).getNextStartedActivityForResult().intent;
        Activity editor = Robolectric.buildActivity(WorkoutEditValueActivity.class, edit).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        editor.findViewById(R.id.value_set).performClick(); // set the offered 00:30
        // The editor's recorded result code and data are handed to setup by hand, which is how
        // setup learns the chosen time.
        shadowOf(setup.get()).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(setup.get()), texts(setup.get()).contains("30 min"));
        setup.get().findViewById(R.id.title_container).performClick(); // start
        Intent running = shadowOf(setup.get()).getNextStartedActivity();
        setup.pause().stop().destroy();

        // Built from the start the app queued rather than a fresh intent, so the service gets the
        // extras the flow put on it; this is startId 1.
        ServiceController<WorkoutSessionService> service = Robolectric.buildService(WorkoutSessionService.class,
                nextSessionServiceStart(app)).create().startCommand(0, 1);
        assertEquals(1000, shadowOf(service.get()).getLastForegroundNotificationId());
        // The wearable display intent of the foreground notification is kept to open the card
        // activity below.
        Intent card = shadowOf(new NotificationCompat.WearableExtender(shadowOf(service.get())
                .getLastForegroundNotification()).getDisplayIntent()).getSavedIntent();

        ActivityController<WorkoutActivity> run = Robolectric.buildActivity(WorkoutActivity.class, running).setup();
        WorkoutWatch.settle();
        watch.run(30, 3, 150);
        assertTrue(texts(run.get()), texts(run.get()).contains("150"));
        Activity notification = Robolectric.buildActivity(WorkoutNotifyActivity.class, card).setup().get();
        assertTrue(texts(notification), texts(notification).startsWith("00:30|"));
        run.get().findViewById(R.id.control_stop_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the end countdown runs out
        WorkoutWatch.settle();
        // The next queued start, as startId 2, is the one that should take the service out of the
        // foreground once the run has ended.
        service.withIntent(nextSessionServiceStart(app)).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        Activity summary = Robolectric.buildActivity(WorkoutSummaryActivity.class,
                shadowOf(run.get()).getNextStartedActivity()).setup().get();
        WorkoutWatch.settle();
        String shownLive = texts(summary);
        Cursor row = Database.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT goal_type, goal_value, duration, summary, uuid FROM workouts", null);
        assertTrue(row.moveToFirst());
        // Goal value 1800000 ms is 30 × 60 × 1000, the 30-minute goal; duration is also in ms, so
        // dividing it by 1000 must give 30.
        assertEquals(1, row.getInt(0));
        assertEquals("1800000", row.getString(1));
        assertEquals(30, row.getLong(2) / 1000);
        JSONObject totals = new JSONObject(row.getString(3));
        assertEquals(90, totals.getInt("totalSteps"));
        assertEquals(90, totals.getInt("sensorDistance"));
        assertEquals(4, totals.getJSONArray("HRZData").getJSONObject(0).getInt("zoneId"));
        assertNotNull(row.getString(4));
        row.close();

        // the week's history lists the run and shows its summary again, read from the database
        Activity menu = Robolectric.buildActivity(WorkoutRunningActivity.class).setup().get();
        tapRow(menu, 1);
        Activity week = Robolectric.buildActivity(CurrentWeekHistory.class, shadowOf(menu).getNextStartedActivity())
                .setup().get();
        WorkoutWatch.settle();
        tapRow(week, 0);
        Intent open = shadowOf(week).getNextStartedActivity();
        // The summary's async load is captured instead of run, and its activity is destroyed; the
        // executor is then set to run inline and the captured load is run, so a load finishing
        // after its screen is gone is exercised before a second summary opens from the same
        // intent.
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Robolectric.buildActivity(WorkoutSummaryActivity.class, open).setup().destroy(); // left while it loads
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        loads.get(0).run();
        WorkoutWatch.settle();
        Activity history = Robolectric.buildActivity(WorkoutSummaryActivity.class, open).setup().get();
        WorkoutWatch.settle();
        // Live and history text must share the same fixed prefix and suffix, which ties the
        // database copy to what was shown live.
        for (String shown : new String[] {shownLive, texts(history)}) {
            // duration, distance, unit ... the one (partial) lap ... heart-rate zone 4 for 0:30 at 150
            assertTrue(shown, shown.startsWith("0:30|0.05|mi|"));
            assertTrue(shown, shown.endsWith("|1|0:30|9'03\"|4|0:30|150|"));
        }
    }

    /**
     * Drains the app's started-service queue, dropping other services, until it reaches a
     * WorkoutSessionService start; with none queued, getNextStartedService returns null and the
     * loop throws.
     */
    private static Intent nextSessionServiceStart(Application app) {
        Intent start = shadowOf(app).getNextStartedService();
        while (!start.getComponent().getClassName().equals(WorkoutSessionService.class.getName())) {
            start = shadowOf(app).getNextStartedService();
        }
        return start;
    }

    /**
     * Concatenates the text of each visible TextView in tree order, each followed by '|'; for
     * example, two visible labels a and b give a|b|.
     */
    private static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A view that is not VISIBLE drops its whole subtree, so text in hidden containers never
        // appears.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                out.append(((TextView) view).getText()).append('|');
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts(((ViewGroup) view).getChildAt(i), out);
                }
            }
        }
    }

    /**
     * Depth-first search for the first TextView whose text equals the string; unlike texts it
     * ignores visibility, and it yields null when nothing matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tapRow(Activity activity, int position) {
        ((RecyclerView) activity.findViewById(R.id.list)).findViewHolderForAdapterPosition(position)
                .itemView.findViewById(R.id.item_layout).performClick();
    }

    /** Taps the list row showing this text. */
    private static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // Climbs from the matching label to the nearest ancestor with a click listener, since the
        // row rather than its text takes the tap.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Idling runs what the click posted, so the next lookup sees the updated screen.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
