/*
 * Checks DistanceReasoner's matching of a live scan against fingerprints, using one-measurement
 * fingerprints at level 0 and heading 0, with expected results worked out from RSSI differences.
 * It covers picking the nearest one or the k nearest, a position weighted by 1/distance, and a
 * variant that passes over an exact match.
 */
package com.example.positioning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DistanceReasonerTest {

    private final DistanceReasoner reasoner = new DistanceReasoner();

    private static Fingerprint at(int x, int y, String mac, int rssi) {
        return new Fingerprint(x, y, 0, 0f, new ArrayList<>(Arrays.asList(new Measurement(mac, rssi))));
    }

    private static List<ScanResult> scan(String mac, int level) {
        ScanResult r = new ScanResult();
        r.BSSID = mac;
        r.level = level;
        return Arrays.asList(r);
    }

    @Test
    public void compareClosestPicksTheNearestAndTheEarliestOnTies() {
        Fingerprint far = at(0, 0, "aa", -80);
        Fingerprint near = at(1, 0, "aa", -52);
        Fingerprint tie = at(2, 0, "aa", -48);
        ArrayList<Fingerprint> fingerprints = new ArrayList<>(Arrays.asList(far, near, tie));
        // Against -50, the differences are 30, 2 and 2, so near wins the tie by coming first. With
        // k = 2, near and tie come back in that order.
        assertSame(near, reasoner.compareClosest(fingerprints, scan("aa", -50)));
        assertEquals(Arrays.asList(near, tie), reasoner.compareClosest(fingerprints, scan("aa", -50), 2));
        // Against -46 the differences are 34, 6 and 2, giving tie, near, far. The last assertion
        // shows the input list is left in its order.
        assertEquals(Arrays.asList(tie, near, far), reasoner.compareClosest(fingerprints, scan("aa", -46), 3));
        assertEquals(Arrays.asList(far, near, tie), fingerprints);
    }

    @Test
    public void ewknnWeighsThoseWithinThresholdByInverseDistanceSkippingZero() {
        ArrayList<Fingerprint> fingerprints = new ArrayList<>(Arrays.asList(
                at(6, 12, "aa", -54), at(100, 100, "aa", -150), at(0, 0, "aa", -52), at(9, 9, "bb", -50)));
        ArrayList<Measurement> live = new ArrayList<>(Arrays.asList(new Measurement("aa", -50)));
        // (2, 4) is the 1/distance-weighted mean of (6,12) at distance 4 and (0,0) at distance 2:
        // x = (6·¼ + 0·½)/¾ = 2 and y = (12·¼)/¾ = 4. So (100,100) and (9,9) must add nothing.
        assertArrayEquals(new float[] {2f, 4f}, reasoner.ewknn(fingerprints, live), 1e-5f);
    }

    @Test
    public void myCompareClosestSkipsDistanceZero() {
        Fingerprint exact = at(0, 0, "aa", -50);
        Fingerprint other = at(1, 0, "bb", -50);
        Fingerprint near = at(2, 0, "aa", -55);
        ArrayList<Fingerprint> fingerprints = new ArrayList<>(Arrays.asList(exact, other, near));
        // exact matches the scan perfectly yet is passed over for near, 5 away.
        assertSame(near, reasoner.myCompareClosest(fingerprints, scan("aa", -50)));
        // When the scan shares no BSSID with any fingerprint, the first one in the list comes
        // back.
        assertSame(exact, reasoner.myCompareClosest(fingerprints, scan("cc", -50)));
    }
}
