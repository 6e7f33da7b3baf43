/*
 * Gives the tests one way to run the app. It copies the stubs/ftp tree into a fresh temporary
 * folder, serves it through FtpServerStandIn with the app's own FTP user and password, and
 * launches MainActivity under Robolectric. It then waits on the main looper until the background
 * AsyncTasks and their results have run. Static fields hold the running server, its folder and the
 * activity controller, so startServer must come before writeServerFile and any reads of
 * serverFolder, and stopServer ends each test. The other helpers tap views, press dialog buttons
 * and read text, settling the looper afterwards.
 */
package com.galnetor.meditationapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.FtpServerStandIn;

/** Starts the app as a device would, with the FTP stand-in on a copy of stubs/ftp, and waits on it. */
final class AppHarness {
    static FtpServer server;
    static File serverFolder;
    static ActivityController<MainActivity> controller;

    private AppHarness() {
    }

    /** The app's shared state as a new process holds it; Robolectric keeps statics between tests. */
    static void resetAppState() {
        // Each field goes back to its declared initial value in MainActivity.
        MainActivity.mplayer = null;
        MainActivity.wasPlayingBeforeCall = false;
        MainActivity.currentTrack = null;
        MainActivity.trackNumber = 0;
        MainActivity.listenViewUpdateReq = true;
        MainActivity.isStoreListingUpdated = false;
        MainActivity.userEmail = null;
    }

    static void startServer() throws Exception {
        // A fresh folder per run lets tests write purchase files without changing stubs/ftp.
        serverFolder = Files.createTempDirectory("ftp").toFile();
        Path source = new File("stubs/ftp").toPath();
        // Files.walk lists a directory before its contents, so each folder is created before the
        // files inside it are copied. The first path is the source itself, which resolves to
        // serverFolder; REPLACE_EXISTING lets that existing, still empty folder be copied over.
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, serverFolder.toPath().resolve(source.relativize(path).toString()),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        server = FtpServerStandIn.start(serverFolder, MainActivity.ftpUsername, MainActivity.ftpPassword);
    }

    static void stopServer() {
        // A second call does nothing, since server is cleared after the first stop.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    static void writeServerFile(String path, String text) throws IOException {
        Files.write(new File(serverFolder, path).toPath(), text.getBytes("UTF-8"));
    }

    static JSONObject readJson(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    /** Launches the app and waits for what its start fetches. */
    static MainActivity launch() throws InterruptedException {
        // setup() drives the activity through create, start and resume; the wait afterwards covers
        // the background tasks that start queued.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        finishBackgroundTasks();
        return controller.get();
    }

    /** Runs what the main thread has queued, through the slide animations. */
    static void settle() {
        // Idling for one second of looper time also runs delayed posts, such as animation frames,
        // that a plain idle() would leave waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Lets background tasks run until the condition holds on the main thread. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds of real time. Each round first runs the main
        // looper, so results posted from background threads have reached the UI before the
        // condition is checked.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                settle();
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the AsyncTasks queued so far, which run one after another, and their results. */
    static void finishBackgroundTasks() throws InterruptedException {
        final AtomicBoolean done = new AtomicBoolean();
        // execute() uses the serial executor, so this empty task runs only after every task queued
        // before it. Its onPostExecute is posted to the main looper behind their results, and
        // waitUntil runs that looper until the flag is set.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                done.set(true);
            }
        }.execute();
        waitUntil(done::get);
    }

    /** Whether the app still holds the file open: a link in /proc/self/fd names it. */
    static boolean isOpen(File file) throws IOException {
        String path = file.getCanonicalPath();
        try (Stream<Path> links = Files.list(Paths.get("/proc/self/fd"))) {
            return links.anyMatch(link -> {
                try {
                    return Files.readSymbolicLink(link).toString().startsWith(path);
                } catch (IOException e) {
                    return false;
                }
            });
        }
    }

    static void tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        settle();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static ListView listView(MainActivity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    static List<String> labels(ListView listView, int textId) {
        List<String> labels = new ArrayList<String>();
        // Reads only the rows the list view has laid out as children, not every adapter item.
        for (int i = 0; i < listView.getChildCount(); i++) {
            labels.add(((TextView) listView.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return labels;
    }

    static void clickItem(ListView listView, int position) {
        // Passes the position as the id too, which matches ListViewAdapter's ids.
        listView.performItemClick(listView.getChildAt(position), position, position);
        settle();
    }
}
