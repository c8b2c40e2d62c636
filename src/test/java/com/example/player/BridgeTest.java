/*
 * Drives Bridge the way Unity would, against a UnityPlayerActivity that Robolectric has launched.
 * Each test calls Bridge, then feeds in fake Wi-Fi scans and sensor events, and checks what
 * reached Unity. Those messages are read back as text from System.out, which launch redirects into
 * a buffer before each test. A Bridge call that waits for a scan (findPosition, recordFingerprint)
 * must come before the scan() that answers it, and scan() returns only after the broadcast has
 * been handled.
 */
package com.example.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

/** Plays Android's and Unity's part: launches the activity, calls Bridge, reads what Unity receives. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

	/**
	 * Two fingerprints, each a "fingerprint: x,y,level,heading" line followed by "measure: bssid,
	 * rssi" lines. Access points aa and bb have opposite strengths at the two spots, so a scan
	 * near one set of values matches only that spot.
	 */
	static final String DB = "fingerprint: 0,0,0,0.0\nmeasure: aa, -50\nmeasure: bb, -70\n"
			+ "fingerprint: 5,5,0,0.0\nmeasure: aa, -80\nmeasure: bb, -40\n";

	/**
	 * Kept so that restore can put the real stdout back after each test.
	 */
	private final PrintStream stdout = System.out;
	/**
	 * Collects everything printed, including each "GameObject.method: message" line meant for
	 * Unity.
	 */
	private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
	private ActivityController<UnityPlayerActivity> controller;
	private UnityPlayerActivity activity;
	private Bridge bridge;

	@Before
	public void launch() {
		// Autoflush is on, so each printed message is in the buffer as soon as it is sent.
		System.setOut(new PrintStream(unity, true));
		// A mounted state lets saving on stop write to external storage, which
		// savesOnStopAndReadsBack reads back.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// setup() runs create, start and resume, so the greeting and the listeners are already in
		// place when a test begins.
		controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		activity = controller.get();
		bridge = new Bridge();
	}

	@After
	public void restore() {
		System.setOut(stdout);
	}

	/**
	 * Returns everything printed since launch, so tests count occurrences instead of reading only
	 * the newest message.
	 */
	private String received() {
		return unity.toString();
	}

	/**
	 * Takes BSSID and level in pairs, for example ("aa", "-50", "bb", "-70") gives two results. An
	 * odd count throws on the missing level.
	 */
	private void scan(String... bssidAndLevel) {
		List<ScanResult> results = new ArrayList<>();
		for (int i = 0; i < bssidAndLevel.length; i += 2) {
			ScanResult r = new ScanResult();
			r.BSSID = bssidAndLevel[i];
			r.level = Integer.parseInt(bssidAndLevel[i + 1]);
			results.add(r);
		}
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		// The results are set before the broadcast, so a receiver that reads them on delivery sees
		// this scan.
		shadowOf(wifi).setScanResults(results);
		activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// Idling runs the queued broadcast on the main looper, so its effects are visible once
		// scan() returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void sense(int type, float... values) {
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// Delivers the event synchronously to every registered sensor listener.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(ShadowSensor.newInstance(type), values).build());
	}

	@Test
	public void startGreetsUnityAndListens() {
		assertTrue(received().contains("PluginObject.SetLeftText: My Left Text\n"));
		assertTrue(received().contains("PluginObject.SetRightText: My Right Text\n"));
		// Exactly one receiver for scan results and at least one sensor listener must exist after
		// setup, and Bridge must have found the activity without being given it.
		assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(
				new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).size());
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		assertFalse(shadowOf(sensors).getListeners().isEmpty());
		assertEquals(activity, bridge.act);
	}

	@Test
	public void loadsFingerprintDatabase() {
		// The line before the first fingerprint is dropped, leaving 3 fingerprints. The RSSI -60.7
		// comes back as -60.
		bridge.initializeFingerprints("header\n" + DB + "fingerprint: 1,2,3,4.5\nmeasure: cc, -60.7\n");
		assertEquals(3, activity.fingerprints.size());
		assertEquals("fingerprint: 1,2,3,4.5\nmeasure: cc, -60\n", bridge.getLastFingerprint());
	}

	@Test
	public void recordsFingerprintAtLevelAndHeading() {
		bridge.setLevel(2);
		sense(Sensor.TYPE_ORIENTATION, 90f, 0f, 0f);
		// Recording waits for the next scan. Level 2 and the 90 degree heading from the
		// orientation event are stored with it, and 1.5, 2.4 become 2, 2.
		bridge.recordFingerprint(1.5f, 2.4f);
		scan("aa", "-50", "bb", "-70");
		String f = "fingerprint: 2,2,2,90.0\nmeasure: aa, -50\nmeasure: bb, -70\n";
		assertEquals(f, bridge.getLastFingerprint());
		assertArrayEquals(new float[] {2f, 2f}, bridge.getRecord(), 0f);
		assertTrue(received().contains("PluginObject.SetLeftText: Recorded Fingerprints: 1\n"));
		assertTrue(received().contains("PluginObject.AddLeftText: " + f));
	}

	@Test
	public void recordingAtAKnownSpotMergesTheScan() {
		bridge.initializeFingerprints(DB);
		bridge.recordFingerprint(0f, 0f);
		// DB already has a spot at 0,0 on level 0, so no fingerprint is added. aa's -50 and -53
		// become -51, bb keeps -70, and cc is appended at -60.
		scan("aa", "-53", "cc", "-60");
		assertEquals(2, activity.fingerprints.size());
		assertEquals("fingerprint: 0,0,0,0.0\nmeasure: aa, -51\nmeasure: bb, -70\nmeasure: cc, -60\n",
				activity.fingerprints.get(0).toString());
		// Another level at the same x, y is another fingerprint.
		bridge.setLevel(1);
		bridge.recordFingerprint(0f, 0f);
		scan("aa", "-50");
		assertEquals(3, activity.fingerprints.size());
	}

	@Test
	public void locatesAgainstTheDatabase() {
		bridge.findPosition();
		// With no fingerprints loaded, the answer is an "empty database" message.
		scan("aa", "-79", "bb", "-41");
		assertTrue(received().contains("PluginObject.SetLeftText: Fingerprint-Database\nist leer!\n"));
		bridge.initializeFingerprints(DB);
		bridge.findPosition();
		// -79, -41 differs by 1 per access point from the 5,5 spot and by 29 from 0,0, so 5,5 is
		// reported.
		scan("aa", "-79", "bb", "-41");
		assertTrue(received().contains("PluginObject.SetPosition: 5#5#fingerprint: 5,5,0,0.0\n"));
	}

	@Test
	public void scansNobodyAskedForAreIgnored() {
		bridge.initializeFingerprints(DB);
		// A scan before any findPosition produces nothing. Two scans after one findPosition give a
		// single SetPosition.
		scan("aa", "-50");
		bridge.findPosition();
		scan("aa", "-50");
		scan("aa", "-50");
		assertEquals(1, received().split("SetPosition").length - 1);
	}

	@Test
	public void countsStepsWhileTracking() {
		// This event arrives before tracking starts, and none of the events up to the next
		// assertion may produce a step.
		sense(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 0f, -2f);
		bridge.trackMovement(true);
		sense(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 0f, -1.0f);
		assertFalse(received().contains("Head.MakeStep"));
		sense(Sensor.TYPE_LINEAR_ACCELERATION, 0.27f, 0f, -1.27f);
		sense(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 0f, -2f);
		sense(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 0f, 1.0f);
		sense(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 0f, -2f);
		assertEquals(1, received().split("Head.MakeStep").length - 1);
		assertTrue(received().contains("PluginObject.SetRightText: Steps: 1.0\n"));
		// The 0.27, -1.27 event is reported with its values cut to one decimal.
		assertTrue(received().contains("PluginObject.AddRightText: Cycle: true\nx: 0.2\ny: 0.0\nz: -1.2\n"));
		sense(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 0f, 1.5f);
		sense(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 0f, -1.5f);
		assertTrue(received().contains("PluginObject.SetRightText: Steps: 2.0\n"));
		// Once tracking stops, the same up-and-down pair that made step 2 adds no step.
		bridge.trackMovement(false);
		sense(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 0f, 1.5f);
		sense(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 0f, -1.5f);
		assertEquals(2, received().split("Head.MakeStep").length - 1);
	}

	@Test
	public void accelerationUpdatesTheArrayHandedOut() {
		// The array is fetched once, before any event, and must hold the latest reading
		// afterwards, so Bridge refills that same array in place.
		float[] acceleration = bridge.getAcceleration();
		sense(Sensor.TYPE_ACCELEROMETER, 1f, 2f, 3f);
		sense(Sensor.TYPE_ACCELEROMETER, 0.5f, -9.8f, 0.1f);
		assertArrayEquals(new float[] {0.5f, -9.8f, 0.1f}, acceleration, 0f);
	}

	@Test
	public void reportsWifiStateOnceAsked() {
		bridge.findPosition();
		// The state is checked only after findPosition has run.
		assertEquals(WifiManager.WIFI_STATE_ENABLED, bridge.getWifiManager());
	}

	@Test
	public void savesOnStopAndReadsBack() throws Exception {
		bridge.initializeFingerprints(DB);
		bridge.trackMovement(true);
		sense(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 0f, -1.5f);
		// Stopping the activity writes both files. The single -1.5 event while tracking appears
		// under Acceleration and in the Steps line.
		controller.pause().stop();
		File folder = new File(Environment.getExternalStorageDirectory(), "Oettingenstrasse");
		String acceleration = new String(Files.readAllBytes(new File(folder, "Acceleration.txt").toPath()));
		assertEquals("Acceleration:\n\n1\n-1.5\n\n\nSteps:\n\nSteps: 1; 0.0 , -1.5\n", acceleration);
		String saved = new String(Files.readAllBytes(new File(folder, "Fingerprints.txt").toPath()));
		// Clearing first means the fingerprints that follow come only from the saved file, and
		// they must reproduce DB exactly.
		activity.fingerprints.clear();
		bridge.initializeFingerprints(saved);
		assertEquals(DB, activity.fingerprints.get(0).toString() + activity.fingerprints.get(1).toString());
	}
}
