/*
 * Covers buying the first store item. setUp launches the app against a fresh server copy, opens
 * the store tab, waits for its list and opens the first item's detail screen. buyWithAccount taps
 * Buy, returns an account name in the result as the account chooser would, waits for the purchase
 * and returns the latest alert dialog. One test checks the user file on both server and device and
 * then the track download; the other stops the server first and expects the failure message.
 */
package com.galnetor.meditationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import java.io.File;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BuyTest {
    private static final String ACCOUNT = "buyer@mail.example";
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHarness.resetAppState();
        AppHarness.startServer();
        activity = AppHarness.launch();
        AppHarness.tap(activity, R.id.btn_store);
        AppHarness.finishBackgroundTasks();
        AppHarness.clickItem(AppHarness.listView(activity, R.id.listViewStore), 0);
    }

    @After
    public void tearDown() {
        AppHarness.stopServer();
    }

    /** Taps Buy and answers the account chooser as the device would, with the chosen account. */
    private AlertDialog buyWithAccount() throws Exception {
        AppHarness.tap(activity, R.id.btn_StoreDetail_Buy);
        // The Buy tap is expected to start an activity for a result; the test answers it with
        // RESULT_OK and the account name.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        AppHarness.finishBackgroundTasks();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void buyAddsItemOnceForChosenAccountAndDownloadsTrack() throws Exception {
        AlertDialog dialog = buyWithAccount();
        assertEquals("Purchase Complete", shadowOf(dialog).getMessage().toString());

        // The same check runs on the server's users file and on the device's copy, both named
        // after the account. Each must list exactly one purchase, the item with store_id 1, so a
        // buy never adds the item twice.
        for (File file : new File[] {new File(AppHarness.serverFolder, "users/" + ACCOUNT + ".json"),
                new File(activity.getFilesDir(), ACCOUNT + ".json")}) {
            JSONArray bought = AppHarness.readJson(file).getJSONArray("BuyList");
            assertEquals(1, bought.length());
            assertEquals(1, bought.getJSONObject(0).getInt("store_id"));
        }

        // The positive button of the completion dialog starts the track download.
        AppHarness.press(dialog, DialogInterface.BUTTON_POSITIVE);
        AppHarness.finishBackgroundTasks();
        File track = new File(activity.getFilesDir(), "ocean_calm.mp3");
        // Equal lengths show the whole file arrived, and isOpen returning false shows the download
        // closed it.
        assertEquals(new File(AppHarness.serverFolder, "tracks/ocean_calm.mp3").length(), track.length());
        assertFalse(AppHarness.isOpen(track));
        assertEquals("Purchased", AppHarness.text(activity, R.id.btn_StoreDetail_Buy));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textView_StoreDetail_Price).getVisibility());
    }

    @Test
    public void buyWithServerDownFails() throws Exception {
        AppHarness.stopServer();
        assertEquals("Purchase Failed!", shadowOf(buyWithAccount()).getMessage().toString());
    }
}
