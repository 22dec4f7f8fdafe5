/*
 * Drives the onboarding screens under Robolectric and checks what the profile screen shows,
 * enables and stores. Each test begins with PhoneRows.reset, so no database or manager singleton
 * from an earlier test carries over. Each test ends with ProgramStart.closeAll, so the screens it
 * opened stop their timers and receivers. The helpers click a view by its text or id and act on
 * the most recent dialog. After every action they idle the main looper, so the activity has
 * handled the click before the next assertion reads the screen.
 */
package com.motorola.omni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.motorola.omni.common.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OnBoardingActivityTest {

    @After
    public void tearDown() {
        ProgramStart.closeAll();
    }

    @Before
    public void setUp() {
        PhoneRows.reset();
    }

    /**
     * Only touchable views of the window are searched, so a label that cannot be clicked never
     * matches; the first match wins.
     */
    private static void click(Activity activity, String text) {
        for (View v : activity.getWindow().getDecorView().getTouchables()) {
            // contentEquals compares against any CharSequence, so styled text matches as well as a
            // plain String.
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                v.performClick();
                // Runs what the click posted to the main thread, such as a screen change, before
                // the caller looks at the result.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Failing here names the missing label, instead of leaving a later assertion to fail on
        // the wrong screen.
        throw new AssertionError("no '" + text + "' on screen");
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The picker dialog now open. */
    private static AlertDialog dialog() {
        // getLatestDialog gives the most recently shown dialog, so this only means the picker
        // while one is open; the cast holds because each picker here opens as an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok() {
        // The positive button commits whatever value the open picker holds, including its preset
        // one.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scrolls the picker in the open dialog to the value and presses OK. */
    private static void pick(int pickerId, int value) {
        ((NumberPicker) dialog().findViewById(pickerId)).setValue(value);
        ok();
    }

    @Test
    public void firstStartWalksTheScreensToTheDashboard() {
        // With no onboarding flag stored, launching MainActivity ends on OnBoardingActivity,
        // because start follows each activity the previous one launches.
        Activity onBoarding = ProgramStart.start(new Intent(Intent.ACTION_MAIN)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertTrue(onBoarding instanceof OnBoardingActivity);
        for (int i = 0; i < 4; i++) {
            click(onBoarding, "Continue"); // the splash, then the three value screens
        }
        // Selects an option by id on the screen after the value screens; the taps on Continue,
        // Continue and Not now then move through the remaining screens in that order.
        click(onBoarding, R.id.steps_activity);
        click(onBoarding, "Continue");
        click(onBoarding, "Continue");
        click(onBoarding, "Not now");

        click(onBoarding, R.id.height_entry); // feet and inches: 5'10" is shown first
        // Only the feet wheel moves, so the preset 10 inches stay: 6 ft 10 in is 82 in, which at
        // 2.54 cm per inch is the 208.28 cm checked below.
        pick(R.id.ft, 6);
        click(onBoarding, R.id.weight_entry);
        // 150 lb at about 0.4536 kg per pound is stored as 68.04 kg.
        pick(R.id.weight, 150);
        click(onBoarding, R.id.birth_month);
        // The same month_year picker id serves both the month dialog and the year dialog.
        pick(R.id.month_year, 3);
        click(onBoarding, R.id.birth_year);
        pick(R.id.month_year, 1980);
        click(onBoarding, R.id.gender_text);
        pick(R.id.measurement_picker, 0);
        assertEquals("6'10\"", ((TextView) onBoarding.findViewById(R.id.height_entry)).getText().toString());
        click(onBoarding, R.id.done_button);
        // This tap finishes onboarding and launches MainActivity; getNextStartedActivity only
        // reports that launch, so the test starts it itself.
        click(onBoarding, R.id.done_layout); // the connected-apps screen

        Intent next = shadowOf(onBoarding).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity main = ProgramStart.start(next);
        assertNotNull(main.getFragmentManager().findFragmentByTag(DashboardMainFragment.class.getName()));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main)
                .getBoolean("com.motorola.omni.MainActivity.Pref.OnBoardingComplete", false));
        // Entering height in feet and inches and weight in pounds leaves the preferred metric at
        // 0.
        assertEquals(0, SettingsManager.getInstance().getPreferredMetric(main));
        assertEquals(208.28f, CommonUtils.getUserProfileFloat(main, "height"), 0.01f);
        assertEquals(68.04f, CommonUtils.getUserProfileFloat(main, "weight"), 0.01f);
        assertEquals(3, CommonUtils.getUserProfile(main, "month_of_birth"));
        assertEquals(1980, CommonUtils.getUserProfile(main, "year_of_birth"));
        assertEquals(0, CommonUtils.getUserProfile(main, "gender"));
    }

    @Test
    public void profileScreenHoldsBackEmptyAndOutOfRangeValues() {
        // Extra 7 opens the profile screen directly, without walking the earlier screens.
        Activity onBoarding = Robolectric.buildActivity(OnBoardingActivity.class, new Intent()
                .putExtra("onBoarding_screen_number", 7)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View done = onBoarding.findViewById(R.id.done_button);
        assertFalse(done.isEnabled());

        // typed in the weight picker (pounds, 40..600): below the least and above the most change nothing
        click(onBoarding, R.id.weight_entry);
        NumberPicker weight = (NumberPicker) dialog().findViewById(R.id.weight);
        // The picker's typed-text field is its EditText child, found by findInput.
        EditText typed = findInput(weight);
        typed.setText("25");
        // Each typed value below leaves the wheel at its preset 201 lb; the OK that follows
        // accepts that preset.
        assertEquals(201, weight.getValue());
        typed.setText("700");
        assertEquals(201, weight.getValue());
        typed.setText("");
        assertEquals(201, weight.getValue());
        ok();
        assertEquals("201", ((TextView) onBoarding.findViewById(R.id.weight_entry)).getText().toString());
        // 201 lb times 0.4536 is about 91.17 kg, stored as soon as OK is pressed, before the rest
        // of the profile is filled.
        assertEquals(91.17f, CommonUtils.getUserProfileFloat(onBoarding, "weight"), 0.01f);
        assertFalse(done.isEnabled()); // height, birth date and gender are still empty

        click(onBoarding, R.id.height_entry);
        // Pressing OK without moving a wheel accepts the preset value, and that alone counts the
        // field as filled.
        ok();
        click(onBoarding, R.id.birth_month);
        ok();
        click(onBoarding, R.id.birth_year);
        ok();
        // After height, month and year the button is still off; only the fourth field, gender,
        // turns it on.
        assertFalse(done.isEnabled());
        click(onBoarding, R.id.gender_text);
        ok();
        assertTrue(done.isEnabled());
    }

    @Test
    public void heightJustBelowSixFeetShowsAndSavesAsSixFeet() {
        // an earlier session stored 182.5 cm (5.988 ft)
        CommonUtils.setUserProfile(RuntimeEnvironment.getApplication(), -1f, -1f, -1f, 182.5f, -1f);
        // Sets the flag a finished earlier session leaves; the profile screen is then opened
        // directly by its screen number.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("com.motorola.omni.MainActivity.Pref.OnBoardingComplete", true).commit();
        Activity onBoarding = Robolectric.buildActivity(OnBoardingActivity.class, new Intent()
                .putExtra("onBoarding_screen_number", 7)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // 182.5 cm divided by 2.54 is 71.85 in; rounding to whole inches gives 72 in, shown as
        // 6'0" and not as 5'12".
        assertEquals("6'0\"", ((TextView) onBoarding.findViewById(R.id.height_entry)).getText().toString());

        click(onBoarding, R.id.height_entry);
        ok();
        // OK stores the rounded value shown, 72 in times 2.54 = 182.88 cm, not the 182.5 cm read
        // in.
        assertEquals(182.88f, CommonUtils.getUserProfileFloat(onBoarding, "height"), 0.01f);
    }

    /**
     * Looks only at direct children and returns the first EditText, or null when there is none, so
     * a caller would then fail on its first use.
     */
    private static EditText findInput(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof EditText) {
                return (EditText) group.getChildAt(i);
            }
        }
        return null;
    }
}
