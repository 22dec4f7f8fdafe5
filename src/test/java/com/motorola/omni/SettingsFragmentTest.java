/*
 * Drives the phone's settings screens through MainActivity and checks what they show and store.
 * Every test opens settings from row 6 of the drawer. It then taps into the rows of the settings
 * list, and each click is followed by ProgramStart.settle so the screens update before anything is
 * read. The first test also reads the goals from Utils and the queued service starts. This
 * confirms a custom steps goal is saved and a goals sync request goes to WatchSyncService. Screens
 * are closed after each test, and PhoneRows is reset before each one.
 */
package com.motorola.omni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ProgramStart.closeAll();
    }

    @Before
    public void setUp() {
        PhoneRows.reset();
    }

    /**
     * Gathers every text under the view in tree order, in ProgramStart.collectTexts' format, which
     * the assertions compare as newline-separated lines.
     */
    private static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        ProgramStart.collectTexts(view, texts);
        return texts.toString();
    }

    private static void tapRow(MainActivity main, int id, int position) {
        ListView list = (ListView) main.findViewById(id);
        // getChildAt indexes the laid-out children, so position must be a row that is on screen.
        // The adapter supplies the matching item id.
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        ProgramStart.settle();
    }

    @Test
    public void customStepsGoalIsStoredAndSyncedToTheWatch() {
        MainActivity main = PhoneRows.startPhone(context);
        // Drains the start requests the app queued on opening, so the later search finds only
        // requests caused by saving the goal.
        while (shadowOf(context).getNextStartedService() != null) { // the start's own requests
        }
        // Drawer row 6 is Settings. The assertion pins the settings list's order, which the later
        // row indexes 1, 4 and 5 rely on.
        tapRow(main, R.id.drawer_list, 6);
        assertEquals("My profile\nGoals\nWorkout options\nData sharing\nGeneral\nAbout\n",
                texts(main.findViewById(R.id.container)));
        tapRow(main, R.id.settings_list, 1);
        main.findViewById(R.id.goal_type_layout).performClick(); // Daily steps goal
        ProgramStart.settle();
        main.findViewById(R.id.radio_button_custom).performClick();
        ((EditText) main.findViewById(R.id.edittext_custom_value)).setText("12000");
        main.findViewById(R.id.textview_save).performClick();
        ProgramStart.settle();

        // The saved goal is shown with digit grouping: 12000 becomes "12,000".
        assertTrue(texts(main.getWindow().getDecorView()).contains("Daily steps goal\nCustom: 12,000 steps\n"));
        Bundle goals = Utils.getWellnessGoals(context);
        assertEquals(12000, goals.getInt("com.motorola.omni.common.Key.Steps"));
        assertEquals(300, goals.getInt("com.motorola.omni.common.Key.Calories")); // scaled with the steps
        Intent sync;
        do {
            sync = shadowOf(context).getNextStartedService();
        } while (!"com.motorola.omni.WatchSyncService.Action.DataSyncStatusRequest".equals(sync.getAction()));
        assertEquals("goals", sync.getBundleExtra("com.motorola.omni.WatchSyncService.Extra.SyncStatusRequests")
                .getString("data.id"));

        // back on the list, the General options open too
        main.onBackPressed();
        ProgramStart.settle();
        tapRow(main, R.id.settings_list, 4);
        assertTrue(texts(main.findViewById(R.id.general_settings_toolbar)).startsWith("General\n"));
    }

    @Test
    public void customGoalTooLargeForANumberCannotBeSavedButSmartCan() {
        MainActivity main = PhoneRows.startPhone(context);
        tapRow(main, R.id.drawer_list, 6);
        tapRow(main, R.id.settings_list, 1);
        main.findViewById(R.id.goal_type_layout).performClick(); // Daily steps goal
        ProgramStart.settle();
        main.findViewById(R.id.radio_button_custom).performClick();
        ((EditText) main.findViewById(R.id.edittext_custom_value)).setText("99999999999");
        assertFalse(main.findViewById(R.id.textview_save).isEnabled());

        // Choosing the smart goal makes the custom value irrelevant, so save is enabled again.
        main.findViewById(R.id.radio_button_smart).performClick();
        assertTrue(main.findViewById(R.id.textview_save).isEnabled());
    }

    @Test
    public void aboutShowsTheOpenSourceNotice() throws Exception {
        MainActivity main = PhoneRows.startPhone(context);
        tapRow(main, R.id.drawer_list, 6);
        tapRow(main, R.id.settings_list, 5); // About
        main.findViewById(R.id.os_info).performClick();
        ProgramStart.settle();

        // The notice opens in a dialog. Its WebView's last loaded URL tells which asset was shown.
        WebView notice = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.license_view);
        String url = shadowOf(notice).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///android_asset/"));
        // Stripping the asset URL prefix leaves the path the asset manager opens.
        try (InputStream in = context.getAssets().open(url.substring("file:///android_asset/".length()))) {
            // With \A as delimiter, the first token is the whole stream.
            String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(html.contains("protobuf-java): BSD 3-Clause License"));
        }
    }
}
