/*
 * Covers the watch profile pages and the onboarding notifications. The first test opens the pager
 * as the home's settings flow and sets height, weight, birth year and gender through the dialog
 * each page title opens. It then checks the stored values, profile completeness, that the pager
 * finishes and that a profile sync request was started. The second test sends a time-changed
 * broadcast, fires the earliest of the two scheduled alarms into OnboardingNotificationService and
 * follows the posted notification to a three-page pager.
 */
package com.motorola.omni.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.motorola.omni.R;
import com.motorola.omni.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** Watch onboarding: the profile pages store what the user picks; the onboarding notifications. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingPagerActivityTest {

    @Test
    public void profilePagesStoreThePickedValues() {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the activity is built, so the pager is created as on a watch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        // as the home's profile row opens it
        Activity pager = Robolectric.buildActivity(OnboardingPagerActivity.class,
                new Intent(app, OnboardingPagerActivity.class).putExtra("SETTINGSFLOW", true)).setup().get();

        // 5 ft 7 in is 67 in × 2.54 = 170.18 cm, the height read back below.
        pick(pager, R.string.height, R.id.ft, 5, R.id.in, 7);
        // Weight 150 is stored as 68.04: 150 × 0.4536 ≈ 68.04 kg. Zero picker ids mean the dialog
        // has a single picker.
        pick(pager, R.string.weight, R.id.weight, 150, 0, 0);
        pick(pager, R.string.birth_year, R.id.month_year, 1985, 0, 0);
        // Gender picker value 0 is stored as 0; the read below defaults to -1, so an unset value
        // could not pass.
        pick(pager, R.string.gender, R.id.measurement_picker, 0, 0, 0);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // %.2f rounds the stored floats, so small float error from the conversions does not break
        // the match.
        assertEquals("170.18 68.04 1985 0", String.format("%.2f %.2f %.0f %.0f", prefs.getFloat("height", 0),
                prefs.getFloat("weight", 0), prefs.getFloat("year_of_birth", 0), prefs.getFloat("gender", -1)));
        assertTrue(Utils.isProfileComplete(app));
        assertTrue(pager.isFinishing()); // gender ends the flow from the home
        // the changed profile is marked for the phone
        Intent sync = shadowOf(app).getNextStartedService();
        // The action and the data.id from the request bundle are checked together in one string.
        assertEquals("com.motorola.omni.PhoneSyncService.Action.DataSyncStatusRequest user_profile", sync.getAction() + " "
                + sync.getBundleExtra("com.motorola.omni.PhoneSyncService.Extra.SyncStatusRequests").getString("data.id"));
    }

    @Test
    public void firstValidTimeSchedulesTheDayOneNotificationWhichOpensTheOnboardingPages() {
        Application app = RuntimeEnvironment.getApplication();

        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // Idling delivers the broadcast, and its receiver schedules the alarms checked below.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm day1 = scheduled.get(0); // in two minutes; next Monday comes later
        // At most 120000 ms, two minutes, from now.
        assertTrue(day1.getTriggerAtMs() - System.currentTimeMillis() <= 120000);
        Intent fired = shadowOf(day1.operation).getSavedIntent();
        assertEquals("com.motorola.omni.onboarding.day_1", fired.getAction());
        // The alarm's saved intent is passed to onHandleIntent directly, as the alarm would
        // deliver it.
        Robolectric.buildService(OnboardingNotificationService.class, fired).create().get().onHandleIntent(fired);

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification("com.motorola.omni.onboarding.notification_alarm", 0);
        assertEquals(app.getString(R.string.onboarding_notif_day1_title),
                notification.extras.getString(Notification.EXTRA_TITLE));
        // The content intent opens OnboardingNotificationActivity, whose pager must hold three
        // pages.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        Activity pages = Robolectric.buildActivity(OnboardingNotificationActivity.class, open).setup().get();
        assertEquals(3, ((ViewPager) pages.findViewById(R.id.pager)).getAdapter().getCount());
    }

    /** Taps the page with this title, sets the picker(s) of the dialog it opens and presses OK. */
    private static void pick(Activity pager, int title, int picker1, int value1, int picker2, int value2) {
        // The page title is resolved from its string resource and matched exactly; clicking it
        // opens the dialog.
        find(pager.getWindow().getDecorView(), pager.getString(title)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(picker1)).setValue(value1);
        // A zero picker2 means a one-picker dialog, and value2 is then ignored.
        if (picker2 != 0) {
            ((NumberPicker) dialog.findViewById(picker2)).setValue(value2);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the pager turns to the next page
    }

    /**
     * Depth-first search that ignores visibility; returns the first TextView whose text equals the
     * string, or null.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
