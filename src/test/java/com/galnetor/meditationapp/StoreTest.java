/*
 * Drives the store tab against a local server that each test starts and stops. The tests check the
 * served listing and prices, the device copy of the listing used when the server has none, an
 * item's detail view, and the Purchased state for an item in the user's server file. openStore
 * launches the activity at most once per test, taps the store tab and waits for background work
 * before it reads the list. The rows seen are therefore the ones the fetch filled.
 */
package com.galnetor.meditationapp;

import static org.junit.Assert.assertEquals;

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

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHarness.resetAppState();
        // Each test gets a fresh server, and tearDown stops it even when an assertion fails.
        AppHarness.startServer();
    }

    @After
    public void tearDown() {
        AppHarness.stopServer();
    }

    private ListView openStore() throws Exception {
        // Reusing the activity lets a test leave the store tab and come back to it in the same
        // activity.
        if (activity == null) {
            activity = AppHarness.launch();
        }
        AppHarness.tap(activity, R.id.btn_store);
        // Without this wait, the list could be read before the listing has arrived.
        AppHarness.finishBackgroundTasks();
        return AppHarness.listView(activity, R.id.listViewStore);
    }

    @Test
    public void storeListsServedItemsWithPrices() throws Exception {
        ListView store = openStore();
        assertEquals(Arrays.asList("Ocean Calm", "Forest Walk", "Night Rest"),
                AppHarness.labels(store, R.id.textView_Store_Cell_Heading));
        assertEquals(Arrays.asList("$1.99", "$0.99", "$2.99"),
                AppHarness.labels(store, R.id.textView_Store_Cell_Price));

        // Later visits read the copy saved on the device
        AppHarness.stopServer();
        AppHarness.tap(activity, R.id.btn_listen);
        // The server is stopped by now, so these three headings can only come from the copy kept
        // on the device.
        assertEquals(Arrays.asList("Ocean Calm", "Forest Walk", "Night Rest"),
                AppHarness.labels(openStore(), R.id.textView_Store_Cell_Heading));
    }

    @Test
    public void listingMissingOnServerKeepsDeviceCopyAndNextVisitFetchesAgain() throws Exception {
        openStore();
        File listing = new File(AppHarness.serverFolder, "store/StoreListing.json");
        String served = new String(Files.readAllBytes(listing.toPath()), "UTF-8");
        // The listing is deleted from the server folder, so the next fetch finds nothing there.
        listing.delete();
        // The app starts anew
        AppHarness.resetAppState();
        // Clearing the field makes openStore launch a new activity. The test expects three rows
        // after this reset, so the device copy must outlive resetAppState.
        activity = null;
        assertEquals(3, openStore().getChildCount());

        // An edited listing is put back on the server to show that the next visit fetches again
        // rather than always using the device copy.
        AppHarness.writeServerFile("store/StoreListing.json", served.replace("Night Rest", "Deep Rest"));
        AppHarness.tap(activity, R.id.btn_listen);
        assertEquals(Arrays.asList("Ocean Calm", "Forest Walk", "Deep Rest"),
                AppHarness.labels(openStore(), R.id.textView_Store_Cell_Heading));
    }

    @Test
    public void detailShowsVersionSizePriceAndBuy() throws Exception {
        AppHarness.clickItem(openStore(), 0);
        assertEquals("Ocean Calm", AppHarness.text(activity, R.id.textView_StoreDetailHeading));
        // The expected text has two spaces on each side of the bar and must match exactly.
        assertEquals("Version 2  |  3.5 MB", AppHarness.text(activity, R.id.textView_StoreDetail_VersionInfo));
        assertEquals("$1.99", AppHarness.text(activity, R.id.textView_StoreDetail_Price));
        assertEquals("Buy", AppHarness.text(activity, R.id.btn_StoreDetail_Buy));

        // Going back from the detail must return to the store list with all three rows.
        activity.onBackPressed();
        AppHarness.settle();
        assertEquals(3, AppHarness.listView(activity, R.id.listViewStore).getChildCount());
    }

    @Test
    public void itemInUsersFileShowsPurchased() throws Exception {
        // The email picks the server file users/<email>.json, whose BuyList marks items as bought.
        MainActivity.userEmail = "owner@mail.example";
        AppHarness.writeServerFile("users/owner@mail.example.json", "{\"username\": \"owner@mail.example\", \"BuyList\": "
                + "[{\"store_id\": 3, \"title\": \"Night Rest\", \"description\": \"\", \"filename\": \"night_rest.mp3\", \"price\": 2.99}]}");
        // Index 2 is Night Rest, the item in the BuyList written above.
        AppHarness.clickItem(openStore(), 2);
        assertEquals("Purchased", AppHarness.text(activity, R.id.btn_StoreDetail_Buy));
        // For a bought item the price is hidden, not removed, so its view still exists.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textView_StoreDetail_Price).getVisibility());
    }
}
