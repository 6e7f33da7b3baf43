/*
 * Hosts MainFragment and routes tab taps, back presses, purchase requests and call-state changes
 * to the fragments it finds by their tags. Its public static fields are process-wide state that
 * the player, listen and store screens read and write, so they outlive any one activity instance.
 * onCreate also registers a PhoneStateMonitor for call-state events. Its callbacks come back
 * through PauseAudioOnVoiceCall and ResumeAudioOnVoiceCall, which touch the player only while that
 * screen is visible.
 */
package com.galnetor.meditationapp;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;

public class MainActivity extends Activity implements BuyItemDelegate, PhoneStateMonitorDelegate {

    //audio shared by the player screens
    public static MediaPlayer mplayer;
    public static boolean wasPlayingBeforeCall = false;
    public static StoreListing currentTrack;
    public static int trackNumber = 0;

    //state of the listen and store views
    public static boolean listenViewUpdateReq = true;
    public static boolean isStoreListingUpdated = false;

    //user and local files
    public static String userEmail;
    public static String settingsFilename = "settings.json";
    public static String introTrackFilepath = "tracksintro/intro.mp3";
    public static String wakeupTrackFilepath = "tracksintro/wakeup.mp3";

    //FTP server of the store, purchases and tracks
    public static String ftpHostname = "localhost";
    public static String ftpUsername = "meditationapp";
    public static String ftpPassword = "meditationapp";
    public static String remoteTrackFolderPath = "/tracks";
    public static String remoteUsersFolderPath = "/users";
    public static String remoteStoreListingPath = "/store";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // On recreation the fragment manager restores MainFragment itself, so adding it again
        // would leave a second copy under the same tag.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new MainFragment(), "MainFragment")
                    .commit();
        }

        //pause and resume playback around voice calls
        PhoneStateMonitor phoneStateMonitor = new PhoneStateMonitor(this);
        phoneStateMonitor.setPhoneStateMonitorDelegate(this);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Registering with LISTEN_CALL_STATE is what makes the monitor receive call-state changes.
        telephonyManager.listen(phoneStateMonitor, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * True only when an active network exists and reports itself connected; a null NetworkInfo, as
     * when no network is up, gives false.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Relies on the tag given in onCreate; returns null if no fragment carries it.
     */
    private MainFragment getMainFragment() {
        return (MainFragment) getFragmentManager().findFragmentByTag("MainFragment");
    }

    //Tab buttons, through android:onClick in fragment_main
    public void tap_listen(View view) {
        getMainFragment().tap_listen(view);
    }

    public void tap_setting(View view) {
        getMainFragment().tap_setting(view);
    }

    public void tap_store(View view) {
        getMainFragment().tap_store(view);
    }

    public void tap_support(View view) {
        getMainFragment().tap_support(view);
    }

    @Override
    public void onBackPressed() {
        // MainFragment sees the back press first, before any back stack entry is popped.
        getMainFragment().onBackPressed();
        // Pop the fragment back stack as the framework's own does, then leave the app
        if (!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    /**
     * Does nothing when no StoreDetailFragment is in the fragment manager under its tag.
     */
    @Override
    public void BuyItem(StoreListing item) {
        Fragment fragment = getFragmentManager().findFragmentByTag("StoreDetailFragment");
        if (fragment instanceof StoreDetailFragment) {
            ((StoreDetailFragment) fragment).buyUpdateFTP(item.getItemId());
        }
    }

    @Override
    public void PauseAudioOnVoiceCall(PhoneStateMonitor phoneStateMonitor) {
        Fragment fragment = getFragmentManager().findFragmentByTag("PlayerFragment");
        // The visibility check keeps a call from acting on a player screen that is in the manager
        // but not on screen.
        if (fragment instanceof PlayerFragment && fragment.isVisible()) {
            ((PlayerFragment) fragment).updateGuiPause();
        }
    }

    @Override
    public void ResumeAudioOnVoiceCall(PhoneStateMonitor phoneStateMonitor) {
        Fragment fragment = getFragmentManager().findFragmentByTag("PlayerFragment");
        if (fragment instanceof PlayerFragment && fragment.isVisible()) {
            ((PlayerFragment) fragment).updateGuiPlay();
        }
    }
}
