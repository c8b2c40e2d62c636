package com.example.positioning;

import java.util.ArrayList;

/**
 * A reference point at grid position (x, y) with the access point readings recorded there.
 */
public class Fingerprint {
    public int x;
    public int y;
    public int e;
    public float d;
    public ArrayList<Measurement> measures;

    public Fingerprint(int x, int y, int e, float d, ArrayList<Measurement> measures){
        this.x = x;
        this.y = y;
        this.e = e;
        this.d = d;
        this.measures = measures;
    }

    @Override
    public String toString()
    {
        String s = "fingerprint: ";
        // The output is a header line, then one line per measure. measures must not be null.
        s += x + "," + y + "," + e + "," + d + "\n";
        for (Measurement m : measures)
        {
            s += m.toString() + "\n";
        }
        return s;
    }
}
