/*
 * Walks the launched activity's views and prints them as text. It prints the header in a banner,
 * then every visible, non-empty TextView under the page content in tree order, then one line
 * naming each tab and marking the one that has a background.
 */
package com.galnetor.meditationapp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (see README): brings up the FTP server stand-in, launches MainActivity under
 * Robolectric as a device would and prints what its screen shows; -Dstart.tab=store (or setting,
 * support) then taps that tab and prints it too. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final int[] TABS = {R.id.LinearLayout_Main_Tab_Listen, R.id.LinearLayout_Main_Tab_Settings,
            R.id.LinearLayout_Main_Tab_Store, R.id.LinearLayout_Main_Tab_Support};

    @Test
    public void start() throws Exception {
        AppHarness.startServer();
        try {
            MainActivity activity = AppHarness.launch();
            printScreen(activity);

            String tab = System.getProperty("start.tab");
            if (tab != null) {
                // The tab name picks the button id by resource name, so store taps btn_store; the
                // wait lets the tasks that tap queued finish before printing.
                AppHarness.tap(activity, activity.getResources().getIdentifier("btn_" + tab, "id", activity.getPackageName()));
                AppHarness.finishBackgroundTasks();
                printScreen(activity);
            }
        } finally {
            AppHarness.stopServer();
        }
    }

    private static void printScreen(MainActivity activity) {
        System.out.println("==== " + AppHarness.text(activity, R.id.textViewHeader) + " ====");
        print(activity.findViewById(R.id.linearLayoutPageContent));
        StringBuilder tabs = new StringBuilder("Tabs:");
        for (int tab : TABS) {
            // Reads each tab layout's second child as its label; a tab counts as selected when its
            // layout has any background set.
            tabs.append("  ").append(((TextView) ((ViewGroup) activity.findViewById(tab)).getChildAt(1)).getText());
            if (activity.findViewById(tab).getBackground() != null) {
                tabs.append(" (selected)");
            }
        }
        System.out.println(tabs);
    }

    private static void print(View view) {
        // A hidden view is skipped along with everything under it, even children that are visible
        // themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
