package com.example.positioning;

import android.net.wifi.ScanResult;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Matches live Wi-Fi RSSI readings against stored fingerprints using Euclidean distance in signal
 * space.
 */
public class DistanceReasoner {

    class NearestNeighbour
    {
        float dist;
        Fingerprint f;
        public NearestNeighbour(float dist, Fingerprint f)
        {
            this.dist = dist;
            this.f = f;
        }
    }

    /**
     * Returns {x, y} as a 1/distance weighted average of fingerprints within THRESHOLD. As in
     * myCompareClosest, a distance of 0 is skipped, since its weight would be infinite. At least
     * two fingerprints must qualify, or the logging below throws IndexOutOfBoundsException.
     */
    public float[] ewknn(ArrayList<Fingerprint> fingerprints, ArrayList<Measurement> measures)
    {
        ArrayList<NearestNeighbour> nnList = new ArrayList<NearestNeighbour>();
        for (Fingerprint f : fingerprints)
        {
            float dist = distance(f, measures);
            UnityPlayer.UnitySendMessage("PluginObject", "AddLeftText", "(" + f.x + "," + f.y + "): " + dist);
            // The bound is inclusive, so a distance of exactly THRESHOLD is kept.
            if (dist > 0 && dist <= THRESHOLD)
            {
                nnList.add(new NearestNeighbour(dist, f));
            }
        }
        QuickSort qs = new QuickSort();
        // Sorts ascending by distance in place, so index 0 is the closest neighbour.
        nnList = qs.sort(nnList);
        UnityPlayer.UnitySendMessage("PluginObject", "AddLeftText", "(" + nnList.get(0).f.x + "," + nnList.get(0).f.y + "): " + nnList.get(0).dist);
        UnityPlayer.UnitySendMessage("PluginObject", "AddLeftText", "(" + nnList.get(1).f.x + "," + nnList.get(1).f.y + "): " + nnList.get(1).dist);
        float s = 0f;
        // s sums each neighbour's excess over the closest distance and e is their mean. Distances
        // 2, 4 and 6 give s = 2 + 4 = 6 and e = 3.
        for (int i=1; i<nnList.size(); i++)
        {
            s += (nnList.get(i).dist - nnList.get(0).dist);
        }
        float e = s/(nnList.size()-1);
        UnityPlayer.UnitySendMessage("PluginObject", "AddLeftText", "s: " + s + ", e: " + e);

        // Weighted average of the neighbours' positions, weight = 1 / distance
        float xNumerator = 0;
        float xDenominator = 0;
        float yNumerator = 0;
        float yDenominator = 0;
        // Distance 2 at x=0 and distance 4 at x=6 give weights 0.5 and 0.25, so x = 1.5 / 0.75 =
        // 2.
        for (NearestNeighbour nn: nnList)
        {
            xNumerator += (1/nn.dist)*nn.f.x;
            xDenominator += 1/nn.dist;
            yNumerator += (1/nn.dist)*nn.f.y;
            yDenominator += 1/nn.dist;
        }
        float[] pos = new float[2];
        pos[0] = xNumerator/xDenominator;
        pos[1] = yNumerator/yDenominator;

        return pos;
    }

    /**
     * Unlike compareClosest, a distance of 0 is never chosen, which also drops fingerprints
     * sharing no BSSID with the scan. If nothing qualifies, the first fingerprint is returned,
     * which throws on an empty list.
     */
    public Fingerprint myCompareClosest(ArrayList<Fingerprint> fingerprints, List<ScanResult> aps)
    {
        Fingerprint nn = null;
        float minDist = Float.MAX_VALUE;
        for (Fingerprint f : fingerprints)
        {
            float dist = 0;
            for (Measurement m : f.measures)
            {
                // There is no break here, so a BSSID listed twice in the scan adds two terms.
                for (ScanResult s : aps)
                {
                    if (m.mac.equals(s.BSSID))
                    {
                        dist += (m.rssi - s.level)*(m.rssi - s.level);
                    }
                }
            }
            dist = (float)Math.sqrt(dist);
            if (dist > 0 && dist < minDist)
            {
                minDist = dist;
                nn = f;
            }
        }
        if (nn == null)
        {
            nn = fingerprints.get(0);
        }
        return nn;
    }

