/*
 * Holds one reference point's grid position, level and heading with the access-point measurements
 * taken there, and prints them as text with one line per measurement.
 */
package com.example.positioning;

import java.util.ArrayList;

public class Fingerprint {
    public int x;
    public int y;
    public int level;
    public float heading;
    public ArrayList<Measurement> measures;

    public Fingerprint(int x, int y, int level, float heading, ArrayList<Measurement> measures){
        this.x = x;
        this.y = y;
        this.level = level;
        this.heading = heading;
        // Only the reference is stored, so changes made through the caller's list show up here.
        this.measures = measures;
    }

    @Override
    public String toString()
    {
        String s = "fingerprint: ";
        s += x + "," + y + "," + level + "," + heading + "\n";
        for (Measurement m : measures)
        {
            s += m.toString() + "\n";
        }
        return s;
    }
}
