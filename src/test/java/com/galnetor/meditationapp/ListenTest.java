/*
 * Covers the listen tab for a user who bought one track. setUp names the user, writes that user's
 * purchase list on the server with one item, forest_walk.mp3, and launches the app. The list then
 * shows two shipped tracks followed by the bought one at position PURCHASED. The tests tap that
 * row and check the download dialog, the file on the device, the cell background and whether the
 * player screen is visible. Some of them do this while the activity is stopped or recreated in the
 * middle of a task.
 */
package com.galnetor.meditationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ListenTest {
    /**
     * Row index of the bought track, after the two shipped tracks.
     */
    private static final int PURCHASED = 2;
    private MainActivity activity;
    private File track;

    @Before
    public void setUp() throws Exception {
        AppHarness.resetAppState();
        AppHarness.startServer();
        MainActivity.userEmail = "listener@mail.example";
        // Written before launch, so the app's start already finds this purchase on the server.
        AppHarness.writeServerFile("users/listener@mail.example.json", "{\"username\": \"listener@mail.example\", \"BuyList\": "
                + "[{\"store_id\": 2, \"title\": \"Forest Walk\", \"description\": \"\", \"filename\": \"forest_walk.mp3\", \"price\": 0.99}]}");
        activity = AppHarness.launch();
        track = new File(activity.getFilesDir(), "forest_walk.mp3");
    }

    @After
    public void tearDown() {
        AppHarness.stopServer();
    }

    private ListView list() {
        return AppHarness.listView(activity, R.id.listViewListen);
    }

    private boolean playerShows() {
        Fragment player = activity.getFragmentManager().findFragmentByTag("PlayerFragment");
        return player != null && player.isVisible();
    }

    /**
     * Mirrors the system sending the app to the background: pause, stop, then save instance state.
     * After that last step, fragment transactions can no longer be committed normally.
     */
    private void leaveApp() {
        AppHarness.controller.pause().stop().saveInstanceState(new Bundle());
    }

    private void comeBack() {
        AppHarness.controller.restart().resume();
        AppHarness.settle();
    }

    /**
     * Resource id of the drawable behind the bought row's cell background, which the tests compare
     * with main_cell_bg_inactive.
     */
    private int cellBackground() {
        return shadowOf(list().getChildAt(PURCHASED).findViewById(R.id.frameLayoutCellListen).getBackground())
                .getCreatedFromResId();
    }

    @Test
    public void purchasedTracksFollowShippedOnesWithDownloadMark() {
        // The first dialog shown during launch is the loading one.
        assertTrue(shadowOf(ShadowDialog.getShownDialogs().get(0)).getTitle().toString().contains("Loading"));
        assertEquals(Arrays.asList("Body Scan", "Breathing Space", "Forest Walk"),
                AppHarness.labels(list(), R.id.textViewCellListen));
        assertEquals(View.GONE, list().getChildAt(0).findViewById(R.id.textView_Download).getVisibility());
        assertEquals(View.VISIBLE, list().getChildAt(PURCHASED).findViewById(R.id.textView_Download).getVisibility());
    }

    @Test
    public void tappingTrackToDownloadFetchesItAndOpensPlayer() throws Exception {
        AppHarness.clickItem(list(), PURCHASED);
        ProgressDialog download = (ProgressDialog) ShadowDialog.getLatestDialog();
        AppHarness.finishBackgroundTasks();

        // The dialog counts in whole kibibytes by integer division, so a 10,500-byte file gives a
        // max of 10. Progress equal to max means the download ran to the end.
        assertEquals(new File(AppHarness.serverFolder, "tracks/forest_walk.mp3").length() / 1024, download.getMax());
        assertEquals(download.getMax(), download.getProgress());
        assertEquals(new File(AppHarness.serverFolder, "tracks/forest_walk.mp3").length(), track.length());
        assertFalse(AppHarness.isOpen(track));
        assertTrue(playerShows());
        assertEquals("Forest Walk", AppHarness.text(activity, R.id.textViewPlayerTrackLabel));
    }

    @Test
    public void downloadEndingWhileAppIsAwayOpensPlayerOnReturn() throws Exception {
        AppHarness.clickItem(list(), PURCHASED);
        // Leaving before the download ends means its result arrives while the activity is stopped;
        // the player must still show once the app resumes.
        leaveApp();
        AppHarness.finishBackgroundTasks();
        comeBack();
        assertTrue(playerShows());
    }

    @Test
    public void purchasesArrivingWhileAwayShowOnReturnAndAfterTheScreenTurns() throws Exception {
        // The paused executor holds every AsyncTask until runAll, so the tasks finish at a chosen
        // moment, here while the app is away.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Removing the device's user file leaves the server as the only place the purchase can
        // come from.
        activity.deleteFile(MainActivity.userEmail + ".json");
        AppHarness.tap(activity, R.id.btn_listen);
        leaveApp();
        background.runAll();
        AppHarness.settle();
        comeBack();
        assertEquals(Arrays.asList("Body Scan", "Breathing Space", "Forest Walk"),
                AppHarness.labels(list(), R.id.textViewCellListen));

        // The turned screen fetches them again
        activity.deleteFile(MainActivity.userEmail + ".json");
        AppHarness.tap(activity, R.id.btn_listen);
        // recreate() replaces the activity, so the list is read from controller.get(), the new
        // instance, rather than from the old activity field.
        AppHarness.controller.recreate();
        background.runAll();
        AppHarness.settle();
        assertEquals(3, AppHarness.listView(AppHarness.controller.get(), R.id.listViewListen).getChildCount());
    }

    @Test
    public void cancelStopsDownloadDeletesPartialFileAndUnselectsCell() throws Exception {
        AppHarness.clickItem(list(), PURCHASED);
        ProgressDialog download = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Waiting for some progress makes sure the partial file exists before the cancel.
        AppHarness.waitUntil(() -> download.getProgress() > 0);
        assertTrue(track.exists());

        // The negative button of the download dialog cancels it.
        AppHarness.press(download, DialogInterface.BUTTON_NEGATIVE);
        AppHarness.finishBackgroundTasks();
        assertFalse(track.exists());
        assertFalse(AppHarness.isOpen(track));
        assertEquals(R.drawable.main_cell_bg_inactive, cellBackground());
        assertFalse(playerShows());
    }

    @Test
    public void withoutNetworkTheCellIsUnselectedAndErrorShows() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network MainActivity.isConnected returns false, so the tap takes the
        // error path.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppHarness.clickItem(list(), PURCHASED);
        assertEquals("Download error!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(R.drawable.main_cell_bg_inactive, cellBackground());
        assertFalse(playerShows());
    }

    @Test
    public void trackAlreadyOnDeviceOpensPlayerAtOnce() throws Exception {
        // One byte is enough: once a file of that name exists, the row opens the player without a
        // download.
        Files.write(track.toPath(), new byte[] {1});
        AppHarness.clickItem(list(), PURCHASED);
        assertTrue(playerShows());
        assertEquals("Forest Walk", AppHarness.text(activity, R.id.textViewPlayerTrackLabel));
    }
}
