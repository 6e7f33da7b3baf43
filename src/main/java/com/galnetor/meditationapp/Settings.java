/*
 * A plain mutable holder for the four values that SettingFragment parses from its JSON file and
 * writes back. Its fields stay at false, false, 0 and null until their setters run.
 */
package com.galnetor.meditationapp;

public class Settings {
	private boolean introduction;
	private boolean wakeup;
	private int playCount;
	private String userEmail;
	
	public boolean isIntroduction() {
		return introduction;
	}
	public void setIntroduction(boolean introduction) {
		this.introduction = introduction;
	}
	public boolean isWakeup() {
		return wakeup;
	}
	public void setWakeup(boolean wakeup) {
		this.wakeup = wakeup;
	}
	public int getPlayCount() {
		return playCount;
	}
	public void setPlayCount(int playCount) {
		this.playCount = playCount;
	}
	public String getUserEmail() {
		return userEmail;
	}
	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}	
}
