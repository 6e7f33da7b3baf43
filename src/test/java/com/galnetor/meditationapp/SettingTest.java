/*
 * Checks through Robolectric that the settings tab saves the Introduction and Wakeup switches and
 * the play count to the activity's settings JSON file, and shows them again later. Each test
 * starts from reset app state, with the activity launched and the settings tab opened. Helpers
 * read back the saved file, the drawable that a button's background was built from, and the play
 * count label after a run of taps.
 */
package com.galnetor.meditationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHarness.resetAppState();
        activity = AppHarness.launch();
        // Every test begins on the settings tab, so the taps in the tests act on its buttons.
        AppHarness.tap(activity, R.id.btn_setting);
    }

    private JSONObject savedSettings() throws Exception {
        // The file is read anew on each call, so an assertion sees what the last tap wrote.
        return AppHarness.readJson(new File(activity.getFilesDir(), MainActivity.settingsFilename));
    }

    private int background(int id) {
        // getCreatedFromResId is Robolectric's record of which drawable resource built the
        // background, which lets a test tell selected buttons from unselected ones.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private String tapCount(int id, int times) {
        for (int i = 0; i < times; i++) {
            AppHarness.tap(activity, id);
        }
        // Only the label after the last tap is returned, so the caller checks where the count ends
        // and not each step.
        return AppHarness.text(activity, R.id.textView_PlayCount);
    }

    @Test
    public void switchingOffIsSavedAndShownWhenTabOpensAgain() throws Exception {
        AppHarness.tap(activity, R.id.btn_Setting_Off);
        AppHarness.tap(activity, R.id.btn_settings_wakeup_off);
        assertFalse(savedSettings().getBoolean("Introduction"));
        assertFalse(savedSettings().getBoolean("Wakeup"));

        // Leaving for the listen tab and coming back means the backgrounds checked below come from
        // reopening the tab, not only from the taps just made.
        AppHarness.tap(activity, R.id.btn_listen);
        AppHarness.tap(activity, R.id.btn_setting);
        assertEquals(R.drawable.control_left_selected, background(R.id.btn_Setting_Off));
        assertEquals(R.drawable.control_right_unselected, background(R.id.btn_Setting_On));
        assertEquals(R.drawable.control_left_selected, background(R.id.btn_settings_wakeup_off));
        assertEquals(R.drawable.control_right_unselected, background(R.id.btn_settings_wakeup_on));
    }

    @Test
    public void playCountStopsAtFiveGoingUpAndAtOneGoingDown() throws Exception {
        // The count starts at its default of 1, so five taps would reach 6 without a cap; "5"
        // shows it stops there.
        assertEquals("5", tapCount(R.id.btn_PlayCount_right, 5));
        assertEquals(5, savedSettings().getInt("PlayCount"));
        // Five taps down from 5 would reach 0 without a floor; "1" shows it stops at one.
        assertEquals("1", tapCount(R.id.btn_PlayCount_Left, 5));
        assertEquals(1, savedSettings().getInt("PlayCount"));
    }
}
