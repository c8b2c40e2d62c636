/*
 * Pairs an access-point identifier with a signal strength that becomes the rounded mean of every
 * reading so far, the constructor's included.
 */
package com.example.positioning;

import java.util.ArrayList;

public class Measurement {
    public String mac;
    public int rssi;
    public ArrayList<Integer> rssiList;

    public Measurement(String mac, int rssi){
        this.mac = mac;
        this.rssi = rssi;
        rssiList = new ArrayList<Integer>();
        rssiList.add(rssi);
    }

    public void addRSSI(int rssi) {
        rssiList.add(rssi);
        int rssiSum = 0;
        for (int r : rssiList)
        {
            rssiSum += r;
        }
        // Float division then rounding: readings -60 and -63 give -61.5, which Math.round turns
        // into -61.
        this.rssi = Math.round((float)rssiSum/rssiList.size());
    }

    @Override
    public String toString()
    {
        String s = "measure: ";
        s += mac + ", " + rssi;
        return s;
    }
}
