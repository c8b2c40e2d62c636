/*
 * Unity activity that builds and queries a Wi-Fi fingerprint database and counts steps from the
 * linear accelerometer. recordFingerprint and findPosition only set a flag and start a scan.
 * WifiReceiver then handles the scan results: it either merges them into the fingerprint at the
 * rounded position and current level, or asks DistanceReasoner for the closest stored fingerprint.
 * Results go back to Unity through UnitySendMessage. The sensor listener is registered in
 * onResume; onStop unregisters it and writes the acceleration, step and fingerprint logs to
 * external storage.
 */
package com.example.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;

import com.example.positioning.DistanceReasoner;
import com.example.positioning.Fingerprint;
import com.example.positioning.Measurement;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class UnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity {

	WifiReceiver wifiRec;
	WifiManager wifiManager;
	
	SensorManager man;
	/**
	 * Shared by Bridge, initializeFingerprints, WifiReceiver and writeFingerprints; entries are
	 * appended and merged, never removed.
	 */
	public volatile ArrayList<Fingerprint> fingerprints;
	public volatile HashSet<String> accesspoints;
	
	boolean record;
	boolean positioning;
	DistanceReasoner distanceReasoner;
	
	/**
	 * Rounded coordinates set by recordFingerprint and read when the scan result arrives, and by
	 * Bridge.getRecord.
	 */
	int record_x;
	int record_y;
	public int level;
	float heading = 0.0f;
	float[] acceleration = new float[3];
	
	
	
	float previousZ;
	float currentZ;
	/**
	 * Kept as a float because it is stored in acc next to the z values.
	 */
	float numSteps;
	
	static final float THRESHOLD = 1.0f;    // the threshold we will max and min acceleration to get valid step
	
	
	boolean trackMovement = false;

	boolean cycle = false;    // this is to mark a get up/down cycle of a step
 
	/**
	 * Entries come in pairs of step count then z, which writeAcceleration relies on when it
	 * formats even and odd indices differently.
	 */
	public ArrayList<Float> acc;    //this is for checking a list a z's stored data
	public ArrayList<Step> steps;
	
	public Fingerprint position;
	
	
	
	/**
	 * Snapshot taken when a step is counted: the running count, the z before the crossing and the
	 * z that triggered it.
	 */
	class Step {
		private int steps;
		private float lastY;
		private float actY;
		
		public Step(int steps, float last, float act){
			this.steps = steps;
			this.lastY = last;
			this.actY = act;
		}
		
		public String toString (){
			String s = "Steps: "+steps+"; "+lastY+" , "+actY;
			
			return s;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UnityPlayer.UnitySendMessage("PluginObject", "SetLeftText","My Left Text");
		UnityPlayer.UnitySendMessage("PluginObject", "SetRightText","My Right Text");
		
		steps = new ArrayList<Step>();
		acc = new ArrayList<Float>();
		accesspoints = new HashSet<String>();
		fingerprints = new ArrayList<Fingerprint>();
		level = 0;
		wifiRec = new WifiReceiver();
		// The receiver lives from onCreate to onDestroy, so scan results are still handled between
		// onStop and onResume, while the sensor listener is tied to onResume and onStop.
		registerReceiver(wifiRec, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		man = (SensorManager) getSystemService(SENSOR_SERVICE);
		record = false;
		positioning = false;
		distanceReasoner = new DistanceReasoner();
	}

	protected void initializeFingerprints(String input) {
		// Format is "fingerprint: x,y,level,heading" followed by "measure: mac, rssi" blocks. Text
		// before the first marker is skipped, and an RSSI of "-60.7" is truncated to -60.
		String[] fingerprints = input.split("fingerprint: ");
		for(int i=1;i<fingerprints.length;i++){
			String measures[] = fingerprints[i].split("measure: ");
			String location[] = measures[0].split(",");
			// The location part is "x,y,level,heading", for example "3,4,1,90.0", which gives
			// Fingerprint(3, 4, 1, 90.0); the three integers must parse with Integer.parseInt.
			Fingerprint f = new Fingerprint(Integer.parseInt(location[0]),Integer.parseInt(location[1]),Integer.parseInt(location[2]),Float.parseFloat(location[3]),new ArrayList<Measurement>());
			for(int j=1;j<measures.length;j++){
				// Mac and rssi must be separated by a comma plus one space; any other separator
				// leaves m with one element and m[1] throws.
				String m[] = measures[j].split(", ");
				f.measures.add(new Measurement(m[0],(int)Float.parseFloat(m[1])));
			}
			// Appends to the existing list, so loading the same input twice stores each
			// fingerprint twice.
			this.fingerprints.add(f);
		}
	}
	
	protected void trackMovement(boolean track){
		trackMovement = track;
	}
	
	protected void updateOrientation(float f) {
		heading = f;
	}

	protected void updateAcceleration(float x, float y, float z) {
		acceleration[0] = x;
		acceleration[1] = y;
		acceleration[2] = z;
	}


	@Override
	protected void onDestroy() {
		unregisterReceiver(wifiRec);
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		// Sensor updates stop before the logs are written; both files are overwritten on every
		// stop.
		man.unregisterListener(listener);
		writeAcceleration();
		writeFingerprints();
		super.onStop();
	}
	@Override
	protected void onResume() {
		super.onResume();
		man.registerListener(listener, man.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_FASTEST);
		man.registerListener(listener, man.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
		man.registerListener(listener, man.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_FASTEST);
		man.registerListener(listener, man.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
	}
	
		
	
	private final SensorEventListener listener = new SensorEventListener(){
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
				//intentional empty method body			
		}
		
		@Override
		public void onSensorChanged(SensorEvent event) {
		
			switch(event.sensor.getType()) {
				case Sensor.TYPE_ORIENTATION:
					updateOrientation(event.values[0]);
					break;
				case Sensor.TYPE_ACCELEROMETER:
					updateAcceleration(event.values[0], event.values[1], event.values[2]);
					break;
				case Sensor.TYPE_LINEAR_ACCELERATION :
					// While tracking is off, numSteps and cycle keep their values, so counting
					// resumes from the previous total.
					if(trackMovement){
					
					// Get a local copy of the sensor values
					float x = event.values[0];
					float y = event.values[1];
					float z = event.values[2];
					
					// Truncation moves toward zero: -1.27 becomes -1.2, while -1.04 becomes -1.0,
					// which does not pass the -THRESHOLD test.
					float currentX = ((int)( x * 10) )/10f;         // only save one decimal place for accuracy
					float currentY = ((int)( y * 10) )/10f;
					
					currentZ = ((int)( z * 10) )/10f;
					
					
					
					// Hysteresis: a step counts when z drops below -1.0 outside a cycle, and the
					// cycle resets only once z rises above +1.0. For the sequence -1.2, -0.5,
					// -1.3, 1.1, -1.1, the first three samples give one step, 1.1 resets the
					// cycle, and -1.1 gives a second step.
					if (currentZ < - THRESHOLD && cycle == false){           // check if moving downwards, count a step
						cycle = true;
						numSteps += 1;
						UnityPlayer.UnitySendMessage("Head", "MakeStep","");
						steps.add(new Step((int)numSteps, previousZ, currentZ));
						UnityPlayer.UnitySendMessage("PluginObject", "SetRightText","Steps: "+String.valueOf(numSteps));
						UnityPlayer.UnitySendMessage("PluginObject", "AddRightText","Cycle: "+cycle+"\n"+
								"x: "+ String.valueOf(currentX)+"\n"+
								"y: "+ String.valueOf(currentY)+"\n"+
								"z: "+ String.valueOf( currentZ ) );
					}
					else if (currentZ > THRESHOLD && cycle == true){    // finish one cycle
						cycle = false;
						UnityPlayer.UnitySendMessage("PluginObject", "AddRightText","Cycle: "+cycle+"\n"+
								"x: "+ String.valueOf(currentX)+"\n"+
								"y: "+ String.valueOf(currentY)+"\n"+
								"z: "+ String.valueOf( currentZ ) );
					}
					
					// when the current value is equal to the previous value, we don't need to record the value in the acc list to avoid too many z's put in the list
					if(acc.size() == 0 || acc.get(acc.size()-1) != currentZ) {
						acc.add(numSteps);      // step count at the time of this sample
						acc.add(currentZ);
					}
					
					// Stored so the next Step records the z value just before its crossing.
					previousZ = currentZ;
				
					}
					break;
				default:
					break;
				}
			}
		};
		
	public void setRecord(boolean record){
		this.record = record;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	
	public int getLevel() {
		return this.level;
	}
	
	/**
	 * wifiManager is assigned only by recordFingerprint or findPosition, so calling this before
	 * either one throws NullPointerException.
	 */
	public int getWifiManager(){
		return wifiManager.getWifiState();
	}
	
	public void writeAcceleration() {
		// Nothing is written unless external storage is mounted; mkdir creates only the last
		// folder level.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File mExternalStorageDirectory = Environment
			        .getExternalStorageDirectory();
			   File folder = new File(mExternalStorageDirectory.getAbsolutePath()
			        + "/Oettingenstrasse");
			   if (!folder.exists()) {
			      folder.mkdir();
			   }

			   File file = new File(folder, "Acceleration.txt");
			   StringBuffer textBuffer = new StringBuffer();
			   textBuffer.append("Acceleration:");
			   textBuffer.append("\n");
			   textBuffer.append("\n");
			   // For acc = [2.0, -1.2], this writes the lines "2" and "-1.2".
			   for (int i=0; i < acc.size(); i++){
				   if (i % 2 == 0) {  // even positions hold the step count, written as an integer
					   textBuffer.append(String.valueOf(acc.get(i).intValue()));
				   }
				   else{ textBuffer.append(String.valueOf(acc.get(i)));}
				   
				   textBuffer.append("\n");
			   }
			   
			   textBuffer.append("\n");
			   textBuffer.append("\n");
			   textBuffer.append("Steps:");
			   textBuffer.append("\n");
			   textBuffer.append("\n");
			   for(Step s : steps){
				   textBuffer.append(s.toString());
				   textBuffer.append("\n");
			   }

			   
			   
			   String text = textBuffer.toString();
			   try (FileOutputStream fileOutputStream = new FileOutputStream(
			            file)) {
			      fileOutputStream.write(text.getBytes());
			   } catch (FileNotFoundException e) {
			      e.printStackTrace();
			   } catch (IOException e) {
			      e.printStackTrace();
			   }
		}
	}
	
	public void writeFingerprints() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File mExternalStorageDirectory = Environment
			        .getExternalStorageDirectory();
			   File folder = new File(mExternalStorageDirectory.getAbsolutePath()
			        + "/Oettingenstrasse");
			   if (!folder.exists()) {
			      folder.mkdir();
			   }

			   File file = new File(folder, "Fingerprints.txt");
			   StringBuffer textBuffer = new StringBuffer();


			   for(Fingerprint f : fingerprints){
				   textBuffer.append(f.toString());
				   textBuffer.append("\n");
			   }

			   
			   
			   String text = textBuffer.toString();
			   try (FileOutputStream fileOutputStream = new FileOutputStream(
			            file)) {
			      // getBytes uses the platform default charset.
			      fileOutputStream.write(text.getBytes());
			   } catch (FileNotFoundException e) {
			      e.printStackTrace();
			   } catch (IOException e) {
			      e.printStackTrace();
			   }
		}
	}
	
	/**
	 * The scan result is handled asynchronously in WifiReceiver, which reads level and heading
	 * when the result arrives, not at call time. Math.round maps 2.5 to 3 and -2.5 to -2.
	 */
	public void recordFingerprint(float x, float y) {
		record = true;
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		record_x = Math.round(x);
		record_y = Math.round(y);
		wifiManager.startScan();

	}
	
	public void findPosition() {
		positioning = true;
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		wifiManager.startScan();

	}
	
	class WifiReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Scan broadcasts that arrive before either request method has run are ignored,
			// because wifiManager is still null.
			if (wifiManager != null) {
				
				List<ScanResult> results = wifiManager.getScanResults();
				// record is checked first; if both flags are set, only the recording runs and
				// positioning stays pending until the next scan broadcast.
				if(record){
					// The flag is cleared immediately so later scan broadcasts, including ones
					// started elsewhere, do not record again.
					record = false;
					boolean match = false;
					for(Fingerprint f : fingerprints){
						// Only x, y and level are compared, not heading. The first matching
						// fingerprint absorbs the scan: known BSSIDs get an extra RSSI through
						// addRSSI, and unknown ones are appended.
						if(f.x==record_x && f.y==record_y && f.level==level){
							match = true;
							for(ScanResult r : results){
								boolean exist = false;
								for(Measurement m : f.measures){
									if (r.BSSID.equals(m.mac)){
										exist = true;
										m.addRSSI(r.level);
										break;
									}
								}
								if (!exist){
									f.measures.add(new Measurement(r.BSSID,r.level));
									accesspoints.add(r.BSSID);
								}
							}
							// The count reported is the total number of stored fingerprints, not
							// the number of measurements.
							UnityPlayer.UnitySendMessage("PluginObject", "SetLeftText","Recorded Fingerprints: "+fingerprints.size()+"\n");
							UnityPlayer.UnitySendMessage("PluginObject", "AddLeftText",f.toString());
							break;
						}
					}
					if(!match){
						// No fingerprint matched, so a new one is created from the whole scan with
						// the heading at receipt time.
						Fingerprint new_f = new Fingerprint(record_x,record_y,level,heading,new ArrayList<Measurement>());
						for(ScanResult r : results){
							new_f.measures.add(new Measurement(r.BSSID,r.level));
							accesspoints.add(r.BSSID);
						}
						fingerprints.add(new_f);
						UnityPlayer.UnitySendMessage("PluginObject", "SetLeftText","Recorded Fingerprints: "+fingerprints.size()+"\n");
						UnityPlayer.UnitySendMessage("PluginObject", "AddLeftText",new_f.toString());
					}
						


				}
				else if(positioning){
					positioning = false;
					
					if(fingerprints.isEmpty())
						UnityPlayer.UnitySendMessage("PluginObject", "SetLeftText","Fingerprint-Database\nist leer!");

					else{
					    // A null result means DistanceReasoner found no fingerprint to return,
					    // which is reported separately from an empty database.
					    position = distanceReasoner.myCompareClosest(fingerprints, results);
						
						if(position==null)
							UnityPlayer.UnitySendMessage("PluginObject", "SetLeftText","Kein passender\nFingerprint gefunden!");
						else {
							StringBuffer parameterText = new StringBuffer();
							// Message layout is "x#y#" followed by the fingerprint text, for
							// example "3#4#..." for position (3, 4).
							parameterText.append(position.x+"#");
							parameterText.append(position.y+"#");
							parameterText.append(position.toString());

							UnityPlayer.UnitySendMessage("PluginObject", "SetPosition", parameterText.toString());

						}
					
					}
					
					
				}
			}
		}
	}
}
