/*
 * Forwards calls from the Unity side to the running UnityPlayerActivity. The activity is captured
 * once when the object is built, and every method delegates to it or reads its fields.
 */
package com.example.player;

import com.unity3d.player.UnityPlayer;

public class Bridge {

	UnityPlayerActivity act;

	public Bridge() {
		// The cast needs the current Unity activity to be this package's UnityPlayerActivity; any
		// other activity type throws ClassCastException here.
		act = (UnityPlayerActivity) UnityPlayer.currentActivity;
	}

	public void initializeFingerprints(String input) {
		act.initializeFingerprints(input);
	}
	public int getLevel() {
		return act.getLevel();
	}
	
	public void setLevel(int level) {
		act.setLevel(level);
	}
	public float[] getRecord(){
		float[] rec = new float[2];
		rec[0] = act.record_x;
		rec[1] = act.record_y;
		return rec;
	}
	
	public float[] getAcceleration(){
		return act.acceleration;
	}
	
	public int getWifiManager() {
		return act.getWifiManager();		//Achtung Integer!
	}
	
	public void recordFingerprint(float x, float y) {
		act.recordFingerprint(x,y);
	}
	
	public void findPosition() {
		act.findPosition();
	}
	public String getLastFingerprint(){
		// Reads the most recently appended fingerprint; on an empty list size()-1 is -1 and get
		// throws IndexOutOfBoundsException.
		return act.fingerprints.get(act.fingerprints.size()-1).toString();
	}
	public void trackMovement(boolean track){
		act.trackMovement(track);
	}
}
