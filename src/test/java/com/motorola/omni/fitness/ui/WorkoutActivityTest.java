/*
 * Drives a running workout on its screen under Robolectric: a shadow media session reports
 * playback, the workout manager starts a workout, the activity is built over it and WorkoutWatch
 * feeds simulated readings. The test then walks the pager across every page, checks the laps
 * counter on the way, taps stop and lets the end countdown pass. It expects the summary screen to
 * be started and the workout screen to finish.
 */
package com.motorola.omni.fitness.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.motorola.omni.R;
import com.motorola.omni.fitness.WorkoutActiveData;
import com.motorola.omni.fitness.WorkoutManager;
import com.motorola.omni.fitness.WorkoutSettings;
import com.motorola.omni.fitness.WorkoutWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WorkoutActivityTest {

    @Test
    public void aRunningWorkoutIsSwipedThroughEveryPageAndEnded() {
        Application app = RuntimeEnvironment.getApplication();
        WorkoutWatch watch = new WorkoutWatch(app, false);
        // music is playing, so the music-control page is offered too
        MediaController player = new MediaSession(app, "player").getController();
        shadowOf(player).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1).build());
        // Registering the playing controller with the shadow session manager is what gives the
        // pager its fifth page; without it the count below would not be 5.
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(player);
        WorkoutManager.getInstance(app).startNewWorkout(new WorkoutSettings(), 1000, new WorkoutActiveData());
        WorkoutWatch.settle();

        ActivityController<WorkoutActivity> run = Robolectric.buildActivity(WorkoutActivity.class).setup();
        ViewPager pager = (ViewPager) run.get().findViewById(R.id.viewPager);
        watch.run(30, 3, 150);
        // control, music, stats (shown first), heart rate, laps
        assertEquals(5, pager.getAdapter().getCount());
        // Index 2 is the stats page in the order listed above, so the pager opens with control and
        // music to its left.
        assertEquals(2, pager.getCurrentItem());
        // The pager moves right to heart rate and laps, then back left past stats to music and
        // control, so every page but the first one shown is visited once.
        for (int page : new int[] {3, 4, 1, 0}) {
            pager.setCurrentItem(page);
            // Lets main-looper work posted by the page change run before any view on the new page
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (page == 4) { // the laps page: the first lap is under way
                assertEquals("1", ((TextView) run.get().findViewById(R.id.ws_laps_counter)).getText().toString());
            }
        }
        run.get().findViewById(R.id.control_stop_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the end countdown runs out
        WorkoutWatch.settle();
        assertEquals(WorkoutSummaryActivity.class.getName(),
                shadowOf(run.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(run.get().isFinishing());
    }
}
