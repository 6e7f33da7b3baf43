/*
 * Callbacks a PhoneStateMonitor makes after it pauses or resumes playback around a call.
 */
package com.galnetor.meditationapp;

public interface PhoneStateMonitorDelegate 
{	
	void PauseAudioOnVoiceCall( PhoneStateMonitor phoneStateMonitor );
	void ResumeAudioOnVoiceCall( PhoneStateMonitor phoneStateMonitor );
}
