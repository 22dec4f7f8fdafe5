/*
 * Runs the steps complication as a watch face host would. It activates and requests an update
 * before any data is loaded, which gives no data. It then waits for the background load to ask for
 * a fresh update, replays that request on a new provider instance and checks the text and the tap
 * target.
 */
package com.motorola.omni.complications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationProviderService;

import com.motorola.omni.WatchData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** A watch face shows the steps complication: first no data, then today's steps from the database. */
@RunWith(RobolectricTestRunner.class)
public class StepsComplicationProviderTest {

    @Test
    public void hostGetsTodaysStepsAndTapOpensStepsScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WatchData.reset();
        // Clears the wellness data manager singleton so that it is built again for this test's
        // application and the day added below.
        ReflectionHelpers.setStaticField(WellnessDataManager.class, "sInstance", null);
        WatchData.addDay(app, 0, 4321, 3000, 210, 17);

        StepsComplicationProvider provider = Robolectric.buildService(StepsComplicationProvider.class).create().get();
        provider.onComplicationActivated(7, ComplicationData.TYPE_SHORT_TEXT, ComplicationProviderService.HOST_MANAGER);
        provider.onComplicationUpdate(7, ComplicationData.TYPE_SHORT_TEXT, ComplicationProviderService.HOST_MANAGER);
        assertEquals(ComplicationData.TYPE_NO_DATA,
                ComplicationProviderService.HOST_MANAGER.getComplicationData(7).getType());

        // the data manager reads the day in the background, then asks the host for an update
        Intent request = null;
        // Polls at most 40 times 50 ms, about two seconds, with a real sleep so the background
        // thread can run, then idles the main looper to handle what it posted.
        for (int i = 0; i < 40 && request == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            request = shadowOf(app).getNextStartedService();
            if (request != null && !StepsComplicationProvider.class.getName().equals(request.getComponent().getClassName())) {
                request = null; // the wellness service the activation started
            }
        }
        // The captured intent goes to a new provider through startCommand, the way a started
        // service gets its intent.
        Robolectric.buildService(StepsComplicationProvider.class, request).create().startCommand(0, 1);

        ComplicationData data = ComplicationProviderService.HOST_MANAGER.getComplicationData(7);
        // The 4321 steps are shown with a thousands separator.
        assertEquals("4,321", data.getShortText().toString());
        Intent tap = shadowOf(data.getTapAction()).getSavedIntent();
        assertEquals(app.getPackageName() + ".StepsActivity", tap.getComponent().getClassName());
    }
}