    /**
     * Only MACs present on both sides contribute, and only the first matching reading counts.
     * Readings -50/-53 and -70/-66 give sqrt(9 + 16) = 5.
     */
    final private float distance(Fingerprint f, ArrayList<Measurement> measures)
    {
        float distance = 0;
        for (Measurement m : f.measures)
        {
            for (Measurement n : measures)
            {
                if (m.mac.equals(n.mac))
                {
                    distance += (m.rssi - n.rssi)*(m.rssi - n.rssi);
                    break;
                }
            }
        }
        distance = (float)Math.sqrt(distance);
        return distance;
    }

    public Fingerprint compareClosest (ArrayList<Fingerprint> fingerprints, List<ScanResult> aps){
        ArrayList<Measurement> measures = new ArrayList<Measurement>(aps.size());
        for(ScanResult sr : aps){
            Measurement m = new Measurement(sr.BSSID, sr.level);
            measures.add(m);
        }
        // -1 marks "no minimum yet". The strict comparison keeps the earliest fingerprint on ties.
        float min_distance = -1;
        int closest_index = 0;
        for (int i = 0; i < fingerprints.size(); i++){
            float d = distance(fingerprints.get(i), measures);
            if(d < min_distance || min_distance < 0){
                min_distance = d;
                closest_index = i;
            }
        }
        return fingerprints.get(closest_index);
    }

    public ArrayList<Fingerprint> compareClosest (ArrayList<Fingerprint> fingerprints, List<ScanResult> aps, int number){
        final ArrayList<Measurement> measures = new ArrayList<Measurement>(aps.size());
        // Sorting a copy leaves the caller's list in its original order.
        LinkedList<Fingerprint> closest_matches_sorted = new LinkedList<Fingerprint>(fingerprints);

        ArrayList<Fingerprint> n_closest_matches = new ArrayList<Fingerprint>(number);

        for(ScanResult sr : aps){
            Measurement m = new Measurement(sr.BSSID, sr.level);
            measures.add(m);
        }

        // Distances are recomputed on every comparison.
        Collections.sort(closest_matches_sorted, new Comparator<Fingerprint>() {
            @Override
            public int compare(Fingerprint f1, Fingerprint f2){
                float d1 = distance(f1, measures);
                float d2 = distance(f2, measures);
                if (d1 < d2) return -1;
                if (d1 > d2) return 1;
                return 0;
            }
        });

        // If number exceeds the fingerprint count, removeFirst throws NoSuchElementException.
        for (int i = 0; i < number; i++){
            n_closest_matches.add(closest_matches_sorted.removeFirst());
        }

        return n_closest_matches;

    }


    /**
     * This is static, so changing it affects every instance. It uses the same RSSI units as
     * distance().
     */
    public static float THRESHOLD = 50f;

    /**
     * Sorts the given list in place by ascending dist and returns that same list. The order is not
     * stable for equal distances.
     */
    class QuickSort {

        private ArrayList<NearestNeighbour> numbers;
        private int number;

        public ArrayList<NearestNeighbour> sort(ArrayList<NearestNeighbour> values) {
            // check for empty or null array
            if (values ==null || values.size()==0){
                return values;
            }
            this.numbers = values;
            number = values.size();
            quicksort(0, number - 1);
            return numbers;
        }

        private void quicksort(int low, int high) {
            int i = low, j = high;
            // Get the pivot element from the middle of the list
            NearestNeighbour pivot = numbers.get(low + (high-low)/2);

            // Divide into two lists
            while (i <= j) {
                // If the current value from the left list is smaller then the pivot
                // element then get the next element from the left list
                while (numbers.get(i).dist < pivot.dist) {
                    i++;
                }
                // If the current value from the right list is larger then the pivot
                // element then get the next element from the right list
                while (numbers.get(j).dist > pivot.dist) {
                    j--;
                }

                // If we have found a values in the left list which is smaller then
                // the pivot element and if we have found a value in the right list
                // which is larger then the pivot element then we exchange the
                // values.
                // As we are done we can increase i and j
                if (i <= j) {
                    exchange(i, j);
                    i++;
                    j--;
                }
            }
            // Recursion
            if (low < j)
                quicksort(low, j);
            if (i < high)
                quicksort(i, high);
        }

        private void exchange(int i, int j) {
            NearestNeighbour temp = numbers.get(i);
            numbers.set(i, numbers.get(j));
            numbers.set(j, temp);
        }
    }
}
