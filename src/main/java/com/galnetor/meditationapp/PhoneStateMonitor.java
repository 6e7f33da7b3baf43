/*
 * Pauses and resumes the player held in MainActivity.mplayer around phone calls, reporting each
 * change to a delegate. MainActivity.wasPlayingBeforeCall links the two paths: set when a call
 * pauses playback, cleared on resume, so a return to idle restarts only audio this listener
 * paused. The delegate must be set before any call event that finds the player active.
 */
package com.galnetor.meditationapp;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

public class PhoneStateMonitor extends PhoneStateListener
{
	Context context;
	private PhoneStateMonitorDelegate phoneStateMonitorDelegate;

	public PhoneStateMonitor( Context context ) 
	{
		this.context = context;
	}
	
	@Override
	public void onCallStateChanged( int state, String incomingNumber ) 
	{
		super.onCallStateChanged( state, incomingNumber );
		switch ( state ) 
		{
			// STATE_RINGING -> STATE_OFFHOOK -> STATE_IDLE (normal off hook to idle)
			// STATE_RINGING -> STATE_IDLE (missed call)
			case TelephonyManager.CALL_STATE_IDLE:
				//Resume audio
				if ( MainActivity.mplayer != null && !MainActivity.mplayer.isPlaying() && MainActivity.wasPlayingBeforeCall ) 
				{
					// Cleared before restarting so a repeated idle event cannot start playback a
					// second time.
					MainActivity.wasPlayingBeforeCall = false;
					MainActivity.mplayer.start();
					phoneStateMonitorDelegate.ResumeAudioOnVoiceCall( PhoneStateMonitor.this );
				}
				break;
				
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Toast.makeText( context, "Call State is OFFHOOK", Toast.LENGTH_LONG).show();
				// An outgoing call (STATE_IDLE -> STATE_OFFHOOK) pauses the audio as a ringing one does
				
			case TelephonyManager.CALL_STATE_RINGING:
				//Pause audio
				if ( MainActivity.mplayer != null && MainActivity.mplayer.isPlaying() ) 
				{
					// Recorded only when the player was actually playing, so audio the user had
					// paused stays paused after the call.
					MainActivity.wasPlayingBeforeCall = true;
					MainActivity.mplayer.pause();
					phoneStateMonitorDelegate.PauseAudioOnVoiceCall( PhoneStateMonitor.this );
				}
				break;
		}
	}

	public PhoneStateMonitorDelegate getPhoneStateMonitorDelegate() {
		return phoneStateMonitorDelegate;
	}

	public void setPhoneStateMonitorDelegate(
			PhoneStateMonitorDelegate phoneStateMonitorDelegate) {
		this.phoneStateMonitorDelegate = phoneStateMonitorDelegate;
	}
	
}
