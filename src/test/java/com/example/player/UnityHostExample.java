/*
 * Runs Bridge once from end to end, outside any device, using real files. It reads a fingerprint
 * database, a scan and an x, y from system properties, and launches the activity. It then asks for
 * a position and records a fingerprint, each followed by delivering the same scan. Unity's
 * messages and the last fingerprint go to stdout, and stopping the activity saves its files.
 */
package com.example.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays the host's part, as Unity would: run with
 * mvn -q test -Dtest=UnityHostExample [-Dfingerprints=FILE] [-Dscan=FILE] [-Dx=X] [-Dy=Y]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		// The database is read whole, since initializeFingerprints takes text.
		String fingerprints = new String(Files.readAllBytes(Paths.get(System.getProperty("fingerprints", "example/fingerprints.txt"))));
		// One access point per line, as a BSSID and an RSSI separated by whitespace.
		List<String> scan = Files.readAllLines(Paths.get(System.getProperty("scan", "example/scan.txt")));
		float x = Float.parseFloat(System.getProperty("x", "0"));
		float y = Float.parseFloat(System.getProperty("y", "0"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Kept under target/, so that the saved files outlast the run.
		ShadowEnvironment.setExternalStorageDirectory(Files.createDirectories(Paths.get("target", "example-storage").toAbsolutePath()));
		ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		UnityPlayerActivity activity = controller.get();

		Bridge bridge = new Bridge();
		bridge.initializeFingerprints(fingerprints);
		// Each request is made before its scan is delivered, because a scan nobody asked for is
		// ignored.
		bridge.findPosition();
		deliver(activity, scan);
		bridge.recordFingerprint(x, y);
		deliver(activity, scan);
		System.out.println("Last fingerprint:\n" + bridge.getLastFingerprint());

		// Stopping the activity saves the files whose paths are printed below.
		controller.pause().stop();
		File folder = new File(Environment.getExternalStorageDirectory(), "Oettingenstrasse");
		System.out.println("Saved: " + new File(folder, "Acceleration.txt"));
		System.out.println("Saved: " + new File(folder, "Fingerprints.txt"));
	}

	/** Delivers a scan as the device does: WifiManager's results, then the broadcast. */
	private static void deliver(Context activity, List<String> scan) {
		List<ScanResult> results = new ArrayList<>();
		for (String line : scan) {
			String[] bssidAndRssi = line.trim().split("\\s+");
			// Blank or one-field lines are skipped, and fields after the second are ignored. An
			// RSSI that is not an integer throws and ends the run.
			if (bssidAndRssi.length < 2) {
				continue;
			}
			ScanResult r = new ScanResult();
			r.BSSID = bssidAndRssi[0];
			r.level = Integer.parseInt(bssidAndRssi[1]);
			results.add(r);
		}
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
		activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// Running the looper delivers the broadcast before deliver returns.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
