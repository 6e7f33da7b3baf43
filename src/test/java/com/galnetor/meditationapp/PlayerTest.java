/*
 * Drives the player screen for the first shipped track, Body Scan, with fixed durations: intro 65
 * s, track 125 s, wakeup 30 s. Time advances only through the main looper, so playFor moves
 * playback forward. The tests read totalTime, the play button's drawable, MainActivity.mplayer and
 * trackNumber to follow the intro, track and wakeup in turn. They also cover pause and resume,
 * seeking, stop, a failed prepare, call-state changes and back presses.
 */
package com.galnetor.meditationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHarness.resetAppState();
        // The host has no decoder: each file's duration is given as a device would read it from the
        // file, found by where the asset starts in the app's package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        activity = AppHarness.launch();
        giveDuration(MainActivity.introTrackFilepath, 65000);
        giveDuration("tracks/Body Scan.mp3", 125000);
        giveDuration(MainActivity.wakeupTrackFilepath, 30000);
    }

    @After
    public void tearDown() {
        // Backing out stops any player still alive, as listenTabReopensPlayerAndBackStopsPlayback
        // shows.
        if (MainActivity.mplayer != null) {
            activity.onBackPressed();
        }
    }

    private DataSource dataSource(String asset) throws Exception {
        // Only the start offset is needed, so the descriptor is closed straight away.
        try (AssetFileDescriptor descriptor = activity.getAssets().openFd(asset)) {
            return DataSource.toDataSource("asset@" + descriptor.getStartOffset());
        }
    }

    private void giveDuration(String asset, int milliseconds) throws Exception {
        // The duration in milliseconds is what totalTime later shows as m:ss, for example 65000 as
        // 1:05.
        ShadowMediaPlayer.addMediaInfo(dataSource(asset), new ShadowMediaPlayer.MediaInfo(milliseconds, 0));
    }

    private void openBodyScan() {
        AppHarness.clickItem(AppHarness.listView(activity, R.id.listViewListen), 0);
    }

    private void play() {
        AppHarness.tap(activity, R.id.btn_ScreenPlay);
    }

    private void playFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String totalTime() {
        return AppHarness.text(activity, R.id.textView_Player_TotalTime);
    }

    private int playButton() {
        return shadowOf(activity.findViewById(R.id.btn_ScreenPlay).getBackground()).getCreatedFromResId();
    }

    @Test
    public void introTrackAndWakeupPlayInOrder() {
        openBodyScan();
        assertEquals("Now Playing", AppHarness.text(activity, R.id.textViewHeader));
        assertEquals("Body Scan", AppHarness.text(activity, R.id.textViewPlayerTrackLabel));
        play();
        // The intro comes first at 1:05; after 65 s the track's 125000 ms shows as 2:05, then the
        // wakeup's 30000 ms as 0:30.
        assertEquals("1:05", totalTime());
        playFor(65);
        assertEquals("2:05", totalTime());
        playFor(125);
        assertEquals("0:30", totalTime());
        playFor(30);
        // When the wakeup ends, the player is released and trackNumber goes back to 0 for the next
        // run.
        assertNull(MainActivity.mplayer);
        assertEquals(0, MainActivity.trackNumber);
    }

    @Test
    public void withIntroductionAndWakeupOffOnlyTheTrackPlays() {
        AppHarness.tap(activity, R.id.btn_setting);
        // The two off buttons turn off the intro and the wakeup, so playback starts at the track
        // and ends with it.
        AppHarness.tap(activity, R.id.btn_Setting_Off);
        AppHarness.tap(activity, R.id.btn_settings_wakeup_off);
        AppHarness.tap(activity, R.id.btn_listen);
        openBodyScan();
        play();
        assertEquals("2:05", totalTime());
        playFor(125);
        assertNull(MainActivity.mplayer);
    }

    @Test
    public void playPausesResumesSeeksAndStopRestartsList() {
        openBodyScan();
        play();
        assertTrue(MainActivity.mplayer.isPlaying());
        assertEquals(R.drawable.player_button_screen_pause, playButton());
        play();
        assertFalse(MainActivity.mplayer.isPlaying());
        assertEquals(R.drawable.player_button_screen_play, playButton());
        play();
        assertTrue(MainActivity.mplayer.isPlaying());

        SeekBar bar = (SeekBar) activity.findViewById(R.id.progressBarPlayer);
        // The bar counts seconds, so progress 30 seeks to 30000 ms. Calling onStopTrackingTouch
        // directly acts as the user releasing the thumb.
        bar.setProgress(30);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, MainActivity.mplayer.getCurrentPosition());
        assertEquals("0:30", AppHarness.text(activity, R.id.textView_Player_Time));

        // The next track is under way when Stop is pressed
        playFor(70);
        assertEquals(1, MainActivity.trackNumber);
        // Stop releases the player and resets the bar and time, so the next play starts over with
        // the intro.
        AppHarness.tap(activity, R.id.btn_ScreenStop);
        assertNull(MainActivity.mplayer);
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", AppHarness.text(activity, R.id.textView_Player_Time));
        play();
        assertEquals("1:05", totalTime());
    }

    @Test
    public void fileThatFailsToPrepareLeavesNoPlayerAndStopStaysSafe() throws Exception {
        // Preparing the intro throws, so play leaves no player; the Stop tap that follows must not
        // throw while mplayer is null.
        ShadowMediaPlayer.addException(dataSource(MainActivity.introTrackFilepath), new IOException("Prepare failed"));
        openBodyScan();
        play();
        assertNull(MainActivity.mplayer);
        AppHarness.tap(activity, R.id.btn_ScreenStop);
    }

    @Test
    public void ringingCallPausesAndIdleResumes() {
        openBodyScan();
        play();
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing pauses playback and the return to idle resumes it, with the button drawable
        // following each change.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        AppHarness.settle();
        assertFalse(MainActivity.mplayer.isPlaying());
        assertEquals(R.drawable.player_button_screen_play, playButton());

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        AppHarness.settle();
        assertTrue(MainActivity.mplayer.isPlaying());
        assertEquals(R.drawable.player_button_screen_pause, playButton());
    }

    @Test
    public void listenTabReopensPlayerAndBackStopsPlayback() {
        openBodyScan();
        play();
        // Tapping the listen tab during playback brings back the player screen rather than the
        // list.
        AppHarness.tap(activity, R.id.btn_listen);
        assertEquals("Body Scan", AppHarness.text(activity, R.id.textViewPlayerTrackLabel));

        activity.onBackPressed();
        AppHarness.settle();
        assertNull(MainActivity.mplayer);
        assertNull(activity.findViewById(R.id.btn_ScreenPlay));
        assertEquals("Listen", AppHarness.text(activity, R.id.textViewHeader));
    }

    @Test
    public void backDuringTheTrackLetsTheNextPlayBeginWithTheIntro() {
        openBodyScan();
        play();
        // After 65 s the intro is over, so back is pressed during the track. The next play must
        // begin again at the intro, 1:05, which shows trackNumber was reset.
        playFor(65);
        activity.onBackPressed();
        AppHarness.settle();
        openBodyScan();
        play();
        assertEquals("1:05", totalTime());
    }
}
