/*
 * Checks a fresh launch. The Listen tab is selected, its list holds the two shipped tracks in
 * order, and a settings file already holds Introduction and Wakeup on with a play count of 1.
 * State is reset before the test, so no values are left over from earlier runs.
 */
package com.galnetor.meditationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        AppHarness.resetAppState();
    }

    @Test
    public void startOpensListenTabWithShippedTracksAndDefaultSettings() throws Exception {
        MainActivity activity = AppHarness.launch();

        assertEquals("Listen", AppHarness.text(activity, R.id.textViewHeader));
        assertEquals(R.drawable.main_tabs_selected, Shadows.shadowOf(
                activity.findViewById(R.id.LinearLayout_Main_Tab_Listen).getBackground()).getCreatedFromResId());
        assertEquals(Arrays.asList("Body Scan", "Breathing Space"),
                AppHarness.labels(AppHarness.listView(activity, R.id.listViewListen), R.id.textViewCellListen));

        // No settings button is tapped first, so the file must already exist right after launch.
        JSONObject settings = AppHarness.readJson(new File(activity.getFilesDir(), MainActivity.settingsFilename));
        assertTrue(settings.getBoolean("Introduction"));
        assertTrue(settings.getBoolean("Wakeup"));
        assertEquals(1, settings.getInt("PlayCount"));
    }
}
